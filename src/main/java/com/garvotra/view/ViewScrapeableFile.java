/*
 * Builds and drives the Swing editor for one scrapeable file: a tabbed pane holding properties,
 * parameters, extractor patterns, optional navigation actions, the last request, the last response
 * and, for editions other than 0, advanced settings. Nothing is built until a LOAD_SCRAPEABLEFILE
 * event supplies the parameters table model and the script-instances panel. The current scrapeable
 * file is never cached; each use fetches it with a GET_CURRENT_SCRAPEABLEFILE event that
 * handleAppEvent passes on to the controller. User edits go out as AppEvents to the controller,
 * which calls back through handleAppEvent to add or resequence pattern and action panels, select
 * tabs or mark a data set. Several buttons keep their mode in their own label text, so code that
 * reads those labels must match them exactly.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.action.NavigationAction;
import com.garvotra.common.DataSet;
import com.garvotra.common.HTTPParameter;
import com.garvotra.common.help.HelpButton;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.model.TableModelParameters;
import com.garvotra.scraper.ExtractorPattern;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.util.Clipboard;
import com.garvotra.util.General;
import com.garvotra.util.KeyValue;
import com.garvotra.util.Media;
import com.garvotra.webbrowser.GarvoTraWebBrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.CharArrayReader;
import java.lang.reflect.Field;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;
import org.lobobrowser.html.UserAgentContext;
import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.parser.DocumentBuilderImpl;
import org.lobobrowser.html.parser.InputSourceImpl;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;
import org.lobobrowser.html.test.SimpleUserAgentContext;
import org.w3c.dom.Document;

/**
 * Our view for one scrapeable file.
 *
 */
public class ViewScrapeableFile extends AbstractView implements FieldToComponentMapper {

    public static Category log=Category.getInstance(ViewScrapeableFile.class.getName());



    // Top level tabs
    JTabbedPane tpMain = null;
    private final int SELECTION_THRESHOLD = 10;

    // Properties panel (Properties tab)
    JPanel pnlProperties = null;
    JButton btnDelete = null;
    JButton btnCopy = null;
    JLabel lblName = null;
    JTextField txtName = null;
    JLabel lblURL = null;
    JTextField txtURL = null;
    JLabel lblSequence = null;
    JTextField txtSequence = null;
    JCheckBox jcbWillBeInvokedManually = null;
    HelpButton btnPropertiesPanelHelp = null;

    /**
     * Supplied by the LOAD_SCRAPEABLEFILE event rather than built here; it must be set before the
     * properties layout runs, because ALE reads components from this view's fields.
     */
    JPanel pnlScriptInstancesRenderer = null;
    JLabel lblScripts = null;

    // Parameters panel
    JPanel pnlParameters = null;
    JButton btnAddParameter = null;
    JTable tblParameters = null;
    /**
     * Also supplied by LOAD_SCRAPEABLEFILE; generateParametersPanel installs it on the table, so
     * it has to be assigned before generateScrapeableFileTabbedPane is called.
     */
    TableModelParameters tmParameters = null;
        
    JScrollPane spParametersTable = null;
    private JPopupMenu parametersPopup = null;
    /**
     * Zero-based table row under the last popup-trigger click, or -1 when the click missed every
     * row; the Delete menu item adds 1 to turn it into a parameter sequence.
     */
    private int lastClickedParametersRow=-1;

    // Extractor patterns panel
    JPanel pnlOuterExtractorPatterns = null;
        JPanel pnlExtractorPatterns = null;

        // Buttons above the extractor patterns (add extractor pattern, paste pattern, etc.)
        JPanel pnlExtractorPatternButtons = null;
        JButton btnPasteExtractorPattern = null;

    JScrollPane spExtractorPatternPanels = null;

    /**
     * Set only by MARK_DATARECORD_ON_LAST_RESPONSE; while it is null the sub-extractor-pattern
     * menu item does nothing.
     */
    private ViewExtractorPattern vExtractorPattern = null;

    // Navigation actions panel
    JPanel pnlNavigationActions = null;
        JPanel pnlNavigationActionButtons = null;
    JScrollPane spNavigationActionPanels = null;

    // Last request panel
    JPanel pnlLastRequest = null;
        JTextArea txtLastRequest = null;
        JButton btnRefreshLastRequest = null;
        JButton btnCompareRequestWithProxyTransaction = null;
        JCheckBox jcbWrapTextLastRequest = null;
    JScrollPane spRequest = null;

    // Last response panel
        JPanel pnlLastResponseContainer = null;     // Contains the last response panel
        /**
         * Non-null exactly while the last response panel sits in its own window;
         * restoreLastResponseTab sets it back to null, and the Find and data-record code test it
         * to decide where the panel is.
         */
        JFrame frmLastResponse = null;              // A frame that the panel can optionally be displayed in

        JPanel pnlLastResponse = null;              // The last response panel

        JPanel pnlLastResponseWindowComponents=null;// Panel containing display-in-window
        JButton btnCloseLastResponseWindow=null;

        JButton btnLastResponseChangeContentType=null;
        JButton btnDisplayResponseInBrowser=null;
        JButton btnFind=null;
        JButton btnRefreshLastResponse = null;
        JButton btnDisplayInWindow = null;
        JButton btnHighlightNextDataRecord=null;
        JLabel lblTruncatedHTML=null;
        JCheckBox jcbWrapTextLastResponse =null;
    /**
     * Holds the last response as text in every mode; HTML and browser rendering only swap a
     * different component into pnlScrapedData, and selection, find and highlighting all work on
     * this area.
     */
    LastResponseTextArea txtScrapedData = null;
    /**
     * Created once in generateResponsePanel and reused for every HTML render; it shares the popup
     * mouse listener with the text area.
     */
    HtmlPanel htmlPanel = null;
    private JPanel pnlScrapedData = null;
    JScrollPane spScrapedData = null;
    private JPopupMenu popup = null;
    private JMenuItem mniGeneratePattern = null;
    private JMenuItem mniGenerateSubPattern = null;
    private FindDialog findDialog = null;

    /**
     * Viewport position saved by updateLastResponseContent before re-rendering, so the view can be
     * put back afterwards.
     */
    Point scrollPosition = null;
    /**
     * Reuses a Point to store a selection range: x holds the selection start offset and y the end
     * offset, not screen coordinates.
     */
    Point selectionPosition = null;
    /**
     * Set by MARK_DATARECORD_ON_LAST_RESPONSE and cleared at the end of the deferred step in
     * updateLastResponseContent; while true, the refresh moves the caret to the next highlight
     * instead of restoring the old scroll position.
     */
    boolean scrollToHighlightedDataSet = false;
    private JButton btnToggleListening;

    /**
     * Passed to highlightDataSet on every text render; setContentOnLastResponseTab clears it when
     * the stored response no longer matches the displayed text.
     */
    private DataSet dataSet=null;      // Contains a data set that the user might have clicked on

	/**
	 * Created lazily by renderInBrowserPanel, so it stays null until a field is first chosen from
	 * the browser; addNavigationAction and GET_CURRENT_WEBBROWSER pass it on as it stands.
	 */
	public GarvoTraWebBrowser browserPanel;

	
	// Advanced tab
    JPanel pnlAdvanced = null;
        JLabel lblBASICAuthenticationHeader = null;
            JLabel lblBASICAuthenticationUsername = null;
            JTextField txtBASICAuthenticationUsername = null;
            JLabel lblBASICAuthenticationPassword = null;
            JTextField txtBASICAuthenticationPassword = null;
        private JComboBox cmbTidyHTML = null;
        private JLabel lblTidyHTML = null;

    /**
     * Replaced with a new dialog each time showActionChooserPopup runs.
     */
    public FieldChooserDialog fieldChooserDialog;
    
	  /**
	    * Gets the current scrapeable file.
	    */
	   private ScrapeableFile getCurrentScrapeableFile() {
	       // handleAppEvent has no branch for this message, so the event falls through to the
	       // controller, which is expected to fill in SCRAPEABLEFILE; every call is a new round
	       // trip.
	       AppEvent ape=new AppEvent("GET_CURRENT_SCRAPEABLEFILE");
	       handleAppEvent(ape);
	       return (ScrapeableFile)ape.getData("SCRAPEABLEFILE");
	   }

    /**
     * Not used by this view; the panels are built when a scrapeable file is loaded.
     */
    public void init() {}

