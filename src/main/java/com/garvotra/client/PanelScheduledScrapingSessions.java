package com.garvotra.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.garvotra.client.ext.thapar.widget.SortableTable;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.services.ScrapingSessionServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;

public class PanelScheduledScrapingSessions extends FlowPanel implements AppEventHandler, WebConstants {
	SortableTable tblScrapingSessions = null;
	private String identifier = null;
	private boolean initialSortOccurred = false;


	public PanelScheduledScrapingSessions() {
		// Create the main panel
		VerticalPanel pnlMain = new VerticalPanel();
		pnlMain.setWidth("100%");
		pnlMain.setSpacing(5);

		// Instructions label
		Label lblInstructions = new Label("This table displays all scraping sessions that are scheduled to be run.  You can enable/disable, edit, or remove any that are scheduled.");
		lblInstructions.setStyleName("instructionText");
		pnlMain.add(lblInstructions);

		// Refresh button
		PushButton btnRefreshScrapingSessions = generateRefreshButton();
		pnlMain.add(btnRefreshScrapingSessions);
		pnlMain.setCellHorizontalAlignment(btnRefreshScrapingSessions, HasHorizontalAlignment.ALIGN_RIGHT);

		// Table to show the scraping sessions
		tblScrapingSessions = new SortableTable();
		tblScrapingSessions.setCellPadding(3);
		tblScrapingSessions.setCellSpacing(1);

		populateScrapingSessionTable();
		
		pnlMain.add(tblScrapingSessions);
		tblScrapingSessions.setStyleName("sortableTable");
		
		setIdentifier("PanelScheduledScrapingSessions");

		// Subscribe to the events that this panel is interested in
		AppEventRouter.getInstance().addAppEventHandler(this);
		
		// Finish everything up
		this.add(pnlMain);
	}


