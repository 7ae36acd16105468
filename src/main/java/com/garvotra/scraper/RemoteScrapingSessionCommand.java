package com.garvotra.scraper;

import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * <p>The transportation object that is used to transfer commands between the server and the client
 * for a scraping session.</p>
 *
 */
public class RemoteScrapingSessionCommand {

    // A logger, used to output program status
    public static Category log = Category.getInstance((RemoteScrapingSessionCommand.remoteScrapingSessionCommandClass == null ? (RemoteScrapingSessionCommand.remoteScrapingSessionCommandClass = classForName("com.garvotra.scraper.RemoteScrapingSessionCommand")) : RemoteScrapingSessionCommand.remoteScrapingSessionCommandClass).getName());

	/**
	 * The command text for this RemoteScrapingSessionCommand
	 */
	private String command = null;

	/**
	 * Any parameters that are needed to execute the command are stored here
	 */
	private ArrayList params = null;

	/**
	 * The command text used for disconnecting from the server
	 */
	public static final String CMD_DISCONNECT = "DISCONNECT";

	/**
	 * The command text used for creating a new Scraping Session
	 */
	public static final String CMD_NEW_SCRAPINGSESSION = "SSNEW";

	/**
	 * The command text used for setting a variable's value
	 */
	public static final String CMD_SET_VARIABLE = "SETVAR";

	/**
	 * The command text used for setting the session timeout
	 */
	public static final String CMD_SET_TIMEOUT = "SETTIMEOUT";

	/**
	 * The command text used for setting whether or not lazy scraping will be done
	 */
	public static final String CMD_SET_LAZYSCRAPE = "SETLAZYSCRAPE";

	/**
	 * The command text used for getting a variable's value
	 */
	public static final String CMD_GET_VARIABLE = "GETVAR";

	/**
	 * The command text used for getting a given DataRecord object in a given DataSet
	 */
	public static final String CMD_GET_DATARECORD = "GETDR";

	/**
	 * The command text used for getting the number of DataRecord objects in a given DataSet
	 */
	public static final String CMD_GET_NUM_DATARECORDS_IN_DATASET = "GETDRDS";

	/**
	 * The command text used for getting all the variables from the server
	 */
	public static final String CMD_GET_ALL_VARS = "GETALLVARS";

	/**
	 * The command text used for finding out whether or not the server has timed out the connection
	 */
	public static final String CMD_SESSION_TIMEDOUT = "TIMEDOUT";

	/**
	 * The command text used to launch the scraper
	 */
	public static final String CMD_SCRAPE = "SCRAPE";

	/**
	 * The command text used to stop the scraper
	 */
	public static final String CMD_STOP = "STOP";

	/**
	 * The command text used to load a scraper state from a given file
	 */
	public static final String CMD_LOAD_STATE = "LOADSTATE";

	/**
	 * The command text used to do a hot swap from a database
	 */
	public static final String CMD_DO_HOT_SWAP_FROM_DATABASE = "DBHOTSWAP";

	/**
	 * The String that replaces carriage returns in any parameters passed via socket
	 */
	public static final String CARRIAGE_RETURN_REPLACER = "___CR___";

	/**
	 * The String that replaces newlines in any parameters passed via socket
	 */
	public static final String NEW_LINE_REPLACER = "___NL___";

	/**
	 * The delimiter used to separate the command from its parameters
	 */
	public static final String COMMAND_DELIM = "#";

	/**
	 * The delimiter used to differentiate between command parameters
	 */
	public static final String PARAM_DELIM = "~!~";

	/**
	 * Indicates that what follows this prefix when passed back from the server
	 * will represent a DataSet.
	 */
	public static final String DATASET_PREFIX = "DS#";

	/**
	 * Indicates that what follows this prefix when passed back from the server
	 * will represent a DataRecord.
	 */
	public static final String DATARECORD_PREFIX = "DR#";

	/**
	 * Indicates that what follows this prefix when passed back from the server
	 * will represent an error message, and that an Exception should be thrown on
	 * the client side.
	 */
	public static final String ERROR_PREFIX = "ER#";