    /**
     * Creates the main tab pane.
     */
    private void generateScrapeableFileTabbedPane() {

        // Every tab panel is built before the tabbed pane exists; the navigation panel is built
        // only when navigation actions are allowed, and its tab is added under the same test
        // below.
        generatePropertiesPanel();
        generateParametersPanel();
        generateExtractorPatternsPanel();
        if (Settings.allowNavigationActions()) { generateNavigationActionsPanel(); }
        generateRequestPanel();
        generateResponsePanel();

        tpMain=new JTabbedPane();
        // Switching tabs refreshes the newly selected tab, so the paste button, request text and
        // response text are brought up to date each time the user opens those tabs.
        tpMain.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                refreshCurrentTab();
            }});
        tpMain.setMinimumSize(new Dimension(500, 100));
        tpMain.addTab("Properties",pnlProperties);
        tpMain.addTab("Parameters",pnlParameters);
        tpMain.addTab("Extractor Patterns",pnlOuterExtractorPatterns);
        if (Settings.allowNavigationActions()) { tpMain.addTab("Actions",spNavigationActionPanels); }
        tpMain.addTab("Last Request",pnlLastRequest);

        // The response panel sits inside a container rather than directly in the tab so it can be
        // lifted out into a separate window and put back without changing the tab list.
        pnlLastResponseContainer=new JPanel(new BorderLayout());
        pnlLastResponseContainer.add(pnlLastResponse,BorderLayout.CENTER);

        tpMain.addTab("Last Response",pnlLastResponseContainer);
        // The Advanced panel is built only under the same edition test that adds its tab, so
        // pnlAdvanced and its fields stay null for edition 0.
        if (Settings.getEdition()!=0) {
            generateAdvancedPanel();
            tpMain.addTab("Advanced",pnlAdvanced);
        }
        
    }

    /**
     * Creates the properties tab panel.
     */
    private void generatePropertiesPanel() {

        // Instantiate panels and controls
        pnlProperties = new JPanel();
        // The controller hands out one shared undo listener; attaching it to each text field's
        // document lets edits here join the application-wide undo history.
        AppEvent ape=new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
        getController().handleAppEvent(ape);
        UndoableEditListener undoableEditListener=(UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");

        // btnDelete
        this.btnDelete=new JButton("Delete",Media.iconDeleteLarge);
        this.btnDelete.setVerticalTextPosition(JButton.CENTER);
        this.btnDelete.setToolTipText("Delete this scrapeable file");
        this.btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                AppEvent ape=new AppEvent("HANDLE_DELETE_ITEM");
                ape.setData("ITEM_TO_DELETE",getCurrentScrapeableFile());
                handleAppEvent(ape);
            }
        });

        // btnCopy
        this.btnCopy=new JButton("Copy",Media.iconCopyMedium);
        this.btnCopy.setVerticalTextPosition(JButton.CENTER);
        this.btnCopy.setToolTipText("Copy this scrapeable file");
        this.btnCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                Clipboard.put(getCurrentScrapeableFile());
                AppEvent ape=new AppEvent("SET_STATUSBAR");
                ape.setData("MESSAGE","Scrapeable file copied");
                handleAppEvent(ape);
            }
        });

        // txtName/lblName
        this.lblName=new JLabel("Name: ");
        // The name is set through the constructor and again with setText; the focus handler below
        // is the only point where a change reaches the model.
        this.txtName=new JTextField(getCurrentScrapeableFile().getName(),25);
        ViewUtil.addBasicEditingPopupToComponent(this.txtName);
        this.txtName.setText(getCurrentScrapeableFile().getName());
        this.txtName.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent focusEvent) {
                    // First check to see if there is a name conflict
                    String currentText=getCurrentScrapeableFile().getName();
                    String newText=ViewScrapeableFile.this.txtName.getText();
                    // The duplicate lookup is skipped when the new text equals the current name by
                    // General.equalsUpperCase, so keeping or re-casing the name does not collide
                    // with the file itself; a real clash restores the old text and sends nothing.
                    if (!General.equalsUpperCase(newText,currentText) && getCurrentScrapeableFile().getScrapingSession().getScrapeableFileCaseInsensitive(newText)!=null) {
                        JOptionPane.showMessageDialog(General.getFrame(tpMain),"Sorry, a scrapeable file with that name already exists.","Duplicate Name",JOptionPane.ERROR_MESSAGE);
                        ViewScrapeableFile.this.txtName.setText(currentText);
                        return;
                    }
                    // Now check to verify that it's valid
                    if (!General.objectNameIsValid(newText)) {
                        JOptionPane.showMessageDialog(General.getFrame(tpMain),"Sorry, the name cannot contain the following characters: : / \\. ?","Invalid Name",JOptionPane.ERROR_MESSAGE);
                        ViewScrapeableFile.this.txtName.setText(currentText);
                        return;
                    }
                    // OBJECT_ALTERED carries the file so the controller knows which object was
                    // renamed; the name is written only after both the duplicate and the character
                    // checks pass.
                    AppEvent ape=new AppEvent("SET_SCRAPEABLEFILE_NAME");
                    ape.setData("NAME",newText);
                    ape.setData("OBJECT_ALTERED",getCurrentScrapeableFile());
                    getController().handleAppEvent(ape);

                }
            });
        this.txtName.getDocument().addUndoableEditListener(undoableEditListener);

        // txtURL/lblURL
        this.lblURL=new JLabel("URL: ");
        this.txtURL=new JTextField(getCurrentScrapeableFile().getURL(),45);
        ViewUtil.addBasicEditingPopupToComponent(this.txtURL);
        this.txtURL.setText(getCurrentScrapeableFile().getURL());
        this.txtURL.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                // The URL is sent on every focus loss, with no validation and without comparing to
                // the old value.
                String url=ViewScrapeableFile.this.txtURL.getText();
                ViewScrapeableFile.this.txtURL.setText(url);
                AppEvent ape=new AppEvent("SET_SCRAPEABLEFILE_URL");
                ape.setData("URL",url);
                getController().handleAppEvent(ape);
            }
        });
        this.txtURL.getDocument().addUndoableEditListener(undoableEditListener);

        // txtSequence/lblSequence
        this.lblSequence=new JLabel("Sequence: ");
        this.txtSequence=new JTextField(String.valueOf(getCurrentScrapeableFile().getSequence()),5);
        ViewUtil.addBasicEditingPopupToComponent(this.txtSequence);
        // A file invoked manually has no meaningful sequence, so the field shows N/A and is
        // disabled; setWillBeInvokedManually and SET_SCRAPEABLEFILE_NAME_AND_SEQUENCE_TEXTFIELD
        // keep this rule in step.
        if (getCurrentScrapeableFile().getWillBeInvokedManually()) {
            this.txtSequence.setText("N/A");
            this.txtSequence.setEnabled(false);
        }
        else {
            this.txtSequence.setText(String.valueOf(getCurrentScrapeableFile().getSequence()));
        }

        this.txtSequence.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                int newSequence=-1;
                // Text that is not an integer, for example "2a", puts back the file's current
                // sequence and sends nothing to the controller.
                if (!General.isInt(ViewScrapeableFile.this.txtSequence.getText())) {
                    ViewScrapeableFile.this.txtSequence.setText(String.valueOf(getCurrentScrapeableFile().getSequence()));
                    return;
                }
                AppEvent ape=new AppEvent("SET_SCRAPEABLEFILE_SEQUENCE");
                ape.setData("SEQUENCE",new Integer(ViewScrapeableFile.this.txtSequence.getText()));
                getController().handleAppEvent(ape);
                // The field shows the SEQUENCE value read back from the event after the controller
                // handled it, so any value the controller placed there replaces what was typed.
                ViewScrapeableFile.this.txtSequence.setText(((Integer)ape.getData("SEQUENCE")).toString());

                ViewScrapeableFile.this.pnlExtractorPatterns.revalidate();
                ViewScrapeableFile.this.pnlExtractorPatterns.repaint();

                // RightPaneObjectLoader extends Thread, but invokeLater only calls its run method
                // on the event thread, so the tree refresh happens after this focus handling
                // finishes and not on a separate thread.
                SwingUtilities.invokeLater(new RightPaneObjectLoader(getCurrentScrapeableFile()));
            }
        });
        txtSequence.getDocument().addUndoableEditListener(undoableEditListener);

        // jcbWillBeInvokedManually
        jcbWillBeInvokedManually=new JCheckBox("This scrapeable file will be invoked manually from a script (i.e., it will not be invoked in sequence)");
        jcbWillBeInvokedManually.addItemListener(new CheckBoxListener());
        // The item listener is attached first, so selecting the box for a manual file fires
        // setWillBeInvokedManually(true); that call returns at once because the value already
        // matches.
        jcbWillBeInvokedManually.setSelected(getCurrentScrapeableFile().getWillBeInvokedManually());

        // btnPropertiesPanelHelp
        btnPropertiesPanelHelp=new HelpButton("scrapeable_file_properties_tab_general");

        // lblScripts
        lblScripts=new JLabel("Scripts: ");

        // Layout using ALE
        try {
            // ALE.brew lays out the named layout into pnlProperties using this view as the
            // field-to-component mapper; a failure is only logged, leaving the panel without its
            // layout.
            ALE.brew(Settings.getALEFilePath(),"ScrapeableFilePropertiesPanel",this,pnlProperties);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
        }

    }

    /**
     * Refreshes the tree for an altered object without reloading the right-side pane.
     */
    public class RightPaneObjectLoader extends Thread {
        /**
         * The object named in the REFRESH_TREE event; it is captured when the loader is built, not
         * when it runs.
         */
        Object objectToLoad=null;
        public RightPaneObjectLoader(Object objectToLoad) {
            this.objectToLoad=objectToLoad;
        }
        public void run() {
            // RELOAD_RIGHT_PANE false asks the controller to update the tree without rebuilding
            // this view.
            AppEvent ape=new AppEvent("REFRESH_TREE");
            ape.setData("OBJECT_ALTERED",objectToLoad);
            ape.setData("RELOAD_RIGHT_PANE",Boolean.FALSE);
            getController().handleAppEvent(ape);
        }
    }

    /**
     * Sets whether this scrapeable file will be invoked manually by a script or in sequence.
     * @param willBeInvokedManually Whether this scrapeable file will be invoked manually by a script or in sequence.
     */
    public void setWillBeInvokedManually(boolean willBeInvokedManually) {

        // The early return stops repeated work when the checkbox is set to the value the file
        // already has, as happens while the properties panel is being built.
        if (willBeInvokedManually==getCurrentScrapeableFile().getWillBeInvokedManually()) { return; }

        getCurrentScrapeableFile().setWillBeInvokedManually(willBeInvokedManually);

        if (willBeInvokedManually) {
            // The order matters: the file is removed by its current sequence before that sequence
            // is overwritten with -1, then appended to the end of the session's list.
            ScrapingSession tmpScrapingSession=getCurrentScrapeableFile().getScrapingSession();
            tmpScrapingSession.removeScrapeableFile(getCurrentScrapeableFile().getSequence());  // Removes scrapeable file from the session.
            tmpScrapingSession.addScrapeableFile(getCurrentScrapeableFile());                    // Adds scrapeable file to the end of the scrapeable files array.
            getCurrentScrapeableFile().setSequence(-1);                                       // Sets to -1 and specifies that it will be invoked manually
            txtSequence.setText("N/A");
            txtSequence.setEnabled(false);
            AppEvent ape=new AppEvent("REFRESH_TREE");
            ape.setData("OBJECT_ALTERED",getCurrentScrapeableFile());
            getController().handleAppEvent(ape);
        }
        else {
            // A file returning to sequenced mode is placed after all sequenced files; with 3 files
            // already sequenced it gets sequence 4.
            getCurrentScrapeableFile().setSequence(getCurrentScrapeableFile().getScrapingSession().getNumScrapeableFilesWithSequence()+1);  // Sets sequence to the number of sequenced scrapeable files plus one.
            txtSequence.setText(String.valueOf(getCurrentScrapeableFile().getScrapingSession().getNumScrapeableFilesWithSequence()));      // Shows the new sequence.
            txtSequence.setEnabled(true);
            AppEvent ape=new AppEvent("REFRESH_TREE");
            ape.setData("OBJECT_ALTERED",getCurrentScrapeableFile());
            getController().handleAppEvent(ape);
        }

    }

    /**
     * Handles changes to the checkbox states.
     */
    class CheckBoxListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // One listener instance type serves three checkboxes, told apart by comparing the
            // event source with each field.
            Object source = e.getItemSelectable();

            if (source == jcbWillBeInvokedManually) {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    setWillBeInvokedManually(false);
                } else {
                    setWillBeInvokedManually(true);
                }
            }
            else if (source == jcbWrapTextLastResponse) {
                // The wrap checkbox is selected from the saved setting before txtScrapedData is
                // created, so that first event finds a null text area and returns without saving.
                if (txtScrapedData==null) { return; }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    txtScrapedData.setLineWrap(false);
                    Settings.getProperties().setProperty("WrapLastResponseText","false");
                    Settings.save();
                } else {
                    // Turning wrap on still goes through shouldAllowWrap, which can refuse and
                    // show a dialog; the saved setting becomes true either way.
                    txtScrapedData.setLineWrap(shouldAllowWrap(txtScrapedData.getText()));
                    Settings.getProperties().setProperty("WrapLastResponseText","true");
                    Settings.save();
                }
            }
            else if (source == jcbWrapTextLastRequest) {
                // Here the text area already exists when the checkbox is first selected, so a
                // saved "true" setting turns wrapping on and saves the setting again during panel
                // creation.
                if (txtLastRequest==null) { return; }
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    txtLastRequest.setLineWrap(false);
                    Settings.getProperties().setProperty("WrapLastRequestText","false");
                    Settings.save();
                } else {
                    txtLastRequest.setLineWrap(true);
                    Settings.getProperties().setProperty("WrapLastRequestText","true");
                    Settings.save();
                }
            }
        }
    }

    /**
     * Creates the parameters panel.
     */
    private void generateParametersPanel() {

        // Instantiate components
        this.pnlParameters=new JPanel();

        this.btnAddParameter=new JButton("Add Parameter",Media.iconAdd);
        this.btnAddParameter.setToolTipText("Add a new parameter");
        this.btnAddParameter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                AppEvent ape=new AppEvent("ADD_PARAMETER");
                handleAppEvent(ape);
            }
        });

        // Renderers are chosen per cell from the cell's value: Strings longer than 100 characters
        // get LongParameterRenderer, other Strings and Integers get
        // InternationalTableCellRenderer, and anything else gets the table default; a new renderer
        // object is made on every call.
        tblParameters=new JTable() {
            public TableCellRenderer getCellRenderer(int row, int column) {
                Object value=getModel().getValueAt(row,column);
                if (value.getClass()==String.class && ((String)value).length()>100) {
                    return new LongParameterRenderer();
                }
                else {
                    if (value.getClass()==String.class || value.getClass()==Integer.class) {
                        return new InternationalTableCellRenderer();
                    }
                    return super.getCellRenderer(row,column);
                }
            }

            // Uses the same over-100-character rule as the renderer, so a cell shown as a
            // long-parameter label is edited through LongParameterEditor.
            public TableCellEditor getCellEditor(int row, int column) {
                Object value=getModel().getValueAt(row,column);
                if (value.getClass()==String.class && ((String)value).length()>100) {
                    // Parameters are numbered from 1 while table rows start at 0, so row 0 maps to
                    // parameter 1.
                    HTTPParameter parameter=getCurrentScrapeableFile().getHTTPParameter(row+1);
                    return new LongParameterEditor(parameter);
                }
                else {
                    return super.getCellEditor(row,column);
                }
            }
        };
        tblParameters.setBackground(Color.white);
        // The Delete key removes every selected row and then rebuilds the type-column editor,
        // which the add path also does.
        tblParameters.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                if (keyEvent.getKeyCode()==KeyEvent.VK_DELETE) {
                    deleteCurrentlySelectedParameters();
                    generateParameterTypeRenderer();
                }
            }
        });
        new TableResizer(pnlParameters,tblParameters,null,new double[] {-1,-1,-1,-1}, true);

        // Create parameters table popup menu
        JMenuItem mniDeleteParameters=new JMenuItem("Delete",Media.iconDeleteMenu);
        mniDeleteParameters.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                General.showBusyCursor(tpMain);
                // With rows selected, the menu deletes the whole selection; with none it deletes
                // just the row under the right-click, converted to a 1-based sequence.
                if (tblParameters.getSelectedRows().length>0) {
                    deleteCurrentlySelectedParameters();
                }
                else {
                    deleteParameter(lastClickedParametersRow+1);
                }
                generateParameterTypeRenderer();
                General.showDefaultCursor(tpMain);
            }
        });
        parametersPopup=new JPopupMenu();
        parametersPopup.add(mniDeleteParameters);
        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two is the trigger.
        MouseListener mouseListener=new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                handleMouseClicked(e);
            }
            public void mousePressed(MouseEvent e) {
                handleMouseClicked(e);
            }
            public void handleMouseClicked(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    lastClickedParametersRow=tblParameters.rowAtPoint(e.getPoint());
                    // A right-click below the last row gives -1 from rowAtPoint, and no menu is
                    // shown.
                    if (lastClickedParametersRow==-1) { return; }
                    parametersPopup.show(e.getComponent(),e.getX(),e.getY());
                }
            }
        };
        tblParameters.addMouseListener(mouseListener);

        // The model must be installed before generateParameterTypeRenderer, which looks up column
        // 3 in the table's column model.
        tblParameters.setModel(tmParameters);

        // Display combo box for the parameter type
        generateParameterTypeRenderer();

        // Puts table in scrollable area and lays out components
        spParametersTable=new JScrollPane(tblParameters,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spParametersTable.getHorizontalScrollBar().setUnitIncrement(10);
        spParametersTable.getVerticalScrollBar().setUnitIncrement(10);

        // Layout components using ALE
        try {
            ALE.brew(Settings.getALEFilePath(),"ParametersPanel",this,pnlParameters);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
        }
    }

    /**
     * Provides the renderer used to render long parameters.
     */
    public class LongParameterRenderer extends JLabel implements TableCellRenderer {
        public LongParameterRenderer() { setText("Long Parameter (click to edit)"); }
        public Component getTableCellRendererComponent(JTable table,Object color,boolean isSelected,boolean hasFocus,int row,int column) {
            setFont(Settings.getDefaultFont());
            return this;
        }
    }

    /**
     * Provides the editor used for long parameters.
     */
    class LongParameterEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        /**
         * Shows a button in the cell; clicking it opens a separate resizable frame where the whole
         * value can be edited, and the value is written back to the HTTPParameter only when that
         * frame is closed from its title bar.
         */
        private JButton button=null;
        protected static final String EDIT = "edit";
        private HTTPParameter parameter=null;
        private JTextArea txtContent=null;
        private JFrame frmEditor=null;

        /**
         * The parameter is bound when the editor is created, so each editor instance edits exactly
         * one parameter.
         */
        public LongParameterEditor(HTTPParameter parameter) {
            this.parameter=parameter;
            button = new JButton();
            button.setActionCommand(EDIT);
            button.addActionListener(this);
         }
        public void actionPerformed(ActionEvent event) {
            if (EDIT.equals(event.getActionCommand())) {
                // A new frame and text area are created on every click; nothing is reused between
                // edits.
                frmEditor=new JFrame("Parameter Value Editor (close window to save)");
                frmEditor.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frmEditor.getContentPane().setLayout(new BorderLayout());

                txtContent=new JTextArea();
                ViewUtil.addBasicEditingPopupToComponent(txtContent);
                txtContent.setFont(Settings.getDefaultFont());
                txtContent.setText(parameter.getValue());
                txtContent.setLineWrap(true);
                txtContent.setWrapStyleWord(true);

                AppEvent ape=new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
                ViewScrapeableFile.this.getController().handleAppEvent(ape);
                UndoableEditListener undoableEditListener=(UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");
                txtContent.getDocument().addUndoableEditListener(undoableEditListener);
                
                JScrollPane spContent=new JScrollPane(txtContent,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                spContent.getHorizontalScrollBar().setUnitIncrement(10);
                spContent.getVerticalScrollBar().setUnitIncrement(10);

                // Escape calls dispose directly, and dispose does not raise windowClosing, so
                // closing with Escape leaves the parameter value unchanged.
                ActionListener escActionListener=new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        frmEditor.dispose();
                    }
                };

                // Add listeners
                frmEditor.addWindowListener(new WindowAdapter() {
                    // This is the only place the edited text reaches the parameter.
                    public void windowClosing(WindowEvent e) {
                        parameter.setValue(txtContent.getText());
                    }
                });

                frmEditor.getRootPane().registerKeyboardAction(escActionListener,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);

                // Saved size and location are used when both keys exist and parse as integers;
                // otherwise the frame opens at 640 by 480 and at 0,0.
                if (Settings.getProperties().getProperty("LongParameterFrame.LastWidth")!=null && Settings.getProperties().getProperty("LongParameterFrame.LastHeight")!=null) {
                    try {
                        frmEditor.setSize(Integer.parseInt(Settings.getProperties().getProperty("LongParameterFrame.LastWidth")),Integer.parseInt(Settings.getProperties().getProperty("LongParameterFrame.LastHeight")));
                    } catch (Exception e) {
                        frmEditor.setSize(new Dimension(640,480));
                    }
                }
                else {
                    frmEditor.setSize(new Dimension(640,480));
                }
                if (Settings.getProperties().getProperty("LongParameterFrame.LastX")!=null && Settings.getProperties().getProperty("LongParameterFrame.LastY")!=null) {
                    try {
                        frmEditor.setLocation(Integer.parseInt(Settings.getProperties().getProperty("LongParameterFrame.LastX")),Integer.parseInt(Settings.getProperties().getProperty("LongParameterFrame.LastY")));
                    } catch (Exception e) {
                        frmEditor.setLocation(0,0);
                    }
                }
                else {
                    frmEditor.setLocation(0,0);
                }
                
                // Every resize or move writes the new bounds to the settings and saves them at
                // once, so the next editor opens where this one was left.
                frmEditor.addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent event) {
                        Settings.getProperties().setProperty("LongParameterFrame.LastWidth",String.valueOf(frmEditor.getWidth()));
                        Settings.getProperties().setProperty("LongParameterFrame.LastHeight",String.valueOf(frmEditor.getHeight()));
                        Settings.save();
                    }
                    public void componentMoved(ComponentEvent event) {
                        Settings.getProperties().setProperty("LongParameterFrame.LastX",String.valueOf(new Double(frmEditor.getLocation().getX()).intValue()));
                        Settings.getProperties().setProperty("LongParameterFrame.LastY",String.valueOf(new Double(frmEditor.getLocation().getY()).intValue()));
                        Settings.save();
                    }
                });


                frmEditor.getContentPane().add(spContent,BorderLayout.CENTER);

                frmEditor.setResizable(true);
                frmEditor.setVisible(true);
                frmEditor.show();

                // Editing stops as soon as the frame opens, so the table is not left in an editing
                // state while the separate window is in use.
                fireEditingStopped();
                frmEditor.requestFocus();
            }
        }
        /**
         * The table takes this value when editing stops; since that happens right after the frame
         * opens, it is still the parameter's value from before the edit.
         */
        public Object getCellEditorValue() { return parameter.getValue();  }
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) { return button; }
    }

    /**
     * Deletes all selected parameters.
     */
    private void deleteCurrentlySelectedParameters() {
        // Delete all parameters that are selected
        int[] selectedRows=tblParameters.getSelectedRows();
        // JTable returns selected rows in ascending order, and each deletion shifts later
        // parameters down by one, so the index is reduced by the number already deleted. With rows
        // 2 and 5 selected, sequence 3 is deleted, then 5+1-1 = 5, which is the former sequence 6.
        for (int i=0;i<selectedRows.length;i++) {
            deleteParameter(selectedRows[i]+1-i);
        }
    }

    /**
     * Deletes a parameter.
     * @param sequence The sequence number of the parameter to delete.
     */
    private void deleteParameter(int sequence) {
        // The sequence is 1-based; removing the parameter from the model is left to the
        // controller.
        AppEvent ape=new AppEvent("DELETE_PARAMETER");
        ape.setData("PARAMETER_NUMBER",sequence);
        handleAppEvent(ape);
    }

    /**
     * Creates the extractor patterns panel.
     */
    private void generateExtractorPatternsPanel() {

        // Instantiate main panel and give it a BoxLayout
        pnlExtractorPatterns=new JPanel();      // The panel that contains all extractor pattern objects
        // A vertical BoxLayout stacks the pattern panels top to bottom; addExtractorPatternPanel
        // appends each panel after a 25-pixel gap.
        pnlExtractorPatterns.setLayout(new BoxLayout(pnlExtractorPatterns,BoxLayout.Y_AXIS));
        pnlExtractorPatterns.setAlignmentY(Component.TOP_ALIGNMENT);

        pnlExtractorPatternButtons=new JPanel();
        pnlExtractorPatternButtons.setLayout(new BoxLayout(pnlExtractorPatternButtons,BoxLayout.X_AXIS));
        pnlExtractorPatternButtons.setAlignmentY(Component.TOP_ALIGNMENT);

        // Instantiate other panels and add sub-panels
        pnlExtractorPatterns.add(Box.createRigidArea(new Dimension(0,5)));     // Simulates a top padding

        // Add the "Add Extractor Pattern" padded panel
        JPanel pnlAddExtractorPatternPadder=new JPanel(new BorderLayout());
        Border paddedBorder=BorderFactory.createEmptyBorder(4,4,4,4);           // Top, left, bottom, right padding
        pnlAddExtractorPatternPadder.setBorder(paddedBorder);
        JButton btnAddExtractorPattern=new JButton("Add Extractor Pattern",Media.iconAdd);
        btnAddExtractorPattern.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnAddExtractorPattern.setToolTipText("Add a new pattern");
        btnAddExtractorPattern.addActionListener(new ActionListener() {
            // The viewport's preferred height before the add is the old bottom edge, where the new
            // pattern panel will appear; scrolling there afterwards keeps the new panel in view.
            public void actionPerformed(ActionEvent actionEvent) {
                // Add extractor pattern separately (to prevent scroll bar from moving)
                int lastVerticalPoint=Double.valueOf(spExtractorPatternPanels.getViewport().getPreferredSize().getHeight()).intValue();
                AppEvent ape=new AppEvent("ADD_EXTRACTORPATTERN");
                handleAppEvent(ape);
                setViewPoint(lastVerticalPoint);
            }
        });
        pnlAddExtractorPatternPadder.add(btnAddExtractorPattern,BorderLayout.CENTER);
        // The maximum size is the button width plus the 4-pixel left and right borders, at the
        // padder's preferred height, which keeps the box layout from stretching the button across
        // the row.
        pnlAddExtractorPatternPadder.setMaximumSize(new Dimension(new Double(btnAddExtractorPattern.getPreferredSize().getWidth()).intValue()+8,new Double(pnlAddExtractorPatternPadder.getPreferredSize().getHeight()).intValue()));

        // btnPasteExtractorPattern
        btnPasteExtractorPattern=new JButton("Paste Extractor Pattern",Media.iconPasteSmall);
        btnPasteExtractorPattern.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnPasteExtractorPattern.setToolTipText("Paste a pattern");
        btnPasteExtractorPattern.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Anything on the clipboard other than an ExtractorPattern is ignored; the pasted
                // pattern is a new object built from the clipboard one, so repeated pastes each
                // add a separate pattern.
                Object obj=Clipboard.get();
                if (obj instanceof ExtractorPattern) {
                    // Add extractor pattern separately (to prevent scroll bar from moving)
                    int lastVerticalPoint=Double.valueOf(spExtractorPatternPanels.getViewport().getPreferredSize().getHeight()).intValue();
                    AppEvent ape=new AppEvent("ADD_EXTRACTORPATTERN");
                    ape.setData("IS_PASTED",Boolean.TRUE);
                    ape.setData("EXTRACTORPATTERN",new ExtractorPattern((ExtractorPattern)obj));
                    handleAppEvent(ape);
                    setViewPoint(lastVerticalPoint);
                }
            }
        });

        pnlExtractorPatternButtons.add(pnlAddExtractorPatternPadder);
        // The paste button is created for every edition but added to the panel only for editions
        // other than 0; handleEnableDisablePastePatternButton still updates it either way.
        if (Settings.getEdition()!=0) {
            pnlExtractorPatternButtons.add(btnPasteExtractorPattern);
        }

        // Runs before any patterns are loaded; its loop skips patterns that have no view yet.
        handleEnableDisablePastePatternButton();

        spExtractorPatternPanels=new JScrollPane(pnlExtractorPatterns,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spExtractorPatternPanels.getHorizontalScrollBar().setUnitIncrement(10);
        spExtractorPatternPanels.getVerticalScrollBar().setUnitIncrement(10);

        pnlOuterExtractorPatterns=new JPanel(new BorderLayout());
        pnlOuterExtractorPatterns.add(pnlExtractorPatternButtons,BorderLayout.NORTH);
        pnlOuterExtractorPatterns.add(spExtractorPatternPanels,BorderLayout.CENTER);

        // One event is reused for all patterns, with EXTRACTORPATTERN overwritten each pass;
        // patterns are fetched by 1-based number, and pnlExtractorPatterns already exists for any
        // panels added in response.
        AppEvent ape=new AppEvent("ADD_EXTRACTORPATTERN");
        for (int i=0;i<getCurrentScrapeableFile().getNumExtractorPatterns();i++) {
            ape.setData("EXTRACTORPATTERN",getCurrentScrapeableFile().getExtractorPattern(i+1));
            handleAppEvent(ape);
        }

    }

    private void scrollToEndOfExtractorPatterns() {
        // A large fixed offset is used to reach the bottom without measuring the panel.
        setViewPoint(100000);
    }

    private void setViewPoint(final int verticalPoint) {
        // Deferred to the event queue so the move happens after events already queued, such as
        // those from the add that came just before; the x position is always reset to 0.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                spExtractorPatternPanels.getViewport().setViewPosition(new Point(0,verticalPoint));
                pnlExtractorPatterns.revalidate();
                pnlExtractorPatterns.repaint();
            }
        });
    }
    
    /**
     * Creates the navigating actions panel.
     */
    private void generateNavigationActionsPanel() {

        // Instantiate main panel and give it a BoxLayout
        pnlNavigationActions=new JPanel();
        // Same stacking scheme as the extractor patterns panel; the buttons row and a spacer must
        // stay first, which resequenceNavigationActionPanels rebuilds.
        pnlNavigationActions.setLayout(new BoxLayout(pnlNavigationActions,BoxLayout.Y_AXIS));
        pnlNavigationActions.setAlignmentY(Component.TOP_ALIGNMENT);

        pnlNavigationActionButtons=new JPanel();
        pnlNavigationActionButtons.setLayout(new BoxLayout(pnlNavigationActionButtons,BoxLayout.X_AXIS));
        pnlNavigationActionButtons.setAlignmentY(Component.TOP_ALIGNMENT);

        // Add "alpha experimental" label
        pnlNavigationActions.add(Box.createRigidArea(new Dimension(0,5)));     // Simulates a top padding
        JLabel lblExperimental=new JLabel("<html>Navigation actions are currently experimental.  The implementation may change and they have not been tested thoroughly.  Use them at your own risk!");
        lblExperimental.setPreferredSize(new Dimension(100,300));
        lblExperimental.setBackground(Color.yellow);
        lblExperimental.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        pnlNavigationActions.add(lblExperimental);

        JButton btnAddFormSubmission=new JButton("Add a Form Submission",Media.iconAdd);
        btnAddFormSubmission.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnAddFormSubmission.setToolTipText("Add a new form submission");
        btnAddFormSubmission.addActionListener(new ActionListener() {
            // Each add button passes a fixed type code: form submission 1, text entry 2, click 3,
            // list selection 4.
            public void actionPerformed(ActionEvent actionEvent) { addNavigationAction(1); }
        });

        JButton btnAddTextEntry=new JButton("Add a Text Entry",Media.iconAdd);
        btnAddTextEntry.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnAddTextEntry.setToolTipText("Add a new text entry");
        btnAddTextEntry.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { addNavigationAction(2); }
        });

        JButton btnAddClick=new JButton("Add a Click",Media.iconAdd);
        btnAddClick.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnAddClick.setToolTipText("Add a new click");
        btnAddClick.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { addNavigationAction(3); }
        });

        JButton btnAddListSelection=new JButton("Add a List Selection",Media.iconAdd);
        btnAddListSelection.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnAddListSelection.setToolTipText("Add a new list selection");
        btnAddListSelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { addNavigationAction(4); }
        });

        pnlNavigationActionButtons.add(btnAddClick);
        pnlNavigationActionButtons.add(btnAddFormSubmission);
        pnlNavigationActionButtons.add(btnAddListSelection);
        pnlNavigationActionButtons.add(btnAddTextEntry);

        pnlNavigationActions.add(pnlNavigationActionButtons);
        pnlNavigationActions.add(Box.createRigidArea(new Dimension(5,5)));

        spNavigationActionPanels=new JScrollPane(pnlNavigationActions,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spNavigationActionPanels.getHorizontalScrollBar().setUnitIncrement(10);
        spNavigationActionPanels.getVerticalScrollBar().setUnitIncrement(10);

        // One event is reused for every existing action, carrying the action itself and a type of
        // 1 each time.
        AppEvent ape=new AppEvent("ADD_NAVIGATIONACTION");
        for (int i=0;i<getCurrentScrapeableFile().getNumNavigationActions();i++) {
            NavigationAction tmpNavigationAction=getCurrentScrapeableFile().getNavigationAction(i+1);
            ape.setData("NAVIGATIONACTION",tmpNavigationAction);
            ape.setData("NAVIGATIONACTION_TYPE",1);
            handleAppEvent(ape);
        }
    }

    /**
     * Adds a navigation action for this scrapeable file.
     * @param navigationActionType The type of navigation action.
     */
    private void addNavigationAction(int navigationActionType) {
        // New actions get the browser panel in the event; it is null until renderInBrowserPanel
        // has been run once.
        AppEvent ape=new AppEvent("ADD_NAVIGATIONACTION");
        ape.setData("NAVIGATIONACTION_TYPE",navigationActionType);
        ape.setData("BROWSER",browserPanel);
        handleAppEvent(ape);
    }

    /**
     * Creates the request panel.
     */
    private void generateRequestPanel() {

        // Instanstiate panels
        pnlLastRequest=new JPanel();

        // Text area
        txtLastRequest=new JTextArea();
        // The request text is shown read-only, with only the read-only editing popup attached.
        ViewUtil.addBasicEditingReadOnlyPopupToComponent(this.txtLastRequest);
        txtLastRequest.setEditable(false);
        txtLastRequest.setLineWrap(false);
        txtLastRequest.setWrapStyleWord(true);

        // btnRefresh
        btnRefreshLastRequest=new JButton("Refresh",Media.iconRefreshSmall);
        btnRefreshLastRequest.setToolTipText("Refresh this screen");
        btnRefreshLastRequest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { setContentOnLastRequestTab(); }
        });

        // btnCompareRequestWithProxyTransaction
        btnCompareRequestWithProxyTransaction=new JButton("Compare with proxy transaction...",Media.iconCompareRequestWithProxyTransaction);
        btnCompareRequestWithProxyTransaction.setToolTipText("Compare this request with a proxy transaction");
        btnCompareRequestWithProxyTransaction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { compareRequestWithProxyTransaction(); }
        });

        // jcbWrapTextLastRequest
        jcbWrapTextLastRequest= new JCheckBox("Wrap text");
        jcbWrapTextLastRequest.addItemListener(new CheckBoxListener());
        // The listener is already attached, so a saved "true" setting applies wrapping to the
        // request text immediately.
        jcbWrapTextLastRequest.setSelected(Settings.shouldWrapLastRequestText());

        txtLastRequest.setText(getCurrentScrapeableFile().getLastRequestShort());

        // Scroll pane
        spRequest=new JScrollPane(txtLastRequest,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spRequest.getHorizontalScrollBar().setUnitIncrement(10);
        spRequest.getVerticalScrollBar().setUnitIncrement(10);
        // Setting the text moves the caret to the end; the scroller runs later on the event thread
        // and puts the view back at the top-left.
        JScrollPaneScroller scroller=new JScrollPaneScroller(spRequest);
        SwingUtilities.invokeLater(scroller);

        // Do final layout using ALE
        try {
            ALE.brew(Settings.getALEFilePath(),"LastRequestPanel",this,pnlLastRequest);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the last request panel. The error was: "+e.getMessage());
        }

    }

    /**
     * Scrolls a JScrollPane back to its top-left corner.
     */
    class JScrollPaneScroller extends Thread {
        /**
         * Holds the pane to reset; although it extends Thread, it is only passed to invokeLater,
         * which calls run on the event thread.
         */
        JScrollPane scrollPane=null;
        public JScrollPaneScroller(JScrollPane scrollPane) { this.scrollPane=scrollPane; }
        public void run() { scrollPane.getViewport().setViewPosition(new Point(0,0)); }
    }

    /**
     * Generates the last response panel.
     */
    private void generateResponsePanel() {

        // Every component built here is stored in a field so ALE can place it into pnlLastResponse
        // at the end of the method.
        pnlLastResponse=new JPanel();

        // Button to toggle between HTML rendering and text
        btnLastResponseChangeContentType = new JButton("Render HTML",Media.iconGlobe);
        btnLastResponseChangeContentType.setToolTipText("Render the scraped data as HTML");
        btnLastResponseChangeContentType.setEnabled(true);
        btnLastResponseChangeContentType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                General.showBusyCursor(tpMain);
                // The button's label is the mode flag: "Render HTML" means text is shown, so
                // clicking renders HTML; any other label switches back to text and hides the
                // listening toggle.
                if (btnLastResponseChangeContentType.getText().equals("Render HTML")) {
                    renderHtml();
                }
                else {
                    renderLastScrapedDataAsText(getCurrentScrapeableFile().getLastScrapedDataShort());
                    btnToggleListening.setVisible(false);
                }
                General.showDefaultCursor(tpMain);

            }
        });

        btnToggleListening = new JButton("Disable Listening", Media.iconStopSmall);
        btnToggleListening.setToolTipText("Enable/Disable the form listeners for this page");
        btnToggleListening.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent actionEvent) {

        		// The label again doubles as state, flipping between disabling and enabling the
        		// browser's form listeners; the button is visible only after renderInBrowserPanel
        		// has created browserPanel.
        		if (btnToggleListening.getText().equals("Disable Listening")) {
                	btnToggleListening.setText("Enable Listening");
                	btnToggleListening.setIcon(Media.iconPlaySmall);
        			browserPanel.disableFormListeners();
        		}
        		else {
        			btnToggleListening.setText("Disable Listening");
        			btnToggleListening.setIcon(Media.iconStopSmall);
        			browserPanel.enableFormListeners();
        		}


        	}
        });
        // Hidden by default; only renderInBrowserPanel shows it.
        btnToggleListening.setVisible(false);
        
        // btnDisplayResponseInBrowser
        btnDisplayResponseInBrowser = new JButton("Display Response in Browser",Media.iconGlobe);
        btnDisplayResponseInBrowser.setToolTipText("Display the last response in a local web browser");
        btnDisplayResponseInBrowser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Uses the full last scraped data, not the shortened copy, and does nothing when
                // it is null or empty.
                String lastScrapedData=getCurrentScrapeableFile().getLastScrapedData();
                if (lastScrapedData!=null && lastScrapedData.length()>0) {
                    // Headers are dropped by cutting at the first blank line; the cut keeps the
                    // CRLF pair, so "HTTP/1.1 200 OK\r\n\r\n<html>" becomes "\r\n\r\n<html>".
                    if (lastScrapedData.indexOf(General.CRLF+General.CRLF)!=-1) {
                        lastScrapedData=lastScrapedData.substring(lastScrapedData.indexOf(General.CRLF+General.CRLF));
                    }
                    General.displayStringInLocalWebBrowser(lastScrapedData,getCurrentScrapeableFile().getCurrentURL());
                }
            }
        });

        // btnFind
        this.btnFind = new JButton("Find...",Media.iconFind);
        btnFind.setToolTipText("Find text in the HTML from the last response");
        // The menu-shortcut+F binding uses WHEN_IN_FOCUSED_WINDOW, so it works in whichever window
        // holds the button, including the separate last-response window; the Find dialog is
        // parented to that window when it is open.
        btnFind.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                JFrame parentFrame=null;
                if (frmLastResponse!=null) { parentFrame=frmLastResponse; }
                displayFindBox(parentFrame);
            }
        },KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),JComponent.WHEN_IN_FOCUSED_WINDOW);
        btnFind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                JFrame parentFrame=null;
                if (frmLastResponse!=null) { parentFrame=frmLastResponse; }
                displayFindBox(parentFrame);
            }
        });

        // btnRefreshLastResponse
        this.btnRefreshLastResponse = new JButton("Refresh",Media.iconRefreshSmall);
        btnRefreshLastResponse.setToolTipText("Refresh this screen");
        btnRefreshLastResponse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { setContentOnLastResponseTab(); }
        });

        // btnDisplayInWindow
        this.btnDisplayInWindow = new JButton("Display in Window",Media.iconCompareRequestWithProxyTransaction);
        btnDisplayInWindow.setToolTipText("Display this panel in a separate window");
        btnDisplayInWindow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // The label decides the direction: opening moves the panel into a window, and
                // closing disposes that window and puts the panel back in the tab.
                if (btnDisplayInWindow.getText().equals("Display in Window")) {
                    btnDisplayInWindow.setText("Close Window");
                    btnDisplayInWindow.setIcon(Media.iconDelete);
                    displayLastResponseTabInSeparateWindow();
                }
                else {
                    btnDisplayInWindow.setText("Display in Window");
                    btnDisplayInWindow.setIcon(Media.iconCompareRequestWithProxyTransaction);
                    frmLastResponse.dispose();
                    restoreLastResponseTab();
                }
            }
        });

        // btnHighlightNextDataRecord
        this.btnHighlightNextDataRecord = new JButton("Highlight Next Data Record",Media.iconHighlightExtractedData);
        btnHighlightNextDataRecord.setToolTipText("Highlight the next data record in the highlighted data set");
        btnHighlightNextDataRecord.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) { highlightNextDataRecord(); }
        });
        // Disabled until updateLastResponseContent finds a highlighted data record.
        btnHighlightNextDataRecord.setEnabled(false);

        // jcbWrapTextLastResponse
        this.jcbWrapTextLastResponse= new JCheckBox("Wrap text");
        jcbWrapTextLastResponse.addItemListener(new CheckBoxListener());
        // Fires the wrap listener while txtScrapedData is still null, so that event changes
        // nothing; the wrap setting is applied directly further down.
        jcbWrapTextLastResponse.setSelected(Settings.shouldWrapLastResponseText());

        // lblTruncatedHTML
        this.lblTruncatedHTML=new JLabel("HTML truncated (scroll to the bottom for details)");
        lblTruncatedHTML.setForeground(Color.red);
        lblTruncatedHTML.setFont(Settings.getDefaultFont().deriveFont(12.0f));

        String lastResponse=getCurrentScrapeableFile().getLastScrapedDataShort();

        // Create text area
        this.txtScrapedData=new LastResponseTextArea();
        txtScrapedData.setSyntaxEditingStyle("text/html");
        txtScrapedData.setHighlightCurrentLine(false);

        // A null response is shown as empty text; in both cases the undo history is cleared so
        // undo cannot step back past the loaded response.
        if (lastResponse==null) {
            txtScrapedData.setText("");
            txtScrapedData.discardAllEdits();
        }
        else {
            txtScrapedData.setText(lastResponse);
            txtScrapedData.discardAllEdits();
        }
        txtScrapedData.setEditable(false);
        txtScrapedData.setBackground(Color.white);
        txtScrapedData.setWhitespaceVisible(false);
        txtScrapedData.setBorder(BorderFactory.createLineBorder(Color.black));
        txtScrapedData.setSelectionColor(new Color(204,204,255));

        // Wrapping needs both the saved setting and a response whose longest unbroken token is at
        // most 20000 characters.
        txtScrapedData.setLineWrap(Settings.shouldWrapLastResponseText() && shouldAllowWrap(lastResponse));        // Set wrapping

        pnlScrapedData=new JPanel();
        pnlScrapedData.setLayout(new BorderLayout());

        spScrapedData=new JScrollPane(txtScrapedData,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pnlScrapedData.add(spScrapedData,BorderLayout.CENTER);

        spScrapedData.getHorizontalScrollBar().setUnitIncrement(10);
        spScrapedData.getVerticalScrollBar().setUnitIncrement(10);

        // Add mouse click listeners
        MouseListener mouseListener=new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    handleEnableDisablePopupMenuItems();
                    popup.show(e.getComponent(),e.getX(),e.getY());
                }
            }
            public void mousePressed(MouseEvent e){
                if (e.isPopupTrigger()) {
                    handleEnableDisablePopupMenuItems();
                    popup.show(e.getComponent(),e.getX(),e.getY());
                }
            }
        };
        // Mouse listeners from the org.fife.ui packages are removed by the text of their toString,
        // so this view's popup is the one that responds to right-clicks on the text area.
        for (MouseListener tmpMouseListener : txtScrapedData.getMouseListeners()) {
            if(tmpMouseListener.toString().startsWith("org.fife.ui")) {
                txtScrapedData.removeMouseListener(tmpMouseListener);
            }
        }
        txtScrapedData.addMouseListener(mouseListener);

        htmlPanel=new HtmlPanel();
        // The HTML panel shares the listener, but the menu items always work on txtScrapedData's
        // selection.
        htmlPanel.addMouseListener(mouseListener);

        // Text scrapedData right-click popup menu
        popup=new JPopupMenu();
        JMenuItem mniCopy=new JMenuItem(new DefaultEditorKit.CopyAction());
        mniCopy.setIcon(Media.iconCopySmall);
        mniCopy.setText("Copy");
        mniGeneratePattern=new JMenuItem("Generate extractor pattern from selected text",Media.iconGenerateExtractorPattern);
        mniGeneratePattern.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AppEvent ape=new AppEvent("ADD_EXTRACTORPATTERN");
                String currentlySelectedText=null;
                currentlySelectedText=ViewScrapeableFile.this.txtScrapedData.getSelectedText();
                // With HTML shown and nothing selected in the text area, the user is told the HTML
                // is complex and no pattern is added; the menu item itself is disabled when the
                // text area has no selection.
                if (currentlySelectedText==null && !btnLastResponseChangeContentType.getText().equals("Render HTML")) {           // Selected text in HTML is not text
                    General.notifyUserOfComplexHTML(tpMain);
                    return;
                }
                ape.setData("PATTERN_TEXT",currentlySelectedText);
                // The same event is sent again with a new message to switch tabs, and the view
                // then scrolls to the bottom, where the new pattern panel is appended.
                handleAppEvent(ape);

                // Select the extractor pattern tab for the scrapeable file
                ape.setMessage("SELECT_EXTRACTORPATTERN_TAB");
                handleAppEvent(ape);

                scrollToEndOfExtractorPatterns();
            }});

        mniGenerateSubPattern=new JMenuItem("Generate sub-extractor pattern from selected text",Media.iconGenerateExtractorPattern);
        mniGenerateSubPattern.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Works only after a data record was marked, because the target pattern view comes
                // from MARK_DATARECORD_ON_LAST_RESPONSE.
                if (vExtractorPattern!=null) {
                    AppEvent ape=new AppEvent("GENERATE_SUBEXTRACTORPATTERN");
                    ape.setData("PATTERN_TEXT",txtScrapedData.getSelectedText());
                    vExtractorPattern.handleAppEvent(ape);

                    // Select the extractor pattern tab for the scrapeable file
                    ape.setMessage("SELECT_EXTRACTORPATTERN_TAB");
                    handleAppEvent(ape);

                    // Select the proper sub-extractor pattern tab
                    ape.setMessage("SELECT_SUBEXTRACTORPATTERNS_TAB");
                    vExtractorPattern.handleAppEvent(ape);

                    // Scroll to the extractor pattern
                    ape.setMessage("GET_CURRENT_EXTRACTORPATTERN");
                    // The pattern view fills EXTRACTORPATTERN in the reused event, and the scroll
                    // targets the bottom of that pattern's panel rather than its top.
                    vExtractorPattern.handleAppEvent(ape);
                    scrollToExtractorPattern((ExtractorPattern)ape.getData("EXTRACTORPATTERN"),false);
                }
            }});
        popup.add(mniGeneratePattern);
        popup.add(mniGenerateSubPattern);
        popup.add(mniCopy);

        // Do final layout using ALE
        try {
            // A layout failure is only logged, leaving the response panel without its layout.
            ALE.brew(Settings.getALEFilePath(),"ScrapedDataPanel",this,pnlLastResponse);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
        }
    }

    /**
     * Displays the last response tab in a separate window.
     */
    private void displayLastResponseTabInSeparateWindow() {
        // A Swing component has one parent, so the panel is taken out of the tab before the window
        // receives it; a placeholder with a close button takes its place in the tab.
        pnlLastResponseContainer.remove(pnlLastResponse);

        pnlLastResponseWindowComponents=new JPanel();
        pnlLastResponseWindowComponents.setBackground(Color.white);
        pnlLastResponseContainer.add(pnlLastResponseWindowComponents,BorderLayout.CENTER);

        // btnCloseLastResponseWindow
        btnCloseLastResponseWindow=new JButton("Close Last Response Window",Media.iconDelete);
        btnCloseLastResponseWindow.setToolTipText("Clost the window containing the last response");
        // Closing through the placeholder button does the same work as the Display in Window
        // toggle: reset its label and icon, dispose the frame and restore the tab.
        btnCloseLastResponseWindow.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent actionEvent) {
            btnDisplayInWindow.setText("Display in Window");
            btnDisplayInWindow.setIcon(Media.iconCompareRequestWithProxyTransaction);
            frmLastResponse.dispose();
            restoreLastResponseTab();
        }});

        // Do final layout using ALE
        try {
            ALE.brew(Settings.getALEFilePath(),"LastResponseWindowComponents",this,pnlLastResponseWindowComponents);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
        }

        pnlLastResponseContainer.revalidate();

        // DISPOSE_ON_CLOSE lets the title-bar close dispose the frame, while the window listener
        // below restores the tab.
        frmLastResponse=new JFrame("Last Response");
        frmLastResponse.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frmLastResponse.setIconImage(Media.iconApplicationLogo.getImage());
        frmLastResponse.getContentPane().setLayout(new BorderLayout());
        frmLastResponse.getContentPane().add(pnlLastResponse,BorderLayout.CENTER);

        // Saved bounds are used when both keys exist and parse as integers; otherwise the frame
        // opens at 800 by 600 and at 0,0.
        if (Settings.getProperties().getProperty("LastResponseFrame.LastWidth")!=null && Settings.getProperties().getProperty("LastResponseFrame.LastHeight")!=null) {
            try {
                frmLastResponse.setSize(Integer.parseInt(Settings.getProperties().getProperty("LastResponseFrame.LastWidth")),Integer.parseInt(Settings.getProperties().getProperty("LastResponseFrame.LastHeight")));
            } catch (Exception e) {
                frmLastResponse.setSize(new Dimension(800,600));
            }
        }
        else {
            frmLastResponse.setSize(new Dimension(800,600));
        }
        if (Settings.getProperties().getProperty("LastResponseFrame.LastX")!=null && Settings.getProperties().getProperty("LastResponseFrame.LastY")!=null) {
            try {
                frmLastResponse.setLocation(Integer.parseInt(Settings.getProperties().getProperty("LastResponseFrame.LastX")),Integer.parseInt(Settings.getProperties().getProperty("LastResponseFrame.LastY")));
            } catch (Exception e) {
                frmLastResponse.setLocation(0,0);
            }
        }
        else {
            frmLastResponse.setLocation(0,0);
        }

        // Each resize or move saves the frame bounds at once, so the next window opens with the
        // same size and place.
        frmLastResponse.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                Settings.getProperties().setProperty("LastResponseFrame.LastWidth",String.valueOf(frmLastResponse.getWidth()));
                Settings.getProperties().setProperty("LastResponseFrame.LastHeight",String.valueOf(frmLastResponse.getHeight()));
                Settings.save();
            }
            public void componentMoved(ComponentEvent event) {
                Settings.getProperties().setProperty("LastResponseFrame.LastX",String.valueOf(new Double(frmLastResponse.getLocation().getX()).intValue()));
                Settings.getProperties().setProperty("LastResponseFrame.LastY",String.valueOf(new Double(frmLastResponse.getLocation().getY()).intValue()));
                Settings.save();
            }
        });

        // Closing from the title bar resets the toggle button and returns the panel to the tab,
        // the same end state as the two close buttons.
        frmLastResponse.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                btnDisplayInWindow.setText("Display in Window");
                btnDisplayInWindow.setIcon(Media.iconCompareRequestWithProxyTransaction);
                restoreLastResponseTab();
            }
        });

        frmLastResponse.setResizable(true);
        frmLastResponse.setVisible(true);
        frmLastResponse.show();
    }

    /**
     * Restores the last response tab after is has been displayed in a separate window.
     */
    private void restoreLastResponseTab() {
        // removeAll drops the placeholder; adding the response panel back also detaches it from
        // the window, and clearing frmLastResponse marks the panel as being in the tab again.
        pnlLastResponseContainer.removeAll();
        pnlLastResponseContainer.add(pnlLastResponse,BorderLayout.CENTER);
        pnlLastResponseContainer.revalidate();
        frmLastResponse=null;
    }

    /**
     * Enables or disables the Generate extractor pattern menu items.
     */
    private void handleEnableDisablePopupMenuItems() {

        // Both items start enabled and are turned off case by case: an empty text-area selection
        // disables both, and a selection outside a sub-extractor region disables only the
        // sub-pattern item.
        mniGeneratePattern.setEnabled(true);
        mniGenerateSubPattern.setEnabled(true);

        int selectionStart=txtScrapedData.getSelectionStart();
        int selectionEnd=txtScrapedData.getSelectionEnd();

        // First turn everything off if we have no selection
        if (selectionStart==selectionEnd) {
            mniGeneratePattern.setEnabled(false);
            mniGenerateSubPattern.setEnabled(false);
            return;
        }

        // Second - disable the subexpression menu option if we're not in a pattern
        if (!txtScrapedData.selectionInSubExtractor(selectionStart,selectionEnd)) {
            mniGenerateSubPattern.setEnabled(false);
        }

    }

    /**
     * Renders the last response for the scrapeable file in HTML.
     */
    private void renderHtml() {
        // After this the content-type button reads "View Source", which
        // setContentOnLastResponseTab and the pattern menu take to mean HTML mode.
        btnLastResponseChangeContentType.setText("View Source");
        btnLastResponseChangeContentType.setIcon(Media.iconText);
        renderLastScrapedDataAsHTML(getCurrentScrapeableFile().getLastScrapedDataShort());
        btnToggleListening.setVisible(false);
    }

    /**
     * Shows the last response in the browser panel, where the user picks the field for a
     * navigation action.
     */
    private void renderInBrowserPanel() {
        // Find is disabled because the browser panel is not a text component, and the HTTP header
        // is cut off at the first blank line as the other renderers do.
        btnLastResponseChangeContentType.setText("View Source");
        btnLastResponseChangeContentType.setIcon(Media.iconText);
        btnFind.setEnabled(false);

        String html=getCurrentScrapeableFile().getLastScrapedDataShort();
        // Get the HTML without the header
        if (html!=null && html.indexOf(General.CRLF+General.CRLF)!=-1) {
            html=html.substring(html.indexOf(General.CRLF+General.CRLF));
        }
        // The browser is created once and reused; later renders only pass it new HTML and the
        // current URL as base.
        if (browserPanel==null) {
            browserPanel=new GarvoTraWebBrowser();
        }
        browserPanel.setHTML(html,getCurrentScrapeableFile().getCurrentURL());

        pnlScrapedData.removeAll();
        pnlScrapedData.add(browserPanel,BorderLayout.CENTER);
        pnlScrapedData.revalidate();
        pnlScrapedData.repaint();
        // The listening toggle is shown only in this mode; the other render paths hide it again.
        btnToggleListening.setVisible(true);
    }

    /**
     * Creates the Advanced panel.
     */
    private void generateAdvancedPanel() {

        // Same pattern as the properties tab: values are sent to the controller on focus loss, and
        // edits join the shared undo history.
        pnlAdvanced=new JPanel();
        AppEvent ape=new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
        getController().handleAppEvent(ape);
        UndoableEditListener undoableEditListener=(UndoableEditListener)ape.getData("GLOBALUNDOABLEEDITLISTENER");

        // lblBASICAuthenticationHeader
        lblBASICAuthenticationHeader = new JLabel("Basic, Digest, or NTLM Authentication Parameters: ");

        // lblBASICAuthenticationUsername/txtBASICAuthenticationUsername
        lblBASICAuthenticationUsername=new JLabel("Username: ");
        txtBASICAuthenticationUsername=new JTextField(getCurrentScrapeableFile().getBASICAuthenticationUsername(),20);
        ViewUtil.addBasicEditingPopupToComponent(txtBASICAuthenticationUsername);
        txtBASICAuthenticationUsername.setText(getCurrentScrapeableFile().getBASICAuthenticationUsername());
        txtBASICAuthenticationUsername.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                // The username is sent on every focus loss, without comparing to the old value.
                AppEvent ape=new AppEvent("SET_SCRAPEABLEFILE_BASIC_AUTHENTICATION_USERNAME");
                ape.setData("BASIC_AUTHENTICATION_USERNAME",txtBASICAuthenticationUsername.getText());
                getController().handleAppEvent(ape);
            }
        });
        txtBASICAuthenticationUsername.getDocument().addUndoableEditListener(undoableEditListener);

        // lblBASICAuthenticationPassword/txtBASICAuthenticationPassword
        lblBASICAuthenticationPassword=new JLabel("Password: ");
        txtBASICAuthenticationPassword=new JTextField(getCurrentScrapeableFile().getBASICAuthenticationPassword(),20);
        ViewUtil.addBasicEditingPopupToComponent(txtBASICAuthenticationPassword);
        txtBASICAuthenticationPassword.setText(getCurrentScrapeableFile().getBASICAuthenticationPassword());
        txtBASICAuthenticationPassword.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                AppEvent ape=new AppEvent("SET_SCRAPEABLEFILE_BASIC_AUTHENTICATION_PASSWORD");
                ape.setData("BASIC_AUTHENTICATION_PASSWORD",txtBASICAuthenticationPassword.getText());
                getController().handleAppEvent(ape);
            }
        });
        txtBASICAuthenticationPassword.getDocument().addUndoableEditListener(undoableEditListener);

        lblTidyHTML=new JLabel("Tidy HTML: ");

        cmbTidyHTML=new JComboBox<>();
        cmbTidyHTML.setToolTipText("Clean up HTML after scraping in order to facilitate data extraction.");
        // Each entry pairs a label with the tidy value stored on the file; KeyValue.getIntValue
        // gives that stored number back when the selection changes.
        cmbTidyHTML.addItem(new KeyValue("Don't tidy HTML",0));
        cmbTidyHTML.addItem(new KeyValue("JTidy",1));
        cmbTidyHTML.addItem(new KeyValue("Jericho",3));

        // Jericho has tidy value 3 but sits at combo index 2
        int selectedIndex=getCurrentScrapeableFile().getTidyHTMLAsInt();
        if (selectedIndex==3) { selectedIndex=2; }
        cmbTidyHTML.setSelectedIndex(selectedIndex);
        cmbTidyHTML.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // The handler is attached after the initial selection, so loading the panel does
                // not write the tidy value back.
                getCurrentScrapeableFile().setTidyHTMLAsInt(((KeyValue)cmbTidyHTML.getSelectedItem()).getIntValue());
            }
        });

        // btnHelp
        this.btnPropertiesPanelHelp=new HelpButton("scrapeable_file_properties_tab_general");

        // Do final layout using ALE
        try {
            // The help-button field was reassigned just before this call, so this layout receives
            // its own button instance rather than moving the one placed on the properties tab.
            ALE.brew(Settings.getALEFilePath(),"ScrapeableFileAdvancedPanel",this,pnlAdvanced);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
        }

    }

    /**
     * Displays the Find box.
     *
     * @param parentFrame The parent frame.
     */
    public void displayFindBox(JFrame parentFrame) {
        // The Find dialog always searches txtScrapedData, which is why the Find button is disabled
        // whenever HTML or the browser is shown.
        AppEvent ape=new AppEvent("DISPLAY_FIND_DIALOG");
        ape.setData("TEXT_COMPONENT",this.txtScrapedData);
        ape.setData("PARENT_FRAME",parentFrame);
        getController().handleAppEvent(ape);
    }

    /**
     * Returns the text component containing the text to be searched.
     *
     * @return The text component containing the text to be searched.
     */
    public JTextComponent getTextComponentToSearch() {
        return txtScrapedData;
    }
    
    /**
     * Adds an extractor pattern panel to the main extractor patterns panel.
     * @param tpExtractorPattern The extractor pattern panel to add.
     */
    public void addExtractorPatternPanel(JTabbedPane tpExtractorPattern) {
        // Each panel is preceded by a 25-pixel spacer; this method does not revalidate, so callers
        // rely on a later revalidate such as REVALIDATE_EXTRACTOR_PATTERNS_TAB.
        tpExtractorPattern.setAlignmentY(Component.TOP_ALIGNMENT);
        pnlExtractorPatterns.add(Box.createRigidArea(new Dimension(0,25)));
        pnlExtractorPatterns.add(tpExtractorPattern);
    }

    /**
     * Removes a extractor pattern panel.
     */
    public void removeExtractorPatternPanel(JPanel pnlExtractorPattern) {
        // Only the panel is removed; its spacer stays until the next resequence rebuilds the list.
        pnlExtractorPatterns.remove(pnlExtractorPattern);
        pnlExtractorPatterns.revalidate();
    }

    /**
     * Removes all of the extractor pattern panels and then adds them
     * back in the proper sequence order.
     */
    private void resequenceExtractorPatternPanels() {
        // The whole list is rebuilt so panel order matches the model's 1-based pattern order;
        // missing patterns are skipped.
        pnlExtractorPatterns.removeAll();

        AppEvent ape = new AppEvent("UPDATE_SEQUENCE_BOX");

        // Each view first gets UPDATE_SEQUENCE_BOX with its number as a String, so patterns 1, 2
        // and 3 come back in that order showing "1", "2" and "3".
        for (int i=1;i<=getCurrentScrapeableFile().getNumExtractorPatterns();i++) {
            if (getCurrentScrapeableFile().getExtractorPattern(i)!=null) {
                ape.setData("SEQUENCE", String.valueOf(i));
                getCurrentScrapeableFile().getExtractorPattern(i).getView().handleAppEvent(ape);
                addExtractorPatternPanel((JTabbedPane)getCurrentScrapeableFile().getExtractorPattern(i).getView().getRenderer());
            }
        }

        pnlExtractorPatterns.revalidate();
        pnlExtractorPatterns.repaint();
    }

    /**
     * Removes all of the navigation action panels (while preserving
     * the navigation action buttons above them) and then adds them
     * back in the proper sequence order.
     */
    private void resequenceNavigationActionPanels() {
        // After clearing, the add-action buttons row and its spacer are put back first so they
        // stay above the action panels.
        pnlNavigationActions.removeAll();
        pnlNavigationActions.add(pnlNavigationActionButtons);
        pnlNavigationActions.add(Box.createRigidArea(new Dimension(5,5)));

        AppEvent ape = new AppEvent("UPDATE_SEQUENCE_BOX");

        // Same rebuild as for extractor patterns: each non-null action's view is told its new
        // number and its panel is appended in model order.
        for (int i=1;i<=getCurrentScrapeableFile().getNumNavigationActions();i++) {
            if (getCurrentScrapeableFile().getNavigationAction(i)!=null) {
                ape.setData("SEQUENCE", String.valueOf(i));
                getCurrentScrapeableFile().getNavigationAction(i).getView().handleAppEvent(ape);
                addNavigationActionPanel((JPanel)getCurrentScrapeableFile().getNavigationAction(i).getView().getRenderer());
            }
        }

        pnlNavigationActions.revalidate();
        pnlNavigationActions.repaint();
    }

    /**
     * Adds an navigation action panel to the main navigation actions panel.
     * @param pnlNavigationAction The navigation action panel to add.
     */
    public void addNavigationActionPanel(JPanel pnlNavigationAction) {
        // Mirrors addExtractorPatternPanel: a 25-pixel spacer, then the panel, with revalidation
        // left to the caller.
        pnlNavigationAction.setAlignmentY(Component.TOP_ALIGNMENT);
        pnlNavigationActions.add(Box.createRigidArea(new Dimension(0,25)));
        pnlNavigationActions.add(pnlNavigationAction);
    }

    /**
     * Removes a navigation action panel.
     */
    public void removeNavigationActionPanel(JPanel pnlNavigationAction) {
        pnlNavigationActions.remove(pnlNavigationAction);
        pnlNavigationActions.revalidate();
    }

    /**
     * Sizes the first three columns from the panel's current width at 30%, 30% and 5%; a 600-pixel
     * panel gives 180, 180 and 30, and column 3 keeps its own width.
     */
    private void adjustParametersTableColumnWidths() {
        // Reset column weights of the parameters table
        tblParameters.getColumnModel().getColumn(0).setPreferredWidth((int)(pnlParameters.getWidth()*0.30));
        tblParameters.getColumnModel().getColumn(1).setPreferredWidth((int)(pnlParameters.getWidth()*0.30));
        tblParameters.getColumnModel().getColumn(2).setPreferredWidth((int)(pnlParameters.getWidth()*0.05));
    }

    private void adjustScriptInstancesTableColumnWidths() {}

    /**
     * Generates the parameter type editor for the table.
     */
    private void generateParameterTypeRenderer() {
        // Builds a new combo editor for the type column; FILE is offered only from the enterprise
        // edition up, and this is run again after every add or delete.
        JComboBox cmbParameterType=new JComboBox<>();
        cmbParameterType.addItem("GET");
        cmbParameterType.addItem("POST");
        if (Settings.isEditionEnterpriseOrBetter()) {
            cmbParameterType.addItem("FILE");
        }
        tblParameters.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(cmbParameterType));
    }

    /**
     * Scrolls to an ExtractorPattern.
     */
    private void scrollToExtractorPattern(ExtractorPattern extractorPattern,boolean scrollToTop) {

        // A null pattern does nothing, not even the tab switch.
        if (extractorPattern==null) { return; }

        // Change tabs to extractor patterns
        tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Extractor Patterns",tpMain));

        // Then scroll to the ExtractorPattern
        for (int i=1;i<=getCurrentScrapeableFile().getNumExtractorPatterns();i++) {
            ExtractorPattern tmpExtractorPattern=getCurrentScrapeableFile().getExtractorPattern(i);
            if (tmpExtractorPattern==null) { continue; }
            // Patterns are matched with equals; the scroll target is the panel's y position inside
            // the patterns panel, plus its height when scrolling to its bottom, so a panel at y
            // 400 and 250 high gives 650.
            if (extractorPattern.equals(tmpExtractorPattern)) {
                Component renderer=getCurrentScrapeableFile().getExtractorPattern(i).getView().getRenderer();
                int scrollLoc=new Double(renderer.getLocation().getY()).intValue();
                if (!scrollToTop) {
                    scrollLoc+=renderer.getHeight();
                }
                setViewPoint(scrollLoc);
            }
        }
    }

    /**
     * Handles an AppEvent.
     *
     * @param ape An AppEvent.
     */
    public void handleAppEvent(AppEvent ape) {
        // LOAD_SCRAPEABLEFILE must arrive before any other message, because every other branch
        // uses components that only exist once the tabbed pane has been built.
        if ("LOAD_SCRAPEABLEFILE".equals(ape.getMessage())) {
            // Loads the scrapeable file into the panel.
            tmParameters=(TableModelParameters)ape.getData("PARAMETERS_TABLEMODEL");
            pnlScriptInstancesRenderer=(JPanel)ape.getData("SCRIPTINSTANCES_RENDERER");
            generateScrapeableFileTabbedPane();
            ape.setData("SCRAPEABLEFILE_PANE",tpMain);
            return;
        }
        // Updates the name and sequence fields from the file in the event without sending anything
        // back to the controller.
        if ("SET_SCRAPEABLEFILE_NAME_AND_SEQUENCE_TEXTFIELD".equals(ape.getMessage())) {
            // Sets the name and sequence text fields of the scrapeable file
            ScrapeableFile tmpScrapeableFile=(ScrapeableFile)ape.getData("OBJECT_TO_LOAD");
            txtName.setText(tmpScrapeableFile.getName());
            if (tmpScrapeableFile.getWillBeInvokedManually()) {
                txtSequence.setText("N/A");
                txtSequence.setEnabled(false);
            }
            else {
                txtSequence.setText(String.valueOf(tmpScrapeableFile.getSequence()));                
            }
            return;
        }
        else if ("GET_SCRAPEABLEFILE_PANE".equals(ape.getMessage())) {
            ape.setData("SCRAPEABLEFILE_PANE",tpMain);
            return;
        }
        else if ("ADD_PARAMETER".equals(ape.getMessage())) {
            // The controller adds the parameter first; the view then makes sure the table is
            // visible and re-attaches the type-column editor.
            getController().handleAppEvent(ape);
            spParametersTable.setVisible(true);
            generateParameterTypeRenderer();
            return;
        }
        else if ("ADD_EXTRACTORPATTERNVIEW".equals(ape.getMessage())){
            addExtractorPatternPanel((JTabbedPane)ape.getData("EXTRACTORPATTERN_RENDERER"));
            return;
        }
        else if ("RESEQUENCE_EXTRACTORPATTERN_PANELS".equals(ape.getMessage())){
            resequenceExtractorPatternPanels();
            return;
        }
        else if ("RESEQUENCE_NAVIGATIONACTION_PANELS".equals(ape.getMessage())){
            resequenceNavigationActionPanels();
            return;
        }
        else if ("SELECT_EXTRACTORPATTERN_TAB".equals(ape.getMessage())) {
            tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Extractor Patterns",tpMain));
            return;
        }
        else if ("SELECT_TAB".equals(ape.getMessage())) {
            tpMain.setSelectedIndex(ViewUtil.getTabIndexForName((String)ape.getData("TAB_TO_SELECT"),tpMain));
            return;
        }
        else if ("CHOOSE_FIELD_FROM_BROWSER".equals(ape.getMessage())) {
            tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Last Response",tpMain));
            renderInBrowserPanel();
            // The dialog is opened via invokeLater so the tab switch and browser render finish
            // before it appears.
            AppEvent apEv = ape;
            // Show the dialog after the pending events have been handled
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showActionChooserPopup(apEv);
                }
            });
            return;
        }
        else if ("SHOW_ACTIONS_TAB".equals(ape.getMessage())) {
            tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Actions",tpMain));
            return;
        }
        else if ("GET_CURRENT_WEBBROWSER".equals(ape.getMessage())){
            ape.setData("WEBBROWSER", browserPanel);
            return;
        }
        else if ("REVALIDATE_EXTRACTOR_PATTERNS_TAB".equals(ape.getMessage())) {
            pnlExtractorPatterns.revalidate();
            return;
        }
        else if ("ADD_NAVIGATIONACTIONVIEW".equals(ape.getMessage())) {
            addNavigationActionPanel((JPanel)ape.getData("NAVIGATIONACTION_RENDERER"));
            return;
        }
        else if ("REVALIDATE_NAVIGATION_ACTIONS_TAB".equals(ape.getMessage())) {
            pnlNavigationActions.revalidate();
            return;
        }
        else if ("HANDLE_ENABLE_DISABLE_PASTE_PATTERN_BUTTON".equals(ape.getMessage())) {
            handleEnableDisablePastePatternButton();
            return;
        }
        else if ("REFRESH_CURRENT_TAB".equals(ape.getMessage())) { refreshCurrentTab(); return; }
        else if (ape.getMessage().equals("SET_NAME_ON_GUI")) { txtName.setText((String)ape.getData("NAME")); return; }
        else if (ape.getMessage().equals("SCROLL_TO_EXTRACTORPATTERN")) {
            scrollToExtractorPattern((ExtractorPattern)ape.getData("EXTRACTORPATTERN"),true);
            return;
        }
        else if (ape.getMessage().equals("MARK_DATARECORD_ON_LAST_RESPONSE")) {
            // The flag is set before anything else: selecting the Last Response tab fires the
            // change listener, whose refresh reads the flag to move to the highlighted record.
            scrollToHighlightedDataSet=true;
            DataSet ds=(DataSet)ape.getData("DATASET");
            dataSet=ds;
            vExtractorPattern=(ViewExtractorPattern)ape.getData("VIEW_EXTRACTOR_PATTERN");
            // When the panel is in its own window no tab change happens, so the window is brought
            // forward and refreshed directly.
            if (frmLastResponse==null) {    // The last response window isn't visible
                String lastResponse=getCurrentScrapeableFile().getLastScrapedDataShort();
                renderLastScrapedDataAsText(lastResponse);
                tpMain.setSelectedIndex(ViewUtil.getTabIndexForName("Last Response",tpMain));
            }
            else {  // The last response window is already visible
                frmLastResponse.toFront();
                frmLastResponse.repaint();
                updateLastResponseContent();
            }
            return;
        } else {
            // Every message not handled above goes to the controller, including the requests this
            // view raises itself, such as fetching the current file, deleting items and setting
            // the status bar.
            getController().handleAppEvent(ape);
        }
    }

    /**
     * Refresh the current tab.
     */
    private void refreshCurrentTab() {
        // Guards calls that arrive before a file has been loaded; only the extractor patterns,
        // last request and last response tabs have refresh work.
        if (tpMain == null)  { return; }
        if (tpMain.getSelectedIndex()==ViewUtil.getTabIndexForName("Extractor Patterns",tpMain)) { handleEnableDisablePastePatternButton(); }
        else if (tpMain.getSelectedIndex()==ViewUtil.getTabIndexForName("Last Request",tpMain)) { setContentOnLastRequestTab(); }
        else if (tpMain.getSelectedIndex()==ViewUtil.getTabIndexForName("Last Response",tpMain)) { updateLastResponseContent(); }
    }

    /**
     * Rerenders the previously rendered content so that the highlighted data set
     * is useful to the user.
     */
    private void updateLastResponseContent() {
        // The selection and scroll position are captured before re-rendering so the deferred step
        // can put them back when no data set is being highlighted.
        selectionPosition=new Point(txtScrapedData.getSelectionStart(),txtScrapedData.getSelectionEnd());
        txtScrapedData.setCaretPosition(txtScrapedData.getText().length());
        scrollPosition=spScrapedData.getViewport().getViewPosition();
        setContentOnLastResponseTab();
        // Runs after the re-render settles: with the flag set, a next highlight position other
        // than -1 enables the next-record button and moves the caret there; without it, the saved
        // scroll and selection return. The flag is cleared in both cases.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            if (scrollToHighlightedDataSet) {
                int nextHighlightPosition=txtScrapedData.getNextHighlightPosition();
                if (nextHighlightPosition!=-1) {
                    btnHighlightNextDataRecord.setEnabled(true);
                    txtScrapedData.setCaretPosition(nextHighlightPosition);
                }
            }
            else {
                spScrapedData.getViewport().setViewPosition(scrollPosition);
                txtScrapedData.setSelectionStart(new Double(selectionPosition.getX()).intValue());
                txtScrapedData.setSelectionEnd(new Double(selectionPosition.getY()).intValue());
                txtScrapedData.requestFocus();
            }
            scrollToHighlightedDataSet=false;
        }});
    }

    /**
     * Highlights the next data record.
     */
    private void highlightNextDataRecord() {
        // The caret is moved to the end first and the next highlight is looked up afterwards on
        // the event thread; a position outside 0 to the text length is ignored.
        txtScrapedData.setCaretPosition(txtScrapedData.getText().length());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int highlightPos=txtScrapedData.getNextHighlightPosition();
                if (highlightPos<0 || highlightPos>txtScrapedData.getText().length()) { return; }
                txtScrapedData.setCaretPosition(highlightPos);
            }
        });

    }

    /**
     * Gets the main frame from the controller to parent a new field chooser dialog, which is given
     * the browser panel and the navigation action view from the event.
     */
    private void showActionChooserPopup (AppEvent ape) {
    	AppEvent event = new AppEvent("GET_MAIN_FRAME");
    	getController().handleAppEvent(event);
    	JFrame frame = (JFrame) event.getData("MAIN_FRAME");
    	ViewNavigationAction navView = (ViewNavigationAction) ape.getData("ACTION_VIEW");
    	fieldChooserDialog = new FieldChooserDialog(frame, browserPanel, navView);
    	if (!fieldChooserDialog.isVisible())
            fieldChooserDialog.setVisible (true);
    }
    
    /**
     * Returns the renderer for this view.
     *
     * @return The renderer for this view.
     */
    public Component getRenderer() { return tpMain; }

    /**
     * Maps a field of this view to the component it holds, for layout by ALE.
     *
     * @param f The corresponding field in the class for the component.
     *
     * @return The component stored in the field.
     * @exception Exception If the field cannot be read.
     */
   public Component mapToComponent(Field f) throws Exception {
       // ALE calls this with a field of this view and lays out whatever component the field holds
       // at that moment, so a field still null or reassigned changes the layout.
       return (Component)f.get(this);
   }

    /**
     * Compares this scrapeable file's request with a transaction from the proxy.
     */
    private void compareRequestWithProxyTransaction() {

        // Stops with a message when there is no current file or its last request is null or empty,
        // since nothing exists to compare.
        if (getCurrentScrapeableFile()==null || getCurrentScrapeableFile().getLastRequest()==null || getCurrentScrapeableFile().getLastRequest().length()<1) {
            JOptionPane.showMessageDialog(General.getFrame(txtScrapedData),"Please run the scraping session so that a request can be generated before attempting a comparison.","Invalid request",JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A transaction ID of -1 means no proxy transaction is linked; a linked one is offered
        // only when its request can be loaded, and declining falls through to the general prompt.
        if (getCurrentScrapeableFile()!=null && getCurrentScrapeableFile().getHTTPTransactionID()!=-1) {
            HTTPTransaction httpTransaction=new HTTPTransaction(getCurrentScrapeableFile().getHTTPTransactionID());
            if (httpTransaction.getHTTPRequest()!=null) {
                if (JOptionPane.showConfirmDialog(General.getFrame(txtScrapedData),"This scrapeable file was previously associated with a proxy transaction.  Would you like to compare with that one?","Existing transaction",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                    AppEvent ape=new AppEvent("COMPARE_LAST_REQUEST_AND_HTTP_TRANSACTION");
                    ape.setData("SCRAPEABLEFILE",getCurrentScrapeableFile());
                    ape.setData("HTTPTRANSACTION",httpTransaction);
                    getController().handleAppEvent(ape);
                    return;
                }
            }
        }

        // If we got this far then we either don't have a proxy transaction, or the user doesn't want to use it, so
        // ask them which transaction to compare with
        AppEvent ape=new AppEvent("PROMPT_TO_COMPARE_LAST_REQUEST_WITH_HTTP_TRANSACTION");
        // Reached when there is no usable linked transaction or the user declined it; the
        // controller asks which transaction to use.
        ape.setData("SCRAPEABLEFILE",getCurrentScrapeableFile());
        getController().handleAppEvent(ape);
    }
    
    /**
     * Reloads the shortened request text and scrolls back to the top-left after the text change.
     */
    private void setContentOnLastRequestTab() {
        txtLastRequest.setText(getCurrentScrapeableFile().getLastRequestShort());
        JScrollPaneScroller scroller=new JScrollPaneScroller(spRequest);
        SwingUtilities.invokeLater(scroller);
    }

    /**
     * A change in the stored response drops the remembered data set, so an old highlight is not
     * applied to new text.
     */
    private void setContentOnLastResponseTab() {
        if (txtScrapedData.getText()!=null && getCurrentScrapeableFile().getLastScrapedDataShort()!=null && !getCurrentScrapeableFile().getLastScrapedDataShort().equals(txtScrapedData.getText())) {
            dataSet=null;
        }
        String lastResponse=getCurrentScrapeableFile().getLastScrapedDataShort();
        try {
            // The button's label picks the mode: "View Source" means HTML is showing and is
            // re-rendered as HTML; otherwise the text view is refreshed.
            if (btnLastResponseChangeContentType.getText().equals("View Source")) { renderLastScrapedDataAsHTML(lastResponse); }
            else { renderLastScrapedDataAsText(lastResponse); }
        } catch (Exception e) {
            log.warn("Error rendering HTML: "+e.getMessage(),e);
        }
        handleTruncatedMessage();
    }

    /**
     * The warning label is driven by a marker sentence in the text area's content.
     */
    private void handleTruncatedMessage() {
        if (txtScrapedData.getText().indexOf("The response exceeded the maximum length and was truncated")!=-1) { lblTruncatedHTML.show(); }
        else { lblTruncatedHTML.hide(); }
    }
    
    /**
     * Parses the response with the lobobrowser HTML parser and shows it in htmlPanel; a null or
     * empty response leaves the current view in place with Find disabled.
     */
    private void renderLastScrapedDataAsHTML(String lastResponse) {

        General.showBusyCursor(tpMain);
        btnFind.setEnabled(false);

        try {

        	if (lastResponse!=null && lastResponse.length()>0) {

                String html=null;

                // Get the HTML without the header
                if (lastResponse.indexOf(General.CRLF+General.CRLF)!=-1) {
                    // The header is cut at the first blank line, keeping the CRLF pair; text with
                    // no blank line is used whole.
                    html=lastResponse.substring(lastResponse.indexOf(General.CRLF+General.CRLF));
                }
                else {
                    html=lastResponse;
                }

                // New user-agent and renderer contexts are created per render, and the current URL
                // is passed as the document's base.
                UserAgentContext context = new SimpleUserAgentContext();
                SimpleHtmlRendererContext rcontext = new SimpleHtmlRendererContext(htmlPanel, context);
                DocumentBuilderImpl dbi=new DocumentBuilderImpl(context, rcontext);
                Document document=dbi.parse(new InputSourceImpl(new CharArrayReader(html.toCharArray()),getCurrentScrapeableFile().getCurrentURL()));
                htmlPanel.setDocument(document,rcontext);
                pnlScrapedData.removeAll();
                pnlScrapedData.add(htmlPanel,BorderLayout.CENTER);
                pnlScrapedData.repaint();
                pnlScrapedData.revalidate();
        	}

    	}
    	catch (Exception e) {
            // Any parse or render failure puts the text view back, resets the button to "Render
            // HTML", re-enables Find and reports the error, so the panel never stays empty.
            if (log.isDebugEnabled()) { log.debug("Exception: "+e.getMessage(),e); }
            btnLastResponseChangeContentType.setText("Render HTML");
            btnLastResponseChangeContentType.setIcon(Media.iconGlobe);
            pnlScrapedData.removeAll();
            txtScrapedData.setLineWrap(Settings.shouldWrapLastResponseText() && shouldAllowWrap(lastResponse));        // Set wrapping
            txtScrapedData.setText(lastResponse);
            txtScrapedData.discardAllEdits();
            pnlScrapedData.add(spScrapedData);
            pnlScrapedData.repaint();
            pnlScrapedData.revalidate();
            btnFind.setEnabled(true);
            JOptionPane.showMessageDialog(General.getFrame(txtScrapedData),"Sorry, I wasn't able to render this HTML.","HTML",JOptionPane.ERROR_MESSAGE);
            General.showDefaultCursor(tpMain);
            return;
        }
        General.showDefaultCursor(tpMain);
    }

    /**
     * Resets the button to "Render HTML", swaps the text scroll pane back in and applies the wrap
     * rule for the new text.
     */
    private void renderLastScrapedDataAsText(String lastResponse) {
        btnFind.setEnabled(true);
        btnLastResponseChangeContentType.setText("Render HTML");
        btnLastResponseChangeContentType.setIcon(Media.iconGlobe);
        pnlScrapedData.removeAll();
        txtScrapedData.setLineWrap(Settings.shouldWrapLastResponseText() && shouldAllowWrap(lastResponse));        // Set wrapping
        txtScrapedData.setText(lastResponse);
        txtScrapedData.discardAllEdits();
        pnlScrapedData.add(spScrapedData);
        btnFind.setEnabled(true);
        btnFind.setEnabled(true);
        // Highlighting is applied on every text render; it uses the current dataSet, which may
        // already have been cleared.
        txtScrapedData.highlightDataSet(dataSet);
    }

    /**
     * The paste state is read from the clipboard and shared with each pattern view through
     * UPDATE_PASTE_BUTTON, so all paste buttons match this one.
     */
    private void handleEnableDisablePastePatternButton() {
        Object obj=Clipboard.get();
        boolean canPaste=obj instanceof ExtractorPattern;
        btnPasteExtractorPattern.setEnabled(canPaste);
        AppEvent ape=new AppEvent("UPDATE_PASTE_BUTTON");
        ape.setData("CAN_PASTE",new Boolean(canPaste));
        // Patterns without a model entry or without a view yet are skipped.
        for (int i=1;i<=getCurrentScrapeableFile().getNumExtractorPatterns();i++) {
            if (getCurrentScrapeableFile().getExtractorPattern(i)!=null && getCurrentScrapeableFile().getExtractorPattern(i).getView()!=null) {
                getCurrentScrapeableFile().getExtractorPattern(i).getView().handleAppEvent(ape);
            }
        }
    }

    /**
     * @param text The text we're trying to wrap.
     * @return A boolean indicating whether wrapping is safe for the input text.
     */
    private boolean shouldAllowWrap(String text) {
        // Wrapping is refused when any whitespace-free run is longer than 20000 characters, and
        // the refusal also shows an error dialog, so callers get a dialog as a side effect.
        boolean result=true;
        result=(getLongestNonwrappableTokenLength(text)<=20000);
        if (!result) {
            JOptionPane.showMessageDialog(tpMain==null?null:General.getFrame(tpMain),"Unable to wrap text for this page, part of the HTML contains a string that is too long.","Unable to Wrap Text",JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }

    /**
     * @param text The text to examine to see if it's long enough will cause problems with wrapping the text.
     * @return An integer containing the length of the longest token that the user won't be able to wrap.
     */
    private int getLongestNonwrappableTokenLength(String text) {
        // Null text counts as 0, which always allows wrapping.
        int longest=0;
        if (text==null) { return longest; }
        // Splits on any whitespace; runs of spaces give empty pieces that never win, so "ab
        // cde\tf" splits into "ab", "cde" and "f" and returns 3.
        String[] pieces=text.split("[\\s\\n\\t]");
        for (int i=0;i<pieces.length;i++) {
            if (pieces[i].length()>longest) { longest=pieces[i].length(); }
        }
        return longest;
    }

}
