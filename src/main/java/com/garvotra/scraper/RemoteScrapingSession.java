package com.garvotra.scraper;

import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * <p>An object that remains "connected" to a remote scraping session.</p>
 *
 */
public class RemoteScrapingSession {

	/**
	 * Variable used to contain network socket connection information
	 */
	private Socket socket = null;

	/**
	 * The out stream that is used to send socket data to the server
	 */
	private PrintWriter out = null;

	/**
	 * The in stream that is used to receive socket data from the server
	 */
	private BufferedReader in = null;

	/**
	 * The version of the RemoteScrapingSession class
	 */
	private static final String version = "1.5";
	
	/**
	 * Connects to the local computer and creates a named scraping session on it.
	 *
	 * @param scrapingSessionName the name of the scraping session
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while creating the scraping session
	 * @exception UnknownHostException an exception thrown if the host to connect to is not known
	 * @exception IOException an exception thrown if an I/O error occurs while communicating with the network connection
	 */
	public RemoteScrapingSession(String scrapingSessionName) throws RemoteScrapingSessionException, UnknownHostException, IOException {
		// With no host given, the session uses the local computer on port 8778.
		setupNetworkConnection("localhost", 8778);
		// The command is "SSNEW#" followed by the name, e.g. "SSNEW#mySession". The name is sent
		// unescaped, so a line break in it would split the command.
		try {
			relayCommand(RemoteScrapingSessionCommand.CMD_NEW_SCRAPINGSESSION + RemoteScrapingSessionCommand.COMMAND_DELIM + scrapingSessionName);
		}
		catch(RemoteScrapingSessionException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Connects to the given host and creates a named scraping session on it, using the given port to communicate.
	 *
	 * @param scrapingSessionName the name of the scraping session
	 * @param host the name of the host to connect to, or null for the local computer
	 * @param port the port to communicate on
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while creating the scraping session
	 * @exception UnknownHostException an exception thrown if the host to connect to is not known
	 * @exception IOException an exception thrown if an I/O error occurs while communicating with the network connection
	 */
	public RemoteScrapingSession(String scrapingSessionName, String host, int port) throws RemoteScrapingSessionException, UnknownHostException, IOException {
		setupNetworkConnection(host, port);
		try {
			relayCommand(RemoteScrapingSessionCommand.CMD_NEW_SCRAPINGSESSION + RemoteScrapingSessionCommand.COMMAND_DELIM + scrapingSessionName);
		}
		catch(RemoteScrapingSessionException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Connects to an existing scraping session on the given host, using the given port to communicate.
	 *
	 * @param host the name of the host to connect to, or null for the local computer
	 * @param port the port to communicate on
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while creating the scraping session
	 * @exception UnknownHostException an exception thrown if the host to connect to is not known
	 * @exception IOException an exception thrown if an I/O error occurs while communicating with the network connection
	 */
	public RemoteScrapingSession(String host, int port) throws RemoteScrapingSessionException, UnknownHostException, IOException {
		// Only opens the connection; no SSNEW command is sent.
		setupNetworkConnection(host, port);
	}

	/**
	 * Connects to the server using a connection to the given host, at the given port.
	 *
	 * @param host the host to connect to
	 * @param port the port to use
	 * @exception UnknownHostException thrown if the host name is unknown
	 * @exception IOException thrown if there is a network communication error
	 */
	private void setupNetworkConnection(String host, int port) throws UnknownHostException, IOException {
		// Create the network connection
		socket = new Socket(host, port);
		// Auto-flush is on so each println in relayCommand reaches the server before the blocking
		// readLine waits for its reply.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	/**
	 * Starts scraping on the remote machine
	 *
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while scraping
	 */
	public void scrape() throws RemoteScrapingSessionException {
		relayCommand(RemoteScrapingSessionCommand.CMD_SCRAPE + RemoteScrapingSessionCommand.COMMAND_DELIM);
	}

	/**
	 * Stops the server
	 *
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while stopping the remote scraper session
	 */
	public void stopServer() throws RemoteScrapingSessionException {
		relayCommand(RemoteScrapingSessionCommand.CMD_STOP + RemoteScrapingSessionCommand.COMMAND_DELIM);
	}

	/**
	 * Returns the value of a TemplateSystem variable, general method
	 *
	 * @param varName a String containing the name of the variable to retrieve
	 * @return an Object containing the value of the variable upon scraping completion
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while getting the variable's value
	 */
	public Object getVariable(String varName) throws RemoteScrapingSessionException {
		String val = relayCommand(RemoteScrapingSessionCommand.CMD_GET_VARIABLE + RemoteScrapingSessionCommand.COMMAND_DELIM + varName);
		if(val == null) {
			throw new RemoteScrapingSessionException("The server closed the connection.");
		}
		
		// Replies are checked for the "DR#" and "DS#" prefixes first. Only plain values have the
		// ___CR___ and ___NL___ markers turned back into line breaks.
		if(val.startsWith(RemoteScrapingSessionCommand.DATARECORD_PREFIX)) {
			return dataRecordStringToDataRecord(val.substring(RemoteScrapingSessionCommand.DATARECORD_PREFIX.length()));
		}
		else if(val.startsWith(RemoteScrapingSessionCommand.DATASET_PREFIX)) {
			return dataSetStringToDataSet(val.substring(RemoteScrapingSessionCommand.DATASET_PREFIX.length()));
		}
		
		val = RemoteScrapingSessionCommand.replaceCarriageReturnAndNewLineReplacers(val);
		return val;
	}

	/**
	 * Returns the number of DataRecords in a named DataSet
	 *
	 * @param dataSetName the name of the DataSet to query
	 * @return the number of DataRecords in the named DataSet
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while getting the number of DataRecords
	 */
	public int getNumDataRecordsInDataSet(String dataSetName) throws RemoteScrapingSessionException {
		Object numDataRecords = relayCommand(RemoteScrapingSessionCommand.CMD_GET_NUM_DATARECORDS_IN_DATASET + RemoteScrapingSessionCommand.COMMAND_DELIM + dataSetName);
		
		try {
			// A reply that is not a whole number, or a null reply after the server closes the
			// stream, is reported as a RemoteScrapingSessionException.
			return Integer.parseInt(numDataRecords.toString());
		}
		catch(Exception e) {
			throw new RemoteScrapingSessionException(e.getMessage());
		}
	}

	/**
	 * Returns a particular DataRecord in a DataSet
	 *
	 * @param dataSetName the name of the DataSet to query
	 * @param index the index of the DataRecord to query
	 * @return the DataRecord at the specified index in the DataSet
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while getting the DataRecord
	 */
	public DataRecord getDataRecordFromDataSet(String dataSetName, int index) throws RemoteScrapingSessionException {
		String val = relayCommand(RemoteScrapingSessionCommand.CMD_GET_DATARECORD + RemoteScrapingSessionCommand.COMMAND_DELIM + dataSetName + RemoteScrapingSessionCommand.PARAM_DELIM + index);
		if(val == null) {
			throw new RemoteScrapingSessionException("The server closed the connection.");
		}
		// The reply is taken to start with "DR#"; its first three characters are cut without a
		// check.
		return dataRecordStringToDataRecord(val.substring(RemoteScrapingSessionCommand.DATARECORD_PREFIX.length()));
	}

	/**
	 * Converts a server-passed string representation of a DataRecord into a DataRecord object
	 *
	 * @param dataRecordString the String representation of the DataRecord, with name=value pairs delimited with ampersands.
	 * @return the converted data record
	 */
	private DataRecord dataRecordStringToDataRecord(String dataRecordString) {
		// Each token is name=value, split at the first "=", with both sides URL-decoded:
		// "a=1&b=x%20y" gives a="1" and b="x y". A token with no "=" throws
		// StringIndexOutOfBoundsException. An empty string gives an empty record.
		StringTokenizer tokenizer = new StringTokenizer(dataRecordString, "&");
		DataRecord dataRecord = new DataRecord();

		String token = null;

		while(tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();

			try {
				dataRecord.put(URLDecoder.decode(token.substring(0, token.indexOf("=")), "UTF-8"), URLDecoder.decode(token.substring(token.indexOf("=")+1), "UTF-8"));
			}
			catch(UnsupportedEncodingException uee) {
				// Every Java platform must support UTF-8, so this platform-default decode is a
				// fallback the first call should not need.
				dataRecord.put(URLDecoder.decode(token.substring(0, token.indexOf("="))), URLDecoder.decode(token.substring(token.indexOf("=")+1)));
			}
		}

		return dataRecord;
	}

	/**
	 * Converts a server-passed string representation of a DataSet into a DataSet object
	 *
	 * @param dataSetString the String representation of the DataSet, with space-delimited DataRecord textual representations.
	 * @return the converted data set
	 */
	private DataSet dataSetStringToDataSet(String dataSetString) {
		// Records are split on spaces, so a record's text must hold no raw space. Encoded spaces
		// ("+" or "%20") survive until the record is decoded.
		StringTokenizer tokenizer = new StringTokenizer(dataSetString, " ");
		DataSet dataSet = new DataSet();
		
		while(tokenizer.hasMoreTokens()) {
			dataSet.addDataRecord(dataRecordStringToDataRecord(tokenizer.nextToken()), null);
		}
		
		return dataSet;
	}

	/**
	 * Sets the value of a TemplateSystem variable from a given String.
	 *
	 * @param varName a String containing the name of the variable to set
	 * @param value the value to set the variable to
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while setting the variable's value
	 */
	public void setVariable(String varName, String value) throws RemoteScrapingSessionException {
		// Line breaks in the value become markers so the whole command stays on one line; the name
		// is sent as is. A null value is sent as the text "null".
		relayCommand(RemoteScrapingSessionCommand.CMD_SET_VARIABLE + RemoteScrapingSessionCommand.COMMAND_DELIM + varName + RemoteScrapingSessionCommand.PARAM_DELIM + RemoteScrapingSessionCommand.replaceCarriageReturnsAndNewLines(value));
	}

	/**
	 * Sets the session timeout on the server
	 *
	 * @param timeout the timeout to set for the session
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while setting the timeout
	 */
	public void setTimeout(int timeout) throws RemoteScrapingSessionException {
		relayCommand(RemoteScrapingSessionCommand.CMD_SET_TIMEOUT + RemoteScrapingSessionCommand.COMMAND_DELIM + timeout);
	}

	/**
	 * Returns whether or not the session has timed out
	 *
	 * @return true if the session has timed out, false otherwise
	 */
	public boolean sessionTimedOut() throws RemoteScrapingSessionException {
		// Only an exact "true" reply counts as timed out.
		String val = relayCommand(RemoteScrapingSessionCommand.CMD_SESSION_TIMEDOUT + RemoteScrapingSessionCommand.COMMAND_DELIM);
		if(val == null) {
			throw new RemoteScrapingSessionException("The server closed the connection.");
		}
		return val.equals("true");
	}

	/**
	 * Sets the scraping session to scrape lazily
	 *
	 * @param doLazyScrape true to scrape lazily, false to not
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while setting whether or not to do lazy scraping
	 */
	public void setDoLazyScrape(boolean doLazyScrape) throws RemoteScrapingSessionException {
		relayCommand(RemoteScrapingSessionCommand.CMD_SET_LAZYSCRAPE + RemoteScrapingSessionCommand.COMMAND_DELIM + doLazyScrape);
	}

	/**
	 * Loads the state of the scraping server from a file
	 *
	 * @param fileToReadFrom name of the file that the state data will be read from
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while loading the scraper state data
	 */
	public void loadState(String fileToReadFrom) throws RemoteScrapingSessionException {
		relayCommand(RemoteScrapingSessionCommand.CMD_LOAD_STATE + RemoteScrapingSessionCommand.COMMAND_DELIM + fileToReadFrom);
	}

	/**
	 * Does a hot swap from the database
	 *
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs while doing the hot swap
	 */
	public void doHotSwapFromDatabase() throws RemoteScrapingSessionException {
		relayCommand(RemoteScrapingSessionCommand.CMD_DO_HOT_SWAP_FROM_DATABASE + RemoteScrapingSessionCommand.COMMAND_DELIM);
	}

	/**
	 * Relays a command in String format to a server, and returns the server's response as a String
	 *
	 * @param commandText the String containing the command to relay
	 * @return the server's response, in String format
	 * @exception RemoteScrapingSessionException an exception thrown if an error occurs communicating with the server
	 */
	private String relayCommand(String commandText) throws RemoteScrapingSessionException {
		String serverResponse = null;

		try {
			// Each command is one line and expects exactly one reply line, so calls on one
			// connection must not interleave.
			out.println(commandText);
			serverResponse = in.readLine();
		}
		catch(IOException ioe) {
			throw new RemoteScrapingSessionException("An error occurred while communicating with the server.  The message was: " + ioe.getMessage());
		}

		// A reply of "ER#text" becomes an exception carrying the text after the first "#": "ER#Bad
		// name" gives "Bad name". A null reply, from a closed stream, is returned as null.
		if(serverResponse != null && serverResponse.startsWith(RemoteScrapingSessionCommand.ERROR_PREFIX)) {
			throw new RemoteScrapingSessionException(serverResponse.substring(serverResponse.indexOf(RemoteScrapingSessionCommand.COMMAND_DELIM)+1));
		}

		return serverResponse;
	}

	/**
	 * Disconnects from the server, closes the socket, and does the appropriate cleanup
	 *
	 * @exception IOException an exception thrown when an I/O error occurs
	 */
	public void disconnect() throws IOException {
		out.close();
		in.close();
		socket.close();
	}

	/**
	 * Returns the version of the RemoteScrapingSession class
	 *
	 * @return the version of the RemoteScrapingSession class
	 */
	public static String getVersion() {
		return RemoteScrapingSession.version;
	}
}
