package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.webbrowser.DOMHelper;
import com.garvotra.webbrowser.GarvoTraWebBrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;
import org.w3c.dom.Node;

/**
 * Used to allow the user to choose an HTML tag or text.
 * 
 */

public class FieldChooserDialog extends JDialog implements FieldToComponentMapper, Observer {
  public static Category log = Category.getInstance(FindDialog.class.getName());
  private final String instructions = "Choose the field for this action.";
  private final String selectDropDownInstructions = "How do you want to identify this field?";
  private final String chooseTextInstructions = "Identify it by its:";
  private final String seperator = " => ";
  JPanel pnlMain = null;
  GarvoTraWebBrowser browser;
  ViewNavigationAction navView;
  JFrame parentFrame = null;
  JButton btnCancel = null;
  JLabel lblInstructions = null;
  JComboBox cmbAttribute = null;
  JLabel lblSelectInstructions = null;
  JLabel lblChooseTextInstructions = null;
  JButton btnGo = null;
  JButton btnReChoose = null;

  /**
   * Non-modal dialog that starts with instructions and waits for the browser to report a chosen
   * node (see update). It then switches to a combo box of that node's attributes, and Go stores
   * the pick in the navigation view.
   */
  public FieldChooserDialog(JFrame frame, GarvoTraWebBrowser browser,
      ViewNavigationAction navView) {
    super(frame, "Action Chooser", false);

    if (log.isDebugEnabled())
      log.debug("Browser: " + browser);

    this.navView = navView;
    this.browser = browser;
    // Registering here means the next node the user selects in the browser drives update().
    this.browser.addObserver(this);

    this.parentFrame = frame;

    this.pnlMain = new JPanel();

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(pnlMain, BorderLayout.CENTER);

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });

    // create the cancel button
    btnCancel = new JButton("Cancel");
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        close();
      }
    });

    setupInstructionsView();
  }

  /**
   * Reached from the window close, Cancel and Go. Deregistering first stops later browser
   * selections from rebuilding this hidden dialog.
   */
  private void close() {
    this.browser.deleteObserver(this);
    this.setVisible(false);
    switchToActionTab();
  }

  private void setupInstructionsView() {
    // setup a standard size
    setSize(300, 75);

    // setup instructions label
    lblInstructions = new JLabel(instructions);

    // do all the layout work
    try {
      ALE.brew(Settings.getALEFilePath(), "FieldChooserInstructions", this, pnlMain);
    } catch (Exception e) {
      log.error("An error occurred while laying out the properties panel. The error was: "
          + e.getMessage());
    }

    // now place it at the parent frame's location
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setLocation(parentFrame.getLocationOnScreen());
        // Hiding and showing again puts the dialog back on screen with the components just laid
        // out.
        setVisible(false); // you can't see me!
        setVisible(true); // Now you can see me!
      }
    });
  }

  private void setupChoosingView(Node node) {
    // setup a standard size
    setSize(300, 150);

    // setup instructions labels
    cmbAttribute = getAttributeComboBox(node);
    lblSelectInstructions = new JLabel(selectDropDownInstructions);
    lblChooseTextInstructions = new JLabel(chooseTextInstructions);
    btnReChoose = new JButton("Choose New Field");
    // update() deregisters after the first node, so choosing again has to re-register before
    // returning to the instructions view.
    btnReChoose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // unselect the selected element
        browser.reset();
        // add the observer so that we can update this dialog
        // when a user has selected an HTML identifier
        browser.addObserver(FieldChooserDialog.this);
        // remove all of the old components
        pnlMain.removeAll();
        // now redo this view with some textual instructions
        setupInstructionsView();
      }
    });

    // create the go button
    btnGo = new JButton("Go");
    btnGo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        saveChosenIdentifier();
        close();
      }
    });

    // do all the layout work
    try {
      ALE.brew(Settings.getALEFilePath(), "FieldChooserChooser", this, pnlMain);
    } catch (Exception e) {
      log.error("An error occurred while laying out the properties panel. The error was: "
          + e.getMessage());
    }

    // now center on the parent frame
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setLocationRelativeTo(parentFrame);
        setVisible(false); // you can't see me!
        setVisible(true); // Now you can see me!
      }
    });
  }

  /**
   * Entries are "attribute => value", so "id => main" gives attribute "id" and value "main".
   * Anything that does not split into exactly two parts falls back to "text anywhere" with an
   * empty value. This covers the "text anywhere" entry itself, an empty value ("id => " splits to
   * one part) and a value that itself contains " => ".
   */
  private void saveChosenIdentifier() {
    // save the selected attribute and value
    String value = ((String) cmbAttribute.getSelectedItem());
    if (value == null || value.trim().equals("")) {
      navView.setCriteriaAttribute("text anywhere");
      navView.setCriteriaValue("");
    } else {
      // make sure both the attribute and the value exist
      String[] values = value.split(seperator);
      if (values.length == 2) {
        navView.setCriteriaAttribute(values[0]);
        navView.setCriteriaValue(values[1]);
      } else {
        navView.setCriteriaAttribute("text anywhere");
        navView.setCriteriaValue("");
      }
    }
  }

  private void switchToActionTab() {
    // send the event to switch to the action tab
    navView.handleAppEvent(new AppEvent("SHOW_ACTIONS_TAB"));
  }

  /**
   * This method is called by ALE only.
   * 
   */
  public Component mapToComponent(Field f) throws Exception {
    // ALE looks components up by field name, so every field it names must hold a Component.
    return (Component) f.get(this);
  }

  /*
   * Builds a combo box listing the node's attributes of the current navigation action as
   * "attribute => value" entries, followed by a "text anywhere" entry.
   */
  private JComboBox getAttributeComboBox(Node node) {
    String[] atts = null;

    // setup the attributes
    atts = navView.getCurrentNavigationAction().getAttributes();

    JComboBox cmbAttribute = new JComboBox();
    Map<String, String> attributes = DOMHelper.getAttributeMap(node, atts);

    Iterator<String> i = attributes.keySet().iterator();
    while (i.hasNext()) {
      String att = i.next();
      cmbAttribute.addItem(att + seperator + attributes.get(att));
    }

    // add a "text" attribute in case there's only text or nothing specified
    cmbAttribute.addItem("text anywhere");

    return cmbAttribute;
  }

  /**
   * Get an update from the observable object only.
   * 
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  public void update(Observable observable, Object o) {
    // ignore notifications without a node
    if (o != null) {
      // don't update with any future notifications
      browser.deleteObserver(this);
      Node node = (Node) o;
      pnlMain.removeAll();
      setupChoosingView(node);
    }
  }
}
