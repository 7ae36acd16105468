package com.garvotra.httpeek.model;

import com.garvotra.Settings;
import com.garvotra.hmvc.AbstractModel;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.HTTPSessionNotifiable;
import com.garvotra.httpeek.HTTPTransaction;
import com.garvotra.httpeek.ServerDaemon;

import org.apache.log4j.Category;

/**
 * Holds the loaded session and its proxy daemon, and receives the session's callbacks to refresh
 * the tables.
 */
public class ModelHTTPSession extends AbstractModel implements HTTPSessionNotifiable {
	public static Category log = Category.getInstance(ModelHTTPSession.class.getName());

	//Custom Model
	private HTTPSession currentHTTPSession = null;
	private ServerDaemon serverDaemon = null;
	private HTTPTransaction currentTransaction = null;
	private TableModelTransactions tmTransactions = null;

	public ModelHTTPSession() {
		this.init();
	}

	public void init() {
	}

	public void log(String message) {
		AppEvent event = new AppEvent("LOG_MESSAGE");
		event.setData("MESSAGE", message);
		this.getController().handleAppEvent(event);
	}

	//HTTPSession call backs.
	public void sessionUpdated() {
		//HTTPSession has called back to notify an updated HTTPTransaction.
		this.tmTransactions.sessionDataUpdated();
	}
	public void transactionDeleted(int transactionNumber) {
		//HTTPSession has deleted one of it's transactions.
		this.tmTransactions.rowDeleted(transactionNumber);
	}
	public void transactionInserted(int transactionNumber) {
		//HTTPSession has added a transaction; the table reads the new count.
		this.tmTransactions.sessionDataUpdated();
	}
	/**
	 * Only the transaction being shown triggers a view refresh. equals is called on the updated
	 * transaction, so a null current one never matches.
	 */
	public void transactionUpdated (HTTPTransaction transaction) {
		//HTTPTransaction that is updating HTTPSession may also be the one currently loaded/shown.
		if (transaction.equals(currentTransaction)) {
			//Fire up the view to display HTTPTransaction request/response		
			AppEvent event = new AppEvent("REFRESH_TRANSACTION_VIEW");
			this.getController().handleAppEvent(event);
		}
	}

	public void handleAppEvent(AppEvent event) {

		if ("LOAD_HTTPSESSION".equals(event.getMessage())) {
			//Set the current HTTPSession (and read up any assoc. transactions).
			currentHTTPSession = (HTTPSession)event.getData("OBJECT_TO_LOAD");
			currentHTTPSession.load();
			//Create a TableModel to handle the relationship between the HTTPSession data and the priority list table.
			tmTransactions = new TableModelTransactions();
			// The table model exists before the session is told to notify this model, so callbacks
			// have a table to update.
			tmTransactions.setHTTPSession(currentHTTPSession);
			event.setData("TABLE_MODEL", tmTransactions);
			//HTTPSession updates might get called back to this model.
			currentHTTPSession.setNotifiable(this);

		} else if ("GET_CURRENT_HTTPSESSION".equals(event.getMessage())) {			
			event.setData("HTTPSESSION", this.currentHTTPSession);

		} else if (event.getMessage().equals("START_DAEMON")) {
			// A new daemon is created on each start because a thread cannot be restarted.
			serverDaemon = new ServerDaemon();
			// ProxyPort must hold an integer. A missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			if (!serverDaemon.initializeServer(Integer.parseInt(Settings.getProperties().getProperty("ProxyPort")))) {
				//Report failure to start server on specified port.
				event.setMessage("HANDLE_PROXY_SERVER_FAILED_TO_START");
				this.getController().handleAppEvent(event);
				return;
			}
			// The session is set before startDaemon() so that run() sees it.
			serverDaemon.setHTTPSession(currentHTTPSession);
			serverDaemon.startDaemon();

		} else if (event.getMessage().equals("STOP_DAEMON")) {
			// Nothing happens if no daemon was created or it is no longer running.
			if (serverDaemon!=null && serverDaemon.daemonIsRunning()) { serverDaemon.shutdownDaemon(); }

		} else if (event.getMessage().equals("SET_HTTPSESSION_NAME")) {
			currentHTTPSession.setName((String)event.getData("NAME"));
			event.setData("HTTPSESSION", currentHTTPSession);

		} else if (event.getMessage().equals("DELETE_TRANSACTION")) {
			// TRANSACTION_NUMBER must be an Integer in the event.
			tmTransactions.deleteRow(((Integer)event.getData("TRANSACTION_NUMBER")).intValue());

		} else if (event.getMessage().equals("DELETE_ALL_TRANSACTIONS")) {
			tmTransactions.deleteAllRows();						

		} else if (event.getMessage().equals("IS_DAEMON_RUNNING")) {
			// Reports false when no daemon has been started yet.
			if (serverDaemon != null) {
				event.setData("DAEMON_IS_RUNNING", (serverDaemon.daemonIsRunning() ? Boolean.TRUE : Boolean.FALSE));
			} else { event.setData("DAEMON_IS_RUNNING", Boolean.FALSE); }
		}
	}
}
