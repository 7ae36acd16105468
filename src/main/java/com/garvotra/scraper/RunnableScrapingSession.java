package com.garvotra.scraper;

import com.garvotra.Settings;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * <P>
 * The <strong>RunnableScrapingSession</strong> class provides a way to run a
 * scraping session from within another one. It is given the name of a
 * scraping session and, optionally, a parent scraping session. The parent
 * scraping session's state is shared with the scraping session to be run.
 * When <code>scrape()</code> is called, the scraping session is run as a child
 * of the parent session.
 * </P>
 * <p>
 * <strong>NOTE:</strong> This functionality is only available in the Pro edition or better.
 * </p>
 *
 * @see       com.garvotra.scraper.ScrapingSessionState
 * @see       com.garvotra.scraper.ScrapingSession
 * @see       com.garvotra.scraper.ScrapingSessionManager
 */

public class RunnableScrapingSession {

	// The logger for this class
	public static Category log = Category.getInstance(RunnableScrapingSession.class.getName());

	/** The name of the scraping session to run */
	private String name = null;

	/**
	 * The state of the current scraping session - this is important for variables
	 */
	private ScrapingSessionState scrapingSessionState = null;

	/** The timeout in minutes */
	private int timeout = -1;

	/**
	 * The actual scraping session to be run
	 */
	private ScrapingSession scrapingSession = null;

	/** The current parent scraping session we are under (if any) */
	private ScrapingSession parentScrapingSession = null;

	/** Whether or not the lazy scrape method is called */
	private boolean doLazyScrape = true;

	/** Who to notify of this scraping session's activities */
	private ScrapingSessionNotifiable scrapingSessionNotifiable = null;

	/**
	 * <P>
	 * Creates a RunnableScrapingSession with the given name. A new
	 * ScrapingSessionState is created on demand and used for any variables set by
	 * setVariable.
	 * </P>
	 * 
	 * @param name                    The name of the scraping session to be run
	 * @throws                        Exception thrown when the named scraping session
	 *                                cannot be found
	 */
	public RunnableScrapingSession(String name) throws Exception {
		// Only allow use in Pro edition or better
		if (Settings.isEditionProOrBetter() == false)
			return;
		// Get a copy of the named scraping session
		setName(name);
		// Null here means no session by that name, and the constructor then throws. So any
		// RunnableScrapingSession that is built has a non-null session, except in editions below
		// Pro, where the early return leaves it null.
		scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(this.name);
		if (scrapingSession == null)
			throw new Exception("An invalid scraping session was designated to be run. Please check the name.");
	}

	/**
	 * <P>
	 * Creates a RunnableScrapingSession with the given name and parent scraping
	 * session. The parent session's ScrapingSessionState is used for any variables
	 * set by setVariable.
	 * </P>
	 * <p>
	 * <strong>NOTE:</strong> The scraping session state and scrapingSessionNotifiable of this object are taken from the parentScrapingSession parameter. If inheritHttpState is true, the parent's HTTP client is shared as well.
	 * </p>
	 * 
	 * @param name                    The name of the scraping session to be run
	 * @param parentScrapingSession   The scraping session we are currently running
	 *                                under
	 * @param inheritHttpState        Should the parent's HTTP client be used?
	 * @throws                        Exception thrown when the named scraping session
	 *                                cannot be found or the parent is null
	 */
	public RunnableScrapingSession(String name, ScrapingSession parentScrapingSession, boolean inheritHttpState)
				   throws Exception {
		// Only allow use in Pro edition or better
		if (Settings.isEditionProOrBetter() == false) {
			if (parentScrapingSession.getScrapingSessionNotifiable() != null) {
				parentScrapingSession.getScrapingSessionNotifiable().log("Sorry, the RunnableScrapingSession cannot be used in the Basic Edition.");
			}
			// Returning here leaves scrapingSession null, so a later scrape() only reports the
			// session as invalid, and getVariable returns null.
			return;
		}
		// Get a copy of the named scraping session
		setName(name);
		scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(this.name);
		if (scrapingSession == null)
			throw new Exception("An invalid scraping session was designated to be run. Please check the name.");
		// The parent is checked only after the name lookup, so an unknown name is reported first
		// even when the parent is also null.
		if (parentScrapingSession == null)
			throw new Exception("A null value was given for the scraping session we're to inherit from.");
		// The runner keeps the parent's state object and hands it to the child in scrape().
		// Variables set through this runner's setVariable go straight into the parent's state.
		setScrapingSessionState(parentScrapingSession.getScrapingSessionState());
		// Share the parent's HTTP client
		if (inheritHttpState)
			scrapingSession.setHttpClient(parentScrapingSession.getHttpClient());
		// Don't notify the shared notifiable when this child session completes
		scrapingSession.setNotifyNotifableOfCompletion(false);
		// The child writes to the parent's notifiable, which the parent still owns.
		setScrapingSessionNotifiable(parentScrapingSession.getScrapingSessionNotifiable());
		// Kept so scrape() can link child and parent both ways just before the run.
		this.parentScrapingSession = parentScrapingSession;
	}

