/*
 * Builds and drives the editor panel for one script. A LOAD_SCRIPT event builds the properties
 * panel the first time only and hands back its scroll pane. The script is never held in a field:
 * each read goes through getCurrentScript, which asks the controller with a GET_CURRENT_SCRIPT
 * event. Edits go back to the controller as AppEvents, mostly when a control loses focus.
 * handleAppEvent answers a few messages itself and forwards every other message to the controller.
 * The view can also open a window listing every session, scrapeable file and extractor pattern
 * that uses the script, each line a link that loads that object.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.help.HelpButton;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptInstance;
import com.garvotra.scraper.ScriptInstances;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.General;
import com.garvotra.util.Media;
import com.garvotra.util.XMLFilenameFilter;
import com.garvotra.view.languagesupport.ScriptLanguageSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.TokenMaker;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Class that lays out the components that comprise the UI of the Script Panel.
 */
public class ViewScript extends AbstractView implements FieldToComponentMapper {

	/**
	 * Log4j Category for this class.
	 */
	public static Category log = Category.getInstance(ViewScript.class.getName());

	/**
	 * Scroll pane wrapping pnlProperties. It is returned by getRenderer and LOAD_SCRIPT and is the
	 * parent for dialogs and busy cursors. It stays null until generateScriptPane runs.
	 */
	JScrollPane spMain = null;

	/**
	 * Its being non-null is the build-once guard checked in generateScriptPane.
	 */
	JPanel pnlProperties = null;
  JButton btnDelete = null;
  JLabel lblName = null;
  JTextField txtName = null;

	JLabel lblScriptText = null;
	RSyntaxTextArea txtScriptText = null;
	RTextScrollPane spScriptText = null;

	JButton btnFind = null;
	private FindDialog findDialog = null;

	/**
	 * Holds the most recently built instances window; showScriptInstances replaces it on each
	 * call.
	 */
	JFrame frameScriptInstances = null;


	// Misc.
	JLabel lblLanguage = null;
	/**
	 * Filled from Script.getValidScriptLanguages; its action listener pushes the choice to the
	 * controller and refreshes highlighting.
	 */
	JComboBox cmbLanguage = null;
	/**
	 * Both check boxes share the CheckBoxListener logic, which tells them apart by source.
	 */
	JCheckBox jcbOverWriteOnImport = null;
	JCheckBox jcbWrapText = null;
	HelpButton btnScriptPanelHelp = null;
	/**
	 * The action buttons are public while the other controls are package-private.
	 */
	public JButton btnRunScript = null;
	public JButton btnExportScriptToFile = null;
	public JButton btnShowInstances = null;

	/**
	 * Does nothing; all building waits for the first LOAD_SCRIPT event.
	 */
	public void init() {
	}


