/*
 * Holds an in-memory list of DataRecord rows and can mirror them into a per-instance table in the
 * cache database, then read them back either all at once or one row at a time. cache() creates the
 * table from the first record's keys on its first call and inserts rows, adding VARCHAR columns
 * for new keys; loadFromCache() or getNextDataRecordFromCache() read them back. hasBeenCached and
 * hasBeenLoadedFromCache decide whether counts come from the list or from a COUNT query. The list
 * also supports joining, appending, de-duplication by compound keys, field removal and CSV export.
 * The key DATARECORD is never turned into a column.
 */
package com.garvotra.common;

import com.garvotra.Settings;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Category;

public class DataSet {

	public static Category log = Category.getInstance(DataSet.class.getName());
	
	/**
	 * Raw list whose elements are cast to DataRecord everywhere; it is shared with callers through
	 * getAllDataRecords() and the list constructor.
	 */
	private ArrayList dataRecords = new ArrayList();
	
	private boolean hasBeenCached = false;
	private boolean hasBeenLoadedFromCache = false;
	
	/**
	 * Sorted set of column names, built lazily by getColumnNames() and grown by
	 * ensureColumnsExist(); its order fixes the column order of INSERTs and CSV output.
	 */
	private TreeSet columnNames = null;
		
	private String characterSet = null;

	private ArrayList<DataRecordInfo> dataRecordInfo;

	/**
	 * Open cursor used only by getNextDataRecordFromCache() to stream cached rows one at a time.
	 */
	private ResultSet resultSet = null;

	public DataSet() {
		super();
	}
	
	public DataSet(ArrayList dataRecords) {
		super();
		this.dataRecords = dataRecords;
	}
	
	public void setDataRecordInfo(ArrayList<DataRecordInfo> dataRecordInfo) {
		this.dataRecordInfo = dataRecordInfo;
	}
	
	public ArrayList<DataRecordInfo> getAllDataRecordInfo() {
		if (dataRecordInfo == null) {
			return new ArrayList<DataRecordInfo>();
		}
		
		return dataRecordInfo;
	}
	
	/**
	 * Indexes past the end, or a null list, give a fresh empty DataRecordInfo instead of an
	 * exception.
	 */
	public DataRecordInfo getDataRecordInfo(int i) {
		if (dataRecordInfo != null && (dataRecordInfo.size() - 1) >= i) {
			return dataRecordInfo.get(i);
		}
		
		return new DataRecordInfo();
	}
	
	public boolean hasBeenCached() {
		return hasBeenCached;
	}

	private void setHasBeenCached(boolean hasBeenCached) {
		this.hasBeenCached = hasBeenCached;
	}

	private boolean hasBeenLoadedFromCache() {
		return hasBeenLoadedFromCache;
	}

	public void setHasBeenLoadedFromCache(boolean hasBeenLoadedFromCache) {
		this.hasBeenLoadedFromCache = hasBeenLoadedFromCache;
	}
	
	/**
	 * Seeds the set from the keys of record 0 only, minus DATARECORD. Once the set exists it is
	 * not rebuilt from the records, even if they change.
	 */
	private TreeSet getColumnNames() {
		if (columnNames == null) {
			columnNames = new TreeSet();
			if (getNumDataRecords() > 0) {
				DataRecord tmpDataRecord = getDataRecord(0);
				Enumeration enumeration = tmpDataRecord.keys();
				
				String key = null;
				
				while (enumeration.hasMoreElements()) {
					key = (String)enumeration.nextElement();
					if (!key.equals("DATARECORD") && !columnNames.contains(key)) {
						getColumnNames().add(key);
					}
				}
			}
		}
		
		return columnNames; 
	}

	/**
	 * On the first call the table is created from the current records; later calls append the
	 * given set to the list first. When the list was filled from the table, it is cleared before
	 * that, so rows already stored are not inserted again. The full list is then written and a
	 * CHECKPOINT is run on the cache database.
	 */
	public void cache(DataSet dataSet) {
		if (hasBeenLoadedFromCache()) {
			clearDataRecords();
			setHasBeenLoadedFromCache(false);
		}
		
		if (!hasBeenCached()) {
			generateDataSetTable();
		}
		else {
			append(dataSet);
		}
		
		writeToDatabase();
		setHasBeenCached(true);

		DataMain.execute("CHECKPOINT", DataMain.cacheDatabasePath);
	}
	
