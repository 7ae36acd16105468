package com.garvotra.client.ext.thapar.widget.simpledatepicker;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DefaultDateTimeFormatInfo;

import java.util.Date;

/**
 * Formats and parses dates with one pattern (see com.garvotra.client.ext.thapar.util.DateFormat).
 * Built on GWT's shared DateTimeFormat with the default (English) locale data, which works both
 * in the browser and on a plain JVM; GWT has no java.text.
 */
public class DateFormatter
{
	private DateTimeFormat format = null;

	/**
	 * @param pattern Date pattern, for example DateFormat.DATE_FORMAT_MMDDYYYY
	 */
	public DateFormatter(String pattern)
	{
		format = new DateTimeFormat(pattern, new DefaultDateTimeFormatInfo()) {};
	}

	/**
	 * @param date Date to format
	 * @return The date as text in this formatter's pattern
	 */
	public String formatDate(Date date)
	{
		return format.format(date);
	}

	/**
	 * @param date Text in this formatter's pattern
	 * @return The parsed date, in local time
	 * @throws IllegalArgumentException if the text does not match the pattern
	 */
	public Date parseDate(String date)
	{
		return format.parseStrict(date);
	}
}
