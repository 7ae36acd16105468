/*
 * Lists the scraping sessions returned by the scraping-session service in a sortable table and
 * lets the user stop or remove them singly, by checkbox mark or in bulk. The constructor builds
 * the instruction label, the button bar and the table, fills the table once, registers the panel
 * with AppEventRouter and creates an idle refresh timer. Every action sends an async service call,
 * and both its success and failure callbacks call populateScrapingSessionTable so the table shows
 * the server's state again. Row 0 is the header and each data row keeps a
 * ScrapeableSessionCheckBox in column 0 that carries the session ID the bulk buttons send.
 * cbSelectAll is created by the first populate, which the constructor runs before any button can
 * be clicked, so the handlers that reset it can rely on it.
 */
package com.garvotra.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.ext.thapar.widget.SortableTable;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;

public class PanelScrapeableScrapingSessions extends FlowPanel implements AppEventHandler, WebConstants {

    /**
     * Row 0 is the header and rows 1 and up are sessions. Column 0 holds the row's checkbox and
     * column 7 holds the status text that the remove-completed button reads.
     */
    SortableTable tblScrapingSessions = null;
    private String identifier = null;
    private HorizontalPanel pnlButtons = null;
    /**
     * Built by addRefresher at the end of the constructor and only scheduled while the
     * Auto-refresh checkbox is checked.
     */
    private Timer refresher = null;
    /**
     * Stays false until a successful load with at least one row has clicked the Name header once.
     */
    private boolean initialSortOccurred = false;
    /**
     * Assigned when the header row is first built. Handlers uncheck it after bulk actions and
     * refreshes.
     */
    private SelectAllCheckBox cbSelectAll = null;
    
    public PanelScrapeableScrapingSessions() {
        // Main wrapper for component
        VerticalPanel pnlMain = new VerticalPanel();
        pnlMain.setSpacing(5);
        
        Label lblInstructions = new Label("This panel displays all scraping sessions that are either currently running, or have previously run.");
        lblInstructions.setStyleName("instructionText");
        pnlMain.add(lblInstructions);
        
        // Panel for buttons
        pnlButtons = new HorizontalPanel();
        pnlButtons.setSpacing(5);
        pnlButtons.setWidth("100%");
        // The button handlers only touch tblScrapingSessions when clicked, so building them before
        // the table exists is fine.
        generateButtons();
        
        pnlMain.add(pnlButtons);
        
        // Table for scraping sessions
        tblScrapingSessions = new SortableTable();
        tblScrapingSessions.setCellPadding(3);
        tblScrapingSessions.setCellSpacing(1);
        // Must follow the table's creation because it reads the row count. The first call also
        // builds the header row and cbSelectAll.
        populateScrapingSessionTable();
        pnlMain.add(tblScrapingSessions);
        tblScrapingSessions.setStyleName("sortableTable");
        
        setIdentifier("PanelRunRunningScrapingSessions");
        // Registering here lets a REFRESH_TABLE event from elsewhere reload this table through
        // handleAppEvent.
        AppEventRouter.getInstance().addAppEventHandler(this);

        add(pnlMain);
        
        // The Auto-refresh checkbox starts unchecked, so the timer cannot be started before this
        // call creates it.
        addRefresher();
    }
    