	public void ensureHasBeenLoadedFromCache() {
		if (hasBeenCached() && !hasBeenLoadedFromCache()) {
			loadFromCache();
		}
	}
	
	/**
	 * Columns come from record 0's keys. recordid is an identity column, and every data column is
	 * VARCHAR. With no records, the table has only recordid, and later inserts add columns through
	 * ensureColumnsExist().
	 */
	private void generateDataSetTable() {
		StringBuffer createTableSQL = new StringBuffer();
		
		createTableSQL.append("CREATE CACHED TABLE ");
		createTableSQL.append(getDatabaseTableName());
		createTableSQL.append(" ( ");
		createTableSQL.append("recordid INTEGER NOT NULL IDENTITY ");
		
		if (getNumDataRecords() > 0) {
			DataRecord tmpDataRecord = getDataRecord(0);
			String key = null;
			Enumeration enumeration = tmpDataRecord.keys();
			
			while (enumeration.hasMoreElements()) {
				key = (String)enumeration.nextElement();
				
				if (!key.equals("DATARECORD")) {
					createTableSQL.append(", " + quoteIdentifier(key) + " VARCHAR");
				}
			}
		}

		createTableSQL.append(" )");
		
		DataMain.execute(createTableSQL.toString(), DataMain.cacheDatabasePath);
	}
	
	/**
	 * Issues ALTER TABLE for each key not yet known, so records with extra fields can still be
	 * inserted after the table exists.
	 */
	private void ensureColumnsExist(DataRecord dataRecord) {
		String key = null;
		Enumeration enumeration = dataRecord.keys();

		while (enumeration.hasMoreElements()) {
			key = (String)enumeration.nextElement();
			
			if (!key.equals("DATARECORD")) {
				if (!getColumnNames().contains(key)) {
					 addColumn(key);
				}
				
				getColumnNames().add(key);
			}
		}
	}

	private void addColumn(String columnName) {
		DataMain.execute("ALTER TABLE " + getDatabaseTableName() + " ADD COLUMN " + quoteIdentifier(columnName) + " VARCHAR", DataMain.cacheDatabasePath);
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so my"col becomes
	 * "my""col".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	public void dropDataSetTable() {
        DataMain.execute("DROP TABLE " + getDatabaseTableName(), DataMain.cacheDatabasePath);
        DataMain.execute("CHECKPOINT", DataMain.cacheDatabasePath);
	}

	private void writeToDatabase() {
		Iterator iterator = getDataRecordIterator();
 
		while (iterator.hasNext()) {
			writeRecordToDatabase((DataRecord)iterator.next());
		}
	}
	
	/**
	 * Inserts one row covering every known column in sorted order, not just the record's own keys,
	 * so absent fields are passed as null to prepareStringForDatabase. The substring calls drop
	 * the trailing ", " left by the loop. For columns a and b, that gives ( "a", "b" ).
	 */
	private void writeRecordToDatabase(DataRecord dataRecord) {
		ensureColumnsExist(dataRecord);
		
		StringBuffer columns = new StringBuffer();
		StringBuffer values = new StringBuffer();
		
		String column = null;
		Iterator iterator = getColumnNames().iterator();
		while (iterator.hasNext()) {
			column = (String)iterator.next();
			columns.append(quoteIdentifier(column) + ", ");
			values.append(General.prepareStringForDatabase((String)dataRecord.get(column)) + ", ");
		}

		String insertSQL = "INSERT INTO " + getDatabaseTableName() +
		                   " ( " + columns.toString().substring(0, columns.toString().length() - 2) +
		                   " ) VALUES ( " + values.toString().substring(0, values.toString().length() - 2) +
		                   ")";
		
		DataMain.execute(insertSQL, DataMain.cacheDatabasePath);
	}
	
	/**
	 * Does nothing unless the data is cached and not yet loaded. Rows are added through
	 * addDataRecord without compound keys, so none are dropped. The loaded flag is set even if the
	 * query failed.
	 */
	public void loadFromCache() {
		if (!hasBeenCached() || hasBeenLoadedFromCache()) {
			return;
		}
		
		ResultSet rs = null;
		
		try {
			rs = getResultSetForCachedData();

			while (rs != null && rs.next()) {
				DataRecord tmpDataRecord = getDataRecordForResultSet(rs);
				addDataRecord(tmpDataRecord);
			}
		}
		catch (SQLException se) {
			log.error("SQLException: " + se.getMessage(), se);
		}
		finally {
			DataMain.closeResultSet(rs);
		}
		
		setHasBeenLoadedFromCache(true);
	}

	private ResultSet getResultSetForCachedData() throws SQLException {
		return DataMain.executeSelect("SELECT * FROM " + getDatabaseTableName(), DataMain.cacheDatabasePath);
	}
	

	/**
	 * Reads each known column by name. Null values are skipped, so the rebuilt record lacks that
	 * key rather than holding null.
	 */
	private DataRecord getDataRecordForResultSet(ResultSet rs)	throws SQLException {
		DataRecord tmpDataRecord = new DataRecord();
		
		Iterator iterator = getColumnNames().iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			
			Object value = rs.getObject(key);
			if (value != null) {
				tmpDataRecord.put(key, value);
			}
		}
		
		return tmpDataRecord;
	}
	
