package com.garvotra.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This Structure represents a "record" of data
 * obtained when data is downloaded and parsed.
 * The keys are also kept in the order in which they were first put.
 */
public class DataRecord extends Hashtable implements Serializable {
	/**
	 * Reserved key: DataSet never makes a cache column of it and can strip it from records.
	 */
	public static final String DATARECORD = "DATARECORD";

	/**
	 * The keys in the order in which they were first put.
	 */
	private ArrayList orderedKeys = new ArrayList();

	public synchronized Object put(Object key, Object value) {
		Object previous = super.put(key, value);
		if (previous == null) {
			orderedKeys.add(key);
		}
		return previous;
	}

	public synchronized Object remove(Object key) {
		Object previous = super.remove(key);
		if (previous != null) {
			orderedKeys.remove(key);
		}
		return previous;
	}

	public synchronized void putAll(Map map) {
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry)iterator.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public synchronized void clear() {
		super.clear();
		orderedKeys.clear();
	}

	public synchronized Object clone() {
		DataRecord dataRecord = (DataRecord)super.clone();
		dataRecord.orderedKeys = new ArrayList(orderedKeys);
		return dataRecord;
	}

	/**
	 * Iterates over the keys in the order in which they were first put (over a copy, so the record
	 * may be changed meanwhile).
	 */
	public synchronized Iterator getOrderedKeysIterator() {
		return new ArrayList(orderedKeys).iterator();
	}

	/**
	 * Removes every field whose key is not in the given set.
	 */
	public synchronized void keepFields(Set<String> fieldsToKeep) {
		for (Iterator iterator = getOrderedKeysIterator(); iterator.hasNext();) {
			Object key = iterator.next();
			if (!fieldsToKeep.contains(key)) {
				remove(key);
			}
		}
	}
} // end class DataRecord
