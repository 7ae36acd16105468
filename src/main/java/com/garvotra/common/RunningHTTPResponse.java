package com.garvotra.common;

import java.util.HashSet;

/**
 * This is the editable view of a response. HTTPResponse implements it, with content replaceable as
 * bytes or string and headers returned as a HashSet.
 */
public interface RunningHTTPResponse {
	/**
	 * Method getContentAsString
	 * 
	 * @return String
	 */
	public String getContentAsString();
	
	/**
	 * Method setContent
	 * 
	 * @param content
	 */
	public void setContent(byte[] content);
	
	/**
	 * Method setContentAsString
	 * 
	 * @param content
	 */
	public void setContentAsString(String content);

	/**
	 * Method addHTTPHeader
	 * 
	 * @param strKey
	 * @param strValue
	 */
	public void addHTTPHeader(String strKey, String strValue);

	/**
	 * Method removeHTTPHeader
	 * 
	 * @param name
	 * @param value
	 */
	public void removeHTTPHeader(String name, String value);

	/**
	 * Method getHTTPHeaders
	 * 
	 * @return HashSet
	 */
	public HashSet getHTTPHeaders();

	/**
	 * Method getStatusLine
	 * 
	 * @return String
	 */
	public String getStatusLine();

	/**
	 * Method setStatusLine
	 * 
	 * @param strStatusLine
	 */
	public void setStatusLine(String strStatusLine);
}
