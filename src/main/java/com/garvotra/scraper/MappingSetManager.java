package com.garvotra.scraper;

import com.garvotra.business.BMapping;
import com.garvotra.util.DataMain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A repository class for mapping sets.  Supports loading, saving, adding, deleting and fetching mapping sets.
 */
public class MappingSetManager {
	
	// A logger, used to output program status
	public static Logger log = Logger.getLogger(MappingSetManager.mappingSetManagerClass == null ? (MappingSetManager.mappingSetManagerClass = classForName("com.garvotra.scraper.MappingSetManager")) : MappingSetManager.mappingSetManagerClass);
	
	// A static reference to the singleton of this class
	private static MappingSetManager mappingSetManagerSingleton = null;
	
	// A TreeSet of mapping sets
	private TreeSet mappingSets = null;
	
	/**
	 * Returns the single instance of this class, creating it on first use.
	 *
	 * @return a reference to the single MappingSetManager object in the current VM
	 */
	public static MappingSetManager getInstance() {
		if(mappingSetManagerSingleton == null) {
			mappingSetManagerSingleton = new MappingSetManager();
		}
		
		return mappingSetManagerSingleton;
	}

	/**
	 * Returns the set of mapping sets, creating it and loading the mapping sets from the
	 * database on first access.
	 *
	 * @return a TreeSet of MappingSets
	 */
	private TreeSet getMappingSets() {
		if(mappingSets == null) {
			// The field is assigned before loading because loadMappingSets adds through
			// addMappingSet, which calls back into getMappingSets; loading while the field is
			// still null would start another load and recurse without end.
			mappingSets = new TreeSet();
			loadMappingSets();
		}
		
		return mappingSets;
	}

	/**
	 * To set up all of the mapping sets to use for scraping later
	 */
	private void loadMappingSets() {
		ResultSet rs = BMapping.getMappingSets();
		try {
			// A null result set counts as no rows. An SQLException stops the load part way and
			// keeps the sets read so far; the result set is closed either way.
			while(rs != null && rs.next()) {
				// Rows go through addMappingSet, so a later row whose name repeats an earlier one
				// is dropped.
				addMappingSet(new MappingSet(rs.getInt("mapping_setid"), rs.getString("name")));
			}
		}
		catch(SQLException se) {
			log.error(se.getMessage(), se);
		}
		finally {
			DataMain.closeResultSet(rs);
		}
	}

	/**
	 * An accessor method to allow you to iterate over the mapping sets
	 *
	 * @return an Iterator over the mapping sets
	 */
	public Iterator getMappingSetIterator() {
		return getMappingSets().iterator();
	}

	/**
	 * Adds a MappingSet to the Set of mapping sets, only if a mapping set doesn't already exist in the
	 * Set with the same name.  If one does exist with the same name, the mapping set is not added
	 * to the Set.
	 *
	 * @param mappingSet the mapping set to add to the Set of mapping sets
	 * @return true if the mapping set was added; false otherwise
	 */
	public boolean addMappingSet(MappingSet mappingSet) {
		if(mappingSet == null) {
			return false;
		}
		
		// Duplicates are found by a linear scan comparing names; the TreeSet's own ordering does
		// not decide them.
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
				
			if(tmpMappingSet.getName().equals(mappingSet.getName())) {
				return false;
			}
		}
		
		getMappingSets().add(mappingSet);
		return true;
	}

	/**
	 * Tells how many mapping sets are currently in the TreeSet of mapping sets
	 *
	 * @return the number of mapping sets currently in the TreeSet of mapping sets
	 */
	public int getNumMappingSets() {
		return getMappingSets().size();
	}

	/**
	 * Returns the mapping set with the given name, or null if it doesn't exist in the Set of mapping sets
	 *
	 * @param name the name to search for
	 * @return the mapping set with the given name
	 */
	public MappingSet getMappingSet(String name) {
		if(name == null) {
			return null;
		}
		
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
				
			if(tmpMappingSet.getName().equals(name)) {
				return tmpMappingSet;
			}
		}
		
		return null;
	}

	/**
	 * Grabs the n-th mapping set, where n is the sequence sent in.  If no mapping set exists
	 * with that sequence in the TreeSet, null is returned.
	 *
	 * @param index the sequence number of the mapping set to fetch
	 * @return the mapping set index-th in this.mappingSets, or null if the index is too big
	 */
	public MappingSet getMappingSetBySequence(int index) {
		// Positions are zero-based and follow the TreeSet's iteration order. An index equal to the
		// size, or a negative one, passes this test, matches nothing in the loop and falls through
		// to null.
		if(index > getNumMappingSets()) {
			return null;
		}
		
		int tmpIndex = 0;
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {				
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
				
			if(index == tmpIndex) {
				return tmpMappingSet;
			}
				
			tmpIndex++;
		}
			
		return null;
	}

	/**
	 * Grabs a mapping set from the TreeSet, by the given mapping set ID.  Returns null if none exists.
	 *
	 * @param mappingSetID the ID to look for
	 * @return the mapping set with the specified mappingSetID, or null if one does not exist
	 */
	public MappingSet getMappingSetByID(int mappingSetID) {	
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
				
			if(mappingSetID == tmpMappingSet.getID()) {
				return tmpMappingSet;
			}
		}
		
		return null;
	}

	/**
	 * Grabs a mapping set from the Set, by the given name.  Returns null if none exists.
	 *
	 * @param name the name to look for
	 * @return the mapping set with the specified name, or null if one does not exist
	 */
	public MappingSet getMappingSetByName(String name) {
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
				
			if(name.equals(tmpMappingSet.getName())) {
				return tmpMappingSet;
			}
		}
		
		return null;
	}

	/**
	 * Removes the mapping set with the specified name from the set of mapping sets.  Does nothing if
	 * one does not exist.
	 *
	 * @param setName the name of the mapping set to delete
	 */
	public void deleteMappingSet(String setName) {
		if(setName == null) {
			return;
		}
		
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
				
			if(setName.equals(tmpMappingSet.getName())) {
				// The set's own delete runs before it leaves the collection.
				tmpMappingSet.delete();
				getMappingSets().remove(tmpMappingSet);
							
				// The loop ends right after the removal, so the iterator, taken before the set
				// changed, is never advanced again. Only the first set with the name is removed.
				break;
			}
		}
	}

	/**
	 * Saves the current set of mapping sets to the database
	 */
	public void save() {	
		// Each set in memory is saved, in iteration order.
		Iterator iterator = getMappingSetIterator();
		while(iterator.hasNext()) {
			MappingSet tmpMappingSet = (MappingSet)iterator.next();
			tmpMappingSet.save();
		}
	}

	/**
	 * Caches the Class looked up for the logger; it stays null until log is initialized.
	 */
	static Class mappingSetManagerClass;

	/**
	 * Turns the checked ClassNotFoundException into an error so the lookup can run inside the
	 * static initializer of log.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