	/**
	 * Derived from this instance's hashCode(), so the same object always maps to the same table
	 * across calls.
	 */
	private String getDatabaseTableName() {
		return "DATASET_" + this.hashCode(); 
	}
	
	/**
	 * Merges record i of the other set into record i of this one via putAll. The loop stops at the
	 * other set's size, and this set is padded with empty records first. For example, if this has
	 * 2 records and the other has 4, one empty record is added at i=2 and another at i=3.
	 */
	public void join(DataSet dataSet) {
		int numRecords = -1;
		
		if (dataSet.getNumDataRecords() > getNumDataRecords()) {
			numRecords = dataSet.getNumDataRecords();
		}
		else {
			numRecords = getNumDataRecords();
		}
		
		for (int i=0; i < numRecords && i < dataSet.getNumDataRecords(); i++) {
			// Pad with empty records so that record i exists
			if (i >= this.getNumDataRecords()) {
				for (int j=0; j <= (i - this.getNumDataRecords()); j++) {
					DataRecord tmpDataRecord = new DataRecord();
					this.addDataRecord(tmpDataRecord);
				}
			}
			this.getDataRecord(i).putAll(dataSet.getDataRecord(i));
		}
	}
	
	public void append(DataSet dataSet) {
		this.append(dataSet, null);
	}
	
	/**
	 * With compound keys, each incoming record is checked against the list as it grows, so
	 * duplicates within the incoming set are also dropped. Without keys, everything is added as
	 * is.
	 */
	public void append(DataSet dataSet, HashSet compoundKeys) {
		if (dataSet == null) {
			return;
		}
		
		// Ensure unique when a compound key is given
		if (compoundKeys != null) {
			Iterator iterator = dataSet.getDataRecordIterator();
			while (iterator.hasNext()) {
				addDataRecord((DataRecord)iterator.next(), compoundKeys);
			}
		}
		else {
			getAllDataRecords().addAll(dataSet.getAllDataRecords());
		}
	}
	
	public void addDataRecord(DataRecord dataRecord) {
		addDataRecord(dataRecord, null);
	}
	
	public void addDataRecord(DataRecord dataRecord, HashSet compoundKeys) {
		if (!duplicateDataRecordExists(dataRecord, compoundKeys)) {
			dataRecords.add(dataRecord);
		}
	}
	
	/**
	 * Rebuilds the list from a copy, keeping the first record of each group that
	 * duplicateDataRecordExists treats as equal.
	 */
	public void filterDuplicates(HashSet compoundKeys ) {
		if (compoundKeys == null) {
			return;
		}
		
		ArrayList tmpDataRecords = (ArrayList)getAllDataRecords().clone();
		clearDataRecords();
		
		Iterator iterator = tmpDataRecords.iterator();
		while (iterator.hasNext()) {
			addDataRecord((DataRecord)iterator.next(), compoundKeys);
		}
	}
	
