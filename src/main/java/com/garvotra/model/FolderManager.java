package com.garvotra.model;

import com.garvotra.business.BFolder;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPSessionManager;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Keeps every folder of the project explorer. The folders are loaded from the database on first
 * use; this happens while scraping sessions, scripts and proxy sessions are being loaded, because
 * their constructors look up their folder by id.
 */
public class FolderManager {

	public static Logger log = Logger.getLogger(FolderManager.class);

	/** The top-level folders; sub-folders hang off their parents. */
	private static TreeSet topLevelFolders = new TreeSet();
	private static boolean foldersHaveBeenLoaded = false;

	private static final String NEW_FOLDER_NAME = "New Folder";

	/**
	 * Loads all folders from the database, the first time it is called.
	 */
	private static synchronized void loadFolders() {
		if (foldersHaveBeenLoaded) {
			return;
		}
		foldersHaveBeenLoaded = true;

		ResultSet rs = BFolder.getTopLevelFolders();
		try {
			while ((rs != null) && (rs.next())) {
				Folder folder = new Folder(rs.getInt("folderid"), rs.getString("name"));
				topLevelFolders.add(folder);
			}
		} catch (SQLException se) {
			log.error("An error occurred while loading the folders: " + se.getMessage(), se);
		} finally {
			DataMain.closeResultSet(rs);
		}

		for (Iterator iterator = new ArrayList(topLevelFolders).iterator(); iterator.hasNext();) {
			loadChildFolders((Folder)iterator.next());
		}
	}

	/**
	 * Loads the sub-folders of the given folder, recursively.
	 */
	private static void loadChildFolders(Folder parentFolder) {
		ArrayList childFolders = new ArrayList();
		ResultSet rs = BFolder.getChildFolders(parentFolder.getID());
		try {
			while ((rs != null) && (rs.next())) {
				Folder folder = new Folder(rs.getInt("folderid"), rs.getString("name"));
				folder.setParentFolder(parentFolder);
				parentFolder.addChild(folder);
				childFolders.add(folder);
			}
		} catch (SQLException se) {
			log.error("An error occurred while loading the folders: " + se.getMessage(), se);
		} finally {
			DataMain.closeResultSet(rs);
		}

		for (Iterator iterator = childFolders.iterator(); iterator.hasNext();) {
			loadChildFolders((Folder)iterator.next());
		}
	}

	/**
	 * Returns every folder, top-level folders and sub-folders alike, parents before their
	 * children.
	 */
	private static ArrayList getAllFolders() {
		loadFolders();
		ArrayList allFolders = new ArrayList();
		synchronized (topLevelFolders) {
			for (Iterator iterator = topLevelFolders.iterator(); iterator.hasNext();) {
				addFolderAndSubFolders((Folder)iterator.next(), allFolders);
			}
		}
		return allFolders;
	}

	private static void addFolderAndSubFolders(Folder folder, ArrayList list) {
		list.add(folder);
		for (Iterator iterator = folder.getChildrenIterator(); iterator.hasNext();) {
			Object child = iterator.next();
			if (child instanceof Folder) {
				addFolderAndSubFolders((Folder)child, list);
			}
		}
	}

	/**
	 * Returns an iterator over every folder (top-level folders and sub-folders).
	 */
	public static Iterator getFoldersIterator() {
		return getAllFolders().iterator();
	}

	/**
	 * Returns the folder with the given id, or null if there is none (-1 means no folder).
	 */
	public static Folder getFolderByID(int folderID) {
		if (folderID == -1) {
			return null;
		}
		for (Iterator iterator = getAllFolders().iterator(); iterator.hasNext();) {
			Folder folder = (Folder)iterator.next();
			if (folder.getID() == folderID) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * Returns the first folder with the given name (ignoring case), or null if there is none.
	 */
	public static Folder getFolderByName(String name) {
		for (Iterator iterator = getAllFolders().iterator(); iterator.hasNext();) {
			Folder folder = (Folder)iterator.next();
			if (General.equalsUpperCase(folder.getName(), name)) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * Returns how many folders have the given name (ignoring case).
	 */
	public static int getNumFoldersWithName(String name) {
		int numFolders = 0;
		for (Iterator iterator = getAllFolders().iterator(); iterator.hasNext();) {
			if (General.equalsUpperCase(((Folder)iterator.next()).getName(), name)) {
				numFolders++;
			}
		}
		return numFolders;
	}

	/**
	 * Creates a new top-level folder with a name no other folder has ("New Folder",
	 * "New Folder 2", ...). The folder is saved with the next {@link #save()}.
	 */
	public static Folder addNewFolder() {
		String name = NEW_FOLDER_NAME;
		for (int i = 2; getNumFoldersWithName(name) > 0; i++) {
			name = NEW_FOLDER_NAME + " " + i;
		}
		Folder folder = new Folder(name);
		addFolder(folder);
		return folder;
	}

	/**
	 * Adds a folder to the top-level folders.
	 */
	public static void addFolder(Folder folder) {
		loadFolders();
		synchronized (topLevelFolders) {
			for (Iterator iterator = topLevelFolders.iterator(); iterator.hasNext();) {
				if (iterator.next() == folder) {
					return;
				}
			}
			topLevelFolders.add(folder);
		}
	}

	/**
	 * Takes a folder out of the top-level folders (used when it is moved into another folder).
	 */
	public static void removeFolder(Folder folder) {
		loadFolders();
		synchronized (topLevelFolders) {
			for (Iterator iterator = topLevelFolders.iterator(); iterator.hasNext();) {
				if (iterator.next() == folder) {
					iterator.remove();
					return;
				}
			}
		}
	}

	/**
	 * Deletes a folder and everything in it: its sub-folders, scraping sessions, scripts and proxy
	 * sessions are removed from their managers and deleted from the database.
	 */
	public static void deleteFolder(Folder folder) {
		if ((folder == null) || (folder == Folder.getRootFolder())) {
			return;
		}

		for (Iterator iterator = folder.getChildrenIterator(); iterator.hasNext();) {
			Object child = iterator.next();
			if (child instanceof Folder) {
				deleteFolder((Folder)child);
			} else if (child instanceof ScrapingSession) {
				ScrapingSessionManager.getInstance().removeScrapingSession((ScrapingSession)child);
				((ScrapingSession)child).delete();
			} else if (child instanceof Script) {
				ScriptManager.removeScript((Script)child);
				((Script)child).delete();
			} else if (child instanceof HTTPSession) {
				HTTPSessionManager.removeHTTPSession((HTTPSession)child);
				((HTTPSession)child).delete();
			}
			folder.removeChild(child);
		}

		if (folder.getParentFolder() != null) {
			folder.getParentFolder().removeChild(folder);
		} else {
			removeFolder(folder);
		}
		folder.delete();
	}

	/**
	 * Saves every folder, parents before their children, so each child is saved with its
	 * parent's id.
	 */
	public static void save() {
		for (Iterator iterator = getAllFolders().iterator(); iterator.hasNext();) {
			((Folder)iterator.next()).save();
		}
	}
}
