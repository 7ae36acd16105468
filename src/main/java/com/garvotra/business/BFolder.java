/*
 * Static pass-through from the business layer to DFolder for saving, listing and deleting folders
 * by id and parent id.
 */
package com.garvotra.business;

import com.garvotra.data.DFolder;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class BFolder {

	public static Logger log = Logger.getLogger(BFolder.class);
	
	public static int setFolder(int folderID, String name, int parentFolderID) {
		// Returns the int that DFolder.setFolder returns, unchanged.
		return DFolder.setFolder(folderID, name, parentFolderID);
	}
		
	public static ResultSet getTopLevelFolders() {
		return DFolder.getTopLevelFolders();
	}
	
	public static ResultSet getChildFolders(int parentFolderID) {
		return DFolder.getChildFolders(parentFolderID);
	}
	
	public static void deleteFolder(int folderID) {
		DFolder.deleteFolder(folderID);
	}
}
