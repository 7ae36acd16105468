package com.garvotra.model;

import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.apache.log4j.Category;

/**
 * Reads the session manager live instead of the items DefaultComboBoxModel stores.
 */
public class ScrapingSessionComboBoxModel extends DefaultComboBoxModel
{

  /** The log. */
  public static Category log = Category.getInstance(ScrapingSessionComboBoxModel.class.getName());
  
  /**
   * Instantiates a new scraping session combo box model.
   */
  public ScrapingSessionComboBoxModel()
  {
    super();    
  } 
  
  /* (non-Javadoc)
   * @see javax.swing.ListModel#getElementAt(int)
   */
  public Object getElementAt(int row)
  {
    // The row index is used as the session sequence. It returns null when no session has that
    // sequence.
    ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionBySequence(row);
    if (scrapingSession != null)
    {
      return scrapingSession.getName();
    }
    
    return null;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.ListModel#getSize()
   */
  public int getSize()
  {
    return ScrapingSessionManager.getInstance().getNumScrapingSessions();
  }  

  /**
   * Tells the combo box that the sessions have changed. The selection is cleared when the selected
   * session no longer exists.
   *
   * @param comboBox The combo box that shows this model.
   */
  public void refreshInternalModel(JComboBox comboBox)
  {
    Object selectedItem = getSelectedItem();
    if (selectedItem != null && ScrapingSessionManager.getInstance().getScrapingSession((String)selectedItem) == null)
    {
      setSelectedItem(null);
    }
    fireContentsChanged(this, 0, getSize());
    comboBox.revalidate();
    comboBox.repaint();
  }
}
