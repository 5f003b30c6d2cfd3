/*
 * Holds one Bible reading plan and moves it between service JSON, a local database row array, and
 * the SQLite tables bible_plan, bible_planattrib, bible_planschedule and bible_planschedule_bls.
 * Schedule maps each serial to a "bls|dayrange|title" string, and Attrib holds name/value
 * attributes, some mirrored into fields such as authorid, bossid and EndTime. ImportBiblePlan
 * fetches a plan and merges it with AddData; if it is not yet stored, NewPlan writes it and
 * ResetPlanScheduleBLS expands each schedule entry into per-verse, per-day-range rows. UpdatePlan
 * merges a newer JSON copy into the stored schedule, and DeletePlan removes the pid's rows from
 * all four tables.
 */
package tw.alrodor.mikelee.drbible.bibleplan;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.alrodor.mikelee.common.MLLoadingDialog;
import tw.alrodor.mikelee.common.MLSQLLib;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;

public class MLBiblePlan {
    public String pid;
    public String Title;
    public String Description;
    public String SubTime;
    public String EndTime;
    /**
     * Schedule count sent as "c", used by getScheduleCount when no schedule entries were loaded.
     */
    private int schCount = 0;
    private int lastSerial = -1;
    public String puid;
    public String RefPlan;
    public String fpid;
    public String subid;
    public String authorid;
    public String bossid;
    public String Version;
    public boolean isLocal = false;
    public Map<String, String> Attrib = new HashMap<>();
    /**
     * Sorted by serial; each value is "bls|dayrange|title".
     */
    public TreeMap<Integer, String> Schedule = new TreeMap<>();

    //for local plan
    public MLBiblePlan(String[] line) {
        pid = line[0];
        Title = line[1];
        Description = line[2];
        // Only the part before the first space is kept, so a timestamp keeps just its date.
        SubTime = line[3].split(" ")[0];
        // A fifth column, when present, is taken as bossid.
        if(line.length>4)
            bossid = line[4];
        isLocal = true;
    }

