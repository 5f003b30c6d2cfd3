/*
 * Keeps a most-recent-first list of up to ten path and title pairs as JSON in one stored row,
 * found or created by name in the constructor. readRecords rebuilds the ordered map from keys "0"
 * to "9", and writeRecord puts the given path at key "0", shifts the others down, stores the
 * result and reads it back.
 */
package tw.alrodor.mikelee.drbible.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.alrodor.mikelee.drbible.Global;

public class MLUserRecord {
    private int maxRec = 10;
    private Map<String, String> RecLines = new LinkedHashMap<>();
    /**
     * Stays -1 if the constructor's lookup throws.
     */
    private int usid=-1;

    public MLUserRecord(String name){
        try {
            ArrayList<String[]> lines = Global.bb.GetUserStudyData(10,"", "",0, name, "", "","","","");
            if (lines.size()==0) {
                usid = Global.bb.SetUserStudyData(10, "", "", 0, name, "", "");
            }
            else
            {
                // The first column of the first matching row is taken as the row id.
                usid= Integer.parseInt(lines.get(0)[0]);
            }
        }catch (Exception e){
            System.out.print(e.getMessage());
        }
    }

    /**
     * Returns the internal map itself; if no row is found, its previous contents are returned
     * unchanged.
     */
    public Map<String, String> readRecords(){
        ArrayList<String[]> lines=Global.bb.GetUserStudyData(usid);
        if(lines.size()>0) {
            String[] row= lines.get(0);
            try {
                RecLines.clear();
                // Column 9 holds the JSON; parse errors leave the map cleared or only partly
                // filled.
                JSONObject jsonObject = new JSONObject(row[9]);
                String k;
                for (int i = 0; i < maxRec; i++) {
                    k=""+i;
                    if (!jsonObject.has(k))
                        continue;
                    JSONArray internalJsonArray = jsonObject.getJSONArray(k);
                    String path = internalJsonArray.get(0).toString();
                    String title = internalJsonArray.get(1).toString();
                    // LinkedHashMap keeps key order; a path appearing twice keeps its earliest,
                    // most recent title.
                    if (!RecLines.containsKey(path)) {
                        RecLines.put(path, title);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return RecLines;
    }

    /**
     * Example: stored A then B; writing B with a new title gives B first, then A.
     */
    public void writeRecord(String path, String title){
        readRecords();
        RecLines.remove(path);
        Map<String, String[]> jsonLines = new HashMap<>();
        jsonLines.put("0",new String[]{path,title});
        int i=1;
        for (Map.Entry<String, String> entry : RecLines.entrySet()) {
            jsonLines.put(""+i,new String[]{entry.getKey(),entry.getValue()});
            i++;
        }
        String record=new JSONObject(jsonLines).toString();
        // Escape single quotes so the value stays inside the SQL string literal
        Global.bb.UpdateUserStudyData(usid,"data2='"+record.replace("'", "''")+"'");
        readRecords();
    }
}
