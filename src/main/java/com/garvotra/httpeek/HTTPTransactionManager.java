package com.garvotra.httpeek;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * Holds the HTTPTransactions of a session, keyed by sequence.
 */
public class HTTPTransactionManager {

	public static Category log = Category.getInstance(HTTPTransactionManager.class.getName());

	/**
	 * Maps an Integer sequence to its HTTPTransaction.
	 */
	private HashMap httpTransactions = new HashMap();

	private HTTPSession httpSession = null;

	private int lastSequence = 0;

	/**
	 * Creates a new HTTPTransactionManager.
	 * <p>
	 */
	public HTTPTransactionManager() {}

	/**
	 * Gets the HTTPSession associated with this HTTPTransactionManager.
	 * <p>
	 *
	 * @return The HTTPSession.
	 */
	public HTTPSession getHTTPSession() {
		return this.httpSession;
	}

	/**
	 * Sets the HTTPSession associated with this HTTPTransactionManager.
	 * <p>
	 *
	 * @param httpSession The HTTPSession.
	 */
	public void setHTTPSession(HTTPSession httpSession) {
		this.httpSession = httpSession;
	}

	/**
	 * Gets the number of HTTPTransactions that are currently in this
	 * manager's HTTPTransactions collection.
	 * <p>
	 *
	 * @return int
	 */
	public int getNumHTTPTransactions() {
		return httpTransactions.size();
	}

	/**
	 * Inserts an HTTPTransaction for the socket into this manager's
	 * HTTPTransactions collection.
	 * <p>
	 *
	 * @param socket The client's socket.
	 */
	public void insertHTTPTransaction(java.net.Socket socket) {
        // The sequence is one more than the last sequence issued, so sequences are never reused.
        HTTPTransaction transaction = new HTTPTransaction(++lastSequence, socket);

        httpTransactions.put(new Integer(transaction.getSequence()), transaction);

        // Run the transaction later on the event dispatch thread.
        SwingUtilities.invokeLater(transaction);
	}

	/**
	 * Removes the HTTPTransaction with the specified sequence from this
	 * manager's HTTPTransactions collection.
	 * <p>
	 *
	 * @param sequence The HTTPTransaction's sequence.
	 */
	public void removeHTTPTransaction(int sequence) {
		// Removing a sequence that is not present does nothing.
		httpTransactions.remove(new Integer(sequence));
	}

	/**
	 * Gets the HTTPTransaction with the specified sequence from this
	 * manager's HTTPTransactions collection.
	 * <p>
	 *
	 * @param sequence The HTTPTransaction's sequence.
	 * @return HTTPTransaction associated with this sequence.
	 */
	public HTTPTransaction getHTTPTransaction(int sequence) {
		// Returns null for an unknown sequence.
		return (HTTPTransaction)httpTransactions.get(new Integer(sequence));
	}

	/**
	 * Blocks all HTTPTransactions.
	 * <p>
	 */
	public void blockAll() {
		int sequence = 0;
		// block() only closes sockets and leaves the map alone, so this loop never modifies the
		// map it iterates.
		Iterator it = httpTransactions.keySet().iterator();
		while (it.hasNext()) {
			sequence = ((Integer)it.next()).intValue();
			getHTTPTransaction(sequence).block();
		}
	}
}
