/*
 * Builds and runs the Swing view for one proxy session: a tabbed pane holding general settings, a
 * transactions grid with request and response detail, optional scripts and advanced tabs, and a
 * text log. A LOAD_HTTPSESSION event must arrive first; it stores the session, the transactions
 * table model and the scripts panel, then builds every panel from them. Later clicks, searches and
 * menu actions set currentHTTPTransaction and rebuild the lower request and response panels
 * through deferred Swing tasks. Actions are posted as AppEvents, and any message handleAppEvent
 * does not handle itself is passed on to the controller.
 */
package com.garvotra.httpeek.view;

import com.garvotra.Settings;
import com.garvotra.common.HTTPRequest;
import com.garvotra.common.help.HelpButton;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPSessionManager;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.httpeek.ProxySearchResult;
import com.garvotra.httpeek.model.TableModelRequestHeaders;
import com.garvotra.httpeek.model.TableModelResponseHeaders;
import com.garvotra.httpeek.model.TableModelTransactions;
import com.garvotra.model.ScrapingSessionComboBoxModel;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.util.General;
import com.garvotra.util.Media;
import com.garvotra.view.MenuScroller;
import com.garvotra.view.TableResizer;
import com.garvotra.view.ViewUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Category;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * ViewHTTPSession.java
 * 
 * The View for HTTPSession objects.
 * 
 * The object is comprised of a tabbed pane whose areas include:
 * 
 * General: The general tab contains settings for the session, such as its name and port.
 * 
 * Progress: This tab handles the logging, one row per HTTP request.  Requests
 * are logged in a grid, and when an element of the grid is chosen, details
 * for that item are displayed immediately below.
 * 
 * Log:  This tab handles plain-text logging.
 *
 */
public class ViewHTTPSession extends AbstractView implements FieldToComponentMapper {
    
    /**
     * Shared by every instance; it receives the layout errors that the ALE.brew calls catch.
     */
    public static Category log = Category.getInstance(ViewHTTPSession.class.getName());
    
    /**
     * The session this view shows, set by LOAD_HTTPSESSION; the panel builders, listeners and
     * delete/generate actions all read it, so it must be set before generateHTTPSessionTabbedPane
     * runs.
     */
    private HTTPSession currentHTTPSession = null;
    /**
     * The transaction shown in the lower panels, or null when none is shown; displayTransaction
     * and displaySearchResult set it, and the raw, browser and Go actions read it.
     */
    private HTTPTransaction currentHTTPTransaction = null;
    
    JTabbedPane tpMain = null;
    
    // Panel for settings
    private JPanel pnlProperties = null;
    HelpButton btnPropertiesPanelHelp = null;
    JButton btnDelete = null;
    JLabel lblName = null;
    JTextField txtName = null;
    JLabel lblPort = null;
    JTextField txtPort = null;
    public JCheckBox jcbDontLogBinaryFiles = null;
    /**
     * Its label text also serves as the running state: the click handler starts the server when
     * the text is "Start Proxy Server" and stops it otherwise, and refreshStartStopButton keeps
     * that text in step with the server.
     */
    public JButton btnStartStopDaemon = null;
    public JLabel lblExternalProxy = null;
    
    // Panel for progress information
    private JPanel pnlProgress = null;
    private JPanel pnlUpperProgress = null;
    private JSplitPane sppMain = null;
    /**
     * False until the divider's first componentMoved event, which is skipped so the initial layout
     * is not saved as the user's chosen split.
     */
    private boolean dividerSetForFirstTime = false;
    JScrollPane spUpper = null;
    /**
     * Created on first use and then reused, so it stays bound to the session that was current when
     * it was created.
     */
    private ProxyFindDialog findDialog = null;
    /**
     * Background that ColoredTableCellRenderer gives the one header cell matched by a search
     * result.
     */
    private Color tableHighlightColor = new Color(157, 204, 255);
    
    JLabel lblHTTPTransactions = null;
    JButton btnClearTransactions = null;
    JButton btnFind = null;
    JButton btnDetectJavaScriptCookies = null;
    JCheckBox jcbFilterTransactions = null;
    JTable tblTransactions = null;
    /**
     * Supplied by the LOAD_HTTPSESSION event rather than built here; the transactions grid uses
     * it, and the filter check box refreshes it.
     */
    TableModelTransactions tmTransactions = null;
    JScrollPane spTransactionsTable = null;
    private JPopupMenu transactionsPopup = null;
    private JMenu generateScrapeableFilesMenu = null;
    
    // This variable is used to determine which row was last pointed
    // to so that when the user right-clicks on it, we
    // have the appropriate row number.
    private int lastClickedTransactionRow = -1;
    
    JTabbedPane tpRequestResponse = null;
    JPanel pnlRequest = null;
    JPanel pnlResponse = null;
    
    JLabel lblGenerateScrapeableFile = null;
    JComboBox cmbScrapingSessions = null;
    /**
     * Supplies the scraping session names to both the Go combo box and the "Generate scrapeable
     * files in..." popup submenu, which refreshGenerateScrapeableFilesMenu rebuilds from this
     * model.
     */
    ScrapingSessionComboBoxModel scrapingSessionComboBoxModel = null;
    JButton btnGo = null;
    
    JScrollPane spRequest = null;
    
    JButton btnDisplayRawRequest = null;
    
    JLabel lblRequestLine = null;
    JTextField txtRequestLine = null;
    
    JLabel lblRequestHeaders = null;
    JTableHeader tbhRequestHeaders = null;
    JTable tblRequestHeaders = null;
    TableModelRequestHeaders tmRequestHeaders = null;
    JScrollPane spRequestHeaders = null;
    
    JLabel lblPostData = null;
    JTextArea txtPostData = null;
    JScrollPane spPostData = null;
    
    JScrollPane spResponse = null;
    
    JButton btnDisplayRawResponse = null;
    JButton btnDisplayInBrowser = null;
    
    JLabel lblStatusLine = null;
    JTextField txtStatusLine = null;
    
    JLabel lblResponseHeaders = null;
    JTableHeader tbhResponseHeaders = null;
    JTable tblResponseHeaders = null;
    TableModelResponseHeaders tmResponseHeaders = null;
    JScrollPane spResponseHeaders = null;
    
    JLabel lblContent = null;
    RSyntaxTextArea txtContent = null;
    JScrollPane spContent = null;
    
    /**
     * Taken from the LOAD_HTTPSESSION event and added as the "Scripts" tab only in Enterprise or
     * higher editions.
     */
    JPanel pnlScriptInstancesRenderer = null;
    
    // Panel for plain-text logging
    JPanel pnlLog = null;
    JButton btnClearLog = null;
    JTextArea txtLog = null;
    JScrollPane spTextLog = null;
    
    // Panel for advanced stuff
    JPanel pnlAdvanced = null;
    
    // Components for advanced panel
    private JLabel lblKeyStoreFilePath = null;
    private JTextField txtKeyStoreFilePath = null;
    private JLabel lblKeyStorePassword = null;
    private JTextField txtKeyStorePassword = null;
    
    public void init() {
        
    }
    
    /**
     * Generates a JTabbedPane which will be displayed in the content area.
     */
    private void generateHTTPSessionTabbedPane() {
        // Each panel is built before tpMain so that addTab receives components that already exist;
        // the builders read currentHTTPSession and tmTransactions, which handleAppEvent sets just
        // before calling this method.
        generatePropertiesPanel();
        generateProgressPanel();
        generateLogPanel();
        
        // pnlAdvanced is built only under the same edition check that later adds the "Advanced"
        // tab, so that tab never gets a null component.
        if (Settings.isEditionProOrBetter()) {
            generateAdvancedPanel();
        }
        
        tpMain = new JTabbedPane();
        tpMain.setMinimumSize(new Dimension(500, 100));
        
        // Tab indices depend on the edition: "Log" is third without Enterprise and fourth with it,
        // so code must not hard-code tab positions of tpMain.
        tpMain.addTab("General", pnlProperties);
        tpMain.addTab("Progress", pnlProgress);
        
        if (Settings.isEditionEnterpriseOrBetter()) {
            tpMain.addTab("Scripts", pnlScriptInstancesRenderer);
        }
        
        tpMain.addTab("Log", pnlLog);
        
        if (Settings.isEditionProOrBetter()) {
            tpMain.addTab("Advanced", pnlAdvanced);
        }
        
        // Wait a bit to set the divider
        setDividerToLastSavedLocation();
    }
    
    /**
     * Generates the properties panel for the object.
     */
    private void generatePropertiesPanel() {
        
        pnlProperties = new JPanel();
        
        // Any press or release over the panel re-reads the external proxy settings, so the label
        // picks up changes made elsewhere in the Settings window without rebuilding the panel.
        pnlProperties.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouseClicked(e);
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouseClicked(e);
            }
            
