package com.garvotra.common;

import java.net.URL;
import java.util.Hashtable;

/**
 * This is the editable view of an outgoing request: POST parameters, URL, request line and
 * headers. Header removal takes name and value, so other headers sharing the name can stay.
 */
public interface RunningHTTPRequest {
	/**
	 * Method addPOSTParameter
	 * 
	 * @param strName
	 * @param strValue
	 */
	public void addPOSTParameter(String strName, String strValue);

	/**
	 * Method removePOSTParameter
	 * 
	 * @param strName
	 */
	public void removePOSTParameter(String strName);

	/**
	 * Method getPOSTParameters
	 * 
	 * @return Hashtable
	 */
	
	public Hashtable getPOSTParameters();
	
	/**
	 * Method getURL
	 * 
	 * @return URL
	 */
	public URL getURL();

	/**
	 * Method getURLAsString
	 * 
	 * @return String
	 */
	public String getURLAsString();
	
	/**
	 * Method setRequestLine
	 * 
	 * @param method
	 * @param URL
	 * @param additionalParms
	 */
	public void setRequestLine(String method, String URL, String additionalParms);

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
}
