package com.garvotra.common;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * This Structure represents a "record" of data
 * obtained when data is downloaded and parsed.
 */
public class DataRecord extends Hashtable implements Serializable {
	/**
	 * Reserved key: DataSet never makes a cache column of it and can strip it from records.
	 */
	public static final String DATARECORD = "DATARECORD";
} // end class DataRecord
