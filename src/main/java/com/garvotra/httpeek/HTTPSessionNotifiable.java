package com.garvotra.httpeek;

import com.garvotra.common.Notifiable;

/**
 * Receives the log lines of a proxy (HTTP) session and the notices that its transactions have
 * changed. The workbench model refreshes its tables from these; a file notifiable only logs.
 */
public interface HTTPSessionNotifiable extends Notifiable {

	/**
	 * Called when the session's status information (ID, name, port) has changed.
	 */
	void sessionUpdated();

	/**
	 * Called when a transaction has been removed from the session.
	 * @param sequence The sequence number the removed transaction had.
	 */
	void transactionDeleted(int sequence);

	/**
	 * Called when a new transaction has been added to the session.
	 * @param sequence The sequence number of the new transaction.
	 */
	void transactionInserted(int sequence);

	/**
	 * Called when a transaction's request, response or status has changed.
	 * @param transaction The transaction that changed.
	 */
	void transactionUpdated(HTTPTransaction transaction);

	/**
	 * Called once the proxy session has ended. Nothing is held open by default.
	 */
	default void proxySessionCompleted() {
	}
}