	private void populateScrapingSessionTable() {
		// The header row is added only while the table is empty. After the first call, row 0 is
		// kept and just the data rows are rebuilt.
		if (tblScrapingSessions.getRowCount() < 1) {
			// Add values to the header table
			tblScrapingSessions.addColumnHeader("Scraping Session", 0);
			tblScrapingSessions.addColumnHeader("Timeout", 1);
			tblScrapingSessions.addColumnHeader("Date/Time", 2);
			tblScrapingSessions.addColumnHeader("Session Variables", 3);
			tblScrapingSessions.addColumnHeader("Disable/Enable", 4);
			tblScrapingSessions.addColumnHeader("Edit", 5);
			tblScrapingSessions.addColumnHeader("Remove", 6);
	
			// Get the row formatter
			HTMLTable.RowFormatter rowFormatter = tblScrapingSessions.getRowFormatter();
	
			// This makes sure the header is styled properly
			rowFormatter.setStyleName(0, "tableHeader");
		}

		// Remove all but the header
		for (int i = tblScrapingSessions.getRowCount() - 1; i > 0; i--) {
			tblScrapingSessions.removeRow(i);
		}
	
		// Make the service call to get the scheduled scraping sessions
		ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
		// The old rows are already gone before this reply arrives. If the call fails, the table is
		// left with only its header.
		AsyncCallback callback = new AsyncCallback() {
			public void onSuccess(Object result) {
				// Verify that the result was correct
				if (result != null && result instanceof ArrayList) {
					ArrayList scheduledScrapingSessions = (ArrayList)result;

					// 0 is used for the header
					for (int i = 1; i <= scheduledScrapingSessions.size(); i++) {
						HashMap scheduledScrapingSession = (HashMap)scheduledScrapingSessions.get(i - 1);
						
						// The session name
						tblScrapingSessions.setValue(i, 0, (String)scheduledScrapingSession.get("Name"));
						
						// The session timeout
						tblScrapingSessions.setValue(i, 1, new Integer(WebUtil.getZeroForEmptyValue((String)scheduledScrapingSession.get("Timeout"))));						
						
						// The schedule date and time
						tblScrapingSessions.setValue(i, 2, (String)scheduledScrapingSession.get("ScheduleDate") + " " + (String)scheduledScrapingSession.get("ScheduleTime"));
						
						// The settable session variables
						tblScrapingSessions.setValue(i, 3, getHumanReadableSettableSessionVariables((String)scheduledScrapingSession.get("SettableSessionVariables")));
	
						// Make a button to enable or disable the session
						DisableEnableScheduledScrapingSessionButton disableButton = new DisableEnableScheduledScrapingSessionButton((String)scheduledScrapingSession.get("ScheduledScrapingSessionID"), (((String)scheduledScrapingSession.get("Enabled")).equals("Yes")));
						tblScrapingSessions.setValue(i, 4, disableButton);
						tblScrapingSessions.getFlexCellFormatter().setHorizontalAlignment(i, 4, HasHorizontalAlignment.ALIGN_CENTER);

						// Now set up the edit button
						EditScheduledScrapingSessionButton editButton = new EditScheduledScrapingSessionButton(scheduledScrapingSession);
						tblScrapingSessions.setValue(i, 5, editButton);
						tblScrapingSessions.getFlexCellFormatter().setHorizontalAlignment(i, 5, HasHorizontalAlignment.ALIGN_CENTER);
						
						// Now set up the remove button
						RemoveScheduledScrapingSessionButton removeButton = new RemoveScheduledScrapingSessionButton((String)scheduledScrapingSession.get("ScheduledScrapingSessionID"));
						tblScrapingSessions.setValue(i, 6, removeButton);
						tblScrapingSessions.getFlexCellFormatter().setHorizontalAlignment(i, 6, HasHorizontalAlignment.ALIGN_CENTER);
						
						// Make the entries look nice and readable
						HTMLTable.RowFormatter rowFormatter = tblScrapingSessions.getRowFormatter();
						rowFormatter.setStyleName(i, "tableRow");

						// Sort once by the first column
						if (!initialSortOccurred && i == scheduledScrapingSessions.size()) {
							// Simulates a click on header cell (0,0) so the table sorts by session
							// name. It fires once the last row is written, and only once per
							// panel, because the flag stays true for every later refresh.
							tblScrapingSessions.onCellClicked(tblScrapingSessions, 0, 0);
							initialSortOccurred = true;
						}						
					}									
				}
			}
			
			public void onFailure(Throwable caught) {
				// Print a failure message
				GWT.log("Failure.", caught);
				Window.alert("Unable to load the scheduled scraping sessions.");
			}
		};
		scrapingSessionService.getScheduledScrapingSessions(callback);		
	}
	
	
	private PushButton generateRefreshButton() {
		PushButton btnRefreshScrapingSessions = new PushButton("Refresh", new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Refresh runs the same rebuild as the constructor: clear the data rows, then
				// reload them.
				populateScrapingSessionTable();
			}
		});
		btnRefreshScrapingSessions.setWidth("55");
		return btnRefreshScrapingSessions;
	}
	

	private class DisableEnableScheduledScrapingSessionButton extends PushButton implements Comparable {
		String scheduledScrapingSessionID = null;
		/**
		 * Holds the value sent to the service, which is the opposite of the session's current
		 * state. For example, a session that is enabled now shows "Disable" and sends false.
		 */
		boolean enable = false;
		
		public DisableEnableScheduledScrapingSessionButton(String scheduledScrapingSessionID, boolean enable) {
			super();
			setScheduledScrapingSessionID(scheduledScrapingSessionID);
			// Clicking toggles the current state
			setEnable(!enable);
			this.setWidth("70");
			if (enable) {
				this.setText("Disable");
			} else {
				this.setText("Enable");
			}

			// Add a click handler to toggle the scheduled session
			ClickHandler clickHandler = new ClickHandler() {
				public void onClick(ClickEvent event) {
					// Make the service call to disable or enable the scheduled scraping session
					ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
					AsyncCallback callback = new AsyncCallback() {
						// A successful toggle reloads the whole table. A failure shows a message and
						// the table stays as it was.
						public void onSuccess(Object result) {
							// Repopulate the table
							populateScrapingSessionTable();							
						}
						
						public void onFailure(Throwable caught) {							
							Window.alert("Unable to change the scheduled scraping session.");
						}
					};
					scrapingSessionService.disableEnableScheduledScrapingSession(getScheduledScrapingSessionID(), getEnable(), callback);					
				}
			};
			this.addClickHandler(clickHandler);
		}
		
		private String getScheduledScrapingSessionID() {
			return scheduledScrapingSessionID;
		}

		private void setScheduledScrapingSessionID(String scheduledScrapingSessionID) {
			this.scheduledScrapingSessionID = scheduledScrapingSessionID;
		}
		
		private boolean getEnable() {
			return enable;
		}

		private void setEnable(boolean enable) {
			this.enable = enable;
		}

		public int compareTo(Object obj) {
			if (obj == null) {
				return -1;
			} else {
				// Compares the other ID against this one, so the order is descending by ID. A null
				// argument sorts first, and an argument of any other type throws
				// ClassCastException.
				return ((DisableEnableScheduledScrapingSessionButton)obj).getScheduledScrapingSessionID().compareTo(this.getScheduledScrapingSessionID());
			}			
		}
	}


	private class EditScheduledScrapingSessionButton extends PushButton implements Comparable {
		HashMap data = null;
		
		public EditScheduledScrapingSessionButton(HashMap data) {
			super("Edit");
			setData(data);

			// Add a click handler to open the scheduler dialog with this session's data
			ClickHandler clickHandler = new ClickHandler() {
				public void onClick(ClickEvent event) {
					AppEvent ape = new AppEvent("DISPLAY_SCRAPING_SESSION_SCHEDULER_DIALOG");
					// The edit dialog receives the same map that this row was built from.
					ape.setData("SCHEDULED_SCRAPING_SESSION_DATA", getData());
					AppEventRouter.getInstance().handleAppEvent(ape);
				}
			};
			this.addClickHandler(clickHandler);
		}
		
		private HashMap getData() {
			return data;
		}

		private void setData(HashMap data) {
			this.data = data;
		}
		
		public int compareTo(Object obj) {
			// Every Edit button compares as equal, so sorting on this column leaves these cells in
			// no defined order.
			return 0;
		}
	}


	private class RemoveScheduledScrapingSessionButton extends PushButton implements Comparable {
		String name = null;
		String scheduledScrapingSessionID = null;
		
		public RemoveScheduledScrapingSessionButton(String scheduledScrapingSessionID) {
			super("Remove");
			setScheduledScrapingSessionID(scheduledScrapingSessionID);

			// Add a click handler to remove the scheduled session
			ClickHandler clickHandler = new ClickHandler() {
				public void onClick(ClickEvent event) {
					// Make the service call to remove the scheduled scraping session
					ScrapingSessionServiceAsync scrapingSessionService = WebUtil.getScrapingSessionServiceAsync();
					AsyncCallback callback = new AsyncCallback() {
						public void onSuccess(Object result) {
							// Repopulate the table
							populateScrapingSessionTable();							
						}
						
						public void onFailure(Throwable caught) {							
							Window.alert("Unable to remove the scheduled scraping session.");
						}
					};
					scrapingSessionService.removeScheduledScrapingSession(getScheduledScrapingSessionID(), callback);					
				}
			};
			this.addClickHandler(clickHandler);
		}
		
		private String getScheduledScrapingSessionID() {
			return scheduledScrapingSessionID;
		}

		private void setScheduledScrapingSessionID(String scheduledScrapingSessionID) {
			this.scheduledScrapingSessionID = scheduledScrapingSessionID;
		}
		
		public int compareTo(Object obj) {
			if (obj == null) {
				return -1;
			} else {
				return ((RemoveScheduledScrapingSessionButton)obj).getScheduledScrapingSessionID().compareTo(this.getScheduledScrapingSessionID());
			}			
		}
	}


	/**
	 * Turns "key=value&key=value" text into one "key: value<br>" line per pair. For example,
	 * "x=1&y=2" gives "x: 1<br>y: 2<br>". Null or empty input yields "".
	 */
	private String getHumanReadableSettableSessionVariables(String sessionVariables) {
		if (sessionVariables == null || sessionVariables.length() < 1) {
			return "";
		}

		StringBuffer returnVal = new StringBuffer();
		String[] keyValues = sessionVariables.split("&");
		for (int i = 0; i < keyValues.length; i++) {
			String[] keyValue = keyValues[i].split("=");
			// A pair with no '=' or an empty value, such as "a=", splits into a single element and
			// is skipped. In "a=b=c" only "b" is shown.
			if (keyValue.length > 1) {
				String key = WebUtil.unescapeSessionVarChars(keyValue[0]);
				String value = WebUtil.unescapeSessionVarChars(keyValue[1]);
				// Pairs whose unescaped key is empty are dropped.
				if (key != null && key.length() >= 1) {
					returnVal.append(key + ": " + value + "<br>");
				}
			}
		}
		
		return returnVal.toString();
	}
	

	public String getIdentifier() {
		return identifier;
	}


	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
		
	/**
	 * Any "REFRESH_TABLE" event routed to this panel reloads the table from the service. All other
	 * messages are ignored.
	 */
	public void handleAppEvent(AppEvent ape) {
		if ("REFRESH_TABLE".equals(ape.getMessage())) {
			populateScrapingSessionTable();
		}
	}


}
