/*
 * Builds and drives the application's main Swing window: a menu bar, a toolbar whose buttons gain
 * a border on hover, a split pane with a tree from the controller on the left and a swappable
 * content panel on the right, and a status bar with a memory readout. User actions become AppEvent
 * messages sent to the controller. handleAppEvent answers messages coming back by swapping the
 * right-hand panel, showing a dialog, or writing a reply into the same event's data for the sender
 * to read. The JFrame is static and shared, so static helpers can parent dialogs to it before or
 * after init. init must run once after construction: it builds every component, restores the saved
 * size, position and divider, checks the trial state and loads the start page. Window geometry and
 * divider position are written to Settings as they change.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.common.MemoryTracker;
import com.garvotra.common.help.HelpBrowser;
import com.garvotra.controller.ControllerMain;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.model.Folder;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptException;
import com.garvotra.util.General;
import com.garvotra.util.Media;
import com.garvotra.util.XMLFilenameFilter;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Category;
import org.lobobrowser.html.HtmlRendererContext;
import org.lobobrowser.html.UserAgentContext;
import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.parser.DocumentBuilderImpl;
import org.lobobrowser.html.parser.InputSourceImpl;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;
import org.lobobrowser.html.test.SimpleUserAgentContext;
import org.w3c.dom.html2.HTMLElement;
import org.xml.sax.InputSource;

/**
 * This class is the main frame of the application's GUI.
 */
public class ViewMainFrame extends AbstractView {
	public static Category log = Category.getInstance(ViewMainFrame.class.getName());
	/**
	 * Created when the class loads and shared by every instance and static method. The constructor
	 * only sets its title; init fills it and shows it.
	 */
	private static JFrame mainFrame = new JFrame();

	/**
	 * The modal save dialog and its option pane are rebuilt on each promptForSave call. The pane's
	 * property listener reads both fields to decide when to hide the dialog.
	 */
	private JDialog saveDialog = null;
	private JOptionPane optionPane = null;
	private JPanel treePanel = null;
	private JPanel mainPanel = null;
	private JToolBar jButtonBar = null;
	private JToolBar jStatusBar = null;
	private JLabel lblStatus = null;
	private JLabel lblMemoryUsage = null;
	private JSplitPane sppMain = null;
	/**
	 * Set by the first move of the split-pane divider, so that move is not written to Settings.
	 * Every later move is saved.
	 */
	private boolean dividerSetForFirstTime = false;
	/**
	 * Placeholder label shown in the content panel at start-up, when the start page cannot be
	 * loaded, and on DISPLAY_TEMP_LABEL.
	 */
	private JLabel lblTemp = null;
	private JPanel pnlMain = null;
	private JMenuBar menuBar;
	private JMenu mnuOptions = null;
	/**
	 * Borders swapped by the shared toolbar mouse listener: an empty 4-pixel border at rest, and
	 * an etched border plus 2-pixel padding while the pointer is over the button. The outer size
	 * stays the same.
	 */
	Border unselectedButtonBorder = null;
	Border selectedButtonBorder = null;
	private SettingsFrame settingsFrame = null;
	private RegularExpressionsEditor regularExpressionsEditor = null;
	private UpdateProgressTracker updateProgressTracker = null;
	/**
	 * Receives every edit reported to the global listener. SET_UNDOMANAGER can replace it; the
	 * listener and both actions read this field at each use, so a replacement takes effect from
	 * the next edit, undo or redo.
	 */
	private UndoManager undoManager = new UndoManager();
	private UndoAction undoAction = null;
	private RedoAction redoAction = null;
	private GlobalUndoableEditListener globalUndoableEditListener = null;
	private FindDialog findDialog = null;
	/**
	 * Counts status bar updates. Each StatusBarBlanker copies the count when it is created and
	 * blanks the label only if no later update has raised it. The field is volatile because the
	 * blanker threads read it.
	 */
	private volatile int statusBarGeneration = 0;

	public ViewMainFrame() {
		// The title joins the edition text with an optional nickname. For example, a Nickname
		// property of "lab" appends " (lab)"; a missing or empty property appends nothing.
		StringBuffer title = new StringBuffer("screen-scraper workbench - "+Settings.getEditionAsString()+" edition");
		if ((Settings.getProperties().getProperty("Nickname") != null) && (Settings.getProperties().getProperty("Nickname").length() > 0)) {
			title.append(" ("+Settings.getProperties().getProperty("Nickname")+")");
		}
		mainFrame.setTitle(title.toString());
	}

