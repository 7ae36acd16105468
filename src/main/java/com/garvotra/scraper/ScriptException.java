package com.garvotra.scraper;

import org.apache.log4j.Category;

/**
 * Exception to be thrown when an error occurs during the execution of a script.
 */
public class ScriptException extends Exception {

    /**
     * Log entry in the appropriate log file.
     */
    public static Category log = Category.getInstance(Exception.class.getName());

    /**
     * The name of the script in which the error occurred.
     */
    private String scriptName = null;

    /**
     * The error message (if any) associated with the exception.
     */
    private String message = null;

    /**
     * Public constructor for an ScriptException with an associated exception
     * (e.g. a BSFException) that provides extended information.
     */
    public ScriptException(Exception exception, String scriptName) {
        super(exception);
        this.scriptName = scriptName;
        this.message = exception.getMessage();
    }

    /**
     * Gets the name of the script in which the error occurred.
     */
    public String getScriptName() {
        return scriptName;
    }

    /**
     * Gets the message associated with this exception.
     *
     * @return the message contained in the exception passed into the
     * constructor of this class.
     */
    public String getMessage() {
        return message;
    }

}
