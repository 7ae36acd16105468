/*
 * Static pass-through to DNavigationAction for saving, listing by owning scrapeable file, and
 * deleting navigation actions.
 */
package com.garvotra.business;

import com.garvotra.data.DNavigationAction;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class BNavigationAction {

	public static Logger log = Logger.getLogger(BNavigationAction.class);
		
	/**
	 * navigationActionType is the numeric code an action reports, for example 2 from
	 * TextEntryNavigationAction. parametersToSet holds that action's form parameters.
	 */
	public static int setNavigationAction(int navigationActionID, int scrapeableFileID, String name, int navigationActionType, int targetScrapeableFileID, String criteria, String parametersToSet, boolean invokedFromScript, int sequence) {
		return DNavigationAction.setNavigationAction(navigationActionID, scrapeableFileID, name, navigationActionType, targetScrapeableFileID, criteria, parametersToSet, invokedFromScript, sequence);
	}
	
	public static ResultSet getNavigationActionsForScrapeableFileID(int scrapeableFileID) {
		return DNavigationAction.getNavigationActionsForScrapeableFileID(scrapeableFileID);
	}
	
	public static void deleteNavigationAction(int navigationActionID) {
		DNavigationAction.deleteNavigationAction(navigationActionID);
	}
}
