/*
 * Keeps one session's variables in a single untyped map that callers also reach directly through
 * getVariables. Values are read and written through get/set, substituted into ~#name#~ markers by
 * resolveVariables, saved to and loaded from a file as key=encoded-value lines, and scanned by
 * dropCachedDataSetTables to release cached DataSet tables. Keys are cast to String when iterated,
 * so every key must be a String.
 */
package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.common.DataSet;
import com.garvotra.util.General;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.oro.text.regex.Perl5Compiler;

public class ScrapingSessionState {

	public static org.apache.log4j.Category log =
		org.apache.log4j.Category.getInstance( ScrapingSessionState.class.getName() );

    HashMap hmSessionVariables = new HashMap();

	public Object getVariable( String variable ) {

		if ( variable == null ) return null;

		return (hmSessionVariables.get( variable ));
    }

	/**
	 * A null value removes the key, so afterwards getVariable returns null and getString returns
	 * "".
	 */
	public void setVariable( String variable, Object value ) {

		if ( variable == null ) return;

		if (value == null) {
            hmSessionVariables.remove( variable );
		} else {
			hmSessionVariables.put( variable, value );
		}
    }

    public void clearVariables() {
        hmSessionVariables.clear();
    }

    public String getString( String variable ) {

        Object var = hmSessionVariables.get( variable );

        // A missing or null-valued variable reads as an empty string, never null.
        if ( var == null ) return "";
        else return var.toString();
    }
    
    /**
     * Unlike setVariable, a null value is stored under the key instead of removing it, and a null
     * name is not rejected.
     */
    public void setString( String variable, String value ) {
        hmSessionVariables.put( variable, value );
    }

    public String getVariableName( int sequence ) {
    	
    	int counter = 0;
    	String key = null;
    	
    	// A sorted copy makes the numbering alphabetical by key: with keys {b, a, c}, sequence 1
    	// returns "b". A negative or too-large sequence falls through and returns null.
    	TreeMap tmSessionVariables = new TreeMap( hmSessionVariables );
    	
    	Iterator iterator = tmSessionVariables.keySet().iterator();
    	
    	while ( iterator.hasNext() ) {
    		key = (String)iterator.next();
    		
    		if ( counter == sequence ) return key;
    		
    		counter++;
    	}
    	
    	return null;
    }
    
    public HashMap getVariables() {
        return hmSessionVariables;
    }

    public int getNumVariables() {

        if ( hmSessionVariables == null ) {
            return 0;
        }
        return hmSessionVariables.size();
    }

	public Iterator getSessionVariableKeysIterator() {

		return hmSessionVariables.keySet().iterator();
	}

	/**
	 * Order follows the HashMap and is unspecified. Values that are not Strings are written as
	 * their toString() form.
	 */
	public String getAllSessionVariablesAsURLEncodedString() {	// Iterate through the session variables
		StringBuffer sbVars = new StringBuffer();

		String key = null;
		Iterator iterator = hmSessionVariables.keySet().iterator();
		while ( iterator.hasNext() ) {
			key = (String)iterator.next();
			// A separator goes before every pair except the first, giving a=1&b=2.
			if ( sbVars.length() > 0 ) sbVars.append( "&" );
			sbVars.append( General.encode( key, Settings.getDefaultCharacterSet() ) + "=" +
					   General.encode( getString( key ), Settings.getDefaultCharacterSet() ) );
		}

		return sbVars.toString();
	}

    public void saveVariables( String fileToSaveTo ) throws IOException {

        File file = new File( fileToSaveTo );

        FileWriter fileWriter = new FileWriter( file );
        try {

        String key = null;
        Iterator iterator = hmSessionVariables.keySet().iterator();
        while ( iterator.hasNext() ) {

        	key = (String)iterator.next();

			Object value = getVariables().get( key );

			// Only String and Integer values are written, and any other type, such as a DataSet,
			// is left out. On reload, Integers come back as Strings.
			if ( value instanceof String ) {

				fileWriter.write( key + "=" + General.encode( (String)value, Settings.getDefaultCharacterSet() ) );
				fileWriter.write( "\n" );

			} else if ( value instanceof Integer ) {

				fileWriter.write( key + "=" + General.encode( ((Integer)value).toString(), Settings.getDefaultCharacterSet() ) );
				fileWriter.write( "\n" );
			}
        }

        } finally {
        // Close up shop
        fileWriter.close();
        }
    }

    public void loadVariables( String fileToReadFrom ) throws IOException {

        BufferedReader reader = new BufferedReader( new FileReader( fileToReadFrom ) );
        try {

		String line = null;
		String[] keyValue = null;
		String key = null;
		String value = null;

		while ( (line = reader.readLine()) != null ) {

			// Only the text between the first and second "=" becomes the value. A line "k=" splits
			// to one element because trailing empty strings are dropped, so its value is "". An
			// empty line gives the key "".
			keyValue = line.split( "=" );
			key = keyValue[0].trim();

			if ( keyValue.length < 2 ) {
				value = "";
			} else {
				value = General.decode( keyValue[1].trim(), Settings.getDefaultCharacterSet() );
			}

			// Loaded values are never null, so each line adds or overwrites a variable and never
			// removes one.
			setVariable( key, value );
		}

		} finally {
		// Close up shop
		reader.close();
		}
    }

    /**
     * Loads a saved state (the variables written by saveVariables) from the file; see
     * loadVariables.
     */
    public void loadState( String fileToReadFrom ) throws IOException {
        loadVariables( fileToReadFrom );
    }

	public String resolveVariables( String value ) {

		// If we were given a NULL or empty string, then return it, since we can't do anything with it
		if ( (value == null) || (value.length() < 1) ) return value;

		HashSet hsVariableNames = General.getVariableNames(value);
		Iterator it = hsVariableNames.iterator();
		String variableName = null;
		while(it.hasNext())
		{
			variableName = (String)it.next();
			// Each ~#name#~ marker is replaced with the variable's value escaped as a
			// regular-expression literal, so "a.b" is inserted as "a\.b". An unset variable
			// becomes an empty string.
			value = General.replace("~#" + variableName + "#~", General.nullToEmptyString(Perl5Compiler.quotemeta(General.nullToEmptyString(getString(variableName)))), value);
		}

		return value;
	}

    public void dropCachedDataSetTables() {
        Object value = null;

        String key = null;
        Iterator iterator = hmSessionVariables.keySet().iterator();
        while ( iterator.hasNext() ) {

            key = (String)iterator.next();

            value = getVariables().get( key );

            // Only DataSets that report they have been cached are handled. Their cached result set
            // is closed first, and then their table is dropped.
            if ( value instanceof DataSet && ((DataSet)value).hasBeenCached() )
            {
                ((DataSet)value).closeCachedResultSet();
                ((DataSet)value).dropDataSetTable();
            }
        }
    }
}