	/**
	 * A record is a duplicate if any existing record agrees on every compound key. A key with null
	 * on either side counts as agreeing. For keys {id,name}, an existing {id=1} and a new
	 * {id=1,name=x} are duplicates. With an empty key set, any non-empty list yields true.
	 */
	private boolean duplicateDataRecordExists(DataRecord dataRecord,
			HashSet compoundKeys) {
		
		// If no compound key defined, cannot have a "duplicate"
		if (dataRecord == null || compoundKeys == null ) {
			return false;
		}
		
		// If the DataSet is empty, no duplicate
		if (getNumDataRecords() < 1) {
			return false;
		}
		
		boolean isDuplicate = true;
		
		Iterator iterator = getDataRecordIterator();
		while (iterator.hasNext()) {
			DataRecord tmpDataRecord = (DataRecord)iterator.next();
			
			// Assume it is a duplicate until found otherwise
			isDuplicate = true;
			
			Iterator compoundKeyIterator = compoundKeys.iterator();
			while (compoundKeyIterator.hasNext()) {
				String columnName = (String)compoundKeyIterator.next();

				// A null field on either side does not rule out a match on this key
				if (tmpDataRecord.get(columnName) != null && dataRecord.get(columnName) != null
						&& !tmpDataRecord.get(columnName).equals(dataRecord.get(columnName))) {
					isDuplicate = false;
					break;
				}
			}
			
			// If all my fields match the test, I am a duplicate
			if (isDuplicate) {
				return isDuplicate;
			}
		}
		
		return isDuplicate;
	}

	public ArrayList getAllDataRecords() {
		return dataRecords;
	}	
	
	public Iterator getDataRecordIterator() {
		return dataRecords.iterator();
	}

	public DataRecord getDataRecord(int dataRecordNumber) {
		return (DataRecord)dataRecords.get(dataRecordNumber);
	}
	
	/**
	 * When cached and not loaded, the count comes from a COUNT(*) on the table, and 0 is returned
	 * if that query fails. Otherwise the in-memory list size is returned.
	 */
	public int getNumDataRecords() {
		
		if (hasBeenCached()) {
			if (hasBeenLoadedFromCache()) {
				return dataRecords.size();
			}
			else {
				ResultSet rs = null;
				
				try {
					rs = DataMain.executeSelect("SELECT COUNT(*) AS num_records FROM " + getDatabaseTableName(), DataMain.cacheDatabasePath);
					if (rs != null && rs.next()) {
						return rs.getInt("num_records");
					}
				}
				catch (SQLException se) {
					log.error("SQLException: " + se.getMessage(), se);
				}
				finally {
					DataMain.closeResultSet(rs);
				}
				
				return 0;
			}
		}
		
		return dataRecords.size();
	}
	
	public void clearDataRecords() {
		dataRecords.clear();
	}
	
	public Object get(int dataRecordNumber, String identifier) {
		return ((DataRecord)dataRecords.get(dataRecordNumber)).get(identifier);
	}

	/*
	 * Removes the DATARECORD field from every record.
	 */
	public void removeDataRecordFields() {
		DataRecord tmpDataRecord = null;
		
		Iterator iterator = getAllDataRecords().iterator();
		while (iterator.hasNext()) {
			tmpDataRecord = (DataRecord)iterator.next();
			tmpDataRecord.remove("DATARECORD");
		}
	}
	
	public void dumpToLog() {
		DataRecord tmpDataRecord = null;
		Object key = null;
		Enumeration enumeration = null;
		
		// The RuntimeException is passed only so the log records the caller's stack trace.
		log.info("Dumping a data set to the log.", new RuntimeException());
		log.debug("Data set hash: " + this.hashCode());
		
		int iterations = 0;
		Iterator iterator = getAllDataRecords().iterator();
		while (iterator.hasNext()) {
			tmpDataRecord = (DataRecord)iterator.next();
			
			log.debug("Outputting data record #: " + iterations + " (" + tmpDataRecord.hashCode() + ")");

			enumeration = tmpDataRecord.keys();
		
			while (enumeration.hasMoreElements()) {
				key = enumeration.nextElement();
				log.debug(key + "=" + tmpDataRecord.get(key));
			}
		
			iterations++;
		}
	}
	
	public void deleteDataRecord(int sequence) {
		dataRecords.remove(sequence);
	}
	
