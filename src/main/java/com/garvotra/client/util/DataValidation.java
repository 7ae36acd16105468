/*
 * Static checks on form text in which null or an empty string always passes: digits only, a date
 * shaped as two digits, two digits and four digits separated by slashes, a time shaped as hours,
 * minutes and seconds, and a date that is not earlier than today.
 */
package com.garvotra.client.util;

import com.garvotra.client.ext.thapar.util.DateFormat;
import com.garvotra.client.ext.thapar.util.DateUtil;
import com.garvotra.client.ext.thapar.widget.simpledatepicker.DateFormatter;

import java.util.Date;

public class DataValidation
{

	public static boolean isBlankOrInteger(String value)
	{
		if (value != null && !value.equals("") && !value.matches("\\d*"))
		{
			return false;
			
		}
		return true;
	}
	
	
	
	public static boolean isDateBlankOrInStandardFormat(String date)
	{
		if (date != null && !date.equals("") && !date.matches("\\d{2}\\/\\d{2}\\/\\d{4}"))
		{
			return false;
		}
		return true;
	}
	
	public static boolean isTimeBlankOrInStandardFormat(String time)
	{
		if (time != null && !time.equals("") && !time.matches("[0-2][0-9]:[0-5][0-9]:[0-5][0-9]"))
		{
			return false;
		}
		return true;
	}

	public static boolean isDateInThePresentOrFuture(String date)
	{
		if (date != null && date.length() >= 1)
		{
			Date futureDate = DateUtil.convertString2Date(date);
			Date today = DateUtil.today();
			DateFormatter formatter = new DateFormatter(DateFormat.DATE_FORMAT_MMDDYYYY);
			String strToday = formatter.formatDate(today);
			// Comparing strings first lets today's date pass whatever time of day the two Date
			// objects carry.
			if (strToday.equals(date))
			{
				return true;
			}
			
			if (futureDate.getTime() < today.getTime())
			{
				return false;
			}
		} 
		return true;
	}
	
}
