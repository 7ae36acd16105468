/*
 * Checks the client's date, validation and value-encoding helpers in plain JUnit on the JVM. One
 * test covers MM/dd/yyyy formatting and parsing and DateUtil.today, one covers the schedule-field
 * validators, and one covers WebUtil's empty-value and session-variable escaping. Expected dates
 * are built with GregorianCalendar in the default time zone, so the comparisons are in local time.
 */
package com.garvotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvotra.client.ext.thapar.util.DateFormat;
import com.garvotra.client.ext.thapar.util.DateUtil;
import com.garvotra.client.ext.thapar.widget.simpledatepicker.DateFormatter;
import com.garvotra.client.util.DataValidation;
import com.garvotra.client.util.WebUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The web client's rules that run on the JVM as in the browser: the date helpers behind the
 * schedule dialog, its field checks, and the value rules of the tables and session variables.
 */
public class ClientRulesTest
{
    @Test
    public void datesAreFormattedAndParsedAsMonthDayYear()
    {
        DateFormatter formatter = new DateFormatter(DateFormat.DATE_FORMAT_MMDDYYYY);
        // The time of day is dropped, so 14:05 on January 31 2007 formats as "01/31/2007".
        assertEquals("01/31/2007", formatter.formatDate(new GregorianCalendar(2007, Calendar.JANUARY, 31, 14, 5).getTime()));
        // A pattern string other than the MM/dd/yyyy constant is accepted too; HH gives a 24-hour
        // clock, so 2 pm reads 14.
        assertEquals("14:05:09", new DateFormatter("HH:mm:ss").formatDate(new GregorianCalendar(2007, Calendar.JANUARY, 31, 14, 5, 9).getTime()));

        // Parsing gives local midnight of that day.
        assertEquals(new GregorianCalendar(2007, Calendar.FEBRUARY, 28).getTime(), DateUtil.convertString2Date("02/28/2007"));
        // Month 13, year-first order and the empty string each must throw
        // IllegalArgumentException.
        for (String bad : new String[] { "13/45/2010", "2007-01-31", "" }) {
            try {
                DateUtil.convertString2Date(bad);
                fail(bad);
            }
            catch (IllegalArgumentException e) {
                // Not a date in MM/dd/yyyy.
            }
        }

        // Builds local midnight of the current day by zeroing every field below the day.
        Calendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTime(), DateUtil.today());
    }

    @Test
    public void scheduleFieldsAreChecked()
    {
        DateFormatter formatter = new DateFormatter(DateFormat.DATE_FORMAT_MMDDYYYY);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // Today's own date counts as present.
        assertTrue(DataValidation.isDateInThePresentOrFuture(formatter.formatDate(new Date())));
        assertTrue(DataValidation.isDateInThePresentOrFuture(formatter.formatDate(new Date(System.currentTimeMillis() + day))));
        assertFalse(DataValidation.isDateInThePresentOrFuture(formatter.formatDate(new Date(System.currentTimeMillis() - day))));
        // A blank date passes, as it does for the format checks below.
        assertTrue(DataValidation.isDateInThePresentOrFuture(""));

        assertTrue(DataValidation.isDateBlankOrInStandardFormat("12/31/2099"));
        assertTrue(DataValidation.isDateBlankOrInStandardFormat(""));
        // Month and day need two digits each, so "1/2/2099" fails where "01/02/2099" would fit the
        // format.
        assertFalse(DataValidation.isDateBlankOrInStandardFormat("1/2/2099"));

        assertTrue(DataValidation.isTimeBlankOrInStandardFormat("23:59:00"));
        // Minute 60 is out of range even though the shape is right.
        assertFalse(DataValidation.isTimeBlankOrInStandardFormat("23:60:00"));
        // A time must have hours, minutes and seconds, each with two digits.
        assertFalse(DataValidation.isTimeBlankOrInStandardFormat("8:15"));

        assertTrue(DataValidation.isBlankOrInteger("42"));
        // null counts as blank and passes.
        assertTrue(DataValidation.isBlankOrInteger(null));
        // A sign is rejected, as is the decimal point below.
        assertFalse(DataValidation.isBlankOrInteger("-5"));
        assertFalse(DataValidation.isBlankOrInteger("1.0"));
    }

    @Test
    public void emptyValuesAndSessionVariablesAreEncoded()
    {
        // Tables show "" or 0 for the values the database keeps for "none".
        assertEquals("", WebUtil.getEmptyStringForEmptyValue("-1"));
        // null is treated like the "-1" marker and shows as empty.
        assertEquals("", WebUtil.getEmptyStringForEmptyValue(null));
        assertEquals("7", WebUtil.getEmptyStringForEmptyValue("7"));
        // An empty value shows as "0"; a number passes through unchanged.
        assertEquals("0", WebUtil.getZeroForEmptyValue(""));
        assertEquals("12", WebUtil.getZeroForEmptyValue("12"));

        // & and = inside a name or value survive the name=value&name=value encoding.
        String escaped = WebUtil.escapeSessionVarChars("a=b&c");
        // The escaped form may contain neither separator, or it would break the
        // name=value&name=value string.
        assertFalse(escaped.contains("&") || escaped.contains("="));
        // Unescaping restores the original text exactly.
        assertEquals("a=b&c", WebUtil.unescapeSessionVarChars(escaped));
    }
}
