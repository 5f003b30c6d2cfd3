/*
 * Shows an administrator screen listing the record counts of fixed SQLite tables and a console for
 * running SQL against Global.sqllib. onCreate fills the list. Tapping an entry copies that table's
 * ten-row preview query into the console, and consoleExec runs the console text and renders the
 * rows as an HTML table in a WebView.
 */
package tw.alrodor.mikelee.drbible.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import tw.alrodor.mikelee.common.MLSQLLib;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

public class CoreManActivity extends Activity {
    MLSQLLib sqllib = Global.sqllib;

    Context ctx;
    LinearLayout layout, console;
    EditText et_console;
    WebView wv_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only schedules closing, so the rest of onCreate still runs and builds the
        // screen.
        if (!Global.userdata.hasAccess("administrator")) {
            this.finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core_man);

        ctx = getBaseContext();
        layout = (LinearLayout)findViewById(R.id.ll_list);
        console = (LinearLayout)findViewById(R.id.ll_console);
        et_console = (EditText)findViewById(R.id.et_console);
        wv_result = (WebView)findViewById(R.id.wv_result);

        showAllData();
    }

    private void showAllData(){
        layout.removeAllViews();
        console.setVisibility(View.GONE);

        showDBData();
    }

    private void showDBData(){
        console.setVisibility(View.VISIBLE);

        addSQLTableCount("import_list");
        addSQLTableCount("bible_book_name");
        addSQLTableCount("user_studydata");
        addSQLTableCount("bible_data");
        addSQLTableCount("bible_plan");
        addSQLTableCount("bible_planschedule");
        addSQLTableCount("bible_planattrib");
    }

    View.OnClickListener tvClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the preview query set in addSQLResultData.
            String sql = v.getTag().toString();
            openConsole(sql);
        }
    };

    private void addSQLTableCount(String table){
        String countSql = "SELECT COUNT(*) FROM " + table;
        // LIMIT 0,10 selects the first ten rows in the database's default order.
        String previewSql = "SELECT * FROM " + table + " LIMIT 0,10";
        addSQLResultData(table + "[Records]", countSql, previewSql);
    }

    private void addSQLResultData(String title, String titleSql, String dataSql){
        // The count is shown as the text ExecSQLScalar returns for the COUNT query.
        String count = sqllib.ExecSQLScalar(titleSql);

        TextView tv = new TextView(this);
        tv.setTextSize(18);
        tv.setText(title + ":" + count);
        tv.setTag(dataSql);
        tv.setOnClickListener(tvClick);
        layout.addView(tv);
    }

    private void openConsole(String sql){
        console.setVisibility(View.VISIBLE);
        et_console.setText(sql);
    }

    public void consoleExec(View v){
        String sql = et_console.getText().toString();
        if(sql.isEmpty()){ return;}

        ArrayList<Map<String,String>> qry = sqllib.ExecSQLRSMap(sql);
        String html_td = "";
        String html_th = "";
        String html_tb = "";

        // The header row is rebuilt for each row, so the one shown uses the last row's keys.
        // Column order follows the maps' own iteration order, and an empty result gives an empty
        // table and "Count:0".
        for(Map<String,String> map : qry){
            html_td = "<tr>";
            html_th = "<tr>";
            for (Map.Entry<String,String> entry : map.entrySet()){
                html_th += "<th>" + entry.getKey() + "</th>";
                html_td += "<td>" + TextUtils.htmlEncode(entry.getValue()) + "</td>";
            }
            html_tb += html_td;
        }

        String html = "<table border=1>" + html_th + html_tb + "</table>";
        // Loads the table with no base URL as UTF-8 HTML.
        wv_result.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        Global.ShowToast(this, "Count:" + qry.size());
    }

}
