/*
 * Stores string settings as key/data rows in a user_profile table through the given MLSQLLib.
 * Typed wrappers convert ints and booleans to and from text. Each save replaces any earlier row
 * for its key, and the readers that take a default fall back to it when the stored text is empty.
 */
package tw.alrodor.mikelee.common;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {

    private MLSQLLib sqllib;

    public UserProfile(MLSQLLib sqllib) {
        this.sqllib = sqllib;
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Has no fallback; the public overload treats an empty result as a missing key.
     */
    String getUserData(String key) {
        return sqllib.ExecSQLScalar("SELECT data FROM user_profile WHERE key='" + escape(key) + "'");
    }

    public String getUserData(String key, String default_val) {
        String data = getUserData(key);
        if (!data.equals("")) {
            return data;
        } else
            return default_val;
    }

    public void saveUserData(String key, String data) {
        // Deleting before inserting keeps at most one row per key.
        sqllib.ExecSQL("DELETE FROM user_profile WHERE key='" + escape(key) + "'");
        sqllib.ExecSQL("INSERT INTO user_profile (key ,data) VALUES ('" + escape(key) + "','" + escape(data) + "')");
    }

    /**
     * Throws NumberFormatException for empty or non-numeric text.
     */
    Integer getUserDataInt(String key) {
        String data = getUserData(key);
        return Integer.parseInt(data);
    }

    public Integer getUserDataInt(String key, Integer default_val) {
        try {
            String data = getUserData(key);
            if (!data.equals("")) {
                return Integer.parseInt(data);
            } else
                return default_val;
        } catch (Exception e) {
            // Any exception, e.g. stored text "abc" or the text "null" saved from a null Integer,
            // returns default_val.
            return default_val;
        }
    }

    public void saveUserData(String key, Integer data) {
        // A null Integer is stored as the text "null".
        saveUserData(key, "" + data);
    }

    boolean getUserDataBool(String key) {
        String data = getUserData(key);
        // Only "1" is true; "0", "true" and any other text read as false.
        return data.equals("1");
    }

    public boolean getUserDataBool(String key, Boolean default_val) {
        String data = getUserData(key);
        if (!data.equals("")) {
            return data.equals("1");
        } else
            return default_val;
    }

    public void saveUserData(String key, Boolean data) {
        // Stored as "1" or "0" to match what the readers test for.
        saveUserData(key, data ? "1" : "0");
    }

    Map<String, String> getAllUserData() {
        Map<String, String> map = new HashMap<>();
        String[] array = sqllib.ExecSQLRSString("SELECT key,data FROM user_profile").toArray(new String[0]);
        for (String item : array) {
            // Each row arrives as "key,data"; a later row with the same key overwrites the earlier
            // one. The limit keeps commas inside data and an empty data.
            String[] kv = item.split(",", 2);
            map.put(kv[0], kv[1]);
        }
        return map;
    }

}
