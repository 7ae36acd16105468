/*
 * Shows every runnable scraping session in a TreeTable, either as a flat list or grouped under
 * folder rows, and lets the user run, schedule, export, remove or annotate each one.
 * populateScrapingSessionTable clears the table and writes a header row holding the select-all
 * box. It then asks the scraping session service for data and fills in rows from an async
 * callback. Each data row is built by getRunnableScrapingSessionAsObjectArray as 13 cells, and its
 * buttons carry the session name or ID they act on. The view mode, the request counter and the
 * current select-all box are shared by every reload path: the constructor, the Refresh button, the
 * view selector, the run-marked and remove callbacks, and the REFRESH_TABLE app event. The
 * scheduler dialog, the notes dialog and the running tab are reached by sending AppEvents through
 * the AppEventRouter singleton.
 */
package com.garvotra.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.mattboyd.gwt.treetable.client.TreeItem;
import com.mattboyd.gwt.treetable.client.TreeTable;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the panel for selecting a scraping session to run.
 */
@SuppressWarnings("deprecation")
public class PanelRunnableScrapingSessions extends FlowPanel implements AppEventHandler, WebConstants
{
    // interface components 
    TreeTable tblScrapingSessions               = null;
    /**
     * Filled by generateButtons, so it must be created before that call in the constructor.
     */
    private HorizontalPanel pnlButtons          = null;
    /**
     * Name under which this panel registers with AppEventRouter; the constructor sets it before
     * registering.
     */
    private String identifier                   = null;
    private boolean initialSortOccurred         = false;
    /**
     * Replaced by a fresh instance each time the table is repopulated, because the header row is
     * rebuilt; code that resets it through this field reaches the box currently shown in row 0.
     */
    private SelectAllCheckBox cbSelectAll       = null;
    /**
     * Generation counter for table loads. Each populate call increments it and captures the new
     * value, and a callback whose captured value no longer matches returns without touching the
     * table. For example, if Refresh is clicked twice, requests 1 and 2 are sent; if the reply to
     * request 1 arrives after request 2 has begun, it is dropped, so old rows are never appended
     * under the newer header.
     */
    private int populateRequest                 = 0;
    
