/*
 * Stand-in for the reading-plan and sync part of the app's web service (see shared SERVICE.md):
 * plan templates from data/plans (see its README.txt), the accounts' subscriptions, their finished
 * readings and their study data, all kept in memory from the start.
 *
 *   /ws/bp/7/{uid}               templates ("f" "-1", "sub" where the account has subscribed) and the
 *                                account's unfinished subscriptions ("f" the template)
 *   /ws/bp/1/{pid}               a template or a subscription with its schedule
 *   /ws/bp/20/{pid,pid,...}      {"pid": "newest version of its template"}
 *   /ws/bp/21/{pid}/{serial}     the subscription moved to its template's newest version, schedule after serial
 *   /ws/bp/11/{pid}              the schedule as an HTML page
 *   ua "subplan"  "pid,subtime,title,description"  a new subscription: its plan object, encoded
 *   ua "delplan"  "pid"                             the subscription and its finished readings removed
 *   ua "bpsync-put"   "pid|serial|finishtime"       a finished reading kept for the account: "1"
 *   ua "bpsync-get"   ""                            the account's finished readings, "pid|serial|finishtime" joined by ";"
 *   ua "bpsync-plans" ""                            JSON array of the account's subscriptions (no schedule)
 *   ua "udsync-put"   JSON [class,bsn,book,chapter,data,data1,data2,datatime]   kept: its new id (udsid)
 *   ua "udsync-get"   datatime                      JSON array of the account's rows
 *                                                   [udsid,class,bsn,book,chapter,data,data1,data2,datatime] from that time on
 */
package webservice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

public final class PlanService {
    // template pid -> version -> template
    private static final Map<String, TreeMap<Integer, JSONObject>> templates = new TreeMap<>();
    // pid -> {"i", "f", "v", "u", "st", "t", "d"}
    private static final Map<String, JSONObject> subs = new LinkedHashMap<>();
    // uid -> "pid|serial" -> finishtime
    private static final Map<Integer, Map<String, String>> finished = new HashMap<>();
    // uid -> rows [udsid,class,bsn,book,chapter,data,data1,data2,datatime]
    private static final Map<Integer, List<JSONArray>> studyData = new HashMap<>();
    private static int nextPid = 5001, nextUdsid = 1;

