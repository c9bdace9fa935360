package org.mivaza.microutils.util;

import java.text.NumberFormat;

/**
 * Various string utilities
 *  
 * 
 */
public final class StringUtils {

    /* Public and static methods */
    
    /**
     * Formats a floating point number with a fixed number of decimal digits 
     * @param value the number to format
     * @return formatted number as a string 
     */
    public static String formatNumber(double value) {
        // Always shows two decimals: 2.5 gives "2.50".
        return formatNumberWithDigits(value, 2, true);
    }

    /**
     * Formats a number with a fixed number of digits
     * @param value number to format
     * @param digits number of digits
     * @param forceDigits forces the use of "digits" or can digits round down
     * @return formatted number as a string
     * @note If digits == 0, forceDigits has no effect
     */
    public static String formatNumberWithDigits(double value, int digits, boolean forceDigits) {
        // Uses the default locale, so 1234.5 gives "1,234.50" in an English locale and "1.234,50"
        // in an Italian one. Rounding is half-even: 0.125 gives "0.12".
        NumberFormat format = NumberFormat.getNumberInstance();
        
        format.setMaximumFractionDigits( digits ) ;
        // Without forceDigits, trailing zeros are dropped: 2.5 with 2 digits gives "2.5", and 2.0
        // gives "2".
        format.setMinimumFractionDigits( forceDigits ? digits : 0 );

        return format.format(value);
    }

    
    /**
     * Tests if a string is empty (i.e. null or length() == 0)
     * @param s = string to test
     * @return true when the string provided is null or has zero length
     */
    public static boolean isEmpty(String s) {
        // Whitespace-only strings such as " " do not count as empty.
        return ( s == null || s.length() == 0 );
    }
}
