package com.garvotra;

import com.garvotra.business.BScrapingSession;
import com.garvotra.controller.ControllerMain;
import com.garvotra.scraper.CommandLineParams;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.scraper.ScrapingSessionNotifiable;
import com.garvotra.scraper.Script;
import com.garvotra.scraper.ScriptContext;
import com.garvotra.scraper.ScriptException;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.log4j.Category;

/**
 * This class is used to wrap a ScriptContext object and provide 
 * some additional functionality required by the framework.
 */

public class CommandLineScriptHandler implements ScrapingSessionNotifiable
{
	/**
	 * Receives only the SQL errors from the name lookup; everything meant for the user goes to
	 * standard output.
	 */
	public static Category log = Category.getInstance(CommandLineScriptHandler.class.getName());
	
	// 1 = debug, 2 = info, 3 = warn, 4 = error
    private int loggingLevel = 1;

    /**
     *  Constructor.
     */
	public CommandLineScriptHandler(String scriptOrScrapingSessionName, String commandLineParameters)
	{				
		// If the license has expired, exit
		if (General.validate() == -1)
		{
			// Checked before any database access or session loading; only a result of -1 stops the
			// run, any other value continues.
			System.out.println("Sorry, your trial license has expired.");
			ControllerMain.exitApp();	
		}

		// See if there is a script associated the specified name
		ResultSet rs = BScrapingSession.getScript(scriptOrScrapingSessionName);
		Script script = null;
		
		// Switch into command-line mode.
		General.lockCommandLine();
		
		// Retrieve scraping sessions.
		ScrapingSessionManager.getInstance().loadScrapingSessions(this);
		
		// A script with the given name takes precedence; a scraping session of the same name is
		// looked up only when no script row is found.
		try
		{
			// Only the first matching row is read; further rows with the same name are ignored.
			if (rs != null && rs.next())
			{
				script = new Script(
					rs.getInt("scriptid"),
					rs.getString("name"),
					rs.getString("scripttext"),
					rs.getString("language"),
					rs.getInt("folderid"),
					rs.getBoolean("overwrite_on_import"));				
			}
			else
			{
				// There was no script by the specified name!
				// See if a scraping session by the specified name exists instead.
				ScrapingSession scrapingSession = 
					ScrapingSessionManager.getInstance().getScrapingSession(scriptOrScrapingSessionName);
				
				if (scrapingSession == null)
				{
					System.out.println( 	
						"Sorry, I couldn't find a script or scraping session " +
						"with the name \"" + scriptOrScrapingSessionName + "\".  " +
						"Please check the name and try again.");
					ControllerMain.exitApp();
				}
				else
				{
					// Use the scraping session's logging level.
					setLoggingLevel(scrapingSession.getLoggingLevel());
					
					// Configure any variables that the user specified on the command line.
					CommandLineParams commandLineParams = new CommandLineParams(commandLineParameters);
					// Each command-line key is set on the session as a string variable before the
					// session starts, so the session can read them when it runs.
					Enumeration e = commandLineParams.getKeys();
					while (e.hasMoreElements())
					{
						String key = (String)e.nextElement();
						String value = (String)commandLineParams.get(key);
						scrapingSession.setVariable(key, value); 
					}
					
					// Run the scraping session.
					ScrapingSessionManager.getInstance().runScrapingSession(scrapingSession);					
					
					// Skips the script path below; the finally block still closes the result set
					// before the constructor returns.
					return;
				}
			}
		}
		catch (SQLException se)
		{
			// A lookup failure is logged here and not rethrown; the run ends since no script is available.
			log.error(se.getMessage());
			ControllerMain.exitApp();
			return;
		}
		finally
		{
			DataMain.closeResultSet(rs);
		}
		
		// Create the script context.
		ScriptContext scriptContext = new ScriptContext();		
				
		// Set the command line parameters.
		CommandLineParams commandLineParams = new CommandLineParams(commandLineParameters);
		// Scripts get the parsed parameters as one object rather than as session variables.
		scriptContext.setCommandLineParams(commandLineParams);

		// Set the script context's script to the specified Script object.
		scriptContext.setScript(script);

		System.out.println("Running script \"" + script.getName() + "\"...");

		// Run the script.
		try 
		{
			// A script failure is reported on standard output and not rethrown, so the completion
			// step below still runs.
			scriptContext.process();
		} 
		catch (ScriptException se) 
		{
			System.out.println("An error occurred while processing the script: " + se.getScriptName() + ".");
			System.out.println("The error message was: " + se.getMessage());
		}

		// We're done.			
		scrapingSessionCompleted();		
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Public Non-Static Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Outputs a logging message to STDOUT.
	 * @param message The message to output.
	 */

	public void outputLogMessage(String message)
	{
		System.out.println(message);
	}

	/**
	 * Logs a generic message.
	 * @param message The message to be logged.
	 */

	public void log(String message)
	{
		// Plain messages count as debug, so they print only when the level is 1 or lower.
		logDebug(message);
	}

	/**
	 * Logs a debug message.
	 * @param message The message to be logged.
	 */

	public void logDebug(String message)
	{
		// Lower levels print more. At level 1 all four kinds print, at level 3 only warnings and
		// errors, and above 4 nothing prints.
		if (getLoggingLevel() <= 1)
		{
			outputLogMessage(message);
		}
	}

	/**
	 * Logs an informational message.
	 * @param message The message to be logged.
	 */

	public void logInfo(String message)
	{
		if (getLoggingLevel() <= 2)
		{
			outputLogMessage(message);
		}
	}

	/**
	 * Logs a warning message.
	 * @param message The message to be logged.
	 */

	public void logWarn(String message)
	{
		if (getLoggingLevel() <= 3)
		{
			outputLogMessage(message);
		}
	}

	/**
	 * Logs an error message.
	 * @param message The message to be logged.
	 */

	public void logError(String message)
	{
		if (getLoggingLevel() <= 4)
		{
			outputLogMessage(message);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Wrappers for Get/Set Methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Logs a message.
	 * @param message The message to be logged.
	 * @param loggingLevel The error/warning level of the message (i.e. debug, info, warn, etc.).
	 */

	public void log(String message, int loggingLevel)
	{
		// 1 = debug, 2 = info, 3 = warn, 4 = error; other values are handled as debug.
		if (loggingLevel == 4)
		{
			logError(message);
		}
		else if (loggingLevel == 3)
		{
			logWarn(message);
		}
		else if (loggingLevel == 2)
		{
			logInfo(message);
		}
		else
		{
			log(message);
		}
	}

	/**
	 * Returns the logging level of messages.
	 * @return The logging level of messages.
	 */

	public int getLoggingLevel()
	{
		return this.loggingLevel;
	}	

	/**
	 * Sets the logging level of messages.
	 * @param loggingLevel The desired logging level of messages.
	 */

	public void setLoggingLevel(int loggingLevel)
	{
		// No range check is made; any int is stored and compared as it is.
		this.loggingLevel = loggingLevel;
	}
	

	////////////////////////////////////////////////////////////////////////////////////
	// ScrapingSessionNotifiable implementation methods
	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This method is called by the ScrapingSessionManager whenever a 
	 * scraping session is completed.  Once it is called, 
	 * if we've run out of scraping sessions to complete,
	 * we exit.
	 */
	
	public void scrapingSessionCompleted()
	{
		// Let the ScrapingSessionManager instance know
		// that we're done.	
		ScrapingSessionManager.getInstance().scrapingSessionFinished(null);

		// Exit only if we're not in the middle of running a scraping session
		if (ScrapingSessionManager.getInstance().getNumRunnableScrapingSessions() == 0)
		{
			// Exits only when the manager reports no runnable sessions left, so finishing a script
			// while sessions still run does not end the application.
			ControllerMain.exitApp();	
		}
	}
	
}
