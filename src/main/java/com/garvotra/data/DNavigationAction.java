package com.garvotra.data;

import com.garvotra.util.DataMain;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 *  This class does all of the data manipulation and access for the navigation_action table
 *  (the navigation actions of a scrapeable file). It has static methods only.
 * 
 */
public class DNavigationAction {

    public static Logger log = Logger.getLogger(DNavigationAction.class);

    /**
     * Add or update a navigation action
     *
     * @param navigationActionID -1 for insert, any other value for update
     * @param scrapeableFileID the scrapeable file the action belongs to
     * @param name the name of the action
     * @param navigationActionType 1 form, 2 text entry, 3 click, 4 list selection
     * @param targetScrapeableFileID the scrapeable file the action leads to (-1 for none)
     * @param criteria how the page element is found
     * @param parametersToSet the parameters the action sets
     * @param invokedFromScript whether the action is only run from a script
     * @param sequence order of the action within the scrapeable file
     * @return the navigation action ID
     */
    public static int setNavigationAction(int navigationActionID, int scrapeableFileID, String name, 
            int navigationActionType, int targetScrapeableFileID, String criteria, String parametersToSet, 
            boolean invokedFromScript, int sequence) {
        if (navigationActionID == -1) {
            return DataMain.executePreparedInsert("INSERT INTO navigation_action ( scrapeablefileid, name, " +
                    "navigation_action_type, target_scrapeablefileid, criteria, parameters_to_set, " +
                    "invoked_from_script, sequence ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )",
                    scrapeableFileID, name, navigationActionType, targetScrapeableFileID, criteria, 
                    parametersToSet, invokedFromScript, sequence);
        } else {
            DataMain.executePreparedUpdate("UPDATE navigation_action SET scrapeablefileid = ?, name = ?, " +
                    "navigation_action_type = ?, target_scrapeablefileid = ?, criteria = ?, " +
                    "parameters_to_set = ?, invoked_from_script = ?, sequence = ? " +
                    "WHERE navigation_actionid = ?",
                    scrapeableFileID, name, navigationActionType, targetScrapeableFileID, criteria, 
                    parametersToSet, invokedFromScript, sequence, navigationActionID);
            return navigationActionID;
        }
    }

    /**
     * Get the navigation actions of a scrapeable file, in sequence order
     *
     * @param scrapeableFileID the scrapeable file
     * @return ResultSet of the navigation action records
     */
    public static ResultSet getNavigationActionsForScrapeableFileID(int scrapeableFileID) {
        return DataMain.executePreparedSelect("SELECT * FROM navigation_action WHERE scrapeablefileid = ? " +
                "ORDER BY sequence", scrapeableFileID);
    }

    /**
     * Delete a navigation action
     *
     * @param navigationActionID the navigation action to delete
     */
    public static void deleteNavigationAction(int navigationActionID) {
        DataMain.executePreparedUpdate("DELETE FROM navigation_action WHERE navigation_actionid = ?", 
                navigationActionID);
    }

    /**
     * Clear the target of the navigation actions that lead to the given scrapeable file (used
     * when that file is deleted)
     *
     * @param scrapeableFileID the scrapeable file that is no longer a target
     */
    public static void clearTargetScrapeableFileID(int scrapeableFileID) {
        DataMain.executePreparedUpdate("UPDATE navigation_action SET target_scrapeablefileid = -1 " +
                "WHERE target_scrapeablefileid = ?", scrapeableFileID);
    }
}
