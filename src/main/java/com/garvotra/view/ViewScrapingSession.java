/*
 * Builds and drives the editor for one scraping session. It is a tabbed pane with General, Log and
 * Advanced tabs, plus an Anonymization tab when the edition is not 0. Each panel's widgets are
 * created here and then placed by ALE.brew from a named layout, which resolves them through
 * mapToComponent. No session is held in a field: every read or write asks for the current session
 * through a GET_CURRENT_SCRAPINGSESSION event, and most widgets write into it on focus loss or
 * selection change. handleAppEvent is the single entry for messages such as loading, log lines,
 * run and stop state, export prompts and name updates, and it forwards any message it does not
 * handle to the controller.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.help.HelpButton;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.util.General;
import com.garvotra.util.KeyValue;
import com.garvotra.util.Media;
import com.garvotra.util.XMLFilenameFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Implements FieldToComponentMapper so the layout engine can turn field names from its layout file
 * into this view's live components.
 */
@SuppressWarnings("rawtypes")
public class ViewScrapingSession extends AbstractView implements FieldToComponentMapper {
	public static Category log = Category.getInstance(ViewScrapingSession.class.getName());
	/**
	 * The log editor starts as header plus footer, clearLog resets it to the same pair, and
	 * appended lines are inserted between them by the HTML kit.
	 */
	private final String logHeader = "<html><body>";
	private final String logFooter = "</body></html>";		
	
	/**
	 * Stays null until the first load builds the panes, so generateScrapingSessionTabbedPane,
	 * selectLogTab and refreshCurrentTab use it as the "already built" flag.
	 */
	private JTabbedPane tpMain; //Tab Pane containing main components		
	
	private JScrollPane spProperties = null;		
	private JPanel pnlProperties = null;
		private JLabel lblName = null;
		private JTextField txtName = null;	
		public JButton btnAddScrapeableFile = null;			
		public JButton btnStartStopScraper = null;	
		public JButton btnDelete = null;
		private HelpButton btnPropertiesPanelHelp = null;	
		public JButton btnExportScrapingSessionToFile = null;		
		private JLabel lblNotes = null;
		private JTextArea txtNotes = null;
		private JScrollPane spNotes = null;
		private JLabel lblScripts = null;
		/**
		 * Assigned from the LOAD_SCRAPINGSESSION event before the panels are generated, so a
		 * layout that names this field reaches the panel carried by that event.
		 */
		private JPanel pnlScriptInstancesRenderer = null;		
		JPanel pnlLog = null;
		JButton btnClearLog = null;
		JButton btnFind = null;		
		JEditorPane logEditor = null;           
		/**
		 * Cached from logEditor when the log panel is built; appendHTMLToLog inserts into this
		 * document and the trimming code in handleAppEvent removes lines from it.
		 */
		Document logDocument = null;                      
		HTMLEditorKit logKit = null;             	 
		JScrollPane spTextLog = null;
		public JButton btnStartStopScraperSmall = null;			
		public JButton btnBreakpoint = null;
		public JLabel lblLoggingLevel = null;
		public JComboBox cmbLoggingLevel = null;		
		public JLabel lblMaxLogLines = null;
		public JTextField txtMaxLogLines = null;
		/**
		 * -1 means no limit and 0 means log messages are dropped. A positive value is the number
		 * of lines kept before the oldest is removed. 1000 is used when the stored setting is
		 * blank or not a number.
		 */
		private int maxLogLines = 1000;
		public JCheckBox jcbAutoScroll = null;
		/**
		 * Mirrors the Auto-scroll checkbox; when true each appended log line moves the caret to
		 * the end of the document.
		 */
		private boolean autoScroll = true;	 
		private JPopupMenu popup = null;  	
		JPanel pnlAdvanced = null;
			private JLabel lblMaxHTTPRequests = null;
			private JTextField txtMaxHTTPRequests = null;
			private JLabel lblCookiePolicy = null;
			private JComboBox cmbCookiePolicy = null;	
			private JLabel lblHTTPClient = null;
			private JComboBox cmbHTTPClient = null;			
			private JCheckBox jcbUseStrictMode = null;
			private JLabel lblCharacterSet = null;
			private JComboBox cmbCharacterSet = null;
			private JLabel lblKeyStoreFilePath = null;
			private JTextField txtKeyStoreFilePath = null;
			private JLabel lblKeyStorePassword = null;
			private JTextField txtKeyStorePassword = null;	
			private JTextArea lblProxyNote = null;
			private JLabel lblProxyHost = null;
			private JTextField txtProxyHost = null;
			private JLabel lblProxyPort = null;
			private JTextField txtProxyPort = null;
			private JLabel lblProxyAuthentication = null;
			private JLabel lblProxyUsername = null;
			private JTextField txtProxyUsername = null;
			private JLabel lblProxyPassword = null;
			private JTextField txtProxyPassword = null;
			private JLabel lblNTProxyAuthentication = null;
			private JLabel lblNTProxyUsername = null;
			private JTextField txtNTProxyUsername = null;
			private JLabel lblNTProxyPassword = null;
			private JTextField txtNTProxyPassword = null;
			private JLabel lblNTProxyHost = null;
			private JTextField txtNTProxyHost = null;
			private JLabel lblNTProxyDomain = null;
			private JTextField txtNTProxyDomain = null;	
	JPanel pnlAnonymize = null;		
		private JCheckBox jcbAnonymize = null;	
		private JCheckBox jcbTerminateProxies = null;
		private	JLabel lblRequiredProxies = null;
		private JTextField txtRequiredProxies = null;		
		private HelpButton btnAnonymizationPanelHelp = null;
	
	//***********************************************************************************************
    private ScrapingSession getCurrentScrapingSession() {
    	// The event goes through this view's own handleAppEvent, which does not match the message
    	// and forwards it to the controller. The controller is expected to fill SCRAPINGSESSION,
    	// and the result may be null when nothing is loaded, as breakpointScrapingSession checks.
    	AppEvent ape = new AppEvent("GET_CURRENT_SCRAPINGSESSION");
		handleAppEvent(ape);
		return (ScrapingSession)ape.getData("SCRAPINGSESSION");
    }
    
	//***********************************************************************************************	
	public void init() {
		
	}
	
