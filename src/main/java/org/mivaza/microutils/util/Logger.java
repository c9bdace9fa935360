package org.mivaza.microutils.util;

import android.util.Log;

/**
 * Only error() writes to the log. debug() and info() discard their arguments, but callers still
 * build them.
 */
public final class Logger {

    /**
     * Logs the arguments, separated by spaces, as an error
     * @param args the values to log
     */
    public static void error(Object... args) {
        // All errors share the tag "ulog_generic".
        Log.e("ulog_generic",joinArgs(args));
    }

    /**
     * Arguments are joined with single spaces, and a null argument is written as "null": ("a", 1)
     * gives "a 1". trim() removes the trailing space and any outer whitespace of the first and
     * last argument.
     */
    private static String joinArgs(Object... args) {
        StringBuilder b = new StringBuilder();
        for (Object obj : args) {
            b.append(obj);
            b.append(" ");
        }
        return b.toString().trim();
    }

    /**
     * Debug output; produces no output
     * @param args the values to log
     */
    public static void debug(Object... args) {
    }

    /**
     * Info output; produces no output
     * @param args the values to log
     */
    public static void info(Object... args) {
    }
}
