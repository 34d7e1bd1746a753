/*
 * Debug helpers: LOG writes an object's text to the debug log, tagged with its class; getString
 * looks up an id in a static map and returns an empty string when the map is null or has no entry
 * for that id.
 */
package com.velrorix.odigo.tools;

import android.util.Log;

import java.util.HashMap;

public class Debug {

    /**
     * Calls getClass and toString on o, so o must not be null.
     */
    public static void LOG(Object o) {
        Log.d("log: " + o.getClass().toString(), o.toString());
    }

    static HashMap<Integer,String> strings;

    public static void saveString(int id, String string) {
        saveString(id, string, null);
    }

    public static void saveString(int id, String string, String file) {
    }

    public static String getString(int id) {
        if (strings == null) {
            return "";
        }
        String s = strings.get(id);
        if (s == null)
            s = "";
        return s;
    }

    public static void BR() {
    }
}
