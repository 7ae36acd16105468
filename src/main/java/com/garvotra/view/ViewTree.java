/*
 * Builds the Swing tree panel that lists folders, proxy sessions, scraping sessions, scrapeable
 * files and scripts, and turns user actions on it into AppEvents. Mouse and key listeners record
 * the row under the pointer in rowClicked. The popup-menu actions, delete, drag start and transfer
 * handler all read that row back to find their target node. Most actions build an AppEvent and
 * pass it to handleAppEvent, which handles tree refresh, selection, editing and row lookups itself
 * and forwards every other message to the controller; several callers then read reply data from
 * the same event object. Renames are checked in editingStopped against the name saved on
 * selection. A drop moves the captured node into the folder that selection changes tracked during
 * the drag.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.hmvc.AbstractView;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPSessionManager;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.model.MainTreeModel;
import com.garvotra.scraper.ScrapeableFile;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.Clipboard;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.TooManyListenersException;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * The view holding the main tree of folders, proxy sessions, scraping sessions, scrapeable files and scripts.
 */
public class ViewTree extends AbstractView implements TreeSelectionListener, CellEditorListener, DropTargetListener {

	// ===================================== Variables ================================================================

	/** Used for logging. */
	public static Category log = Category.getInstance(ViewTree.class.getName());

	/** The main panel. Everything in this class is rendered onto this panel and accessable via the getRenderer() method. */
	private JPanel mainPanel = null;

	/** The tree. */
	private CustomTree tree = null;

	/** The model for the tree. */
	private MainTreeModel treeModel = null;

	/** The HTTPSession popup menu. */
	private JPopupMenu httpSessionPopup = null;

	/** The folder popup menu. */
	private JPopupMenu folderPopup = null;

	/** The special popup menu for the root of the tree. */
	private JPopupMenu rootFolderPopup = null;

	/** The scrapeable file popup menu. */
	private JPopupMenu scrapeableFilePopup = null;

	/** The scraping session popup menu. */
	private JPopupMenu scrapingSessionPopup = null;

	/** The script popup menu. */
	private JPopupMenu scriptPopup = null;

	/**
	 * These five items are kept as fields because their enabled state is reset from live status
	 * each time the proxy-session or scraping-session popup opens, just before it is shown.
	 */
	private JMenuItem mniStopScrapingSessions = null;
	private JMenuItem mniRunScrapingSession = null;
	private JMenuItem mniStopProxyServer = null;
	private JMenuItem mniStartProxyServer = null;
	private JMenuItem mniPasteScrapeableFile = null;

	/** The row clicked on by the user. */
	private int rowClicked = -1;

	/**
	 * Folder a drop would land in. It is cleared when a drag gesture starts and set from selection
	 * changes while dragging. It is null when the pointer is over no usable folder, and then a
	 * drop moves nothing.
	 */
	private Folder dropTargetFolder = null;
	/**
	 * Node being dragged. It is captured from rowClicked when the drag enters the drop target and
	 * read by handleDrop.
	 */
	private Object draggedObject = null;

	/**
	 * The string used to store the name of a tree node. This is used when we need to be able to "undo" the editing of a
	 * tree node.
	 */
	private String nameOfNodeBeingEdited = null;

	// ===================================== Constructors =============================================================

	public ViewTree () {
		super();
		// Builds the panel, tree and menus at construction, so getRenderer returns a ready
		// component.
		init();
	}

	// ===================================== Public Methods ===========================================================

	public void init () {

		mainPanel = new JPanel(new BorderLayout());

		// Create the custom tree.
		treeModel = new MainTreeModel();
		tree = new CustomTree(treeModel, this);
		tree.addMouseListener(new TreeMouseAdapter());
		tree.addMouseMotionListener(new TreeMouseMotionAdapter());
		tree.addKeyListener(new TreeKeyAdapter());
		tree.addTreeSelectionListener(this);
		// The handler only decides what a drag exports; the move itself is done by this view's
		// drop listener methods, not by the handler's importData.
		tree.setTransferHandler(new TreeTransferHandler(tree));
		try {
			// If the drop target refuses another listener, the exception is only logged at debug
			// level, dragEnter and drop never reach this view, and drops move nothing.
			tree.getDropTarget().addDropTargetListener(this);
		} catch (TooManyListenersException ex) {
			if (log.isDebugEnabled()) {
				log.debug("Too many event listeners: " + ex.getMessage());
			}
		}
		mainPanel.add(tree, BorderLayout.CENTER);

		generatePopUpMenus();

	}

	/**
	 * Shared by all five Delete items. The target is resolved when the action fires, by
	 * handleDeleteItem from rowClicked.
	 */
	private class DeleteAction extends AbstractAction {
		public DeleteAction (String name) {
			super(name);
		}

		public void actionPerformed (ActionEvent ae) {
			handleDeleteItem();
		}
	};

	/**
	 * Starts in-place editing on the node in rowClicked, which the click that opened the menu has
	 * already set.
	 */
	private class RenameAction extends AbstractAction {
		public RenameAction (String name) {
			super(name);
		}

		public void actionPerformed (ActionEvent ae) {
			tree.startEditingAtPath(tree.getPathForRow(rowClicked));
		}
	};

