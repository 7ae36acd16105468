/*
 * Contract for objects that belong to a Folder and can be reassigned, moved, or removed from it.
 */
package com.garvotra.common;

import com.garvotra.model.Folder;

import org.apache.log4j.Category;

public interface Folderable {

	public static Category log = Category.getInstance(Folderable.class.getName());
	
	public Folder getFolder() ;
	public void setFolder(Folder folder);
	public void removeFromFolder();
	
	public void moveToNewFolder(Folder newFolder);
}
