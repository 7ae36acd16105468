package com.garvotra.data;

import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 *  This class does all of the data manipulation and access for the Folder object/table.
 *  It has static methods only.  It eliminates all data access
 *  code from the data object itself to keep thing nice and easy.  A folder represents a
 *  Category.
 * 
 */
public class DFolder {
    public static Logger log = Logger.getLogger(DFolder.class);

    /**
     *  Create or Update a folder/category 
     * 
     * @param folderID -1 for create, > 0 for update
     * @param name the name for the folder
     * @param parentFolderID the parent folder/category's ID
     * @return the folderID
     */
    public static int setFolder(int folderID, String name, int parentFolderID) {
        if (folderID == -1) {
            return DataMain.executeInsert("INSERT INTO folder ( parent_folderid, name) " +
                    "VALUES ( " + 
                    parentFolderID + ", " + 
                    General.prepareStringForDatabase(name) + ")");
            
        } else {
            DataMain.executeUpdate("UPDATE folder SET " +
                    "parent_folderid = " + parentFolderID + ", " +
                    "name = " + General.prepareStringForDatabase(name) + " " +
                    "WHERE folderid = " + folderID);
            return folderID;
        }
    }
    
    /**
     * Get a ResultSet of the top-most level folder/categories
     * 
     * @return ResultSet of top-level folder/categories
     */
    public static ResultSet getTopLevelFolders() {
        return DataMain.executeSelect("SELECT * FROM folder WHERE parent_folderid = -1");        
    }
    
    /**
     * Get a ResultSet of the child folder/categories of a parent folder
     * 
     * @param parentFolderID the parent folderID to query child folders
     * @return ResultSet of child folders
     */
    public static ResultSet getChildFolders(int parentFolderID) {
        return DataMain.executeSelect("SELECT * FROM folder WHERE parent_folderid = " + parentFolderID);
    }
    
    /**
     * Delete a folder/category
     * 
     * @param folderID the folderID to delete
     */
    public static void deleteFolder(int folderID) {
        DataMain.executeDelete("DELETE FROM folder WHERE folderid = " + folderID);
    }
    
}
