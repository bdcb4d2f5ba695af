package com.lanritix.audiostreaming.downloadManager.utils.helper;

public class SqlString {
    /**
     * Wraps the number in single quotes, e.g. 42 becomes '42'.
     */
    public static String Int(int val) {
        return "'" + val + "'";
    }
    public static String String(String val) {
        // Single quotes are doubled so the value cannot end the SQL literal early; null is SQL NULL
        return val == null ? "NULL" : "'" + val.replace("'", "''") + "'";
    }
}
