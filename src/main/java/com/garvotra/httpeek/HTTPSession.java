package com.garvotra.httpeek;

import com.garvotra.Settings;
import com.garvotra.business.BHTTPSession;
import com.garvotra.common.Deleteable;
import com.garvotra.common.Folderable;
import com.garvotra.common.HTTPHeader;
import com.garvotra.common.HTTPParameter;
import com.garvotra.common.HTTPRequest;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.scraper.NTLMSchemeFactory;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionState;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptContext;
import com.garvotra.scraper.ScriptException;
import com.garvotra.scraper.ScriptInstances;
import com.garvotra.scraper.ScriptInstancesContainer;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Category;

/**
 * This object represents an HTTP session.
 */
public class HTTPSession implements Deleteable, ScriptInstancesContainer, RunningHTTPSession, Comparable, 
Transferable, Folderable {
	
	/** The logger for this class. */
	public static Category log = Category.getInstance(HTTPSession.class.getName());
	
	/** The unique identifier for this HTTP session. */
	private int httpSessionID = -1;
	
	/** The name for this HTTP session. */
	private String name = null;
	
	/** The port that the proxy server associated with this session listens on. */
	private int port = 8777;
	
	/** An object that has been assigned to listen for changes to this object. */
	private HTTPSessionNotifiable notifiable = null;
	
	/** The log on the screen. */
	private StringBuffer sbLog = new StringBuffer();
	
	/** The collection of HTTP transactions that are associated with this HTTP session. */
	private TreeSet<HTTPTransaction> httpTransactions = null;
	
	/** A collection of HTTP transactions that are to be deleted. */
	private HashSet<HTTPTransaction> httpTransactionsToBeDeleted = null;
	
	/** An object that holds the scripts that are attached to this object. */
	private ScriptInstances scriptInstances = null;
	
	/** The node for this object. */
	private DefaultMutableTreeNode node = null;
	
	/** <code>true</code> if this object has been loaded from the database; otherwise <code>false</code>. */
	private boolean isLoaded = false;
	
	/** Set to <code>true</code> if binary files should not be written to the log window. */
	private boolean dontLogBinaryFiles = Settings.getProperties().getProperty("DontLogBinaryFiles").equals("true");
	
	/** The scraping session state which contains the values of all of the variables 
	 * used by scripts. */
	private ScrapingSessionState scrapingSessionState = null;
	
	/** The flavor used for the drag and drop operations. */
	public static final DataFlavor INFO_FLAVOR = new DataFlavor(Script.class, "HTTPSession");
	
	/** The supported transfer flavors for this type of object. */
	static DataFlavor[] flavors = { INFO_FLAVOR };
	
	/** The folder associated with this object. */
	private Folder folder = null;
	
	/** <code>true</code> if this object needs to be saved. */
	private boolean needsToBeSaved = false;
	
	/** <code>true</code> if the transactions should be filtered. */
	private boolean filterTransactions = false;
	
	/** The key store file path. */
	private String keyStoreFilePath = null;
	
	/** The key store password. */
	private String keyStorePassword = null;
	
	/** The HTTP client used by this session. */
	private DefaultHttpClient httpClient = null;
	
	
	/**
	 * Standard constructor.
	 * @param name The name for this HTTP session.
	 */
	public HTTPSession(String name) {
		this.name = name;
	}
	
	
	/**
	 * This constructor creates a new HTTP session from values.
	 * @param httpSessionID The unique identifier for this HTTP session.
	 * @param name The name for this HTTP session.
	 * @param folderID The folder for this HTTP session.
	 * @param keyStoreFilePath The key store file path used to authenticate with the web site.
	 * @param keyStorePassword The key store password.
	 */
	public HTTPSession(int httpSessionID, String name, int folderID, String keyStoreFilePath, String keyStorePassword) {
		this.httpSessionID = httpSessionID;
		this.name = name;
		setFolder(FolderManager.getFolderByID(folderID));
		setKeyStoreFilePath(keyStoreFilePath);
		setKeyStorePassword(keyStorePassword);
		// The owner is set before load() so the loaded scripts are attached to this session.
		getScriptInstances().setOwner(this);
		getScriptInstances().load();
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getID()
	 */
	public int getID() {
		return httpSessionID;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#setID(int)
	 */
	public void setID(int httpSessionID) {
		this.httpSessionID = httpSessionID;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getName()
	 */
	public String getName() {
		return name;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.common.Folderable#getFolder()
	 */
	public Folder getFolder() {
		return folder;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.common.Folderable#setFolder(com.garvotra.model.Folder)
	 */
	public void setFolder(Folder folder) {
		// The root folder and null are both stored as null, so save() writes -1 as the folder ID
		// for them.
		if ((folder != null)&&(!folder.equals(Folder.getRootFolder()))) {
			this.folder = folder;
			this.folder.addChild(this);
		}
		else {
			this.folder = null;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.common.Folderable#removeFromFolder()
	 */
	public void removeFromFolder() {
		if (getFolder() == null) {
			return;
		}
		// This does not clear the folder field. moveToNewFolder relies on setFolder to replace it.
		getFolder().removeChild(this);
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.common.Folderable#moveToNewFolder(com.garvotra.model.Folder)
	 */
	public void moveToNewFolder(Folder folder) {
		removeFromFolder();
		setFolder(folder);
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getPort()
	 */
	public int getPort() {
		return port;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#setPort(int)
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getDontLogBinaryFiles()
	 */
	public boolean getDontLogBinaryFiles() {
		return dontLogBinaryFiles;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#setDontLogBinaryFiles(boolean)
	 */
	public void setDontLogBinaryFiles(boolean dontLogBinaryFiles) {
		this.dontLogBinaryFiles = dontLogBinaryFiles;
	}
	
	
	/**
	 * This method returns the object that is notified about updates.
	 * @return The notifiable object, or <code>null</code> if none has been set.
	 */
	private HTTPSessionNotifiable getNotifiable() {
		return notifiable;
	}
	
	
	/**
	 * This method allows other objects to know when proxy information has changed.
	 * @param notifiable The notifiable object.
	 */
	public void setNotifiable(HTTPSessionNotifiable notifiable) {
		// Script instances get the same listener. Only transactions inserted after this call
		// receive it.
		this.notifiable = notifiable;
		if (getScriptInstances() != null) {
			getScriptInstances().setNotifiable(getNotifiable());
		}
	}
	
	
	/**
	 * This method logs the specified <code>String</code> object to the screen.
	 * @param message The message to log to the screen.
	 */
	public void log(String message) {
		getNotifiable().log(message);
		// Each message is kept with a CRLF ending so getLog() can rebuild the window text.
		sbLog.append(message+"\r\n");
	}
	
	
	/**
	 * This method gets the log that is currently visible in the log window.
	 * @return The log that is currently visible in the log window.
	 */
	public String getLog() {
		return sbLog.toString();
	}
	
	
	/**
	 * This method notifies the listener that the status information (ID, name, port) has changed.
	 */
	public void sessionUpdated() {
		if (getNotifiable() != null) {
			getNotifiable().sessionUpdated();
		}
	}
	
	
	/**
	 * This method gets called when a transaction is deleted.  It notifies
	 * the listener of this session.
	 * @param sequence The sequence number of the HTTP transaction that was deleted.
	 */
	public void transactionDeleted(int sequence) {
		if (getNotifiable() != null) {
			getNotifiable().transactionDeleted(sequence);
		}
	}
	
	
	/**
	 * This method gets called when a transaction is inserted.  It notifies
	 * the listener of this session.
	 * @param sequence The sequence number of the HTTP transaction that was inserted.
	 */
	public void transactionInserted(int sequence) {
		if (getNotifiable() != null) {
			getNotifiable().transactionInserted(sequence);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#transactionUpdated(com.garvotra.httpeek.HTTPTransaction)
	 */
	public void transactionUpdated(HTTPTransaction transaction) {
		sessionUpdated();
	}
	
	
	/**
	 * This method displays the name of this session.
	 * @return The name of this session.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	
	/**
	 * This method returns a list of HTTP transactions that have been marked for deletion.
	 * @return A list of HTTP transactions that have been marked for deletion.
	 */
	private HashSet<HTTPTransaction> getHTTPTransactionsToBeDeleted() {
		if (httpTransactionsToBeDeleted == null) {
			httpTransactionsToBeDeleted = new HashSet<HTTPTransaction>();
		}
		return httpTransactionsToBeDeleted;
	}
	
	
	/**
	 * This method returns the collection of HTTP transactions that are associated with this HTTP session.
	 * This method will always return a valid object.
	 * @return The collection of HTTP transactions that are associated with this HTTP session.
	 */
	private TreeSet<HTTPTransaction> getHTTPTransactions() {
		if (httpTransactions == null) {
			httpTransactions = new TreeSet<HTTPTransaction>();
		}
		return httpTransactions;
	}
	
	
	/**
	 * If the user only wishes to see specific transactions, this method will exclude the other transactions.
	 * @return This method will always return a valid object.
	 */
	private TreeSet<HTTPTransaction> getFilteredHTTPTransactions() {
		// With filtering off, this returns the live set rather than a copy, so callers must not
		// modify what they get back.
		if (getFilterTransactions() == false) {
			return getHTTPTransactions();
		}
		TreeSet<HTTPTransaction> filteredTransactions = new TreeSet<HTTPTransaction>();
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			if (tmpHTTPTransaction.shouldBeFiltered()) {
				continue;
			}
			filteredTransactions.add(tmpHTTPTransaction);
		}
		return filteredTransactions;
	}
	
	
	/**
	 * This method returns the number of HTTP transactions that are associated with this HTTP session.
	 * @return The number of HTTP transactions that are associated with this HTTP session.
	 */
	public synchronized int getNumHTTPTransactions() {
		// With filtering on, this counts only the transactions that are not filtered out.
		if (getFilterTransactions()) {
			int numFilteredTransactions = 0;
			for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
				if (tmpHTTPTransaction.shouldBeFiltered()) {
					continue;
				}
				numFilteredTransactions++;
			}
			return numFilteredTransactions;
		}
		return getHTTPTransactions().size();
	}
	
	
	/**
	 * This method inserts an HTTP transaction to this session.
	 * @param socket The socket that contains the request.
	 */
	public synchronized void insertHTTPTransaction(Socket socket) {
		// The new sequence is size+1, so this relies on the stored sequences running 1..n with no
		// gaps. The session and notifiable are set before start() so the transaction has both from
		// the moment it starts.
		HTTPTransaction httpTransaction = new HTTPTransaction(getHTTPTransactions().size()+1, socket);
		getHTTPTransactions().add(httpTransaction);
		httpTransaction.setHTTPSession(this);
		httpTransaction.setNotifiable(getNotifiable());
		httpTransaction.start();
		transactionInserted(httpTransaction.getSequence());
	}
	
	
	/**
	 * This method deletes all transactions from this session.
	 */
	public void deleteAllTransactions() {
		// Transactions are only queued here. They are removed from storage on the next save().
		for (HTTPTransaction httpTransaction: getHTTPTransactions()) {
			getHTTPTransactionsToBeDeleted().add(httpTransaction);
		}
		getHTTPTransactions().clear();
	}
	
	
	/**
	 * This method removes an HTTP transaction from this session and shifts the sequence numbers.
	 * @param httpTransaction The HTTP transaction object that is to be removed from this session.
	 */
	public synchronized void removeHTTPTransaction(HTTPTransaction httpTransaction) {
		if (httpTransaction == null) {
			return;
		}
		if (getHTTPTransactions() == null) {
			return;
		}
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			if (tmpHTTPTransaction.equals(httpTransaction) == true) {
				getHTTPTransactionsToBeDeleted().add(tmpHTTPTransaction);
				tmpHTTPTransaction.delete();
				getHTTPTransactions().remove(tmpHTTPTransaction);
				// The break is required. Removing from the set inside a for-each loop would throw
				// ConcurrentModificationException on the next iteration.
				break;
			}
		}
		// This closes the gap left by the removed transaction. For example, removing sequence 3
		// from 1..5 renumbers 4 and 5 to 3 and 4.
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			if (tmpHTTPTransaction.getSequence() > httpTransaction.getSequence()) {
				tmpHTTPTransaction.setSequence(tmpHTTPTransaction.getSequence()-1);
			}
		}
		transactionDeleted(httpTransaction.getSequence());
	}
	
	
	/**
	 * This method gets a specific HTTP transaction.
	 * @param sequence The sequence number of the HTTP transaction that is to be retrieved.
	 * @return The specified HTTP transaction; if the HTTP transaction cannot be found <code>null</code> is returned.
	 */
	public synchronized HTTPTransaction getHTTPTransaction(int sequence) {
		// With filtering on, the argument is a 1-based position among the visible transactions,
		// not the stored sequence. For example, if stored sequences are 1, 2, 3 and 2 is filtered,
		// asking for 2 returns stored 3. With filtering off, it matches the stored sequence.
		int transactionNum = 0;
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			if ((getFilterTransactions() == true)&&(tmpHTTPTransaction.shouldBeFiltered())) {
				continue;
			}
			transactionNum++;
			if (getFilterTransactions() == true) {
				if (transactionNum == sequence) {
					return tmpHTTPTransaction;
				}
			}
			else {
				if (tmpHTTPTransaction.getSequence() == sequence) {
					return tmpHTTPTransaction;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * This method gets the HTTP transaction with the specified stored sequence, ignoring filtering.
	 * @param sequence The stored sequence number.
	 * @return The HTTP transaction, or <code>null</code> if none has that sequence.
	 */
	private synchronized HTTPTransaction getHTTPTransactionByStoredSequence(int sequence) {
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			if (tmpHTTPTransaction.getSequence() == sequence) {
				return tmpHTTPTransaction;
			}
		}
		return null;
	}
	
	
	/**
	 * This method gets the sequence number for the specified HTTP transaction.
	 * @param httpTransaction The HTTP transaction that is to be checked for.
	 * @return The sequence number for the specified HTTP transaction.  If the HTTP transaction cannot be found -1
	 * is returned instead.
	 */
	public int getSequenceForHTTPTransaction(HTTPTransaction httpTransaction) {
		// The position counts from 0 among the visible transactions. For example, with stored 1,
		// 2, 3 and 2 filtered, stored 3 yields 1.
		int transactionNum = 0;
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			if ((getFilterTransactions() == true)&&(tmpHTTPTransaction.shouldBeFiltered())) {
				continue;
			}
			if (tmpHTTPTransaction.equals(httpTransaction) == true) {
				return transactionNum;
			}
			transactionNum++;
		}
		return -1;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.scraper.ScriptInstancesContainer#getScriptInstances()
	 */
	public ScriptInstances getScriptInstances() {
		if (scriptInstances == null) {
			scriptInstances = new ScriptInstances(this);
		}
		return scriptInstances;
	}
	
	
	/**
	 * This method sets the scripts for this object.
	 * @param scriptInstances The scripts for this object.
	 */
	public void setScriptInstances(ScriptInstances scriptInstances) {
		// A replaced script holder gets the current listener only if one is already set.
		this.scriptInstances = scriptInstances;
		if (getNotifiable() != null) {
			getScriptInstances().setNotifiable(getNotifiable());
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getScrapingSessionState()
	 */
	public ScrapingSessionState getScrapingSessionState() {
		if (scrapingSessionState == null) {
			scrapingSessionState = new ScrapingSessionState();
		}
		return scrapingSessionState;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getVariable(java.lang.String)
	 */
	public Object getVariable(String variable) {
		return getScrapingSessionState().getVariable(variable);
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#setVariable(java.lang.String, java.lang.Object)
	 */
	public void setVariable(String variable, Object value) {
		getScrapingSessionState().setVariable(variable, value);
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#setScrapingSessionState(com.garvotra.scraper.ScrapingSessionState)
	 */
	public void setScrapingSessionState(ScrapingSessionState scrapingSessionState) {
		if (scrapingSessionState == null) {
			return;
		}
		this.scrapingSessionState = scrapingSessionState;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#getJavaScriptCookies()
	 */
	public ArrayList<ProxySearchResult> getJavaScriptCookies() {
		ArrayList<ProxySearchResult> searchResults = new ArrayList<ProxySearchResult>();
		for (HTTPTransaction httpTransaction: getHTTPTransactions()) {
			// Sequence 1 is skipped because no earlier response could have set its cookies.
			if (httpTransaction.getSequence() <= 1) {
				continue;
			}
			HTTPRequest httpRequest = httpTransaction.getHTTPRequest();
			ArrayList cookies = httpRequest.getCookiesAsArrayList();
			Iterator iterCookies = cookies.iterator();
			while (iterCookies.hasNext()) {
				HTTPParameter cookie = (HTTPParameter)iterCookies.next();
				boolean containsCookie = false;
				// This scans earlier transactions from the nearest back to sequence 1. A cookie is
				// reported only if no earlier response set the same key and value.
				for (int i=httpTransaction.getSequence()-1; i>0; i--) {
					HTTPTransaction tmpHTTPTransaction = getHTTPTransactionByStoredSequence(i);
					if ((tmpHTTPTransaction == null)||(tmpHTTPTransaction.getHTTPResponse() == null)) {
						continue;
					}
					if (tmpHTTPTransaction.getHTTPResponse().containsCookie(cookie.getKey(), cookie.getValue())) {
						containsCookie = true;
						break;
					}
				}
				if (containsCookie == false) {
					searchResults.add(new ProxySearchResult(httpTransaction, "Request Header Value", 0, 0, "Cookie", cookie.getKey()+"="+cookie.getValue()));
				}
			}
		}
		return searchResults;
	}
	
	
	/**
	 * This method plays the beginning-of-session scripts.
	 */
	protected void processBeginningOfSessionScripts() {
		// Script errors are reported to the listener instead of being thrown, so the session keeps
		// running.
		try {
			ScriptContext scriptContext = new ScriptContext();
			scriptContext.setHTTPSession(this);
			// 90 selects the beginning-of-session scripts
			getScriptInstances().processScripts(90, scriptContext);
		}
		catch(ScriptException se) {
			getNotifiable().log(getName()+": An error occurred while processing the script: "+se.getScriptName());
			getNotifiable().log(getName()+": The error message was: "+se.getMessage());
		}
	}
	
	
	/**
	 * This method searches through the request headers of all of the transactions for any occurrences of the specified text.
	 * @param textToFind The text that is to be found.
	 * @param caseSensitive <code>true</code> if the search is case sensitive; <code>false</code> if the search is not case sensitive.
	 * @param regEx <code>true</code> if the search text should be processed with regular expressions; <code>false</code> if the
	 * search text should not be processed with regular expressions.
	 * @return A list of all search results.
	 */
	public TreeSet<ProxySearchResult> searchRequestHeaders(String textToFind, boolean caseSensitive, boolean regEx) {
		TreeSet<ProxySearchResult> searchResults = new TreeSet<ProxySearchResult>();
		for (HTTPTransaction httpTransaction: getFilteredHTTPTransactions()) {
			searchResults.addAll(
					findSearchResults(
							httpTransaction.getHTTPRequest().getRequestLine(), 
							textToFind, 
							"Request Line", 
							httpTransaction, 
							null, 
							caseSensitive, 
							regEx));
			Iterator iterator = httpTransaction.getHTTPRequest().getHTTPHeadersIterator();
			while (iterator.hasNext()) {
				HTTPHeader tmpHTTPHeader = (HTTPHeader)iterator.next();
				searchResults.addAll(
						findSearchResults(
								tmpHTTPHeader.getKey(), 
								textToFind, 
								"Request Header Key", 
								httpTransaction, 
								tmpHTTPHeader.getKey(), 
								caseSensitive, 
								regEx));
				searchResults.addAll(
						findSearchResults(
								tmpHTTPHeader.getValue(), 
								textToFind, 
								"Request Header Value", 
								httpTransaction, 
								tmpHTTPHeader.getKey(), 
								caseSensitive, 
								regEx));
			}
		}
		return searchResults;
	}
	
	
	/**
	 * This method searches through the request body of all of the transactions for any occurrences of the specified text.
	 * @param textToFind The text that is to be found.
	 * @param caseSensitive <code>true</code> if the search is case sensitive; <code>false</code> if the search is not case sensitive.
	 * @param regEx <code>true</code> if the search text should be processed with regular expressions; <code>false</code> if the
	 * search text should not be processed with regular expressions.
	 * @return A list of all search results.
	 */
	public TreeSet<ProxySearchResult> searchRequestBody(String textToFind, boolean caseSensitive, boolean regEx) {
		TreeSet<ProxySearchResult> searchResults = new TreeSet<ProxySearchResult>();
		for (HTTPTransaction httpTransaction: getFilteredHTTPTransactions()) {
			searchResults.addAll(
					findSearchResults(
							httpTransaction.getHTTPRequest().getPOSTData(), 
							textToFind, 
							"POST Data", 
							httpTransaction, 
							null, 
							caseSensitive, 
							regEx));
		}
		return searchResults;
	}

	
	/**
	 * This method searches through the response headers of all of the transactions for any occurrences of the specified text.
	 * @param textToFind The text that is to be found.
	 * @param caseSensitive <code>true</code> if the search is case sensitive; <code>false</code> if the search is not case sensitive.
	 * @param regEx <code>true</code> if the search text should be processed with regular expressions; <code>false</code> if the
	 * search text should not be processed with regular expressions.
	 * @return A list of all search results.
	 */
	public TreeSet<ProxySearchResult> searchResponseHeaders(String textToFind, boolean caseSensitive, boolean regEx) {
		TreeSet<ProxySearchResult> searchResults = new TreeSet<ProxySearchResult>();
		for (HTTPTransaction httpTransaction: getFilteredHTTPTransactions()) {
			if (httpTransaction.getHTTPResponse() == null) {
				continue;
			}
			searchResults.addAll(
					findSearchResults(
							httpTransaction.getHTTPResponse().getStatusLine(), 
							textToFind, 
							"Response Status Line", 
							httpTransaction, 
							null, 
							caseSensitive, 
							regEx));
			Iterator iterator = httpTransaction.getHTTPResponse().getHTTPHeadersIterator();
			while (iterator.hasNext()) {
				HTTPHeader tmpHTTPHeader = (HTTPHeader)iterator.next();
				searchResults.addAll(
						findSearchResults(
								tmpHTTPHeader.getKey(), 
								textToFind, 
								"Response Header Key", 
								httpTransaction, 
								tmpHTTPHeader.getKey(), 
								caseSensitive, 
								regEx));
				searchResults.addAll(
						findSearchResults(
								tmpHTTPHeader.getValue(), 
								textToFind, 
								"Response Header Value", 
								httpTransaction, 
								tmpHTTPHeader.getKey(), 
								caseSensitive, 
								regEx));
			}
		}
		return searchResults;
	}
	
	
	/**
	 * This method searches through the response body of all of the transactions for any occurrences of the specified text.
	 * @param textToFind The text that is to be found.
	 * @param caseSensitive <code>true</code> if the search is case sensitive; <code>false</code> if the search is not case sensitive.
	 * @param regEx <code>true</code> if the search text should be processed with regular expressions; <code>false</code> if the
	 * search text should not be processed with regular expressions.
	 * @return A list of all search results.
	 */
	public TreeSet<ProxySearchResult> searchResponseBody(String textToFind, boolean caseSensitive, boolean regEx) {
		TreeSet<ProxySearchResult> searchResults = new TreeSet<ProxySearchResult>();
		for (HTTPTransaction httpTransaction: getFilteredHTTPTransactions()) {
			if (httpTransaction.getHTTPResponse() == null) {
				continue;
			}
			searchResults.addAll(
					findSearchResults(
					httpTransaction.getHTTPResponse().getContentAsString(), 
					textToFind, 
					"Response Body", 
					httpTransaction, 
					null, 
					caseSensitive, 
					regEx));
		}
		return searchResults;
	}
	
	
	/**
	 * This method returns a collection of search results.
	 * @param textToSearch The body of text that is to be searched.
	 * @param textToFind The text to find in the body of text.
	 * @param location The location where the text is found.
	 * @param httpTransaction The HTTP transaction that we are searching.
	 * @param headerName The name of the header.
	 * @param caseSensitive <code>true</code> if the search should be case-sensitive.
	 * @param regEx <code>true</code> if the search text needs to be processed for regular expressions.
	 * @return A collection of search results.
	 */
	private TreeSet<ProxySearchResult> findSearchResults(String textToSearch, String textToFind, String location, HTTPTransaction httpTransaction, String headerName, boolean caseSensitive, boolean regEx) {
		if (textToSearch == null) {
			return new TreeSet<ProxySearchResult>();
		}
		TreeSet<ProxySearchResult> searchResults = new TreeSet<ProxySearchResult>();
		if (regEx == false) {
			// Both strings are upper-cased, so the offsets reported refer to the upper-cased text.
			if (caseSensitive == false) {
				textToFind = textToFind.toUpperCase();
			}
			if (caseSensitive == false) {
				textToSearch = textToSearch.toUpperCase();
			}
			int foundLoc = 0;
			while(foundLoc > -1) {
				foundLoc = textToSearch.indexOf(textToFind, foundLoc);
				if (foundLoc == -1) {
					return searchResults;
				}
				searchResults.add(new ProxySearchResult(httpTransaction, location, foundLoc, textToFind.length(), headerName));
				// Advancing by the match length keeps matches from overlapping. For example,
				// searching "AAAA" for "AA" reports offsets 0 and 2 only.
				foundLoc += Math.max(textToFind.length(), 1);
			}
			return searchResults;
		}

		// DOTALL lets "." match line breaks in bodies, and the whole expression is wrapped in one
		// group.
		int flags = Pattern.DOTALL;
		if (caseSensitive == false) {
			flags = flags | Pattern.CASE_INSENSITIVE;
		}
		Pattern pattern = Pattern.compile("("+textToFind+")", flags);
		Matcher matcher = pattern.matcher(textToSearch);
		while (matcher.find()) {
			searchResults.add(new ProxySearchResult(httpTransaction, location, matcher.start(), matcher.group().length(), headerName));
		}
		return searchResults;
	}
	
	
	public boolean getFilterTransactions() {
		return filterTransactions;
	}
	
	
	public void setFilterTransactions(boolean filterTransactions) {
		this.filterTransactions = filterTransactions;
	}


	/**
	 * This method blocks all of the HTTP transactions in this session.
	 */
	public void blockAll() {
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
			tmpHTTPTransaction.block();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.common.Folderable#setNode(javax.swing.tree.DefaultMutableTreeNode)
	 */
	public void setNode(DefaultMutableTreeNode node) {
		this.node = node;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.common.Folderable#getNode()
	 */
	public DefaultMutableTreeNode getNode() {
		return node;
	}
	
	
	public boolean getNeedsToBeSaved() {
		return needsToBeSaved;
	}
	
	
	public void setNeedsToBeSaved(boolean needsToBeSaved) {
		this.needsToBeSaved = needsToBeSaved;
	}
	
	
	public String getKeyStoreFilePath() {
		return keyStoreFilePath;
	}


	public void setKeyStoreFilePath(String keyStoreFilePath) {
		this.keyStoreFilePath = keyStoreFilePath;
	}


	public String getKeyStorePassword() {
		return keyStorePassword;
	}


	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}


	public DefaultHttpClient getHttpClient() {
		// The client is built once and reused. If construction fails before the client is
		// assigned, null is returned and the next call tries again.
		if (httpClient == null) {
			try {
				HttpParams params = new BasicHttpParams();
				// Redirects are not followed automatically, so each 3xx response comes back to the
				// caller as-is.
				params.setBooleanParameter("http.protocol.handle-redirects", false);
				params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				// The store at this path is opened as JKS, and the same password unlocks both the
				// store and its keys.
				if ((getKeyStoreFilePath() != null)&&(getKeyStoreFilePath().trim().length() > 0)) {
					KeyStore keyStore = KeyStore.getInstance("JKS");
					InputStream keyStream = new FileInputStream(new File(getKeyStoreFilePath()));
					try {
						keyStore.load(keyStream, getKeyStorePassword().toCharArray());
					}
					finally {
						keyStream.close();
					}
					keyManagerFactory.init(keyStore, getKeyStorePassword().toCharArray());
				}
				else {
					// With no key store path, the factory falls back to the platform's default key
					// material.
					keyManagerFactory.init(null, null);
				}
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				// The null trust managers leave server certificate checks to the platform
				// defaults.
				sslcontext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
				SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslcontext);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", 443, sslSocketFactory));
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(registry);
				// Setting both limits to Integer.MAX_VALUE means the pool never makes a request
				// wait for a free connection.
				manager.setMaxTotal(Integer.MAX_VALUE);
				manager.setDefaultMaxPerRoute(Integer.MAX_VALUE);
				httpClient = new DefaultHttpClient(manager, params);
				// The ConnectionTimeout setting is in seconds, and 30 becomes 30000 ms. A missing
				// or non-numeric setting keeps the 60000 ms (60 s) default.
				int connectionTimeout = 60000;
				try {
					connectionTimeout = Integer.parseInt(Settings.getProperties().getProperty("ConnectionTimeout")) * 1000;
				}
				catch(Exception e) {}
		    	// The same value is used for both the connect timeout and the read timeout.
		    	httpClient.getParams().setParameter("http.socket.timeout", connectionTimeout);
		    	httpClient.getParams().setParameter("http.connection.timeout", connectionTimeout);
				httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
				General.setProxySettingsOnHttpClient(httpClient);
			}
			catch(Exception e) {
				log.error("An error occurred while generating the HTTP client.  The message was: "+e.getMessage(), e);
			}
		}
		return httpClient;
	}


	public void setHttpClient(DefaultHttpClient httpClient) {
		this.httpClient = httpClient;
	}


	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#save()
	 */
	public void save() {
		int folderID = -1;
		if (getFolder() != null) {
			folderID = getFolder().getID();
		}
		// The session row is written first because the returned ID replaces the field. A new
		// session therefore has its ID before its scripts and transactions are saved.
		httpSessionID = BHTTPSession.setHTTPSession(httpSessionID, name, folderID, 
				getKeyStoreFilePath(), getKeyStorePassword());
		getScriptInstances().save();
		// Transactions marked for deletion are removed from storage before the remaining ones are
		// saved.
		for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactionsToBeDeleted()) {
			tmpHTTPTransaction.delete();
		}
		// The set is iterated under the same lock that insertHTTPTransaction holds.
		getHTTPTransactions();
		synchronized(this) {
			for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
				tmpHTTPTransaction.save();
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#load()
	 */
	public void load() {
		// Transactions are read from storage only once per object.
		if (isLoaded == true) {
			return;
		}
		ResultSet rs = BHTTPSession.getHTTPTransactions(httpSessionID);
		try {
			// Stored sequences are renumbered to run 1, 2, 3 in result order, and only rows whose
			// number changed are saved again. A transaction with no response is deleted instead of
			// being added.
			int sequence = 1;
			while ((rs != null)&&(rs.next())) {
				HTTPTransaction httpTransaction = new HTTPTransaction(rs.getInt("httptransactionid"), this, 
						rs.getInt("sequence"), rs.getString("note"));
				if (httpTransaction.getHTTPResponse() == null) {
					httpTransaction.delete();
					continue;
				}
				if (sequence != httpTransaction.getSequence()) {
					httpTransaction.setSequence(sequence);
					httpTransaction.save();
				}
				getHTTPTransactions().add(httpTransaction);
				sequence++;
			}
		}
		catch(SQLException se) {
			log.error(se.getMessage());
		}
		finally {
			// The result set is closed whether or not reading it failed.
			DataMain.closeResultSet(rs);
		}
		isLoaded = true;
	}
	

	public void delete() {
		// Loading first makes sure transactions that exist only in storage are included in the
		// deletion.
		load();
		// A session with ID -1 has never been saved, so there is nothing in storage to remove.
		if (httpSessionID > -1) {
			getScriptInstances().delete();
			// Request and response data are removed before the transaction rows, and the session
			// row is removed last.
			for (HTTPTransaction tmpHTTPTransaction: getHTTPTransactions()) {
				tmpHTTPTransaction.load();
				tmpHTTPTransaction.deleteRequestsAndResponses();
			}
			BHTTPSession.deleteHTTPTransactions(httpSessionID);
			BHTTPSession.deleteHTTPSession(httpSessionID);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object object) {
		// When names match ignoring case, the type decides the order: a session sorts after a
		// Folder and before a ScrapingSession or Script. All other cases compare names
		// case-insensitively.
		if ((!(object instanceof HTTPSession))&&(General.equalsUpperCase(getName(), object.toString()))) {
			if (object instanceof Folder) {
				return 1;
			}
			if (object instanceof ScrapingSession) {
				return -1;
			}
			if (object instanceof Script) {
				return -1;
			}
		}
		return General.compareToUpperCase(getName(), object.toString());
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor df) {
	    return (df.equals(INFO_FLAVOR));
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
		if (df.equals(INFO_FLAVOR)) {
			// The drag data is this same object, not a copy.
			return this;
		}
		throw new UnsupportedFlavorException(df);
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvotra.httpeek.RunningHTTPSession#dumpToLog()
	 */
	public void dumpToLog() {
		if (log.isInfoEnabled()) {
			// The new RuntimeException is there only to put the caller's stack trace in the log;
			// it is never thrown.
			log.info("Dumping an HTTP session.", new RuntimeException());
		}
		if (log.isDebugEnabled()) {
			log.debug("Name: "+getName());
		}
		if (log.isDebugEnabled()) {
			log.debug("ID: "+getID());
		}
	}
	
	
}