            public void handleMouseClicked(MouseEvent e) {
                setExternalProxyMessage();
            }
        });
        
        // Get the global undoable edit listener
        AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
        // The controller fills the event with the shared undo listener; the listener is attached
        // to the name and port documents below so their edits join the global undo history.
        getController().handleAppEvent(ape);
        UndoableEditListener undoableEditListener = (UndoableEditListener) ape.getData("GLOBALUNDOABLEEDITLISTENER");
        
        btnPropertiesPanelHelp = new HelpButton("proxy_general_tab_general");
        
        btnDelete = new JButton("Delete", Media.iconDeleteLarge);
        btnDelete.setVerticalTextPosition(SwingConstants.CENTER);
        btnDelete.setToolTipText("Delete this proxy session");
        btnDelete.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent actionEvent) {
                // Passes the session to delete through this view's handleAppEvent; the message is
                // not handled here, so it falls through to the controller.
                AppEvent ape = new AppEvent("HANDLE_DELETE_ITEM");
                ape.setData("ITEM_TO_DELETE", currentHTTPSession);
                handleAppEvent(ape);
            }
        });
        
        lblName = new JLabel("Name: ");
        // The text is set through the constructor and again with setText; both use the session's
        // current name.
        txtName = new JTextField(currentHTTPSession.getName(), 15);
        txtName.setText(currentHTTPSession.getName());
        
        txtName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent focusEvent) {
                String currentText = currentHTTPSession.getName();
                String newText = txtName.getText();
                
                // The duplicate check runs only when General.equalsUpperCase reports a difference,
                // so re-entering the same name does not clash with the session's own entry; the
                // character check below always runs.
                if (!General.equalsUpperCase(newText, currentText)) {
                    // See if any other HTTP sessions have this name
                    if (HTTPSessionManager.getNumHTTPSessionsWithName(newText) > 0) {
                        JOptionPane.showMessageDialog(General.getFrame(tpMain), "Sorry, a proxy session with that name already exists.", "Duplicate Name", JOptionPane.ERROR_MESSAGE);
                        // On a clash the field reverts to the stored name and no rename event is
                        // sent.
                        txtName.setText(currentText);
                        return;
                    }
                }
                
                // See if the name contains any bad characters
                if (!General.objectNameIsValid(newText)) {
                    JOptionPane.showMessageDialog(General.getFrame(tpMain), "Sorry, the name cannot contain the following characters: : / \\. ?", "Invalid Name", JOptionPane.ERROR_MESSAGE);
                    txtName.setText(currentText);
                    return;
                }
                
                // Reached for valid names even when the text is unchanged, so a controller-side
                // rename runs on every focus loss that passes both checks.
                AppEvent ape = new AppEvent("SET_HTTPSESSION_NAME");
                ape.setData("NAME", txtName.getText());
                getController().handleAppEvent(ape);
            }
        });
        
        // Undo edits go to the global listener fetched from the controller above.
        txtName.getDocument().addUndoableEditListener(undoableEditListener);
        
        btnStartStopDaemon = new JButton("Start Proxy Server", Media.iconPlayLarge);
        btnStartStopDaemon.setVerticalTextPosition(SwingConstants.CENTER);
        btnStartStopDaemon.setToolTipText("Start up the proxy server daemon");
        
        btnStartStopDaemon.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent actionEvent) {
                // Chooses between start and stop by comparing the button's own text, which
                // refreshStartStopButton sets from the server's running state.
                if (btnStartStopDaemon.getText().equals("Start Proxy Server")) {
                    startProxyServer();
                } else {
                    stopProxyServer();
                }
            }
        });
        
        lblPort = new JLabel("Port: ");
        txtPort = new JTextField(5);
        // The port is read from the global "ProxyPort" property, not from the session, so every
        // proxy session shows and edits the same value.
        txtPort.setText(Settings.getProperties().getProperty("ProxyPort"));
        
        // Port is a top-level value, not HTTP session specific
        txtPort.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent focusEvent) {
                
                // Leaving the field with the stored text unchanged returns here, so the server is
                // restarted only on a real change.
                if (Settings.getProperties().getProperty("ProxyPort").equals(txtPort.getText())) {
                    return;
                }
                
                // The new port is saved before the restart so the restart reads the updated
                // property; the text is stored as typed, without a numeric check here.
                Settings.getProperties().setProperty("ProxyPort", txtPort.getText());
                Settings.save();
                
                restartProxyServer();
            }
        });
        
        txtPort.getDocument().addUndoableEditListener(undoableEditListener);
        
        jcbDontLogBinaryFiles = new JCheckBox("Don't record binary files");
        jcbDontLogBinaryFiles.addItemListener(new CheckBoxListener());
        // The item listener is attached first, so if the session's flag is true this call fires
        // CheckBoxListener, which writes the same value back to the session and saves settings.
        jcbDontLogBinaryFiles.setSelected(currentHTTPSession.getDontLogBinaryFiles());
        jcbDontLogBinaryFiles.setBackground(Color.white);
        
        lblExternalProxy = new JLabel("");
        // Fills the label once at build time; later updates come from the panel's mouse listener
        // above.
        setExternalProxyMessage();
        
        try {
            // ALE lays out the panel from the "HTTPPropertiesPanel" entry and looks up components
            // through mapToComponent, so every field it names must already be assigned at this
            // point; a layout failure is logged and the panel is left unlaid.
            ALE.brew(Settings.getALEFilePath(), "HTTPPropertiesPanel", this, pnlProperties);
        } catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
        }
    }
    
    /**
     * Builds an HTML notice for a chained external proxy. "ExternalProxyHost" wins over
     * "ExternalNTProxyHost"; a null or empty value counts as unset. For example, host "gw" with
     * port "8080" gives "...through the following proxy: gw:8080.", while the NT branch shows only
     * the host. With neither host set, the label is blanked.
     */
    private void setExternalProxyMessage() {
        if (Settings.getProperties().getProperty("ExternalProxyHost") != null && Settings.getProperties().getProperty("ExternalProxyHost").length() > 0) {
            lblExternalProxy.setText("<html>This proxy session will be chained through the following proxy: " + Settings.getProperties().getProperty("ExternalProxyHost") + ":" + Settings.getProperties().getProperty("ExternalProxyPort") + ".<br>"
            + "To change this, open the \"Settings\" window (click the wrench icon) and view the \"External Proxy\" section.");
        } else if (Settings.getProperties().getProperty("ExternalNTProxyHost") != null && Settings.getProperties().getProperty("ExternalNTProxyHost").length() > 0) {
            lblExternalProxy.setText("<html>This proxy session will be chained through the following proxy: " + Settings.getProperties().getProperty("ExternalNTProxyHost") + ".<br>"
            + "To change this, open the \"Settings\" window (click the wrench icon) and view the \"External Proxy\" section.");
        } else {
            lblExternalProxy.setText("");
        }
    }
    
    /**
     * Listens for check box events.
     */
    class CheckBoxListener implements ItemListener {
        
        /**
         * A single class serves both check boxes and branches on the event source, so each
         * instance handles whichever box it is attached to.
         */
        public void itemStateChanged(ItemEvent e) {
            Object source = e.getItemSelectable();
            
            if (source == jcbDontLogBinaryFiles) {
                
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    currentHTTPSession.setDontLogBinaryFiles(false);
                } else {
                    currentHTTPSession.setDontLogBinaryFiles(true);
                }
            } else if (source == jcbFilterTransactions) {
                
                // Unlike the binary-files flag, the filter flag is also stored in the global
                // "FilterHTTPTransactions" property, so newly built views start with the last
                // choice; tmTransactions is then told to refresh its rows.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    currentHTTPSession.setFilterTransactions(false);
                    
                    // Also update the main settings
                    Settings.getProperties().setProperty("FilterHTTPTransactions", "false");
                    Settings.save();
                } else {
                    currentHTTPSession.setFilterTransactions(true);
                    
                    // Also update the main settings
                    Settings.getProperties().setProperty("FilterHTTPTransactions", "true");
                    Settings.save();
                }
                
                // Refresh the transaction table listing
                tmTransactions.sessionDataUpdated();
            }
            
            // Always save any changes
            Settings.save();
        }
    }
    
    /**
     * Generate the panel used for logging plain text.
     */
    private void generateLogPanel() {
        // Lays out the plain-text log tab; later log lines are appended by the LOG_MESSAGE event
        // in handleAppEvent.
        pnlLog = new JPanel();
        
        btnClearLog = new JButton("Clear Log", Media.iconClear);
        btnClearLog.setToolTipText("Clear the contents of the log text box");
        
        btnClearLog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Clears only the text area; the text obtained from currentHTTPSession.getLog() is
                // not touched here.
                txtLog.setText("");
            }
        });
        
        txtLog = new JTextArea();
        txtLog.setEditable(false);
        // Starts with the session's stored log so that reopening the session shows earlier
        // messages.
        txtLog.setText(currentHTTPSession.getLog());
        txtLog.setLineWrap(true);
        
        // Horizontal scrolling is turned off because line wrapping is on, so long lines wrap
        // instead of scrolling.
        spTextLog = new JScrollPane(txtLog, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spTextLog.getHorizontalScrollBar().setUnitIncrement(10);
        spTextLog.getVerticalScrollBar().setUnitIncrement(10);
        
        // Use ALE for the layout
        try {
            // Layout comes from the "ProxyLogPanel" entry; failures are logged and the panel stays
            // empty.
            ALE.brew(Settings.getALEFilePath(), "ProxyLogPanel", this, pnlLog);
        } catch (Exception e) {
            log.error("An error occurred while laying out the log panel. The error was: " + e.getMessage());
        }
    }
    
    /**
     * Generate the panel used for advanced stuff.
     */
    private void generateAdvancedPanel() {
        // Only built for Pro or higher editions; it edits the session's key store path and
        // password.
        pnlAdvanced = new JPanel();
        
        // Get the global undoable edit listener
        AppEvent ape = new AppEvent("GET_GLOBALUNDOABLEEDITLISTENER");
        getController().handleAppEvent(ape);
        UndoableEditListener undoableEditListener = (UndoableEditListener) ape.getData("GLOBALUNDOABLEEDITLISTENER");
        
        lblKeyStoreFilePath = new JLabel("Key store file path: ");
        txtKeyStoreFilePath = new JTextField(20);
        ViewUtil.addBasicEditingPopupToComponent(txtKeyStoreFilePath);
        txtKeyStoreFilePath.setText(currentHTTPSession.getKeyStoreFilePath());
        
        txtKeyStoreFilePath.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent focusEvent) {
                // Each focus loss writes the field's text straight into the session, without
                // checks, including unchanged or empty text.
                currentHTTPSession.setKeyStoreFilePath(txtKeyStoreFilePath.getText());
            }
        });
        
        txtKeyStoreFilePath.getDocument().addUndoableEditListener(undoableEditListener);
        
        lblKeyStorePassword = new JLabel("Key store password: ");
        txtKeyStorePassword = new JTextField(20);
        ViewUtil.addBasicEditingPopupToComponent(txtKeyStorePassword);
        txtKeyStorePassword.setText(currentHTTPSession.getKeyStorePassword());
        
        txtKeyStorePassword.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent focusEvent) {
                currentHTTPSession.setKeyStorePassword(txtKeyStorePassword.getText());
            }
        });
        
        txtKeyStorePassword.getDocument().addUndoableEditListener(undoableEditListener);
        
        // Use ALE for the layout
        try {
            ALE.brew(Settings.getALEFilePath(), "ProxyAdvancedPanel", this, pnlAdvanced);
        } catch (Exception e) {
            log.error("An error occurred while laying out the log panel. The error was: " + e.getMessage());
        }
    }
    
    /**
     * Generate the panel used for logging.
     */
    private void generateProgressPanel() {
        
        // Builds the "Progress" tab as a vertical split: the transactions grid and its controls on
        // top, and the request/response tabs below, which start with placeholder labels until a
        // transaction is displayed.
        pnlProgress = new JPanel(new BorderLayout());
        
        sppMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        
        // Generate upper panel for the transactions
        lblHTTPTransactions = new JLabel("HTTP Transactions");
        
        btnClearTransactions = new JButton("Clear All Transactions", Media.iconClear);
        btnClearTransactions.setToolTipText("Clears all transactions from the session");
        
        btnClearTransactions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // The delete-all message falls through to the controller; the lower panels are
                // then blanked so they do not keep showing a transaction that no longer exists.
                AppEvent ape = new AppEvent("DELETE_ALL_TRANSACTIONS");
                handleAppEvent(ape);
                
                blankLowerPanels();
            }
        });
        
        btnFind = new JButton("Find...", Media.iconFind);
        btnFind.setToolTipText("Find text in the HTTP transactions");
        
        // Binds the platform's menu shortcut key plus F to the find dialog for as long as the
        // window has focus, not just while the button does.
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
        
        btnDetectJavaScriptCookies = new JButton("Detect JS Cookies", Media.iconDetectJavaScriptCookies);
        btnDetectJavaScriptCookies.setToolTipText("Detects any cookies set by JavaScript in this proxy session");
        btnDetectJavaScriptCookies.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                
                // Turning the filter off first fires CheckBoxListener, which clears the session's
                // filter, stores "false" in settings and refreshes the grid before the search
                // runs.
                if (jcbFilterTransactions.isSelected()) {
                    jcbFilterTransactions.setSelected(false);
                }
                
                // Check to see if they have cookies in the first transaction
                checkForCookieInFirstTransaction();
                
                // The session builds the list of matches; ProxySearchResultsDisplayer shows them
                // and can call back into this view, which is passed as the second argument.
                ArrayList<ProxySearchResult> searchResults = currentHTTPSession.getJavaScriptCookies();
                
                ProxySearchResultsDisplayer proxySearchResultsDisplayer = new ProxySearchResultsDisplayer(searchResults, ViewHTTPSession.this, true);
                proxySearchResultsDisplayer.init();
            }
        });
        
        jcbFilterTransactions = new JCheckBox("Filter out less useful transactions");
        jcbFilterTransactions.addItemListener(new CheckBoxListener());
        
        // Set after the listener is attached, so a stored "true" pushes the filter into the
        // session and refreshes tmTransactions right away.
        jcbFilterTransactions.setSelected(Settings.filterHTTPTransactions());
        jcbFilterTransactions.setBackground(Color.white);
        
        tblTransactions = new JTable();
        tblTransactions.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                // Key code 127 deletes the selected rows; the deletion itself is deferred by
                // deleteCurrentlySelectedTransactions, so blankLowerPanels runs before the rows
                // are actually removed.
                if (keyEvent.getKeyCode() == 127) {
                    
                    General.showBusyCursor(tpMain);
                    deleteCurrentlySelectedTransactions();
                    blankLowerPanels();
                    General.showDefaultCursor(tpMain);
                }
            }
        });
        
        tblTransactions.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Popup triggers arrive on press on some platforms and on release on Windows, so
                // releases are handled only on Windows; there, a plain click reaches
                // displayTransaction on both press and release.
                if (!General.isPlatformWindows()) {
                    return;
                }
                
                handleMouseClicked(e);
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouseClicked(e);
            }
            
            public void handleMouseClicked(MouseEvent e) {
                // Only single clicks are handled; double and later clicks in a burst do nothing
                // here.
                if (e.getClickCount() == 1) {
                    
                    if (e.isPopupTrigger()) {
                        // The row under the pointer is stored as a zero-based view row, which the
                        // delete and generate menu items later turn into a sequence by adding one;
                        // a click below the last row gives -1 and no menu.
                        lastClickedTransactionRow = tblTransactions.rowAtPoint(e.getPoint());
                        
                        if (lastClickedTransactionRow == -1) {
                            return;
                        }
                        
                        transactionsPopup.show(e.getComponent(), e.getX(), e.getY());
                    } else {
                        
                        // Shows the selected row and, if the controller reports comparison mode,
                        // compares it with the last request; with nothing selected, getSelectedRow
                        // gives -1 and row 0 is requested from the session.
                        General.showBusyCursor(tpMain);
                        
                        displayTransaction(tblTransactions.getSelectedRow());
                        
                        // See if they are comparing to the last request
                        compareCurrentTransactionToLastRequest();
                        
                        General.showDefaultCursor(tpMain);
                    }
                }
            }
        });
        
        JMenuItem mniDeleteTransactions = new JMenuItem("Delete", Media.iconDeleteMenu);
        mniDeleteTransactions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                
                General.showBusyCursor(tpMain);
                
                // A selection takes priority over the right-clicked row; that path defers the
                // delete and saves inside TransactionDeleter, while the single-row path deletes
                // and saves at once.
                if (tblTransactions.getSelectedRows().length > 0) {
                    deleteCurrentlySelectedTransactions();
                } else {
                    // Zero-based row plus one gives the session's sequence number, e.g.
                    // right-clicking row 4 deletes transaction 5.
                    deleteTransaction(lastClickedTransactionRow + 1);
                    
                    // Save object
                    currentHTTPSession.save();
                }
                
                General.showDefaultCursor(tpMain);
            }
        });
        
        generateScrapeableFilesMenu = new JMenu("Generate scrapeable files in...");
        
        transactionsPopup = new JPopupMenu();
        transactionsPopup.add(mniDeleteTransactions);
        
        // The scrapeable-file submenu is added to the popup only when the edition is not 0.
        if (Settings.getEdition() != 0) {
            // Limits the submenu to 25 visible entries and adds scrolling when there are more
            // scraping sessions.
            MenuScroller.setScrollerFor(generateScrapeableFilesMenu, 25);
            transactionsPopup.add(generateScrapeableFilesMenu);
        }
        
        tblTransactions.setBackground(Color.white);
        // tmTransactions must already be set by LOAD_HTTPSESSION; a null model here would leave
        // the grid without its data.
        tblTransactions.setModel(tmTransactions);
        
        spTransactionsTable = new JScrollPane(tblTransactions, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spTransactionsTable.getHorizontalScrollBar().setUnitIncrement(10);
        spTransactionsTable.getVerticalScrollBar().setUnitIncrement(10);
        
        String generateScrapeableFileToolTipText = "Select a scraping session and click the \"Go\" button to generate a scrapeable file based on this HTTP transaction.";
        
        lblGenerateScrapeableFile = new JLabel("Generate scrapeable file in: ");
        lblGenerateScrapeableFile.setToolTipText(generateScrapeableFileToolTipText);
        
        scrapingSessionComboBoxModel = new ScrapingSessionComboBoxModel();
        
        cmbScrapingSessions = new JComboBox(scrapingSessionComboBoxModel);
        
        cmbScrapingSessions.setToolTipText(generateScrapeableFileToolTipText);
        
        // With no scraping sessions the combo box would size itself to nothing, so its preferred
        // width is forced to 150 pixels while keeping its height.
        if (cmbScrapingSessions.getItemCount() == 0) {
            Dimension preferredSize = cmbScrapingSessions.getPreferredSize();
            preferredSize.setSize(150, preferredSize.getHeight());
            cmbScrapingSessions.setPreferredSize(preferredSize);
        }
        
        btnGo = new JButton("Go");
        btnGo.setToolTipText(generateScrapeableFileToolTipText);
        
        btnGo.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent actionEvent) {
                
                // A null selection shows an error and stops; otherwise the file is built from
                // currentHTTPTransaction, which returns silently when no transaction is displayed.
                if (cmbScrapingSessions.getSelectedItem() == null) {
                    JOptionPane.showMessageDialog(General.getFrame(tpMain), "<html>Please select a scraping session from the drop-down list before clicking the \"Go\" button.", "Select scraping session", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                generateScrapeableFileForTransaction(currentHTTPTransaction, (String) cmbScrapingSessions.getSelectedItem());
            }
        });
        
        // Fills the popup submenu from the same model the combo box uses, so both list the same
        // scraping sessions.
        refreshGenerateScrapeableFilesMenu();
        
        tpRequestResponse = new JTabbedPane();
        
        pnlRequest = new JPanel(new BorderLayout());
        pnlResponse = new JPanel(new BorderLayout());
        
        // Placeholder contents; generateRequestAndResponsePanels later swaps the tab components
        // once a transaction is shown.
        JLabel lblTempRequest = new JLabel("No Request Loaded");
        lblTempRequest.setHorizontalAlignment(SwingConstants.CENTER);
        pnlRequest.add(lblTempRequest, BorderLayout.CENTER);
        spRequest = new JScrollPane(pnlRequest, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spRequest.getHorizontalScrollBar().setUnitIncrement(10);
        spRequest.getVerticalScrollBar().setUnitIncrement(10);
        
        JLabel lblTempResponse = new JLabel("No Response Loaded");
        lblTempResponse.setHorizontalAlignment(SwingConstants.CENTER);
        pnlResponse.add(lblTempResponse, BorderLayout.CENTER);
        JScrollPane spResponse = new JScrollPane(pnlResponse, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spResponse.getHorizontalScrollBar().setUnitIncrement(10);
        spResponse.getVerticalScrollBar().setUnitIncrement(10);
        
        tpRequestResponse.addTab("Request", spRequest);
        tpRequestResponse.addTab("Response", spResponse);
        
        pnlUpperProgress = new JPanel();
        pnlUpperProgress.setBackground(Color.white);
        
        // Both scroll bars are disabled, so the upper area never scrolls as a whole; the
        // transactions table has its own scroll pane.
        spUpper = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spUpper.getViewport().setLayout(new BorderLayout());
        spUpper.getViewport().setView(pnlUpperProgress);
        spUpper.getViewport().setBackground(Color.white);
        spUpper.getHorizontalScrollBar().setUnitIncrement(10);
        spUpper.getVerticalScrollBar().setUnitIncrement(10);
        
        sppMain.setTopComponent(spUpper);
        sppMain.setBottomComponent(tpRequestResponse);
        
        // Listens on the BasicSplitPaneUI divider component because its moves reflect user drags;
        // each move after the first is stored in "ProxyDividerLocation".
        BasicSplitPaneDivider divider = ((BasicSplitPaneUI) sppMain.getUI()).getDivider();
        divider.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                
                if (dividerSetForFirstTime == false) {
                    dividerSetForFirstTime = true;
                    return;
                } else {
                    int dividerLocation = sppMain.getDividerLocation();
                    
                    // A negative location means no usable value, so nothing is saved in that case.
                    if (dividerLocation > -1) {
                        Settings.getProperties().setProperty("ProxyDividerLocation", String.valueOf(dividerLocation));
                        Settings.save();
                    }
                }
            }
        });
        
        // Keeps the transactions area at least 200 pixels tall, so the divider cannot hide it.
        pnlUpperProgress.setMinimumSize(new Dimension(1, 200));
        
        pnlProgress.add(sppMain, BorderLayout.CENTER);
        
        // The first array's four fractions add up to 1.0, one per transactions column;
        // TableResizer receives the panel and table as well.
        new TableResizer(pnlUpperProgress, tblTransactions, new double[] { 0.03, 0.12, 0.8, 0.05 }, new double[] { -1, -1, -1, 0.05 }, false);
        
        try {
            // Layout comes from the "UpperProgressPanel" entry; errors are logged with the same
            // text as the properties panel.
            ALE.brew(Settings.getALEFilePath(), "UpperProgressPanel", this, pnlUpperProgress);
        } catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
        }
    }
    
    /**
     * Deferred with invokeLater so the divider is placed after the tab pane is built and laid out.
     * A saved "ProxyDividerLocation" is used when present, otherwise 250 pixels; the saved text
     * must be an integer or parseInt throws on the event thread.
     */
    private void setDividerToLastSavedLocation() {
        
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                if (Settings.getProperties().getProperty("ProxyDividerLocation") != null) {
                    int dividerLocation = Integer.parseInt(Settings.getProperties().getProperty("ProxyDividerLocation"));
                    sppMain.setDividerLocation(dividerLocation);
                } else {
                    sppMain.setDividerLocation(250);
                }
            }
        });
    }
    
    /**
     * Warns, without stopping the search, when the session's first transaction (sequence 1)
     * already carries cookies; it returns quietly when the session or that transaction is missing.
     */
    private void checkForCookieInFirstTransaction() {
        if (currentHTTPSession == null || currentHTTPSession.getHTTPTransaction(1) == null) {
            return;
        }
        
        HTTPRequest httpRequest = currentHTTPSession.getHTTPTransaction(1).getHTTPRequest();
        
        if (httpRequest.getCookiesAsArrayList().size() > 0) {
            JOptionPane.showMessageDialog(General.getFrame(tpMain), "<html>Warning!  Cookies were found in the first HTTP request.<br>For the JavaScript cookie detector to work properly you should<br>clear cookies from your browser before starting your proxy session.", "Cookies in first transaction", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Rebuilds the submenu from scratch so renamed or deleted scraping sessions do not linger;
     * each item keeps its own session name in a GenerateScrapeableFileAction.
     */
    private void refreshGenerateScrapeableFilesMenu() {
        generateScrapeableFilesMenu.removeAll();
        
        for (int i = 0; i < scrapingSessionComboBoxModel.getSize(); i++) {
            String scrapingSessionName = (String) scrapingSessionComboBoxModel.getElementAt(i);
            JMenuItem mniScrapingSession = new JMenuItem(scrapingSessionName);
            mniScrapingSession.addActionListener(new GenerateScrapeableFileAction(scrapingSessionName));
            generateScrapeableFilesMenu.add(mniScrapingSession);
        }
    }
    
    /**
     * Popup menu action bound to one scraping session name; it applies to the selected rows or,
     * with no selection, to the right-clicked row.
     */
    class GenerateScrapeableFileAction extends AbstractAction {
        
        private String scrapingSessionName = null;
        
        public GenerateScrapeableFileAction(String scrapingSessionName) {
            this.scrapingSessionName = scrapingSessionName;
        }
        
        public void actionPerformed(ActionEvent e) {
            
            General.showBusyCursor(tpMain);
            
            if (tblTransactions.getSelectedRows().length > 0) {
                generateScrapeableFilesForCurrentlySelectedTransactions(scrapingSessionName);
            } else {
                // Uses the row stored by the popup trigger, plus one to turn the zero-based row
                // into a sequence number.
                generateScrapeableFileForTransaction((lastClickedTransactionRow + 1), scrapingSessionName);
            }
            
            General.showDefaultCursor(tpMain);
        }
    }
    
    /**
     * Creates one scrapeable file per selected row, in ascending row order, each converted to a
     * sequence by adding one, e.g. rows 0 and 2 give sequences 1 and 3.
     */
    private void generateScrapeableFilesForCurrentlySelectedTransactions(String scrapingSessionName) {
        
        int[] selectedRows = tblTransactions.getSelectedRows();
        
        for (int i = 0; i < selectedRows.length; i++) {
            generateScrapeableFileForTransaction(selectedRows[i] + 1, scrapingSessionName);
        }
    }
    
    /**
     * Looks up the transaction by sequence; when the session returns null, the overload below
     * returns without doing anything.
     */
    private void generateScrapeableFileForTransaction(int sequence, String scrapingSessionName) {
        HTTPTransaction transaction = currentHTTPSession.getHTTPTransaction(sequence);
        
        generateScrapeableFileForTransaction(transaction, scrapingSessionName);
    }
    
    /**
     * Builds a scrapeable file from one transaction, adds it to the named scraping session and
     * asks the controller to open it. A null transaction or name returns before anything is
     * created.
     */
    private void generateScrapeableFileForTransaction(HTTPTransaction transaction, String scrapingSessionName) {
        if (transaction == null || scrapingSessionName == null) {
            return;
        }
        
        // Looked up by name in the ScrapingSessionManager singleton; the name comes from the combo
        // box or the popup menu.
        ScrapingSession sessionToBeAddedTo = ScrapingSessionManager.getInstance().getScrapingSession(scrapingSessionName);
        
        // If there is a transaction note then use it as the name.
        String scrapeableFileName = transaction.getNote();
        
        if (scrapeableFileName != null) {
            // Removes colon, backslash, slash and question mark from the note, e.g. "Login:
            // step/1?" becomes "Login step1".
            scrapeableFileName = scrapeableFileName.replaceAll("[:\\\\/?]", "");
        }
        
        // If there isn't a note, or if the name is a duplicate, then use a
        // different default name.
        if (scrapeableFileName == null || sessionToBeAddedTo.getScrapeableFile(scrapeableFileName) != null) {
            // A missing note or a name already taken in the target session falls back to "File
            // from <proxy session name>" with a numeric suffix from getNextDefaultName.
            scrapeableFileName = getNextDefaultName(currentHTTPSession, sessionToBeAddedTo);
        }
        
        ScrapeableFile scrapeableFile = new ScrapeableFile(scrapeableFileName, transaction);
        
        // Make sure POST data was parsed if needed
        if (transaction.getHTTPRequest().getPOSTData() != null && transaction.getHTTPRequest().getPOSTData().length() > 0 && scrapeableFile.getNumHTTPParameters() < 1) {
            // Only warns: the file is still created when the POST data could not be parsed into
            // parameters.
            JOptionPane.showMessageDialog(General.getFrame(tpMain), "<html>Sorry, I was unable to parse the POST data for this request.<br>You'll likely need to use the \"scrapeableFile.setRequestEntity\"<br>method in a script in order to set it.", "Unable to Parse", JOptionPane.INFORMATION_MESSAGE);
        }
        
        scrapeableFile.setScrapingSession(sessionToBeAddedTo);
        // Numbers the new file one past the count returned by getNumScrapeableFilesWithSequence,
        // e.g. 3 such files give sequence 4.
        scrapeableFile.setSequence(sessionToBeAddedTo.getNumScrapeableFilesWithSequence() + 1);
        
        // Don't forget to do the tidyHTML thing
        if (Settings.getProperties().getProperty("TidyHTML").equals("true")) {
            // Runs only when "TidyHTML" is exactly "true"; a null or empty tidy result puts the
            // original data back, so the file never ends up blank from tidying.
            String lastScrapedData = scrapeableFile.getLastScrapedData();
            String tidiedHTML = General.tidyHTML(scrapeableFile.getLastScrapedData(), Settings.getDefaultCharacterSet(), 1);
            
            if (tidiedHTML != null && tidiedHTML.length() > 0) {
                scrapeableFile.setLastScrapedData(tidiedHTML);
            } else {
                scrapeableFile.setLastScrapedData(lastScrapedData);
            }
        }
        
        // Both messages fall through to the controller; the same event object is reused for
        // LOAD_OBJECT, so it still carries the SCRAPING_SESSION and SCRAPEABLEFILE data set for
        // the first message.
        AppEvent ape = new AppEvent("ADD_SCRAPEABLEFILE");
        ape.setData("SCRAPING_SESSION", sessionToBeAddedTo);
        ape.setData("SCRAPEABLEFILE", scrapeableFile);
        handleAppEvent(ape);
        
        ape.setMessage("LOAD_OBJECT");
        ape.setData("OBJECT_TO_LOAD", scrapeableFile);
        handleAppEvent(ape);
    }
    
    /**
     * Picks "File from <name>" plus a number above every number already used after that prefix in
     * the target session, or no number when no name starts with the prefix. Example for proxy
     * session "Shop" with files "File from Shop" and "File from Shop3": the exact match sets
     * nextID to 1, then suffix 3 is at least 1, so nextID becomes 4 and the result is "File from
     * Shop4".
     */
    private String getNextDefaultName(HTTPSession currentHTTPSession, ScrapingSession sessionToBeAddedTo) {
        
        String nextName = "File from " + currentHTTPSession.getName();
        
        Iterator iterator = sessionToBeAddedTo.getScrapeableFiles().iterator();
        // Zero means no name matched yet; any non-zero value is appended to the base name at the
        // end.
        int nextID = 0;
        
        while (iterator.hasNext()) {
            ScrapeableFile currentScrapeableFile = (ScrapeableFile) iterator.next();
            String currentName = currentScrapeableFile.getName();
            // Only the whole name is trimmed, so a suffix such as " 2" still contains its space
            // and fails the integer parse below.
            currentName = currentName.trim();
            
            // See if they start with the same text
            if (currentName.startsWith(nextName)) {
                
                // Get the ending of the name - how many characters after "File from (session name)"?
                if (currentName.length() > nextName.length()) {
                    // The text after the prefix must parse as an integer; suffixes like "abc" or
                    // "2b" throw and are skipped, so they never raise nextID.
                    String ending = currentName.substring(nextName.length(), currentName.length());
                    
                    try {
                        // See if the last part consists of an integer
                        int endingInt = Integer.parseInt(ending);
                        
                        // Keep the next ID above the highest number found so far
                        if (endingInt >= nextID || nextID == 0) {
                            // Add one to the ID and continue
                            nextID = endingInt + 1;
                        }
                    } catch (Exception xx) {
                        // Don't worry about it, we just carry on
                    }
                } else {
                    // If nextID is zero, then increment it
                    if (nextID == 0) {
                        // A name equal to the prefix forces at least suffix 1, but never lowers a
                        // higher number already found.
                        nextID++;
                    }
                }
            }
        }
        
        if (nextID != 0) {
            nextName += Integer.toString(nextID);
        }
        
        // All done
        return nextName;
    }
    
    /**
     * Deletion is queued on the event thread rather than run here, so callers that continue right
     * after this call run before any row is removed.
     */
    private void deleteCurrentlySelectedTransactions() {
        SwingUtilities.invokeLater(new TransactionDeleter());
    }
    
    /**
     * Run through invokeLater as a plain Runnable, so run executes on the event thread and no
     * separate thread is started.
     */
    class TransactionDeleter extends Thread {
        
        public void TransactionDeleter() {
            
        }
        
        @Override
        public void run() {
            General.showBusyCursor(tpMain);
            
            // JTable returns selected rows in ascending order; each delete shifts the later
            // sequences down by one, which the loop offsets by subtracting the loop index.
            int[] selectedRows = tblTransactions.getSelectedRows();
            
            // Example: selected rows 2, 5 and 7 give sequences 3, 6-1=5 and 8-2=6, which are the
            // original transactions after the earlier deletions.
            for (int i = 0; i < selectedRows.length; i++) {
                
                // This needs to be decremented since items drop by one each
                // time one of them is deleted.
                deleteTransaction(selectedRows[i] + 1 - i);
            }
            
            // Save object
            currentHTTPSession.save();
            
            General.showDefaultCursor(tpMain);
        }
    }
    
    /**
     * Sends the deletion to the controller directly with a one-based sequence number; callers save
     * the session afterwards.
     */
    private void deleteTransaction(int sequence) {
        
        // Delete a record through the controller
        AppEvent ape = new AppEvent("DELETE_TRANSACTION");
        ape.setData("TRANSACTION_NUMBER", new Integer(sequence));
        getController().handleAppEvent(ape);
    }
    
    /**
     * Rebuilds both lower tabs for currentHTTPTransaction. tmRequestHeaders and tmResponseHeaders
     * must already be set, as TransactionDisplayer does before calling here. With a search result,
     * it also selects the matching tab and highlights the hit in a header cell or text field.
     */
    private void generateRequestAndResponsePanels(ProxySearchResult searchResult) {
        
        // New buttons and fields are created on every call, so the fields always refer to the
        // latest panels that blankLowerPanels and the highlighters act on.
        btnDisplayRawRequest = new JButton("Display Raw Request", Media.iconText);
        
        btnDisplayRawRequest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                displayRawRequest();
                
                General.getFrame(tpMain).repaint();
            }
        });
        
        lblRequestLine = new JLabel("Request Line: ");
        txtRequestLine = new JTextField(40);
        
        // Each part of the transaction is checked for null, so a transaction without a request or
        // request line leaves the field empty.
        if (currentHTTPTransaction != null && currentHTTPTransaction.getHTTPRequest() != null && currentHTTPTransaction.getHTTPRequest().getRequestLine() != null) {
            txtRequestLine.setText(currentHTTPTransaction.getHTTPRequest().getRequestLine());
        }
        
        txtRequestLine.setEditable(false);
        txtRequestLine.setSelectedTextColor(Color.black);
        
        // A fresh panel replaces the placeholder one; ALE lays it out below and it is then put
        // into tab 0.
        pnlRequest = new JPanel();
        pnlRequest.setBackground(Color.white);
        
        JScrollPane spRequest = new JScrollPane(pnlRequest, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spRequest.getHorizontalScrollBar().setUnitIncrement(10);
        spRequest.getVerticalScrollBar().setUnitIncrement(10);
        
        lblRequestHeaders = new JLabel("Headers");
        tblRequestHeaders = new JTable();
        tblRequestHeaders.setBackground(Color.white);
        tblRequestHeaders.setBorder(BorderFactory.createLineBorder(Color.black));
        
        // Header tables get null column fractions and -1 entries, unlike the transactions grid.
        new TableResizer(pnlRequest, tblRequestHeaders, null, new double[] { -1, -1 }, true);
        
        // Header hits switch to the Request tab later on the event queue and use a renderer that
        // colors one cell: column 0 for a key hit and column 1 for a value hit, in the row that
        // tmRequestHeaders reports for the header name.
        if (searchResult != null && (searchResult.getLocation().equals("Request Header Key") || searchResult.getLocation().equals("Request Header Value"))) {
            SwingUtilities.invokeLater(new RequestResponseTabSelector(0));
            ColoredTableCellRenderer requestHeadersColoredTableCellRenderer = new ColoredTableCellRenderer();
            
            if (searchResult.getLocation().equals("Request Header Key")) {
                int rowNum = tmRequestHeaders.getRowForHeaderKey(searchResult.getHeaderName());
                requestHeadersColoredTableCellRenderer.setCellToHighlight(new Point(rowNum, 0));
            }
            
            if (searchResult.getLocation().equals("Request Header Value")) {
                int rowNum = tmRequestHeaders.getRowForHeaderKey(searchResult.getHeaderName());
                requestHeadersColoredTableCellRenderer.setCellToHighlight(new Point(rowNum, 1));
            }
            
            // Without a header hit the table keeps its default renderer, so no cell is colored.
            tblRequestHeaders.setDefaultRenderer(Object.class, requestHeadersColoredTableCellRenderer);
        }
        
        tblRequestHeaders.setModel(tmRequestHeaders);
        
        tbhRequestHeaders = tblRequestHeaders.getTableHeader();
        tbhRequestHeaders.setBorder(BorderFactory.createLineBorder(Color.black));
        
        spRequestHeaders = new JScrollPane(tblRequestHeaders, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spRequestHeaders.getHorizontalScrollBar().setUnitIncrement(10);
        spRequestHeaders.getVerticalScrollBar().setUnitIncrement(10);
        
        lblPostData = new JLabel("POST Data:");
        txtPostData = new JTextArea(5, 50);
        txtPostData.setEditable(false);
        txtPostData.setLineWrap(true);
        txtPostData.setBorder(BorderFactory.createLineBorder(Color.black));
        
        if (currentHTTPTransaction != null && currentHTTPTransaction.getHTTPRequest() != null && currentHTTPTransaction.getHTTPRequest().getPOSTData() != null) {
            // Shows the short form of the POST data; the full text is reachable through the raw
            // request window.
            txtPostData.setText(currentHTTPTransaction.getHTTPRequest().getPOSTDataShort());
        }
        
        spPostData = new JScrollPane(txtPostData, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spPostData.getHorizontalScrollBar().setUnitIncrement(10);
        spPostData.getVerticalScrollBar().setUnitIncrement(10);
        
        btnDisplayRawResponse = new JButton("Display Raw Response", Media.iconText);
        
        btnDisplayRawResponse.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent actionEvent) {
                
                displayRawResponse();
                
                General.getFrame(tpMain).repaint();
            }
        });
        
        btnDisplayInBrowser = new JButton("Display Response in Browser", Media.iconGlobe);
        
        btnDisplayInBrowser.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent actionEvent) {
                
                displayInBrowser();
            }
        });
        
        lblStatusLine = new JLabel("Status Line: ");
        txtStatusLine = new JTextField(40);
        
        // Unlike the request line, the status line itself is not null-checked before setText.
        if (currentHTTPTransaction != null && currentHTTPTransaction.getHTTPResponse() != null) {
            txtStatusLine.setText(currentHTTPTransaction.getHTTPResponse().getStatusLine());
        }
        
        txtStatusLine.setEditable(false);
        txtStatusLine.setBackground(Color.white);
        
        pnlResponse = new JPanel();
        pnlResponse.setBackground(Color.white);
        
        // This assigns the field, so spResponse refers to the response panel that the search
        // scroll below acts on.
        spResponse = new JScrollPane(pnlResponse, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spResponse.getHorizontalScrollBar().setUnitIncrement(10);
        spResponse.getVerticalScrollBar().setUnitIncrement(10);
        
        lblResponseHeaders = new JLabel("Headers");
        tblResponseHeaders = new JTable();
        tblResponseHeaders.setBackground(Color.white);
        tblResponseHeaders.setBorder(BorderFactory.createLineBorder(Color.black));
        
        new TableResizer(pnlResponse, tblResponseHeaders, null, new double[] { -1, -1 }, true);
        
        // Same header highlighting as the request side, but it selects tab 1 and uses
        // tmResponseHeaders.
        if (searchResult != null && (searchResult.getLocation().equals("Response Header Key") || searchResult.getLocation().equals("Response Header Value"))) {
            SwingUtilities.invokeLater(new RequestResponseTabSelector(1));
            ColoredTableCellRenderer responseHeadersColoredTableCellRenderer = new ColoredTableCellRenderer();
            
            if (searchResult.getLocation().equals("Response Header Key")) {
                int rowNum = tmResponseHeaders.getRowForHeaderKey(searchResult.getHeaderName());
                responseHeadersColoredTableCellRenderer.setCellToHighlight(new Point(rowNum, 0));
            }
            
            if (searchResult.getLocation().equals("Response Header Value")) {
                int rowNum = tmResponseHeaders.getRowForHeaderKey(searchResult.getHeaderName());
                responseHeadersColoredTableCellRenderer.setCellToHighlight(new Point(rowNum, 1));
            }
            
            tblResponseHeaders.setDefaultRenderer(Object.class, responseHeadersColoredTableCellRenderer);
        }
        
        tblResponseHeaders.setModel(tmResponseHeaders);
        
        tbhResponseHeaders = tblResponseHeaders.getTableHeader();
        tbhResponseHeaders.setBorder(BorderFactory.createLineBorder(Color.black));
        
        spResponseHeaders = new JScrollPane(tblResponseHeaders, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        spResponseHeaders.getHorizontalScrollBar().setUnitIncrement(10);
        spResponseHeaders.getVerticalScrollBar().setUnitIncrement(10);
        
        lblContent = new JLabel("Content:");
        // Read-only content view; the HTML syntax style is applied whatever the response's content
        // type.
        txtContent = new RSyntaxTextArea(15, 50);
        txtContent.setEditable(false);
        txtContent.setFont(Settings.getDefaultFont());
        
        txtContent.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_HTML);
        
        if (currentHTTPTransaction != null && currentHTTPTransaction.getHTTPResponse() != null) {
            // Shows the short human-readable body; a null body leaves the area empty.
            String content = currentHTTPTransaction.getHTTPResponse().getHumanReadableContentShort();
            
            if (content != null) {
                txtContent.setText(content);
            }
        }
        
        spContent = new JScrollPane(txtContent, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spContent.getHorizontalScrollBar().setUnitIncrement(10);
        spContent.getVerticalScrollBar().setUnitIncrement(10);
        
        // Use ALE for the layout
        try {
            // Both layouts share one try block, so a failure in the request layout also skips the
            // response layout; either failure is only logged.
            ALE.brew(Settings.getALEFilePath(), "RequestPanel", this, pnlRequest);
            ALE.brew(Settings.getALEFilePath(), "ResponsePanel", this, pnlResponse);
        } catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
        }
        
        // Tab 0 is "Request" and tab 1 is "Response", matching the order in which
        // generateProgressPanel added them; RequestResponseTabSelector relies on the same indices.
        tpRequestResponse.setComponentAt(0, spRequest);
        tpRequestResponse.setComponentAt(1, spResponse);
        
        tpRequestResponse.revalidate();
        
        // Text hits are handled after the panels are in place. The tab switch, scroll and
        // highlight are each queued with invokeLater and run in that order, since the event queue
        // is first-in first-out.
        if (searchResult != null) {
            
            // Determine the location of the search result and highlight it
            if (searchResult.getLocation().equals("Request Line")) {
                SwingUtilities.invokeLater(new RequestResponseTabSelector(0));
                highlightTextInTextComponent(txtRequestLine, searchResult.getStartPoint(), searchResult.getLength());
            } else if (searchResult.getLocation().equals("POST Data")) {
                SwingUtilities.invokeLater(new RequestResponseTabSelector(0));
                // POST data and the response body sit at the bottom of their panels, so the view
                // is scrolled down before the text is selected.
                scrollToEndOfRequestOrResponse(spRequest);
                highlightTextInTextComponent(txtPostData, searchResult.getStartPoint(), searchResult.getLength());
            } else if (searchResult.getLocation().equals("Response Status Line")) {
                SwingUtilities.invokeLater(new RequestResponseTabSelector(1));
                highlightTextInTextComponent(txtStatusLine, searchResult.getStartPoint(), searchResult.getLength());
            } else if (searchResult.getLocation().equals("Response Body")) {
                SwingUtilities.invokeLater(new RequestResponseTabSelector(1));
                scrollToEndOfRequestOrResponse(spResponse);
                highlightTextInTextComponent(txtContent, searchResult.getStartPoint(), searchResult.getLength());
            }
        }
    }
    
    /**
     * Queued with invokeLater rather than started as a thread; it switches the lower tab pane to
     * the given index and refreshes the progress panel.
     */
    class RequestResponseTabSelector extends Thread {
        
        int tab = -1;
        
        public RequestResponseTabSelector(int tab) {
            this.tab = tab;
        }
        
        @Override
        public void run() {
            tpRequestResponse.setSelectedIndex(tab);
            
            pnlProgress.repaint();
            pnlProgress.revalidate();
        }
    }
    
    /**
     * Deferred so the scroll happens after the newly built panel has been laid out.
     */
    private void scrollToEndOfRequestOrResponse(JScrollPane spRequestOrResponse) {
        RequestOrResponseScroller requestOrResponseScroller = new RequestOrResponseScroller(spRequestOrResponse);
        SwingUtilities.invokeLater(requestOrResponseScroller);
    }
    
    /**
     * Class used to scroll a JScrollPane to the bottom of the text.
     */
    class RequestOrResponseScroller extends Thread {
        
        JScrollPane spRequestOrResponse = null;
        
        public RequestOrResponseScroller(JScrollPane spRequestOrResponse) {
            this.spRequestOrResponse = spRequestOrResponse;
        }
        
        @Override
        public void run() {
            // Asks for a view position far below any real content; JViewport limits it to the
            // view's height, so the view ends at the bottom.
            spRequestOrResponse.getViewport().setViewPosition(new Point(0, 100000));
        }
    }
    
    /**
     * One instance paints every cell of its table, so each call resets the color: the one matching
     * cell gets tableHighlightColor and all others get white.
     */
    class ColoredTableCellRenderer extends DefaultTableCellRenderer {
        
        Point cellToHighlight = null;
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            // Code from original renderer
            setEnabled(table == null || table.isEnabled());
            
            // Add color
            if (cellToHighlight.equals(new Point(row, column))) {
                // DefaultTableCellRenderer records a color set here as its unselected background,
                // so the super call below keeps it for unselected cells, while selected cells
                // still use the table's selection color.
                setBackground(tableHighlightColor);
            } else {
                setBackground(Color.white);
            }
            
            // Called after the background is set so the superclass fills in value, font and
            // selection state on the same component.
            super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            return this;
        }
        
        public void setCellToHighlight(Point point) {
            cellToHighlight = point;
        }
    }
    
    /**
     * Deferred so the selection is applied after the tab switch and panel layout queued earlier.
     */
    private void highlightTextInTextComponent(JTextComponent txtComponent, int startPoint, int length) {
        SwingUtilities.invokeLater(new TextHighlighter(txtComponent, startPoint, length));
    }
    
    class TextHighlighter extends Thread {
        
        JTextComponent txtComponent = null;
        int startPoint = -1;
        int length = -1;
        
        public TextHighlighter(JTextComponent txtComponent, int startPoint, int length) {
            this.txtComponent = txtComponent;
            this.startPoint = startPoint;
            this.length = length;
        }
        
        @Override
        public void run() {
            // Highlight the appropriate text
            txtComponent.requestFocus();
            // Selects from startPoint to startPoint + length, e.g. start 10 and length 5 selects
            // characters 10 to 14; focus is requested first so the selection is shown as active.
            txtComponent.setSelectionStart(startPoint);
            txtComponent.setSelectionEnd(startPoint + length);
            
            // Repaint everything
            pnlProgress.revalidate();
            pnlProgress.repaint();
        }
    }
    
    /**
     * Starts up the proxy server.
     */
    public void startProxyServer() {
        
        // Go through the controller
        AppEvent ape = new AppEvent("START_PROXY_SERVER");
        // START_PROXY_SERVER is not handled in this view's handleAppEvent, so it reaches the
        // controller through the fall-through branch; the button text is updated later through
        // REFRESH_START_STOP_BUTTON.
        handleAppEvent(ape);
    }
    
    /**
     * Asks the controller to stop the proxy server through the same fall-through path.
     */
    public void stopProxyServer() {
        
        AppEvent ape = new AppEvent("STOP_PROXY_SERVER");
        handleAppEvent(ape);
    }
    
    /**
     * Restarts the proxy server.
     * This is called when the port is changed.
     */
    public void restartProxyServer() {
        
        // Posted by the port field after the new port has been saved, so the restart reads the new
        // value.
        AppEvent ape = new AppEvent("RESTART_PROXY_SERVER");
        handleAppEvent(ape);
    }
    
    /**
     * Refreshes the start/stop button so that it always displays the correct
     * value.
     */
    private void refreshStartStopButton() {
        
        // See if the server is already running
        AppEvent ape = new AppEvent("IS_PROXY_SERVER_RUNNING");
        // The controller answers by filling PROXY_SERVER_IS_RUNNING in the same event; the value
        // is cast to Boolean and unboxed, so it must be present.
        handleAppEvent(ape);
        
        boolean isRunning = ((Boolean) ape.getData("PROXY_SERVER_IS_RUNNING")).booleanValue();
        
        if (isRunning) {
            btnStartStopDaemon.setText("Stop Proxy Server");
            btnStartStopDaemon.setIcon(Media.iconStopLarge);
            btnStartStopDaemon.setToolTipText("Stop the proxy server daemon");
        } else {
            btnStartStopDaemon.setText("Start Proxy Server");
            btnStartStopDaemon.setIcon(Media.iconPlayLarge);
            btnStartStopDaemon.setToolTipText("Start up the proxy server daemon");
        }
    }
    
    /**
     * Displays a transaction from the grid in the lower frame.
     * @param row
     */
    public void displayTransaction(int row) {
        
        // Turns the zero-based grid row into the session's one-based sequence, e.g. row 0 is
        // transaction 1; the panels are rebuilt later on the event queue.
        currentHTTPTransaction = currentHTTPSession.getHTTPTransaction(row + 1);
        TransactionDisplayer transactionDisplayer = new TransactionDisplayer(null);
        SwingUtilities.invokeLater(transactionDisplayer);
    }
    
    public void displaySearchResult(ProxySearchResult searchResult) {
        
        // We have to reload the object in order to set the appropriate objects
        // for the GUI
        AppEvent ape = new AppEvent("LOAD_OBJECT");
        // Reloads the session through the controller before showing the hit, then picks the
        // result's own transaction rather than a grid row.
        ape.setData("OBJECT_TO_LOAD", currentHTTPSession);
        handleAppEvent(ape);
        
        currentHTTPTransaction = searchResult.getHTTPTransaction();
        TransactionDisplayer transactionDisplayer = new TransactionDisplayer(searchResult);
        SwingUtilities.invokeLater(transactionDisplayer);
    }
    
    /**
     * Queued with invokeLater; it builds the header models, then the panels, for whatever
     * transaction is current when it runs, using the search result when one was given.
     */
    class TransactionDisplayer extends Thread {
        
        private ProxySearchResult searchResult = null;
        
        public TransactionDisplayer(ProxySearchResult searchResult) {
            this.searchResult = searchResult;
        }
        
        @Override
        public void run() {
            
            General.showBusyCursor(tpMain);
            
            // With no current transaction it only clears the lower panels and restores the cursor.
            if (currentHTTPTransaction == null) {
                blankLowerPanels();
                General.showDefaultCursor(tpMain);
                return;
            }
            
            // Initialise the request headers table model
            tmRequestHeaders = new TableModelRequestHeaders();
            // The models are created before generateRequestAndResponsePanels, which hands them to
            // the header tables and asks them for header rows.
            tmRequestHeaders.setHTTPRequest(currentHTTPTransaction.getHTTPRequest());
            
            // Initialise the response headers table model
            tmResponseHeaders = new TableModelResponseHeaders();
            tmResponseHeaders.setHTTPResponse(currentHTTPTransaction.getHTTPResponse());
            
            // Generate the lower panels
            generateRequestAndResponsePanels(searchResult);
            
            // Select the appropriate row and scroll the table to display it
            if (tblTransactions.getSelectedRowCount() <= 1) {
                // When two or more rows are selected the selection is left alone, so multi-row
                // selections made for delete or generate are kept.
                selectRowForCurrentHTTPTransaction();
            }
            
            General.showDefaultCursor(tpMain);
        }
    }
    
    /**
     * Scrolls the grid to the current transaction's row and selects only that row; it does nothing
     * when no transaction is current or when the session returns -1 for it.
     */
    private void selectRowForCurrentHTTPTransaction() {
        if (currentHTTPTransaction == null) {
            return;
        }
        
        int sequence = currentHTTPSession.getSequenceForHTTPTransaction(currentHTTPTransaction);
        
        if (sequence > -1) {
            // The value from getSequenceForHTTPTransaction is used directly as the grid's row
            // index.
            Rectangle rect = tblTransactions.getCellRect(sequence, 0, true);
            tblTransactions.scrollRectToVisible(rect);
            tblTransactions.clearSelection();
            tblTransactions.setRowSelectionInterval(sequence, sequence);
        }
    }
    
    /**
     * Blanks out the lower progress panels.
     *
     */
    private void blankLowerPanels() {
        
        // Empties the current request and response panels and leaves them white; the tab
        // components stay in place until a transaction is displayed again.
        pnlRequest.removeAll();
        pnlRequest.setBackground(Color.white);
        pnlRequest.revalidate();
        pnlRequest.repaint();
        
        pnlResponse.removeAll();
        pnlResponse.setBackground(Color.white);
        pnlResponse.revalidate();
        pnlResponse.repaint();
    }
    
    public void displayRawRequest() {
        
        // Reached from a button that exists only after a transaction has been displayed, which is
        // when currentHTTPTransaction is set.
        displayStringInWindow(currentHTTPTransaction.getHTTPRequest().getRawRequest(), "Raw Request");
    }
    
    public void displayRawResponse() {
        
        displayStringInWindow(currentHTTPTransaction.getHTTPResponse().getRawResponse(), "Raw Response");
    }
    
    public void displayInBrowser() {
        
        // Passes the body as a string, together with the request URL, to
        // General.displayStringInLocalWebBrowser.
        General.displayStringInLocalWebBrowser(currentHTTPTransaction.getHTTPResponse().getContentAsString(), currentHTTPTransaction.getHTTPRequest().getURL().toString());
    }
    
    private void compareCurrentTransactionToLastRequest() {
        // See if they are comparing to the last request
        AppEvent ape = new AppEvent("IS_COMPARING_TO_LAST_REQUEST");
        // Asks the controller whether comparison mode is on; a missing answer counts as off, and
        // when it is on the same event is reused to send the comparison with the current
        // transaction.
        handleAppEvent(ape);
        
        if (ape.getData("IS_COMPARING_TO_LAST_REQUEST") != null && ((Boolean) ape.getData("IS_COMPARING_TO_LAST_REQUEST")).booleanValue() == true) {
            ape.setMessage("COMPARE_LAST_REQUEST_AND_HTTP_TRANSACTION");
            ape.setData("HTTPTRANSACTION", currentHTTPTransaction);
            handleAppEvent(ape);
        }
    }
    
    /**
     * Opens a separate 640x480 read-only window that is disposed on close; each call creates a new
     * window.
     */
    private void displayStringInWindow(String value, String title) {
        
        JFrame jfWindow = new JFrame(title);
        jfWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        jfWindow.setSize(640, 480);
        jfWindow.getContentPane().setLayout(new BorderLayout());
        
        JTextArea txtValue = new JTextArea(15, 50);
        txtValue.setEditable(false);
        txtValue.setText(value);
        
        JScrollPane spValue = new JScrollPane(txtValue, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        spValue.getHorizontalScrollBar().setUnitIncrement(10);
        spValue.getVerticalScrollBar().setUnitIncrement(10);
        
        jfWindow.getContentPane().add(spValue, BorderLayout.CENTER);
        
        jfWindow.setVisible(true);
        
        // Scrolling to the top is queued after setVisible so it runs once the window has laid out
        // the text.
        JScrollPaneScroller scroller = new JScrollPaneScroller(spValue);
        SwingUtilities.invokeLater(scroller);
    }
    
    /**
     * Class used to scroll a JScrollPane to the top of the text.
     */
    class JScrollPaneScroller extends Thread {
        
        JScrollPane scrollPane = null;
        
        public JScrollPaneScroller(JScrollPane scrollPane) {
            this.scrollPane = scrollPane;
        }
        
        @Override
        public void run() {
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
        }
    }
    
    public void displayFindBox() {
        // An open dialog is only brought forward; a hidden one is reused; a new one is created
        // only the first time.
        if (findDialog != null && findDialog.isVisible()) {
            findDialog.activate();
            return;
        }
        
        if (findDialog == null) {
            findDialog = new ProxyFindDialog((JFrame) General.getFrame(tpMain), currentHTTPSession, this);
        }
        
        findDialog.activate();
    }
    
    @Override
    public void handleAppEvent(AppEvent ape) {
        
        // Must be the first event this view receives, since it sets the session and models and
        // builds every component that the other branches use; the built pane is returned to the
        // sender in HTTPSESSION_PANE.
        if ("LOAD_HTTPSESSION".equals(ape.getMessage())) {
            currentHTTPSession = (HTTPSession) ape.getData("OBJECT_TO_LOAD");
            tmTransactions = (TableModelTransactions) ape.getData("TABLE_MODEL");
            pnlScriptInstancesRenderer = (JPanel) ape.getData("SCRIPTINSTANCES_RENDERER");
            generateHTTPSessionTabbedPane();
            
            ape.setData("HTTPSESSION_PANE", tpMain);
        } else if (ape.getMessage().equals("LOG_MESSAGE")) {
            // Appends each message as a new line, using General.CRLF as the line end.
            txtLog.append((String) ape.getData("MESSAGE") + General.CRLF);
        } else if (ape.getMessage().equals("HANDLE_PROXY_SERVER_FAILED_TO_START")) {
            // Reports the failure using the port currently in the global "ProxyPort" property.
            JOptionPane.showMessageDialog(General.getFrame(tpMain), "The proxy server failed to start.  This is most likely because another service on this machine is already bound to port " + Settings.getProperties().getProperty("ProxyPort") + ".", "Proxy Server", JOptionPane.ERROR_MESSAGE);
        } else if (ape.getMessage().equals("REFRESH_START_STOP_BUTTON")) {
            refreshStartStopButton();
        } else if (ape.getMessage().equals("SET_NAME_ON_GUI")) {
            // Also checks the combo box: if its selected scraping session no longer exists in
            // ScrapingSessionManager, the selection is cleared so Go cannot target a missing
            // session.
            if (ape.getData("NAME") != null) {
                txtName.setText(ape.getData("NAME").toString());
            }
            
            if (cmbScrapingSessions.getSelectedItem() != null) {
                String scrapingSessionName = (String) cmbScrapingSessions.getSelectedItem();
                
                if (ScrapingSessionManager.getInstance().getScrapingSession(scrapingSessionName) == null) {
                    cmbScrapingSessions.setSelectedItem(null);
                }
            }
        } else if (ape.getMessage().equals("HIGHLIGHT_NAME_TEXT_BOX")) {
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    // Deferred so focus is taken after any pending layout; the whole name is then
                    // selected for retyping.
                    txtName.grabFocus();
                    txtName.setSelectionStart(0);
                    txtName.setSelectionEnd(txtName.getText().length());
                }
            });
        } else if (ape.getMessage().equals("REFRESH_SCRAPING_SESSION_COMBO_BOX_MODEL")) {
            // The combo box and the popup submenu are refreshed together so they keep listing the
            // same sessions.
            scrapingSessionComboBoxModel.refreshInternalModel(cmbScrapingSessions);
            refreshGenerateScrapeableFilesMenu();
        } else {
            // Every other message, including the ones this view posts to itself, goes on to the
            // controller.
            getController().handleAppEvent(ape);
        }
    }
    
    @Override
    public Component getRenderer() {
        // Null until LOAD_HTTPSESSION has built the tabbed pane.
        return tpMain;
    }
    
    /**
     * Maps fields to Swing components.
     */
    public Component mapToComponent(Field f) throws Exception {
        // ALE uses this to turn reflected field names from its layout entries into components; it
        // returns whatever the field holds, including null when the field has not been assigned
        // yet.
        return (Component) f.get(this);
    }
}