	/**
	 * <P>
	 * Creates a RunnableScrapingSession with the given name and parent scraping
	 * session. The parent session's ScrapingSessionState is used for any variables
	 * set by setVariable.
	 * </P>
	 * <p>
	 * <strong>NOTE:</strong> The scraping session state and scrapingSessionNotifiable of this object are taken from the parentScrapingSession parameter. The parent's HTTP client is NOT shared.
	 * </p>
	 * 
	 * @param name                    The name of the scraping session to be run
	 * @param parentScrapingSession   The scraping session we are currently running
	 *                                under
	 * @throws                        Exception thrown when the named scraping session
	 *                                cannot be found or the parent is null
	 */
	public RunnableScrapingSession(String name, ScrapingSession parentScrapingSession)
				   throws Exception {
		// Only allow use in Pro edition or better
		if (Settings.isEditionProOrBetter() == false) {
			if (parentScrapingSession.getScrapingSessionNotifiable() != null) {
				parentScrapingSession.getScrapingSessionNotifiable().log("Sorry, the RunnableScrapingSession cannot be used in the Basic Edition.");
			}
			return;
		}
		// Get a copy of the named scraping session
		setName(name);
		scrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(this.name);
		if (scrapingSession == null)
			throw new Exception("An invalid scraping session was designated to be run. Please check the name.");
		if (parentScrapingSession == null)
			throw new Exception("A null value was given for the scraping session we're to inherit from.");
		setScrapingSessionState(parentScrapingSession.getScrapingSessionState());
		// Don't notify the shared notifiable when this child session completes
		scrapingSession.setNotifyNotifableOfCompletion(false);
		setScrapingSessionNotifiable(parentScrapingSession.getScrapingSessionNotifiable());
		this.parentScrapingSession = parentScrapingSession;
	}

	/**
	 * Gets the name of this scraping session
	 * 
	 * @return   The name of this scraping session
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this scraping session.
	 * 
	 * @param newVal   The new name of this scraping session
	 */
	public void setName(String newVal) {
		name = newVal;
	}

	/**
	 * Sets the value of a variable in the scraping session's session state
	 * 
	 * @param variable   The variable to set
	 * @param value      The value to set the variable to
	 */
	public void setVariable(String variable, Object value) {
		// The state is created on demand, so this works before scrape() and even when
		// scrapingSession is null. scrape() later passes these values to the session.
		getScrapingSessionState().setVariable(variable, value);
	}

	/**
	 * Gets the value of a variable in the scraping session's session state
	 * 
	 * @param variable   The variable to get
	 * @return           The value of the variable, or null if there is no valid scraping session
	 */
	public Object getVariable(String variable) {
		// Without a session this returns null instead of reading a state that may have been
		// created on demand.
		if (scrapingSession == null)
			return null;
		else
			return getScrapingSessionState().getVariable(variable);
	}

	/**
	 * Gets the timeout for this scraping session.
	 * 
	 * @return   The timeout this scraping session (in minutes). -1 if timeout is not
	 *           set.
	 */
	public int getTimeout() {
		// -1 means unset. scrape() forwards only other values, so a runner left at -1 keeps the
		// session's own timeout.
		return timeout;
	}

	/**
	 * Sets the timeout for this scraping session.
	 * 
	 * @param newVal   The new timeout for this scraping session (in minutes).
	 */
	public void setTimeout(int newVal) {
		timeout = newVal;
	}

	/**
	 * Gets whether this scraping session should do a lazy scrape
	 * 
	 * @return   True if this scraping session should do a lazy scrape, otherwise false
	 */
	public boolean getDoLazyScrape() {
		// This defaults to true, and scrape() always forwards it, overriding whatever the session
		// itself had.
		return doLazyScrape;
	}

	/**
	 * Sets whether this scraping session should do a lazy scrape.
	 * 
	 * @param newVal   If set to true, lazy scraping will be done.
	 */
	public void setDoLazyScrape(boolean newVal) {
		doLazyScrape = newVal;
	}

