package tw.alrodor.mikelee.drbible.common;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.alrodor.mikelee.drbible.Global;

/**
 * Counts the uses of functions (e.g. "UseFunc.ShareVCard"). The counts are kept as one JSON
 * object in the user profile under "Medals".
 */
public class Medals {
    private static final String KEY = "Medals";
    private JSONObject records;

    public Medals(Context ctx) {
        try {
            records = new JSONObject(Global.userprof.getUserData(KEY, "{}"));
        } catch (JSONException e) {
            records = new JSONObject();
        }
    }

    public void addRecord(String key) {
        try {
            records.put(key, records.optInt(key) + 1);
        } catch (JSONException e) {
            return;
        }
        Global.userprof.saveUserData(KEY, records.toString());
    }

    /**
     * One line per recorded function with its count, e.g. "UseFunc.ShareVCard: 2".
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (sb.length() > 0) sb.append("\n");
            sb.append(key).append(": ").append(records.optInt(key));
        }
        return sb.toString();
    }
}
