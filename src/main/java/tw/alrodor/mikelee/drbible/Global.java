/*
 * Holds app-wide state in static fields. init builds the SQLite wrapper once, first copying an
 * older database file from external storage when none exists, and then the Bible, profile, user
 * data, style, medal, cache, web and router objects that other code reads through these fields.
 * Web service calls join their parameters with newlines, encrypt the result with MLDES and
 * hex-encode it into the URL, then fetch it asynchronously through WebData; user actions go to the
 * "/ua/" path, and login-type actions store the token that comes back. CheckImportStatusTask
 * compares local import_list and reading-plan versions with the server, updates rows and Status
 * counters, and posts or clears a notification. init must run first, since most members read
 * sqllib, userdata, usersetting or the web service URL that it sets.
 */
package tw.alrodor.mikelee.drbible;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.alrodor.mikelee.common.MLCacheManager;
import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.MLDES;
import tw.alrodor.mikelee.common.MLSQLLib;
import tw.alrodor.mikelee.common.UserData;
import tw.alrodor.mikelee.common.UserProfile;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.common.MLBible;
import tw.alrodor.mikelee.drbible.common.MLUIStyle;
import tw.alrodor.mikelee.drbible.common.MLUserSetting;
import tw.alrodor.mikelee.drbible.common.Medals;
import tw.alrodor.mikelee.drbible.common.UrlRouter;
import tw.alrodor.mikelee.drbible.menu.LibraryActivity;

/**
 * Application subclass whose onCreate stores the application context, so static helpers can run
 * without being passed one.
 */
public class Global extends Application {

    /**
     * Set by init and null until then, so vibrate does nothing before init has run.
     */
    private static Vibrator vibrator;
    public static MLCacheManager cache;
    /**
     * Set by init to the app's internal files directory, and also used as the root handed to
     * MLCacheManager.
     */
    public static String basePath = "";
    public static MLBible bb;
    public static MLSQLLib sqllib;
    public static UserProfile userprof;
    public static MLUIStyle userstyle;
    public static MLUserSetting usersetting;
    public static UserData userdata;
    public static UrlRouter urlRouter;
    public static interface OnDataChange {
        public void change(final String key, final Object value);
    }

    public class key {
        public final static String readchapLasttime = "ReadChap:LastTime";
        public final static String readchapContinuedays = "ReadChap:ContinueDays";
        public final static String readchapHisrecordcdays = "ReadChap:ContDaysHisRecord";
    }

    public static Medals medal;
    public static WebData webdata;

