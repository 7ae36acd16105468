/*
 * Answers GET calls for managing scraping sessions. The "action" parameter picks one branch, which
 * calls a fresh ScrapingSessionServiceImpl (or the ScrapingSessionManager, for notes) and stores
 * its result in either dataPayloadObject or dataPayloadArray. An exception in any branch is caught
 * and kept as errorMessage instead. After dispatch, whichever of the three is set is wrapped as
 * {"response": {"status": 0 or -1, "data": ...}} and printed. Lists of maps from the service pass
 * through getJSONArrayForListOfMaps first, while the log-peek action writes plain text and returns
 * early.
 */
package com.garvotra.web;

import com.garvotra.client.util.WebConstants;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.server.ScrapingSessionServiceImpl;
import com.garvotra.util.General;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class REST extends HttpServlet implements WebConstants {

	/**
	 * Shared by all requests; only the catch block in doGet writes to it.
	 */
	public static Category log = Category.getInstance(REST.class.getName());

	
	

	/** 
	 * This is a servlet for processing REST web service calls.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		// When the parameter is absent this is null, so the first equals call below throws a
		// NullPointerException, which the catch turns into a status -1 reply.
		String action = request.getParameter("action");

		// A new service object is made for each request; nothing per request is kept in servlet
		// fields.
		ScrapingSessionServiceImpl service = new ScrapingSessionServiceImpl();
		
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-cache");

		JSONObject responseOuter = new JSONObject();
		JSONObject responseInner = new JSONObject();
		// Each branch sets at most one of these two. Together with errorMessage, they decide below
		// whether anything is printed and what goes in "data".
		JSONObject dataPayloadObject = null;
		JSONArray dataPayloadArray = null;
		String errorMessage = null;

		try {

			// get the list of runnable scraping sessions
			// returns: a list of maps
			if (action.equals("get_runnable_scraping_sessions")) {
				// Each element must be a Map with String keys and values, or the conversion throws
				// a ClassCastException that is reported as an error reply.
				ArrayList runnableScrapingSessions = service.getRunnableScrapingSessions();
				dataPayloadArray = getJSONArrayForListOfMaps(runnableScrapingSessions);
			}

			// get the list of currently running scraping sessions
			// returns: a list of maps
			else if (action.equals("get_scrapeable_sessions")) {
				ArrayList scrapeableSessions = service.getScrapeableSessions();
				dataPayloadArray = getJSONArrayForListOfMaps(scrapeableSessions);
			}

			// run a scraping session
			// returns: the scrapeable session ID of the running scraping session
			else if (action.equals("run_scraping_session")) {
				String scrapingSessionName = request.getParameter("scraping_session_name");
				String settableSessionVariables = request.getParameter("settable_session_variables");
				// The ID is returned under the same key that the stop, peek and remove actions
				// read as a request parameter.
				int scrapeableSessionID = service.runScrapingSession(scrapingSessionName, settableSessionVariables);
				dataPayloadObject = new JSONObject();
				dataPayloadObject.put("scrapeable_session_id", scrapeableSessionID);
			}
			
			// get the notes to a scraping session
			// returns: the notes, or nothing if the scraping session doesn't exist
			else if (action.equals("get_scraping_session_notes")) {
				String scrapingSessionName = request.getParameter("scraping_session_name");
				ScrapingSession scrapingSession = ScrapingSessionManager.getInstance().getScrapingSession(scrapingSessionName);
				// An unknown name leaves both payloads null and sets no error, so the reply body
				// is empty rather than an error envelope.
				if (scrapingSession != null) {
					dataPayloadObject = new JSONObject();
					dataPayloadObject.put("notes", scrapingSession.getNotes());
				}
			}

			// remove a scraping session
			// returns: nothing
			else if (action.equals("remove_scraping_session")) {
				String scrapingSessionName = request.getParameter("scraping_session_name");
				service.removeScrapingSession(scrapingSessionName);
				// An empty object still counts as a payload, so the reply is
				// {"response":{"status":0,"data":{}}}; the other actions that return nothing rely
				// on the same rule.
				dataPayloadObject = new JSONObject();
			}

			// stop a running scraping session
			// returns: nothing
			else if (action.equals("stop_running_scraping_session")) {
				String scrapeableSessionID = request.getParameter("scrapeable_session_id");
				service.stopRunningScrapingSession(scrapeableSessionID);
				dataPayloadObject = new JSONObject();
			}

			// stop all running scraping sessions
			// returns: nothing
			else if (action.equals("stop_all_running_scraping_session")) {
				service.stopAllRunningScrapingSessions();
				dataPayloadObject = new JSONObject();
			}

			// remove a scrapeable session
			// returns: nothing
			else if (action.equals("remove_scrapeable_session")) {
				String scrapeableSessionID = request.getParameter("scrapeable_session_id");
				service.removeScrapeableSession(scrapeableSessionID);
				dataPayloadObject = new JSONObject();
			}

			// reload settings
			// returns: nothing
			else if (action.equals("reload_settings")) {
				service.reloadSettings();
				dataPayloadObject = new JSONObject();
			}

			
			
			// handle special case for viewing logs - needs to return HTML
			else if (action.equals("peek_scrapeable_session_log")) {
				String scrapeableSessionID = request.getParameter("scrapeable_session_id");
				// Falls back to 50 lines when the conversion of num_lines throws, since the empty
				// catch leaves the default in place.
				int numLines = 50;
				try {
					numLines = General.getIntForObject(request.getParameter("num_lines"));
				}
				catch (Exception e) {}
				String log = service.peekLog(scrapeableSessionID, numLines);
				response.setContentType("text/html");
				// The log text is printed as is and the method returns here, so no JSON envelope
				// is built for this action.
				out.println(log);
				return;
			}

			
			
			// get the list of currently scheduled scraping sessions
			// returns: a list of maps
			else if (action.equals("get_scheduled_scraping_sessions")) {
				ArrayList scheduledScrapingSessions = service.getScheduledScrapingSessions();
				dataPayloadArray = getJSONArrayForListOfMaps(scheduledScrapingSessions);
			}
			
			// set the enabled flag on the scheduled scraping session 
			else if (action.equals("disable_enable_scheduled_scraping_session")) {
				String scheduledScrapingSessionID = request.getParameter("scheduled_scraping_session_id");
				// Defaults to enabling: a missing enable parameter makes getParameter return null
				// and the equals call throw, leaving true. Any present value other than exactly
				// "true", such as "TRUE" or "1", disables.
				boolean enable = true;
				try {
					enable = request.getParameter("enable").equals("true");
				}
				catch(Exception e) {} 
				service.disableEnableScheduledScrapingSession(scheduledScrapingSessionID, enable);
				dataPayloadObject = new JSONObject();
			}

			// remove a scheduled scraping session
			// returns: nothing
			else if (action.equals("remove_scheduled_scraping_session")) {
				String scheduledScrapingSessionID = request.getParameter("scheduled_scraping_session_id");
				service.removeScheduledScrapingSession(scheduledScrapingSessionID);
				dataPayloadObject = new JSONObject();
			}

			// set a scheduled session
			// returns: nothing
			else if (action.equals("set_scheduled_scraping_session")) {
				// Request parameters are renamed to the keys the service reads; an absent
				// parameter is stored as a null value rather than left out.
				HashMap params = new HashMap();
				params.put("ScheduledScrapingSessionID", request.getParameter("scheduled_scraping_session_id"));
				params.put("Name", request.getParameter("scraping_session_name"));
				params.put("Timeout", request.getParameter("timeout"));
				params.put("ScheduleDate", request.getParameter("schedule_date"));
				params.put("ScheduleTime", request.getParameter("schedule_time"));
				params.put("RepeatDays", request.getParameter("repeat_days"));
				params.put("RepeatHours", request.getParameter("repeat_hours"));
				params.put("RepeatMinutes", request.getParameter("repeat_minutes"));
				params.put("RepeatSeconds", request.getParameter("repeat_seconds"));
				params.put("ThresholdTime", request.getParameter("threshold_time"));
				params.put("ThresholdRecordCount", request.getParameter("threshold_record_count"));
				params.put("SettableSessionVariables", request.getParameter("settable_session_variables"));
				service.setScheduledScrapingSession(params);
				dataPayloadObject = new JSONObject();
			}
			
			// save settings
			// returns: nothing
			else if (action.equals("save_settings")) {
				// Uses the same renaming as the scheduling action, applied to the default values;
				// missing parameters become null entries.
				HashMap params = new HashMap();
				params.put("DefaultTimeout", request.getParameter("default_timeout"));
				params.put("DefaultRepeatDays", request.getParameter("default_repeat_days"));
				params.put("DefaultRepeatHours", request.getParameter("default_repeat_hours"));
				params.put("DefaultRepeatMinutes", request.getParameter("default_repeat_minutes"));
				params.put("DefaultRepeatSeconds", request.getParameter("default_repeat_seconds"));
				params.put("DefaultThresholdTime", request.getParameter("default_threshold_time"));
				params.put("DefaultThresholdRecordCount", request.getParameter("default_threshold_record_count"));
				service.saveSettings(params);
				dataPayloadObject = new JSONObject();
			}

			// set a session variable
			// returns: nothing
			else if (action.equals("set_session_variable_on_scrapeable_session")) {
				String scrapeableSessionID = request.getParameter("scrapeable_session_id");
				String key = request.getParameter("key");
				String value = request.getParameter("value");
				service.setSessionVariableOnScrapeableSession(scrapeableSessionID, key, value);
				dataPayloadObject = new JSONObject();
			}

			// get a session variable
			// returns: the value
			else if (action.equals("get_session_variable_from_scrapeable_session")) {
				String scrapeableSessionID = request.getParameter("scrapeable_session_id");
				String key = request.getParameter("key");
				String value = service.getSessionVariableOnScrapeableSession(scrapeableSessionID, key);
				// Only this action switches the content type to JSON with nosniff; every other
				// JSON reply goes out as text/html.
				response.setContentType("application/json");
				response.setHeader("X-Content-Type-Options", "nosniff");
				dataPayloadObject = new JSONObject();
				// The requested key becomes the property name, so key=page with value "3" gives
				// {"page":"3"}.
				dataPayloadObject.put(key, value);
			}
			
			//	get how much memory is being used
			else if (action.equals("get_memory_usage")) {
				int memoryUsage = service.getMemoryUsage();
				dataPayloadObject = new JSONObject();
				// Sent as a string, so 128 appears as "128" rather than as a JSON number.
				dataPayloadObject.put("memory_usage", String.valueOf(memoryUsage));
			}
			
		}
		catch (Exception e) {
			// A -1 status marks failure. The message falls back to toString when it is null, so a
			// bare NullPointerException is reported as java.lang.NullPointerException.
			log.error("Exception in service: " + e.getMessage(), e);
			responseInner.put("status", new Integer(-1));
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		// Nothing is written when no branch set a payload and no error occurred, for example with
		// an unrecognised action; the client then gets an empty body.
		if (dataPayloadObject == null && dataPayloadArray == null && errorMessage == null) {
			// do nothing
		}
		else {
			// Status 0 is added only on success; the catch block has already set -1 otherwise.
			if (errorMessage == null) {
				responseInner.put("status", new Integer(0));
			}

			// The data slot takes the object payload first, then the array, and the error message
			// only when neither is set.
			if (dataPayloadObject != null) {
				responseInner.put("data", dataPayloadObject);
			}
			else if (dataPayloadArray != null) {
				responseInner.put("data", dataPayloadArray);
			}
			else {
				responseInner.put("data", errorMessage);
			}

			responseOuter.put("response", responseInner);
			out.println(responseOuter);
		}

		out.close(); 

	}



	/**
	 * Converts each map to a JSONObject with the same entries, keeping the list order; an empty
	 * list gives []. Keys and values are cast to String, so any other type throws a
	 * ClassCastException, which reaches the catch in doGet as an error reply.
	 */
	private JSONArray getJSONArrayForListOfMaps(List list) {
		JSONArray arr = new JSONArray();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Map map = (Map)iterator.next();
			JSONObject obj = new JSONObject();
			Set keys = map.keySet();
			Iterator keyIterator = keys.iterator();
			while (keyIterator.hasNext()) {
				String key = (String) keyIterator.next();
				String value = (String) map.get(key);
				obj.put(key, value);
			}
			arr.add(obj);
		}
		return arr;
	}
	
}
