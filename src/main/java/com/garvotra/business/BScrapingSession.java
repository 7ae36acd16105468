/*
 * Static business facade for scraping sessions and the data stored under them: scripts and script
 * instances, scrapeable files with HTTP parameters, extractor patterns and tokens, scheduled and
 * scrapeable sessions, and two single stored values read by getPV and getLE. Most methods forward
 * directly to DScrapingSession. The rest chain several data calls in a fixed order, such as
 * deleting a pattern's tokens before the pattern. Methods that read a ResultSet themselves close
 * it in a finally block through DataMain.closeResultSet, while methods that return one hand it
 * back unread.
 */
package com.garvotra.business;

import com.garvotra.data.DNavigationAction;
import com.garvotra.data.DScrapingSession;
import com.garvotra.scraper.ScheduledScrapingSession;
import com.garvotra.scraper.ScrapeableSession;
import com.garvotra.util.DataMain;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class BScrapingSession {

	public static Category log = Category.getInstance(BScrapingSession.class.getName());
	
	public static int setScript(int scriptID, String name, String scriptText, String language, int folderID, boolean overwriteOnImport) {
		return DScrapingSession.setScript(scriptID, name, scriptText, language, folderID, overwriteOnImport);
	}
	
	public static ResultSet getAllScripts() {
		return DScrapingSession.getAllScripts();
	}
	
	public static void deleteScript(int scriptID) {
		DScrapingSession.deleteScript(scriptID);
	}
	
	public static ResultSet getScript(int scriptID) {
		return DScrapingSession.getScript(scriptID);
	}
	
	/**
	 * Overload that looks a script up by name instead of id.
	 */
	public static ResultSet getScript(String scriptName) {
		return DScrapingSession.getScript(scriptName);
	}
	
	public static int setScrapingSession(int scrapingSessionID, String name, int cookiePolicy, int httpClient, int maxHTTPRequests, String externalProxyUsername, String externalProxyPassword, String externalProxyHost, String externalProxyPort, String externalNTProxyUsername, String externalNTProxyPassword, String externalNTProxyHost, String externalNTProxyDomain, boolean useStrictMode, int folderID, String notes, boolean anonymize, boolean terminateProxiesOnCompletion, int numberOfRequiredProxies, int originatorEdition, int loggingLevel, String characterSet, String keyStoreFilePath, String keyStorePassword) {
		return DScrapingSession.setScrapingSession(scrapingSessionID, name, cookiePolicy, httpClient, maxHTTPRequests, externalProxyUsername, externalProxyPassword, externalProxyHost, externalProxyPort, externalNTProxyUsername, externalNTProxyPassword, externalNTProxyHost, externalNTProxyDomain, useStrictMode, folderID, notes, anonymize, terminateProxiesOnCompletion, numberOfRequiredProxies, originatorEdition, loggingLevel, characterSet, keyStoreFilePath, keyStorePassword);
	}
		
	public static void replaceScrapingSessionOnRelatedOjbects(int existingScrapingSessionID, int newScrapingSessionID) {
		// Repoints scheduled scraping sessions and scrapeable sessions from the existing id to the
		// new one in two separate calls. The existing scraping session itself is not deleted.
		DScrapingSession.replaceScrapingSessionOnScheduledScrapingSession(existingScrapingSessionID, newScrapingSessionID);
		DScrapingSession.replaceScrapingSessionOnScrapeableSession(existingScrapingSessionID, newScrapingSessionID);
	}
	
	public static void deleteScrapingSession(int scrapingSessionID) {
		DScrapingSession.deleteScrapingSession(scrapingSessionID);
	}
	
	public static ResultSet getAllScrapingSessions() {

		return DScrapingSession.getAllScrapingSessions();
	}
	
	public static void deleteScriptInstances(int scrapingSessionID, int scrapeableFileID, int extractorPatternID, int httpSessionID) {
		// Takes all four owner ids at once and forwards them in this order: session, file,
		// pattern, HTTP session.
		DScrapingSession.deleteScriptInstances(scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID);
	}

	public static int setScriptInstance(int scriptInstanceID, int scriptID, int scrapingSessionID, int scrapeableFileID, int extractorPatternID, int httpSessionID, int sequence, int whenToRun, boolean enabled) {
		return DScrapingSession.setScriptInstance(scriptInstanceID, scriptID, scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID, sequence, whenToRun, enabled);
	}

	/**
	 * These three overloads forward to the DScrapingSession overloads of the same arity. Each one
	 * adds keys: the HTTP session id, and then sequence and whenToRun.
	 */
	public static void deleteScriptInstance(int scrapingSessionID, int scrapeableFileID, int extractorPatternID) {
		DScrapingSession.deleteScriptInstance(scrapingSessionID, scrapeableFileID, extractorPatternID);
	}

	public static void deleteScriptInstance(int scrapingSessionID, int scrapeableFileID, int extractorPatternID, int httpSessionID) {
		DScrapingSession.deleteScriptInstance(scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID);
	}

	public static void deleteScriptInstance(int scrapingSessionID, int scrapeableFileID, int extractorPatternID, int httpSessionID, int sequence, int whenToRun) {
		DScrapingSession.deleteScriptInstance(scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID, sequence, whenToRun);
	}

	public static ResultSet getScriptInstances(int scrapingSessionID, int scrapeableFileID, int extractorPatternID, int httpSessionID) {
		return DScrapingSession.getScriptInstances(scrapingSessionID, scrapeableFileID, extractorPatternID, httpSessionID);
	}

	/**
	 * lastRequest and lastScrapedData are the fields that blankLargeFields later clears for
	 * scrapeable files.
	 */
	public static int setScrapeableFile(int scrapeableFileID, int scrapingSessionID, String name, String url, int sequence, String BASICAuthenticationUsername, String BASICAuthenticationPassword, String lastRequest, String lastScrapedData, boolean willBeInvokedManually, int tidyHTML, int httpTransactionID) {
		return DScrapingSession.setScrapeableFile(scrapeableFileID, scrapingSessionID, name, url, sequence, BASICAuthenticationUsername, BASICAuthenticationPassword, lastRequest, lastScrapedData, willBeInvokedManually, tidyHTML, httpTransactionID);
	}
	
	public static void deleteScrapeableFile(int scrapeableFileID) {
		// The file is deleted first. Navigation actions that name it as their target then have
		// that target cleared. Actions owned by the file are not deleted here.
		DScrapingSession.deleteScrapeableFile(scrapeableFileID);
		DNavigationAction.clearTargetScrapeableFileID(scrapeableFileID);
	}

	public static ResultSet getScrapeableFilesBasicForScrapingSessionID(int scrapingSessionID) {
		return DScrapingSession.getScrapeableFilesBasicForScrapingSessionID(scrapingSessionID);
	}
	
	public static ResultSet getScrapeableFile(int scrapeableFileID) {
		return DScrapingSession.getScrapeableFile(scrapeableFileID);
	}
	
	public static void deleteHTTPParameters(int scrapeableFileID) {
		DScrapingSession.deleteHTTPParameters(scrapeableFileID);
	}
	
	public static int setHTTPParameter(int httpParameterID, int scrapeableFileID, String key, String value, int sequence, String httpParameterType) {
		return DScrapingSession.setHTTPParameter(httpParameterID, scrapeableFileID, key, value, sequence, httpParameterType);
	}
	
	public static ResultSet getHTTPParametersForScrapeableFileID(int scrapeableFileID) {
		return DScrapingSession.getHTTPParametersForScrapeableFileID(scrapeableFileID);
	}
	
	/**
	 * parentExtractorPatternID links a sub-pattern to its parent, and getSubExtractorPatterns and
	 * deleteSubExtractorPatterns read it.
	 */
	public static int setExtractorPattern(int extractorPatternID, int scrapeableFileID, int parentExtractorPatternID, String identifier, String patternText, int sequence, boolean automaticallySaveInSessionVariable, int ifSavedInSessionVariable, boolean filterDuplicates, boolean cacheDataSet, String fileToSaveTo, String fileToSaveToDelimiter, boolean willBeInvokedManually) {
		return DScrapingSession.setExtractorPattern(extractorPatternID, scrapeableFileID, parentExtractorPatternID, identifier, patternText, sequence, automaticallySaveInSessionVariable, ifSavedInSessionVariable, filterDuplicates, cacheDataSet, fileToSaveTo, fileToSaveToDelimiter, willBeInvokedManually);
	}
	
	public static ResultSet getSubExtractorPatterns(int parentExtractorPatternID) {
		return DScrapingSession.getSubExtractorPatterns(parentExtractorPatternID);
	}
	
	public static void deleteSubExtractorPatterns(int parentExtractorPatternID) {
		DScrapingSession.deleteSubExtractorPatterns(parentExtractorPatternID);
	}
	
	public static void deleteExtractorPattern(int extractorPatternID) {
		// Tokens are removed before their pattern so that no token is left referring to a deleted
		// pattern id.
		deleteExtractorPatternTokens(extractorPatternID);
		DScrapingSession.deleteExtractorPattern(extractorPatternID);
	}
	
	public static ResultSet getExtractorPatternsForScrapeableFileID(int scrapeableFileID) {
		return DScrapingSession.getExtractorPatternsForScrapeableFileID(scrapeableFileID);
	}
	
	public static void deleteExtractorPatternTokens(int extractorPatternID) {
		DScrapingSession.deleteExtractorPatternTokens(extractorPatternID);
	}
		
	/**
	 * mappingSetID ties the token to a mapping set, and
	 * BMapping.doExtractorPatternTokensUseMappingSet checks that link.
	 */
	public static void setExtractorPatternToken(int extractorPatternID, String identifier, boolean excludeFromData, int sequence, boolean saveInSessionVariable, String regularExpression, boolean compoundKey, boolean stripHTML, boolean resolveRelativeURL, boolean replaceHTMLEntities, boolean trimWhiteSpace, boolean nullSessionVariable, int mappingSetID) {
		DScrapingSession.setExtractorPatternToken(extractorPatternID, identifier, excludeFromData, sequence, saveInSessionVariable, regularExpression, compoundKey, stripHTML, resolveRelativeURL, replaceHTMLEntities, trimWhiteSpace, nullSessionVariable, mappingSetID);
	}
	
	public static void updateExtractorPatternTokensWithNewMappingSet(int mappingSetIDToBeReplaced, int mappingSetIDToKeep) {
		// The order of arguments matters: the first id is the set being replaced and the second is
		// the one kept, so swapping them repoints tokens the other way.
		DScrapingSession.updateExtractorPatternTokensWithNewMappingSet(mappingSetIDToBeReplaced, mappingSetIDToKeep);
	}
		
	public static int setScheduledScrapingSession(ScheduledScrapingSession scheduledScrapingSession) {
		return DScrapingSession.setScheduledScrapingSession(scheduledScrapingSession);
	}
		
	public static ResultSet getScheduledScrapingSessions() {
		return DScrapingSession.getScheduledScrapingSessions();
	}
	
	public static void deleteScheduledScrapingSession(int scheduledScrapingSessionID) {
		DScrapingSession.deleteScheduledScrapingSession(scheduledScrapingSessionID);
	}
	
	/**
	 * Deletes by owning scraping session id rather than by the scheduled entry's own id.
	 * deleteScrapeableSessionByScrapingSessionID works the same way for scrapeable sessions.
	 */
	public static void deleteScheduledScrapingSessionByScrapingSessionID(int scrapingSessionID) {
		DScrapingSession.deleteScheduledScrapingSessionByScrapingSessionID(scrapingSessionID);
	}
	
	public static ResultSet getScrapeableSessions() {
		return DScrapingSession.getScrapeableSessions();
	}
		
	public static void deleteScrapeableSession(int scrapeableSessionID) {
		DScrapingSession.deleteScrapeableSession(scrapeableSessionID);
	}
	
	public static void deleteScrapeableSessionByScrapingSessionID(int scrapingSessionID) {
		DScrapingSession.deleteScrapeableSessionByScrapingSessionID(scrapingSessionID);
	}
	
	public static int setScrapeableSession(ScrapeableSession scrapeableSession) {
		return DScrapingSession.setScrapeableSession(scrapeableSession);
	}
	
	public static ResultSet getExtractorPatternTokens(int extractorPatternID) {
		return DScrapingSession.getExtractorPatternTokens(extractorPatternID);
	}
	
	/**
	 * Deletes each orphan found by DScrapingSession.getOrphanExtractorPatterns through
	 * deleteExtractorPattern, so each orphan's tokens go too.
	 */
	public static void purgeOrphanExtractorPatterns() {
		
		ResultSet rs = DScrapingSession.getOrphanExtractorPatterns();
		
		try {
			// A null ResultSet skips the loop.
			while ((rs != null) && (rs.next())) {
				deleteExtractorPattern(rs.getInt("extractorpatternid"));
			}
		} catch (SQLException se) {
			// Only the message is logged, without the stack trace. A failure stops the loop, and
			// patterns already deleted stay deleted.
			log.error(se.getMessage());
			
		} finally {
			DataMain.closeResultSet(rs);
		}
	}
	
	/**
	 * Returns a stored value that is created lazily. If no row exists, or the stored value is 0,
	 * the current time in milliseconds is saved and returned.
	 */
	public static long getPV() {
		
		ResultSet rs = DScrapingSession.getPV();
		
		try {
			// no stored value yet: store and return the current time
			if ((rs == null) || (!(rs.next())) || (rs.getLong("pv") == 0)) {
				// Example: a first call at 1700 stores and returns 1700. Later calls read 1700
				// from the row and take the else branch.
				long pv = System.currentTimeMillis();
				DScrapingSession.setPV(pv);
				return pv;
			}
			else {
				return rs.getLong("pv");
			}
			
		} catch (SQLException se) {
			log.error("Error in getPV: " + se.getMessage(), se);
			// The 0 returned here is not stored, and it matches the value that counts as unset on
			// the next read.
			return (long)0;
			
		} finally {
			DataMain.closeResultSet(rs);
		}
	}
	
	/**
	 * Returns the stored string. It returns null when there is no result, no row, or an SQL error,
	 * so callers cannot tell these cases apart.
	 */
	public static String getLE() {
		
		ResultSet rs = DScrapingSession.getLE();
		
		try {
			
			if ((rs == null) || (!(rs.next()))) return null;
			
			return rs.getString("le");
				
		} catch (SQLException se) {
			log.error("Error in getLE: " + se.getMessage(), se);
			return null;
			
		} finally {
			DataMain.closeResultSet(rs);
		}
	}
		
	public static void setLE(String le) {
		DScrapingSession.setLE(le);
	}
	
	/**
	 * Clears both large text fields of scrapeable files in two separate calls: the stored last
	 * request, then the last scraped data.
	 */
	public static void blankLargeFields() {
		DScrapingSession.blankScrapeableFileLastRequest();
		DScrapingSession.blankScrapeableFileLastScrapedData();
	}
}
