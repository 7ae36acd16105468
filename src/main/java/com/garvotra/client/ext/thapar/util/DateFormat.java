package com.garvotra.client.ext.thapar.util;

/**
 * Date patterns understood by the date helpers (DateUtil and DateFormatter), in the pattern syntax
 * of GWT's DateTimeFormat.
 */
public interface DateFormat
{
	/**
	 * Month, day and four-digit year separated by slashes, for example "01/31/2007".
	 */
	public static final String DATE_FORMAT_MMDDYYYY = "MM/dd/yyyy";
}
