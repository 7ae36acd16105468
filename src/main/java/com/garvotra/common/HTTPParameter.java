package com.garvotra.common;

import com.garvotra.business.BScrapingSession;

import org.apache.log4j.Category;

/**
 * This class represents an HTTP parameter consisting
 * of a key(eg. query) and a value(searchstring).
 */
public class HTTPParameter {
	public static Category log = Category.getInstance(HTTPParameter.class.getName());
	private String key = null;
	private String value = null;
	private int sequence = -1;

	public static final String TYPE_GET = "GET";
	public static final String TYPE_POST = "POST";
	public static final String TYPE_FILE = "FILE";
	/**
	 * Defaults to GET. setType does not limit values to the three constants.
	 */
	private String type = TYPE_GET;

	/**
	 * Both IDs are -1 until set. save() replaces httpParameterID with the value it gets back.
	 */
	private int httpParameterID = -1;
	private int scrapeableFileID = -1;


/**
 * Constructor for an empty HTTP parameter.
 */
	public HTTPParameter() {
	} // end constructor


/**
 * Constructor for a copy of an HTTP parameter.
 */
	public HTTPParameter(HTTPParameter httpParameter) {
		// The source's key and value must be non-null, because new String(null) throws. The ID is
		// copied too, so saving the copy sends the original's ID.
		setKey(new String(httpParameter.getKey()));
		setValue(new String(httpParameter.getValue()));
		setSequence(httpParameter.getSequence());
		setType(httpParameter.getType());

		setID(httpParameter.getID());
		setScrapeableFileID(httpParameter.getScrapeableFileID());
	} // end constructor


/**
 * Constructor for a valued HTTP parameter (key,
 * value and sequence set).
 *
 * @param key The key name (e.g., query).
 * @param value The value to associate with
 * the key name (e.g., searchstring).
 * @param sequence The sequence that this parameter
 * appears in relative to other parameters.
 */
	public HTTPParameter(String key, String value, int sequence) {
		// This form leaves type at GET and the scrapeable file ID at -1.
		setKey(key);
		setValue(value);
		setSequence(sequence);
	} // end constructor


/**
 * Constructor for a valued HTTP parameter (key,
 * value, sequence and type set).
 *
 * @param key The key name (e.g., query).
 * @param value The value to associate with
 * the key name (e.g., searchstring).
 * @param sequence The sequence that this parameter
 * appears in relative to other parameters.
 * @param type The type of parameter (e.g., GET or POST).
 */
	public HTTPParameter(String key, String value, int sequence, String type) {
		setKey(key);
		setValue(value);
		setSequence(sequence);
		setType(type);
	} // end constructor


/**
 * Constructor for a valued HTTP parameter that also
 * sets the owning scrapeable file's ID.
 */
	public HTTPParameter(int scrapeableFileID, String key, String value, int sequence, String type) {
		// Unlike the shorter forms, this one also sets the owning file's ID.
		setScrapeableFileID(scrapeableFileID);
		setKey(key);
		setValue(value);
		setSequence(sequence);
		setType(type);
	} // end constructor


/**
 * Procedure that sets the HTTPParameter
 * ID (assigned by the database, in
 * BScrapingSession.setHTTPParameter).
 */
	public void setID(int newHttpParameterID) {
		httpParameterID = newHttpParameterID;
	} // end procedure setID


/**
 * Procedure that returns the parameter's ID.
 */
	public int getID() {
		return httpParameterID;
	} // end procedure getID


/**
 * Procedure that sets the ScrapeableFile record's ID.
 */
	public void setScrapeableFileID(int newScrapeableFileID) {
		scrapeableFileID = newScrapeableFileID;
	} // end procedure setScrapeableFileID


/**
 * Procedure that returns the scrapeable file's
 * record ID.
 */
	public int getScrapeableFileID() {
		return scrapeableFileID;
	} // end procedure getScrapeableFileID


/**
 * Procedure that returns the parameter's key
 * string.
 *
 * @return String
 */
	public String getKey() {
		return key;
	} // end procedure getKey


/**
 * Procedure that sets the parameter's key
 * string.
 *
 * @param key The key string to set.
 */
	public void setKey(String key) {
		this.key = key;
	} // end procedure setKey


/**
 * Procedure that returns the parameter's value
 * to the caller.
 *
 * @return String
 */
	public String getValue() {
		return value;
	} // end procedure getValue


/**
 * Procedure that sets the parameter's value.
 *
 * @param value The value to set to the parameter.
 */
	public void setValue(String value) {
		this.value = value;
	} // end procedure setValue


/**
 * Procedure that returns the parameter's "order"
 * of appearance on the request string line (or
 * as part of the form submission POST data).
 *
 * @return int
 */
	public int getSequence() {
		return sequence;
	} // end procedure getSequence


/**
 * Procedure that sets the parameter's sequence.
 *
 * @param sequence The sequence to set to the parameter.
 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	} // end procedure setSequence


/**
 * Procedure that returns the type of parameter
 * (either GET, POST, or FILE - TYPE_GET, TYPE_POST,
 * TYPE_FILE) to the caller.
 *
 * @return String
 */
	public String getType() {
		return type;
	} // end procedure getType


/**
 * Procedure that sets the parameter's type.
 *
 * @param type The parameter type (TYPE_GET,
 * TYPE_POST, or TYPE_FILE).
 *
 * @see #TYPE_GET
 * @see #TYPE_POST
 * @see #TYPE_FILE
 */
	public void setType(String type) {
		this.type = type;
	} // end procedure setType


/**
 * Procedure that saves the HTTP parameter.
 */
	public void save() {
		// The ID sent is replaced by the one setHTTPParameter returns. The other fields are passed
		// as they stand.
		httpParameterID = BScrapingSession.setHTTPParameter(httpParameterID,
														scrapeableFileID,
														key,
														value,
														sequence,
														type);
	} // end procedure save

	/**
	 * Writes the key, value, type and sequence to the debug log.
	 */
	public void dumpToLog() {
		if (log.isDebugEnabled()) {
			log.debug("HTTP parameter: key=" + key + ", value=" + value + ", type=" + type + ", sequence=" + sequence);
		}
	}
} // end class HTTPParameter
