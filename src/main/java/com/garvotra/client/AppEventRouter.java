/*
 * Dispatches AppEvents to registered handlers by mapping each known message to a handler
 * identifier and calling that handler. Handlers register once under a unique identifier in one
 * shared instance, and lookups scan that set linearly. Messages with no matching rule, or whose
 * target handler has not registered, are dropped without error. Two compound messages are split
 * into a tab selection followed by a table refresh, reusing and rewriting the same event object.
 */
package com.garvotra.client;

import com.garvotra.client.util.WebConstants;

import java.util.HashSet;
import java.util.Iterator;

public class AppEventRouter implements WebConstants {
    /**
     * Created lazily on the first getInstance call; all callers share it, so a handler registered
     * anywhere is visible to every sender.
     */
    private static AppEventRouter appEventRouterSingleton = null;
    private HashSet appEventHandlers = null;

    public static AppEventRouter getInstance() {
        if (appEventRouterSingleton == null) {
            appEventRouterSingleton = new AppEventRouter();
        }

        return appEventRouterSingleton;
    }

    private HashSet getAppEventHandlers() {
        if (appEventHandlers == null) {
            appEventHandlers = new HashSet();
        }

        return appEventHandlers;
    }

    private Iterator getAppEventHandlersIterator() {
        return getAppEventHandlers().iterator();
    }

    /**
     * Registration is first-wins: a handler whose identifier equals one already in the set is
     * ignored, so a later handler cannot replace an earlier one with the same identifier.
     */
    public void addAppEventHandler(AppEventHandler appEventHandler) {
        if (appEventHandler == null) {
            return;
        }

        Iterator iterator = getAppEventHandlersIterator();
        while (iterator.hasNext()) {
            AppEventHandler tmpAppEventHandler = (AppEventHandler) iterator.next();
            if (appEventHandler.getIdentifier().equals(tmpAppEventHandler.getIdentifier())) {
                return;
            }
        }

        getAppEventHandlers().add(appEventHandler);
    }

    /**
     * Linear scan; because registration keeps identifiers unique, at most one handler can match.
     */
    public AppEventHandler getAppEventHandler(String identifier) {
        if (identifier == null) {
            return null;
        }

        Iterator iterator = getAppEventHandlersIterator();
        while (iterator.hasNext()) {
            AppEventHandler tmpAppEventHandler = (AppEventHandler) iterator.next();
            if (tmpAppEventHandler.getIdentifier().equals(identifier)) {
                return tmpAppEventHandler;
            }
        }

        return null;
    }

    /**
     * An event for an identifier with no registered handler is discarded silently.
     */
    private void routeAppEventToHandler(AppEvent ape, String identifier) {
        if ((ape == null) || (identifier == null)) {
            return;
        }

        AppEventHandler appEventHandler = getAppEventHandler(identifier);
        if (appEventHandler == null) {
            return;
        }

        appEventHandler.handleAppEvent(ape);
    }

    /**
     * Only exact, case-sensitive message matches are routed; any other message, including a null
     * message, falls through every test and does nothing.
     */
    public void handleAppEvent(AppEvent ape) {

        if ("SCHEDULE_SCRAPING_SESSION".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "GarvoTraWeb");
            return;
        }

        if ("DISPLAY_SCRAPING_SESSION_SCHEDULER_DIALOG".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }

        if ("SELECT_TAB".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }

        if ("SELECT_RUN_RUNNING_TAB_AND_REFRESH_TABLE".equals(ape.getMessage())) {
            // The caller's event is changed in place: after this branch it holds message
            // REFRESH_TABLE and TAB_TO_SELECT set to RUN_RUNNING_SESSION_TAB. The tab is selected
            // before the table is refreshed, and the refresh handler also receives the
            // TAB_TO_SELECT entry.
            ape.setMessage("SELECT_TAB");
            ape.setData("TAB_TO_SELECT", "RUN_RUNNING_SESSION_TAB");
            routeAppEventToHandler(ape, "PanelMainContent");
            ape.setMessage("REFRESH_TABLE");
            routeAppEventToHandler(ape, "PanelRunRunningScrapingSessions");
            return;
        }

        if ("SELECT_SHEDULED_TAB_AND_REFRESH_TABLE".equals(ape.getMessage())) {
            // Same two-step rewrite as the branch above, aimed at the scheduled-sessions tab and
            // its table.
            ape.setMessage("SELECT_TAB");
            ape.setData("TAB_TO_SELECT", "SCHEDULED_SESSION_TAB");
            routeAppEventToHandler(ape, "PanelMainContent");
            ape.setMessage("REFRESH_TABLE");
            routeAppEventToHandler(ape, "PanelScheduledScrapingSessions");
            return;
        }

        if ("DISPLAY_SETTINGS_DIALOG".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }

        if ("DISPLAY_IMPORT_DIALOG".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }

        if ("DISPLAY_ENTER_REGISTRATION_INFORMATION_DIALOG".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }

        if ("DISPLAY_PEEK_LOG_DIALOG".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }

        if ("DISPLAY_NOTES_DIALOG".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelMainContent");
            return;
        }
        
        if ("HIDE_REGISTRATION_BUTTON".equals(ape.getMessage())) {
            routeAppEventToHandler(ape, "PanelTopNav");
            return;
        }    
     }
}
