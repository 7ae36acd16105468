/*
 * Business layer for mapping sets and their ordered mappings. It mostly forwards to DMapping, and
 * it adds a guarded delete and a usage check.
 */
package com.garvotra.business;

import com.garvotra.data.DMapping;
import com.garvotra.data.DScrapingSession;
import com.garvotra.util.DataMain;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class BMapping {

	public static Logger log = Logger.getLogger(BMapping.class);
		
	/**
	 * mappingType, case sensitivity and sequence are stored per mapping within its set.
	 */
	public static int setMapping(int mappingID, int mappingSetID, String toValue, String fromValue, int mappingType, boolean isCaseSensitive, int sequence) {
		return DMapping.setMapping(mappingID, mappingSetID, toValue, fromValue, mappingType, isCaseSensitive, sequence);
	}
	
	public static ResultSet getMappingsForMappingSet(int mappingSetID) {
		return DMapping.getMappingsForMappingSet(mappingSetID);
	}
	
	public static void deleteMapping(int mappingID) {
		DMapping.deleteMapping(mappingID);
	}
	
	public static int setMappingSet(int mappingSetID, String name) {
		return DMapping.setMappingSet(mappingSetID, name);
	}
	
	public static ResultSet getMappingSet(int mappingSetID) {
		return DMapping.getMappingSet(mappingSetID);
	}
		
	public static ResultSet getMappingSets() {
		return DMapping.getMappingSets();
	}
	
	public static void deleteMappingSet(int mappingSetID) {
		
		// A negative id returns before any data call, so nothing is cleared or deleted.
		if (mappingSetID < 0) return;
		
		// Scraping sessions that reference the set are cleared first, so none keeps pointing at
		// the set once it is removed.
		DScrapingSession.clearMappingSetID(mappingSetID);
		DMapping.deleteMappingSet(mappingSetID);
	}
	
	public static boolean doExtractorPatternTokensUseMappingSet(int mappingSetID) {
		
		// Tells whether any extractor pattern token references the set.
		ResultSet rs = DMapping.getExtractorPatternTokensForMappingSetID(mappingSetID);
		
		try {
			// True as soon as one row exists. A null result or an empty result gives false.
			return ((rs != null) && (rs.next()));
		
		} catch (SQLException se) {
			log.error(se.getMessage(), se);
			return false;
		
		} finally {
			// Runs on every path, including the early returns and the error path.
			DataMain.closeResultSet(rs);
		}
	}
	
}
