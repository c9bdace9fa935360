package org.mivaza.microutils.util;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Helper class used to convert .Net JSON timestamp serialisation to plain dates
 *
 */
public final class JsonDates extends DateUtils {

    /* Public and static methods */

    /**
     * Converts a .Net timestamp serialised into JSON format to date
     * @param dateJson milliseconds, optionally followed by a "+" or "-" offset
     * @return a timestamp, or null if it cannot be parsed
     */
    public static Date parseTimestamp(String dateJson) {
        if ( dateJson == null ) {
            return null;
        }

        try {
            // Extract milliseconds from the string
            long milliseconds;

            // Offset from UTC in milliseconds (informational)
            int sign;
            String tTb;

            // Where is the "+" or "-" (signals a different offset from UTC)?
            if ( dateJson.contains("+") ) {
                // The offset is read as hhmm times 36,000 ms: "+0100" gives 100 * 100 * 360 =
                // 3,600,000 ms, one hour. Only the first two split parts are used.
                String[] p = dateJson.split("\\+");

                tTb = p[1];
                sign = Integer.valueOf(tTb) * 100 * 360;
                tTb = p[0];
                milliseconds = Long.valueOf(tTb);
            } else if ( dateJson.contains("-") ) {
                // Reached only when there is no "+". "-0100" gives -3,600,000 ms. A non-numeric
                // part throws, and the catch returns null.
                String[] p = dateJson.split("\\-");

                tTb = p[1];
                sign = Integer.valueOf(tTb) * (-1) * 100 * 360;
                tTb = p[0];
                milliseconds = Long.valueOf(tTb);
            } else {
                milliseconds = Long.valueOf(dateJson);
                sign = 0;
            }

            // The milliseconds are already UTC: the offset only names the zone the date was
            // written in, so the calendar takes it as its zone and the instant stays as sent.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(milliseconds);
            date.setTimeZone(new SimpleTimeZone(sign, ""));

            return date.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a .Net JSON timestamp (i.e. "/Date(milliseconds+hhmm)/") to date
     * @param dateJson the serialised date
     * @return a timestamp, or null if it cannot be parsed
     */
    public static Date parseJsonDate(String dateJson) {
        if ( dateJson == null ) {
            return null;
        }

        try {
            // "/Date(1300000000000+0100)/" passes "1300000000000+0100" to parseTimestamp. A
            // missing marker returns null. If ")/" comes before "/Date(", substring throws and the
            // catch returns null.
            int prefixIndex = dateJson.indexOf("/Date(");
            int postfixIndex = dateJson.indexOf(")/");

            if ( prefixIndex == -1 || postfixIndex == -1 ) {
                return null;
            }

            String stripped = dateJson.substring(prefixIndex + "/Date(".length(), postfixIndex);
            return parseTimestamp(stripped);
        } catch (Exception err) {
            return null;
        }
    }
}
