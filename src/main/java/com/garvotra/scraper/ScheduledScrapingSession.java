package com.garvotra.scraper;

import com.garvotra.Settings;
import com.garvotra.business.BScrapingSession;
import com.garvotra.client.util.WebConstants;
import com.garvotra.client.util.WebUtil;
import com.garvotra.util.General;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A saved schedule for one scraping session: when it runs next, how often it repeats, and the
 * timeout, thresholds and session variables each run gets. Runs are started by
 * ScheduledScrapingSessionManager's scheduler. A value of -1 (blank in the web interface) means
 * "not set".
 */
public class ScheduledScrapingSession implements WebConstants {

	public static Logger log = Logger.getLogger(ScheduledScrapingSession.class);

	/** The format of the schedule date, for example 01/31/2010. */
	public static final String DATE_FORMAT = "MM/dd/yyyy";

	/** The format of the schedule time, for example 14:05:00. */
	public static final String TIME_FORMAT = "HH:mm:ss";

	private int scheduledScrapingSessionID = -1;
	private ScrapingSession scrapingSession = null;
	private int timeout = -1;
	private Date nextRunDate = null;
	private long repeatInterval = 0;
	private int thresholdTime = -1;
	private int thresholdRecordCount = -1;
	private String settableSessionVariables = "";
	private boolean enabled = true;

	/**
	 * @param scheduledScrapingSessionID The ID of the schedule; -1 for one not saved yet.
	 * @param scrapingSession The scraping session to run.
	 * @param timeout The timeout in minutes for each run; -1 for none.
	 * @param nextRunDate When the session is to run next.
	 * @param repeatInterval Milliseconds between runs; 0 runs the session once.
	 * @param thresholdTime The relative time threshold of each run; -1 for none.
	 * @param thresholdRecordCount The relative records-scraped threshold of each run; -1 for none.
	 * @param settableSessionVariables The session variables to set, as k=v&k2=v2.
	 * @param enabled <code>false</code> keeps the schedule without running it.
	 */
	public ScheduledScrapingSession(int scheduledScrapingSessionID, ScrapingSession scrapingSession, int timeout, Date nextRunDate,
			long repeatInterval, int thresholdTime, int thresholdRecordCount, String settableSessionVariables, boolean enabled) {
		this.scheduledScrapingSessionID = scheduledScrapingSessionID;
		this.scrapingSession = scrapingSession;
		this.timeout = timeout;
		this.nextRunDate = nextRunDate;
		this.repeatInterval = repeatInterval;
		this.thresholdTime = thresholdTime;
		this.thresholdRecordCount = thresholdRecordCount;
		this.settableSessionVariables = settableSessionVariables;
		this.enabled = enabled;
	}

	/**
	 * Builds a date from the web interface's date (MM/dd/yyyy) and time (HH:mm:ss). A blank date
	 * means today and a blank time means midnight.
	 * @throws IllegalArgumentException if either value is not in its format.
	 */
	public static Date getDateFromDateAndTimeStrings(String date, String time) {
		if (General.isNullOrEmptyString(date)) {
			date = new SimpleDateFormat(DATE_FORMAT).format(new Date());
		}
		if (General.isNullOrEmptyString(time)) {
			time = "00:00:00";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT);
		dateFormat.setLenient(false);
		try {
			return dateFormat.parse(date.trim() + " " + time.trim());
		}
		catch (ParseException pe) {
			throw new IllegalArgumentException("\"" + date + " " + time + "\" is not a valid date and time. Dates are MM/DD/YYYY and times HH:MM:SS.");
		}
	}

	/**
	 * Returns the date unchanged if it lies in the future; a past (or missing) date becomes now, so
	 * the session runs at the next opportunity.
	 */
	public static Date ensureDateIsInTheFuture(Date date) {
		Date now = new Date();
		if ((date == null) || date.before(now)) {
			return now;
		}
		return date;
	}

	/**
	 * Adds the parts up to milliseconds. Parts that are not set (below zero) count as zero.
	 */
	public static long getMillisecondsForDaysHoursMinutesSeconds(int days, int hours, int minutes, int seconds) {
		return ((((General.lessThanZeroToZero(days) * 24L) + General.lessThanZeroToZero(hours)) * 60L
				+ General.lessThanZeroToZero(minutes)) * 60L + General.lessThanZeroToZero(seconds)) * 1000L;
	}

