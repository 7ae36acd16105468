package com.garvotra.model;

import com.garvotra.business.BFolder;
import com.garvotra.util.General;

import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A folder of the project explorer tree (table folder). A folder holds sub-folders, scraping
 * sessions, scripts and proxy sessions. Folders are kept by {@link FolderManager}.
 * <p>
 * The root of the tree is represented by the single {@link #getRootFolder()} sentinel, which is
 * never saved: giving an object the root folder means it has no folder (folderid -1), and a folder
 * added to the root folder becomes a top-level folder.
 */
public class Folder implements Comparable {

	public static Logger log = Logger.getLogger(Folder.class);

	/** The sentinel for the root of the tree. */
	private static final Folder rootFolder = new Folder(-1, "Root");

	/** Primary key; -1 until the folder is saved for the first time. */
	private int folderID = -1;
	private String name = null;
	/** null for a top-level folder. */
	private Folder parentFolder = null;
	/** Folders, scraping sessions, scripts and proxy sessions in this folder, sorted. */
	private TreeSet children = new TreeSet();

	/**
	 * Creates a new folder that has not been saved yet.
	 *
	 * @param name the name of the folder
	 */
	public Folder(String name) {
		this(-1, name);
	}

	/**
	 * Creates a folder.
	 *
	 * @param folderID the primary key (-1 if not saved yet)
	 * @param name the name of the folder
	 */
	public Folder(int folderID, String name) {
		this.folderID = folderID;
		this.name = name;
	}

	/**
	 * Returns the sentinel that stands for the root of the tree.
	 */
	public static Folder getRootFolder() {
		return rootFolder;
	}

	public int getID() {
		return folderID;
	}

	public void setID(int folderID) {
		this.folderID = folderID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Folder getParentFolder() {
		return parentFolder;
	}

	/**
	 * Sets the parent folder; null or the root folder make this a top-level folder. The folder
	 * is taken out of its old parent's children (adding it to the new parent is done with
	 * {@link #addChild(Object)}).
	 */
	public void setParentFolder(Folder parentFolder) {
		if ((this.parentFolder != null) && (this.parentFolder != parentFolder)) {
			this.parentFolder.removeChild(this);
		}
		if (parentFolder == rootFolder) {
			parentFolder = null;
		}
		this.parentFolder = parentFolder;
	}

	/**
	 * Adds a folder, scraping session, script or proxy session to this folder. On the root
	 * folder only a folder is kept, as a top-level folder of the {@link FolderManager}; other
	 * objects are top-level when their folder is null.
	 */
	public void addChild(Object child) {
		if (this == rootFolder) {
			if (child instanceof Folder) {
				((Folder)child).setParentFolder(null);
				FolderManager.addFolder((Folder)child);
			}
			return;
		}
		if (child == this) {
			return;
		}
		synchronized (children) {
			if (!containsChild(child)) {
				children.add(child);
			}
		}
	}

	/**
	 * Removes the given object (the same instance) from this folder.
	 */
	public void removeChild(Object child) {
		synchronized (children) {
			// Names may have changed since the object was added, so the sorted set's own
			// lookup is not used.
			for (Iterator iterator = children.iterator(); iterator.hasNext();) {
				if (iterator.next() == child) {
					iterator.remove();
					return;
				}
			}
		}
	}

	private boolean containsChild(Object child) {
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			if (iterator.next() == child) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an iterator over a sorted copy of the children, so the caller may add or remove
	 * children while iterating.
	 */
	public Iterator getChildrenIterator() {
		synchronized (children) {
			return new TreeSet(children).iterator();
		}
	}

	/**
	 * Saves this folder (insert when its id is -1, update otherwise). The parent must have been
	 * saved first, so that its id is known.
	 */
	public void save() {
		if (this == rootFolder) {
			return;
		}
		setID(BFolder.setFolder(folderID, name, (parentFolder == null ? -1 : parentFolder.getID())));
	}

	/**
	 * Deletes the folder's own row. The contents are handled by {@link FolderManager#deleteFolder(Folder)}.
	 */
	public void delete() {
		if (folderID > -1) {
			BFolder.deleteFolder(folderID);
		}
	}

	/**
	 * Folders sort by name, ignoring case; a folder comes before any other kind of object with the
	 * same name.
	 */
	public int compareTo(Object object) {
		if (!(object instanceof Folder) && General.equalsUpperCase(getName(), object.toString())) {
			return -1;
		}
		int result = General.compareToUpperCase(getName(), object.toString());
		if ((result == 0) && (object instanceof Folder) && (object != this)) {
			Folder other = (Folder)object;
			result = String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
			if (result == 0) {
				result = (folderID < other.folderID) ? -1 : ((folderID > other.folderID) ? 1 : 0);
			}
			if (result == 0) {
				int thisHash = System.identityHashCode(this);
				int otherHash = System.identityHashCode(other);
				result = (thisHash < otherHash) ? -1 : ((thisHash > otherHash) ? 1 : 0);
			}
		}
		return result;
	}

	public String toString() {
		return name;
	}
}