    static {
        Path dir = WebService.dataDir().resolve("plans");
        try (var files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                String text = Files.readString(f);
                if (f.getFileName().toString().equals("subscriptions.json")) {
                    for (Object o : new JSONArray(text)) {
                        JSONObject s = (JSONObject) o;
                        s.put("u", WebService.uidOf(s.getString("e"))).put("st", s.optString("st", LocalDate.now().toString()));
                        addSub(s);
                    }
                } else {
                    JSONObject t = new JSONObject(text);
                    templates.computeIfAbsent(t.getString("i"), k -> new TreeMap<>()).put(t.getInt("v"), t);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("plans in " + dir, e);
        }
    }

    private static void addSub(JSONObject s) {
        JSONObject t = templates.get(s.getString("f")).get(s.getInt("v"));
        s.put("t", s.optString("t", t.getString("t"))).put("d", s.optString("d", t.optString("d")));
        subs.put(s.getString("i"), s);
        nextPid = Math.max(nextPid, s.getInt("i") + 1);
    }

    public static synchronized String ua(String email, int uid, String action, String value) {
        switch (action) {
            case "subplan": {
                String[] v = value.split(",", 4);
                if (uid <= 0 || !templates.containsKey(v[0])) return "";
                String st;
                try {
                    st = LocalDate.parse(v[1].trim()).toString();
                } catch (Exception e) {
                    st = LocalDate.now().toString();
                }
                JSONObject s = new JSONObject().put("i", "" + nextPid).put("f", v[0]).put("u", uid).put("st", st)
                        .put("v", "" + templates.get(v[0]).lastKey());
                if (v.length > 2 && !v[2].trim().isEmpty()) s.put("t", v[2].trim());
                if (v.length > 3 && !v[3].trim().isEmpty()) s.put("d", v[3].trim());
                addSub(s);
                return WebService.encode(plan(s, 0).toString());
            }
            case "delplan": {
                JSONObject s = subs.get(value.trim());
                if (s == null || s.getInt("u") != uid) return "";
                subs.remove(s.getString("i"));
                finished.getOrDefault(uid, new HashMap<>()).keySet().removeIf(k -> k.startsWith(s.getString("i") + "|"));
                return "1";
            }
            case "bpsync-put": {
                String[] r = value.trim().split("\\|");
                if (uid <= 0 || r.length != 3) return "";
                finished.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(r[0] + "|" + r[1], r[2]);
                return "1";
            }
            case "bpsync-get":
                return finished.getOrDefault(uid, Map.of()).entrySet().stream()
                        .map(e -> e.getKey() + "|" + e.getValue()).collect(Collectors.joining(";"));
            case "bpsync-plans": {
                JSONArray a = new JSONArray();
                for (JSONObject s : subs.values())
                    if (uid > 0 && s.getInt("u") == uid) a.put(plan(s, -1));
                return a.toString();
            }
            case "udsync-put": {
                if (uid <= 0) return "";
                JSONArray row = new JSONArray().put("" + nextUdsid);
                new JSONArray(value).forEach(row::put);
                studyData.computeIfAbsent(uid, k -> new ArrayList<>()).add(row);
                return "" + nextUdsid++;
            }
            case "udsync-get": {
                JSONArray a = new JSONArray();
                for (JSONArray row : studyData.getOrDefault(uid, List.of()))
                    if (row.optString(8).compareTo(value.trim()) >= 0) a.put(row);
                return a.toString();
            }
            default:
                return null;
        }
    }

    public static synchronized String bp(String rest) {
        String[] p = rest.split("/");
        try {
            switch (p[0]) {
                case "7": {
                    int uid = Integer.parseInt(p[1]);
                    JSONArray a = new JSONArray();
                    for (String pid : templates.keySet()) {
                        JSONObject t = template(pid, false);
                        for (JSONObject s : subs.values())
                            if (uid > 0 && s.getInt("u") == uid && s.getString("f").equals(pid)) t.put("sub", s.getString("i"));
                        a.put(t);
                    }
                    for (JSONObject s : subs.values()) {
                        long done = finished.getOrDefault(uid, Map.of()).keySet().stream().filter(k -> k.startsWith(s.getString("i") + "|")).count();
                        if (uid > 0 && s.getInt("u") == uid && done < schedule(s).size()) a.put(plan(s, -1));
                    }
                    return a.toString();
                }
                case "1":
                    return subs.containsKey(p[1]) ? plan(subs.get(p[1]), 0).toString()
                            : templates.containsKey(p[1]) ? template(p[1], true).toString() : null;
                case "20": {
                    JSONObject r = new JSONObject();
                    for (String pid : p[1].split(",")) {
                        String f = subs.containsKey(pid) ? subs.get(pid).getString("f") : pid;
                        if (templates.containsKey(f)) r.put(pid, "" + templates.get(f).lastKey());
                    }
                    return r.toString();
                }
                case "21": {
                    JSONObject s = subs.get(p[1]);
                    if (s == null) return null;
                    s.put("v", "" + templates.get(s.getString("f")).lastKey());
                    return plan(s, p.length > 2 && !p[2].isEmpty() ? Integer.parseInt(p[2]) : 0).toString();
                }
                case "11":
                    return page(p[1]);
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String sync(String rest) {
        return null;
    }

    private static JSONObject newest(String pid) {
        return templates.get(pid).lastEntry().getValue();
    }

    // the template at its newest version, as listed ("f" "-1", "c") and with its schedule if asked
    private static JSONObject template(String pid, boolean withSchedule) {
        JSONObject t = new JSONObject(newest(pid).toString());
        TreeMap<Integer, String> sch = serials(t.getJSONObject("sch"));
        t.remove("sch");
        t.put("f", "-1").put("c", "" + sch.size());
        if (withSchedule) t.put("sch", ordered(sch));
        return t;
    }

    private static TreeMap<Integer, String> serials(JSONObject sch) {
        TreeMap<Integer, String> m = new TreeMap<>();
        for (String k : sch.keySet()) m.put(Integer.parseInt(k), sch.getString(k));
        return m;
    }

    // the subscription's schedule: the days of its template version turned into dates from its start
    private static TreeMap<Integer, String> schedule(JSONObject s) {
        LocalDate start = LocalDate.parse(s.getString("st"));
        JSONObject t = templates.get(s.getString("f")).get(Integer.parseInt(s.getString("v")));
        TreeMap<Integer, String> m = serials(t.getJSONObject("sch"));
        m.replaceAll((serial, v) -> {
            String[] e = v.split("\\|", 3);
            String dates = Arrays.stream(e[1].split(";"))
                    .map(part -> Arrays.stream(part.split(","))
                            .map(n -> start.plusDays(Integer.parseInt(n.trim()) - 1).toString())
                            .collect(Collectors.joining(",")))
                    .collect(Collectors.joining(";"));
            return e[0] + "|" + dates + "|" + (e.length > 2 ? e[2] : e[0]);
        });
        return m;
    }

    // the subscription's plan object; after -1: without schedule, else the readings after that serial
    private static JSONObject plan(JSONObject s, int after) {
        JSONObject t = templates.get(s.getString("f")).get(Integer.parseInt(s.getString("v")));
        TreeMap<Integer, String> sch = schedule(s);
        String end = sch.values().stream().map(v -> v.split("\\|")[1].replaceAll(".*[,;]", "")).max(String::compareTo).orElse("");
        JSONObject p = new JSONObject().put("i", s.getString("i")).put("f", s.getString("f")).put("u", "" + s.getInt("u"))
                .put("a", t.optString("a")).put("t", s.getString("t")).put("d", s.getString("d")).put("r", t.optString("r"))
                .put("st", s.getString("st")).put("v", s.getString("v")).put("c", "" + sch.size())
                .put("attr", new JSONObject().put("version", s.getString("v")).put("enddate", end));
        if (after >= 0) p.put("sch", ordered(new TreeMap<>(sch.tailMap(after, false))));
        return p;
    }

    // the schedule written in serial order (the app takes the end date from the last entry)
    private static JSONString ordered(TreeMap<Integer, String> sch) {
        return () -> sch.entrySet().stream().map(e -> JSONObject.quote("" + e.getKey()) + ":" + JSONObject.quote(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String page(String pid) {
        boolean sub = subs.containsKey(pid);
        if (!sub && !templates.containsKey(pid)) return null;
        String title = sub ? subs.get(pid).getString("t") : newest(pid).getString("t");
        TreeMap<Integer, String> sch = sub ? schedule(subs.get(pid)) : serials(newest(pid).getJSONObject("sch"));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h3>"
                + html(title) + "</h3><table border=\"1\"><tr><th>#</th><th>" + (sub ? "Date" : "Day") + "</th><th>Reading</th><th>Title</th></tr>");
        for (Map.Entry<Integer, String> e : sch.entrySet()) {
            String[] v = e.getValue().split("\\|", 3);
            h.append("<tr><td>").append(e.getKey()).append("</td><td>").append(html(v[1])).append("</td><td>").append(html(v[0]))
                    .append("</td><td>").append(html(v.length > 2 ? v[2] : "")).append("</td></tr>");
        }
        return h.append("</table></body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