	public static JFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * Builds the whole window. It must run before any other method touches lblStatus, pnlMain,
	 * sppMain, menuBar or mnuOptions, because they stay null until this method sets them. The
	 * splash screen, if one is given, is disposed once the trial check finishes.
	 */
	public void init(final SplashScreen splashScreen) {
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// promptForSave returns true when the user cancelled or the save lost its database
				// connection. In either case the window stays open; otherwise the app exits and
				// the frame is disposed.
				if (promptForSave()) {
					return;
				} else {
					ControllerMain.exitApp();
					mainFrame.dispose();
				}
			}
		});
		// Without this, the frame would close by itself before the listener's save prompt could
		// stop it.
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Runs before the menus are built, so on Mac the About, Quit and Preferences handlers are
		// in place from the start.
		doMacSpecificStuff();

		menuBar = new JMenuBar();
		menuBar.setOpaque(true);

		JMenu mnuFile = new JMenu("File");

		JMenuItem mniNewFolder = new JMenuItem("New Folder", Media.iconFolderMenu);

		mniNewFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFolder();
			}
		});

		// The menu shortcut key mask is the platform's usual accelerator modifier: Command on Mac
		// and Ctrl on most other systems.
		mniNewFolder.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mnuFile.add(mniNewFolder);

		JMenuItem mniNewHTTPSession = new JMenuItem("New Proxy Session", Media.iconProxySessionMenu);

		mniNewHTTPSession.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addProxySession();
			    }
			}
		);

		mniNewHTTPSession.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mnuFile.add(mniNewHTTPSession);

		JMenuItem mniNewScrapingSession = new JMenuItem("New Scraping Session", Media.iconScrapingSessionMenu);

		mniNewScrapingSession.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addScrapingSession();
				}
			}
		);

		mniNewScrapingSession.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mnuFile.add(mniNewScrapingSession);

		JMenuItem mniNewScript = new JMenuItem("New Script", Media.iconScriptMenu);

		mniNewScript.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addScript();
				}
			}
		);

		mniNewScript.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mnuFile.add(mniNewScript);

		mnuFile.addSeparator();

		JMenuItem mniSave = new JMenuItem("Save", Media.iconSaveMenu);

		mniSave.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			}
		);

		mniSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mnuFile.add(mniSave);

		JMenuItem mniBackupDatabase = new JMenuItem("Backup Database", Media.iconBackupDatabaseMenu);

		mniBackupDatabase.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					backupDatabase();
				}
			}
		);

		mnuFile.add(mniBackupDatabase);

		JMenuItem mniImport = new JMenuItem("Import...", Media.iconImport);

		mniImport.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passes no target folder. The SELECT_AND_IMPORT_SCRAPING_SESSION_OR_SCRIPT
					// message in handleAppEvent calls the same method with a folder taken from the
					// event.
					importScrapingSessionOrScript(null);
				}
			}
		);

		mnuFile.add(mniImport);		

		mnuFile.addSeparator();

		JMenuItem mniExit = new JMenuItem("Exit", Media.iconExit);

		mniExit.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Uses the same save-or-cancel rule as closing the window, but this path does
					// not dispose the frame itself.
					if (promptForSave()) {
						return;
					} else {
						ControllerMain.exitApp();
					}
				}
			}
		);

		mnuFile.add(mniExit);

		menuBar.add(mnuFile);

		JMenu mnuEdit = new JMenu("Edit");

		// DefaultEditorKit actions act on the text component that last had focus, so these items
		// work in every editor panel without further wiring.
		JMenuItem mniCopy = new JMenuItem(new DefaultEditorKit.CopyAction());

		mniCopy.setIcon(Media.iconCopyMenu);
		mniCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mniCopy.setText("Copy");

		mnuEdit.add(mniCopy);

		JMenuItem mniCut = new JMenuItem(new DefaultEditorKit.CutAction());

		mniCut.setIcon(Media.iconCutMenu);
		mniCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mniCut.setText("Cut");

		mnuEdit.add(mniCut);

		JMenuItem mniPaste = new JMenuItem(new DefaultEditorKit.PasteAction());

		mniPaste.setIcon(Media.iconPasteMenu);
		mniPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mniPaste.setText("Paste");

		mnuEdit.add(mniPaste);

		menuBar.add(mnuEdit);

		mnuEdit.addSeparator();	
		// Starts disabled. GlobalUndoableEditListener enables it and relabels it once an edit is
		// recorded.
		undoAction = new UndoAction();
		JMenuItem mniUndo = new JMenuItem(undoAction);
		mniUndo.setIcon(Media.iconUndo);
		mniUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mnuEdit.add(mniUndo);

		redoAction = new RedoAction();
		JMenuItem mniRedo = new JMenuItem(redoAction);
		mniRedo.setIcon(Media.iconRedo);
		// The Redo accelerator uses R with the shortcut modifier.
		mniRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mnuEdit.add(mniRedo);
		mnuOptions = new JMenu("Options");

		JMenuItem mniSettings = new JMenuItem("Settings", Media.iconSettingsMenu);

		mniSettings.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					displaySettingsFrame();
				}
			}
		);

		mnuOptions.add(mniSettings);

		JMenuItem mniEditRegularExpressions = new JMenuItem("Edit regular expressions", Media.iconRegexMenu);

		mniEditRegularExpressions.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					displayRegularExpressionsEditor();
				}
			}
		);

		// Edition 0, which displayStartPage reports as Basic, gets neither the regular expression
		// editor nor the update check.
		if (Settings.getEdition() != 0) {
			mnuOptions.add(mniEditRegularExpressions);
		}

		JMenuItem mniCheckForUpdates = new JMenuItem("Check for updates", Media.iconCheckForUpdatesMenu);

		mniCheckForUpdates.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					checkForUpdates();
				}
			}
		);

		if (Settings.getEdition() != 0) {
			mnuOptions.add(mniCheckForUpdates);
		}

		JMenuItem mniEnterRegistrationInfo = new JMenuItem("Enter registration information", Media.iconRegisterMenu);

		mniEnterRegistrationInfo.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passing false means a cancelled or failed registration leaves the
					// application running.
					vl(false);
				}
			}
		);

		JMenuItem mniPurchaseGarvoTra = new JMenuItem("Purchase screen-scraper", Media.iconPurchase);

		mniPurchaseGarvoTra.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					General.openURLInNativeBrowser("http://www.vendor.example/registration/register.php");
				}
			}
		);

		// The purchase and registration items appear only for editions other than 0, and only when
		// BScrapingSession.getLE() returns null. After a successful validation, vl removes them
		// again.
		if ((BScrapingSession.getLE() == null) && (Settings.getEdition() != 0)) {
			mnuOptions.add(mniPurchaseGarvoTra);
			mnuOptions.add(mniEnterRegistrationInfo);
		}

		menuBar.add(mnuOptions);

		JMenu mnuHelp = new JMenu("Help");

		JMenuItem mniTutorials = new JMenuItem("Tutorials", Media.iconTutorialsMenu);

		mniTutorials.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					General.openURLInNativeBrowser("http://community.vendor.example/Tutorials_Menu");
				}
			}
		);

		mnuHelp.add(mniTutorials);

		JMenuItem mniTOC = new JMenuItem("Help Table of Contents", Media.iconHelpSmall);

		mniTOC.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					HelpBrowser.displayHelpScreen("http://community.vendor.example/");
				}
			}
		);

		mnuHelp.add(mniTOC);

		mnuHelp.addSeparator();

		JMenuItem mniAbout = new JMenuItem("About screen-scraper", Media.iconAboutMenu);

		mniAbout.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AboutScreen aboutScreen = new AboutScreen();
					aboutScreen.setVisible(true);
				}
			}
		);

		mnuHelp.add(mniAbout);

		menuBar.add(mnuHelp);

		// Each resize or move writes the new geometry and saves Settings at once, so the next
		// launch reopens at the same size and place.
		mainFrame.addComponentListener(
			new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					Settings.getProperties().setProperty("MainFrame.LastWidth", String.valueOf(mainFrame.getWidth()));
					Settings.getProperties().setProperty("MainFrame.LastHeight", String.valueOf(mainFrame.getHeight()));

					Settings.save();
				}

				public void componentMoved(ComponentEvent event) {
					// Location coordinates come back as doubles. Converting them to int keeps the
					// stored text parseable by the Integer.parseInt calls in init.
					Settings.getProperties().setProperty("MainFrame.LastX", String.valueOf(new Double(mainFrame.getLocation().getX()).intValue()));
					Settings.getProperties().setProperty("MainFrame.LastY", String.valueOf(new Double(mainFrame.getLocation().getY()).intValue()));

					Settings.save();
				}
			}
		);

		mainFrame.setJMenuBar(menuBar);

		mainFrame.getContentPane().setLayout(new BorderLayout());

		// Restores the last size. A missing width or height, or one that cannot be parsed, falls
		// back to 800 by 580.
		if ((Settings.getProperties().getProperty("MainFrame.LastWidth") != null) && (Settings.getProperties().getProperty("MainFrame.LastHeight") != null)) {

			try {
				mainFrame.setSize(Integer.parseInt(Settings.getProperties().getProperty("MainFrame.LastWidth")), Integer.parseInt(Settings.getProperties().getProperty("MainFrame.LastHeight")));
			} catch (Exception e) {
				mainFrame.setSize(800, 580);
			}
		} else {
			mainFrame.setSize(800, 580);
		}

		// Restores the last position the same way, with 0,0 as the fallback.
		if ((Settings.getProperties().getProperty("MainFrame.LastX") != null) && (Settings.getProperties().getProperty("MainFrame.LastY") != null)) {

			try {
				mainFrame.setLocation(Integer.parseInt(Settings.getProperties().getProperty("MainFrame.LastX")), Integer.parseInt(Settings.getProperties().getProperty("MainFrame.LastY")));
			} catch (Exception e) {
				mainFrame.setLocation(0, 0);
			}
		} else {
			mainFrame.setLocation(0, 0);
		}

		jButtonBar = new JToolBar();
		jButtonBar.setFloatable(false);

		mainFrame.getContentPane().add(jButtonBar, BorderLayout.NORTH);

		unselectedButtonBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
		selectedButtonBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// One listener is shared by the toolbar buttons. It casts the event source to JButton, so
		// it must only be added to buttons.
		MouseListener buttonMouseListener = new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				JButton tmpButton = (JButton)e.getComponent();

				tmpButton.setBorder(selectedButtonBorder);
			}

			public void mouseExited(MouseEvent e) {
				JButton tmpButton = (JButton)e.getComponent();

				tmpButton.setBorder(unselectedButtonBorder);
			}
		};

		JButton btnSave = new JButton(Media.iconSave);

		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				save();
			}
		});

		btnSave.setToolTipText("Save");
		btnSave.setBorder(unselectedButtonBorder);
		btnSave.addMouseListener(buttonMouseListener);

		jButtonBar.add(btnSave);

		// Each group break in the toolbar has three parts: a standard separator, a light-grey
		// bordered separator with 10 pixels of padding on each side, and another standard
		// separator.
		jButtonBar.addSeparator();

		JToolBar.Separator separator1 = new JToolBar.Separator();

		separator1.setSeparatorSize(new Dimension(1, 10));
		separator1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(0, 10, 0, 10)));

		jButtonBar.add(separator1);

		jButtonBar.addSeparator();

		JButton btnProxySession = new JButton(Media.iconProxySessionBig);

		btnProxySession.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				addProxySession();
			}
		});

		btnProxySession.setBorder(unselectedButtonBorder);
		btnProxySession.addMouseListener(buttonMouseListener);
		btnProxySession.setToolTipText("Add a new proxy session");
		jButtonBar.add(btnProxySession);

		JButton btnScrapingSession = new JButton(Media.iconScrapingSessionLarge);

		btnScrapingSession.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				addScrapingSession();
			}
		});

		btnScrapingSession.setBorder(unselectedButtonBorder);
		btnScrapingSession.addMouseListener(buttonMouseListener);
		btnScrapingSession.setToolTipText("Add a new scraping session");
		jButtonBar.add(btnScrapingSession);

		JButton btnScript = new JButton(Media.iconScriptLarge);

		btnScript.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				addScript();
			}
		});

		btnScript.setBorder(unselectedButtonBorder);
		btnScript.addMouseListener(buttonMouseListener);
		btnScript.setToolTipText("Add a new script");
		jButtonBar.add(btnScript);

		JButton btnFolder = new JButton(Media.iconFolderLarge);

		btnFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				addFolder();
			}
		});

		btnFolder.setBorder(unselectedButtonBorder);
		btnFolder.addMouseListener(buttonMouseListener);
		btnFolder.setToolTipText("Add a new folder");
		jButtonBar.add(btnFolder);

		jButtonBar.addSeparator();

		JToolBar.Separator separator2 = new JToolBar.Separator();

		separator2.setSeparatorSize(new Dimension(1, 10));
		separator2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(0, 10, 0, 10)));

		jButtonBar.add(separator2);

		jButtonBar.addSeparator();

		// Toolbar copies of the clipboard actions. Clearing the text removes the name the action
		// supplies, leaving only the icon and tooltip.
		JButton btnCopy = new JButton(new DefaultEditorKit.CopyAction());

		btnCopy.setIcon(Media.iconCopy);
		btnCopy.setText("");
		btnCopy.setToolTipText("Copy");
		btnCopy.setBorder(unselectedButtonBorder);
		btnCopy.addMouseListener(buttonMouseListener);
		jButtonBar.add(btnCopy);

		JButton btnCut = new JButton(new DefaultEditorKit.CutAction());

		btnCut.setIcon(Media.iconCut);
		btnCut.setText("");
		btnCut.setToolTipText("Cut");
		btnCut.setBorder(unselectedButtonBorder);
		btnCut.addMouseListener(buttonMouseListener);
		jButtonBar.add(btnCut);

		JButton btnPaste = new JButton(new DefaultEditorKit.PasteAction());

		btnPaste.setIcon(Media.iconPaste);
		btnPaste.setText("");
		btnPaste.setToolTipText("Paste");
		btnPaste.setBorder(unselectedButtonBorder);
		btnPaste.addMouseListener(buttonMouseListener);
		jButtonBar.add(btnPaste);

		jButtonBar.addSeparator();

		JToolBar.Separator separator3 = new JToolBar.Separator();

		separator3.setSeparatorSize(new Dimension(1, 10));
		separator3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(0, 10, 0, 10)));

		jButtonBar.add(separator3);

		jButtonBar.addSeparator();

		JButton btnSettings = new JButton(Media.iconSettings);

		btnSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				displaySettingsFrame();
			}
		});

		btnSettings.setToolTipText("Settings");
		btnSettings.setBorder(unselectedButtonBorder);
		btnSettings.addMouseListener(buttonMouseListener);
		jButtonBar.add(btnSettings);

		JButton btnHelp = new JButton(Media.iconHelpLarge);

		btnHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				displayStartPage();
			}
		});

		btnHelp.setToolTipText("Display help");
		btnHelp.setBorder(unselectedButtonBorder);
		jButtonBar.add(btnHelp);

		// A BorderLayout keeps the status text at the left edge and the memory readout at the
		// right edge.
		jStatusBar = new JToolBar();
		jStatusBar.setFloatable(false);
		jStatusBar.setLayout(new BorderLayout());

		mainFrame.getContentPane().add(jStatusBar, BorderLayout.SOUTH);

		lblStatus = new JLabel("   ");

		jStatusBar.add(lblStatus, BorderLayout.WEST);

		lblMemoryUsage = new JLabel("  ");

		jStatusBar.add(lblMemoryUsage, BorderLayout.EAST);

		// Started before the split pane is built. It only touches lblMemoryUsage, which already
		// exists at this point.
		startMemoryUpdaterThread();

		sppMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		JScrollPane spTree = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		spTree.setMinimumSize(new Dimension((int)spTree.getMinimumSize().getWidth(), 100));
		spTree.getHorizontalScrollBar().setUnitIncrement(10);
		spTree.getVerticalScrollBar().setUnitIncrement(10);

		// The tree component comes from the controller. The request goes out without data and
		// comes back with the component stored under RENDERER.
		AppEvent ape = new AppEvent("GET_TREE_RENDERER");

		getController().handleAppEvent(ape);

		spTree.getViewport().setView((Component)ape.getData("RENDERER"));

		sppMain.setLeftComponent(spTree);

		pnlMain = new JPanel(new BorderLayout());

		pnlMain.setBackground(Color.white);

		lblTemp = new JLabel();

		lblTemp.setHorizontalAlignment(JLabel.CENTER);

		pnlMain.add(lblTemp, BorderLayout.CENTER);

		sppMain.setRightComponent(pnlMain);

		// Listens on the divider component itself, whose move events fire whenever the divider
		// changes position.
		BasicSplitPaneDivider divider = ((BasicSplitPaneUI)sppMain.getUI()).getDivider();

		divider.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				// The first move is skipped without saving. After that, any non-negative location
				// is stored under DividerLocation.
				if (!dividerSetForFirstTime) {
					dividerSetForFirstTime = true;

					return;
				}

				int dividerLocation = sppMain.getDividerLocation();

				if (dividerLocation > -1) {
					Settings.getProperties().setProperty("DividerLocation", String.valueOf(dividerLocation));

					Settings.save();
				}
			}
		});

		mainFrame.getContentPane().add(sppMain, BorderLayout.CENTER);

		mainFrame.setIconImage(Media.iconApplicationLogo.getImage());
		// The frame is shown before the divider is placed. setDividerToLastSavedLocation defers
		// its work to the event queue, after the layout that showing the frame triggers.
		mainFrame.setVisible(true);
		setDividerToLastSavedLocation();

		// General.validate's result drives the trial check. -1 means the trial has expired. 0
		// means there is nothing to report. Any other value is treated as an expiry time in
		// milliseconds and formatted as a long date.
		long val = General.validate();

		if (val == -1) {
			int result = JOptionPane.showConfirmDialog(mainFrame, "<html>Sorry, your trial license has expired."+
														"<br>To purchase screen-scraper click the \"Buy now\" link at vendor.example."+
														"<br>If you have already registered, would you like to enter your email address now?",
														"Trial Expired", JOptionPane.YES_NO_OPTION);

			if (result == JOptionPane.YES_OPTION) {
				// vl(true) exits the application if no address is entered or the validation fails.
				vl(true);
			} else {
				ControllerMain.exitApp();
			}
		} else {
			// A result of 0, or edition 0, shows no trial notice.
			if ((val == 0) || (Settings.getEdition() == 0)) {
				// do nothing
			} else {
				// The splash is removed before the modal trial notice, so it is not left on screen
				// while the dialog waits.
				if (splashScreen != null) {
					splashScreen.dispose();
				}

				DateFormat dfLongDate = DateFormat.getDateInstance(DateFormat.LONG);

				JOptionPane.showMessageDialog(mainFrame, "screen-scraper is currently running as a trial version. The version will expire on "+dfLongDate.format(new Date(val))+".\nTo register for a full version please click on the \"Buy now\" link at www.vendor.example.", "Trial Version", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		// Disposing a window that was already disposed above has no further effect.
		if (splashScreen != null) {
			splashScreen.dispose();
		}

		// The start page is fetched on the calling thread, so init returns only after that request
		// finishes or fails.
		displayStartPage(); 
	}

	/**
	 * Display the start page in the main panel
	 *
	 */
	private void displayStartPage() {
		// Clears the panel first, so either the fetched page or the fallback label ends up as its
		// only child.
		pnlMain.removeAll();

		HttpMethodBase method = null;

		try {
			// The query carries the GUID, OS name, registered address (empty when there is none),
			// edition name, version and run count. Each value is URL-encoded as UTF-8.
			String guid = General.getGUID();
			String os = System.getProperty("os.name");
			String email = General.nullToEmptyString(BScrapingSession.getLE());
			String version = (String)Settings.getProperties().getProperty("Version");
			String numTimesWorkbench = String.valueOf(Settings.getNumTimesWorkbenchHasBeenRun());
			String edition = null;

			// Editions other than 0, 1 and 2 leave edition null. URLEncoder.encode then throws,
			// and the catch shows the placeholder label instead of a page.
			if (Settings.getEdition() == 0) {
				edition = "Basic";
			} else if (Settings.getEdition() == 1) {
				edition = "Professional";
			} else if (Settings.getEdition() == 2) {
				edition = "Enterprise";
			}

			String mode = Settings.getRunModeAsString();

			//Create an instance of HttpClient.
			HttpClient client = new HttpClient();
			HostConfiguration hc = new HostConfiguration();

			URL url = null;

			// Only the host of the built URL goes into the host configuration. The path and query
			// string are set on the GetMethod separately, both taken from the same URL.
			hc.setHost((url = new URL("http://www.vendor.example/app/start_page.php?guid="+URLEncoder.encode(guid, "UTF-8")+"&os="+URLEncoder.encode(os, "UTF-8")+"&email="+URLEncoder.encode(email, "UTF-8")+"&edition="+URLEncoder.encode(edition, "UTF-8")+"&version="+URLEncoder.encode(version, "UTF-8")+"&num_times_workbench="+URLEncoder.encode(numTimesWorkbench, "UTF-8"))).getHost());

			client.setHostConfiguration(hc);

			method = new GetMethod(General.getPathForURL(url));
			method.setQueryString(General.getQueryString(url));

			// Applies any configured external proxy to the client before the request runs.
			General.setProxySettingsOnHttpClient(client, hc);

			client.executeMethod(method);

			// The response body is read as HTML, with the request URL used as the base for
			// relative links.
			InputSource is = new InputSourceImpl(new InputStreamReader(method.getResponseBodyAsStream()), url.toString());

			HtmlPanel htmlPanel = new HtmlPanel();
			UserAgentContext ucontext = new SimpleUserAgentContext();
			// LocalHtmlRendererContext sends clicked links to the system browser instead of
			// navigating inside this panel.
			HtmlRendererContext rendererContext = new LocalHtmlRendererContext(htmlPanel, ucontext);
			DocumentBuilderImpl builder = new DocumentBuilderImpl(rendererContext.getUserAgentContext(), rendererContext);

			org.w3c.dom.Document document = builder.parse(is);
			htmlPanel.setDocument(document, rendererContext);

			pnlMain.add(htmlPanel, BorderLayout.CENTER);
		} catch (Exception e) {
			// Any failure is logged and the placeholder label goes back into the panel, whether it
			// came from building the URL, running the request or parsing the page.
			log.warn("Error displaying start page: "+e.getMessage(), e);

			pnlMain.add(lblTemp, BorderLayout.CENTER);
		} finally {
			// release the connection.
			if (method != null) {
				// Releases the HTTP connection whether or not the page loaded; method is null only
				// if the failure came before the GetMethod was built.
				method.releaseConnection();
			}
		}

		// Needed after removeAll and add, so Swing lays out and repaints the new child.
		pnlMain.revalidate();
		pnlMain.repaint();
	}

	class LocalHtmlRendererContext extends SimpleHtmlRendererContext {
		public LocalHtmlRendererContext(HtmlPanel contextComponent, UserAgentContext ucontext) {
			super(contextComponent, ucontext);
		}

		public void linkClicked(HTMLElement linkNode, URL url, String target) {
			// Opens each clicked link's full URL in the system browser. The target argument is not
			// used.
			General.openURLInNativeBrowser(url.toString());
		}
	}

	/**
	 * Update the memory usage label every three seconds
	 *
	 */
	private void startMemoryUpdaterThread() {
		// Runs for the life of the application. Every 3000 ms it writes the tracker's average
		// memory usage, rounded to a whole percent; for example, 42.6 becomes "Memory usage: 43%".
		// An interrupt only cuts one sleep short, and the loop carries on.
		new Thread("Memory Updater Thread") {
			public void run() {
				for (;;) {
					lblMemoryUsage.setText("Memory usage: "+Math.round(MemoryTracker.getInstance().getAverageMemoryUsage())+"%");

					try {
						Thread.currentThread().sleep(3000);
					} catch (InterruptedException ie) {}
				}
			}
		}.start();
	}

	/**
	 * Remove the "Enter registration information" and "Purchase screen-scraper"
	 * menu items, as registration has just been validated.
	 *
	 */
	private void removeEnterRegistrationInformationMenuItem() {
		// Walks from the last item downward, so removing an item does not shift the indices still
		// to be visited. Index 0 is not visited; init puts Settings in that slot. Items are
		// matched by the exact menu text set in init.
		for (int i=mnuOptions.getItemCount()-1; i>0; i--) {
			JMenuItem tmpMenuItem = mnuOptions.getItem(i);

			if (tmpMenuItem.getText().equals("Enter registration information") || tmpMenuItem.getText().equals("Purchase screen-scraper")) {
				mnuOptions.remove(tmpMenuItem);
			}
		}
	}

	/**
	 * Set the undo manager.
	 *
	 * @param undoManager
	 */
	private void setUndoManager(UndoManager undoManager) {
		// Used by SET_UNDOMANAGER. Only the field changes, so the enabled state of both actions
		// stays as it was until the next edit, undo or redo.
		this.undoManager = undoManager;
	}

	/**
	 * Get the UndoManager
	 *
	 * @return the UndoManager
	 */
	private UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Get the global undoable edit listener
	 *
	 * @return the global undoable edit listener
	 */
	private GlobalUndoableEditListener getGlobalUndoableEditListener() {
		// Created lazily on the first request and reused after that. Every component that fetches
		// it through GET_GLOBALUNDOABLEEDITLISTENER therefore feeds the same undoManager field.
		if (globalUndoableEditListener == null) {
			globalUndoableEditListener = new GlobalUndoableEditListener();
		}

		return globalUndoableEditListener;
	}

	/**
	 * Listens for UndoableEditEvents and adds them to the UndoManager
	 *
	 * @see UndoManager
	 */
	protected class GlobalUndoableEditListener implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent e) {
			// After the edit is recorded, both actions are refreshed. Adding an edit to an
			// UndoManager discards anything that could be redone, so Undo becomes enabled and Redo
			// usually becomes disabled.
			undoManager.addEdit(e.getEdit());

			undoAction.updateUndoState();
			redoAction.updateRedoState();
		}
	}

	/**
	 * Undoes the last change.
	 *
	 * @see UndoManager
	 */
	class UndoAction extends AbstractAction {
		public UndoAction() {
			super("Undo");

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// A CannotUndoException is swallowed, and the state refresh below still runs.
				undoManager.undo();
			} catch (CannotUndoException ex) {
			}

			// Undo and redo change each other's availability, so both actions are refreshed after
			// every step.
			updateUndoState();
			redoAction.updateRedoState();
		}

		protected void updateUndoState() {
			// When an undo is possible, the menu label becomes the manager's presentation name for
			// it. With nothing to undo, the action is disabled and the label resets to "Undo".
			if (undoManager.canUndo()) {
				setEnabled(true);
				putValue(Action.NAME, undoManager.getUndoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Undo");
			}
		}
	}

	/**
	 * Redoes the last undone change.
	 *
	 * @see UndoManager
	 */
	class RedoAction extends AbstractAction {
		public RedoAction() {
			super("Redo");

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// A CannotRedoException is swallowed, and both actions are still refreshed
				// afterwards.
				undoManager.redo();
			} catch (CannotRedoException ex) {
			}

			updateRedoState();
			undoAction.updateUndoState();
		}

		protected void updateRedoState() {
			// Mirrors updateUndoState. The label becomes the manager's redo presentation name, or
			// "Redo" with the action disabled when nothing can be redone.
			if (undoManager.canRedo()) {
				setEnabled(true);
				putValue(Action.NAME, undoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Redo");
			}
		}
	}

	/**
	 * Check for updates to screen-scraper
	 */
	private void checkForUpdates() {
		// The check runs on its own thread, so the event thread stays free. CHECK_FOR_UPDATES
		// matches no branch in handleAppEvent and is forwarded to the controller. Exceptions are
		// only logged.
		new Thread("Update Checker Thread") {
			public void run() {
				try {
					AppEvent ape = new AppEvent("CHECK_FOR_UPDATES");

					handleAppEvent(ape);
				} catch (Exception e) {
					log.error("An unexpected error occurred. The error was: "+e.getMessage(), e);
				}
			}
		}.start();
	}

	/**
	 * Prompt for an email address and validate the registration with it
	 *
	 * @param exitOnFailure if this method should exit the application on failure
	 */
	public void vl(boolean exitOnFailure) {
		// A cancelled prompt returns null, and an empty entry is treated the same way. Both exit
		// when exitOnFailure is true and otherwise just return.
		String emailAddress = JOptionPane.showInputDialog(mainFrame, "Please enter the email address you used to register screen-scraper: ", "Email address", JOptionPane.PLAIN_MESSAGE);

		if ((emailAddress == null) || (emailAddress.length() <= 0)) {
			if (exitOnFailure) {
				ControllerMain.exitApp();
			}

			return;
		}

		// General.valEA's result picks between the valid and invalid messages. Only success
		// removes the registration menu items.
		if (General.valEA(emailAddress)) {
			JOptionPane.showMessageDialog(mainFrame, "Your registration is valid.", "Registration Valid", JOptionPane.DEFAULT_OPTION);

			removeEnterRegistrationInformationMenuItem();
		} else {
			JOptionPane.showMessageDialog(mainFrame, "Sorry, your registration is invalid. If you are not connected to the Internet please do so and try again.", "Registration Invalid", JOptionPane.ERROR_MESSAGE);

			if (exitOnFailure) {
				ControllerMain.exitApp();
			}
		}
	}

	/**
	 * Lets the user pick an XML file and asks the controller to import it into the given folder,
	 * which may be null; the File menu passes null.
	 */
	private void importScrapingSessionOrScript(Folder folder) {
		File selectedFile = null;

		// On Mac the AWT FileDialog is used. Elsewhere a JFileChooser is used, limited to the XML
		// filter with the accept-all filter turned off. Both start in the last directory chosen.
		if (General.isPlatformMac()) {
			FileDialog dialog = new FileDialog(mainFrame, "Select Scraping Session or Script", FileDialog.LOAD);
			dialog.setDirectory(General.getLastSelectedDirectory().getPath());
			dialog.setFilenameFilter(new XMLFilenameFilter());
			dialog.show();

			// getFile returns null when the dialog is cancelled. selectedFile then stays null and
			// the import is skipped.
			if (dialog.getFile() != null) {
				selectedFile = new File(dialog.getDirectory(), dialog.getFile());
			}
		} else {
			JFileChooser fileChooser = new JFileChooser(General.getLastSelectedDirectory());

			fileChooser.resetChoosableFileFilters();
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new XMLFilenameFilter());

			int returnVal = fileChooser.showOpenDialog(mainFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
			}
		}

		if (selectedFile != null) {
			// One AppEvent is reused for three messages in order: busy cursor, the import with its
			// file and folder, then default cursor. The data set for the import is still on the
			// event when the cursor message goes out.
			AppEvent ape = new AppEvent("SHOW_BUSY_CURSOR");

			handleAppEvent(ape);

			ape.setMessage("IMPORT_SCRAPING_SESSION_OR_SCRIPT");

			// Remembers the chosen directory, so the next file dialog opens there.
			General.setLastSelectedDirectory(new File(selectedFile.getParent()));

			ape.setData("FILE_TO_LOAD", selectedFile);
			ape.setData("FOLDER", folder);

			handleAppEvent(ape);

			ape.setMessage("SHOW_DEFAULT_CURSOR");

			handleAppEvent(ape);
		}
	}

	/**
	 * Follows the same flow as importScrapingSessionOrScript but sends no FOLDER entry.
	 */
	private void importScrapingSession() {
		File selectedFile = null;

		if (General.isPlatformMac()) {
			FileDialog dialog = new FileDialog(mainFrame, "Select Scraping Session or Script", FileDialog.LOAD);
			dialog.setDirectory(General.getLastSelectedDirectory().getPath());
			dialog.setFilenameFilter(new XMLFilenameFilter());
			dialog.show();

			if (dialog.getFile() != null) {
				selectedFile = new File(dialog.getDirectory(), dialog.getFile());
			}
		} else {
			JFileChooser fileChooser = new JFileChooser(General.getLastSelectedDirectory());

			fileChooser.resetChoosableFileFilters();
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new XMLFilenameFilter());

			int returnVal = fileChooser.showOpenDialog(mainFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
			}
		}

		if (selectedFile != null) {
			AppEvent ape = new AppEvent("SHOW_BUSY_CURSOR");

			handleAppEvent(ape);

			ape.setMessage("IMPORT_SCRAPING_SESSION_OR_SCRIPT");

			General.setLastSelectedDirectory(new File(selectedFile.getParent()));

			ape.setData("FILE_TO_LOAD", selectedFile);

			handleAppEvent(ape);

			ape.setMessage("SHOW_DEFAULT_CURSOR");

			handleAppEvent(ape);
		}
	}

	/**
	 * Select a script to import
	 *
	 */
	private void importScript() {
		File selectedFile = null;

		if (General.isPlatformMac()) {
			FileDialog dialog = new FileDialog(mainFrame, "Select Scraping Session or Script", FileDialog.LOAD);
			dialog.setDirectory(General.getLastSelectedDirectory().getPath());
			dialog.setFilenameFilter(new XMLFilenameFilter());
			dialog.show();

			if (dialog.getFile() != null) {
				selectedFile = new File(dialog.getDirectory(), dialog.getFile());
			}
		} else {
			JFileChooser fileChooser = new JFileChooser(General.getLastSelectedDirectory());

			fileChooser.resetChoosableFileFilters();
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new XMLFilenameFilter());

			int returnVal = fileChooser.showOpenDialog(mainFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
			}
		}

		if (selectedFile != null) {
			AppEvent ape = new AppEvent("SHOW_BUSY_CURSOR");

			handleAppEvent(ape);

			// Differs from the other import methods only in sending IMPORT_SCRIPT as the message.
			ape.setMessage("IMPORT_SCRIPT");

			General.setLastSelectedDirectory(new File(selectedFile.getParent()));

			ape.setData("FILE_TO_LOAD", selectedFile);

			handleAppEvent(ape);

			ape.setMessage("SHOW_DEFAULT_CURSOR");

			handleAppEvent(ape);
		}
	}

	/**
	 * Display the settings frame
	 */
	public void displaySettingsFrame() {
		// Built on first use and reused after that. show is called only while the frame is hidden,
		// so a repeated request does not reshow a frame that is already open.
		if (settingsFrame == null) {
			settingsFrame = new SettingsFrame();
		}

		if (!settingsFrame.isVisible()) {
			settingsFrame.show();
		}
	}

	/**
	 * Display the editor for the regular expressions
	 */
	private void displayRegularExpressionsEditor() {
		// Uses the same build-once, show-when-hidden pattern as displaySettingsFrame.
		if (regularExpressionsEditor == null) {
			regularExpressionsEditor = new RegularExpressionsEditor();
		}

		if (!regularExpressionsEditor.isVisible()) {
			regularExpressionsEditor.show();
		}
	}

	/**
	 * Cancel downloading of the update file.
	 *
	 */
	private void cancelUpdateDownload() {
		// Sent when the progress dialog's Cancel button is pressed. No branch in handleAppEvent
		// matches it, so it goes to the controller.
		AppEvent ape = new AppEvent("CANCEL_UPDATE_DOWNLOAD");

		handleAppEvent(ape);
	}

	/**
	 * Initialize the update download progress tracker and display it.
	 *
	 * @param fileSize the size of the file to download
	 */
	private void initializeAndDisplayUpdateProgressTracker(int fileSize) {
		// The tracker is built once and reused for later downloads.
		if (updateProgressTracker == null) {
			updateProgressTracker = new UpdateProgressTracker();
		}

		// The bar's maximum is the file size plus 100; for example, a FILE_SIZE of 5000 gives
		// 5100. destroy later fills the bar to that maximum.
		updateProgressTracker.initialize(fileSize+100);
	}

	/**
	 * Destroy update progress tracker.
	 */
	private void destroyUpdateProgressTracker() {
		// Does nothing when no tracker was ever created.
		if (updateProgressTracker != null) {
			updateProgressTracker.destroy();
		}
	}

	/**
	 * Displays a dialog box that confirms the user wants to overwrite
	 * the scraping session they are importing over.
	 */
	private class ScrapingSessionImportConfirm extends JDialog implements FieldToComponentMapper {
		private JPanel pnlMain = null;              // panel used to hold the dialog's components
		private JLabel lblMessage = null;           // message to tell the user what's what
		private JButton btnYes = null;
		private JButton btnYesToAll = null;
		private JButton btnNo = null;
		/**
		 * Null until a button is pressed, then "Yes", "Yes To All" or "No", matching the button
		 * labels. The buttons only record the choice; they do not close the dialog.
		 */
		private String selectedOption = null;

		/**
		 * Create a new import confirmation dialog
		 */
		public ScrapingSessionImportConfirm(String message) {
			setSize(new Dimension(300, 125));
			setResizable(false);

			lblMessage = new JLabel(message, SwingConstants.CENTER);

			btnYes = new JButton("Yes");

			btnYes.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						setSelectedOption("Yes");
					}
				}
			);

			btnYesToAll = new JButton("Yes To All");

			btnYesToAll.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						setSelectedOption("Yes To All");
					}
				}
			);

			btnNo = new JButton("No");

			btnNo.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						setSelectedOption("No");
					}
				}
			);

			pnlMain = new JPanel();
			getContentPane().add(pnlMain, BorderLayout.CENTER);

			try {
				// Layout is left to ALE.brew. It receives the layout file path, the name given
				// here, this dialog as the FieldToComponentMapper, and the panel to fill. A
				// failure is only logged.
				ALE.brew(Settings.getALEFilePath(), "ScrapingSessionImportConfirmDialog", this, pnlMain);
			} catch (Exception e) {
				log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
			}
		}

		/**
		 * Get the selected option
		 *
		 * @return the selected option
		 */
		public String getSelectedOption() {
			return selectedOption;
		}

		/**
		 * Set the selected option
		 *
		 * @param selectedOption the selected option
		 */
		public void setSelectedOption(String selectedOption) {
			this.selectedOption = selectedOption;
		}

		/**
		 * Reads the reflected field on this dialog and casts its value to Component, so any field
		 * requested must hold a Component.
		 */
		public Component mapToComponent(Field f) throws Exception {
			return (Component)f.get(this);
		}
	}

	/**
	 * Frame used for keeping track of when update files have finished
	 * downloading.
	 */
	private class UpdateProgressTracker extends JDialog implements FieldToComponentMapper {
		private JLabel lblStatus = null;
		private JProgressBar progressBar = null;
		private static final int DEFAULT_PROGRESSBAR_INCREMENT = 10;
		private javax.swing.Timer timer = null;
		private TimerListener timerListener = null;
		private JButton btnCancel = null;
		/**
		 * Progress reported through incrementProgressBar. initialize resets it to -1, and the
		 * timer copies it into the bar.
		 */
		private int loadingValue = -1;
		private JPanel pnlMain = null;

		/**
		 * Create a new update progress tracker.
		 */
		public UpdateProgressTracker() {
			setSize(new Dimension(300, 125));
			setResizable(false);

			lblStatus = new JLabel("", SwingConstants.CENTER);

			progressBar = new JProgressBar();

			progressBar.setMinimum(0);
			progressBar.setBorderPainted(true);
			progressBar.setString(" ");
			progressBar.setStringPainted(true);

			btnCancel = new JButton("Cancel");

			btnCancel.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						cancelUpdateDownload();
					}
				}
			);

			pnlMain = new JPanel();
			getContentPane().add(pnlMain, BorderLayout.CENTER);

			try {
				ALE.brew(Settings.getALEFilePath(), "UpdateProgressTracker", this, pnlMain);
			} catch (Exception e) {
				log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
			}
		}

		/**
		 *  Each time the timer fires, the progress bar is advanced
		 *  to the current loading value.
		 */
		class TimerListener implements ActionListener {
			public void actionPerformed(ActionEvent evt) {
				// Only moves the bar forward. A pending value at or below the bar's current value
				// is ignored.
				if (loadingValue > progressBar.getValue()) {
					progressBar.setValue(loadingValue);
				}
			}
		}

		/**
		 * Initialize tracker labels and display window
		 * @param maximumValue the maximum value of the progress bar
		 */
		public void initialize(int maximumValue) {
			progressBar.setMaximum(maximumValue);
			setStatus("Downloading...");

			timerListener = new TimerListener();
			// A Swing timer that fires every 100 ms on the event thread. The bar is updated at
			// most ten times a second, however often increments arrive.
			timer = new javax.swing.Timer(100, timerListener);
			timer.start();

			// Resets the bar and the pending value, so a reused tracker starts a new download from
			// zero.
			progressBar.setValue(0);

			loadingValue = -1;

			// Positions the dialog using General.getCenteredPoint for the main frame, shifted by
			// half the frame's size less half the dialog's size.
			setLocation((int)General.getCenteredPoint(getRenderer()).getX()+getRenderer().getWidth()/2-getWidth()/2, (int)General.getCenteredPoint(getRenderer()).getY()+getRenderer().getHeight()/2-getHeight()/2);

			// The dialog is created without modality, so this call returns at once and the
			// download can report progress while it is shown.
			setVisible(true);
		}

		/**
		 * Hide update tracker and stop timer thread
		 */
		public void destroy() {
			// Stops and drops the timer so it fires no more, fills the bar to its maximum, then
			// hides the dialog. A later initialize creates a fresh timer.
			if (timer != null) {
				timer.stop();
			}

			if (timerListener != null) {
				timer.removeActionListener(timerListener);

				timerListener = null;
			}

			timer = null;

			progressBar.setValue(progressBar.getMaximum());

			setVisible(false);
		}

		/**
		 * Increment the progress bar by a certain value
		 *
		 * @param incrementAmount the amount to increase progress bar by
		 */
		public void incrementProgressBar(int incrementAmount) {
			// Adds to the pending value, which the bar picks up on the next timer tick. For
			// example, starting from the reset value of -1, increments of 10 and 20 give 29.
			loadingValue += incrementAmount;
		}

		/**
		 * Set the status message
		 *
		 * @param status the status message
		 */
		public void setStatus(String status) {
			lblStatus.setText(status);
		}

		public Component mapToComponent(Field f) throws Exception {
			return (Component)f.get(this);
		}
	}

	/**
	 * Displays script error information
	 */
	private class ScriptErrorDialog extends JDialog implements FieldToComponentMapper {
		JPanel pnlMain = null;
		JLabel lblScriptError = null;
		JScrollPane spMessage = null;
		JTextArea txtMessage = null;
		JButton btnOK = null;

		/**
		 * Create a new ScriptErrorDialog
		 *
		 * @param scriptException the script exception to display
		 * @param frame           the parent frame of the dialog
		 */
		public ScriptErrorDialog(ScriptException scriptException, Frame frame) {
			// The dialog is not modal and is owned by the given frame.
			super(frame, "Script Error", false);

			pnlMain = new JPanel();

			pnlMain.setBackground(Color.white);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(pnlMain, BorderLayout.CENTER);

			lblScriptError = new JLabel("An error has occurred while running a script: ");

			txtMessage = new JTextArea(30, 80);

			txtMessage.setEditable(false);
			txtMessage.setLineWrap(false);
			txtMessage.setBorder(BorderFactory.createLineBorder(Color.black));
			// Shows the script name, then the message after a blank line. Wrapping is off, so long
			// lines scroll horizontally in the scroll pane.
			txtMessage.setText("Script: "+scriptException.getScriptName()+"\n\nError Message: \n\n"+scriptException.getMessage());

			spMessage = new JScrollPane(txtMessage, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			spMessage.getHorizontalScrollBar().setUnitIncrement(10);
			spMessage.getVerticalScrollBar().setUnitIncrement(10);

			btnOK = new JButton("OK");

			btnOK.addMouseListener(
				new MouseAdapter() {
					public void mouseClicked(MouseEvent event) {
						// hide followed by dispose closes the dialog and releases its native
						// window resources.
						hide();
						dispose();
					}
				}
			);

			try {
				ALE.brew(Settings.getALEFilePath(), "ErrorDialog", this, pnlMain);
			} catch (Exception e) {
				log.error("An error occurred while laying out the optional items dialog. The error was: "+e.getMessage());
			}
		}

		public Component mapToComponent(Field f) throws Exception {
			return (Component)f.get(this);
		}
	}

	/**
	 * Display the script error dialog
	 *
	 * @param scriptException the ScriptException that occurred
	 */
	private void displayScriptErrorDialog(ScriptException scriptException, Frame frame) {
		// pack sizes the dialog around the 30-row by 80-column text area before resizing is
		// allowed.
		ScriptErrorDialog dialog = new ScriptErrorDialog(scriptException, frame);

		dialog.pack();
		dialog.setResizable(true);
		dialog.show();
	}

	/**
	 * Prompt the user to save the scraping session being worked on.
	 *
	 * @return true if the exit should be aborted, else false
	 */
	private boolean promptForSave() {
		// ********************** MODAL = TRUE *************************** //
		if (General.validate() == -1) {
			return false; // expired trial requires no save
		}

		String message = "Would you like to save before exiting?";

		// Built on each call with Yes, No and Cancel. Their values 0, 1 and 2 are the responses
		// checked below.
		optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION);

		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();

				// Hides the dialog once the pane's value changes while the dialog is shown. A new
				// value of -1 is ignored, so the dialog stays up until a button is chosen.
				if (saveDialog.isVisible() && (e.getSource() == optionPane) && prop.equals(JOptionPane.VALUE_PROPERTY)) {
					if ((e.getNewValue() != null) && (((Integer)e.getNewValue()).intValue() == -1)) {
						return;
					}

					saveDialog.setVisible(false);
				}
			}
		});

		// Modal, so setVisible below blocks until the listener hides the dialog.
		// DO_NOTHING_ON_CLOSE means the title-bar close button does not dismiss it.
		saveDialog = new JDialog(General.getFrame(pnlMain), "Save?", true);

		saveDialog.setContentPane(optionPane);

		saveDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		saveDialog.pack();

		saveDialog.setLocation((int)General.getCenteredPoint(getRenderer()).getX()+getRenderer().getWidth()/2-saveDialog.getWidth()/2, (int)General.getCenteredPoint(getRenderer()).getY()+getRenderer().getHeight()/2-saveDialog.getHeight()/2);
		saveDialog.setVisible(true);

		// Read after the blocking call returns. For example, pressing No gives 1, which matches
		// neither branch below, so the method returns false and exit goes ahead without saving.
		int response = ((Integer)optionPane.getValue()).intValue();

		// Cancel (2) aborts the exit. Yes (0) saves through the controller and aborts only when
		// the reply sets DATABASE_CONNECTION_LOST to true.
		if (response == 2) {
			return true; // user wants to cancel exit
		} else { // user wants to exit, saving first if requested
			if (response == 0) {
				AppEvent ape = new AppEvent("SAVE");

				getController().handleAppEvent(ape);

				if ((ape.getData("DATABASE_CONNECTION_LOST") != null) && ((Boolean)ape.getData("DATABASE_CONNECTION_LOST")).booleanValue()) {
					return true; // database connection lost, so cancel exit
				}
			}
		}

		return false;
	}

	/**
	 * Handles adding a new proxy session
	 *
	 */
	private void addProxySession() {
		AppEvent ape = new AppEvent("ADD_NEW_HTTPSESSION");

		getController().handleAppEvent(ape);

		// The message blanks itself after 10 seconds unless another status message replaces it
		// first.
		setStatusBarText("Proxy session added", true);
	}

	/**
	 * Handles adding a new scraping session
	 *
	 */
	private void addScrapingSession() {
		AppEvent ape = new AppEvent("ADD_NEW_SCRAPINGSESSION");

		getController().handleAppEvent(ape);

		setStatusBarText("Scraping session added", true);
	}

	/**
	 * Handles adding a new script
	 *
	 */
	private void addScript() {
		// The busy cursor is set now, and the add runs later on the event queue, so the cursor
		// change can be painted before the work starts. The cursor reset and status message follow
		// the add.
		General.showBusyCursor(menuBar);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AppEvent ape = new AppEvent("ADD_NEW_SCRIPT");

				getController().handleAppEvent(ape);

				General.showDefaultCursor(menuBar);

				setStatusBarText("Script added", true);
			}
		});
	}

	/**
	 * Handles adding a new folder
	 *
	 */
	private void addFolder() {
		AppEvent ape = new AppEvent("ADD_NEW_FOLDER");

		getController().handleAppEvent(ape);

		setStatusBarText("Folder added", true);
	}

	/**
	 * Saves the database
	 */
	private void save() {
		AppEvent ape = new AppEvent("SAVE");

		getController().handleAppEvent(ape);

		setStatusBarText("Save completed", true);
	}

	/**
	 * Backs up the database
	 */
	private void backupDatabase() {
		AppEvent ape = new AppEvent("BACKUP_DATABASE");

		getController().handleAppEvent(ape);

		// Reports the folder the controller wrote into the event's DATABASE_BACKUP_FOLDER entry.
		JOptionPane.showMessageDialog(pnlMain.getParent(), "Database backed up to: "+ape.getData("DATABASE_BACKUP_FOLDER"), "Database backed up", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Set the text within the status bar
	 *
	 * @param message the message to set the status bar
	 * @param blankAutomatically if the status bar should be blanked after 10 seconds
	 */
	private void setStatusBarText(String message, boolean blankAutomatically) {
		// A null message is ignored: the label keeps its text and the counter is not raised.
		if (message == null) {
			return;
		}

		lblStatus.setText(message);
		// The counter is raised before the blanker is created, so the new blanker captures the new
		// value and any older blanker sees a mismatch.
		statusBarGeneration++;

		if (blankAutomatically) {
			new StatusBarBlanker().start();
		}
	}

	/**
	 * After 10 seconds, this thread blanks the status bar
	 */
	class StatusBarBlanker extends Thread {
		/**
		 * Captured when the blanker is constructed. Example: message A at 0 s sets the count to 1;
		 * message B at 4 s sets it to 2. At 10 s the first blanker sees 1 ≠ 2 and leaves B. At 14
		 * s the second blanker blanks the bar.
		 */
		private final int generation = statusBarGeneration;

		public void run() {
			try {
				sleep(10000);

				if (generation == statusBarGeneration) {
					lblStatus.setText(" ");
				}
			} catch (InterruptedException ie) {
				// An interrupt is handled the same way as a full sleep, with the same generation
				// check.
				if (generation == statusBarGeneration) {
					lblStatus.setText(" ");
				}
			}
		}
	}

	/**
	 * Notifies user that screen-scraper cannot write to specified file
	 *
	 * @param files a comma-delimited list of files that cannot be written to
	 */
	public static void notifyOfWriteFileError(String files) {
		// Static, so it works before init. The comma-separated list becomes one HTML line per
		// file; for example, "a.txt,b.txt" shows a.txt and b.txt on separate lines.
		JOptionPane.showMessageDialog(mainFrame, "<html>In order for screen-scraper to function properly, please ensure you have"+
						"<br>write access to the folder in which screen-scraper is installed, as well"+
						"<br>as all of its sub-folders."+
						"<br><br>For example, I found that you don't have write access to the following file(s):"+
						"<br>"+files.replaceAll(",", "<br>"),
						"Write Access Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Notifies user of corrupt database and prompt to read instructions on how to remedy.
	 */
	public static void notifyOfCorruptDatabase() {
		String databaseCorruptedFAQ = "http://community.vendor.example/faq/CorruptedDatabase";

		int result = JOptionPane.showConfirmDialog(mainFrame, "<html>Sorry, screen-scraper is unable to connect to its internal database."+
											"<br>Would you like to view instructions in your browser on how to remedy this?",
											"Database Corrupted", JOptionPane.YES_NO_OPTION);

		// Only Yes tries to open the page in the default browser. If browse throws, the URL is
		// shown in a message instead.
		if (result == JOptionPane.YES_OPTION) {
			try {
				Desktop.getDesktop().browse(new URI(databaseCorruptedFAQ));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(mainFrame, "<html>Sorry, screen-scraper couldn't open the URL in your browser. Please go to this URL:<br>"+databaseCorruptedFAQ, "Couldn't open URL", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Notifies user of version 4 of screen-scraper, and provides
	 * information on how to upgrade.
	 */
	private void notifyOfVersion4() {
		Object[] options = {"Yes", "No"};

		int result = JOptionPane.showOptionDialog(mainFrame, "Version 4.0 of screen-scraper is now available.\r\n Would you like to see information on upgrading?", "Tutorials", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

		// Same pattern: Yes opens the page in the browser, with the URL shown in a message if
		// browse fails.
		if (result == JOptionPane.YES_OPTION) {
			String version4URL = "http://community.vendorsite.example/faq/Version4";

			try {
				Desktop.getDesktop().browse(new URI(version4URL));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(mainFrame, "<html>Sorry, screen-scraper couldn't open the URL in your browser. Please go to this URL:<br>"+version4URL, "Couldn't open URL", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Inform user of tutorials for screen-scraper
	 */
	private void askAboutViewingTutorial() {
		// Asked only while Settings reports that the user still wants tutorials.
		if (Settings.doesUserWantToViewTutorials()) {
			Object[] options = {"Yes", "No", "Don't show this message again"};

			int result = JOptionPane.showOptionDialog(mainFrame, "It appears as though this is one of the first times you've run screen-scraper.\r\nWe highly recommend going through our first few tutorials to learn the basics of screen-scraper.\r\nWould you like to be taken to the tutorials now?", "Tutorials", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

			if (result == JOptionPane.YES_OPTION) {
				String tutorialsURL = "http://community.vendor.example/Tutorials_Menu";

				try {
					Desktop.getDesktop().browse(new URI(tutorialsURL));
				} catch (Exception e) {
					JOptionPane.showMessageDialog(mainFrame, "<html>Sorry, screen-scraper couldn't open the URL in your browser. Please go to this URL:<br>"+tutorialsURL, "Couldn't open URL", JOptionPane.ERROR_MESSAGE);
				}
			} else if (result == 2) {
				Settings.userDoesNotWantToViewTutorials();
			}
		}
	}

	/**
	 * Set the divider's location at the last place the user saved
	 *
	 */
	private void setDividerToLastSavedLocation() {
		// put this on the event thread so it runs after pending events.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					// Without a saved value, the divider starts 250 pixels from the left edge.
					if (Settings.getProperties().getProperty("DividerLocation") != null) {
						int dividerLocation = Integer.parseInt(Settings.getProperties().getProperty("DividerLocation"));

						sppMain.setDividerLocation(dividerLocation);
					} else {
						sppMain.setDividerLocation(250);
					}
				}
			}
		);
	}

	/**
	 * Sets the main frame to have focus
	 */
	private void mainFrameRequestFocus() {
		// FocusRequester extends Thread but is handed to invokeLater. Its run therefore executes
		// on the event thread as a plain Runnable, and no new thread is started.
		SwingUtilities.invokeLater(new FocusRequester());
	}

	/**
	 * This class is used to request focus on the main frame.
	 */
	class FocusRequester extends Thread {
		public FocusRequester() {}

		public void run() {
			// Switching always-on-top on and then off raises the frame above other windows without
			// leaving it pinned. The remaining calls make it visible, frontmost and focusable
			// before requesting focus.
			mainFrame.setAlwaysOnTop(true);
			mainFrame.setAlwaysOnTop(false);
			mainFrame.setVisible(true);
			mainFrame.toFront();
			mainFrame.setFocusable(true);
			mainFrame.setFocusableWindowState(true);
			mainFrame.requestFocus();
		}
	}

	/**
	 * If this is run on Mac OS X, it adds a couple listeners and sets a few
	 * values that make it behave better on Mac.
	 */
	private void doMacSpecificStuff() {
		if (!General.isPlatformMac()) {
			return; // this code only runs on Mac OS X
		}

		// Installs handlers so the application menu's About, Quit and Preferences items reach this
		// window's own dialogs and save prompt.
		Desktop desktop = Desktop.getDesktop();

		desktop.setAboutHandler(
			new AboutHandler() {
				public void handleAbout(AboutEvent e) {
					AboutScreen aboutScreen = new AboutScreen();
					aboutScreen.setVisible(true);
				}
			}
		);

		desktop.setQuitHandler(
			new QuitHandler() {
				public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
					// The quit is cancelled here; exitApp ends the program itself.
					response.cancelQuit();

					// Uses the same rule as the close button: true keeps the application running;
					// false exits and disposes the frame.
					if (promptForSave()) {
						return;
					} else {
						ControllerMain.exitApp();
						mainFrame.dispose();
					}
				}
			}
		);

		desktop.setPreferencesHandler(
			new PreferencesHandler() {
				public void handlePreferences(PreferencesEvent e) {
					displaySettingsFrame(); // handler for preferences item
				}
			}
		);
	}

	/**
	 * Creates the comparison dialog box when constructed.
	 */
	class ScrapeableFileHTTPTransactionComparerLauncher extends Thread {
		public ScrapeableFileHTTPTransactionComparerLauncher(ScrapeableFile scrapeableFile, HTTPTransaction httpTransaction) {
			// The comparer is built inside the constructor, so it is created on whichever thread
			// constructs the launcher. Running the launcher later executes the inherited
			// Thread.run.
			new ScrapeableFileHTTPTransactionComparer(scrapeableFile, httpTransaction);
		}
	}

	/**
	 * Sets component that has focus, so that if the user searches,
	 * the correct component will be found and searched.
	 *
	 * @param textComponent the text component that currently has focus
	 */
	public void setTextComponentToSearch(JTextComponent textComponent) {
		// only update the find dialog while it is visible
		if ((findDialog != null) && findDialog.isVisible()) {
			findDialog.setTextComponent(textComponent);
		}
	}

	/**
	 * Messages are compared in turn. Many requests are answered by writing into the event's data,
	 * for example MAIN_FRAME, REPLACE_OBJECT, DOWNLOAD_UPDATE and RESPONSE, which the sender reads
	 * after the call returns. Any message not matched here is forwarded to the controller.
	 */
	public void handleAppEvent(AppEvent ape) {
		if (ape.getMessage().equals("LOAD_HTTPSESSION")) {
			// Proxy sessions need both the panel and a non-null pane. The other LOAD_ branches
			// check only the panel.
			if ((pnlMain == null) || (ape.getData("HTTPSESSION_PANE") == null)) {
				return;
			}

			pnlMain.removeAll();
			pnlMain.add((Component)ape.getData("HTTPSESSION_PANE"));
			pnlMain.revalidate();
			pnlMain.repaint();
		} else if (ape.getMessage().equals("LOAD_SCRAPINGSESSION")) {
			if (pnlMain == null) {
				return;
			}

			pnlMain.removeAll();
			pnlMain.add((Component)ape.getData("SCRAPINGSESSION_PANE"));
			pnlMain.revalidate();
			pnlMain.repaint();
		} else if (ape.getMessage().equals("SET_DIVIDER_TO_LAST_SAVED_LOCATION")) {
			setDividerToLastSavedLocation();
		} else if (ape.getMessage().equals("LOAD_SCRAPEABLEFILE")) {
			if (pnlMain == null) {
				return;
			}

			pnlMain.removeAll();
			pnlMain.add((Component)ape.getData("SCRAPEABLEFILE_PANE"));
			pnlMain.revalidate();
			pnlMain.repaint();
		} else if (ape.getMessage().equals("LOAD_SCRIPT")) {
			if (pnlMain == null) {
				return;
			}

			pnlMain.removeAll();
			pnlMain.add((Component)ape.getData("SCRIPT_PANE"));
			pnlMain.repaint();
			pnlMain.revalidate();
		} else if (ape.getMessage().equals("VERIFY_STOP_PROXY_SERVER")) {
			// The reply is TRUE only for Yes. No, or closing the dialog, gives FALSE.
			ape.setData("PROXY_SERVER_SHOULD_BE_STOPPED", (JOptionPane.showConfirmDialog(pnlMain.getParent(), "This action will stop the proxy server.  Are you sure you'd like to proceed?", "Proceed?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)?Boolean.TRUE:Boolean.FALSE);
		} else if (ape.getMessage().equals("GET_MAIN_FRAME")) {
			ape.setData("MAIN_FRAME", mainFrame);
		} else if (ape.getMessage().equals("REVALIDATE_MAIN_FRAME")) {
			// Repaints the frame and revalidates the split pane and toolbar, so their layout is
			// recomputed after outside changes.
			mainFrame.repaint();
			sppMain.revalidate();
			jButtonBar.revalidate();
		} else if (ape.getMessage().equals("DISPLAY_TEMP_LABEL")) {
			pnlMain.removeAll();
			pnlMain.add(lblTemp, BorderLayout.CENTER);
			pnlMain.revalidate();
			pnlMain.repaint();
		} else if (ape.getMessage().equals("IMPORT_FAILED")) {
			String message = null;

			// A MESSAGE entry replaces the default import error text.
			if (ape.getData("MESSAGE") != null) {
				message = (String)ape.getData("MESSAGE");
			} else {
				message = "Sorry, the import failed. This could be because the file is corrupted or because it corresponds to a higher version of screen-scraper.";
			}

			JOptionPane.showMessageDialog(mainFrame, message, "Import Error", JOptionPane.ERROR_MESSAGE);
		} else if (ape.getMessage().equals("EXPORT_FAILED")) {
			String message = null;

			if (ape.getData("MESSAGE") != null) {
				message = (String)ape.getData("MESSAGE");
			} else {
				message = "Sorry, the export failed. This is most likely because the default character set you've selected under the \"Settings\" dialog box is invalid.";
			}

			JOptionPane.showMessageDialog(mainFrame, message, "Export Failed", JOptionPane.ERROR_MESSAGE);
		} else if (ape.getMessage().equals("PROMPT_REPLACE_OBJECT")) {
			java.util.ArrayList options = new java.util.ArrayList();

			// When IS_SINGLE_OBJECT is true, only Yes and No are offered; otherwise Yes to All and
			// Cancel are added.
			if ((ape.getData("IS_SINGLE_OBJECT") != null) && ((Boolean)ape.getData("IS_SINGLE_OBJECT")).booleanValue()) {
				options.add("Yes");
				options.add("No");
			} else {
				options.add("Yes");
				options.add("No");
				options.add("Yes to All");
				options.add("Cancel");
			}

			// The reply is the chosen index. For several objects, Yes is 0, No is 1, Yes to All is
			// 2 and Cancel is 3; closing the dialog gives -1. A single object offers only indices
			// 0 and 1.
			ape.setData("REPLACE_OBJECT", new Integer(JOptionPane.showOptionDialog(pnlMain.getParent(), "A "+ape.getData("OBJECT_TYPE")+" with the name "+ape.getData("OBJECT_NAME")+" already exists. Would you like to replace it?", "Replace?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options.toArray(), (String)options.get(0))));
		} else if (ape.getMessage().equals("DISPLAY_SCRIPT_ERROR")) {
			displayScriptErrorDialog((ScriptException)ape.getData("SCRIPTEXCEPTION"), mainFrame);
		} else if (ape.getMessage().equals("CHECK_FOR_UPDATES_FAILED")) {
			// Each failure or completion message closes the progress tracker before showing its
			// dialog.
			destroyUpdateProgressTracker();
			JOptionPane.showMessageDialog(mainFrame, "An error occurred while checking for updates.\nPlease ensure the following before trying again:\n- you are connected to the Internet\n- your external proxy settings are correct\n- you have write permission to the directory where screen-scraper is installed", "Check For Updates Failed", JOptionPane.ERROR_MESSAGE);
		} else if (ape.getMessage().equals("NO_UPDATES_EXIST")) {
			// The hint about unstable versions appears only when the property is exactly "false".
			// A missing property or any other value gets the short message.
			if ("false".equals(Settings.getProperties().getProperty("DownloadUnstableUpdates"))) {
				JOptionPane.showMessageDialog(mainFrame, "<html>There are no updates to screen-scraper at this time."+
								"<br><br>If you would like to update to an unstable version of screen-scraper,"+
								"<br>open the \"Settings\" dialog box (click the wrench icon), then check the"+
								"<br>box that reads, \"Allow upgrading to unstable versions.\"",
								"No Updates", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(mainFrame, "<html>There are no updates to screen-scraper at this time.",
								"No Updates", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (ape.getMessage().equals("PROMPT_FOR_UPDATE_DOWNLOAD")) {
			// The update is refused with DOWNLOAD_UPDATE set to FALSE when the server is running
			// or a command-line instance is open. The server is checked first.
			if (General.serverIsOpen()) {
				JOptionPane.showMessageDialog(mainFrame, "<html>An update is available, but can only be installed when the server is not running."+
								"<br>Please stop the server, then check again for updates.");

				ape.setData("DOWNLOAD_UPDATE", Boolean.FALSE);
			} else if (General.commandLineIsOpen(false)) {
				JOptionPane.showMessageDialog(mainFrame, "<html>An update is available, but can only be installed when there are no command line instances running."+
								"<br>Please stop any running command line instances, then check again for updates.");

				ape.setData("DOWNLOAD_UPDATE", Boolean.FALSE);
			} else {
				String version = (String)ape.getData("VERSION");
				String alphaWarning = "";

				// A version ending in "a", such as "5.1a", adds the alpha backup warning.
				if ((version != null) && version.endsWith("a")) {
					alphaWarning = "<br>Note that this is an alpha version, and it is recommended"+
								   "<br>that you back up your work before installing it.";
				}

				// A missing change log becomes empty and adds nothing. A non-empty log is wrapped
				// in HTML breaks below the size line.
				String changeLog = General.nullToEmptyString((String)ape.getData("CHANGE_LOG"));

				if (changeLog.length() > 0) {
					changeLog = "<br><br>This version contains the following changes:<br>"+changeLog+"<br>";
				}

				ape.setData("DOWNLOAD_UPDATE", (JOptionPane.showConfirmDialog(mainFrame, "<html>Version "+ape.getData("VERSION")+" of screen-scraper is available."+
												"<br>The size of the update is "+ape.getData("FRIENDLY_FILE_SIZE")+"."+alphaWarning+changeLog+
												"<br>Would you like to download and install it now?", "Download update?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)?Boolean.TRUE:Boolean.FALSE);
			}
		} else if (ape.getMessage().equals("DOWNLOAD_UPDATE_CANCELLED")) {
			destroyUpdateProgressTracker();
			JOptionPane.showMessageDialog(mainFrame, "The update has been cancelled.", "Cancelled Update", JOptionPane.INFORMATION_MESSAGE);
		} else if (ape.getMessage().equals("UPDATE_FILE_CORRUPTED")) {
			destroyUpdateProgressTracker();
			JOptionPane.showMessageDialog(mainFrame, "The downloaded update file is apparently corrupted.\nPlease try downloading it again.", "Update File Corrupted", JOptionPane.ERROR_MESSAGE);
		} else if (ape.getMessage().equals("DOWNLOAD_UPDATE_FAILED")) {
			destroyUpdateProgressTracker();
			JOptionPane.showMessageDialog(mainFrame, "An error occurred while downloading the update.\nPlease try downloading it again.", "Download Failed", JOptionPane.ERROR_MESSAGE);
		} else if (ape.getMessage().equals("UPDATE_SUCCEEDED")) {
			destroyUpdateProgressTracker();
			JOptionPane.showMessageDialog(mainFrame, "The update file was successfully downloaded. screen-scraper will now exit and install the update.\nPlease start it again to use the updated version.", "Update Successful", JOptionPane.INFORMATION_MESSAGE);
			// The save prompt runs after the success message. Its return value is not checked
			// here.
			promptForSave();
		} else if (ape.getMessage().equals("SHOW_BUSY_CURSOR")) {
			General.showBusyCursor(mainFrame);
		} else if (ape.getMessage().equals("SHOW_DEFAULT_CURSOR")) {
			General.showDefaultCursor(mainFrame);
		} else if (ape.getMessage().equals("DISPLAY_UPDATE_PROGRESS_TRACKER")) {
			// FILE_SIZE arrives as a String and is parsed to int. The tracker then adds 100 to
			// form the bar's maximum.
			initializeAndDisplayUpdateProgressTracker(Integer.parseInt((String)ape.getData("FILE_SIZE")));
		} else if (ape.getMessage().equals("SET_UPDATE_PROGRESS_TRACKER_STATUS")) {
			// Status and increment messages are ignored until a tracker has been created.
			if (updateProgressTracker != null) {
				updateProgressTracker.setStatus((String)ape.getData("STATUS"));
			}
		} else if (ape.getMessage().equals("INCREMENT_UPDATE_PROGRESS_TRACKER")) {
			if (updateProgressTracker != null) {
				updateProgressTracker.incrementProgressBar(((Integer)ape.getData("INCREMENT_AMOUNT")).intValue());
			}
		} else if (ape.getMessage().equals("GET_GLOBALUNDOABLEEDITLISTENER")) {
			ape.setData("GLOBALUNDOABLEEDITLISTENER", getGlobalUndoableEditListener());
		} else if (ape.getMessage().equals("GET_UNDOMANAGER")) {
			ape.setData("UNDOMANAGER", getUndoManager());
		} else if (ape.getMessage().equals("SET_UNDOMANAGER")) {
			setUndoManager((UndoManager)ape.getData("UNDOMANAGER"));
		} else if (ape.getMessage().equals("NOTIFY_MAX_SCRAPING_SESSIONS")) {
			JOptionPane.showMessageDialog(mainFrame, "Sorry, only three scraping sessions are allowed in the Basic Edition.", "Basic Edition", JOptionPane.WARNING_MESSAGE);
		} else if (ape.getMessage().equals("NOTIFY_DATABASE_CONNECTION_LOST")) {
			JOptionPane.showMessageDialog(mainFrame, "Sorry, screen-scraper's connection to its internal databse appears to be lost.\nPlease export any scraping sessions or scripts you worked on recently, then exit without saving.", "Connection Lost", JOptionPane.ERROR_MESSAGE);
		} else if (ape.getMessage().equals("SELECT_AND_IMPORT_SCRAPING_SESSION_OR_SCRIPT")) {
			importScrapingSessionOrScript((Folder)ape.getData("FOLDER"));
		} else if (ape.getMessage().equals("CONFIRM_EXPORT_OVERWRITE")) {
			// The reply is TRUE only when the user agrees to overwrite the existing file.
			ape.setData("OVERWRITE", new Boolean(JOptionPane.showConfirmDialog(mainFrame, "The file \""+((File)ape.getData("FILE_TO_SAVE_TO")).getPath()+"\" already exists.\r\nWould you like to overwrite it?", "File Exists", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION));
		} else if (ape.getMessage().equals("SET_STATUSBAR")) {
			Boolean blankAutomatically = (Boolean)ape.getData("BLANK_AUTOMATICALLY");

			// A missing BLANK_AUTOMATICALLY entry defaults to true, so the message clears after 10
			// seconds.
			setStatusBarText((String)ape.getData("MESSAGE"), (blankAutomatically == null)?true:blankAutomatically.booleanValue());
		} else if (ape.getMessage().equals("COMPARE_LAST_REQUEST_AND_HTTP_TRANSACTION")) {
			ScrapeableFile tmpScrapeableFile = (ScrapeableFile)ape.getData("SCRAPEABLEFILE");
			HTTPTransaction tmpHTTPTransaction = (HTTPTransaction)ape.getData("HTTPTRANSACTION");

			// The busy cursor covers the constructor of
			// ScrapeableFileHTTPTransactionComparerLauncher, where the comparer is built.
			General.showBusyCursor(mainFrame);

			ScrapeableFileHTTPTransactionComparerLauncher launcher = new ScrapeableFileHTTPTransactionComparerLauncher(tmpScrapeableFile, tmpHTTPTransaction);
			SwingUtilities.invokeLater(launcher);

			General.showDefaultCursor(mainFrame);
		} else if (ape.getMessage().equals("PROMPT_TO_COMPARE_LAST_REQUEST_WITH_HTTP_TRANSACTION")) {
			JOptionPane.showMessageDialog(mainFrame, "Please navigate to and click the proxy transaction you'd like to compare this request to.", "Find transaction", JOptionPane.INFORMATION_MESSAGE);
		} else if (ape.getMessage().equals("NOTIFY_OF_VERSION_4")) {
			notifyOfVersion4();
		} else if (ape.getMessage().equals("MAIN_FRAME_REQUEST_FOCUS")) {
			mainFrameRequestFocus();
		} else if (ape.getMessage().equals("ASK_ABOUT_VIEWING_TUTORIAL")) {
			askAboutViewingTutorial();
		} else if (ape.getMessage().equals("DISPLAY_FIND_DIALOG")) {
			// A visible dialog that already targets the same text component is just brought
			// forward.
			if ((findDialog != null) && findDialog.isVisible() && findDialog.getTextComponent().equals(ape.getData("TEXT_COMPONENT"))) {
				findDialog.activate();

				return;
			}

			JFrame parentFrame = (JFrame)ape.getData("PARENT_FRAME");

			// A new dialog is built when none exists or its parent differs from the requested
			// parent, where a null PARENT_FRAME stands for mainFrame. Otherwise the existing
			// dialog is pointed at the new text component and its editability is refreshed.
			if ((findDialog == null) || ((parentFrame == null) && (mainFrame != findDialog.getParentFrame())) || ((parentFrame != null) && (parentFrame != findDialog.getParentFrame()))) {
				findDialog = new FindDialog((parentFrame != null)?parentFrame:mainFrame, (JTextComponent)ape.getData("TEXT_COMPONENT"));
			} else {
				findDialog.setTextComponent((JTextComponent)ape.getData("TEXT_COMPONENT"));

				findDialog.handleIsEditable();
			}

			findDialog.activate();
		} else if (ape.getMessage().equals("CONFIRM_DELETE")) {
			Object deleteable = ape.getData("ITEM_TO_DELETE");
			String objectMessage = "object";

			// The first matching type sets the wording. An object of any other type keeps the
			// generic word "object".
			if (deleteable instanceof ScrapeableFile) {
				objectMessage = "scrapeable file";
			} else if (deleteable instanceof ScrapingSession) {
				objectMessage = "scraping session and all of its scrapeable files";
			} else if (deleteable instanceof HTTPSession) {
				objectMessage = "proxy session";
			} else if (deleteable instanceof Script) {
				objectMessage = "script";
			} else if (deleteable instanceof Folder) {
				objectMessage = "folder and all of the objects it contains";
			}

			// The dialog's parent comes from the event's MAIN_FRAME entry, not from the mainFrame
			// field. The reply is TRUE only for Yes.
			ape.setData("RESPONSE", new Boolean(JOptionPane.showConfirmDialog((JFrame)ape.getData("MAIN_FRAME"), "Are you sure you would like to delete this "+objectMessage+"? This action cannot be undone.", "Confirm Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION));
		} else {
			getController().handleAppEvent(ape);
		}
	}

	public Component getRenderer() {
		// The shared frame is also what promptForSave and the progress tracker use when centring
		// their dialogs.
		return mainFrame;
	}
}