    /**
     * These two strings are also the list box item texts, so the change handler can store the
     * selected text straight into viewAs and the populate method can compare it against these
     * constants.
     */
    private static final String VIEW_AS_LIST            = "List";
    private static final String VIEW_AS_FOLDERS         = "Folders";
    /**
     * Starts as the flat list, and the list box also lists List first, so the selector and the
     * table agree on first display.
     */
    private String viewAs                       = VIEW_AS_LIST;
    

    
    /**
     * Constructor.
     */
    public PanelRunnableScrapingSessions()
    {
        // create the interface
        VerticalPanel pnlMain = new VerticalPanel();
        pnlMain.setSpacing(5);
        
        HTML lblInstructions = new HTML("This panel displays all scraping sessions in this screen-scraper " +
            "instance. It also shows information for the <b>most recent</b> runs of the scraping sessions.  From " +
            "here you can run a scraping session immediately, or schedule one to be run at a later time.  If you " +
            "click the \"Run Now\" button the scraping session will start immediately using the default settings " +
            "designated in the \"Settings\" dialog box.  If you use the \"Schedule\" button, you'll have the " +
            "chance to set other parameters for the scraping session.");
        lblInstructions.setStyleName("instructionText");
        pnlMain.add(lblInstructions);

        // Created before generateButtons runs, because that method adds the run button, view
        // selector and Refresh button to this panel.
        pnlButtons = new HorizontalPanel();
        pnlButtons.setWidth("100%");
        pnlButtons.setSpacing(5);
        
        this.generateButtons();

        pnlMain.add(pnlButtons);
        
        
        // create the table that contains the scraping sessions
        this.tblScrapingSessions = new TreeTable();
        this.tblScrapingSessions.setCellPadding(3);
        this.tblScrapingSessions.setCellSpacing(1);
        // Starts the first load. Rows arrive later through the async callback, so the table shows
        // only the header until the service replies.
        this.populateScrapingSessionTable();
        pnlMain.add(tblScrapingSessions);

        // style the table
        this.tblScrapingSessions.setStyleName("treeTable");

        // register as listener with AppEventRouter
        this.setIdentifier("PanelRunnableScrapingSessions");
        // Registering lets REFRESH_TABLE events sent from elsewhere reload this table through
        // handleAppEvent.
        AppEventRouter.getInstance().addAppEventHandler(this);

        this.add(pnlMain);
    }
    
    
    /**
     * Populates the scraping session table with the list of available scraping
     * sessions starting with a header row at the beginning.
     */
    private void populateScrapingSessionTable()
    {
        // remove all rows from the table
        this.tblScrapingSessions.removeItems();
        
        // A new select-all box is made on every load, because removeItems discarded the old header
        // row. The field is updated so the button handlers reset the box that is actually on
        // screen.
        this.cbSelectAll = new SelectAllCheckBox();
        // This column order fixes the layout every data row and folder row must follow: 13 cells,
        // with the checkbox at 0, Run Now at 9 and Notes at 12. Changing it means changing
        // getRunnableScrapingSessionAsObjectArray and the folder row array in the same way.
        Object[] header = {this.cbSelectAll, "Name", "Start Time", "Running Time", "Previous Running Time",
                "Num Records", "Previous Num Records", "Status", "Export", "Run Now", "Schedule", "Remove", "Notes"};
        this.tblScrapingSessions.addItem(header);
        
        // set the formatting of the first row so the names will appear as headers
        HTMLTable.RowFormatter rowFormatter = this.tblScrapingSessions.getRowFormatter();
        // Row 0 is always this header, which is why every loop over table rows in this class
        // starts at index 1.
        rowFormatter.setStyleName(0, "tableHeader");

        // get the list of scraping sessions from the server
        ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
        // Captured in a final local so that both anonymous callbacks below can compare it with the
        // field when the reply arrives.
        final int request = ++this.populateRequest;
        
        // Only the exact text List takes the flat path. Any other value, which the selector limits
        // to Folders, asks for folder-grouped data.
        if (viewAs.equals(VIEW_AS_LIST))
        {
            AsyncCallback callback = new AsyncCallback() {
                public void onSuccess(Object result) 
                {
                    // Drops a reply that belongs to an older load.
                    if (request != PanelRunnableScrapingSessions.this.populateRequest)
                    {
                        return;
                    }
                    // Any result that is not an ArrayList, null included, leaves just the header.
                    // The same happens on failure, since onFailure does nothing.
                    if (result != null && result instanceof ArrayList<?>)
                    {
                        // Each element is a HashMap of session fields read by
                        // getRunnableScrapingSessionAsObjectArray. The loop index i counts from 1,
                        // so it equals the table row the session lands in, one past its list
                        // position because of the header: the session at list index 0 becomes row
                        // 1.
                        ArrayList runnableScrapingSessions = (ArrayList)result;
                        // add each scraping session to the table
                        for (int i = 1; i <= runnableScrapingSessions.size(); i++)
                        {
                            // fetch the map of scraping session keys and values
                            HashMap runnableScrapingSession = (HashMap)runnableScrapingSessions.get(i - 1);
                            // create a row for this scraping session in the table
                            Object[] objRunnableScrapingSession = getRunnableScrapingSessionAsObjectArray(runnableScrapingSession);
                            PanelRunnableScrapingSessions.this.tblScrapingSessions.addItem(objRunnableScrapingSession);

                            // style the row
                            HTMLTable.RowFormatter rowFormatter = PanelRunnableScrapingSessions.this.tblScrapingSessions.getRowFormatter();
                            rowFormatter.setStyleName(i, "tableRow");
                        }
                        
                        // style the rows
                        HTMLTable.RowFormatter rowFormatter = PanelRunnableScrapingSessions.this.tblScrapingSessions.getRowFormatter();
                        for (int i = 1; i < PanelRunnableScrapingSessions.this.tblScrapingSessions.getRowCount() - 1; i++)
                        {
                            rowFormatter.setStyleName(i, "tableRow");
                        }
                    }
                }
    
                // Errors are dropped without any message, and the table keeps only the header
                // written before the call.
                public void onFailure(Throwable caught) {
                    // failures are ignored
                }
            }; 
            // call the method
            scrapingSessionService.getRunnableScrapingSessions(callback);
        }
        else  // view scraping sessions in folders
        {
            AsyncCallback callback = new AsyncCallback() {
                public void onSuccess(Object result) 
                {
                    // The same stale-reply guard as in the list view.
                    if (request != PanelRunnableScrapingSessions.this.populateRequest)
                    {
                        return;
                    }
                    if (result != null && result instanceof ArrayList<?>)
                    {
                        // Each folder is a HashMap with a FolderName string and a ScrapingSessions
                        // list of session maps, shaped like the maps in the list view.
                        ArrayList folders = (ArrayList)result;
                     
                        for (int i = 1; i <= folders.size(); i++)
                        {
                            HashMap folder = (HashMap)folders.get(i - 1);
                            ArrayList scrapingSessions = (ArrayList)folder.get("ScrapingSessions");
                            // A folder with no sessions gets no row at all, so empty folders never
                            // appear in the table.
                            if (scrapingSessions.size() >= 1)
                            {
                                // add a row for this folder
                                Object[] rowData = new Object[13];
                                // The folder name goes in column 0, where session rows hold their
                                // checkbox. Folder rows therefore carry no selection box and are
                                // passed over by the run-marked and select-all loops.
                                rowData[0] = folder.get("FolderName");
                                rowData[1] = "";
                                rowData[2] = "";
                                rowData[3] = "";
                                rowData[4] = "";
                                rowData[5] = "";
                                rowData[6] = "";
                                rowData[7] = "";
                                rowData[8] = "";
                                
                                // add button to run folder
                                RunFolderButton runButton = new RunFolderButton((String)folder.get("FolderName"));
                                // Column 9 is the Run Now column, so the folder's run button lines
                                // up with the per-session Run Now buttons below it.
                                rowData[9] = runButton;

                                // folder heading does not support the remaining columns
                                rowData[10] = "";
                                rowData[11] = "";
                                rowData[12] = "";

                                // The returned TreeItem is kept so that the folder's sessions can
                                // be added as its children rather than as top-level rows.
                                TreeItem row = PanelRunnableScrapingSessions.this.tblScrapingSessions.addItem(rowData);
                                
                                // add rows for each scraping session in this folder
                                for (int j = 0; j <= scrapingSessions.size() - 1; j++)
                                {
                                    // fetch the map of scraping session keys and values
                                    HashMap runnableScrapingSession = (HashMap)scrapingSessions.get(j);
                                    Object[] objRunnableScrapingSession = getRunnableScrapingSessionAsObjectArray(runnableScrapingSession);
                                    // Child rows are built by the same helper as in the list view,
                                    // so they carry the full checkbox and button set.
                                    row.addItem(objRunnableScrapingSession);
                                }
                            }
                            
                        }
                        
                        // loop through and style all rows, even those in folders
                        HTMLTable.RowFormatter rowFormatter = PanelRunnableScrapingSessions.this.tblScrapingSessions.getRowFormatter();
                        // Styling is applied in one pass after all folders and children are added,
                        // because the loop above keeps no count of table row numbers.
                        for (int i = 1; i < PanelRunnableScrapingSessions.this.tblScrapingSessions.getRowCount(); i++)
                        {
                            rowFormatter.setStyleName(i, "tableRow");
                        }
                    }
                }
    
                // As in the list view, a failed load leaves only the header.
                public void onFailure(Throwable caught) {
                    // failures are ignored
                }
            }; 
            // call the method
            scrapingSessionService.getRunnableScrapingSessionsInFolders(callback);
        }
    }






    
    /**
     * Constructs an array that contains all the important information for a scraping session suitable for use in a table.
     */
    private Object[] getRunnableScrapingSessionAsObjectArray(HashMap runnableScrapingSession)
    {
        // Thirteen cells in header order; every row added to the table must keep this size and
        // order.
        Object[] row = new Object[13];
        
        // create a check box for the scraping session
      ScrapingSessionCheckBox cbScrapingSession = new ScrapingSessionCheckBox((String)runnableScrapingSession.get("ScrapingSessionID"));
      // The checkbox keeps the session ID, which the run-marked handler collects. The session name
      // is set as the checkbox input's form name.
      cbScrapingSession.setName((String)runnableScrapingSession.get("Name"));
      
      // add the scraping session summary as a table row
      row[0] = cbScrapingSession;
      // The name cell takes the raw map value, without the empty-value substitution used for the
      // fields after it.
      row[1] = runnableScrapingSession.get("Name");
      
      // show an empty string or zero for empty values
      row[2] = WebUtil.getEmptyStringForEmptyValue((String)runnableScrapingSession.get("StartTime"));
      row[3] = WebUtil.getZeroForEmptyValue((String)runnableScrapingSession.get("RunningTime"));
      row[4] = WebUtil.getZeroForEmptyValue((String)runnableScrapingSession.get("PreviousRunningTime"));
      row[5] = WebUtil.getZeroForEmptyValue((String)runnableScrapingSession.get("NumRecords"));
      row[6] = WebUtil.getZeroForEmptyValue((String)runnableScrapingSession.get("PreviousNumRecords"));
      row[7] = WebUtil.getEmptyStringForEmptyValue((String)runnableScrapingSession.get("Status"));

      // add an meta button for each scraping session that will allow exporting
      ExportScrapingSessionButton exportButton = new ExportScrapingSessionButton((String)runnableScrapingSession.get("Name"));
      row[8] = exportButton;

      // add a meta button for each scraping session that will allow running it
      RunScrapingSessionButton runButton = new RunScrapingSessionButton((String)runnableScrapingSession.get("Name"));
      row[9] = runButton;

      // add a meta button for each scraping session that will allow scheduling
      ScheduleScrapingSessionButton scheduleButton = new ScheduleScrapingSessionButton((String)runnableScrapingSession.get("Name"));
      row[10] = scheduleButton;

      // add a meta button for each scraping session that will allow removing
      RemoveScrapingSessionButton deleteButton = new RemoveScrapingSessionButton((String)runnableScrapingSession.get("Name"));
      row[11] = deleteButton;

      // add a meta button for each scraping session that will allow editing notes
      NotesButton notesButton = new NotesButton((String)runnableScrapingSession.get("ScrapingSessionID"));
      // Notes use the session ID, matching the SCRAPING_SESSION_ID data key that the notes event
      // carries.
      row[12] = notesButton;
      
      return row;
    }
    
    
    /**
     * Checkbox for each scraping session.
     */
    private class ScrapingSessionCheckBox extends CheckBox implements Comparable
    {
        /**
         * Holds the ID read by the run-marked handler; it is set once, through the constructor.
         */
        String scrapingSessionID                = null;
        