    //for download plan
    MLBiblePlan(String content) throws JSONException {
        AddData(new JSONObject(content));
    }
    public MLBiblePlan(JSONObject jObj) throws JSONException {
        AddData(jObj);
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // renders a numeric id as an SQL integer literal
    private static String sqlInteger(String value) {
        // Non-numeric input throws NumberFormatException, so every id built into SQL here must be
        // numeric; " 42 " becomes 42.
        return value == null ? "NULL" : String.valueOf(Long.parseLong(value.trim()));
    }

    /**
     * Returns defvalue when the key is missing or getString fails, so callers pass the current
     * field to keep it.
     */
    private String getValue(JSONObject jObj, String col, String defvalue) throws JSONException {
        try {
            return jObj.has(col) ? jObj.getString(col) : defvalue;
        } catch (Exception ex) {
            return defvalue;
        }
    }
    /**
     * The value is read as a string and parsed, so "12" and 12 both give 12, while a non-numeric
     * value gives defvalue.
     */
    private int getValue(JSONObject jObj, String col, int defvalue) throws JSONException {
        try {
            return jObj.has(col) ? Integer.parseInt(jObj.getString(col)) : defvalue;
        } catch (Exception ex) {
            return defvalue;
        }
    }
    private void AddData(JSONObject jObj) throws JSONException
    {
        // Keys missing from jObj leave each field as it was, because its current value is the
        // default, except schCount, which falls back to 0.
        pid = getValue(jObj, "i", pid);
        fpid = getValue(jObj, "f", fpid);
        subid = getValue(jObj, "sub", subid);
        puid = getValue(jObj, "u", puid);
        authorid = getValue(jObj, "a", authorid);
        bossid = getValue(jObj, "b", bossid);
        Title = getValue(jObj, "t", Title);
        Description = getValue(jObj, "d", Description);
        RefPlan = getValue(jObj, "r", RefPlan);
        SubTime = getValue(jObj, "st", SubTime);
        Version = getValue(jObj, "v", Version);
        schCount = getValue(jObj, "c", 0);

        if(jObj.has("attr")) {
            try {
                // A present "attr" object replaces all attributes; an exception after the clear
                // leaves only those copied so far.
                Attrib.clear();
                JSONObject jatt = jObj.getJSONObject("attr");
                Iterator<?> attribs = jatt.keys();
                while (attribs.hasNext()) {
                    String akey = (String) attribs.next(); // First get the "key"
                    Attrib.put(akey, jatt.getString(akey));
                }
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        //parse schedule, title
        if(jObj.has("sch")) {
            try {
                Schedule.clear();
                JSONObject job = jObj.getJSONObject("sch");
                Iterator<?> keys = job.keys();
                String v = "";
                while (keys.hasNext()) {
                    // Keys must be integer strings; lastSerial ends as the last key the iterator
                    // visits, and v as that key's value.
                    lastSerial = Integer.parseInt((String) keys.next()); // First get the "key"
                    v = job.getString("" + lastSerial);
                    Schedule.put(lastSerial, v);
                }
                // EndTime takes the dayrange field of that last visited entry; a value without "|"
                // throws and is caught below.
                if (v.length() > 0)
                    EndTime = v.split("\\|")[1];
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public static MLBiblePlan LoadPlan(MLSQLLib mlsqllib, String _pid) {
        // Each result row is split on newlines into its columns; the fifth column, uid, reaches
        // the constructor as bossid and is replaced by a "bossid" attribute row if one exists.
        ArrayList<String> res = mlsqllib.ExecSQLRSString("SELECT pid,title,description,subtime,uid FROM bible_plan WHERE pid="+sqlInteger(_pid), "\n");
        if(res.size()==0) return null;
        MLBiblePlan bp = new MLBiblePlan(res.get(0).split("\\n"));
        bp.Attrib.clear();
        res = mlsqllib.ExecSQLRSString("SELECT attrib,value FROM bible_planattrib WHERE pid="+sqlInteger(_pid), "\n");
        for(String l:res) {
            // Limit 2 keeps any newlines inside the value.
            String[] line = l.split("\\n", 2);
            bp.Attrib.put(line[0], line[1]);
            if(line[0].equals("authorid")) bp.authorid = line[1];
            if(line[0].equals("bossid")) bp.bossid = line[1];
            if(line[0].equals("enddate")) bp.EndTime = line[1];
        }
        // Without a stored enddate attribute, the end date is computed from the expanded rows and
        // saved.
        if(bp.EndTime==null)
            bp.EndTime = updateEndTime(mlsqllib, _pid);
        try {
            bp.Schedule.clear();
            res = mlsqllib.ExecSQLRSString("SELECT serial,bls,dayrange,title FROM bible_planschedule WHERE pid=" + sqlInteger(_pid) + " ORDER BY serial", "\n");
            for (String line : res) {
                // Limit 4 keeps newlines inside the title; the value is rebuilt in the same
                // "bls|dayrange|title" shape that AddData reads.
                String[] ss = line.split("\\n", 4);
                String v = ss[1] + "|" + ss[2] + "|" + ss[3];
                bp.Schedule.put(Integer.parseInt(ss[0]), v);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        //check subtime
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // A SubTime that is null or fails to parse as yyyy-MM-dd falls back to the dayrange
            // field of the lowest-serial schedule entry.
            sdf.parse(bp.SubTime);
        } catch (Exception ex) {
            //set subtime
            if (bp.Schedule.size() > 0)
                bp.SubTime = bp.Schedule.firstEntry().getValue().split("\\|")[1];
        }

        return bp;
    }
    public void NewPlan(MLSQLLib mlsqllib) {
        // An empty SubTime puts Global.Now() into the statement unquoted; any other value is
        // escaped and quoted.
        String subTimeSql = SubTime==null||SubTime.length()==0 ? Global.Now() : "'"+sqlEscape(SubTime)+"'";
        mlsqllib.ExecSQL("INSERT INTO bible_plan (pid, uid, title, description, subtime) VALUES ("
                + sqlInteger(pid) + "," + Global.userdata.AccountUid + ",'" + sqlEscape(Title) + "','" + sqlEscape(Description) + "'," +subTimeSql+")");
        ArrayList<String> sql = new ArrayList<>();
        for(Map.Entry<String,String> e : Attrib.entrySet()) {
            sql.add(getAttrSQL(e.getKey(), e.getValue()));
        }
        // authorid and bossid are added after the Attrib entries, and enddate only when no such
        // attribute exists.
        if(authorid!=null&&authorid.length()>0)
            sql.add(getAttrSQL("authorid", authorid));
        if(bossid!=null&&bossid.length()>0)
            sql.add(getAttrSQL("bossid", bossid));
        if(EndTime!=null&&EndTime.length()>0&&!Attrib.containsKey("enddate"))
            sql.add(getAttrSQL("enddate", EndTime));
        mlsqllib.ExecSQLTrans(sql);

        sql.clear();
        for(Map.Entry<Integer,String> e : Schedule.entrySet()) {
            int serial = e.getKey();
            String[] s = e.getValue().split("\\|", 3);
            // An entry with only two fields uses its bls as the title.
            String title = s.length>2?s[2]:s[0];
            sql.add("INSERT INTO bible_planschedule (pid, serial, bls, dayrange, title) VALUES ("+sqlInteger(pid)+","+serial+",'"+sqlEscape(s[0])+"','"+sqlEscape(s[1])+"','"+sqlEscape(title)+"')");
        }
        mlsqllib.ExecSQLTrans(sql);
    }

    void UpdatePlan(MLSQLLib mlsqllib, JSONObject jObj) throws JSONException {
        // JSON for a different plan id is ignored.
        if(!getValue(jObj, "i", "").equals(pid)) return;
        String v = getValue(jObj, "v", "");
        ArrayList<String> sql = new ArrayList<>();
        boolean updScheduleBLS = false;
        if(jObj.has("sch")) {
            JSONObject job = jObj.getJSONObject("sch");
            Iterator<?> keys = job.keys();
            { //for local version stuff
                while( keys.hasNext() ) {
                    String serial = (String)keys.next(); // First get the "key"
                    String[] ss = job.getString(serial).split("\\|", 3);
                    String title = ss.length>2?ss[2]:ss[0];
                    ArrayList<String[]> r = mlsqllib.ExecSQLRS("SELECT psid,finishtime,bls,dayrange,title,* FROM bible_planschedule WHERE pid="+sqlInteger(pid)+" AND serial="+sqlInteger(serial));
                    if(r.size()==0) {
                        //not in localDB
                        sql.add("INSERT INTO bible_planschedule (pid, serial, bls, dayrange, title) VALUES (" + sqlInteger(pid) + "," + sqlInteger(serial) + ",'" + sqlEscape(ss[0]) + "','" + sqlEscape(ss[1]) + "','" + sqlEscape(title) + "')");
                        updScheduleBLS = true;
                    } else {
                        String psid = r.get(0)[0];
                        // Only unfinished rows (finishtime "0") are compared; other rows keep
                        // their local values.
                        if(r.get(0)[1].equals("0")) {
                            //unfinished local schedule, compare new and local version
                            String bls = r.get(0)[2];
                            String dr = r.get(0)[3];
                            String t = r.get(0)[4];
                            if(!bls.equals(ss[0])||!dr.equals(ss[1])||!t.equals(title)) {
                                // The old expanded rows are deleted so that ResetPlanScheduleBLS,
                                // which skips schedules that still have rows, rebuilds this one.
                                sql.add("DELETE FROM bible_planschedule_bls WHERE psid="+psid);
                                sql.add("UPDATE bible_planschedule SET bls='" + sqlEscape(ss[0]) + "', dayrange='"+sqlEscape(ss[1])+"', title='"+sqlEscape(title)+"' WHERE psid="+psid);
                                updScheduleBLS = true;
                            }
                        }
                    }
                }
            }
        }
        // The batch must run before the rebuild, which reads the schedule table and counts each
        // schedule's expanded rows.
        mlsqllib.ExecSQLTrans(sql);
        if(updScheduleBLS) {
            ResetPlanScheduleBLS(mlsqllib, null);
        }
        Global.bb.RemoveDuplicateSchedule();
        if(!v.isEmpty()) {
            // The version attribute is written last, and only when the JSON carries one.
            mlsqllib.ExecSQL(getAttrSQL("version", v));
        }
    }

    private String getAttrSQL(String attr, String value) {
        return getAttrSQL(pid, attr, value);
    }
    public static String getAttrSQL(String pid, String attr, String value) {
        // pid enters the format string as digits or NULL, while attr and value go in as arguments,
        // so a % inside them is not read as a format code; each call upserts with the current
        // Julian day and status 1.
        return String.format("INSERT OR REPLACE INTO bible_planattrib (pid, attrib, value, createtime, status) VALUES ("+sqlInteger(pid)+",'%s','%s',julianday('now'),1)", sqlEscape(attr), sqlEscape(value));
    }

    public String getAttr(String attr) {
        // Missing attributes read as an empty string.
        return Attrib.containsKey(attr)?Attrib.get(attr):"";
    }
    public static String updateEndTime(MLSQLLib mlsqllib, String pid) {
        // Takes the latest totime of the expanded rows and keeps its date part, so "D 23:59:59"
        // gives "D", then stores it as the enddate attribute; an empty result gives "" and stores
        // nothing.
        String endtime, v = mlsqllib.ExecSQLScalar("SELECT MAX(totime) FROM bible_planschedule_bls WHERE pid=" + sqlInteger(pid));
        if(v.length()>0) {
            endtime = v.split(" ")[0];
            mlsqllib.ExecSQL(getAttrSQL(pid, "enddate", endtime));
        } else endtime="";
        return endtime;
    }

    void ResetPlanScheduleBLSDialog(MLSQLLib mlsqllib, final MLLoadingDialog ld) {
        ResetPlanScheduleBLS(mlsqllib, new Global.OnDataChange() {
            @Override
            public void change(String name, Object value) {
                switch(name) {
                    case "max":
                        ld.setMax((int)value);
                        break;
                    case "progress":
                        int p = (int) value;
                        // Progress reaches the dialog only on multiples of ten, and "done" is
                        // ignored; the count covers only regenerated schedules, so it can stay
                        // below max.
                        if(p%10==0)
                            ld.setProgress(p);
                        break;
                }
            }
        });
    }

    private void RescheduleBLS(MLSQLLib mlsqllib, String psid, String BLS, String DR, String _bsn) {
        String[] BLSs = BLS.split(";");
        for(String bls : BLSs) {
            // Each ";"-separated segment is expanded by Global.bb.getBCVList; bookchap keeps the
            // first two ":" fields of each entry.
            ArrayList<String> bcvs = Global.bb.getBCVList(bls);
            for (String bcv:bcvs) {
                String bc = bcv.split(":")[0] + ":" + bcv.split(":")[1];
                ArrayList<String> DRs = getDR(DR);
                // Writes one row per entry and day range, so two entries with DR "D1;D2,D3" give
                // four rows; the statements run one by one, not in a transaction.
                for(String dr : DRs) {
                    String[] fromTo = dr.split(",");
                    mlsqllib.ExecSQL("INSERT INTO bible_planschedule_bls (psid, pid, bsn, bookchap, bls, fromtime, totime, status) VALUES ("+sqlInteger(psid)+","+sqlInteger(pid)+",'"+sqlEscape(_bsn)+"','"+sqlEscape(bc)+"','"+sqlEscape(bcv)+"','"+sqlEscape(fromTo[0])+"','"+sqlEscape(fromTo[1])+"',1)");
                }
            }
        }
    }
    private void ResetPlanScheduleBLS(MLSQLLib mlsqllib, Global.OnDataChange od) {
        String bsn = getAttr("bsn");
        // max is the number of schedule rows, and a schedule is expanded only when it has no rows
        // in bible_planschedule_bls yet.
        ArrayList<String> r = mlsqllib.ExecSQLRSString("SELECT psid,bls,dayrange FROM bible_planschedule WHERE pid="+sqlInteger(pid)+" ORDER BY serial", "\n");
        if(od!=null) od.change("max", r.size());
        int i=0;
        for(String ss : r) {
            String[] sp = ss.split("\\n");
            String psid = sp[0];
            int c = mlsqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_planschedule_bls WHERE psid="+sqlInteger(psid)+" AND pid="+sqlInteger(pid));
            if(c>0) continue;
            RescheduleBLS(mlsqllib, sp[0], sp[1], sp[2], bsn);
            i++;
            if(od!=null) od.change("progress", i);
        }
        // done reports the total schedule count, not the number expanded.
        if(od!=null) od.change("done", r.size());
    }
    void DeletePlan(MLSQLLib mlsqllib) {
        // Four separate statements, not one transaction.
        mlsqllib.ExecSQL("DELETE FROM bible_plan WHERE pid="+sqlInteger(pid));
        mlsqllib.ExecSQL("DELETE FROM bible_planschedule WHERE pid="+sqlInteger(pid));
        mlsqllib.ExecSQL("DELETE FROM bible_planschedule_bls WHERE pid="+sqlInteger(pid));
        mlsqllib.ExecSQL("DELETE FROM bible_planattrib WHERE pid="+sqlInteger(pid));
    }

    public ArrayList<String> getDR(String dr) {
        ArrayList<String> r = new ArrayList<>();
        String[] sp = dr.split(";");
        for(String part:sp) {
            String[] days = part.split(",");
            String from = days[0];
            String to = days.length==2? days[1] : from;
            // "D1;D2,D3" gives "D1 00:00:00,D1 23:59:59" and "D2 00:00:00,D3 23:59:59"; a part
            // with any comma count other than one uses its first day for both ends.
            r.add(from+" 00:00:00,"+to+" 23:59:59");
        }
        return r;
    }

    int getScheduleCount() {
        // Loaded entries take priority; otherwise the server's "c" count is returned.
        if(Schedule.size()>0)
            return Schedule.size();
        else
            return schCount;
    }
    int getLastSerial() {
        // TreeMap.lastKey gives the highest serial and throws NoSuchElementException when Schedule
        // is empty.
        return Schedule.lastKey();
    }
    String getLastUnfinish(MLSQLLib mlsqllib) {
        // Returns the highest serial whose finishtime is not SQL NULL.
        return mlsqllib.ExecSQLScalar("SELECT max(serial) FROM bible_planschedule WHERE not typeof(finishtime)='null' AND pid="+sqlInteger(pid));
    }

    public boolean isBoss(int id) {
        // Compares the decimal text of id with bossid, so a null bossid gives false.
        return (""+id).equals(bossid);
    }

    public void ImportBiblePlan(Context context, MLSQLLib sqlLib, Global.OnDataChange onDataChange) {
        String uri = "/bp/1/"+pid;
        onDataChange.change("wsData", uri);
        // The request is asynchronous; the listener gets "wsData" before it is sent and all later
        // events from the callback.
        Global.GetWSResponseAsync(uri, new WebData.OnLoadFinish() {
            @Override
            public void finish(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    onDataChange.change("getObj", pid);
                    AddData(jo);
                    // Only a plan with no local copy is stored and expanded, and onDataChange also
                    // receives max, progress and done from ResetPlanScheduleBLS.
                    if(Global.bb.GetPlan(pid).size()==0) {
                        onDataChange.change("newplan", pid);
                        NewPlan(sqlLib);
                        onDataChange.change("resetSchedule", pid);
                        ResetPlanScheduleBLS(sqlLib, onDataChange);
                    }
                } catch(JSONException ex){
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sent even when parsing fails, so a newly stored plan gets "done" twice: first
                // with the schedule count, then with the pid.
                onDataChange.change("done", pid);

            }
        });
    }
}