    public static Map<String, String[]> BPToday = new TreeMap<String, String[]>();
    /**
     * FIFO of pending error messages. ReportException(String) only adds to it, and each call of
     * the private ReportException(Context) removes and sends one entry.
     */
    static Queue<String> ReportMessageQueue = new LinkedList<String>();
    public static int appicon[] = {R.drawable.icon, R.mipmap.ic_holybible, R.drawable.icon1};
    /**
     * Set in onCreate; getAppContext returns null if called before the Application object is
     * created.
     */
    private static Context ctx = null;
    /**
     * getEncodeString and decodeString both build MLDES from this one value, so anything encoded
     * here can be decoded by the same app.
     */
    private static String DESKey = "YOUR_KEY";
    /**
     * Stays empty until init loads it from resources. While it is empty, GetUserActionURL returns
     * "" and the other web calls get paths with no base URL in front.
     */
    private static String bible_webservice_url = "";
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so keeping it in a static field
        // holds no activity in memory.
        ctx = getApplicationContext();
    }
    public static Context getAppContext() {
        return ctx;
    }
    /**
     * A null context changes nothing. The database part runs only while sqllib is null, and
     * usersetting is created only once, but every other object is rebuilt on each call.
     */
    public static void init(final Context ctx) {
        if(ctx==null) return;
        // This guard keeps one database handle across repeated calls. Any exception inside is only
        // logged and reported, and the code after the block still runs.
        if(sqllib==null) try {
            basePath = ctx.getFilesDir().getPath();

            sqllib = new MLSQLLib();
            sqllib.setOnSQLExceptionHandler(new MLSQLLib.SQLExceptionHandler() {
                @Override
                public void OnException(Exception e) {
                    // A SQLiteException with the text "not an error (code 0)" is ignored; any
                    // other exception is logged and reported.
                    if(e.getMessage().equals("android.database.sqlite.SQLiteException: not an error (code 0)")) {
                        return;
                    }
                    Log.e("SQLLib",e.getMessage());
                    ReportException(ctx,e);
                }
            });
            String db_name = ctx.getString(R.string.db_name);
            // getDatabasePath returns the full file path; taking its parent and adding the name
            // back gives the same file, plus the directory that sqllib needs.
            String db_dir = ctx.getDatabasePath(db_name).getParent() + "/";
            String db_path = db_dir + db_name;
            // Only when the app has no database file yet is a copy from the external "Dr.Bible"
            // folder tried; copyFile returns false and does nothing when that source is missing.
            if(! fileExist(db_path)) {
                //檢查是否有舊的DB檔
                String src_db_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dr.Bible/drbible.db";
                copyFile(src_db_path,db_path);
            }
            sqllib.setDBPath(db_dir);
            sqllib.setDBName( db_name);
            // If no database exists even after the copy attempt, one is created. Showing the
            // failure casts ctx to Activity, so any other context makes the cast throw into the
            // catch below.
            if (!sqllib.DBExist(db_name)) {
                //db not exist
                if(! sqllib.CreateDB(db_name)) {
                    ShowToast((Activity)ctx, "DB create fail.");
                }
            }
        } catch (Exception e) {
            Log.e("DrBible", "Error:" + e.getMessage());
            UserActionAsync("exception", "Global:[init]," + "Error:" + e.getMessage() + ",Trace:" + Log.getStackTraceString(e));
        }

        // Runs even when the block above threw, so these constructors can receive a sqllib that is
        // still null.
        userprof = new UserProfile(sqllib);
        bb = new MLBible(sqllib);
        bb.setInitVars(ctx);
        userdata = new UserData(ctx.getString(R.string.app_ws_key));
        userdata.loadUserDefaults(ctx);
        userstyle = new MLUIStyle(ctx);
        userstyle.setStyle(ctx);
        medal = new Medals(ctx);
        cache = new MLCacheManager(basePath);
        cache.CacheHouseKeep(30);
        webdata = new WebData();
        // WebData gets the cache directory, so web content is stored where CacheHouseKeep trims
        // it.
        webdata.cachePath = cache.GetCachePath();
        urlRouter = new UrlRouter();
        MLCommon.RefreshStatus(ctx);
        vibrator =  (Vibrator)ctx.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Read from resources only once; later calls keep the first value.
        if(bible_webservice_url.length()==0) {
            bible_webservice_url = ctx.getString(R.string.bible_webservice_url);
        }
        // The locale from UserLocale is applied only on the first init, when usersetting is
        // created.
        if(usersetting==null) {
            usersetting = new MLUserSetting();
            setLocale(ctx, usersetting.UserLocale);
        }
    }

    /**
     * Overwrites the live database file with the stream's bytes. It uses the context stored by
     * onCreate, and copyFile closes the stream.
     */
    public static boolean copyDB(InputStream is) {
        String db_name = ctx.getString(R.string.db_name);
        String db_dir = ctx.getDatabasePath(db_name).getParent() + "/";
        String db_path = db_dir + db_name;
        return copyFile(is,db_path);
    }

    /**
     * Copies the database into the public Downloads folder under the same file name, replacing any
     * file already there.
     */
    public static boolean backDB() {
        String db_name = ctx.getString(R.string.db_name);
        String db_dir = ctx.getDatabasePath(db_name).getParent() + "/";
        String db_path = db_dir + db_name;
        String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + db_name;
        return copyFile(db_path,savePath);
    }

    /**
     * Returns false when the source file does not exist or cannot be opened; errors are sent as an
     * "exception" user action.
     */
    private static boolean copyFile(String fromFile, String toFile) {
        try {
            if(!fileExist(fromFile)) return false;
            InputStream inputStream = new FileInputStream(fromFile);

            return copyFile(inputStream, toFile);
        }catch(Exception e) {
            UserActionAsync("exception", "Global:[copyFile_]," + "Error:" + e.getMessage() + ",Trace:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. The output file is created or truncated
     * first, and try-with-resources closes both streams even if a read or write throws. Returns
     * true only after the whole stream has been written.
     */
    private static boolean copyFile(InputStream is, String toFile) {
        try (is; OutputStream outputStream = new FileOutputStream(toFile)) {

            //transfer bytes from the inputStream to the outputStream
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            //Close the streams
            is.close();
            outputStream.close();
            return true;
        }catch(Exception e) {
            UserActionAsync("exception", "Global:[copyFile]," + "Error:" + e.getMessage() + ",Trace:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Sends the message as an "exception" user action, queues it, then passes one queued message
     * to Firebase.
     */
    public static void ReportException(Context context, Exception e) {
        ReportException(context, e.getMessage());
    }
    public static void ReportException(Context ctx, String msg) {
        UserActionAsync("exception", msg);
        ReportException(msg);
        // The private overload sends the oldest queued message, which can be one queued earlier by
        // ReportException(String) rather than msg.
        ReportException(ctx);
    }
    /**
     * Only queues the message; nothing is sent until a later ReportException(Context, ...) call
     * takes one entry off the queue.
     */
    public static void ReportException(String msg) {
        ReportMessageQueue.offer(msg);
    }
    public static void ReportException(Exception e) {
        ReportException(e.getMessage());
    }
    private static void ReportException(Context ctx) {
        if(ReportMessageQueue.isEmpty()) return;
        String msg = ReportMessageQueue.poll();
        // Falls back to the application context stored by onCreate.
        if(ctx==null) ctx = getAppContext();
        SendFirebaseLog(ctx,"DrBible", "ReportException", msg);
    }
    /**
     * Trimming applies to the joined text, so only leading space of the first parameter and
     * trailing space of the last are removed. For example, "a" and "b" are encrypted as "a\nb",
     * and the bytes of the encrypted string are then hex-encoded.
     */
    public static String getEncodeString(String ... params) throws Exception {
        String msg = TextUtils.join("\n",params).trim();
        MLDES des = new MLDES(DESKey);
        String enc = des.encrypt(msg);
        return des.bin2hex(enc.getBytes());
    }
    /**
     * Reverses getEncodeString: hex back to a string, then decrypt. It throws when the input is
     * not something MLDES can decrypt.
     */
    public static String decodeString(String strHex) throws Exception {
        MLDES des = new MLDES(DESKey);
        return des.decrypt(des.hex2str(strHex));
    }
    /**
     * Returns "" instead of throwing when encoding fails, which drops the base url as well.
     */
    public static String GetWSURL(String url, String ... params) {
        try {
            return url + getEncodeString(params);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Returns "" before init has loaded the base URL, or when encoding fails. The random numbers
     * at both ends make each URL different even when all other values repeat.
     */
    public static String GetUserActionURL(String action,String value) {
        if(bible_webservice_url.length()==0) return "";
        try {
            // random, account, app version, platform, device, action, token and value, encoded into one path segment
            String[] params = new String[]{Math.random()+"",userdata.AccountEMail, MLCommon.GetVersionName(), userdata.AccountPassword, "Android",
                    MLCommon.GetPlatformVersion(), MLCommon.GetDeviceName(), action, userdata.userToken, value, "", Math.random()+""};
            String paramstr = getEncodeString(params);
            return bible_webservice_url + "/ua/" + paramstr;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * For login, oauthlogin and usersyncfromserver, the default callback stores the response as
     * userToken and parses the part after the first "-" as AccountUid. For example, "abc-42-x"
     * splits into "abc", "42" and "x", giving AccountUid 42.
     */
    public static void UserActionAsync(final String Action, final String value) {
        final List<String> loginAction = Arrays.asList("login","oauthlogin","usersyncfromserver");
        UserActionAsync(Action, value, new WebData.OnLoadFinish() {
            @Override
            public void finish(String data) {
                if(loginAction.contains(Action)) {
                    try {
                        // The token is stored before parsing, so a non-numeric second part still
                        // keeps the new token and leaves AccountUid unchanged.
                        userdata.userToken = data;
                        String[] m = data.split("-");
                        if(m.length>1) {
                            userdata.AccountUid = Integer.parseInt(m[1]);
                        }
                    } catch (Exception e) {

                    }
                }
                Log.i("DrBible", "Global-UserActionAsync#Finish:[" + Action + "]-->" + data);
            }
        });
    }
    /**
     * The callback receives the raw response with no decoding.
     */
    public static void UserActionAsync(String Action, String value, WebData.OnLoadFinish onLoadFinish) {
        WebData wd = new WebData();
        String url = GetUserActionURL(Action,value);
        wd.GetURLContentAsync(url,onLoadFinish);
    }
    /**
     * When bDecodeString is true, the response is decrypted first; if decrypting throws, the raw
     * response is passed on instead.
     */
    public static void UserActionAsync(String Action, String value, final WebData.OnLoadFinish onLoadFinish,final boolean bDecodeString) {
        WebData wd = new WebData();
        String url = GetUserActionURL(Action,value);
        wd.GetURLContentAsync(url,new WebData.OnLoadFinish() {
            @Override
            public void finish(String data) {
                try {
                    if(bDecodeString) {
                        data = Global.decodeString(data);
                    }
                } catch(Exception e) {

                }
                onLoadFinish.finish(data);
            }
        });

    }

    /**
     * The path is added to the base URL as given, so callers must encode any parameters
     * themselves.
     */
    public static void GetWSResponseAsync(String path,WebData.OnLoadFinish onLoadFinish) {
        WebData wd = new WebData();
        String url = bible_webservice_url + path;
        wd.GetURLContentAsync(url, onLoadFinish);
    }

    /**
     * All parameters are encrypted into one path segment after path. Decoding the response follows
     * the same fallback as the user-action overload.
     */
    public static void GetWSParaAsync(String path,final boolean bReturnDecode,final WebData.OnLoadFinish onLoadFinish,String ... param) {
        WebData wd = new WebData();
        String baseUrl = bible_webservice_url + path;
        final String url = GetWSURL(baseUrl,param);
        wd.GetURLContentAsync(url,new WebData.OnLoadFinish() {
            @Override
            public void finish(String data) {
                try {
                    if(bReturnDecode) {
                        data = Global.decodeString(data);
                    }
                } catch(Exception e) {

                }
                onLoadFinish.finish(data);
            }
        });
    }

    /**
     * An AccountUid of zero or below means no account id is known yet, so the ACL is requested
     * with no callback.
     */
    public static void CheckLogin(Context ctx) {
        if(Global.userdata.AccountUid<=0) {
            Global.userdata.getUserACL(ctx, null);
        }
    }

    /**
     * Database work runs on the calling thread, and server replies arrive later in callbacks, so
     * onFinish can fire several times per run: "bf-data=0" or the import result, then "bp-data=0"
     * or "bp". Without Wi-Fi it reports "no wifi" and stops.
     */
    public static void CheckImportStatusTask(final Context ctx, final OnFinish onFinish) {
        if(MLCommon.isWiFiConnected(ctx)==false) {
            if(onFinish!=null) onFinish.finish("no wifi");
            return;
        }

        // Makes sure sqllib and the other state exist when this runs from a background task before
        // any activity has called init.
        Global.init(ctx);
        if(Global.sqllib==null) {
            if(onFinish!=null) onFinish.finish("sqllib==null");
            return;
        }
        ArrayList<String> idList = new ArrayList<String>();
        ArrayList<Map<String,String>> importList = Global.sqllib.ExecSQLRSMap("SELECT * FROM import_list");
        for (Map<String,String> m : importList) {
            String bfid = m.get("bfid");
            String filetype = m.get("filetype");
            String filekey = m.get("filekey");
            String updateurl = m.get("updateurl");
            // Rows with bfid "0" are sent by update URL, or by "filetype;filekey;langcode" when
            // that URL is empty, for example "BN;k1;en". Rows with an empty bfid are skipped.
            if(bfid.equals("0")) {
                if(updateurl.length()>0) {
                    idList.add(updateurl);
                } else {
                    idList.add(filetype + ";" + filekey + ";" + m.get("langcode"));
                }
            } else if(bfid.length()>0) {
                idList.add(bfid);
            }
        }
        String bf_idlist = TextUtils.join(",", idList);
        // The id list is reported even when it is empty.
        UserActionAsync("bf-update", bf_idlist);
        // With no ids, onFinish gets "bf-data=0" but the method continues to the plan check; the
        // server request below is skipped because idList is empty.
        if(bf_idlist.length()==0) {
            if(onFinish!=null) onFinish.finish("bf-data=0");
        }
        if(idList.size()>0) {
            String[] param = idList.toArray(new String[idList.size()]);
            // GetWSURL is given only the path, so this is a relative path with "/1" added;
            // GetWSResponseAsync then puts the base URL in front.
            String url = Global.GetWSURL("/bflist/", param)+"/1";
            Global.GetWSResponseAsync(url, new WebData.OnLoadFinish() {
                @Override
                public void finish(String data) {
                    if(data.isEmpty()) {
                        if(onFinish!=null) onFinish.finish("result isEmpty");
                        return;
                    }
                    try {
                        JSONArray jary = new JSONArray(data);
                        for(int i=0;i<jary.length();i++) {
                            JSONObject jobj = jary.getJSONObject(i);
                            String id = jobj.getString("id");
                            // Entries whose id is not numeric are skipped, because the id is
                            // placed into the SQL without quotes.
                            if(!Global.isNumeric(id)) continue;
                            String title = jobj.getString("title");
                            String type = jobj.getString("type");
                            String key = jobj.getString("key");
                            String langcode = jobj.getString("langcode");
                            String sv = jobj.getString("version");
                            String url = jobj.getString("url");
                            // The SET clause always has bfid and adds the other fields only when
                            // the server sent a non-empty value. For example, title "X" with an
                            // empty type gives "bfid=7,title='X'".
                            String updsql = "bfid=" + id + Global.getUpdateStr("title", title);
                            updsql += Global.getUpdateStr("filetype",type) + Global.getUpdateStr("filekey",key);
                            updsql += Global.getUpdateStr("serversv",sv) + Global.getUpdateStr("updateurl",url);
                            // A local row is matched by bfid, then by update URL, then by type,
                            // key and langcode together. The first match is updated, and a server
                            // entry that matches nothing is ignored, with no insert.
                            String ckid = Global.sqllib.ExecSQLScalar("SELECT bfid FROM import_list WHERE bfid=" + id);
                            if(ckid.length()>0) {
                                Global.sqllib.ExecSQL("UPDATE import_list SET " + updsql + " WHERE bfid=" + id);
                            } else {
                                ckid = Global.sqllib.ExecSQLScalar("SELECT updateurl FROM import_list WHERE updateurl='" + sqlEscape(url) + "'");
                                if(ckid.length()>0) {
                                    Global.sqllib.ExecSQL("UPDATE import_list SET " + updsql + " WHERE updateurl='" + sqlEscape(url) + "'");
                                } else {
                                    ckid = Global.sqllib.ExecSQLScalar("SELECT filekey FROM import_list WHERE filetype='" + sqlEscape(type) + "' AND filekey='" + sqlEscape(key) + "' AND langcode='" + sqlEscape(langcode) + "'");
                                    if (ckid.length() > 0) {
                                        Global.sqllib.ExecSQL("UPDATE import_list SET " + updsql + " WHERE filetype='" + sqlEscape(type) + "' AND filekey='" + sqlEscape(key) + "' AND langcode='" + sqlEscape(langcode) + "'");
                                    }
                                }
                            }
                        }
                        // Versions compare by value (10 is newer than 9); equal values compare as text.
                        int fileToUpdate = Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM import_list WHERE (CAST(serialversion AS REAL)<CAST(serversv AS REAL) OR (CAST(serialversion AS REAL)=CAST(serversv AS REAL) AND serialversion<serversv)) AND status=1");
                        Global.usersetting.Status.put("Library", fileToUpdate);
                        // A count of zero clears the import notification; otherwise the
                        // notification opens LibraryActivity with the title as its
                        // NotificationMessage extra.
                        if(fileToUpdate<=0) {
                            Global.SetNotificationOff(ctx, Global.notifyid_import);
                        } else {
                            String title = ctx.getString(R.string.msg_notify_filetoupdate);
                            String msg = ctx.getString(R.string.msg_notify_updatecontent) + fileToUpdate;
                            Global.SendNotification(ctx, Global.notifyid_import, title, title, msg, LibraryActivity.class, title);
                        }
                        if(onFinish!=null) onFinish.finish("importstatus");
                    } catch (Exception e) {
                        Global.ReportException(ctx,e);
                        e.printStackTrace();
                        if(onFinish!=null) onFinish.finish("result error");
                    }
                }
            });
        }
        //check bible plan version
        // 計畫檔版本更新判斷(計畫檔類型為 version，且 version < server-version 時)
        ArrayList<Map<String,String>> readplanlist = Global.sqllib.ExecSQLRSMap("SELECT * FROM bible_planattrib WHERE attrib='version'");
        if(readplanlist.size()>0) {
            idList.clear();
            for (Map<String,String> m : readplanlist) {
                idList.add(m.get("pid"));
            }
            bf_idlist = TextUtils.join(",",idList);
            UserActionAsync("bp-update",bf_idlist);
            // This list has at least one row, so the joined text is empty only when every pid is
            // empty; in that case onFinish gets "bp-data=0" and the method returns.
            if(bf_idlist.length()==0) {
                if(onFinish!=null) onFinish.finish("bp-data=0");
                return;
            }
            // The reply is read as a JSON object whose keys are plan ids and whose values are
            // server version strings.
            Global.GetWSResponseAsync("/bp/20/" + bf_idlist, new WebData.OnLoadFinish() {
                @Override
                public void finish(String data) {
                    if(data.length()>0) {
                        try {
                            JSONObject jobj = new JSONObject(data);
                            Iterator<String> i = jobj.keys();
                            int planToUpdate = 0;
                            while(i.hasNext()) {
                                String planid = i.next();
                                try {
                                    String server_bpv = jobj.getString(planid);
                                    // The server version is stored for every plan before the
                                    // comparison, whether or not it turns out newer.
                                    Global.bb.SetPlanAttr(planid,"server-version", server_bpv);
                                    String bpv = Global.bb.GetPlanAttr(planid,"version","");
                                    // Plain string comparison, so a local "1.2" against a server
                                    // "1.3" counts as one plan to update.
                                    if(bpv.compareTo(server_bpv)<0) {
                                        planToUpdate++;
                                    }
                                } catch (JSONException jex) {
                                    Global.ReportException(ctx,jex);
                                }
                            }
                            // The count is stored even when it is zero; invalid JSON leaves the
                            // earlier Status value in place.
                            Global.usersetting.Status.put("BPUpdate", planToUpdate);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Called even when the reply is empty, so callers always get a final "bp"
                    // here.
                    if(onFinish!=null) onFinish.finish("bp");
                }
            });
        }
    }

    /**
     * Runs CheckImportStatusTask on an AsyncTask worker thread so its queries stay off the
     * caller's thread; onFinish may therefore be called off the main thread, as the "no wifi" case
     * is.
     */
    public static void checkImportStatus(Context ctx, final OnFinish onFinish) {
        class CheckImportTask extends AsyncTask<Context,Void,Void> {
            private OnFinish onFinish;

            public CheckImportTask(OnFinish onFinish) {
                this.onFinish = onFinish;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Context... contexts) {
                CheckImportStatusTask(contexts[0],onFinish);
                return null;
            }

            protected void onPostExecute() {
            }

        }
        new CheckImportTask(onFinish).execute(ctx);
    }


    /**
     * Returns "" for an empty value, leaving the field out of the SET clause; otherwise it returns
     * ",field='escaped'". For example, ("title","Ann's") gives ",title='Ann''s'".
     */
    private static String getUpdateStr(String field, String value) {
        if(value.length()>0) return "," + field + "='" + sqlEscape(value) + "'";
        return "";
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String sqlEscape(String value) {
        return value.replace("'", "''");
    }

    /**
     * Logs a SELECT_CONTENT event with id and name, and puts category under the key "message".
     */
    public static void SendFirebaseLog(Context context,String id, String name, String category) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString("message", category);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Sends the same values to the web service, with name as the action and category as the value,
     * and to Firebase.
     */
    public static void SendUserLog(Context context, String id, String name, String category) {
        Global.UserActionAsync(name, category);
        SendFirebaseLog(context, id, name, category);
    }
    /**
     * With request code 0 and FLAG_CANCEL_CURRENT, each new notification cancels the earlier
     * pending intent, so only the newest NotificationMessage extra is delivered. Posting again
     * with the same id replaces the shown notification.
     */
    public static void SendNotification(Context context,int id,String ticker,String title,String text,Class<?> classForDisplay,String msgForDisplay) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, classForDisplay);
        intent.putExtra("NotificationMessage",msgForDisplay);
        Log.i("DrBible","Global-SendNotification:" + msgForDisplay);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pi)
                .build();
        nm.notify(id,notification);
    }
    /**
     * SendNotification and SetNotificationOff use these ids, so clearing with an id removes the
     * notification posted under it.
     */
    public static int notifyid_import = 1;
    public static int notifyid_bibleplan = 2;
    public static void SetNotificationOff(Context ctx,int NotifyId) {
        NotificationManager nm = (NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NotifyId);
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss"; its first ten characters are the date, which is what
     * Expired compares against.
     */
    public static String Now() {
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return sdFormat.format(date);
    }

    /**
     * Zero-padded "yyyy-MM-dd" strings sort in date order, so a date counts as expired only when
     * it is strictly before today; today itself is not expired.
     */
    public static boolean Expired(String date) {
        return date.compareTo(Now().substring(0, 10)) < 0;
    }

    public interface OnFinish {
        void finish(String action);
    }

    /**
     * Accepts an optional sign, digits and an optional decimal point, but it must end in a digit:
     * "-3", "+.5" and "1.25" match, while "1." and "" do not.
     */
    public static boolean isNumeric(String s) {
        return s.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Non-lenient parsing rejects out-of-range fields such as month 13. DateFormat.parse(String)
     * needs only a valid prefix, so trailing text after a valid date is still accepted.
     */
    public static boolean isDate(String inDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(inDate);
        } catch (Exception pe) {
            return false;
        }
        return true;
    }

    /**
     * Writes the bitmap as a PNG with a time-stamped name into the app's external pictures folder,
     * then returns a content Uri from the package name + ".fileprovider" authority. PNG is
     * lossless, so the quality value has no effect. Returns null on any failure.
     */
    public static Uri GetShareFileUri(Context ctx, Bitmap img) {
        Uri uri = null;
        try {
            File file = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "drbible_temp_share_image_"+ System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            FileOutputStream outStream = new FileOutputStream(file);
            img.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.close();

            uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            ReportException(e);
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Deletes every file in the external pictures folder that DaysBeforeFilter selects for the
     * given days, not only share images. It needs both init (for cache) and onCreate (for the
     * context).
     */
    public static void ShareFileHouseKeep(int days) {
        String dirPath = getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File dir = new File(dirPath);
        File[] files = dir.listFiles(cache.new DaysBeforeFilter(days));
        if(files==null) return;
        for(File f : files) {
            if(f.exists()) f.delete();
        }
    }

    /**
     * The snackbar is attached to the activity's content view; a failure is reported rather than
     * thrown.
     */
    public static void ShowToast(Activity act,String message,int duration) {
        try {
            Snackbar.make(act.findViewById(android.R.id.content), message, duration).show();
        } catch(Exception e) {
            ReportException(act.getApplicationContext(), e.getMessage());
        }
    }

    public static void ShowToast(Activity act,String message) {
        ShowToast(act,message,Snackbar.LENGTH_LONG);
    }

    public static void ShowToast(Activity act,int resId) {
        ShowToast(act,act.getString(resId));
    }

    public static void ShowToast(Activity act,int resId,int duration) {
        ShowToast(act,act.getString(resId),duration);
    }

    /**
     * "tw" uses the app's own string. Other codes go through Locale, named in the current default
     * locale, and the zh-hant and zh-hans prefixes are mapped to the matching Chinese locales, so
     * "zh-hant-tw" shows Traditional Chinese.
     */
    public static String LangDisplay(Context context, String langCode) {
        try {
            if (langCode.equals("tw") == true) {
                return context.getString(R.string.langcode_tw);
            }
        } catch (Exception ex) { }
        Locale lc = new Locale(langCode);
        if (langCode.startsWith("zh-hant")) lc = Locale.TRADITIONAL_CHINESE;
        if (langCode.startsWith("zh-hans")) lc = Locale.SIMPLIFIED_CHINESE;
        return lc.getDisplayLanguage();
    }

    public static String GetNextBNColor() {
        return GetNextBNColor(0);
    }

    /**
     * Moves through palette indices from index until it finds a color not used by an active BN
     * row, recursing once for each taken color. For example, if indices 0 and 1 are in use, it
     * returns BNColor(2).
     */
    public static String GetNextBNColor(int index) {
        String color = Global.userstyle.BNColor(index);
        String s = Global.sqllib.ExecSQLScalar("SELECT 1 FROM import_list WHERE filetype='BN' AND status>0 AND color='" + color + "'");
        if (s.length() > 0) {
            color = GetNextBNColor(index + 1);
        }
        return color;
    }

    /**
     * Changes the configuration of this context's resources in place, so resources loaded
     * afterwards use the new locale.
     */
    public static void setLocale(Context c, Locale locale) {
        Configuration config = c.getResources().getConfiguration();
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        config.locale = locale;
        c.getResources().updateConfiguration(config,dm);
    }

    public static boolean fileExist(
            String fname){
        File file = new File(fname);
        return file.exists();
    }
    /**
     * The screen stays on while this activity's window is shown, until KeepAwakeOff clears the
     * flag.
     */
    public static void KeepAwakeOn(Activity act) {
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void KeepAwakeOff(Activity act) {
        act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Vibrates for duration milliseconds, only when VibrateWhenTouch is on; it does nothing before
     * init has set vibrator.
     */
    public static void vibrate(int duration) {
        if(vibrator==null) return;
        try {
            if(usersetting.VibrateWhenTouch) vibrator.vibrate(duration);
        } catch (Exception e) {
            Log.e("DrBible", "Error:" + e.getMessage());
            UserActionAsync("exception", "Global:[vibrate]," + "Error:" + e.getMessage() + ",Trace:" + Log.getStackTraceString(e));
        }
    }

    public static void vibrate() {
        vibrate(50);
    }
}
