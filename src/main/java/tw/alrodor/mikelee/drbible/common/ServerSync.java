package tw.alrodor.mikelee.drbible.common;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.bibleplan.MLBiblePlan;

/**
 * Syncs the account's finished readings, plans and study data with the web service through user
 * actions: "bpsync-get" / "bpsync-put" (finished readings as "pid|serial|finishtime"),
 * "bpsync-plans" (the account's plans as a JSON array of plan objects), "udsync-get" (JSON rows
 * [udsid,class,bsn,book,chapter,data,data1,data2,datatime] from a datatime on) and "udsync-put"
 * (one row [class,bsn,book,chapter,data,data1,data2,datatime], answered with its udsid). Replies
 * arrive on the main thread, where the listeners are called.
 */
public class ServerSync {
    public interface OnSyncFinish {
        void finish();
    }

    // null when the account and the network allow a sync
    private String getNoSyncReason(Context ctx) {
        if (Global.userdata.AccountUid <= 0 || Global.userdata.AccountEMail.isEmpty())
            return "no account";
        if (!MLCommon.isNetworkConnected(ctx))
            return "no network";
        return null;
    }

    /**
     * Sends the finished readings not yet synced and marks each one the server kept as synced,
     * then applies the readings the server has as finished; without an account or network
     * nothing runs and onSyncFinish is not called.
     */
    public void SyncBiblePlanSchedule(Context ctx, final OnSyncFinish onSyncFinish) {
        if (getNoSyncReason(ctx) != null)
            return;
        // psid,pid,serial,finishtime
        ArrayList<String[]> rows = Global.bb.GetUnsyncBiblePlanSchedule();
        final int[] left = {rows.size()};
        if (left[0] == 0)
            getBiblePlanSchedule(onSyncFinish);
        for (final String[] row : rows) {
            Global.UserActionAsync("bpsync-put", row[1] + "|" + row[2] + "|" + row[3], new WebData.OnLoadFinish() {
                @Override
                public void finish(String reply) {
                    if (reply.equals("1"))
                        Global.bb.SetBiblePlanScheduleSyncTime(row[0], Global.Now());
                    if (--left[0] == 0)
                        getBiblePlanSchedule(onSyncFinish);
                }
            });
        }
    }

    private void getBiblePlanSchedule(final OnSyncFinish onSyncFinish) {
        Global.UserActionAsync("bpsync-get", "", new WebData.OnLoadFinish() {
            @Override
            public void finish(String result) {
                for (String s : result.split(";"))
                    if (s.split("\\|").length == 3)
                        Global.bb.SetBiblePlanScheduleFinish(s);
                onSyncFinish.finish();
            }
        });
    }

    /**
     * Imports the account's plans that are not stored yet, one after another; ends with "done"
     * "SyncBiblePlan", or only with "reason" when no sync can run.
     */
    public void SyncBiblePlan(final Context ctx, final Global.OnDataChange onDataChange) {
        String reason = getNoSyncReason(ctx);
        if (reason != null) {
            onDataChange.change("reason", reason);
            return;
        }
        Global.UserActionAsync("bpsync-plans", "", new WebData.OnLoadFinish() {
            @Override
            public void finish(String result) {
                try {
                    importPlans(ctx, new JSONArray(result), 0, onDataChange);
                } catch (JSONException e) {
                    onDataChange.change("reason", "bad reply: " + result);
                    onDataChange.change("done", "SyncBiblePlan");
                }
            }
        });
    }