	/**
	 * Creates a RemoteScrapingSessionCommand from a String in the format of
	 * "MAJORCOMMAND#PARAMETERS".  The parameters are split on the whole parameter delimiter.
	 *
	 * @param commandText the String that represents this command
	 */
	public RemoteScrapingSessionCommand(String commandText) {
		// Null text, or text without "#", leaves command and params null; equals is then false
		// for every command.
		if(commandText == null) {
			return;
		}

		if(commandText.indexOf(COMMAND_DELIM) == -1) {
			return;
		}

		// Splits at the first "#", so parameters may themselves contain "#". "GETVAR#x" gives
		// command "GETVAR" and one parameter "x".
		this.command = commandText.substring(0, commandText.indexOf(COMMAND_DELIM));
		String paramsText = commandText.substring(commandText.indexOf(COMMAND_DELIM)+COMMAND_DELIM.length());

		// With nothing after "#", params stays null and getParameter returns null for every
		// position.
		if(paramsText != null && paramsText.length() > 0) {
			// Splits only on the whole "~!~" sequence and keeps empty pieces, so a lone '~' or '!'
			// stays in its parameter. "x~!~a!b" gives x and a!b.
			String[] pieces = paramsText.split(PARAM_DELIM, -1);
			this.params = new ArrayList();

			for(int i=0; i<pieces.length; i++) {
				params.add(pieces[i]);
			}
		}
	}

	/**
	 * Accessor method that returns this object's command text for evaluation
	 *
	 * @return this object's command text
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Accessor method that returns the n-th parameter, where "sequence" is the sequence of the desired parameter.
	 * For example, getParameter(3) returns the fourth parameter, since the parameters are zero-based.
	 *
	 * @param sequence the zero-based sequence of the parameter that is desired
	 * @return the parameter at position specified by sequence, or null if there is none
	 */
	public String getParameter(int sequence) {
		try {
			// An out-of-range position and a null params list both end in the catch and return
			// null.
			return (String)params.get(sequence);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Compares this command with another command, as specified by the text
	 * contained by commandText.
	 *
	 * @param commandText the text of the command to compare to
	 * @return true if this objects command text equals commandText, false otherwise
	 */
	public boolean equals(String commandText) {
		return command != null && command.equals(commandText);
	}

	/**
	 * Replaces \r and \n with the built-in constants defined by this class
	 *
	 * @param val the String to modify
	 * @return the String with carriage returns and newlines replaced by this class's constants
	 */
	public static String replaceCarriageReturnsAndNewLines(String val) {
		if(val == null) {
			return null;
		}
		
		// CR is replaced before LF, so "a\r\nb" becomes "a___CR______NL___b". The markers hold no
		// regex metacharacters, so they work unescaped as patterns.
		return val.replaceAll("\\r", CARRIAGE_RETURN_REPLACER).replaceAll("\\n", NEW_LINE_REPLACER);
	}

	/**
	 * Replaces the constants defined by this class for carriage returns and newlines with the original data
	 *
	 * @param val the String to modify
	 * @return the String with constants defined by this class replaced with carriage returns and newlines
	 */
	public static String replaceCarriageReturnAndNewLineReplacers(String val) {
		if(val == null) {
			return null;
		}
		
		// In a replaceAll replacement, a backslash escapes the next character, so "\\\r" yields a
		// bare CR. Text that already held a marker before escaping also comes back as a line
		// break.
		return val.replaceAll(CARRIAGE_RETURN_REPLACER, "\\\r").replaceAll(NEW_LINE_REPLACER, "\\\n");
	}

	/**
	 * Dumps the command text and all of the parameters to the log - used for debugging
	 */
	public void dumpToLog() {
		// The RuntimeException is never thrown; it only makes the log show the caller's stack.
		if(log.isInfoEnabled()) log.info("Dumping a remote scraping session command to the log.", new RuntimeException());

		if(log.isDebugEnabled()) log.debug("Command: " + getCommand());
		if(params != null) {
			if(log.isDebugEnabled()) log.debug("Params: ");

			for(int i=0; i<params.size(); i++) {
				if(log.isDebugEnabled()) log.debug("Param " + i + ": " + getParameter(i));
			}
		}
		else {
			if(log.isDebugEnabled()) log.debug("There are no params.");
		}
	}

	static Class remoteScrapingSessionCommandClass;

	/**
	 * Wraps the checked exception so the lookup can run in the static initializer of log.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