	//***********************************************************************************************	
    private void generateScrapingSessionTabbedPane() { 
		// The panes are built once and reused for later loads. On those later loads only the name
		// box is refreshed from the current session; the other widgets keep the values they were
		// given when created.
		if (tpMain != null) {
			txtName.setText( getCurrentScrapingSession().getName() );
			return;
		}		
		//If we got here - need to generate the scraping session tabbed pane and all related
		//components.		
		
		generatePropertiesPanel();			
		// Both panels must exist before their tabs are added, because addTab stores the panel
		// references as they are at that moment.
		generateLogPanel();
		
		tpMain = new JTabbedPane();	
		// Switching tabs re-reads values that can change outside this view; see refreshCurrentTab.
		tpMain.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				refreshCurrentTab();
			}
		});		
		tpMain.setMinimumSize(new Dimension(500,100));
		tpMain.addTab("General",pnlProperties);
		tpMain.addTab("Log",pnlLog); 			
		generateAdvancedPanel();
		tpMain.addTab("Advanced", pnlAdvanced);
		// The Anonymization panel and tab are created only when Settings reports an edition other
		// than 0, so its fields stay null in edition 0.
		if (Settings.getEdition() != 0) {
			generateAnonymizationPanel();
			tpMain.addTab("Anonymization", pnlAnonymize);	
		}
    }	
    
	//*****************************************************************************************	    
    private void generateAnonymizationPanel() {
    	pnlAnonymize = new JPanel();
		
		//Get the undoable edit listener
		AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
		getController().handleAppEvent(ape);
		// Text components register this listener so their edits join the application-wide undo
		// history.
		UndoableEditListener undoableEditListener = (UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");	
		
		jcbAnonymize = new JCheckBox("Anonymize this scraping session.");
		jcbAnonymize.setToolTipText("Cases the scraping session to make use of the built-in anonymization features of screen-scraper");
		jcbAnonymize.addItemListener(new CheckBoxListener());
		// The item listener is attached before the initial selection. Selecting true here
		// therefore fires it once and writes the same value back to the session.
		jcbAnonymize.setSelected( getCurrentScrapingSession().getAnonymize() );
			
		jcbTerminateProxies = new JCheckBox("Terminate proxies when scraping session is completed.");
		jcbTerminateProxies.setToolTipText("Terminate proxies when scraping session is completed.");
		jcbTerminateProxies.addItemListener(new CheckBoxListener());
		jcbTerminateProxies.setSelected( getCurrentScrapingSession().getTerminateProxiesOnCompletion() );
		
		//Number of required proxies
		lblRequiredProxies = new JLabel("This scrape requires at least the following number of proxies to run:");
		txtRequiredProxies = new JTextField( String.valueOf(getCurrentScrapingSession().getNumberOfRequiredProxies()) ,3);
		txtRequiredProxies.getDocument().addUndoableEditListener(undoableEditListener); //allow undo on this component	
		txtRequiredProxies.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent focusEvent) {
				// Text that is not an integer is thrown away and the box shows the session's
				// stored count again.
				if (General.isInt( txtRequiredProxies.getText() )==false) {
					txtRequiredProxies.setText(String.valueOf(getCurrentScrapingSession().getNumberOfRequiredProxies()));
					return;
				}
				int value = Integer.parseInt(txtRequiredProxies.getText());
				// Values are clamped to 1..20 with an error dialog: 0 is stored and shown as 1,
				// and 25 is stored and shown as 20.
				if (value >= 1 && value <= 20) {
					getCurrentScrapingSession().setNumberOfRequiredProxies(value) ;
				} else {
					if (value < 1) {
						getCurrentScrapingSession().setNumberOfRequiredProxies(1);
						txtRequiredProxies.setText("1");
					} else {
						getCurrentScrapingSession().setNumberOfRequiredProxies(20);
						txtRequiredProxies.setText("20");
					}
					JOptionPane.showMessageDialog(General.getFrame(tpMain),
							"The number of proxy servers must be between 1 and 20.", 
							"Cannot set Property", 
							JOptionPane.ERROR_MESSAGE);	
				}				
			}
		});		
		
		btnAnonymizationPanelHelp = new HelpButton("scraping_session_anonymization_tab");
    	
		try {
			// ALE.brew places the components listed under the named layout into pnlAnonymize. A
			// failure is only logged and leaves the panel without its layout.
			ALE.brew(Settings.getALEFilePath(),"ScrapingSessionAnonymizationPanel",this,pnlAnonymize);
		} catch(Exception e) {
			log.error("An error occurred while laying out the anonymization panel. The error was: " + e.getMessage(), e);
		}
    }
    
	//*****************************************************************************************	
    private void generatePropertiesPanel() {
    	pnlProperties = new JPanel();
    	
		//Get the undoable edit listener
		AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
		getController().handleAppEvent(ape);
		UndoableEditListener undoableEditListener = (UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");	
    	
		//The name
		lblName = new JLabel("Name: ");		
		// The name is committed on focus loss, not per keystroke, so the checks below run once per
		// edit.
		txtName = new JTextField( getCurrentScrapingSession().getName(), 35);
		ViewUtil.addBasicEditingPopupToComponent(txtName);
		txtName.setText( getCurrentScrapingSession().getName() );
		txtName.addFocusListener(new FocusAdapter() { 
			public void focusLost(FocusEvent focusEvent) {
				// An invalid name is rejected with a dialog, and the box falls back to the stored
				// name so the session keeps its old one.
				if (General.objectNameIsValid(txtName.getText())==false) {
					JOptionPane.showMessageDialog(General.getFrame(tpMain),
							"Sorry, the name cannot contain the following characters: : / \\. ?",
							"Invalid Name",
							JOptionPane.ERROR_MESSAGE);
					txtName.setText(getCurrentScrapingSession().getName());
					return;
				}				
				// The duplicate lookup runs only when equalsUpperCase reports that the text
				// differs from the current name. Leaving the name unchanged therefore never
				// matches the session against itself.
				if (General.equalsUpperCase(txtName.getText(), getCurrentScrapingSession().getName())==false) {
					if (ScrapingSessionManager.getInstance().getScrapingSession(txtName.getText())!=null) {
						//New name is a duplicate of another scraping session
						JOptionPane.showMessageDialog(General.getFrame(tpMain),
								"Sorry, a scraping session with that name already exists.",
								"Duplicate Name",
								JOptionPane.ERROR_MESSAGE);
						txtName.setText(getCurrentScrapingSession().getName());
						return;
					}						
				}
				// The rename goes through the controller rather than the session setter, so
				// whatever handles SET_SCRAPINGSESSION_NAME decides how the change is applied.
				AppEvent ape = new AppEvent("SET_SCRAPINGSESSION_NAME");
				ape.setData("NAME",txtName.getText());		
				getController().handleAppEvent(ape);
			}
		});
		txtName.getDocument().addUndoableEditListener(undoableEditListener); //allow undo on this component
		
		//Add scrapeable file button
		btnAddScrapeableFile = new JButton("Add Scrapeable File",Media.iconAddScrapeableFile);
		btnAddScrapeableFile.setVerticalTextPosition(SwingConstants.CENTER);
		btnAddScrapeableFile.setToolTipText("Add a new scrapeable file to this scraping session");
		btnAddScrapeableFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				addScrapeableFile();
			}
		});
		
		//Delete scraping session button
		btnDelete = new JButton("Delete",Media.iconDeleteLarge);
		btnDelete.setVerticalTextPosition(SwingConstants.CENTER);
		btnDelete.setToolTipText("Delete this scraping session");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				AppEvent ape = new AppEvent("HANDLE_DELETE_ITEM");
				// The current session is fetched at click time, so the event carries whichever
				// session the controller reports then.
				ape.setData("ITEM_TO_DELETE",getCurrentScrapingSession());
				handleAppEvent(ape);
			}
		});		
		
		//Start/Stop Scraper button
		btnStartStopScraper = new JButton("Run Scraping Session",Media.iconPlayLarge);
		btnStartStopScraper.setVerticalTextPosition(SwingConstants.CENTER);
		btnStartStopScraper.setToolTipText("Start the scraping session");
		btnStartStopScraper.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// The large button here and the small one on the Log tab share
				// startStopScrapingSession, which keeps their labels in step.
				startStopScrapingSession();
			}
		});		
		
		//Export scraping session button
		btnExportScrapingSessionToFile = new JButton("Export...",Media.iconExportScrapingSession);
		btnExportScrapingSessionToFile.setToolTipText("Export this scraping session to an external file.");
		btnExportScrapingSessionToFile.setVerticalTextPosition(SwingConstants.CENTER);
		btnExportScrapingSessionToFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {		
				// No data is attached; the controller, which receives this forwarded message,
				// decides what to export and where.
				AppEvent ape = new AppEvent("EXPORT_SCRAPINGSESSION");
				handleAppEvent(ape);
			}
		});		
		
		btnPropertiesPanelHelp = new HelpButton("scraping_session_general_tab_general");
		
		//Notes
		lblNotes = new JLabel("Notes: ");
		txtNotes = new JTextArea(10,53);
		ViewUtil.addBasicEditingPopupToComponent(txtNotes);
		txtNotes.setFont(Settings.getDefaultFont());
		txtNotes.setText(getCurrentScrapingSession().getNotes());
		txtNotes.setLineWrap(true);        
		txtNotes.setWrapStyleWord(true);
		txtNotes.addFocusListener(new FocusAdapter() { 
			public void focusLost(FocusEvent focusEvent) {
				// Notes are copied to the session only when the area loses focus, so typing alone
				// does not change the session.
				getCurrentScrapingSession().setNotes(txtNotes.getText());
			}
		});
		txtNotes.getDocument().addUndoableEditListener(undoableEditListener);	
		spNotes = new JScrollPane(txtNotes,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		spNotes.getHorizontalScrollBar().setUnitIncrement(10);
		spNotes.getVerticalScrollBar().setUnitIncrement(10);
		
		//Scripts
		lblScripts = new JLabel("Scripts: ");		
		
		try {
			ALE.brew(Settings.getALEFilePath(),"ScrapingSessionPropertiesPanel",this,pnlProperties);
		
		} catch(Exception e) {
			log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage(), e);
		}		

    }   
    
   	//*****************************************************************************************		  
    private void generateLogPanel() {
    	pnlLog = new JPanel();
    	
    	//Clear Log button
		btnClearLog = new JButton("Clear Log",Media.iconClear);
		btnClearLog.setToolTipText("Clear the contents of the log text box");
		btnClearLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {		
				clearLog();
			}
		});		
		
		//Find Button
		btnFind = new JButton("Find...",Media.iconFind);
		btnFind.setToolTipText("Find text in the HTML from the last response");
		// Binds the menu shortcut key plus F in the whole focused window, so Ctrl+F, or Cmd+F on
		// macOS, opens the find dialog on the log without clicking the button.
		btnFind.registerKeyboardAction( 
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						displayFindBox();
					}
				} , KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) ,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		btnFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {		
				displayFindBox();
			}
		});	    	
		
		//Start/Stop Scraper button
		btnStartStopScraperSmall = new JButton("Run Scraping Session",Media.iconPlaySmall);
		btnStartStopScraperSmall.setVerticalTextPosition(SwingConstants.CENTER);
		btnStartStopScraperSmall.setToolTipText("Start the scraping session");
		btnStartStopScraperSmall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				startStopScrapingSession();
			}
		});	
		
		//Breakpoint scraping session button
		btnBreakpoint = new JButton("Breakpoint",Media.iconBreakpointSmall);
		btnBreakpoint.setVerticalTextPosition(SwingConstants.CENTER);
		btnBreakpoint.setToolTipText("Causes the scraping session to breakpoint as soon as possible");
		btnBreakpoint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				breakpointScrapingSession();
			}
		});		
		
		//Logging level
		lblLoggingLevel = new JLabel("Logging level: ");
		cmbLoggingLevel = new JComboBox();
		// The keys 1..4 line up with list positions 0..3, which the index arithmetic below relies
		// on.
		cmbLoggingLevel.addItem(new KeyValue("Debug",1));
		cmbLoggingLevel.addItem(new KeyValue("Info",2));
		cmbLoggingLevel.addItem(new KeyValue("Warn",3));
		cmbLoggingLevel.addItem(new KeyValue("Error",4));
		// The index is the level minus one, so level 3 selects index 2, Warn. The stored level
		// must lie in 1..4 to land on an entry.
		cmbLoggingLevel.setSelectedIndex(getCurrentScrapingSession().getLoggingLevel() - 1);
		// The listener is added after the initial selection, so building the panel does not write
		// the level back to the session.
		cmbLoggingLevel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				KeyValue keyValue = (KeyValue)cmbLoggingLevel.getSelectedItem();
				getCurrentScrapingSession().setLoggingLevel(keyValue.getIntValue());
			}
		});		
		
		//Maximum number of log lines
		lblMaxLogLines = new JLabel("Show only the following number of lines (leave blank for all): ");
		txtMaxLogLines = new JTextField(5);
		String strMaxLogLines = Settings.getProperties().getProperty("Workbench.MaxLogLines");
		// The stored setting is read in three ways. Blank shows the default 1000, "-1" shows an
		// empty box meaning unlimited, and a number is used as is. Anything unparsable also falls
		// back to 1000.
		if (strMaxLogLines==null || strMaxLogLines.length() <= 0) {
			//property is blank or null
			txtMaxLogLines.setText(String.valueOf(maxLogLines));
		} else {
			//property is not blank or null
			if (strMaxLogLines.equals("-1")) {
				txtMaxLogLines.setText("");
				maxLogLines = -1;
			} else {
				try {
					maxLogLines = Integer.parseInt(strMaxLogLines);
					txtMaxLogLines.setText(strMaxLogLines);
				} catch(Exception e) {
					txtMaxLogLines.setText(String.valueOf(maxLogLines));
				}
			}
		}
        txtMaxLogLines.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
	        	String strMaxLogLines = txtMaxLogLines.getText();
	        	// Clearing the box means unlimited: the field becomes -1 and that is saved, so the
	        	// next start shows an empty box again.
	        	if (strMaxLogLines==null || strMaxLogLines.trim().length() < 1) {
	        		//blank
	        		maxLogLines = -1;
					txtMaxLogLines.setText("");
					Settings.getProperties().setProperty("Workbench.MaxLogLines",String.valueOf(maxLogLines));
					Settings.save();	        	
	        	} else {
	        		//not blank
	        		try {
		        		int intMaxLogLines = Integer.parseInt(strMaxLogLines);
		        		// Negative entries are refused and the previous value is shown again. For
		        		// example, with 1000 active, typing -5 puts 1000 back.
		        		if (intMaxLogLines < 0) {
		        			txtMaxLogLines.setText( String.valueOf(maxLogLines) );
		        		} else {
		        			txtMaxLogLines.setText(strMaxLogLines);
		        			maxLogLines = intMaxLogLines;
		        			// Each new message removes at most one old line, so the log is emptied
		        			// when the cap changes rather than being left above the new limit.
		        			clearLog();
		        			//Save to settings
		        			Settings.getProperties().setProperty("Workbench.MaxLogLines",String.valueOf(maxLogLines));
		        			Settings.save();
		        		}
	        		} catch(Exception e) {
	        			// Non-numeric text lands here and restores the last accepted value without
	        			// saving anything.
	        			txtMaxLogLines.setText( String.valueOf(maxLogLines) );
	        		}
	        	}
        	}
        });
        
        //Auto-scroll checkbox
        jcbAutoScroll = new JCheckBox("Auto-scroll");
        jcbAutoScroll.setToolTipText("Auto-scroll the log panel");
        jcbAutoScroll.addItemListener(new CheckBoxListener()); 
        jcbAutoScroll.setSelected(Settings.getCheckLogAutoScroll());
        // Assigned directly as well because setSelected fires the listener only when the state
        // actually changes. With the setting false and the box already unselected, autoScroll
        // would otherwise keep its initial true.
        autoScroll = Settings.getCheckLogAutoScroll();		

        
        //HTML Log text box
        logEditor = new JEditorPane("text/html; charset=" + Settings.getDefaultCharacterSet(),logHeader + logFooter);
        logEditor.setBackground(Color.white);
        logEditor.setName("Session Log");
		ViewUtil.addBasicEditingReadOnlyPopupToComponent(logEditor);  
        logEditor.setEditable(false);
        logDocument = logEditor.getDocument();
        // The kit is cast to HTMLEditorKit because the text/html content type installs one;
        // appendHTMLToLog reads fragments through it.
        logKit = (HTMLEditorKit)logEditor.getEditorKit();
        //Tweak the HTML for the logEditor:
		StyleSheet styleSheet = logKit.getStyleSheet();
		// The rule is added to the kit's style sheet, which styles the body text of the log
		// document.
		styleSheet.addRule("body{ font-size: 12pt; font-family: " + Settings.getDefaultFont() + "; }");        
        //TextAreaLog
        spTextLog = new JScrollPane(logEditor,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		spTextLog.getHorizontalScrollBar().setUnitIncrement(10);
		spTextLog.getVerticalScrollBar().setUnitIncrement(10);        
        // SIMPLE_SCROLL_MODE repaints the whole viewport on every scroll instead of blitting, at
        // the cost of more painting per scroll.
        spTextLog.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        //Now, let's add our mouse listener so that we can respond to right mouse clicks appropriately      
        MouseListener mouseListener = new MouseAdapter() {
            // isPopupTrigger is true on press on some platforms and on release on others, so both
            // handlers check it. The popup field is read when the event arrives, by which point it
            // has been assigned below.
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popup.show(e.getComponent(), e.getX(), e.getY());                   
                }                
            }

            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popup.show(e.getComponent(), e.getX(), e.getY());                   
                }     
            }
        };
        //Remove some listeners, and replace with our custom one:        
        MouseListener[] mouseListeners = logEditor.getMouseListeners();
        // Listeners whose string form begins with this package prefix are removed, so a
        // right-click in the log shows the copy menu built below.
        for (MouseListener tmpMouseListener : mouseListeners) {
            if (tmpMouseListener.toString().startsWith("org.fife.ui")) { 
                logEditor.removeMouseListener(tmpMouseListener); 
            }
        }
        logEditor.addMouseListener(mouseListener); 
        popup = new JPopupMenu(); 
        // DefaultEditorKit.CopyAction copies the selection of the focused text component, which
        // here is the read-only log.
        JMenuItem mniCopy = new JMenuItem(new DefaultEditorKit.CopyAction());
        mniCopy.setIcon(Media.iconCopySmall);
        mniCopy.setText("Copy");
        popup.add(mniCopy);  
        
		try {
			ALE.brew(Settings.getALEFilePath(),"ScrapingSessionLogPanel",this,pnlLog);
		} catch(Exception e) {
			log.error("An error occurred while laying out the log panel. The error was: " + e.getMessage());
		}
    }
    
   	//*****************************************************************************************	        
    private void clearLog() {
    	// Replaces the whole log with the empty header and footer, dropping every line regardless
    	// of maxLogLines.
    	logEditor.setText(logHeader + logFooter);
    }
    
   	//*****************************************************************************************		 
    private void appendHTMLToLog(String html) {
    	try {
    		// The fragment is parsed and inserted at the current end of the document. Any failure
    		// is swallowed, so a fragment that cannot be read simply does not appear.
    		logKit.read(new StringReader(html),logDocument,logDocument.getLength());
    	} catch(Exception e) {}
    }
    
   	//*****************************************************************************************	
    private void generateAdvancedPanel() {
    	pnlAdvanced = new JPanel();
    	
		//Get the undoable edit listener
		AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
		getController().handleAppEvent(ape);
		UndoableEditListener undoableEditListener = (UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");	
		
		//Max HTTP Requests
		lblMaxHTTPRequests = new JLabel("Max retries per file: ");
		txtMaxHTTPRequests = new JTextField(5);
		ViewUtil.addBasicEditingPopupToComponent(txtMaxHTTPRequests);
        txtMaxHTTPRequests.setText( String.valueOf( getCurrentScrapingSession().getMaxHTTPRequests() ) );
        txtMaxHTTPRequests.addFocusListener(new FocusAdapter() { 
        	public void focusLost(FocusEvent focusEvent) {
        		// Only whole numbers of at least 1 are stored. For example, "0" or "abc" makes the
        		// box show the session's current value again.
        		if (General.isInt(txtMaxHTTPRequests.getText()) && Integer.parseInt(txtMaxHTTPRequests.getText())>=1) {
        			getCurrentScrapingSession().setMaxHTTPRequests(Integer.parseInt(txtMaxHTTPRequests.getText()));
        		} else {
        			txtMaxHTTPRequests.setText( String.valueOf( getCurrentScrapingSession().getMaxHTTPRequests() ) );
        		}
        	}
        });
        txtMaxHTTPRequests.getDocument().addUndoableEditListener(undoableEditListener); //allow undo on this component      
        
        //Cookie policy        
        lblCookiePolicy = new JLabel("Cookie policy: ");
        cmbCookiePolicy = new JComboBox();
        cmbCookiePolicy.addItem("According to cookie spec");
        cmbCookiePolicy.addItem("Best Match");
        cmbCookiePolicy.addItem("Compatibility");
        cmbCookiePolicy.addItem("Netscape draft");
        cmbCookiePolicy.addItem("Reject all cookies");
        // The session stores an int; the two ScrapingSession helpers convert to and from these
        // display strings, so the entries must match the strings those helpers use.
        cmbCookiePolicy.setSelectedItem( ScrapingSession.mapCookiePolicyIntToHumanReadableString( getCurrentScrapingSession().getCookiePolicy() ) );
        cmbCookiePolicy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
        		getCurrentScrapingSession().setCookiePolicy( ScrapingSession.mapCookiePolicyHumanReadableStringToInt((String)cmbCookiePolicy.getSelectedItem()) );
			}
        });
        
        //HTTP Client
        lblHTTPClient = new JLabel("HTTP client: ");
        // The HTTP client label and combo stay hidden unless unstable Windows features are
        // allowed, though the combo is still filled and wired below.
        if (Settings.getAllowUnstableWindowsFeatures()==false) {
        	lblHTTPClient.setVisible(false);
        }
        cmbHTTPClient = new JComboBox();
        if (Settings.getAllowUnstableWindowsFeatures()==false) {
        	cmbHTTPClient.setVisible(false);
        }
        cmbHTTPClient.addItem("HttpClient (recommended)");
        cmbHTTPClient.addItem("Internet Explorer (Windows Only)");        
        // Type code 0 selects the first entry and code 2 the second.
        if (getCurrentScrapingSession().getHTTPClientType() == 0) {
        	cmbHTTPClient.setSelectedItem("HttpClient (recommended)");
        } else if (getCurrentScrapingSession().getHTTPClientType() == 2) {
        	cmbHTTPClient.setSelectedItem("Internet Explorer (Windows Only)");
        } else if (getCurrentScrapingSession().getHTTPClientType() == 1) {
        	cmbHTTPClient.setSelectedItem("Mozilla");
        }
        cmbHTTPClient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
        		// The display string is converted back to the session's numeric type code by
        		// ScrapingSession.mapHTTPClientTypeStringToInt.
        		getCurrentScrapingSession().setHTTPClientType( ScrapingSession.mapHTTPClientTypeStringToInt((String)cmbHTTPClient.getSelectedItem()) );
			}
        });        
        
        //useStrictMode
        jcbUseStrictMode = new JCheckBox("Use HTTP strict mode");
        jcbUseStrictMode.setToolTipText("Use HTTP strict mode when working with cookies");
        jcbUseStrictMode.addItemListener(new CheckBoxListener());
        // As with the other checkboxes, setting true here fires the shared listener and writes the
        // same value back.
        jcbUseStrictMode.setSelected(getCurrentScrapingSession().getUseStrictMode());      
        
        //Character set
        lblCharacterSet = new JLabel("Character set: ");
        cmbCharacterSet = new JComboBox(General.getDefaultCharacterSets());
        // The combo is editable, so a charset missing from the default list can be typed in.
        // setSelectedItem also accepts a stored value that is not in the list.
        cmbCharacterSet.setEditable(true);        
        cmbCharacterSet.setSelectedItem(getCurrentScrapingSession().getCharacterSet());        
        cmbCharacterSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
        		getCurrentScrapingSession().setCharacterSet((String)cmbCharacterSet.getSelectedItem());
			}
        });        
        
		//Key store file path
        lblKeyStoreFilePath = new JLabel("Key store file path: ");
        txtKeyStoreFilePath = new JTextField(20);
        ViewUtil.addBasicEditingPopupToComponent(txtKeyStoreFilePath);
        txtKeyStoreFilePath.setText(getCurrentScrapingSession().getKeyStoreFilePath());
        txtKeyStoreFilePath.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		// The path is stored exactly as typed, with no check here that the file exists.
        		getCurrentScrapingSession().setKeyStoreFilePath(txtKeyStoreFilePath.getText());
        	}
        });
        txtKeyStoreFilePath.getDocument().addUndoableEditListener(undoableEditListener); //allow undo on this component      
		
		//Key store password
        lblKeyStorePassword = new JLabel("Key store password: ");
        txtKeyStorePassword = new JTextField(20);
        ViewUtil.addBasicEditingPopupToComponent(txtKeyStorePassword);
        txtKeyStorePassword.setText(getCurrentScrapingSession().getKeyStorePassword());
        txtKeyStorePassword.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		getCurrentScrapingSession().setKeyStorePassword(txtKeyStorePassword.getText());
        	}
        });
        txtKeyStorePassword.getDocument().addUndoableEditListener(undoableEditListener); //allow undo on this component     
		
		//Text that reads: NOTE: The settings below should be used only if you normally connect to the Internet via a proxy server. If you have a direct connection to the Internet you don't need to use these settings.        
		lblProxyNote = new JTextArea("NOTE: The settings below should be used only if you normally connect to the Internet via a proxy server. If you have a direct connection to the Internet you don't need to use these settings.");
		lblProxyNote.setFont(new Font("Dialog",Font.PLAIN,12));
		// An alpha of 0 makes the area's background fully transparent, so the panel shows through
		// it.
		lblProxyNote.setBackground(new Color(0, 0, 0, 0));
		lblProxyNote.setEditable(false);
		lblProxyNote.setLineWrap(true);        
		lblProxyNote.setWrapStyleWord(true);    		    
		
		//External proxy authentication (standard)
		lblProxyAuthentication = new JLabel("External proxy authentication (standard): ");		
		lblProxyUsername = new JLabel("Username: ");
		txtProxyUsername = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtProxyUsername);
		txtProxyUsername.setText(getCurrentScrapingSession().getExternalProxyUsername());				
		txtProxyUsername.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		// Each proxy field writes to the session and then calls Settings.save on every
        		// focus loss.
        		getCurrentScrapingSession().setExternalProxyUsername(txtProxyUsername.getText());
        		Settings.save();
        	}
        });		
		lblProxyPassword = new JLabel("Password: ");
		txtProxyPassword = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtProxyPassword);
		txtProxyPassword.setText(getCurrentScrapingSession().getExternalProxyPassword());						
		txtProxyPassword.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		getCurrentScrapingSession().setExternalProxyPassword(txtProxyPassword.getText());
        		Settings.save();
        	}
        });		
		lblProxyHost = new JLabel("Host: ");
		txtProxyHost = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtProxyHost);
		txtProxyHost.setText(getCurrentScrapingSession().getExternalProxyHost());			
		ViewUtil.addBasicEditingPopupToComponent(txtProxyHost);
		txtProxyHost.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {        		
        		getCurrentScrapingSession().setExternalProxyHost(txtProxyHost.getText());	
        		Settings.save();
        	}
        });				
		lblProxyPort = new JLabel("Port: ");
		txtProxyPort = new JTextField(10);		
		ViewUtil.addBasicEditingPopupToComponent(txtProxyPort);
		txtProxyPort.setText(getCurrentScrapingSession().getExternalProxyPort());					
		txtProxyPort.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		getCurrentScrapingSession().setExternalProxyPort(txtProxyPort.getText());        
        		Settings.save();
        	}
        });		
		
		//External proxy authentication (NT)
		lblNTProxyAuthentication = new JLabel("External NT proxy authentication (NTLM): ");		
		lblNTProxyUsername = new JLabel("Username: ");
		txtNTProxyUsername = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtNTProxyUsername);
		txtNTProxyUsername.setText(getCurrentScrapingSession().getExternalNTProxyUsername());		
		txtNTProxyUsername.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		getCurrentScrapingSession().setExternalNTProxyUsername(txtNTProxyUsername.getText());
        		Settings.save();
        	}
        });						
		lblNTProxyPassword = new JLabel("Password: ");
		txtNTProxyPassword = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtNTProxyPassword);
		txtNTProxyPassword.setText(getCurrentScrapingSession().getExternalNTProxyPassword());			
		txtNTProxyPassword.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		getCurrentScrapingSession().setExternalNTProxyPassword(txtNTProxyPassword.getText());
        		Settings.save();
        	}
        });		
		lblNTProxyHost = new JLabel("Host: ");
		txtNTProxyHost = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtNTProxyHost);
		txtNTProxyHost.setText(getCurrentScrapingSession().getExternalNTProxyHost());			
		txtNTProxyHost.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {      
        		getCurrentScrapingSession().setExternalNTProxyHost(txtNTProxyHost.getText());
        		Settings.save();
        	}
        });					
		lblNTProxyDomain = new JLabel("Domain: ");
		txtNTProxyDomain = new JTextField(10);
		ViewUtil.addBasicEditingPopupToComponent(txtNTProxyDomain);
		txtNTProxyDomain.setText(getCurrentScrapingSession().getExternalNTProxyDomain());			
		txtNTProxyDomain.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent) {
        		getCurrentScrapingSession().setExternalNTProxyDomain(txtNTProxyDomain.getText());
        		Settings.save();
        	}
        });			
    	
		try {
			ALE.brew(Settings.getALEFilePath(),"ScrapingSessionAdvancedPanel",this,pnlAdvanced);
		
		} catch(Exception e) {
			log.error("An error occurred while laying out the settings general panel. The error was: " + e.getMessage());
		}	    	
    }        
    
	//*****************************************************************************************   
	class CheckBoxListener implements ItemListener {
		/**
		 * One instance type serves four checkboxes; the source object is compared by identity to
		 * decide which setting to update.
		 */
		public void itemStateChanged(ItemEvent e) {
			Object source = e.getItemSelectable();
			
			if (source==jcbUseStrictMode) {				
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					getCurrentScrapingSession().setUseStrictMode(false);
				} else {
					getCurrentScrapingSession().setUseStrictMode(true);
				}				
			} else if (source==jcbAutoScroll) {
				autoScroll = e.getStateChange() == ItemEvent.SELECTED;
				// Auto-scroll is a workbench-wide preference, so it is saved to Settings rather
				// than to the session.
				Settings.getProperties().setProperty("CheckLogAutoScroll",(e.getStateChange()==ItemEvent.SELECTED)?"true":"false");
				Settings.save();
			} else if (source==jcbAnonymize) {
				getCurrentScrapingSession().setAnonymize( e.getStateChange() == ItemEvent.SELECTED );
			} else if (source==jcbTerminateProxies) {
				getCurrentScrapingSession().setTerminateProxiesOnCompletion( e.getStateChange() == ItemEvent.SELECTED );
			}
		}
	}    
	        		
	//*****************************************************************************************		
	private void addScrapeableFile() {
		// One event object is reused. The first dispatch is forwarded to the controller, which is
		// expected to place the new file under SCRAPEABLEFILE. Changing the message to LOAD_OBJECT
		// then hands that same object on to be opened.
		AppEvent ape = new AppEvent("ADD_SCRAPEABLEFILE");
		handleAppEvent(ape);
		ape.setMessage("LOAD_OBJECT");
		ape.setData("OBJECT_TO_LOAD",ape.getData("SCRAPEABLEFILE"));
		handleAppEvent(ape);
	}		
	
	//*****************************************************************************************		
	private void breakpointScrapingSession() {
		// Only raises the session's breakpoint flag; nothing in this method pauses the run itself.
		if (getCurrentScrapingSession()!=null) {
			getCurrentScrapingSession().setShouldBreakpoint(true);
		}
	}
	
	//*****************************************************************************************		
	private void startStopScrapingSession() {
		// The large button's label holds the run state, and both buttons are kept in step. A
		// RUN_SCRAPING_SESSION message therefore stops a running session instead of starting a
		// second one.
		if (btnStartStopScraper.getText().equals("Run Scraping Session")) {
			//Change the buttons to the 'stop' state
			btnStartStopScraper.setText("Stop Scraping Session");
			btnStartStopScraper.setIcon(Media.iconStopLarge);
			btnStartStopScraper.setToolTipText("Stop the scraping session");
			btnStartStopScraperSmall.setText("Stop Scraping Session");
			btnStartStopScraperSmall.setIcon(Media.iconStopSmall);
			btnStartStopScraperSmall.setToolTipText("Stop the scraping session");			
			//Start scraper
			AppEvent ape = new AppEvent("START_SCRAPER");
			handleAppEvent(ape);
			// REVALIDATE_MAIN_FRAME is not handled here, so it is forwarded to the controller
			// after START_SCRAPER.
			ape.setMessage( "REVALIDATE_MAIN_FRAME" );
			handleAppEvent(ape);
		} else {
			// The stop branch defers both the button reset and the STOP_SCRAPER dispatch to the
			// event dispatch thread through invokeLater, so they run after the current event
			// finishes.
			SwingUtilities.invokeLater(
			    new Runnable() {
		            public void run() {
		        		btnStartStopScraper.setText("Run Scraping Session");
		        		btnStartStopScraper.setIcon(Media.iconPlayLarge);
		        		btnStartStopScraper.setToolTipText("Start the scraping session");
		        		btnStartStopScraperSmall.setText("Run Scraping Session");
		        		btnStartStopScraperSmall.setIcon(Media.iconPlaySmall);
		        		btnStartStopScraperSmall.setToolTipText("Start the scraping session");
						//Stop scraper
		    			AppEvent ape = new AppEvent("STOP_SCRAPER");
		    			handleAppEvent(ape);	
		    			ape.setMessage( "REVALIDATE_MAIN_FRAME" );
		    			// Sent straight to the controller; going through handleAppEvent would
		    			// reach the same place, since unmatched messages are forwarded.
		    			getController().handleAppEvent(ape);	
		            }
				}
			);
		}
	}	
	
	//*****************************************************************************************		
	private void selectLogTab() {
		if (tpMain == null) return;
		// The tab is found by title, so renaming the "Log" tab in
		// generateScrapingSessionTabbedPane would break this lookup.
		tpMain.setSelectedIndex( ViewUtil.getTabIndexForName("Log", tpMain)  );
	}	
		
	//*****************************************************************************************	
	private void refreshCurrentTab() {
		if (tpMain == null) return;
		
		//Advanced
		if (tpMain.getSelectedIndex() == ViewUtil.getTabIndexForName("Advanced", tpMain)) {
			// Only the Advanced tab is refreshed. setSelectedItem notifies the combo's action
			// listener, which writes the same charset back to the session.
			cmbCharacterSet.setSelectedItem(getCurrentScrapingSession().getCharacterSet());
		}
	}	
		
	//*****************************************************************************************	
	public void displayFindBox() {
		AppEvent ape = new AppEvent("DISPLAY_FIND_DIALOG");
		// The log editor is passed as the search target, matching what getTextComponentToSearch
		// returns.
		ape.setData("TEXT_COMPONENT",logEditor);
		getController().handleAppEvent(ape);
	}

	//*****************************************************************************************	
	public JTextComponent getTextComponentToSearch() {
		return logEditor;
	}	

	//*************************************************************************************** 
	private File promptForExport() {
		File selectedDir = null;
		
		// The chooser opens in the directory remembered by General from the last file dialog.
		JFileChooser fileChooser = new JFileChooser(General.getLastSelectedDirectory());
		//Set the default file name       
		fileChooser.setSelectedFile(new File(getCurrentScrapingSession().getName() + " (Scraping Session).sss"));
        //We only want XML files:
		fileChooser.addChoosableFileFilter(new XMLFilenameFilter()); 		          
		// Only the XML filter is offered.
		fileChooser.setAcceptAllFileFilterUsed(false);		
		//Open the file chooser:
		int returnVal = fileChooser.showSaveDialog(tpMain);
		if (returnVal == JFileChooser.APPROVE_OPTION) {                						
			selectedDir = fileChooser.getSelectedFile(); //Remember the file that was selected
		}
		
		if (selectedDir != null) {
			// The chosen file's parent directory is remembered for the next chooser. Cancelling
			// skips this and returns null.
			General.setLastSelectedDirectory( new File(selectedDir.getParent()) );
			return selectedDir;
		}
		
		return null;
	}		
	
	
	@Override
	public void handleAppEvent(AppEvent ape) {
		// Handles the load request: it stores the script-instances panel, builds the panes or
		// refreshes the name, and returns the pane to the caller through SCRAPINGSESSION_PANE.
		if ("LOAD_SCRAPINGSESSION".equals(ape.getMessage())) {			
			ScrapingSession newScrapingSession = (ScrapingSession)ape.getData("OBJECT_TO_LOAD");
			pnlScriptInstancesRenderer = (JPanel)ape.getData("SCRIPTINSTANCES_RENDERER");  
			//Load the scraping session            
    		if (getCurrentScrapingSession()==null) {  
    			//No scraping session is currently loaded; thus, generate the appropriate panel	    				
    			generateScrapingSessionTabbedPane();	
			} else if (getCurrentScrapingSession() != null || newScrapingSession.equals(getCurrentScrapingSession()) == false) {
				generateScrapingSessionTabbedPane();				 						
			}     
			ape.setData("SCRAPINGSESSION_PANE",tpMain);	                      
			return;
		} else if (ape.getMessage().equals("LOG_MESSAGE")) {	
			// Log messages that arrive before the log panel exists are dropped.
			if (logEditor == null) {
				return;
			}
			String message = (String)ape.getData("MESSAGE");
			// A message with no level is treated as level 1 and is drawn in black.
			int loggingLevel = ape.getData("LOGGING_LEVEL")==null ? 1 : (Integer)ape.getData("LOGGING_LEVEL");
			// A line cap of 0 means full logging is disabled, so the message is not added at all.
			if (maxLogLines == 0) {
				//Full logging is disabled
				return;
			}		
			// Level 1 is black, 2 blue, 3 the hex color below and 4 red; any other level keeps the
			// default black.
			String fontColor = "black"; //Default to black
			if (loggingLevel == 1) {
				fontColor = "black";
			} else if (loggingLevel == 2) {
				fontColor = "blue";
			} else if (loggingLevel == 3) {
				fontColor = "#ffcc33";
			} else if (loggingLevel == 4) {
				fontColor = "red";
			}		
			// Each message becomes one font element plus a line break, so counting closing font
			// tags counts log lines.
			String textToAdd = "<font color=\"" + fontColor + "\">" + message + "</font><br>";	
			appendHTMLToLog(textToAdd);
            //Check whether the log has more lines than allowed
			int maxLineIndex = -1;
			try {
				// Finds the closing tag of line maxLogLines + 1 in the editor's HTML. For example,
				// with a cap of 1000 the 1001st appended line is found and one old line is
				// removed.
				maxLineIndex = StringUtils.ordinalIndexOf(logEditor.getText(),"</font>",maxLogLines + 1);
			} catch(Exception e) {}
			// The -1 check skips trimming when there is no limit. ordinalIndexOf also returns -1
			// for an ordinal of 0, so that case finds nothing either.
			if (maxLogLines != -1 && maxLineIndex != -1) {
				//Remove the oldest line, up to the second newline of the document text
				int fontTagIndex = -1;
				try {
					// The second newline in the document's plain text marks the end of the oldest
					// line. If none is found the index stays -1, and the remove below becomes
					// remove(0, 0), which deletes nothing.
					fontTagIndex = StringUtils.ordinalIndexOf(logDocument.getText(0, logDocument.getEndPosition().getOffset()),"\n",2);
				} catch(Exception e) {}
				try {
					logDocument.remove(0, fontTagIndex + 1);
				} catch(BadLocationException e) {
					// If the computed length runs past the document, the removal is retried up to
					// one position before the offset the exception reports. A second failure is
					// ignored.
					int badOffset = e.offsetRequested();
					try {
						logDocument.remove(0, badOffset - 1);
					} catch(BadLocationException e2) {
					}
				}
			}
			if (autoScroll) {
				// Putting the caret at the end of the document makes the scroll pane follow the
				// newest line.
				logEditor.setCaretPosition(logDocument.getLength());			
			}			
		} else if (ape.getMessage().equals("SCRAPING_SESSION_COMPLETED")) {
    		// Resets both buttons to the run state directly, without invokeLater, so this is
    		// expected to arrive on the event dispatch thread.
    		btnStartStopScraper.setText("Run Scraping Session");
    		btnStartStopScraper.setIcon(Media.iconPlayLarge);
    		btnStartStopScraper.setToolTipText("Start the scraping session");
    		btnStartStopScraperSmall.setText("Run Scraping Session");
    		btnStartStopScraperSmall.setIcon(Media.iconPlaySmall);
    		btnStartStopScraperSmall.setToolTipText("Start the scraping session");
		} else if (ape.getMessage().equals("PROMPT_FOR_EXPORT")) {
			// The chosen file, or null on cancel, is returned to the sender inside the same event.
			ape.setData("FILE_TO_SAVE_TO",promptForExport());
		} else if (ape.getMessage().equals("RUN_SCRAPING_SESSION")) {
			// Behaves like a click on either run button, so it stops a session that is already
			// running.
			startStopScrapingSession();			
		} else if (ape.getMessage().equals("SELECT_LOG_TAB")) {
			selectLogTab();			
		} else if (ape.getMessage().equals("SET_NAME_ON_GUI")) {
			// Updates only the text box; the session's name is not changed here.
			txtName.setText((String)ape.getData("NAME"));
		} else if (ape.getMessage().equals("HIGHLIGHT_NAME_TEXT_BOX")) {
			// The focus grab and select-all are deferred so they run after the current event has
			// been handled.
			SwingUtilities.invokeLater(
			    new Runnable() {
		            public void run() {
						txtName.grabFocus();
						txtName.setSelectionStart(0);
						txtName.setSelectionEnd(txtName.getText().length());				
		            }
				}
			);
		} else {
			// Every other message, including the GET_ requests made by this class, goes on to the
			// controller.
			getController().handleAppEvent(ape);
		}
	}

	@Override
	public Component getRenderer() {
		// Null until the first LOAD_SCRAPINGSESSION builds the tabbed pane.
		return tpMain;
	}	
	
	public Component mapToComponent(Field field) throws Exception {
		// Reads the field's value from this instance. A field that does not hold a Component makes
		// the cast fail, and reflection errors propagate to the layout engine.
		return (Component)field.get(ViewScrapingSession.this);
	}		
}
