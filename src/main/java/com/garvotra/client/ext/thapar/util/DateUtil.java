package com.garvotra.client.ext.thapar.util;

import com.garvotra.client.ext.thapar.widget.simpledatepicker.DateFormatter;

import java.util.Date;

/**
 * Date helpers for the web client. No java.text or java.util.Calendar, so GWT can translate them.
 */
public class DateUtil
{
	/**
	 * Parses a date in the MM/dd/yyyy format to local midnight of that day.
	 * 
	 * @param date Date text such as "01/31/2007"
	 * @return The parsed date
	 * @throws IllegalArgumentException if the text is not a date in that format
	 */
	public static Date convertString2Date(String date)
	{
		return new DateFormatter(DateFormat.DATE_FORMAT_MMDDYYYY).parseDate(date);
	}

	/**
	 * @return Local midnight of the current day.
	 */
	@SuppressWarnings("deprecation")
	public static Date today()
	{
		Date now = new Date();
		return new Date(now.getYear(), now.getMonth(), now.getDate());
	}
}