	/**
	 * Loads variables from the provided file into the scraping session's
	 * ScrapingSessionState.
	 * 
	 * @param fileToReadFrom   The file from which to load the variables.
	 * @throws Exception       Thrown when the variables cannot be loaded.
	 * @see                    com.garvotra.scraper.ScrapingSessionState
	 */
	public void loadVariables(String fileToReadFrom) throws Exception {
		try {
			// Reads into the on-demand state, which is the parent's state when a parent was given.
			getScrapingSessionState().loadVariables(fileToReadFrom);
		}
		catch (IOException ioe) {
			// Only an IOException is rewrapped, and only its message is carried over. Other
			// exceptions from loadVariables propagate as thrown.
			throw new Exception("Sorry, the following error occurred while loading session variables: " + ioe.getMessage());
		}
	}

	/**
	 * Gets the ScrapingSessionNotifiable that this scraping session should notify of
	 * its activities.
	 *
	 * @return   The scraping session notifiable to notify of messages
	 */
	public ScrapingSessionNotifiable getScrapingSessionNotifiable() {
		return scrapingSessionNotifiable;
	}

	/**
	 * Sets the ScrapingSessionNotifiable to notify of this scraping session's
	 * activities.
	 *
	 * @param newVal   The new scraping session notifiable
	 */
	public void setScrapingSessionNotifiable(ScrapingSessionNotifiable newVal) {
		scrapingSessionNotifiable = newVal;
	}

	/**
	 * Gets the scraping session state to use for this scraping session.
	 *
	 * @return   The scraping session state to use for this scraping session.
	 */
	private ScrapingSessionState getScrapingSessionState() {
		// With the one-argument constructor this creates a fresh state. With a parent, the
		// constructor has already set the parent's state, so nothing is created here.
		if (scrapingSessionState == null)
			scrapingSessionState = new ScrapingSessionState();
		return scrapingSessionState;
	}

	/**
	 * Sets the scraping session state to use for this scraping session.
	 *
	 * @param newVal   The new scraping session state to use for this scraping
	 *                 session.
	 */
	private void setScrapingSessionState(ScrapingSessionState newVal) {
		scrapingSessionState = newVal;
	}
	
	/**
	 * Runs the scraping session.
	 */
	public synchronized void scrape() {
		// scrapingSession is null only after a constructor returned early in an edition below Pro.
		if (scrapingSession == null) {
			if (getScrapingSessionNotifiable() != null) {
				// With a notifiable the error is logged. Otherwise a dialog appears in workbench
				// mode only, and in other run modes nothing is reported.
				getScrapingSessionNotifiable().logError("Sorry, the scraping session \"" + getName() + "\" is invalid.");
				return;
			} else if (Settings.getRunMode() == Settings.RUN_MODE_WORKBENCH) {
				JOptionPane.showMessageDialog(null, "Sorry, the scraping session \"" + getName() + "\" is invalid.", "Invalid Scraping Session", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		// Give it our session state (variables et al)
		scrapingSession.setScrapingSessionState(getScrapingSessionState());
		// Notify the calling scraper of the status of this scraping session
		if (getScrapingSessionNotifiable() != null) {
			// Log file will be closed by scraper that called this: the child does not notify the
			// shared notifiable of its completion (see the constructors).
			// The ScrapingSessionNotifiable passed in from the parent scraper
			scrapingSession.setScrapingSessionNotifiable(getScrapingSessionNotifiable());
		} else {
			// Set the scraping session's log file
			FileScrapingSessionNotifiable fileNotifiable = new FileScrapingSessionNotifiable(scrapingSession.getName(), Settings.getDefaultCharacterSet(), String.valueOf(hashCode()));
			// Reached only when no notifiable was set, either after the one-argument constructor
			// or when the parent had none. The child then gets its own log file.
			scrapingSession.setScrapingSessionNotifiable(fileNotifiable);
			// This log file is owned by the child, so let completion close it
			scrapingSession.setNotifyNotifableOfCompletion(true);
		}
		// If there was a timeout set by user (programmatically) pass
		// it on to spawned scraping session
		if (getTimeout() != -1)
			scrapingSession.setTimeout(getTimeout());
		// And DoLazyScrape
		scrapingSession.setDoLazyScrape(getDoLazyScrape());
		// If we had a parent scraping session, set the parent and the scraping session on that end
		if (parentScrapingSession != null) {
			// Both links are made before runScrapingSession, so the child is already registered
			// with its parent when it starts.
			parentScrapingSession.addChildScrapingSession(scrapingSession);
			scrapingSession.setParentScrapingSession(parentScrapingSession);
		}
		// Kick it off
		ScrapingSessionManager.getInstance().runScrapingSession(scrapingSession);
	}

}
