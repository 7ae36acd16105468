package com.garvotra.client.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.garvotra.services.ScrapingSessionService;
import com.garvotra.services.ScrapingSessionServiceAsync;
import com.smartgwt.client.data.DSRequest;
import com.smartgwt.client.data.DSResponse;
import com.smartgwt.client.data.RestDataSource;
import com.smartgwt.client.data.XMLTools;
import com.smartgwt.client.util.SC;

public class WebUtil
{
	/**
	 * Placeholder texts contain no & or =, so the second replacement cannot touch the first one's
	 * output. A real value that already contains a placeholder text will come back from unescaping
	 * as & or =.
	 */
	private static final String AMP_REPLACER = "#__AMP__#";
	private static final String EQUALS_REPLACER = "#__EQUALS__#";
	
	public static ScrapingSessionServiceAsync getScrapingSessionServiceAsync()
	{
		ScrapingSessionServiceAsync scrapingSessionService = (ScrapingSessionServiceAsync)GWT.create(ScrapingSessionService.class);

		//set the callback url for async calls
		ServiceDefTarget endpoint = (ServiceDefTarget) scrapingSessionService;
		// Service path appended to the module base URL. It must match the path the service is
		// served at.
		String moduleRelativeURL = GWT.getModuleBaseURL() + "ScrapingSessionService";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		
		return scrapingSessionService;
	}
	
	// Left out of the GWT (JavaScript) build: SmartGWT's sources do not translate on Java 17 (its
	// Record clashes with java.lang.Record), and nothing calls this method.
	@GwtIncompatible
	public static RestDataSource getRestDataSource()
	{
		//SmartGwt REST data source that logs the responses it receives
		RestDataSource restDataSource = new RestDataSource()
		{
		  // Logs the response, the request and the raw data at warn level, then the number at
		  // /response/status when one is present.
		  protected void transformResponse(DSResponse response, DSRequest request, Object jsonData)
		  {
  			  SC.logWarn("Response: " + response.toString());
			  SC.logWarn("Request: " + request.toString());
			  SC.logWarn("JSON data: " + jsonData.toString());
			  
			  JSONArray value = XMLTools.selectObjects(jsonData, "/response/status");
			  SC.logWarn("Status value: " + value);
			  
			  // Only the first status node is read, and only when the path matched at least one
			  // node.
			  if (value.size() > 0)
			  {
				  JSONNumber status = value.get(0).isNumber();
				  SC.logWarn("Status: " + status);
			  }
		   }
		}; 
		
		return restDataSource;
	}
	
	/**
	 * Returns empty string if the given value is blank or set to a placeholder for an empty value.  Otherwise, returns the 
	 * given value.
	 * 
	 * @param value String value to return an empty string for if it's blank or set to a placeholer for an empty value
	 * @return Empty string if the given value is blank or set to a placeholder for an empty value, otherwise the give 
	 * value will be returned
	 */
	public static String getEmptyStringForEmptyValue(String value)
	{
		//if the value is null or set to a value ignored in the DB for blank entries, set the return value to nothing
		if ((value == null) || value.trim().equals("-1") || value.trim().equals("0"))
		{
			// Null, and "-1" or "0" after trimming, count as blank. "00" or " 5" come back
			// unchanged and untrimmed.
			value = "";
		}
		return value;
	}
	
	/**
	 * If the given value is blank or a value ignored in the DB for blank entries, returns zero otherwise leaves
	 * the given value as the return value.
	 *  
	 * @param value String value to check
	 * 
	 * @return If the given value is blank or a value ignored in the DB for blank entries, returns zero otherwise leaves
	 * the given value as the return value.
	 */
	public static String getZeroForEmptyValue(String value)
	{
		//if the value is null or set to a placeholder for an empty value, set it as zero so it'll show up okay in the GUI
		if ("".equals(getEmptyStringForEmptyValue(value)))
		{
			// Null, "", "-1" and "0" all become "0". Any other value is returned as given.
			value = "0";
		}
		return value;	
	}
	
	/**
	 * Replaces the & and = chars in the given String with other chars to avoid problems when the String is part of a 
	 * single encoded String storing multiple key-value pairs and separated by & and = for each key-value pair.
	 * 
	 * @param str String to escape & and = chars in
	 * @return The given String with any & and = chars replaced with other dummy string values.
	 */
	public static String escapeSessionVarChars(String str)
	{
		// Null in gives null out.
		if (str == null)
		  return str;
		
		// For example, "a=b&c" becomes "a#__EQUALS__#b#__AMP__#c". Neither placeholder holds a
		// regex special character.
		str = str.replaceAll("&", AMP_REPLACER);
		str = str.replaceAll("=", EQUALS_REPLACER);
		
		return str;
	}
	
	/**
	 * Replaces the escaped & and = chars in the given String with actual & and = chars.
	 * 
	 * @param str String to unescape & and = chars in
	 * @return The given String with any escaped & and = chars replaced with actual & and = chars.
	 */
	public static String unescapeSessionVarChars(String str)
	{
		if (str == null)
		  return str;
		
		str = str.replaceAll(AMP_REPLACER, "&");
		str = str.replaceAll(EQUALS_REPLACER, "=");
		
		return str;
	}

	/**
	 * Escapes a String in JavaScript for use as a URL query value.
	 * 
	 * @param value String to escape
	 * @return The given String, URL-encoded
	 */
	public static native String escape(String value)
	/*-{
		return encodeURIComponent(value);
	}-*/;
}