    private void importPlans(final Context ctx, final JSONArray plans, int i, final Global.OnDataChange onDataChange) {
        for (; i < plans.length(); i++) {
            final MLBiblePlan bp;
            try {
                bp = new MLBiblePlan(plans.getJSONObject(i));
            } catch (JSONException e) {
                onDataChange.change("reason", "bad plan: " + e.getMessage());
                continue;
            }
            onDataChange.change("title", bp.Title);
            if (Global.bb.PlanExist(bp.pid))
                continue;
            final int next = i + 1;
            // ImportBiblePlan passes its own events on and ends with "done" carrying the pid.
            bp.ImportBiblePlan(ctx, Global.sqllib, new Global.OnDataChange() {
                @Override
                public void change(String key, Object value) {
                    onDataChange.change(key, value);
                    if (key.equals("done") && bp.pid.equals(value))
                        importPlans(ctx, plans, next, onDataChange);
                }
            });
            return;
        }
        onDataChange.change("done", "SyncBiblePlan");
    }

    /**
     * Brings the account's rows from the server that are newer than the last local one (skipping
     * rows whose udsid is stored already), then sends the local rows the server does not have
     * (udsid -1) and stores the udsid it gives them; ends with "done" "SyncUserData", or only
     * with "reason" when no sync can run.
     */
    public void SyncUserData(final Context ctx, final Global.OnDataChange onDataChange) {
        String reason = getNoSyncReason(ctx);
        if (reason != null) {
            onDataChange.change("reason", reason);
            return;
        }
        Global.UserActionAsync("udsync-get", Global.bb.GetUserStudyData_LastDataTime(), new WebData.OnLoadFinish() {
            @Override
            public void finish(String result) {
                SQLiteDatabase db = openDB(ctx);
                try {
                    JSONArray rows = new JSONArray(result);
                    onDataChange.change("max", rows.length());
                    for (int i = 0; i < rows.length(); i++) {
                        JSONArray r = rows.getJSONArray(i);
                        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM user_studydata WHERE udsid=?", new String[]{r.getString(0)}) == 0)
                            Global.bb.SetUserStudyData(new String[]{r.getString(0), "" + Global.userdata.AccountUid, r.getString(1), r.getString(2),
                                    r.getString(3), r.getString(4), r.getString(5), r.getString(6), r.getString(7), r.getString(8)});
                        onDataChange.change("progress", i + 1);
                    }
                } catch (JSONException e) {
                    onDataChange.change("reason", "bad reply: " + result);
                } finally {
                    db.close();
                }
                putUserData(ctx, onDataChange);
            }
        });
    }

    private void putUserData(final Context ctx, final Global.OnDataChange onDataChange) {
        final ArrayList<String[]> rows = new ArrayList<>();
        SQLiteDatabase db = openDB(ctx);
        Cursor c = db.rawQuery("SELECT usid,class,bsn,book,chapter,data,data1,data2,datatime FROM user_studydata WHERE uid=? AND udsid=-1 AND status=1 AND class IN (0,1,2)",
                new String[]{"" + Global.userdata.AccountUid});
        while (c.moveToNext()) {
            String[] row = new String[9];
            for (int i = 0; i < 9; i++)
                row[i] = c.getString(i);
            rows.add(row);
        }
        c.close();
        db.close();
        onDataChange.change("max", rows.size());
        if (rows.size() == 0)
            onDataChange.change("done", "SyncUserData");
        final int[] n = {0};
        for (final String[] row : rows) {
            JSONArray ja = new JSONArray();
            for (int i = 1; i < 9; i++)
                ja.put(row[i]);
            Global.UserActionAsync("udsync-put", ja.toString(), new WebData.OnLoadFinish() {
                @Override
                public void finish(String udsid) {
                    if (Global.isNumeric(udsid)) {
                        SQLiteDatabase db = openDB(ctx);
                        db.execSQL("UPDATE user_studydata SET udsid=? WHERE usid=?", new Object[]{udsid, row[0]});
                        db.close();
                    }
                    onDataChange.change("progress", ++n[0]);
                    if (n[0] == rows.size())
                        onDataChange.change("done", "SyncUserData");
                }
            });
        }
    }

    // the app's database (as Global.init names it), for statements with bound values
    private SQLiteDatabase openDB(Context ctx) {
        return SQLiteDatabase.openDatabase(ctx.getDatabasePath(ctx.getString(R.string.db_name)).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