	/**
	 * Generates the scroll pane that holds the script properties panel.
	 */
	private void generateScriptPane() {
		// Later LOAD_SCRIPT events reuse spMain and its controls, which were filled from whatever
		// script was current at the first build.
		if (pnlProperties != null) {	// Only generate it once.
			return;
		}
		generatePropertiesPanel();
			
		spMain = new JScrollPane(pnlProperties, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Scrolls 10 pixels per arrow click or wheel step instead of the default single pixel.
		spMain.getHorizontalScrollBar().setUnitIncrement(10);
		spMain.getVerticalScrollBar().setUnitIncrement(10);
	}


	/**
	 * Generates the panel used to display script properties.
	 */
	private void generatePropertiesPanel() {
		// Must exist before ALE.brew, which lays out the components into it at the end of this
		// method.
		pnlProperties = new JPanel();


    /*
     * Get the global undo support so we can add it to our controls.
     */
    AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
    // The controller fills the event with the shared listener. Attaching it to the name field and
    // the script document puts their edits into the application-wide undo history.
    getController().handleAppEvent(ape); 		
  	UndoableEditListener undoableEditListener = (UndoableEditListener) ape.getData("GLOBALUNDOABLEEDITLISTENER");


		/*
		 * Buttons.
		 */
		btnDelete = new JButton("Delete", Media.iconDeleteLarge);
		btnDelete.setVerticalTextPosition(SwingConstants.CENTER);
		btnDelete.setToolTipText("Delete this script");
		
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				AppEvent ape = new AppEvent("HANDLE_DELETE_ITEM");
				// getCurrentScript is evaluated at click time, so the script current when the
				// button is pressed is the one deleted.
				ape.setData("ITEM_TO_DELETE", getCurrentScript());
				handleAppEvent(ape);
			}
		});	
		
		
    /*
     * General properties
     */
    lblName = new JLabel("Name: ");

		txtName = new JTextField(getCurrentScript().getName(), 25);
		txtName.setText(getCurrentScript().getName());
    // Order matters: the name is checked for valid characters, then for clashes, and only then is
    // SET_SCRIPT_NAME sent. Either failure restores the stored name and returns without notifying
    // the controller.
    txtName.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent focusEvent) {
				if (!General.objectNameIsValid(txtName.getText())) {
					JOptionPane.showMessageDialog(General.getFrame(spMain),
																				"Sorry, the name cannot contain the following characters: : / \\. ?",
																				"Invalid Name",
																				JOptionPane.ERROR_MESSAGE);
					txtName.setText(getCurrentScript().getName());
					return;
				}

				/*
				 * If the name has changed, we need to make sure that it doesn't
				 * conflict with an existing name.
				 */
				if (!General.equalsUpperCase(txtName.getText(), getCurrentScript().getName()) &&
				           ScriptManager.getScript(txtName.getText()) != null) {
					JOptionPane.showMessageDialog(General.getFrame(spMain),
																				"Sorry, a script with that name already exists.",
																				"Duplicate Name",
																				JOptionPane.ERROR_MESSAGE);
          txtName.setText(getCurrentScript().getName());
          return;
        }				

        // Sent through this view's handleAppEvent, which forwards it to the controller because the
        // view does not handle it.
        AppEvent ape = new AppEvent("SET_SCRIPT_NAME");
        ape.setData("NAME", txtName.getText());
        handleAppEvent(ape);
      }
    });
  	// Shares the global undo listener fetched above.
  	txtName.getDocument().addUndoableEditListener(undoableEditListener); 
  	ViewUtil.addBasicEditingPopupToComponent(txtName);


    /*
     * Source.
     */
		lblLanguage = new JLabel("Language:");
		// The combo box is filled with the language names that the script model accepts.
		cmbLanguage = new JComboBox(Script.getValidScriptLanguages());

		// A null or empty language is shown as Interpreted Java. The script itself is not changed
		// until the user picks a language.
		if (getCurrentScript().getLanguage() == null || "".equals(getCurrentScript().getLanguage())) {
			cmbLanguage.setSelectedItem("Interpreted Java");

		} else {
			cmbLanguage.setSelectedItem(getCurrentScript().getLanguage());
		}

		// The listener is added only after the initial selection is set, so filling the combo box
		// does not send a SET_SCRIPT_LANGUAGE event.
		cmbLanguage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
      	AppEvent ape = new AppEvent("SET_SCRIPT_LANGUAGE");
      	ape.setData("LANGUAGE", cmbLanguage.getSelectedItem()); 
      	handleAppEvent(ape);

      	// setScriptSyntax reads the language back from getCurrentScript, so the
      	// SET_SCRIPT_LANGUAGE event above must be handled before this call.
      	setScriptSyntax();
    		
  			txtScriptText.repaint();
  			txtScriptText.validate();

      	// The warning comes after the language is stored, so the choice stands whatever the user
      	// answers.
      	if (cmbLanguage.getSelectedItem().equals("VBScript")) {
    		  showVBScriptWarning();
    	  }
    	}
  	});


		jcbWrapText = new JCheckBox("Wrap text");
		jcbWrapText.addItemListener(new CheckBoxListener());
		// This runs before txtScriptText exists. If the setting is true, the listener fires and
		// returns early on the null text area. The text area later reads the same setting itself.
		jcbWrapText.setSelected(Settings.shouldWrapScriptText());

		jcbOverWriteOnImport = new JCheckBox("Overwrite this script on import");
		jcbOverWriteOnImport.addItemListener(new CheckBoxListener());
		// Selecting true fires the listener, which writes the same value back to the script.
		jcbOverWriteOnImport.setSelected(getCurrentScript().getOverwriteOnImport());

		// The help button is opened with the key script_panel_general.
		btnScriptPanelHelp = new HelpButton("script_panel_general");


		btnRunScript = new JButton("Run Script", Media.iconPlayLarge);
		btnRunScript.setVerticalTextPosition(SwingConstants.CENTER);
		btnRunScript.setToolTipText("Run this script");
		
		btnRunScript.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
        // The run is synchronous, so the busy cursor stays until handleAppEvent returns.
        General.showBusyCursor(spMain);
				
				AppEvent ape = new AppEvent("RUN_SCRIPT");
				ape.setData("SCRIPT", getCurrentScript());
				handleAppEvent(ape);
				
        General.showDefaultCursor(spMain);
			}
		});


		btnExportScriptToFile = new JButton("Export...", Media.iconExportScript);
		btnExportScriptToFile.setVerticalTextPosition(SwingConstants.CENTER);
		btnExportScriptToFile.setToolTipText("Export this script to an external file.");
		
		btnExportScriptToFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// No data is attached; the controller has to work out which script to export.
				AppEvent ape = new AppEvent("EXPORT_SCRIPT");
				handleAppEvent(ape);
			}
		});
		
		
		btnShowInstances = new JButton("Show Script Instances", Media.iconShowScriptInstances);
		btnShowInstances.setVerticalTextPosition(SwingConstants.CENTER);
		btnShowInstances.setToolTipText("Show objects that make use of this script");
		
		btnShowInstances.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				showScriptInstances();
			}
		});
		

    /*
     * Script Source
     */
		lblScriptText = new JLabel("Script Text:");


		btnFind = new JButton("Find...", Media.iconFind);
		btnFind.setToolTipText("Find text in the script");
    // Binds the platform menu shortcut plus F to the Find action for the whole window, not just
    // when the button has focus.
    btnFind.registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
      	displayFindBox();		
    	}
  	}, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_IN_FOCUSED_WINDOW);
		btnFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
      	displayFindBox();
			}
		});


		// Created after the check boxes, which is why CheckBoxListener has to allow for a null
		// text area.
		txtScriptText = new RSyntaxTextArea();
		// setScriptSyntax needs the text area, so it can only run after the text area is created.
		setScriptSyntax();

		// Autocompletion, description windows and parameter help are installed only for the Pro
		// edition or better.
		if (Settings.isEditionProOrBetter()) {
			ScriptLanguageSupport langSupport = new ScriptLanguageSupport();
       langSupport.setAutoActivationDelay(Settings.getAutoCompleteDelay());
       langSupport.setAutoActivationEnabled( true );
       langSupport.setShowDescWindow( true );
       langSupport.setParameterAssistanceEnabled( true );
       langSupport.install(txtScriptText);
		}
		
  	txtScriptText.setEditable(true);
  	txtScriptText.setLineWrap(Settings.shouldWrapScriptText());
  	txtScriptText.setAutoIndentEnabled(true);
  	txtScriptText.setMarkOccurrences(true);
  	txtScriptText.setWrapStyleWord(true);
  	txtScriptText.setBorder(BorderFactory.createLineBorder(Color.black));
  	// discardAllEdits right after loading the text keeps the load out of the undo history, so undo
  	// cannot blank the editor back to empty.
  	txtScriptText.setText(getCurrentScript().getScriptText());
  	txtScriptText.discardAllEdits();
  	txtScriptText.setTabSize(2);
  	
  	
  	// The whole text is sent every time focus leaves, even when it has not changed.
  	txtScriptText.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent focusEvent) {
        AppEvent ape = new AppEvent("SET_SCRIPT_TEXT");
        ape.setData("SCRIPTTEXT", 	txtScriptText.getText());
        handleAppEvent(ape);

        // The check ignores case, so xmlWriter or XMLWRITER both trigger it. The text has already
        // been saved above, so the dialog only warns.
        if (Settings.getEdition() == 0 &&
            	txtScriptText.getText().toUpperCase().indexOf("XMLWRITER") != -1) {
					JOptionPane.showMessageDialog(General.getFrame(txtScriptText),
																				"Sorry, the XmlWriter can only be used in the Professional Edition " +
																				"of screen-scraper. This script will produce an error when run.",
																				"XmlWriter",
                                        JOptionPane.ERROR_MESSAGE);       	
        }
      }
    });
  	// Registered after setText and discardAllEdits, so the initial load never reaches the global
  	// undo listener.
  	txtScriptText.getDocument().addUndoableEditListener(undoableEditListener);
		
  	spScriptText = new RTextScrollPane(txtScriptText, true);
    spScriptText.getHorizontalScrollBar().setUnitIncrement(10);
    spScriptText.getVerticalScrollBar().setUnitIncrement(10);
    
		// Customize pop up menu a bit, so that we have some nice icons.
    JPopupMenu popupMenu = txtScriptText.getPopupMenu();
    // Drop the last few default menu entries.
    popupMenu.remove(8);
    // Items are removed from the highest index down so earlier indices do not shift. Removing 6
    // first would move the old 7 and 8 to 6 and 7.
    popupMenu.remove(7);
    popupMenu.remove(6);

		// getSubElements returns only MenuElement children, so separators are not visited by the
		// cast below.
		MenuElement[] menuElements = popupMenu.getSubElements();
		for (int i = 0; i < menuElements.length; i++) {
			JMenuItem menuItem = (JMenuItem) menuElements[i];
			// Undo and Redo match anywhere in the label, while Cut, Copy and Paste must match the
			// whole label.
			if (menuItem.getText().indexOf("Undo") != -1) {
				menuItem.setIcon(Media.iconUndo);
			}
			if (menuItem.getText().indexOf("Redo") != -1) {
				menuItem.setIcon(Media.iconRedo);
			}
			if (menuItem.getText().equals("Cut")) {
				menuItem.setIcon(Media.iconCutMenu);
			}
			if (menuItem.getText().equals("Copy")) {
				menuItem.setIcon(Media.iconCopyMenu);
			}
			if (menuItem.getText().equals("Paste")) {
				menuItem.setIcon(Media.iconPasteMenu);
			}
		}

  	
  	
		try {
			// ALE lays out the components into pnlProperties. It receives this view as the
			// FieldToComponentMapper so it can look up components through mapToComponent.
			ALE.brew(Settings.getALEFilePath(), "ScriptPropertiesPanel", this, pnlProperties);
		} catch (Exception e) {
			// A layout failure is only logged, and building goes on, so the pane may come back
			// without its layout.
			ViewScript.log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
		}

		/*
		 * Scroll the script text back to the top and give it the focus.
		 */
		SwingUtilities.invokeLater(new Runnable() {
			// This is deferred to the event queue, so it runs after the current building and event
			// handling finish.
			public void run() {
				spScriptText.getViewport().setViewPosition(new Point(0, 0));
				txtScriptText.requestFocus();
			}
		});
	}

	
	/**
	 * Interpreted Java is highlighted by a token maker loaded by name. JavaScript, Perl and Python
	 * map to built-in styles, and any other value falls to plain text. For example, VBScript gets
	 * text/plain.
	 */
	private void setScriptSyntax() {
  	if (getCurrentScript().getLanguage().equals("Interpreted Java")) {
  		try {
  			// A new token maker instance is created on each call. Any failure is printed and
  			// leaves the previous highlighting in place.
  			Class<?> clazz = Class.forName("com.garvotra.view.languagesupport.InterpretedJavaTokenMaker");
  			TokenMaker tm = (TokenMaker) clazz.newInstance();
  			RSyntaxDocument doc = (RSyntaxDocument) txtScriptText.getDocument();
  			doc.setSyntaxStyle(tm);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}

		} else if (getCurrentScript().getLanguage().equals("JavaScript")) {
  		txtScriptText.setSyntaxEditingStyle("text/javascript");

  	} else if (getCurrentScript().getLanguage().equals("Perl")) {
  		txtScriptText.setSyntaxEditingStyle("text/perl");

  	} else if (getCurrentScript().getLanguage().equals("Python")) {
  		txtScriptText.setSyntaxEditingStyle("text/python");

  	} else {  // Unsupported Language (or no language selected)
  		txtScriptText.setSyntaxEditingStyle("text/plain");
  	}		
	}
	
	
  /**
   * Inner class that is used to, well, listen to check boxes.
   */
  class CheckBoxListener implements ItemListener {
    /**
     * Handles the check boxes by comparing the event source with the two fields.
     */
    public void itemStateChanged(ItemEvent e) {
    	Object source = e.getItemSelectable();

    	if (source == jcbWrapText) {
        // Guards the early event fired while the panel is still being built.
        if (txtScriptText == null) {
          return;
        }

        if (e.getStateChange() == ItemEvent.DESELECTED) {
          txtScriptText.setLineWrap(false);
        	// The preference is saved at once, so panels built later read it through
        	// Settings.shouldWrapScriptText.
        	Settings.getProperties().setProperty("WrapScriptText", "false");
  	    	Settings.save();

        } else {
          txtScriptText.setLineWrap(true);
        	Settings.getProperties().setProperty("WrapScriptText", "true");
  	    	Settings.save();
        }


    		
    		
    	} else if (source == jcbOverWriteOnImport) {
        // This changes the script object directly instead of sending an AppEvent.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
        	getCurrentScript().setOverwriteOnImport(false);
        	
        } else {
        	getCurrentScript().setOverwriteOnImport(true);
        }
      }
    }
  }


  /**
   * Loads the indicated object into the appropriate panel within the application.
   */
  private void loadObject(Object objectToLoad, String tabToSelect) {
  	// A null object is ignored. One event is reused: first it selects the tree node, then its
  	// message becomes LOAD_OBJECT while the OBJECT entry stays set.
  	if (objectToLoad != null) {
      // Highlight the object in the tree
    	AppEvent ape = new AppEvent("SELECT_TREE_NODE_FOR_OBJECT");
    	ape.setData("OBJECT", objectToLoad);
    	handleAppEvent(ape);
  		
      // Load the object into the appropriate panel
    	ape.setMessage("LOAD_OBJECT");
    	ape.setData("OBJECT_TO_LOAD", objectToLoad);
    	// TAB_TO_SELECT is added only when given, so a null tab leaves the choice to the
    	// controller.
    	if (tabToSelect != null) {
        ape.setData("TAB_TO_SELECT", tabToSelect);
    	}
    	handleAppEvent(ape);
  	}
  }	

	
  /**
   * Thread that selects (highlights) the indicated extractor pattern in the extractor pattern table.
   */
  class ExtractorPatternScroller extends Thread {
  	ExtractorPattern extractorPattern = null;    

    /**
     * This is passed to SwingUtilities.invokeLater, so run executes on the event dispatch thread
     * and no separate thread is started.
     */
    public ExtractorPatternScroller(ExtractorPattern extractorPattern) {
      this.extractorPattern = extractorPattern;
    }

  	public void run() {
    	AppEvent ape = new AppEvent("SCROLL_TO_EXTRACTORPATTERN");
    	ape.setData("EXTRACTORPATTERN", extractorPattern);
    	handleAppEvent(ape);
  	}
  }
  
  
  /**
   * Pops up a window that shows all of the objects that make use of this script.
   */
  private void showScriptInstances() {
  	// Every call builds a new window and walks all scraping sessions, their scrapeable files and
  	// their extractor patterns.
  	General.showBusyCursor(spMain);

  	
  	frameScriptInstances = new JFrame("Script Instances");
  	frameScriptInstances.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  	
  	JPanel pnlScriptInstances = new JPanel(new BorderLayout());
  	
		final JEditorPane txtScriptInstances = new JEditorPane();		
  	txtScriptInstances.setContentType("text/html");
  	txtScriptInstances.setEditable(false);
  	// Makes the JEditorPane use the font set below when it renders the HTML.
  	txtScriptInstances.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
  	txtScriptInstances.setFont(new Font("Dialog", Font.PLAIN, 12));
  	txtScriptInstances.addHyperlinkListener(new HyperlinkListener() {
  		public void hyperlinkUpdate(HyperlinkEvent event) {
  			try {
	        // Only clicks are handled; hover enter and exit events are ignored.
	        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	        	String url = event.getURL().toString(); 	        	
	        	// For a link ending in ?type=ep&name=S:F:P, the query string is
	        	// type=ep&name=S:F:P. The type becomes ep and the name becomes S:F:P.
	        	String queryString = url.substring(url.indexOf("?") + 1);
	        	String[] qsParts = queryString.split("&");
	        	String type = qsParts[0].substring(qsParts[0].indexOf("=") + 1);
	        	String name = qsParts[1].substring(qsParts[0].indexOf("=") + 1);
	        	if (type.equals("ss")) {
	        		ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(name);
	          	loadObject(scrapingSession, null);
	        	} else if (type.equals("sf")) {
	        		// The name holds the session and file names joined by a colon, the same way
	        		// the links below build them.
	        		String[] objectNames = name.split(":");
	        		String scrapingSessionName = objectNames[0];
	        		String scrapeableFileName = objectNames[1];
	        		
	        		// A session or file that no longer exists gives a null here. The null surfaces
	        		// as an exception, which the catch below logs.
	        		ScrapeableFile scrapeableFile = ScrapingSessionManager.getInstance().getScrapingSession(scrapingSessionName).getScrapeableFile(scrapeableFileName);
	          	loadObject(scrapeableFile, "Properties");
	        	} else if (type.equals("ep")) {
	        		String[] objectNames = name.split(":");
	        		String scrapingSessionName = objectNames[0];
	        		String scrapeableFileName = objectNames[1];
	        		String extractorPatternName = objectNames[2];
	        		
	        		ScrapeableFile scrapeableFile = ScrapingSessionManager.getInstance().getScrapingSession(scrapingSessionName).getScrapeableFile(scrapeableFileName);
	          	// The file is loaded on its Extractor Patterns tab first. The scroll to the
	          	// pattern is then queued to run after the current event.
	          	loadObject(scrapeableFile, "Extractor Patterns");
	        		
	        		ExtractorPattern extractorPattern = scrapeableFile.getExtractorPattern(extractorPatternName);
	        		SwingUtilities.invokeLater(new ExtractorPatternScroller(extractorPattern));
	        	}
	        }
  			} catch (Exception e) {
  				// Errors are logged with the stack trace and no dialog is shown.
  				ViewScript.log.error("An error occurred while loading the selected object. The error was: " + e.getMessage(), e);
  			}
      }
  			
    });
		
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
      	// Disposes whichever frame the field holds when Escape is pressed.
      	frameScriptInstances.dispose();
			}
	  };
	  // Escape disposes the frame; a new frame is built on every click.
	  frameScriptInstances.getRootPane().registerKeyboardAction(actionListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		
  	ScrapingSession tmpScrapingSession = null;
  	String scrapingSessionName = null;

  	ScrapeableFile tmpScrapeableFile = null;
  	String scrapeableFileName = null;

  	ExtractorPattern tmpExtractorPattern = null;

  	StringBuffer scriptInstancesString = null;
  	String enabledOrDisabled = null;
  	String whenToRun = null;

  	int longestString = 0;
  	
  	ScriptInstance scriptInstance = null;

  	// A TreeMap sorts the lines by key. A session's key S|when sorts just before its files' keys
  	// S|F|when, so related objects group together. Lines with equal keys replace each other.
  	TreeMap<String,String> scriptInstances = new TreeMap<String,String>();
		
		java.util.Iterator ssIterator = ScrapingSessionManager.getInstance().getScrapingSessionsIterator();
		while (ssIterator.hasNext()) {
			tmpScrapingSession = (ScrapingSession) ssIterator.next();

			scrapingSessionName = tmpScrapingSession.getName();		
			
			// Only the first matching instance per object is found, so each object contributes at
			// most one line.
			scriptInstance = scriptInstancesMakesUseOfScript(tmpScrapingSession.getScriptInstances(), getCurrentScript());
			if (scriptInstance != null) {
				enabledOrDisabled = stringScriptEnabledOrDisabled(scriptInstance);
    		whenToRun = getScriptWhenToRunString(scriptInstance);

				/*
				 * Create a hyperlink.
				 */
				String text = "<a href=\"http://www.foo.com/?type=ss&name=" + tmpScrapingSession.getName() + "\">" + scrapingSessionName + "&nbsp;&nbsp;&nbsp;<i>" + whenToRun + "</i>" + enabledOrDisabled + "</a><br/>";
				// The session line is stored under the session name and its run timing.
				scriptInstances.put(tmpScrapingSession.getName() + "|" + whenToRun, text);
			}

  		java.util.Iterator sfIterator = tmpScrapingSession.getScrapeableFilesIterator();
  		while (sfIterator.hasNext()) {
  			tmpScrapeableFile = (ScrapeableFile) sfIterator.next();

  			// The file link is built for every file, even when the file does not use the script.
  			scrapeableFileName = "<a href=\"http://www.foo.com/?type=sf&name=" + tmpScrapingSession.getName() + ":" + tmpScrapeableFile.getName() + "\">" + tmpScrapingSession.getName() + " : <b>" + tmpScrapeableFile.getName() + "</b></a>";
  			
  			scriptInstance = scriptInstancesMakesUseOfScript(tmpScrapeableFile.getScriptInstances(), getCurrentScript());
  			if (scriptInstance != null) {
    			enabledOrDisabled = stringScriptEnabledOrDisabled(scriptInstance);
      		whenToRun = getScriptWhenToRunString(scriptInstance);

    			String text = scrapeableFileName + "&nbsp;&nbsp;&nbsp;<i>" + whenToRun + "</i>" + enabledOrDisabled + "<br>";

    			// The key adds the file name, so a file's line sorts after its session's line.
    			scriptInstances.put(tmpScrapingSession.getName() + "|" + tmpScrapeableFile.getName() + "|" + whenToRun, text);
  			}
  			
    		java.util.Iterator epIterator = tmpScrapeableFile.getExtractorPatternsIterator();
    		while (epIterator.hasNext()) {
    			tmpExtractorPattern = (ExtractorPattern) epIterator.next();
    			
    			scriptInstance = scriptInstancesMakesUseOfScript(tmpExtractorPattern.getScriptInstances(), getCurrentScript());
    			if (scriptInstance != null) {
      			enabledOrDisabled = stringScriptEnabledOrDisabled(scriptInstance);
        		whenToRun = getScriptWhenToRunString(scriptInstance);

        		String text = "<a href=\"http://www.foo.com/?type=ep&name=" + tmpScrapingSession.getName() + ":" + tmpScrapeableFile.getName() + ":" + tmpExtractorPattern.getIdentifier() + "\">" + tmpScrapingSession.getName() + " : <b>" + tmpScrapeableFile.getName() + "</b>: "  + tmpExtractorPattern.getIdentifier() + "&nbsp;&nbsp;&nbsp;<i>" + whenToRun + "</i>" + enabledOrDisabled + "</a><br>";
        		scriptInstances.put(tmpScrapingSession.getName() + "|" + tmpScrapeableFile.getName() + "|" + tmpExtractorPattern.getName() + "|" + whenToRun, text);
    			}
    		}
  		}
		}

		// With no matches, a single message replaces the list.
		if (scriptInstances.size() == 0) {
			String noScriptInstancesText = "<html>&nbsp;&nbsp;This script is not used by any objects.<br>";
			txtScriptInstances.setText(noScriptInstancesText);
			
		} else {
			scriptInstancesString = new StringBuffer();
			// values() returns the lines in key order, so the list comes out sorted.
			for (String line : scriptInstances.values()) {
				scriptInstancesString.append(line);
			}
			
			txtScriptInstances.setText("<html>The script \"" + getCurrentScript().getName() + "\" is associated with the following object(s):<br><br>" + scriptInstancesString.toString());
		}
		
		JScrollPane spScriptInstances = new JScrollPane(txtScriptInstances, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    spScriptInstances.getHorizontalScrollBar().setUnitIncrement(10);
    spScriptInstances.getVerticalScrollBar().setUnitIncrement(10);

  	pnlScriptInstances.add(spScriptInstances, BorderLayout.CENTER);
  	
  	frameScriptInstances.getContentPane().add(pnlScriptInstances, BorderLayout.CENTER);

  	// The window opens at 600 by 300 pixels.
  	frameScriptInstances.setSize(new Dimension(600, 300));

  	
  	frameScriptInstances.setVisible(true);
  	frameScriptInstances.show();

  	General.showDefaultCursor(spMain);
  }

  
  /**
   * Determines whether the given scrapeable file or extractor pattern object has any script instances
   * that makes use of the given script and then returns that scriptInstance object.
   */
  private ScriptInstance scriptInstancesMakesUseOfScript(ScriptInstances scriptInstances, Script script) {
  	// Returns the first instance whose script name matches under General.equalsUpperCase.
  	// Instances with no script or no script name are skipped, and null is returned when none
  	// match.
  	ScriptInstance tmpScriptInstance = null;
  	Script tmpScript = null;

  	/*
  	 * Examine each with the iterator.
  	 */
  	java.util.Iterator iterator = scriptInstances.getScriptInstances().iterator();
  	while (iterator.hasNext()) {
  		tmpScriptInstance = (ScriptInstance) iterator.next();
  		tmpScript = tmpScriptInstance.getScript();
			if (tmpScript != null && tmpScript.getName() != null &&
					    General.equalsUpperCase(script.getName(), tmpScript.getName())) {
				return tmpScriptInstance;
			}
  	}

  	return null;
  }
  
  
  /**
   * Helper method that returns "" if the script instance is enabled and a red "[DISABLED]" marker otherwise.
   */
  private String stringScriptEnabledOrDisabled(ScriptInstance scriptInstance) {
    // The marker is appended after the run timing; an enabled instance adds nothing.
    if (scriptInstance.isEnabled()) {
    	return "";
    } else {
    	return "<span style=\"color:red\">&nbsp;[DISABLED]</span> ";
    }
  }

  
  /**
   * Helper method that returns the human read-able form of the given script instance's when-to-run attribute.
   */
  private String getScriptWhenToRunString(ScriptInstance scriptInstance) {
    // The conversion to readable text is done by ScriptInstance.
    return ScriptInstance.getHumanReadableFormOfWhenToRunValue(scriptInstance.getWhenToRun()); 	  
  }
	

  /**
   * Prompts the user for a file to save the script to, remembers the
   * chosen directory, and then returns that abstract file path.
   * 
   * @return The file (path, really) that the user selected. If the user
   *         didn't pick anything, returns null.
   */
  private File promptForExport() {
		// The dialog starts in the last used directory and suggests the file name <script name>
		// (Script).sss. It offers only the XMLFilenameFilter filter.
		File selectedDir = null;
  	
  	JFileChooser fileChooser = new JFileChooser(General.getLastSelectedDirectory());
  	fileChooser.setSelectedFile(new File(getCurrentScript().getName() + " (Script).sss"));  	
  	fileChooser.addChoosableFileFilter(new XMLFilenameFilter());
		fileChooser.setAcceptAllFileFilterUsed(false);

		int returnVal = fileChooser.showSaveDialog(spMain);
		// Cancelling or closing the dialog leaves selectedDir null, so the method returns null.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			selectedDir = fileChooser.getSelectedFile();
		}
		
		if (selectedDir != null) {
  		// The chosen file's parent directory is remembered for the next file dialog.
  		General.setLastSelectedDirectory(new File(selectedDir.getParent()));
			return selectedDir;
		}
		return null;
  }
	

  /**
   * Handles the opening of the Find dialog box. 
   */
  public void displayFindBox() {
    /*
     * Ask the controller to pop up the Find Box.
     */
  	AppEvent ape = new AppEvent("DISPLAY_FIND_DIALOG");
  	// This goes straight to the controller, since this view does not handle DISPLAY_FIND_DIALOG.
  	ape.setData("TEXT_COMPONENT", txtScriptText);
  	getController().handleAppEvent(ape);
  }
  

  /**
   * Returns the text component that would be searched when the user
   * hits Edit > Find.
   */
  public JTextComponent getTextComponentToSearch() {
  	// Returns null until the panel has been built.
  	return txtScriptText;
  }
  
  

	/**
	 * Handles the events this view knows about and passes the rest
	 * on to the controller.
	 */
	public void handleAppEvent(AppEvent ape) {

		if ("LOAD_SCRIPT".equals(ape.getMessage())) {
			// The reply goes back in the event's data under SCRIPT_PANE; the first call builds the
			// pane.
			generateScriptPane();
			ape.setData("SCRIPT_PANE", spMain);
			return;

		} else if ("PROMPT_FOR_EXPORT".equals(ape.getMessage())) {
			// Stores null when the user cancels the dialog.
			ape.setData("FILE_TO_SAVE_TO", promptForExport());
			return;

		} else if (ape.getMessage().equals("SET_NAME_ON_GUI")){
			// A missing NAME leaves the field as it is.
			if (ape.getData("NAME") != null) {
				txtName.setText(ape.getData("NAME").toString());
			}
			return;

		} else if (ape.getMessage().equals("HIGHLIGHT_NAME_TEXT_BOX")) {
  		// Deferred so the text is selected only after the field actually has focus.
  		SwingUtilities.invokeLater(new Runnable() {
  			public void run() {
  				txtName.grabFocus();
  				txtName.setSelectionStart(0);
  				txtName.setSelectionEnd(txtName.getText().length());
  			}
  		});			
  		return;
		}

		/*
		 * If we made it here, we weren't able to handle the event.
		 * So let our parent deal with it.
		 */
		getController().handleAppEvent(ape);
	}
	
	
	/**
	 * Returns the component that this panel is rendered onto.
	 */
	public Component getRenderer() {
		// Returns null before the first LOAD_SCRIPT.
		return spMain;
	}

	
	/**
	 * Retrieves the script that is currently selected by the user.
	 */
	Script getCurrentScript() {
		// Nothing is cached: every call asks the controller, so each read reflects the
		// controller's current script at that moment.
		AppEvent ape = new AppEvent("GET_CURRENT_SCRIPT");
		handleAppEvent(ape);
  	
		return (Script) ape.getData("SCRIPT");
	}


	/**
	 * Informs the user that he/she should make a note about VBScript.
	 */
	private void showVBScriptWarning() {
  	// Skipped only when the property is exactly false; a missing property still shows the warning.
  	if ("false".equals(Settings.getProperties().getProperty("Messages.ShowVBScriptWarning"))) {
  		return;
  	}
  	
		Object[] options = {"OK", "Don't show this message again"};
    // Parented on the scroll pane's container so the dialog centres over the panel.
    int result = JOptionPane.showOptionDialog(spMain.getParent(),
        "Note--because of a bug in a third-party library screen-scraper\r\n" +
        "makes use of you should only write scripts in VBScript if you don't\r\n" +
        "plan on running multiple scraping sessions simultaneously.\r\n" +
        "Please see our FAQ for more information.",
        "VBScript Warning",
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        options,
        options[0]);

    // Index 1 is the second option in the options array, Don't show this message again.
    if (result == 1) {
      // They chose "Don't show this message again"
    	Settings.getProperties().setProperty("Messages.ShowVBScriptWarning", "false");
    	Settings.save();
    }
	}

	/**
	 * Maps fields in the associated gui to their components.
	 *
	 * @param  field a java reflection field
	 *
	 * @return the component associated with field
	 */
	public Component mapToComponent(Field field) throws Exception {
		// Reads the field on this view by reflection. A null field returns null, and a field that
		// is not a Component fails the cast.
		return (Component) field.get(this);
	}
}