	/**
	 * Writes the schedule to the database. A new schedule gets its ID here.
	 */
	public void save() {
		scheduledScrapingSessionID = BScrapingSession.setScheduledScrapingSession(this);
	}

	/**
	 * Removes the schedule from the database.
	 */
	public void delete() {
		if (scheduledScrapingSessionID > -1) {
			BScrapingSession.deleteScheduledScrapingSession(scheduledScrapingSessionID);
		}
	}

	/**
	 * Takes the values the web interface sends (keys as in WebConstants). The ID and the enabled
	 * flag stay as they are.
	 */
	public void setData(HashMap params) {
		ScrapingSession tmpScrapingSession = ScrapingSessionManager.getInstance().getScrapingSession((String)params.get(SCRAPING_SESSION_NAME));
		if (tmpScrapingSession != null) {
			setScrapingSession(tmpScrapingSession);
		}
		setTimeout(General.getIntForObject(params.get(TIMEOUT)));
		setNextRunDate(ensureDateIsInTheFuture(getDateFromDateAndTimeStrings((String)params.get(SCHEDULE_DATE), (String)params.get(SCHEDULE_TIME))));
		setRepeatInterval(getMillisecondsForDaysHoursMinutesSeconds(
				General.getIntForObject(params.get(REPEAT_DAYS)),
				General.getIntForObject(params.get(REPEAT_HOURS)),
				General.getIntForObject(params.get(REPEAT_MINUTES)),
				General.getIntForObject(params.get(REPEAT_SECONDS))));
		setThresholdTime(General.getIntForObject(params.get(THRESHOLD_TIME)));
		setThresholdRecordCount(General.getIntForObject(params.get(THRESHOLD_RECORD_COUNT)));
		setSettableSessionVariables(General.nullToEmptyString((String)params.get(SETTABLE_SESSION_VARIABLES)));
	}

	/**
	 * Returns the schedule with String values under the keys the web interface reads. Values that
	 * are not set are empty strings; Enabled is "Yes" or "No".
	 */
	public HashMap getDataAsHashMap() {
		HashMap data = new HashMap();
		data.put(SCRAPING_SESSION_NAME, (getScrapingSession() == null) ? "" : getScrapingSession().getName());
		data.put(SCHEDULED_SCRAPING_SESSION_ID, String.valueOf(getID()));
		data.put(SCRAPING_SESSION_ID, String.valueOf(getScrapingSessionID()));
		data.put(TIMEOUT, getStringForValue(getTimeout()));
		data.put(SCHEDULE_DATE, (getNextRunDate() == null) ? "" : new SimpleDateFormat(DATE_FORMAT).format(getNextRunDate()));
		data.put(SCHEDULE_TIME, (getNextRunDate() == null) ? "" : new SimpleDateFormat(TIME_FORMAT).format(getNextRunDate()));
		// For example 93784000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds.
		data.putAll(General.deriveDaysHoursMinutesSecondsFromMilliseconds(getRepeatInterval()));
		data.put(THRESHOLD_TIME, getStringForValue(getThresholdTime()));
		data.put(THRESHOLD_RECORD_COUNT, getStringForValue(getThresholdRecordCount()));
		data.put(SETTABLE_SESSION_VARIABLES, General.nullToEmptyString(getSettableSessionVariables()));
		data.put(ENABLED, isEnabled() ? "Yes" : "No");
		return data;
	}

	private static String getStringForValue(int value) {
		return (value < 0) ? "" : String.valueOf(value);
	}

	/**
	 * <code>true</code> if the schedule is enabled and its next run time has come.
	 */
	public boolean isDue(long now) {
		return isEnabled() && (getNextRunDate() != null) && (getNextRunDate().getTime() <= now);
	}

	/**
	 * Moves the next run past now by whole repeat intervals, so runs missed while the server was
	 * down are not made up. Returns <code>false</code> for a schedule that does not repeat.
	 */
	public boolean advanceNextRunDate(long now) {
		if (getRepeatInterval() <= 0) {
			return false;
		}
		long next = getNextRunDate().getTime();
		if (next <= now) {
			next += ((now - next) / getRepeatInterval() + 1) * getRepeatInterval();
		}
		setNextRunDate(new Date(next));
		return true;
	}

