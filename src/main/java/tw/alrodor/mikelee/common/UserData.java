/*
 * Holds the signed-in account's state in public fields and saves only the e-mail and uid to the
 * default shared preferences. It refreshes the uid, token and access table from a remote
 * "login-acl" action. loadUserDefaults and saveUserDefaults read and write the same two keys, and
 * getUserACL calls saveUserDefaults after a reply it could parse. The private access table is
 * filled only by getUserACL, read by hasAccess and emptied by the reset methods.
 */
package tw.alrodor.mikelee.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.alrodor.mikelee.drbible.Global;

public class UserData {
    public static final String KEY_TEXT_ACCOUNT_EMAIL = "account_email";
    public static final String KEY_INT_ACCOUNT_UID = "account_uid";

    /**
     * userToken starts empty; resetUserToken sets it to "Guest", and getUserACL sets it to the
     * server's token.
     */
    public String userToken = "", AccountEMail = "";
    public String AccountPassword = "";
    public String AccountName = "";
    public String AccountOAuth = "Android";
    public String AccountOAuthId="";
    /**
     * -1 means no known account; it is the stored default on load and the value after a reset.
     */
    public long AccountUid=-1;
    public int ReadChapDays=-1;
    public Bitmap AccountUserPhoto;
    private String ws_key;

    /**
     * Maps permission names to levels; a missing key counts as no access.
     */
    private Map<String, Integer> AccountACL = new HashMap<>();

    public UserData(String key) {
        ws_key = key;
    }

    public void loadUserDefaults(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            AccountEMail = settings.getString(KEY_TEXT_ACCOUNT_EMAIL, "");
            if (!MLCommon.isValidEMail(AccountEMail))
                AccountEMail = AccountEMail.split(" ")[0];
            AccountUid = settings.getLong(KEY_INT_ACCOUNT_UID,-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only keys present in the bundle overwrite fields; a photo that BitmapFactory cannot decode
     * sets AccountUserPhoto to null.
     */
    public void updateByProfile(Bundle bundle)
    {
        if (bundle.containsKey("display_name"))
            AccountName=bundle.getString("display_name");
        if (bundle.containsKey("photo")) {
            byte[] photo=bundle.getByteArray("photo");
            AccountUserPhoto= BitmapFactory.decodeByteArray(photo, 0, photo.length);
        }
    }

    /**
     * Writes only the e-mail and uid, so the token, name and access table do not survive a
     * restart; apply() writes in the background.
     */
    public void saveUserDefaults(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(KEY_TEXT_ACCOUNT_EMAIL, AccountEMail);
        editor.putLong(KEY_INT_ACCOUNT_UID,AccountUid);
        editor.apply();
    }

    public void getUserACL(final Context ctx, final OnFinish onFinish) {
        String query_str = ws_key + "," + AccountEMail;

        // When offline, no request is made and onFinish is never called.
        if (MLCommon.isNetworkConnected(ctx)) {
            Global.UserActionAsync("login-acl", query_str, new WebData.OnLoadFinish() {
                @Override
                public void finish(String content) {
                    // An empty reply skips parsing, and the caller gets the current AccountUid.
                    if (content.length() > 0) {
                        try {
                            JSONObject result = new JSONObject(content);
                            int uid = Integer.parseInt(result.getString("uid"));
                            // A uid of -1 is passed to onFinish and leaves all state unchanged.
                            if (uid==-1) {
                                if (onFinish!=null) onFinish.finish(uid);
                                return;
                            }
                            AccountUid = uid;
                            userToken = result.getString("token");
                            Object acl_obj = result.get("acl");

                            if (acl_obj instanceof JSONArray) {
                            }
                            if (acl_obj instanceof JSONObject) {
                                JSONObject acl = (JSONObject) acl_obj;
                                // The old table is cleared first, so afterwards it holds only the
                                // entries from this reply.
                                AccountACL.clear();
                                Iterator<String> iter = acl.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    AccountACL.put(key, acl.getInt(key));
                                }
                            }

                            // Reached only if every parse above succeeded; an exception skips the
                            // save, but the callback still reports AccountUid, which may already
                            // hold the new uid.
                            saveUserDefaults(ctx);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (onFinish!=null) onFinish.finish(AccountUid);
                }
            });
        }
    }

    /**
     * Keeps AccountEMail, so a later getUserACL asks about the same account.
     */
    public void resetUserToken() {
        userToken = "Guest";
        AccountACL.clear();
        AccountUid=-1;
    }

    public void resetUser() {
        resetUserToken();
        AccountEMail = "";
        // OAuth is cleared to empty, not restored to its initial "Android".
        AccountOAuth = "";
    }

    /**
     * True only for a key that is present with a level above 0; a level of 0 or below denies
     * access.
     */
    public boolean hasAccess(String key) {
        return (AccountACL.containsKey(key) && AccountACL.get(key) > 0);
    }

    public interface OnFinish {
        void finish(long uid);
    }
}
