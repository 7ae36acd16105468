/*
 * Turns a query-style string such as "a=1&b=x%20y" into URL-decoded name/value pairs kept in a
 * Hashtable, which get and getKeys then read; a null string leaves the table empty.
 */
package com.garvotra.scraper;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class CommandLineParams {
	
	public static Category log = Category.getInstance (CommandLineParams.class.getName());
	Hashtable commandLineParamsVariables = null;

	public CommandLineParams(String commandLineParamsVariablesString) {
		commandLineParamsVariables = new Hashtable();
		if(commandLineParamsVariablesString == null)
			return;
		parseCommandLineParamsVariablesString(commandLineParamsVariablesString);
	}
	
	private void parseCommandLineParamsVariablesString(String commandLineParamsVariablesString) {
		StringTokenizer vars = new StringTokenizer(commandLineParamsVariablesString, "&");
		String token = null;
		while(vars.hasMoreTokens()) {
			token = vars.nextToken();
			// Tokens without "=" are dropped, and the split is at the first "=", so "a=b=c" gives
			// name "a" and value "b=c"; a repeated name keeps its last value.
			if(token.indexOf("=") != -1)
				set(URLDecoder.decode(token.substring(0, token.indexOf("="))), URLDecoder.decode(token.substring(token.indexOf("=")+1)));

		}
	}
	
	public Object get(String variable) {
		// Hashtable.get throws NullPointerException on a null key, so null is answered here.
		if(variable == null)
			return null;
		return commandLineParamsVariables.get(variable);
	}
	
	/**
	 * Returns the names of the parameters.
	 */
	public Enumeration getKeys() {
		return commandLineParamsVariables.keys();
	}

	private void set(String variable, String value) {
		commandLineParamsVariables.put(variable, value);
	}
}