	/**
	 * Starts a copy of the scraping session the way the web interface does (lazy, with its own log
	 * file), with this schedule's timeout, thresholds and session variables.
	 * @return The copy that was handed to the scraping session manager, or <code>null</code> if the
	 * scraping session no longer exists.
	 */
	public ScrapingSession run() {
		if (getScrapingSession() == null) {
			return null;
		}

		// Reload everything from files before running.
		General.doFullHotSwapFromFiles();

		ScrapingSession runningScrapingSession = ScrapingSessionManager.getInstance().getScrapingSessionCopy(getScrapingSession().getName());
		if (runningScrapingSession == null) {
			log.error("The scheduled scraping session \"" + getScrapingSession().getName() + "\" no longer exists.");
			return null;
		}

		runningScrapingSession.setDoLazyScrape(true);
		FileScrapingSessionNotifiable notifiable = new FileScrapingSessionNotifiable(runningScrapingSession.getName(),
				Settings.getDefaultCharacterSet(), "scheduled" + getID());
		runningScrapingSession.setScrapingSessionNotifiable(notifiable);
		runningScrapingSession.setLogFileNameAsSessionVariable();

		if (getTimeout() > 0) {
			runningScrapingSession.setTimeout(getTimeout());
		}
		if (getThresholdTime() > 0) {
			runningScrapingSession.setRelativeTimeThreshold(getThresholdTime());
		}
		if (getThresholdRecordCount() > 0) {
			runningScrapingSession.setRelativeRecordsScrapedThreshold(getThresholdRecordCount());
		}
		setSessionVariables(runningScrapingSession);

		ScrapingSessionManager.getInstance().runScrapingSession(runningScrapingSession);
		return runningScrapingSession;
	}

	/**
	 * Sets the settable session variables on the session. They are read as the web interface and
	 * ScrapingSessionServiceImpl.runScrapingSession read them: pairs split at & and =, && and ==
	 * standing for a literal & and =, and escaped characters restored by WebUtil.
	 */
	private void setSessionVariables(ScrapingSession runningScrapingSession) {
		String variables = getSettableSessionVariables();
		if ((variables == null) || (variables.trim().length() == 0)) {
			return;
		}
		variables = variables.replaceAll("&&", "--@--").replaceAll("==([^=]|$)", "--!--$1");
		String[] keyValues = variables.split("&");
		for (int i = 0; i < keyValues.length; i++) {
			String[] keyValue = keyValues[i].split("=");
			if (keyValue.length > 1) {
				String key = WebUtil.unescapeSessionVarChars(keyValue[0]);
				String value = WebUtil.unescapeSessionVarChars(keyValue[1]);
				if ((key != null) && (key.length() >= 1)) {
					if ((value != null) && (value.length() > 0)) {
						value = value.replaceAll("--@--", "&").replaceAll("--!--", "=");
					}
					runningScrapingSession.setVariable(key, value);
				}
			}
		}
	}

	public int getID() {
		return scheduledScrapingSessionID;
	}

	public void setID(int scheduledScrapingSessionID) {
		this.scheduledScrapingSessionID = scheduledScrapingSessionID;
	}

	public ScrapingSession getScrapingSession() {
		return scrapingSession;
	}

	public void setScrapingSession(ScrapingSession scrapingSession) {
		this.scrapingSession = scrapingSession;
	}

	/**
	 * Returns the ID of the scheduled scraping session; -1 if there is none.
	 */
	public int getScrapingSessionID() {
		return (getScrapingSession() == null) ? -1 : getScrapingSession().getID();
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns when the session runs next.
	 */
	public Date getNextRunDate() {
		return nextRunDate;
	}

	public void setNextRunDate(Date nextRunDate) {
		this.nextRunDate = nextRunDate;
	}

	/**
	 * Returns the milliseconds between runs; 0 for a schedule that runs once.
	 */
	public long getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public int getThresholdTime() {
		return thresholdTime;
	}

	public void setThresholdTime(int thresholdTime) {
		this.thresholdTime = thresholdTime;
	}

	public int getThresholdRecordCount() {
		return thresholdRecordCount;
	}

	public void setThresholdRecordCount(int thresholdRecordCount) {
		this.thresholdRecordCount = thresholdRecordCount;
	}

	public String getSettableSessionVariables() {
		return settableSessionVariables;
	}

	public void setSettableSessionVariables(String settableSessionVariables) {
		this.settableSessionVariables = settableSessionVariables;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
