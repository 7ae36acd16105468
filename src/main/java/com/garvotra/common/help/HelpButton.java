/*
 * Builds a small help button whose popup menu lists the help topics for one context and opens the
 * chosen topic through HelpBrowser. The constructor picks the icon or a "?" label, registers the
 * popup listener, then fills the popup from a text file. Each menu item keeps its own identifier
 * and passes it to HelpBrowser.displayHelpScreen when chosen.
 */
package com.garvotra.common.help;

import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Category;

public class HelpButton extends JButton
{

	/** The logging object for this class. */
 	public static Category log = Category.getInstance(HelpButton.class.getName());

	JPopupMenu helpPopup = null;

	/**
	 * The context names the file WORKING_DIR/doc/contexts/<context>.txt that supplies the menu
	 * entries.
	 */
	public HelpButton(String context)
  	{
   		super();

   		//set the icon
	    ImageIcon helpIcon = Media.iconHelpSmall;
	    // When the icon file is not installed (Media then gives it a blank image), the button shows "?".
	    if (new File(helpIcon.getDescription()).isFile())
	    {
	    	setIcon(helpIcon);
	    	setPreferredSize(new Dimension(helpIcon.getIconWidth(), helpIcon.getIconHeight()));
	    }
	    else
	    {
	    	setText("?");
	    }
	    setBorder(BorderFactory.createEmptyBorder());
	    // An alpha of 0 gives a fully transparent background, so only the icon or "?" is drawn.
	    setBackground(new Color(0, 0, 0, 0));

		//add listeners
		MouseListener mouseListener = new MouseAdapter()
		{
			public void mouseReleased(MouseEvent me)
			{
				// The popup is shown at the button's top-left corner. The field is read when the
				// mouse is released, so it is filled by the time the constructor has finished.
				helpPopup.show(me.getComponent(), 0, 0);
			}
		};
	    addMouseListener(mouseListener);

	    //load the help menu from a file
  		helpPopup = new JPopupMenu();
  		BufferedReader reader = null;
  		try
		{
			// If the file is missing or unreadable, the error is logged and the popup stays empty.
			reader = new BufferedReader(
	  										new FileReader(
			  										new File(General.WORKING_DIR+"doc/contexts/"+context+".txt")));
	  		String line = null;
	  		while ((line = reader.readLine()) != null)
	  		{

	  			try
	  			{
  					// Each line has the form "menu text|identifier", split at the first "|". A
  					// line with no "|" makes indexOf return -1 and substring throw, so that line
  					// is skipped silently. For example, "Getting started|main" gives the label
  					// "Getting started" and the identifier "main".
  					helpPopup.add(generateMenuItem(line.substring(0, line.indexOf("|")), line.substring(line.indexOf("|") + 1)));
	  			}
	  			catch (Exception e) {}
	  		}
		}
		catch (Exception e)
		{
			log.error("An exception occurred while reading in a context.  The message was: "+e.getMessage(), e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e) {}
			}
		}

  	}

  	private JMenuItem generateMenuItem(String name, final String identifier)
  	{
  		JMenuItem mniHelp = new JMenuItem(name);
  		mniHelp.addActionListener(
  			new ActionListener()
  			{
  				public void actionPerformed(ActionEvent e)
  				{
  					General.showBusyCursor(HelpButton.this);
  					displayHelpScreen(identifier);
  					General.showDefaultCursor(HelpButton.this);
  				}
  			}
  		);
  		return mniHelp;
  	}

  	private void displayHelpScreen(String identifier)
  	{
  		General.showBusyCursor(this);
  		//get the file name and display it in the right browser window
		HelpBrowser.displayHelpScreen(identifier);
		General.showDefaultCursor(this);
  	}
}