        public ScrapingSessionCheckBox(String scrapingSessionID)
        {
            this.setScrapingSessionID(scrapingSessionID);
        }
        
        public String getScrapingSessionID()
        {
            return scrapingSessionID;
        }
        
        
        private void setScrapingSessionID(String scrapingSessionID)
        {
            this.scrapingSessionID = scrapingSessionID;
        }
        

        /**
         * Compares the argument's ID against this one, so an ascending sort by this method puts
         * larger IDs first. A null argument gives -1.
         */
        public int compareTo(Object cbScrapingSession)
        {
            if (cbScrapingSession == null)
            {
                return -1;
            }
            else
            {
                return ((ScrapingSessionCheckBox)cbScrapingSession).getScrapingSessionID().compareTo(this.getScrapingSessionID());
            }
        }
    }
    
    
    
    
    /**
     * Checkbox to select/deselect all scraping sessions.
     */
    private class SelectAllCheckBox extends CheckBox implements Comparable
    {
        
        /**
         * Clicking the box pushes its state to every session checkbox through checkAllCheckBoxes.
         */
        public SelectAllCheckBox()
        {
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    CheckBox cb = (CheckBox)event.getSource();
                    boolean checked = cb.getValue();

                    // The value read from the clicked box is copied to all session rows, so rows
                    // ticked or unticked by hand are overwritten.
                    checkAllCheckBoxes(checked);
                }
            };
            this.addClickHandler(clickHandler);
            
        }
        

        /**
         * Always returns 0, so the select-all box reports itself equal to any object.
         */
        public int compareTo(Object cbScrapingSession)
        {
            return 0;
        }
    }
    
    
    
    
    /**
     * Creates the controls shown in the button panel.
     */
    private void generateButtons()
    {
        // Runs every checked session in a single service call, identified by ID.
        PushButton btnAddScrapingSession = new PushButton("Run Marked Scraping Sessions", new ClickHandler() {
              public void onClick(ClickEvent event) {
                  ArrayList scrapingSessionIDs = new ArrayList();
                  // Scans rows from 1 to skip the header. If nothing is checked, the service is
                  // still called, with an empty list.
                  for (int i=1; i < tblScrapingSessions.getRowCount(); i++)
                  {
                      TreeItem treeItem = tblScrapingSessions.getItem(i);
                      Widget userObject = treeItem.getWidget();
                      // Only ticked ScrapingSessionCheckBox rows add their IDs (the service
                      // runs sessions by ID). Folder rows and other widgets fall through.
                      if (userObject instanceof ScrapingSessionCheckBox && ((ScrapingSessionCheckBox)userObject).getValue().booleanValue())
                      {
                          scrapingSessionIDs.add(((ScrapingSessionCheckBox)userObject).getScrapingSessionID());
                      }
                  }
                  ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                  AsyncCallback callback = new AsyncCallback() {
                      // The table is reloaded only on success, so fresh run data appears only once
                      // the server has accepted the run.
                      public void onSuccess(Object result) 
                      {
                          // populate the scraping session table
                          populateScrapingSessionTable();
                          // select the "Running" tab and refresh the table
                          AppEvent ape = new AppEvent("SELECT_RUN_RUNNING_TAB_AND_REFRESH_TABLE");
                          AppEventRouter.getInstance().handleAppEvent(ape);
                      }
          
                      public void onFailure(Throwable caught) {
                          // The alert shows the server's message but does not say which of the
                          // marked sessions failed.
                          Window.alert("The marked scraping sessions could not be run: " + caught.getMessage());
                      }
                  }; 
                  // call the method
                  scrapingSessionService.runScrapingSessions(scrapingSessionIDs, callback);
                  
                  // Runs as soon as the request is sent, not in the callback, so select-all is
                  // unticked even if the run later fails. Setting the value from code does not
                  // fire the click handler, so the row boxes keep their marks until a reload
                  // replaces them.
                  cbSelectAll.setValue(Boolean.FALSE);
              }
          });
        
        
        Label lblViewAs = new Label("View as: ");
        // The item order matches the viewAs default, so List is the item selected when the panel
        // opens.
        ListBox        lbViewAs             = new ListBox();
        lbViewAs.addItem(VIEW_AS_LIST);
        lbViewAs.addItem(VIEW_AS_FOLDERS);
        ChangeHandler changeHandler = new ChangeHandler() {
            public void onChange(ChangeEvent event) {
                // get the view as option
                ListBox lbViewAs = (ListBox)event.getSource();
                String selectedText = lbViewAs.getItemText(lbViewAs.getSelectedIndex());
                // Reloads only when the mode actually changes, so picking the current option again
                // makes no service call.
                if (!selectedText.equals(viewAs))
                {
                    viewAs = selectedText;
                    populateScrapingSessionTable();
                }
            }
        };
        lbViewAs.addChangeHandler(changeHandler);
        
        PushButton btnRefreshScrapingSessions = new PushButton("Refresh", new ClickHandler() {
            public void onClick(ClickEvent event) {
                // update the scraping session table
                populateScrapingSessionTable();
                // populateScrapingSessionTable has already swapped in a new select-all box by this
                // point, so this call sets the box in the fresh header.
                cbSelectAll.setValue(Boolean.FALSE);
              }
        });
        btnRefreshScrapingSessions.setWidth("55");
        
        HorizontalPanel pnlViewAs = new HorizontalPanel();
        pnlViewAs.add(lblViewAs);
        pnlViewAs.add(lbViewAs);
        pnlViewAs.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
        pnlButtons.add(btnAddScrapingSession);
        pnlButtons.add(pnlViewAs);
        pnlButtons.add(btnRefreshScrapingSessions);
        // Pushes Refresh to the right edge of the full-width button panel, while the run button
        // and the view selector keep the default alignment.
        pnlButtons.setCellHorizontalAlignment(btnRefreshScrapingSessions, HasHorizontalAlignment.ALIGN_RIGHT);
    }
    
    
    /**
     * Button used as a meta button for each scraping session that will allow exporting it.
     */
    private class ExportScrapingSessionButton extends PushButton implements Comparable
    {
        /**
         * Session name used as the download key.
         */
        String  name           = null;
        
        /**
         * Constructor.
         * 
         * @param name
         */
        public ExportScrapingSessionButton(String name)
        {
            super("Export");
            setName(name);
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    String scrapingSessionName = getName();
                    if (scrapingSessionName != null)
                    {
                        // The name is escaped through WebUtil before it goes into the query
                        // string.
                        scrapingSessionName = WebUtil.escape(scrapingSessionName);
                    }

                    // The URL is relative to the module base: for a session named Foo it is
                    // ss/downloadFile?type=DownloadFileTypeScrapingSession&key= followed by the
                    // escaped form of Foo.
                    String linkURL = GWT.getModuleBaseURL() + "ss/downloadFile?" + 
                        "type=" + "DownloadFileTypeScrapingSession" + "&key=" + scrapingSessionName;

                    // Opens the download in a browser window named Export, so repeated exports
                    // target that same named window.
                    Window.open(linkURL, "Export", "");
                  }
            };
            this.addClickHandler(clickHandler);
        }

        
        private String getName()
        {
            return this.name;
        }
        
        
        private void setName(String name)
        {
            this.name = name;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                // As with the checkbox, the argument's name is compared against this one, giving
                // reverse name order, and a null argument yields -1.
                return (((ExportScrapingSessionButton)obj).getName()).compareTo(this.getName());
            }
        }
    }
    
    
    
    @SuppressWarnings("unused")
    private class ExportScrapingSessionHTML extends HTML implements Comparable
    {
        String name           = null;
        
        /**
         * Constructor.
         * 
         * @param name
         */
        public ExportScrapingSessionHTML(String name)
        {
            setName(name);
            
            String key = this.getName();
            if (key != null)
            {
                key = WebUtil.escape(key);
            }
            String linkURL = GWT.getModuleBaseURL() + "ss/downloadFile?" + 
                "type=" + "DownloadFileTypeScrapingSession" + "&key=" + key;
            
            this.setHTML("<a href='" + linkURL + "'>Export</a>");
        }

        
        private String getName()
        {
            return this.name;
        }
        
        
        private void setName(String name)
        {
            this.name = name;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                return (((ExportScrapingSessionHTML)obj).getName()).compareTo(this.getName());
            }
        }
    }
    
    
    /**
     * Button used as a meta button for each folder that will allow running them.
     */
    private class RunFolderButton extends PushButton implements Comparable
    {
        /**
         * Folder name sent to the service to run that folder's sessions.
         */
        String  name           = null;
        
        /**
         * Constructor.
         * 
         * @param name
         */
        public RunFolderButton(String name)
        {
            super("Run Now");
            this.setName(name);
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    
                    ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                    AsyncCallback callback = new AsyncCallback() {
                        // Success switches to the running tab but does not reload this table,
                        // unlike the run-marked button, which does both.
                        public void onSuccess(Object result) 
                        {
                            // select the "Running" tab and refresh the table
                            AppEvent ape = new AppEvent("SELECT_RUN_RUNNING_TAB_AND_REFRESH_TABLE");
                            AppEventRouter.getInstance().handleAppEvent(ape);
                        }
            
                        // Unlike the single-session button, a failed folder run shows nothing to
                        // the user.
                        public void onFailure(Throwable caught) {
                            // failures are ignored
                        }
                    }; 
                    // call the method
                    scrapingSessionService.runScrapingSessionsForFolder(getName(), callback);
                }
            };
            this.addClickHandler(clickHandler);
        }

        
        private String getName()
        {
            return this.name;
        }
        
        
        private void setName(String name)
        {
            this.name = name;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                // Reverse name order with -1 for null, the same pattern as the other buttons.
                return (((RunFolderButton)obj).getName()).compareTo(this.getName());
            }
        }
    }
    
    
    /**
     * Button used as a meta button for each scraping session that will allow running it.
     */
    private class RunScrapingSessionButton extends PushButton implements Comparable
    {
        String  name           = null;
        
        /**
         * Constructor.
         * 
         * @param name
         */
        public RunScrapingSessionButton(String name)
        {
            super("Run Now");
            this.setName(name);
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    
                    // The session is identified by its name, and the second argument of
                    // runScrapingSession is passed as null.
                    ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                    AsyncCallback callback = new AsyncCallback() {
                        public void onSuccess(Object result) 
                        {
                            // select the "Running" tab and refresh the table
                            AppEvent ape = new AppEvent("SELECT_RUN_RUNNING_TAB_AND_REFRESH_TABLE");
                            AppEventRouter.getInstance().handleAppEvent(ape);
                        }
            
                        public void onFailure(Throwable caught) {
                            // The alert includes the session name and the server's message, so the
                            // user can tell which row failed.
                            Window.alert("The scraping session \"" + getName() + "\" could not be run: " + caught.getMessage());
                        }
                    }; 
                    // call the method
                    scrapingSessionService.runScrapingSession(getName(), null, callback);
                }
            };
            this.addClickHandler(clickHandler);
        }

        
        private String getName()
        {
            return this.name;
        }
        
        
        private void setName(String name)
        {
            this.name = name;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                // Reverse name order with -1 for null, like the other buttons.
                return (((RunScrapingSessionButton)obj).getName()).compareTo(this.getName());
            }
        }
    }


    /**
     * Button used as a meta button for each scraping session that will allow scheduling it.
     */
    private class ScheduleScrapingSessionButton extends PushButton implements Comparable
    {
        String  name           = null;
        
        /**
         * Constructor.
         * 
         * @param name
         */
        public ScheduleScrapingSessionButton(String name)
        {
            super("Schedule");
            this.setName(name);
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {

                    // display the scheduleScrapingSession dialog
                    AppEvent ape = new AppEvent("DISPLAY_SCRAPING_SESSION_SCHEDULER_DIALOG");
                    // The scheduler receives a map holding only the Name key, stored on the event
                    // under SCHEDULED_SCRAPING_SESSION_DATA. The dialog is shown by whichever
                    // handler reacts to the event, not by this panel.
                    HashMap params = new HashMap();
                    params.put("Name", getName());
                    ape.setData("SCHEDULED_SCRAPING_SESSION_DATA", params);
                    AppEventRouter.getInstance().handleAppEvent(ape);
                }
            };
            this.addClickHandler(clickHandler);
        }

        
        private String getName()
        {
            return this.name;
        }
        
        
        private void setName(String name)
        {
            this.name = name;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                // Reverse name order with -1 for null, like the other buttons.
                return (((ScheduleScrapingSessionButton)obj).getName()).compareTo(this.getName());
            }
        }
    }

    
    /**
     * Button used as a meta button for each scraping session that will allow deleting it.
     */
    private class RemoveScrapingSessionButton extends PushButton implements Comparable
    {
        String  name           = null;
        
        /**
         * Constructor.
         * 
         * @param name
         */
        public RemoveScrapingSessionButton(String name)
        {
            super("Remove");
            this.setName(name);
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    
                    // check with user to ensure they'd like to remove the scraping session
                    if (!Window.confirm("Are you sure you'd like to remove \"" + getName() +"\"?"))
                    {
                        // Cancelling the confirmation ends the click with no service call.
                        return;
                    }

                    // remove the scraping session
                    ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
                    AsyncCallback callback = new AsyncCallback() {
                        // The table is refetched only after the server reports success. On failure
                        // the row stays, and the user is told.
                        public void onSuccess(Object result) 
                        {
                            // populate the scraping session table
                            populateScrapingSessionTable();
                        }
            
                        public void onFailure(Throwable caught) {
                            // Reports the session name and the server's message; the table is left
                            // unchanged.
                            Window.alert("The scraping session \"" + getName() + "\" could not be removed: " + caught.getMessage());
                        }
                    }; 
                    // call the method
                    scrapingSessionService.removeScrapingSession(getName(), callback);
                }
            };
            this.addClickHandler(clickHandler);
        }

        
        private String getName()
        {
            return this.name;
        }
        
        
        private void setName(String name)
        {
            this.name = name;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                // Reverse name order with -1 for null, like the other buttons.
                return (((RemoveScrapingSessionButton)obj).getName()).compareTo(this.getName());
            }
        }
    }


    /**
     * Button used as a meta button for each scraping session that will allow entering notes.
     */
    private class NotesButton extends PushButton implements Comparable
    {
        /**
         * Session ID sent along with the notes event.
         */
        String  scrapingSessionID           = null;
        
        /**
         * Constructor.
         * 
         * @param scrapingSessionID
         */
        public NotesButton(String scrapingSessionID)
        {
            super("Notes");
            this.setScrapingSessionID(scrapingSessionID);
            
            // add click handler
            ClickHandler clickHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {

                    // The notes dialog receives only the session ID, under the SCRAPING_SESSION_ID
                    // key.
                    AppEvent ape = new AppEvent("DISPLAY_NOTES_DIALOG");
                    ape.setData("SCRAPING_SESSION_ID", getScrapingSessionID());
                    AppEventRouter.getInstance().handleAppEvent(ape);
                  }
            };
            this.addClickHandler(clickHandler);
        }

        
        private String getScrapingSessionID()
        {
            return this.scrapingSessionID;
        }
        
        
        private void setScrapingSessionID(String scrapingSessionID)
        {
            this.scrapingSessionID = scrapingSessionID;
        }
        

        public int compareTo(Object obj)
        {
            if (obj == null)
            {
                return -1;
            }
            else
            {
                // Reverse ID order with -1 for null, like the session checkbox.
                return (((NotesButton)obj).getScrapingSessionID()).compareTo(this.getScrapingSessionID());
            }
        }
    }

    
    /**
     * @return the identifier
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier)
    {
        // Set once, in the constructor, before the panel registers with AppEventRouter.
        this.identifier = identifier;
    }

    
    /**
     * Sets or clears every session checkbox in the table. The header row and folder rows are left
     * as they are.
     */
    private void checkAllCheckBoxes(boolean doCheck)
    {
        for (int i=1; i < tblScrapingSessions.getRowCount(); i++)
        {
            Widget userObject = tblScrapingSessions.getItem(i).getWidget();
            // The instanceof test filters out the select-all box and whatever a folder row holds
            // in column 0, null included.
            if (userObject instanceof ScrapingSessionCheckBox)
            {
                ((ScrapingSessionCheckBox)userObject).setValue(Boolean.valueOf(doCheck));
            }
        }

    }
    
    /**
     * Handles app events.
     */
    public void handleAppEvent(AppEvent ape)
    {
        // Only REFRESH_TABLE reloads the table, and every other message is ignored. Calling equals
        // on the constant also copes with a null message.
        if ("REFRESH_TABLE".equals(ape.getMessage()))
        {
            this.populateScrapingSessionTable();
            return;
        }
    }
}
