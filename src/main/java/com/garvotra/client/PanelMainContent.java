package com.garvotra.client;

import com.google.gwt.user.client.ui.TabPanel;
import com.garvotra.client.util.WebConstants;

import java.util.HashMap;

/**
 * Main content of the page: the tabs holding the runnable, the running/completed and the scheduled
 * scraping sessions. It is also the handler that opens the dialogs, since every dialog and tab
 * event is routed to "PanelMainContent".
 */
public class PanelMainContent extends TabPanel implements AppEventHandler, WebConstants {

    /**
     * Identification of this AppEventHandler.  Used primarily for debugging purposes.
     */
    private String identifier = null;

    private static final int TAB_RUNNABLE = 0;
    private static final int TAB_RUN_RUNNING = 1;
    private static final int TAB_SCHEDULED = 2;


    public PanelMainContent() {
        setWidth("100%");

        // Tabs are added in the order of the TAB_* indices above.
        add(new PanelRunnableScrapingSessions(), "Scraping Sessions");
        add(new PanelScrapeableScrapingSessions(), "Running/Completed");
        add(new PanelScheduledScrapingSessions(), "Scheduled");
        selectTab(TAB_RUNNABLE);

        setIdentifier(GUI_PANEL_MAIN_CONTENT);
        AppEventRouter.getInstance().addAppEventHandler(this);
    }


    /**
     * Obtain the identification of this AppEventHandler.  Used primarily for debugging purposes.
     * 
     * @return identification of this AppEventHandler.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Set the identification of this AppEventHandler.  Used primarily for debugging purposes.
     * 
     * @param identifier Identification of this AppEventHandler.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Selects a tab (SELECT_TAB with TAB_TO_SELECT) or opens the dialog named by the message.
     * Unknown messages and unknown tab keys are ignored.
     */
    public void handleAppEvent(AppEvent ape) {
        String message = ape.getMessage();

        if (APE_SELECT_TAB.equals(message)) {
            Object tab = ape.getData(APD_TAB_TO_SELECT);
            if (APD_RUNNABLE_SESSION_TAB.equals(tab)) {
                selectTab(TAB_RUNNABLE);
            } else if (APD_RUN_RUNNING_SESSION_TAB.equals(tab)) {
                selectTab(TAB_RUN_RUNNING);
            } else if (APD_SCHEDULED_SESSION_TAB.equals(tab)) {
                selectTab(TAB_SCHEDULED);
            }
            return;
        }

        if (APE_DISPLAY_SCRAPING_SESSION_SCHEDULER_DIALOG.equals(message)) {
            new DialogBoxScheduleScrapingSession((HashMap) ape.getData(APD_SCHEDULED_SCRAPING_SESSION_DATA)).center();
            return;
        }

        if (APE_DISPLAY_SETTINGS_DIALOG.equals(message)) {
            new DialogBoxSettings().center();
            return;
        }

        if (APE_DISPLAY_IMPORT_DIALOG.equals(message)) {
            new DialogBoxFileImport().center();
            return;
        }

        if (APE_DISPLAY_ENTER_REGISTRATION_INFORMATION_DIALOG.equals(message)) {
            new DialogBoxEnterRegistrationInformation().center();
            return;
        }

        if (APE_DISPLAY_PEEK_LOG_DIALOG.equals(message)) {
            new DialogBoxPeekLog((String) ape.getData(APD_SCRAPEABLE_SESSION_ID)).center();
            return;
        }

        if (APE_DISPLAY_NOTES_DIALOG.equals(message)) {
            new DialogBoxNotes((String) ape.getData(APD_SCRAPING_SESSION_ID)).center();
            return;
        }
    }
}