	private void generatePopUpMenus () {

		// Each menu gets its own item instance because a Swing component can have only one parent,
		// so one item cannot sit in two popups at once.
		JMenuItem mniDeleteFolder = new JMenuItem(new DeleteAction("Delete"));
		JMenuItem mniDeleteHTTPSession = new JMenuItem(new DeleteAction("Delete"));
		JMenuItem mniDeleteScrapeableFile = new JMenuItem(new DeleteAction("Delete"));
		JMenuItem mniDeleteScrapingSession = new JMenuItem(new DeleteAction("Delete"));
		JMenuItem mniDeleteScript = new JMenuItem(new DeleteAction("Delete"));

		mniDeleteFolder.setIcon(Media.iconDeleteMenu);
		mniDeleteHTTPSession.setIcon(Media.iconDeleteMenu);
		mniDeleteScrapeableFile.setIcon(Media.iconDeleteMenu);
		mniDeleteScrapingSession.setIcon(Media.iconDeleteMenu);
		mniDeleteScript.setIcon(Media.iconDeleteMenu);

		JMenuItem mniRenameFolder = new JMenuItem(new RenameAction("Rename"));
		mniRenameFolder.setIcon(Media.iconRename);
		JMenuItem mniRenameHTTPSession = new JMenuItem(new RenameAction("Rename"));
		mniRenameHTTPSession.setIcon(Media.iconRename);
		JMenuItem mniRenameScrapeableFile = new JMenuItem(new RenameAction("Rename"));
		mniRenameScrapeableFile.setIcon(Media.iconRename);
		JMenuItem mniRenameScrapingSession = new JMenuItem(new RenameAction("Rename"));
		mniRenameScrapingSession.setIcon(Media.iconRename);
		JMenuItem mniRenameScript = new JMenuItem(new RenameAction("Rename"));
		mniRenameScript.setIcon(Media.iconRename);

		JMenuItem mniCopyScrapeableFile = new JMenuItem("Copy", Media.iconCopyMenu);
		mniCopyScrapeableFile.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				// rowClicked resolves here because handleMouseClicked only shows a popup for a row
				// that gave a typed object.
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof ScrapeableFile) {
					// The file object itself goes on the clipboard. The paste item on a
					// scraping-session menu later hands it on with the target session.
					Clipboard.put(clickedObject);
					AppEvent ape = new AppEvent("SET_STATUSBAR");
					ape.setData("MESSAGE", "Scrapeable file copied");
					handleAppEvent(ape);
				}

			}
		});

		mniPasteScrapeableFile = new JMenuItem("Paste Scrapeable File", Media.iconPasteMenu);
		mniPasteScrapeableFile.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				// Pasting needs a ScrapeableFile on the clipboard and ignores anything else. This
				// matches the enabled state set when the popup opened.
				Object obj = Clipboard.get();
				if (obj instanceof ScrapeableFile) {
					AppEvent ape = new AppEvent("PASTE_SCRAPEABLE_FILE");
					ape.setData("SCRAPEABLEFILE", obj);
					// The clicked scraping session is sent both as the paste target and as the
					// object marked altered.
					ape.setData("SCRAPINGSESSION", tree.getPathForRow(rowClicked).getLastPathComponent());
					ape.setData("OBJECT_ALTERED", tree.getPathForRow(rowClicked).getLastPathComponent());
					handleAppEvent(ape);
				}
			}
		});

		mniStopScrapingSessions = new JMenuItem("Stop Scraping Session", Media.iconProxyStopMenu);
		mniStopScrapingSessions.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				// The busy cursor is shown for the duration of the stop call, which ends every
				// session sharing the clicked session's name.
				General.showBusyCursor(mainPanel);
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof ScrapingSession) {

					// Stop all scraping sessions with the same name.
					ScrapingSessionManager.getInstance().stopScrapingSessions(((ScrapingSession)clickedObject).getName());

				}
				General.showDefaultCursor(mainPanel);

			}
		});

		JMenuItem mniAddScrapeableFile = new JMenuItem("Add Scrapeable File", Media.iconScrapeableFileMenu);
		mniAddScrapeableFile.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof ScrapingSession) {
					addScrapeableFile((ScrapingSession)clickedObject);
				}
			}
		});
		JMenuItem mniExportScrapingSession = new JMenuItem("Export...", Media.iconExportScrapingSessionMenu);
		mniExportScrapingSession.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof ScrapingSession) {
					exportScrapingSession((ScrapingSession)clickedObject);
				}
			}
		});

		mniRunScrapingSession = new JMenuItem("Run Scraping Session", Media.iconRunScrapingSessionMenu);
		mniRunScrapingSession.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof ScrapingSession) {
					AppEvent ape = new AppEvent("RUN_SCRAPING_SESSION");
					ape.setData("SCRAPINGSESSION", clickedObject);
					handleAppEvent(ape);
				}
			}
		});

		mniStartProxyServer = new JMenuItem("Start Proxy Server", Media.iconProxyStartMenu);
		mniStartProxyServer.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				// The type check keeps the event from firing for a node that is not a proxy
				// session. Whether Start or Stop is enabled was decided in
				// handleDisplayHTTPSessionPopUp.
				if (clickedObject instanceof HTTPSession) {
					AppEvent ape = new AppEvent("START_PROXY_SERVER");
					ape.setData("HTTPSESSION", clickedObject);
					handleAppEvent(ape);
				}
			}
		});

		mniStopProxyServer = new JMenuItem("Stop Proxy Server", Media.iconProxyStopMenu);
		mniStopProxyServer.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof HTTPSession) {
					AppEvent ape = new AppEvent("STOP_PROXY_SERVER");
					ape.setData("HTTPSESSION", clickedObject);
					handleAppEvent(ape);
				}
			}
		});

		// Create the script menu.
		JMenuItem mniRunScript = new JMenuItem("Run Script");
		mniRunScript.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				General.showBusyCursor(mainPanel);

				AppEvent ape = new AppEvent("RUN_SCRIPT");
				// No type check is made here; the clicked node is sent as the script, and this
				// item is added only to scriptPopup.
				ape.setData("SCRIPT", tree.getPathForRow(rowClicked).getLastPathComponent());
				handleAppEvent(ape);

				General.showDefaultCursor(mainPanel);
			}
		});
		JMenuItem mniExportScript = new JMenuItem("Export...", Media.iconExportScriptMenu);
		mniExportScript.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				if (clickedObject instanceof Script) {
					exportScript((Script)clickedObject);
				}
			}
		});

		JMenuItem mniAddScrapingSessionIn = new JMenuItem("Add Scraping Session In", Media.iconScrapingSessionMenu);
		mniAddScrapingSessionIn.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				General.showBusyCursor(mainPanel);
				AppEvent ape = new AppEvent("ADD_NEW_SCRAPINGSESSION");
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				ape.setData("FOLDER", clickedObject);
				// Sent straight to the controller. This view's handleAppEvent has no branch for
				// these ADD_NEW messages, so routing them through it would also end at the
				// controller.
				getController().handleAppEvent(ape);
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniAddScriptIn = new JMenuItem("Add Script In", Media.iconScriptMenu);
		mniAddScriptIn.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {

				General.showBusyCursor(mainPanel);

				// The event is built inside invokeLater, so the clicked node is read from
				// rowClicked when the runnable runs, after this handler has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run () {
						AppEvent ape = new AppEvent("ADD_NEW_SCRIPT");
						Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
						ape.setData("FOLDER", clickedObject);
						getController().handleAppEvent(ape);
					}
				});
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniFolder = new JMenuItem("New Folder", Media.iconFolderMenu);
		mniFolder.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				General.showBusyCursor(mainPanel);
				AppEvent ape = new AppEvent("ADD_NEW_FOLDER");
				// The root-menu items send no FOLDER data, unlike the Add ... In items on a
				// folder's menu, which pass the clicked folder.
				getController().handleAppEvent(ape);
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniNewProxySession = new JMenuItem("New Proxy Session", Media.iconProxySessionMenu);
		mniNewProxySession.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				General.showBusyCursor(mainPanel);
				AppEvent ape = new AppEvent("ADD_NEW_HTTPSESSION");
				getController().handleAppEvent(ape);
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniNewScrapingSession = new JMenuItem("New Scraping Session", Media.iconScrapingSessionMenu);
		mniNewScrapingSession.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				General.showBusyCursor(mainPanel);
				AppEvent ape = new AppEvent("ADD_NEW_SCRAPINGSESSION");
				getController().handleAppEvent(ape);
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniNewScript = new JMenuItem("New Script", Media.iconScriptMenu);
		mniNewScript.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				General.showBusyCursor(mainPanel);
				AppEvent ape = new AppEvent("ADD_NEW_SCRIPT");
				getController().handleAppEvent(ape);
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniAddProxySessionIn = new JMenuItem("Add Proxy Session In", Media.iconProxySessionMenu);
		mniAddProxySessionIn.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				General.showBusyCursor(mainPanel);
				AppEvent ape = new AppEvent("ADD_NEW_HTTPSESSION");
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				ape.setData("FOLDER", clickedObject);
				getController().handleAppEvent(ape);
				General.showDefaultCursor(mainPanel);
			}
		});

		JMenuItem mniImportInto = new JMenuItem("Import Into...", Media.iconImport);
		mniImportInto.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ae) {
				AppEvent ape = new AppEvent("SELECT_AND_IMPORT_SCRAPING_SESSION_OR_SCRIPT");
				Object clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
				// The clicked folder is sent as the destination for whatever is imported.
				ape.setData("FOLDER", clickedObject);
				getController().handleAppEvent(ape);
			}
		});

		// Create the popup menu for the root folder.
		rootFolderPopup = new JPopupMenu();
		// Shown only for the root node. It offers creation items but no delete or rename.
		rootFolderPopup.add(mniFolder);
		rootFolderPopup.add(mniNewProxySession);
		rootFolderPopup.add(mniNewScrapingSession);
		rootFolderPopup.add(mniNewScript);

		// Create the folder popup menu.
		folderPopup = new JPopupMenu();
		folderPopup.add(mniDeleteFolder);
		folderPopup.add(mniRenameFolder);
		folderPopup.addSeparator();
		folderPopup.add(mniAddProxySessionIn);
		folderPopup.add(mniAddScrapingSessionIn);
		folderPopup.add(mniAddScriptIn);
		folderPopup.addSeparator();
		folderPopup.add(mniImportInto);

		// Create the http session popup menu.
		httpSessionPopup = new JPopupMenu();
		httpSessionPopup.add(mniDeleteHTTPSession);
		httpSessionPopup.add(mniRenameHTTPSession);
		httpSessionPopup.add(mniStartProxyServer);
		httpSessionPopup.add(mniStopProxyServer);

		// Create the scrapeable file popup menu.
		scrapeableFilePopup = new JPopupMenu();
		// The copy item is added only when Settings.getEdition returns non-zero. The paste item on
		// the scraping-session menu uses the same test.
		if (Settings.getEdition() != 0) {
			scrapeableFilePopup.add(mniCopyScrapeableFile);
		}
		scrapeableFilePopup.add(mniDeleteScrapeableFile);
		scrapeableFilePopup.add(mniRenameScrapeableFile);

		// Create the scraping session popup menu.
		scrapingSessionPopup = new JPopupMenu();
		scrapingSessionPopup.add(mniAddScrapeableFile);
		scrapingSessionPopup.add(mniDeleteScrapingSession);
		scrapingSessionPopup.add(mniExportScrapingSession);
		if (Settings.getEdition() != 0) {
			scrapingSessionPopup.add(mniPasteScrapeableFile);
		}
		scrapingSessionPopup.add(mniRenameScrapingSession);
		scrapingSessionPopup.add(mniRunScrapingSession);
		scrapingSessionPopup.add(mniStopScrapingSessions);

		// Create the script popup menu.
		scriptPopup = new JPopupMenu();
		scriptPopup.add(mniDeleteScript);
		scriptPopup.add(mniExportScript);
		scriptPopup.add(mniRenameScript);
		scriptPopup.add(mniRunScript);

	}

	/**
	 * Pushes a renamed object's name to the right pane, but only when that object is the one
	 * loaded there. GET_CURRENT_OBJECT has no local branch, so it goes to the controller, and the
	 * reply is read from CURRENT_OBJECT on the same event. That event is then reused with a new
	 * message, so it still carries CURRENT_OBJECT when sent again.
	 */
	public void updateNameOnGUI (Object object) {
		if (object == null) {
			return;
		}

		AppEvent ape = new AppEvent("GET_CURRENT_OBJECT");
		handleAppEvent(ape);
		if ((ape.getData("CURRENT_OBJECT") == null) || (!ape.getData("CURRENT_OBJECT").equals(object))) {
			// The clicked objected is not loaded in the rightpane, so our work is finished here.
			return;
		}

		ape.setMessage("SET_NAME_ON_GUI");
		ape.setData("OBJECT", object);
		handleAppEvent(ape);
	}

	/**
	 * Uses the opposite test to updateNameOnGUI: it loads the object only when it differs from the
	 * one already shown, so clicking the loaded node again does not reload it. The check uses
	 * equals, so the objects' own equals rules decide what counts as already loaded.
	 */
	public void loadObjectInRightPane (Object object) {
		if (object == null) {
			return;
		}

		AppEvent ape = new AppEvent("GET_CURRENT_OBJECT");
		handleAppEvent(ape);
		if ((ape.getData("CURRENT_OBJECT") != null) && (ape.getData("CURRENT_OBJECT").equals(object))) {
			// The clicked objected is already loaded in the rightpane, so our work is finished here.
			return;
		}
		ape.setMessage("LOAD_OBJECT");
		ape.setData("OBJECT_TO_LOAD", object);
		handleAppEvent(ape);

	}

	//Required by TreeSelectionListener interface.
	public void valueChanged (TreeSelectionEvent e) {

		// Each selection records the node's current name. That name is what a rejected in-place
		// rename is reverted to later.
		if (tree.getLastSelectedPathComponent() != null) {
			nameOfNodeBeingEdited = tree.getLastSelectedPathComponent().toString();
		}

		// While the tree reports a drag, each selection change is taken as the node under the
		// pointer and turned into the drop target folder.
		if (tree.isDragging()) {
			Object selectedComponent = tree.getLastSelectedPathComponent();
			if (draggedObject == selectedComponent) {
				// A DnD is occuring, but are we hovering over the object we are dragging? If we are actually hovering over
				// the object we are dragging, then we can ignore this and stop processing.
				return;
			}
			// A hovered Folder becomes the target. The model root, reached only in this non-Folder
			// branch, maps to Folder.getRootFolder(). Any other node, or none at all, clears the
			// target.
			if (selectedComponent instanceof Folder) {
				dropTargetFolder = (Folder)selectedComponent;
			} else {
				// The selected component may be null if we are hovering outside of the tree.

				// See if we are over the root folder.
				if ((selectedComponent != null) && (selectedComponent.equals(tree.getModel().getRoot()))) {
					dropTargetFolder = Folder.getRootFolder();
				} else {
					dropTargetFolder = null; 
				}
			}

		}

	}

	// Required by CellEditorListener interface.
	public void editingCanceled (ChangeEvent e) {
	}

	// Required by CellEditorListener interface.
	public void editingStopped (ChangeEvent e) {
		// The selected node's toString is taken as the new name, and nameOfNodeBeingEdited as the
		// name before the edit.
		Object changedObject = tree.getLastSelectedPathComponent();

		// Validation runs only when editing has finished and both an old name and a node exist.
		// Otherwise only the bookkeeping and refresh below run.
		if (!tree.isEditing() && (nameOfNodeBeingEdited != null) && (changedObject != null)) {

			// An invalid name is rejected before any duplicate check, and revertChangedObjectName
			// puts the old name back.
			if (!General.objectNameIsValid(changedObject.toString())) {
				JOptionPane.showMessageDialog(General.getFrame(mainPanel),
						"Sorry, the name cannot contain the following characters: : / \\. ?",
						"Invalid Name",
						JOptionPane.ERROR_MESSAGE);
				revertChangedObjectName(changedObject);
				return;
			}

			// Duplicate checks run only when the name actually changed, so closing the editor
			// without changes never triggers them.
			if (!nameOfNodeBeingEdited.equals(changedObject.toString())) {
				// The name of the node has changed.
				if (changedObject instanceof Folder) {
					// Only a count above one is rejected: a count of one passes, while two or more
					// shows the message and reverts. Scrapeable files have no branch in this
					// chain, so their renames get no duplicate check.
					if (FolderManager.getNumFoldersWithName(changedObject.toString()) > 1) {
						displayDuplicateNameMessage("folder");
						revertChangedObjectName(changedObject);
						return;
					}
				} else if (changedObject instanceof HTTPSession) {
					if (HTTPSessionManager.getNumHTTPSessionsWithName(changedObject.toString()) > 1) {
						displayDuplicateNameMessage("proxy session");
						revertChangedObjectName(changedObject);
						return;
					}
				} else if (changedObject instanceof ScrapingSession) {
					if (ScrapingSessionManager.getInstance().getNumScrapingSessionsWithName(changedObject.toString()) > 1) {
						displayDuplicateNameMessage("scraping session");
						revertChangedObjectName(changedObject);
						return;
					}
				} else if (changedObject instanceof Script) {
					if (ScriptManager.getNumScriptsWithName(changedObject.toString()) > 1) {
						displayDuplicateNameMessage("script");
						revertChangedObjectName(changedObject);
						return;
					}
				}
			}

		}

		// Keep the current name here so that the next edit of the same node starts from it. The
		// early returns after a revert leave the pre-edit name set.
		nameOfNodeBeingEdited = (changedObject != null) ? changedObject.toString() : null;

		// A rowClicked of -1, left by a press that hit no row, refreshes the tree without
		// targeting a node. Otherwise the node is refreshed and, unless it is a folder, its name
		// is pushed to the right pane.
		if (rowClicked != -1) {
			refreshTree(-1, changedObject, false);
			if (!(changedObject instanceof Folder)) {
				updateNameOnGUI(changedObject);
			}
		} else {
			refreshTree(-1, null, false);
		}
	}

	/**
	 * The noun is spliced into the text; for example "script" gives "Sorry, a script with that
	 * name already exists."
	 */
	private void displayDuplicateNameMessage (String duplicateObject) {
		JOptionPane.showMessageDialog(General.getFrame(mainPanel),
				"Sorry, a " + duplicateObject + " with that name already exists.",
				"Duplicate Name",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Restores nameOfNodeBeingEdited on the four types it checks. Any other node type keeps the
	 * edited name but is still refreshed.
	 */
	private void revertChangedObjectName (Object changedObject) {
		if (changedObject instanceof HTTPSession) {
			((HTTPSession)changedObject).setName(nameOfNodeBeingEdited);
		} else if (changedObject instanceof Folder) {
			((Folder)changedObject).setName(nameOfNodeBeingEdited);
		} else if (changedObject instanceof ScrapingSession) {
			((ScrapingSession)changedObject).setName(nameOfNodeBeingEdited);
		} else if (changedObject instanceof Script) {
			((Script)changedObject).setName(nameOfNodeBeingEdited);
		}
		// Refreshes the node so it repaints with the restored name.
		tree.refresh(changedObject);
	}

	// ===================================== Private Inner Classes ====================================================

	class TreeMouseMotionAdapter extends MouseMotionAdapter {
		/** {@inheritDoc} */
		public void mouseDragged (MouseEvent e) {
			// A drag gesture marks the tree as dragging and clears any earlier drop target, so
			// only folders hovered during this drag count.
			tree.setDragging(true);
			dropTargetFolder = null;
		}
	}

	class TreeKeyAdapter extends KeyAdapter {
		/** {@inheritDoc} */
		public void keyPressed (KeyEvent keyEvent) {
			// The Delete key targets the lead selected row rather than the last clicked one. With
			// no selection that row is -1, so handleDeleteItem falls back to the selection path,
			// which is then null and nothing is deleted.
			if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE) {
				rowClicked = tree.getLeadSelectionRow();
				handleDeleteItem();
			}
		}
	}

	class TreeMouseAdapter extends MouseAdapter {
		/** {@inheritDoc} */
		public void mouseReleased (MouseEvent e) {
			// In Swing the popup trigger arrives on release on Windows and on press elsewhere, so
			// clicks are handled here only on Windows and in mousePressed otherwise.
			if (!General.isPlatformWindows()) {
				return;
			}
			handleMouseClicked(e);
			tree.setDragging(false);
		}
		public void mousePressed (MouseEvent e) {
			// The row is recorded on press on every platform, so a drag starting here uses it.
			rowClicked = tree.getRowForLocation(e.getX(), e.getY());
			if (!General.isPlatformWindows()) {
				handleMouseClicked(e);
			}
		}

		/**
		 * Finds the node under the pointer. It then either shows the popup for that node's type
		 * or, on a plain click, loads the node in the right pane. A miss, or a node of an unlisted
		 * type, shows nothing.
		 */
		private void handleMouseClicked (MouseEvent e) {

			// Recomputed from this event, so a popup on release uses the release position.
			rowClicked = tree.getRowForLocation(e.getX(), e.getY());

			Object clickedObject = null;
			if (rowClicked != -1) {
				clickedObject = tree.getPathForRow(rowClicked).getLastPathComponent();
			}

			if (e.isPopupTrigger()) {
				// A TreeSet node is treated as the tree root and gets the root menu.
				if (clickedObject instanceof TreeSet) {
					rootFolderPopup.show(e.getComponent(), e.getX(), e.getY());
				} else if (clickedObject instanceof Folder) {
					folderPopup.show(e.getComponent(), e.getX(), e.getY());
				} else if (clickedObject instanceof HTTPSession) {
					handleDisplayHTTPSessionPopUp((HTTPSession)clickedObject, e);
				} else if (clickedObject instanceof Script) {
					scriptPopup.show(e.getComponent(), e.getX(), e.getY());
				} else if (clickedObject instanceof ScrapingSession) {
					handleDisplayScrapingSessionPopUp((ScrapingSession)clickedObject, e);
				} else if (clickedObject instanceof ScrapeableFile) {
					scrapeableFilePopup.show(e.getComponent(), e.getX(), e.getY());
				}
			} else if (clickedObject != null) {
				// An object was clicked without a popup trigger, so load it in the right pane.
				General.showBusyCursor(mainPanel);
				// The loader is handed to invokeLater, so its run executes later on the event
				// dispatch thread, after this handler returns.
				SwingUtilities.invokeLater(new RightPaneObjectLoader(clickedObject));
				General.showDefaultCursor(mainPanel);
			}
		}

	}

	/**
	 * Although it extends Thread, in this view it is only passed to SwingUtilities.invokeLater, so
	 * run is called on the event dispatch thread and no new thread is started.
	 */
	public class RightPaneObjectLoader extends Thread {

		Object objectToLoad = null;

		public RightPaneObjectLoader (Object objectToLoad) {
			this.objectToLoad = objectToLoad;
		}

		public void run () {
			loadObjectInRightPane(objectToLoad);
		}

	}

	// ===================================== Private Methods ==========================================================

	private void handleDisplayHTTPSessionPopUp (HTTPSession tmpHTTPSession, MouseEvent e) {

		// See if the proxy server for the HTTP session is running.
		AppEvent ape = new AppEvent("IS_PROXY_SERVER_RUNNING");
		// IS_PROXY_SERVER_RUNNING has no local branch, so handleAppEvent forwards it to the
		// controller. The reply is expected as a Boolean under PROXY_SERVER_IS_RUNNING and is
		// unboxed below.
		ape.setData("HTTPSESSION", tmpHTTPSession);
		handleAppEvent(ape);

		boolean isRunning = (Boolean)ape.getData("PROXY_SERVER_IS_RUNNING");

		// The shared start and stop items are set to opposite states before each show; for
		// example, a running server enables only Stop.
		if (isRunning) {
			mniStartProxyServer.setEnabled(false);
			mniStopProxyServer.setEnabled(true);
		} else {
			mniStartProxyServer.setEnabled(true);
			mniStopProxyServer.setEnabled(false);
		}

		httpSessionPopup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Like the proxy popup, it resets the shared run, stop and paste items from current state just
	 * before showing the menu.
	 */
	private void handleDisplayScrapingSessionPopUp (ScrapingSession tmpScrapingSession, MouseEvent e) {

		if (ScrapingSessionManager.getInstance().isScrapingSsessionRunning(tmpScrapingSession)) {
			// The scraping session is running. Disable the run menu item and enable the stop menu item.
			mniRunScrapingSession.setEnabled(false);
			mniStopScrapingSessions.setEnabled(true);
		} else {
			// The scraping session is not running. Enable the run menu item and disable the stop menu item.
			mniRunScrapingSession.setEnabled(true);
			mniStopScrapingSessions.setEnabled(false);
		}

		// Enable the paste menu item if a previously copied scrapeable file is available.
		Object obj = Clipboard.get();
		if (obj instanceof ScrapeableFile) {
			mniPasteScrapeableFile.setEnabled(true);
		} else {
			mniPasteScrapeableFile.setEnabled(false);
		}

		scrapingSessionPopup.show(e.getComponent(), e.getX(), e.getY());

	}

	/**
	 * Refreshes the tree.
	 * @param rowToSelect The row to be selected after the tree has been refreshed. Note that if <code>objectAltered</code>
	 * is not null, <code>rowToSelect</code> will be ignored.
	 * @param objectAltered In the event that we need to select an object within the tree, simply pass the object.
	 * @param reloadRightPane Whether the selected object should be loaded in the right pane.
	 */
	private void refreshTree (int rowToSelect, Object objectAltered, boolean reloadRightPane) {

		// Row 0 is expanded first so the root's children are visible as rows during the refresh
		// and row lookups.
		tree.expandRow(0);

		// Refresh the tree.
		tree.refresh(objectAltered);

		// Without reloadRightPane, rowToSelect is never used, so callers such as
		// moveObjectToFolder get only the tree refresh.
		if (!reloadRightPane) {
			return;
		}

		// A given object overrides rowToSelect with that object's current row.
		if (objectAltered != null) {
			rowToSelect = tree.getRowForObject(objectAltered);
		}

		// A row of zero or below, which includes the root row, shows the temp label instead of
		// loading anything.
		if (rowToSelect > 0) {

			// Walks upward from rowToSelect to the nearest loadable node, skipping folders and the
			// root. For example, if row 4 is a folder and row 3 a script, row 3 is selected and
			// loaded.
			for (int i = rowToSelect; i >= 0; i--) {

				if ((tree.getPathForRow(i) != null) &&
						((tree.getPathForRow(i).getLastPathComponent() instanceof ScrapingSession) ||
						(tree.getPathForRow(i).getLastPathComponent() instanceof ScrapeableFile) ||
						(tree.getPathForRow(i).getLastPathComponent() instanceof HTTPSession) ||
						(tree.getPathForRow(i).getLastPathComponent() instanceof Script))) {
					rowToSelect = i;
					break;
				} else if (i == 0) {
					// A row that we can select has not been found. We should display "tmp".
					displayTempLabel();
				}

			}

			// Makes the chosen row the lead selection, then loads its node unless the path or node
			// is missing.
			tree.setLeadSelectionPath(tree.getPathForRow(rowToSelect));

			if ((tree.getPathForRow(rowToSelect) == null) || (tree.getPathForRow(rowToSelect).getLastPathComponent() == null)) {
				displayTempLabel();
			} else {

				General.showBusyCursor(mainPanel);

				loadObjectInRightPane(tree.getPathForRow(rowToSelect).getLastPathComponent());			
				
				General.showDefaultCursor(mainPanel);

			}

		} else {
			displayTempLabel();
		}

	}

	/**
	 * Sends DISPLAY_TEMP_LABEL straight to the controller. refreshTree uses it whenever it has no
	 * loadable row.
	 */
	private void displayTempLabel () {

		AppEvent ape = new AppEvent("DISPLAY_TEMP_LABEL");
		getController().handleAppEvent(ape);

	}

	/**
	 * For a scrapeable file, the paths of its folder and scraping session are expanded first, so
	 * the file's own path can then be selected and scrolled into view. When no path is found for
	 * the object, nothing is selected.
	 */
	private void selectTreeNodeForObject (Object object) {

		if (object instanceof ScrapeableFile) {
			ScrapeableFile scrapeableFile = (ScrapeableFile)object;
			ScrapingSession scrapingSession = ((ScrapeableFile)object).getScrapingSession();

			Folder folder = scrapingSession.getFolder();
			TreePath folderTreePath = tree.getTreePathForObject(folder);
			tree.expandPath(folderTreePath);

			TreePath scrapingSessionTreePath = tree.getTreePathForObject(scrapingSession);
			tree.expandPath(scrapingSessionTreePath);
		}

		TreePath treePath = tree.getTreePathForObject(object);
		if (treePath != null) {
			tree.setSelectionPath(treePath);
			tree.scrollPathToVisible(treePath);
		}

	}

	private void startEditingForObject (Object object) {

		// Editing starts only if the object has a path in the tree; otherwise nothing happens.
		TreePath treePath = tree.getTreePathForObject(object);
		if (treePath != null) {
			tree.startEditingAtPath(treePath);
		}

	}

	// ===================================== Interface Methods ========================================================

	public void handleAppEvent (AppEvent ape) {

		// Name-change messages fire a node-changed event on the model for the named object,
		// passing the current selection path, so its label repaints.
		if (ape.getMessage().equals("SET_HTTPSESSION_NAME")) {
			treeModel.fireTreeNodeChanged(ape.getData("HTTPSESSION"), tree.getSelectionPath());
		} else if (ape.getMessage().equals("SET_SCRAPINGSESSION_NAME")) {
			treeModel.fireTreeNodeChanged(ape.getData("SCRAPINGSESSION"), tree.getSelectionPath());
		} else if (ape.getMessage().equals("SET_SCRAPEABLEFILE_NAME")) {
			treeModel.fireTreeNodeChanged(ape.getData("SCRAPEABLEFILE"), tree.getSelectionPath());
		} else if (ape.getMessage().equals("SET_SCRIPT_NAME")) {
			treeModel.fireTreeNodeChanged(ape.getData("SCRIPT"), tree.getSelectionPath());
		} else if (ape.getMessage().equals("REFRESH_TREE")) {
			boolean reloadRightPane = false;
			// A missing RELOAD_RIGHT_PANE counts as false, so plain refresh requests leave the
			// right pane alone.
			if ((ape.getData("RELOAD_RIGHT_PANE") != null) && ((Boolean)ape.getData("RELOAD_RIGHT_PANE")).booleanValue()) {
				reloadRightPane = true;
			}
			refreshTree(-1, ape.getData("OBJECT_ALTERED"), reloadRightPane);

		} else if (ape.getMessage().equals("SELECT_TREE_NODE_FOR_OBJECT")) {
			selectTreeNodeForObject(ape.getData("OBJECT"));
		} else if (ape.getMessage().equals("START_EDITING_FOR_OBJECT")) {
			startEditingForObject(ape.getData("OBJECT"));
		} else if (ape.getMessage().equals("GET_OBJECT_BEFORE_OBJECTS_ROW")) {
			Object obj = ape.getData("OBJECT");
			// Returns the node one row above the object; for example, row 5 gives row 4's node. A
			// row of 0, or -1 for an object not found, is clamped to row 0 and returns that node.
			int objectsRow = tree.getRowForObject(obj);
			
			// If the object is first object in the tree, then we return the object at row 0.
			int previousObjectsRow = objectsRow - 1;
			if (previousObjectsRow < 0) {
				previousObjectsRow = 0;
			}

			Object previousObject = tree.getPathForRow(previousObjectsRow).getLastPathComponent();
			ape.setData("PREVIOUS_OBJECT", previousObject);

		} else {
			// The event type was not recognized by this view. Give the controller a try.
			getController().handleAppEvent(ape);
		}

	}

	/**
	 * Returns the single panel that holds the whole view.
	 */
	public Component getRenderer () {
		return mainPanel;
	}

	/**
	 * Both the Delete menu items and the Delete key end here. The chosen node is forwarded to the
	 * controller as ITEM_TO_DELETE.
	 */
	private void handleDeleteItem () {

		AppEvent ape = new AppEvent("HANDLE_DELETE_ITEM");
		// Resolves the target from rowClicked, which the delete key first sets to the selected
		// row; with no row it acts on the selected node.
		TreePath pathToDelete = (rowClicked != -1) ? tree.getPathForRow(rowClicked) : tree.getSelectionPath();
		// With no row and no selection there is nothing to delete, so no event is sent.
		if (pathToDelete == null) {
			return;
		}
		Object clickedObject = pathToDelete.getLastPathComponent();
		ape.setData("ITEM_TO_DELETE", clickedObject);
		handleAppEvent(ape);

	}

	/**
	 * Asks the controller to create a scrapeable file, then reuses the same event. The new file is
	 * read back from SCRAPEABLEFILE and sent on as the object to load.
	 */
	private void addScrapeableFile (ScrapingSession tmpScrapingSession) {

		AppEvent ape = new AppEvent("ADD_SCRAPEABLEFILE");
		ape.setData("SCRAPING_SESSION", tmpScrapingSession);
		handleAppEvent(ape);

		ape.setMessage("LOAD_OBJECT");
		ape.setData("OBJECT_TO_LOAD", ape.getData("SCRAPEABLEFILE"));
		handleAppEvent(ape);

	}

	/**
	 * Both export helpers only forward the chosen object. These messages have no local branch, so
	 * the controller does the actual export.
	 */
	private void exportScrapingSession (ScrapingSession tmpScrapingSession) {

		AppEvent ape = new AppEvent("EXPORT_SCRAPINGSESSION");
		ape.setData("SCRAPING_SESSION", tmpScrapingSession);
		handleAppEvent(ape);

	}

	private void exportScript (Script script) {

		AppEvent ape = new AppEvent("EXPORT_SCRIPT");
		ape.setData("SCRIPT", script);
		handleAppEvent(ape);

	}

	// ===================================== Drag and Drop Stuff ======================================================

	private void moveObjectToFolder (Object objectToMove, Folder folder) {

		// Scripts and both session types move themselves through moveToNewFolder. A folder instead
		// gets a new parent. In every case the target folder then adds the object as a child.
		if (objectToMove instanceof Script) {
			Script tmpScript = (Script)objectToMove;
			tmpScript.moveToNewFolder(folder);
		} else if (objectToMove instanceof ScrapingSession) {
			ScrapingSession tmpScrapingSession = (ScrapingSession)objectToMove;
			tmpScrapingSession.moveToNewFolder(folder);
		} else if (objectToMove instanceof HTTPSession) {
			HTTPSession tmpHTTPSession = (HTTPSession)objectToMove;
			tmpHTTPSession.moveToNewFolder(folder);
		} else if (objectToMove instanceof Folder) {
			Folder childFolder = (Folder)objectToMove;

			// Only remove a sub-folder from the manager if it is not being dragged to the root folder.
			if (!folder.equals(Folder.getRootFolder())) {
				// The moved sub-folder is removed from FolderManager unless the drop target is the
				// root folder.
				FolderManager.removeFolder(childFolder);
			}
			childFolder.setParentFolder(folder);

		}

		folder.addChild(objectToMove);

		// The row argument is ignored because reloadRightPane is false, so this only refreshes the
		// tree around the moved object.
		refreshTree(tree.getRowForObject(objectToMove), objectToMove, false);

	}

	/**
	 * Called from dragEnter. rowClicked comes from mousePressed, which records it on every
	 * platform.
	 */
	private void beginDrag () {
		// The dragged object is the node on the row last pressed, which is where the drag began;
		// none when that press missed every row.
		TreePath draggedPath = tree.getPathForRow(rowClicked);
		draggedObject = (draggedPath != null) ? draggedPath.getLastPathComponent() : null;
	}

	/**
	 * Dragging is cleared first. The move happens only when both a target folder and a dragged
	 * object were captured, so drops away from a folder change nothing.
	 */
	private void handleDrop () {
		tree.setDragging(false);

		if ((dropTargetFolder != null) && (draggedObject != null)) {
			moveObjectToFolder(draggedObject, dropTargetFolder);
		}
	}

	/**
	 * The dragged node is captured when the drag enters the drop target.
	 */
	public void dragEnter (DropTargetDragEvent dtde) {
		beginDrag();
	}

	public void dragExit(DropTargetDragEvent dtde) {}
	public void dragExit(DropTargetEvent dte) {}
	/**
	 * These drag callbacks do nothing; hover tracking goes through selection changes in
	 * valueChanged instead.
	 */
	public void dragOver(DropTargetDragEvent dtde) {}
	public void drop(DropTargetDropEvent dtde) {
		handleDrop();
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {}

	/**
	 * Controls drag export from the tree. It offers only moves, and lets Swing start a drag only
	 * for the node on rowClicked when that node implements Transferable and is not a Folder.
	 */
	class TreeTransferHandler extends TransferHandler {

		private final DataFlavor[] supportedFlavors = {
				DataFlavor.javaFileListFlavor
		};

		private final JTree tree;

		public TreeTransferHandler (JTree treeComponent) {
			tree = treeComponent;
		}

		public int getSourceActions(JComponent component) {
			return MOVE;
		}

		protected Transferable createTransferable(JComponent c) {

			// A press that hit no row leaves no path, and returning null tells Swing there is
			// nothing to drag.
			if (tree.getPathForRow(rowClicked) == null) {
				return null;
			}

			Object transferable = tree.getPathForRow(rowClicked).getLastPathComponent();
			if (!(transferable instanceof Transferable) || (transferable instanceof Folder)) {
				return null;
			}
			return (Transferable)transferable;
		}

		/**
		 * Every import is accepted here, yet importData transfers nothing; the move itself is made
		 * by drop and handleDrop.
		 */
		public boolean canImport(JComponent component, DataFlavor[] transferFlavors) {
			return true;
		}

		public boolean importData(JComponent comp, Transferable t) {
			return false;
		}

		protected void exportDone(JComponent source, Transferable data, int action) {		

			// ViewTree.this is needed because this handler's own tree field is a plain JTree that
			// shadows the outer CustomTree, and only the outer tree carries the dragging flag.
			ViewTree.this.tree.setDragging(false);

		}

	}

}