	/**
	 * Appends to the file, writing a header row only when the file did not exist beforehand. The
	 * header and values use getColumnNames(), so fields missing from record 0 are not written.
	 * Each value is quoted, with inner quotes doubled, and followed by a comma: He said "hi"
	 * becomes "He said ""hi""",. Nothing is written below the Pro edition, for an empty name, or
	 * with no records.
	 */
	public void writeToFile(String fileToSaveTo) throws IOException {
		
		// Pro+ edition of this application can save output to CSV file
		if (!Settings.isEditionProOrBetter()) {
			return;
		}
		
		if (fileToSaveTo == null || fileToSaveTo.length() < 1) {
			return;
		}
		
		// If no records, no point saving
		if (getNumDataRecords() < 1) {
			return;
		}
		
		DataRecord tmpDataRecord = null;
		Object key = null;
		Enumeration enumeration = null;
		
		File file = new File(fileToSaveTo);
		boolean fileExists = file.exists();
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSaveTo, true), getCharacterSet()));
		try {

		// If the file did not previously exist, put out the column names
		Object[] arrColumnNames = getColumnNames().toArray();
		
		if (!fileExists) {
			for (int i=0; i < arrColumnNames.length; i++) {
				key = arrColumnNames[i];
				writer.write("\"" + key + "\",");
			}
			writer.write("\n");
		}
		

		Iterator iterator = getAllDataRecords().iterator();
		while (iterator.hasNext()) {
			tmpDataRecord = (DataRecord)iterator.next();

			for (int i=0; i < arrColumnNames.length; i++) {
				key = arrColumnNames[i];
				Object value = tmpDataRecord.get(key);
				
				if (value == null) {
					value = "";
				}
				
				writer.write("\"" + General.nullToEmptyString(value.toString()).replaceAll("\"", "\"\"") + "\",");
			}
			writer.write("\n");
		}
		}
		finally {
			writer.close();
		}
	}

	/**
	 * Skips null records and records without the field.
	 */
	public void removeDATARECORDs() {
		Iterator iterator = getDataRecordIterator();
		DataRecord dataRecord;
		
		while (iterator.hasNext()) {
			dataRecord = (DataRecord)iterator.next();
			
			if (dataRecord != null && dataRecord.get("DATARECORD") != null) {
				dataRecord.remove("DATARECORD");
			}
		}
	}
	
	/**
	 * Falls back to the default from Settings when none was set.
	 */
	public String getCharacterSet() {
		if (characterSet == null) {
			return Settings.getDefaultCharacterSet();
		}
		
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	private ResultSet getResultSet() {
		return resultSet;
	}

	private void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	private void openCachedResultSet() {
		try {
			setResultSet(getResultSetForCachedData());
		}
		catch (SQLException se) {
			// The result set stays unset to indicate the error state
			log.error("An error occurred when opening a cached result set: " + se.getMessage());
		}
	}

	public void closeCachedResultSet() {
		if (getResultSet() != null) {
			DataMain.closeResultSet(getResultSet());
		}
	}

	/**
	 * Opens the cursor on first use and returns one record per call. It returns null and closes
	 * the cursor once rows run out, and returns null on a SQL error.
	 */
	public DataRecord getNextDataRecordFromCache() {
		if (getResultSet() == null) {
			openCachedResultSet();
		}

		ResultSet rs = getResultSet();
		
		try {
			if (rs == null || !rs.next()) {
				closeCachedResultSet();
				return null;
			}

			DataRecord tmpDataRecord = getDataRecordForResultSet(rs);
			return tmpDataRecord;
		}
		catch (SQLException se) {
			if (log.isDebugEnabled()) {
				log.debug("SQLException: " + se.getMessage(), se);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the columnToReturn value of the first record whose columnToMatch equals valueToFind,
	 * or null if none matches.
	 */
	public Object findValue(String valueToFind, String columnToMatch, String columnToReturn) {
	  	// loop over the records looking for a match on the given column
        for (int i = 0; i < getNumDataRecords(); i++) {
            DataRecord dr = getDataRecord(i);
            
            Object val = dr.get(columnToMatch);
            
            // If we found a match return the value from the specified column
            if(val != null && valueToFind.equals(val)) {
                return dr.get(columnToReturn);
            }
        }

        // null will return if no match 
        return null;
	}

	public Object getFirstValueForKey(String key) {
	    for (int i = 0; i < getNumDataRecords(); i++) {
            DataRecord dr = getDataRecord(i);
            
            Object val = dr.get(key);
            
            // Return the first non-null value for the key
            if(val != null) {
                return val;
            }
        }

        // null will return if no match 
        return null;
	}


	public void removeField(String field) {
		Iterator iterator = getAllDataRecords().iterator();
		
		while (iterator.hasNext()) {
			DataRecord tmpDataRecord = (DataRecord)iterator.next();
			tmpDataRecord.remove(field);
		}
	}

	/**
	 * Applies DataRecord.keepFields to every record in the list.
	 */
	public void keepFields(Set<String> fieldsToKeep) {
		Iterator iterator = getAllDataRecords().iterator();
		
		while (iterator.hasNext()) {
			DataRecord tmpDataRecord = (DataRecord)iterator.next();
			tmpDataRecord.keepFields(fieldsToKeep);
		}
		
	}


}