    private void generateButtons() {
        /////////////////
        // Left-Aligned Buttons
        /////////////////
        Button btnStopAllScrapingSessions = new Button("Stop All Scraping Sessions", new ClickHandler() {
            public void onClick(ClickEvent event) {
                ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                // Both outcomes reload the table, so rows match the server even after a partial
                // failure. A failure also shows an alert.
                AsyncCallback callback = new AsyncCallback() {
                    public void onSuccess(Object result) {
                        populateScrapingSessionTable();
                    }
                    public void onFailure(Throwable caught) {
                        populateScrapingSessionTable();
                        Window.alert("Unable to stop all scraping sessions.");
                    }
                };
                scrapingSessionService.stopAllRunningScrapingSessions(callback);
            }
        });
        
        PushButton btnStopMarkedScrapingSessions = new PushButton("Stop Marked Scraping Sessions", new ClickHandler() {
            public void onClick(ClickEvent event) {
                ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                AsyncCallback callback = new AsyncCallback() {
                    public void onSuccess(Object result) {
                        populateScrapingSessionTable();
                    }
                    public void onFailure(Throwable caught) {
                        populateScrapingSessionTable();
                        Window.alert("Unable to stop a marked scraping session.");
                    }
                };
                // One stop call goes out per checked row, and all of them share one callback. With
                // three rows marked, three replies arrive, and each one reloads the table (each
                // failure also alerts).
                ScrapeableSessionCheckBox cbScrapeableSession = null;
                // Starts at 1 to skip the header row, whose column 0 is the select-all box and not
                // a session checkbox.
                for (int i = 1; i < tblScrapingSessions.getRowCount(); i++) {
                    cbScrapeableSession = (ScrapeableSessionCheckBox) tblScrapingSessions.getWidget(i, 0);
                    if (cbScrapeableSession.getValue()) {
                        scrapingSessionService.stopRunningScrapingSession(cbScrapeableSession.getScrapeableSessionID(), callback);
                    }
                }
                // Runs as soon as the calls are sent, not when they finish. The row checkboxes
                // need no reset because each reload replaces them.
                cbSelectAll.setValue(false);
            }
        });
        PushButton btnRemoveMarkedScrapingSessions = new PushButton("Remove Marked Scraping Sessions", new ClickHandler() {
            public void onClick(ClickEvent event) {
                ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                AsyncCallback callback = new AsyncCallback() {
                    public void onSuccess(Object result) {
                        populateScrapingSessionTable();
                    }
                    public void onFailure(Throwable caught) {
                        populateScrapingSessionTable();
                        Window.alert("Unable to remove a marked scraping session.");
                    }
                };
                ScrapeableSessionCheckBox cbScrapeableSession = null;
                for (int i = 1; i < tblScrapingSessions.getRowCount(); i++) {
                    cbScrapeableSession = (ScrapeableSessionCheckBox) tblScrapingSessions.getWidget(i, 0);
                    if (cbScrapeableSession.getValue()) {
                        // Same pattern as the stop-marked button. Each checked row sends its own
                        // remove call, and each reply triggers a reload.
                        scrapingSessionService.removeScrapeableSession(cbScrapeableSession.getScrapeableSessionID(), callback);
                    }
                }
                cbSelectAll.setValue(false);
            }
        });
        PushButton btnRemoveCompletedScrapingSessions = new PushButton("Remove Completed Scraping Sessions", new ClickHandler() {
            public void onClick(ClickEvent event) {
                ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                AsyncCallback callback = new AsyncCallback() {
                    public void onSuccess(Object result) {
                        populateScrapingSessionTable();
                    }
                    public void onFailure(Throwable caught) {
                        populateScrapingSessionTable();
                        Window.alert("Unable to remove a completed scraping session.");
                    }
                };
                String status = "";
                ScrapeableSessionCheckBox cbScrapeableSession = null;
                // Ignores the checkboxes. Any row whose status text is anything other than exactly
                // "In Process" is removed, including an empty status.
                for (int i = 1; i < tblScrapingSessions.getRowCount(); i++) {
                    status = tblScrapingSessions.getText(i, 7);
                    cbScrapeableSession = (ScrapeableSessionCheckBox) tblScrapingSessions.getWidget(i, 0);
                    if (!status.equals("In Process")) {
                        scrapingSessionService.removeScrapeableSession(cbScrapeableSession.getScrapeableSessionID(), callback);
                    }
                }
                cbSelectAll.setValue(false);
            }
        });
        /////////////////
        // Right-Aligned Buttons
        /////////////////
        PushButton btnRefreshScrapingSessions = new PushButton("Refresh", new ClickHandler() {
            public void onClick(ClickEvent event) {
                populateScrapingSessionTable();
                cbSelectAll.setValue(false);
            }
        });
        btnRefreshScrapingSessions.setWidth("55");
        CheckBox cbAutoRefresh = new CheckBox("Auto-refresh");
        cbAutoRefresh.setValue(Boolean.FALSE);
        // Checking the box starts the repeating reload and unchecking cancels it.
        cbAutoRefresh.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                CheckBox cb = (CheckBox) event.getSource();
                boolean checked = cb.getValue();
                if (checked) {
                    startAutoRefresh();
                }
                else {
                    stopAutoRefresh();
                }
            }
        });
        
        /////////////////
        // Container Panels
        /////////////////
        HorizontalPanel pnlLeftButtons = new HorizontalPanel();
        pnlLeftButtons.setSpacing(5);
        pnlLeftButtons.add(btnStopAllScrapingSessions);
        pnlLeftButtons.add(btnStopMarkedScrapingSessions);
        pnlLeftButtons.add(btnRemoveCompletedScrapingSessions);
        pnlLeftButtons.add(btnRemoveMarkedScrapingSessions);
        HorizontalPanel pnlRightButtons = new HorizontalPanel();
        pnlRightButtons.setSpacing(5);
        pnlRightButtons.add(cbAutoRefresh);
        pnlRightButtons.setCellHorizontalAlignment(cbAutoRefresh, HasHorizontalAlignment.ALIGN_RIGHT);
        pnlRightButtons.setCellVerticalAlignment(cbAutoRefresh, HasVerticalAlignment.ALIGN_MIDDLE);
        pnlRightButtons.add(btnRefreshScrapingSessions);
        pnlRightButtons.setCellHorizontalAlignment(btnRefreshScrapingSessions, HasHorizontalAlignment.ALIGN_RIGHT);
        pnlButtons.add(pnlLeftButtons);
        pnlButtons.add(pnlRightButtons);
        pnlButtons.setCellHorizontalAlignment(pnlRightButtons, HasHorizontalAlignment.ALIGN_RIGHT);
    }
    
    private void populateScrapingSessionTable() {
        // Populate the table with a header, if it's not already there.
        if (tblScrapingSessions.getRowCount() < 1) {
            cbSelectAll = new SelectAllCheckBox();
            tblScrapingSessions.addColumnHeader(cbSelectAll, 0);
            tblScrapingSessions.addColumnHeader("Name", 1);
            tblScrapingSessions.addColumnHeader("Start Time", 2);
            tblScrapingSessions.addColumnHeader("Running Time", 3);
            tblScrapingSessions.addColumnHeader("Previous Running Time", 4);
            tblScrapingSessions.addColumnHeader("Num Records", 5);
            tblScrapingSessions.addColumnHeader("Previous Num Records", 6);
            tblScrapingSessions.addColumnHeader("Status", 7);
            tblScrapingSessions.addColumnHeader("Error?", 8);
            tblScrapingSessions.addColumnHeader("Error Message", 9);
            tblScrapingSessions.addColumnHeader("Peek Log", 10);
            tblScrapingSessions.addColumnHeader("Stop Scraping", 11);
    
            HTMLTable.RowFormatter rf = tblScrapingSessions.getRowFormatter();
            // Column numbers here are relied on elsewhere: 0 for checkboxes, 7 for the status and
            // 1 for the default sort.
            rf.setStyleName(0, "tableHeader");
        }
        
        // Remove all the rows except the header
        for (int i = tblScrapingSessions.getRowCount() - 1; i > 0; i--) {
            tblScrapingSessions.removeRow(i);
        }
        
        // Client-side logic to call the service
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        // Failures are reported with a message, leaving the table empty apart from the header.
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                // Anything other than an ArrayList is logged in the else branch and leaves the
                // table with only its header.
                if (result != null && result instanceof ArrayList) {
                    ArrayList scrapeableScrapingSessions = (ArrayList) result;
                    for (int i = tblScrapingSessions.getRowCount() - 1; i > 0; i--) {
                        tblScrapingSessions.removeRow(i);
                    }
                    HashMap scrapeableScrapingSession = null;
                    // Table row i holds list element i-1, because row 0 is the header. For
                    // example, three sessions fill rows 1 to 3.
                    for (int i = 1; i <= scrapeableScrapingSessions.size(); i++) {
                        scrapeableScrapingSession = (HashMap) scrapeableScrapingSessions.get(i-1);
                        // The checkbox keeps the session ID so the bulk buttons can send it
                        // without reading the table text.
                        ScrapeableSessionCheckBox cbScrapeableSession = new ScrapeableSessionCheckBox((String) scrapeableScrapingSession.get("ScrapeableSessionID"));
                        cbScrapeableSession.setName((String) scrapeableScrapingSession.get("Name"));
                        tblScrapingSessions.setValue(i, 0, cbScrapeableSession);
                        tblScrapingSessions.setValue(i, 1, (String) scrapeableScrapingSession.get("Name"));
                        tblScrapingSessions.setValue(i, 2, (String) scrapeableScrapingSession.get("StartTime"));
                        // The running times pass through WebUtil.getZeroForEmptyValue and stay
                        // strings.
                        tblScrapingSessions.setValue(i, 3, WebUtil.getZeroForEmptyValue((String) scrapeableScrapingSession.get("RunningTime")));
                        tblScrapingSessions.setValue(i, 4, WebUtil.getZeroForEmptyValue((String) scrapeableScrapingSession.get("PreviousRunningTime")));
                        // The record counts are wrapped as Integer values instead. new Integer
                        // throws NumberFormatException if the string is not a decimal integer, so
                        // a non-numeric count would stop the row loop at that row.
                        tblScrapingSessions.setValue(i, 5, new Integer(WebUtil.getZeroForEmptyValue((String) scrapeableScrapingSession.get("NumRecords"))));
                        tblScrapingSessions.setValue(i, 6, new Integer(WebUtil.getZeroForEmptyValue((String) scrapeableScrapingSession.get("PreviousNumRecords"))));
                        tblScrapingSessions.setValue(i, 7, (String) scrapeableScrapingSession.get("Status"));
                        tblScrapingSessions.setValue(i, 8, (String) scrapeableScrapingSession.get("Error"));
                        // Only the exact string "Yes" gets the error style, and it styles just
                        // that one cell.
                        if ("Yes".equals((String) scrapeableScrapingSession.get("Error"))) {
                            tblScrapingSessions.getFlexCellFormatter().addStyleName(i, 8, "error");
                        }
                        tblScrapingSessions.setValue(i, 9, (String) scrapeableScrapingSession.get("ErrorMessage"));
                        // The peek and stop buttons also take the session ID, so they act on their
                        // own row whatever the current sort order is.
                        PeekLogFileButton peekButton = new PeekLogFileButton((String) scrapeableScrapingSession.get("ScrapeableSessionID"));
                        tblScrapingSessions.setValue(i, 10, peekButton);
                        tblScrapingSessions.getFlexCellFormatter().setHorizontalAlignment(i, 10, HasHorizontalAlignment.ALIGN_CENTER);
                        
                        StopRunningScrapingSessionButton stopButton = new StopRunningScrapingSessionButton((String) scrapeableScrapingSession.get("ScrapeableSessionID"));
                        tblScrapingSessions.setValue(i, 11, stopButton);
                        tblScrapingSessions.getFlexCellFormatter().setHorizontalAlignment(i, 11, HasHorizontalAlignment.ALIGN_CENTER);
                        // Uses the same exact "In Process" text as the remove-completed button. A
                        // session with any other status gets a disabled Stop button.
                        if (!"In Process".equals((String) scrapeableScrapingSession.get("Status"))) {
                            stopButton.setEnabled(false);
                        }
                        
                        HTMLTable.RowFormatter rf = tblScrapingSessions.getRowFormatter();
                        rf.setStyleName(i, "tableRow");
                        
                        // Fires once, while writing the last row, so the sort sees the whole list.
                        if (!initialSortOccurred && i == scrapeableScrapingSessions.size()) {
                            // This just performs the Name sort that we want by default.
                            tblScrapingSessions.onCellClicked(tblScrapingSessions, 0, 1);
                            // Set after the last data row of the first non-empty successful load, so
                            // later refreshes never click the Name header again.
                            initialSortOccurred = true;
                        }
                    }
                }
                else {
                    // Logging is the only feedback here. No alert is shown, unlike onFailure.
                    GWT.log("Bad data returned for scrapeable scraping sessions.", new RuntimeException());
                }
            }
            public void onFailure(Throwable caught) {
                Window.alert("Unable to load the scraping sessions.");
            }
        };
        // The reply may come back after another populate has already started. Each reply clears
        // the data rows and then writes rows from 1 upward.
        scrapingSessionService.getScrapeableSessions(callback);
    }
    
    /**
     * Each tick does what the Refresh button does: it reloads the table and unchecks select-all.
     */
    private void addRefresher() {
        refresher = new Timer() {
            public void run() {
                populateScrapingSessionTable();
                cbSelectAll.setValue(false);
            }
        };
    }
    
    private void startAutoRefresh() {
        // Reloads every 2000 ms, that is every two seconds, until stopAutoRefresh cancels the
        // timer.
        refresher.scheduleRepeating(2000);
    }
    private void stopAutoRefresh() {
        refresher.cancel();
    }
    
    /**
     * Row checkbox that carries its session's ID. The table can sort the checkbox column through
     * compareTo.
     */
    private class ScrapeableSessionCheckBox extends CheckBox implements Comparable {
        String scrapeableSessionID = null;
        public ScrapeableSessionCheckBox(String scrapeableSessionID) {
            this.setScrapeableSessionID(scrapeableSessionID);
        }
        public String getScrapeableSessionID() {
            return scrapeableSessionID;
        }
        private void setScrapeableSessionID(String scrapeableSessionID) {
            this.scrapeableSessionID = scrapeableSessionID;
        }
        /**
         * Compares the other box's ID to this one's, so the order is the reverse of plain string
         * order. With this ID "a" and the other "b", the result is positive. A null argument
         * returns -1.
         */
        public int compareTo(Object cbScrapeableSession) {
            if (cbScrapeableSession == null) {
                return -1;
            }
            return ((ScrapeableSessionCheckBox) cbScrapeableSession).getScrapeableSessionID().compareTo(this.getScrapeableSessionID());
        }
    }
    /**
     * Select-all checkbox for the header; it always compares as equal
     * and checks or unchecks all the row checkboxes.
     */
    private class SelectAllCheckBox extends CheckBox implements Comparable {
        /**
         * The handler reads the box's value after the click and applies it to every row, so
         * clicking once checks all rows and clicking again unchecks them.
         */
        public SelectAllCheckBox() {
            this.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    CheckBox cb = (CheckBox) event.getSource();
                    boolean checked = cb.getValue();
                    checkAllCheckBoxes(checked);
                }
            });
        }
        /**
         * Always returning 0 keeps the header box neutral when the table compares values.
         */
        public int compareTo(Object cbScrapingSession) {
            return 0;
        }
    }
    
    /**
     * Row button that raises a DISPLAY_PEEK_LOG_DIALOG AppEvent carrying its session ID under
     * SCRAPEABLE_SESSION_ID. This panel does not call the service for it.
     */
    private class PeekLogFileButton extends PushButton implements Comparable {
        String scrapeableSessionID = null;
        public PeekLogFileButton(String scrapeableSessionID) {
            super("Peek");
            this.setScrapeableSessionID(scrapeableSessionID);
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    final AppEvent ape = new AppEvent("DISPLAY_PEEK_LOG_DIALOG");
                    ape.setData("SCRAPEABLE_SESSION_ID", getScrapeableSessionID());
                    AppEventRouter.getInstance().handleAppEvent(ape);
                }
            };
            this.addClickHandler(clickHandler);
        }
        private String getScrapeableSessionID() {
            return scrapeableSessionID;
        }
        private void setScrapeableSessionID(String scrapeableSessionID) {
            this.scrapeableSessionID = scrapeableSessionID;
        }
        /**
         * Same reversed ID order and null handling as ScrapeableSessionCheckBox.compareTo.
         */
        public int compareTo(Object obj) {
            if (obj == null) {
                return -1;
            }
            return ((PeekLogFileButton) obj).getScrapeableSessionID().compareTo(this.getScrapeableSessionID());
        }
    }
    /**
     * Row button that stops one session. populateScrapingSessionTable disables it unless the row's
     * status is "In Process".
     */
    private class StopRunningScrapingSessionButton extends PushButton implements Comparable {
        String scrapeableSessionID = null;
        public StopRunningScrapingSessionButton(String scrapeableSessionID) {
            super("Stop");
            this.setScrapeableSessionID(scrapeableSessionID);
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                    AsyncCallback callback = new AsyncCallback() {
                        public void onSuccess(Object result) {
                            // Reloads the table on success and on failure, so the button's enabled
                            // state and the status column refresh together.
                            populateScrapingSessionTable();
                        }
                        public void onFailure(Throwable caught) {
                            populateScrapingSessionTable();
                            Window.alert("Unable to stop the scraping session.");
                        }
                    };
                    scrapingSessionService.stopRunningScrapingSession(getScrapeableSessionID(), callback);
                }
            };
            this.addClickHandler(clickHandler);
        }
        private String getScrapeableSessionID() {
            return scrapeableSessionID;
        }
        private void setScrapeableSessionID(String scrapeableSessionID) {
            this.scrapeableSessionID = scrapeableSessionID;
        }
        public int compareTo(Object obj) {
            if (obj == null) {
                return -1;
            }
            // Same reversed ID order and null handling as the other row widgets.
            return ((StopRunningScrapingSessionButton) obj).getScrapeableSessionID().compareTo(this.getScrapeableSessionID());
        }
    }
    /**
     * Casts column 0 of every data row. This relies on populateScrapingSessionTable putting a
     * ScrapeableSessionCheckBox there in each row it writes.
     */
    private void checkAllCheckBoxes(boolean doCheck) {
        ScrapeableSessionCheckBox cbScrapeableSession = null;
        for (int i = 1; i < tblScrapingSessions.getRowCount(); i++) {
            cbScrapeableSession = (ScrapeableSessionCheckBox) tblScrapingSessions.getWidget(i, 0);
            cbScrapeableSession.setValue(new Boolean(doCheck));
        }
    }
    public String getIdentifier() {
        return identifier;
    }
    /**
     * The constructor sets this to a fixed string.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    /**
     * Only the REFRESH_TABLE message triggers a reload. Any other message is ignored, and
     * select-all is not unchecked on this path.
     */
    public void handleAppEvent(AppEvent ape) {
        if ("REFRESH_TABLE".equals(ape.getMessage())) {
            populateScrapingSessionTable();
            return;
        }
    }
}
