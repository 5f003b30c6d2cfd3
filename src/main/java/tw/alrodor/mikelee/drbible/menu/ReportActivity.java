package tw.alrodor.mikelee.drbible.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;

public class ReportActivity extends AppCompatActivity {
    private Activity act = this;
    private Context ctx;
    /**
     * Read when the activity object is built, when Global.bb may still be null, so onCreate
     * assigns it again after Global.init.
     */
    private MLBible bb = Global.bb;
    private LinearLayout llWebView;
    private LinearLayout llSortBy;
    private RecyclerView rvReport;

    /**
     * Rows of string columns; the adapter reads index 0 as usid, 4 as bsn, 5 as book, 6 as chapter
     * and 7 as verse.
     */
    ArrayList<String[]> rptData=null;
    ReportAdapter mAdapter=null;

    /**
     * Keyed by division code (ALL, OT, PEN…) or book code; group nodes and per-book leaf nodes
     * share this one map.
     */
    Map<String,bibleDiv> divList=new HashMap<>();

    /**
     * 0 orders saved verses by the data2 counter and then by time, 1 orders them by book, chapter
     * and verse.
     */
    int myVerseSort=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Global state is set up here if it is missing, so the bb reads below do not see null.
        ctx = this.getBaseContext();
        if (Global.bb == null) {
            Global.init(ctx);
        }
        bb = Global.bb;

        llWebView =(LinearLayout) findViewById(R.id.llWebView);
        llSortBy=(LinearLayout) findViewById(R.id.llSortBy);
        rvReport=(RecyclerView) findViewById(R.id.rv_rplist);
        // rptData and the adapter exist only when the list view is found in the layout.
        if (rvReport!=null) {
            rptData=new ArrayList<>();
            RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(ctx);
            rvReport.setLayoutManager(layoutManager);
            mAdapter=new ReportAdapter();
            rvReport.setAdapter(mAdapter);
        }

        RadioGroup rgSortBy=(RadioGroup)findViewById(R.id.rgroup);
        rgSortBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing the sort option always switches to the verse list and queries again.
                if (checkedId==R.id.rbSortByDate) myVerseSort=0;
                if (checkedId==R.id.rbSortByBLS) myVerseSort=1;
                showMyVerse(null);
            }
        });

        Bundle extras = getIntent().getExtras();
        // With no extras or no "cmd" extra, the study report is shown.
        String cmd="report";
        if (extras != null && extras.containsKey("cmd"))
            cmd = extras.getString("cmd");
        switch (cmd) {
            case "myverse":
                showMyVerse(null);
                break;
            case "report":
            default:
                showStudyReport();
                break;
        }
    }

    /**
     * The View argument is ignored; it calls the same report path as the initial screen.
     */
    public void showStudyReport(View v){
        showStudyReport();
    }

    /**
     * Only the WebView container stays visible; the sort bar and list are hidden.
     */
    private void showStudyReport() {
        llWebView.setVisibility(View.VISIBLE);
        llSortBy.setVisibility(View.GONE);
        rvReport.setVisibility(View.GONE);
        showStudyReport("ALL");
    }

    private void showStudyReport(String reportType){
        // Each call logs the request and replaces the previous WebView with a new one.
        Global.SendUserLog(ctx, "Report", "ShowStudyReport", reportType);
        WebView wv = new WebView(ctx);
        llWebView.removeAllViews();
        llWebView.addView(wv);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("report:")) {
                    String parts[] = url.split("\\:\\/\\/");
                    showStudyReport(parts[1]);

                    return true;
                }else {
                    // Any other URL is loaded in the same view rather than handed to another app.
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // The HTML is passed as a string with no base URL, so only the custom scheme above drives
        // navigation.
        wv.loadDataWithBaseURL(null, getStudyReport(reportType), "text/html", "UTF-8", null);
    }

    /**
     * Builds a three-level tree: ALL holds OT and NT, each holds five groups, and each group lists
     * book codes. Leaves for those books are added from the database under the same codes; codes
     * without a leaf are skipped later.
     */
    private void InitDivList() {
        divList.clear();
        divList.put("ALL",new bibleDiv("ALL","OT|NT",getString(R.string.msg_report_wholebible)));
        divList.put("OT",new bibleDiv("OT","PEN|HIS|POE|MAP|MIP",getString(R.string.msg_report_ot)));
        divList.put("NT",new bibleDiv("NT","GOS|CHI|PAU|GLT|PPH",getString(R.string.msg_report_nt)));

        divList.put("PEN",new bibleDiv("PEN","GEN|EXO|LEV|NUM|DEU",getString(R.string.msg_report_pen)));
        divList.put("HIS",new bibleDiv("HIS","JOS|JUG|RUT|1SM|2SM|1KG|2KG|1CH|2CH|EZR|NEH|EST",getString(R.string.msg_report_his)));
        divList.put("POE",new bibleDiv("POE","JOB|PS|PRO|ECC|SON",getString(R.string.msg_report_poe)));
        divList.put("MAP",new bibleDiv("MAP","ISA|JER|LAM|EZE|DAN",getString(R.string.msg_report_map)));
        divList.put("MIP",new bibleDiv("MIP","HOS|JOE|AMO|OBA|JON|MIC|NAH|HAB|ZEP|HAG|ZEC|MAL",getString(R.string.msg_report_mip)));

        divList.put("GOS",new bibleDiv("GOS","MAT|MAK|LUK|JHN",getString(R.string.msg_report_gos)));
        divList.put("CHI",new bibleDiv("CHI","ACT",getString(R.string.msg_report_chi)));
        divList.put("PAU",new bibleDiv("PAU","ROM|1CO|2CO|GAL|EPH|PHL|COL|1TS|2TS|1TM|2TM|TIT|PHM",getString(R.string.msg_report_pau)));
        divList.put("GLT",new bibleDiv("GLT","HEB|JAM|1PE|2PE|1JN|2JN|3JN|JUD",getString(R.string.msg_report_glt)));
        divList.put("PPH",new bibleDiv("PPH","REV",getString(R.string.msg_report_pph)));
    }

    /**
     * Post-order recursion. BigNum becomes the lowest completed-round count among the children. A
     * child at that minimum adds its readCount, and a child ahead of it adds its whole totalCount.
     * Example: A(rounds 1, read 3, total 10) and B(rounds 2, read 5, total 20) give rounds 1, read
     * 3+20=23, total 30. Leaves have no includeDiv and come back unchanged; unknown names give
     * null.
     */
    private bibleDiv RecalcDivNum(String divName) {
        bibleDiv div=divList.get(divName);
        if (div==null) return null;
        if (div.includeDiv==null||div.includeDiv.length==0) return div;
        div.BigNum=Integer.MAX_VALUE;
        div.readCount=0;
        div.totalCount=0;
        ArrayList<bibleDiv> children=new ArrayList<bibleDiv>();
        for (String subDivName : div.includeDiv) {
            bibleDiv child=RecalcDivNum(subDivName);
            if (child!=null) {
                children.add(child);
                div.BigNum=Math.min(div.BigNum,child.BigNum);
            }
        }
        for (bibleDiv d : children) {
            div.readCount+=(div.BigNum==d.BigNum)?d.readCount:d.totalCount;
            div.totalCount+=d.totalCount;
        }
        // No child was found, so the group shows 0 rounds instead of the sentinel.
        if (div.BigNum==Integer.MAX_VALUE) div.BigNum=0;
        return div;
    }

    private String getStudyReport(String type) {
        // Per book of the first bible: the inner query counts study rows per chapter; the middle
        // one gives M (fewest times any chapter was studied), N (most) and C (chapters studied at
        // all). Row layout: 0 book, 2 M, 4 C, 5 display name, 6 chapter total.
        String sql="SELECT bible_book_name.book,W.*,bible_book_name.fname,bible_book_name.chap FROM bible_book_name "+
                "LEFT JOIN (SELECT book,min(T) as M,max(T) as N,count(T) as C FROM (SELECT book,chapter,COUNT(*) as T FROM user_studydata WHERE class=0 GROUP BY book,chapter) as W1 GROUP by W1.book) AS W ON bible_book_name.book=W.book "+
                "WHERE bible_book_name.bid="+Global.bb.GetFirstBibleID();

        // Leaf data is loaded only on the first render; later renders reuse these leaves and
        // recompute only the group totals.
        if (divList.size()==0) {
            InitDivList();
            for (String[] row : Global.sqllib.ExecSQLRS(sql)) {
                String DoneCount=row[4], roundsDone=row[2], TotalChap=row[6];
                // Every chapter has been studied, so M is the number of full rounds. Progress in
                // the next round counts chapters studied more than M times. Example: 50 chapters,
                // M=2, 10 chapters studied 3 times gives 2 rounds with 10 read.
                if (DoneCount.equals(TotalChap)) {
                    // already done one cycle
                    sql="SELECT COUNT(*) FROM (SELECT COUNT(*) FROM user_studydata WHERE class=0 AND book='"+row[0]+"' GROUP by chapter HAVING COUNT(*)>"+roundsDone+")";
                    DoneCount=Global.sqllib.ExecSQLScalar(sql);
                } else {
                    // The book is not finished once, so rounds stay 0 and DoneCount keeps the
                    // number of chapters touched.
                    roundsDone="0";
                }
                // Books with no study rows give an empty count, which would otherwise fail the
                // integer parse in the constructor.
                if (DoneCount.length()==0) DoneCount="0";
                bibleDiv newD=new bibleDiv(row[0],"",row[5],roundsDone,DoneCount,TotalChap);
                divList.put(row[0],newD);
            }
        }

        // Six columns: ALL spans all six, OT and NT take three each, and each later row pairs an
        // OT group with an NT group at three cells apiece.
        String h = "<table width=100% border=1><tr>";
        // This recursion also refreshes OT, NT and every group read below, so it must come before
        // them.
        h+=RecalcDivNum("ALL").TD1(6,"+2");
        h+="<tr>";
        h+=divList.get("OT").TD1(3,"+1");
        h+=divList.get("NT").TD1(3,"+1");

        h+="<tr>";
        h+=divList.get("PEN").TD2();
        h+=divList.get("GOS").TD2();
        h+="<tr>";
        h+=divList.get("HIS").TD2();
        h+=divList.get("CHI").TD2();
        h+="<tr>";
        h+=divList.get("POE").TD2();
        h+=divList.get("PAU").TD2();
        h+="<tr>";
        h+=divList.get("MAP").TD2();
        h+=divList.get("GLT").TD2();
        h+="<tr>";
        h+=divList.get("MIP").TD2();
        h+=divList.get("PPH").TD2();
        h+="</table>";
        // type is a group code from a link; its books are listed in an extra table.
        if (!type.equals("ALL")) {
            h+=divList.get(type).TABLE();
        }

        return h;
    }

    public void showMyVerse(View v) {
        // show my fav
        llWebView.setVisibility(View.GONE);
        llSortBy.setVisibility(View.VISIBLE);
        rvReport.setVisibility(View.VISIBLE);
        if (myVerseSort==0)
            rptData = bb.GetUserStudyData(1, "", "", 0, "", "", "", "", "data2*1 DESC,datatime DESC", "");
        if (myVerseSort==1) {
            final int firstBid = bb.GetFirstBibleID();
            // Joins book names for the first bible to get the canonical order key bkid, keeps only
            // active class-1 rows of the current user, and groups by bkid, chapter and verse to
            // merge duplicates.
            String rpsql ="SELECT usid,udsid,uid,class,bsn,user_studydata.book,chapter,data,data1,data2,datatime,status,bkid FROM user_studydata";
            rpsql+=" LEFT JOIN bible_book_name ON bible_book_name.book=user_studydata.book";
            rpsql+=" WHERE user_studydata.status=1 AND bible_book_name.bid="+firstBid;
            rpsql+=" AND uid="+ Global.userdata.AccountUid;
            rpsql+=" AND class=1";
            rpsql+=" GROUP BY bkid,chapter,data ORDER BY bkid,chapter,data";
            rptData = Global.sqllib.ExecSQLRS(rpsql);
        }

        // The adapter reads the rptData field, so reassigning it and notifying is enough to
        // refresh the list.
        mAdapter.notifyDataSetChanged();
    }

    class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ItemViewHolder> {
        /**
         * API 24 and later need the mode flag; older versions only have the one-argument form.
         */
        Spanned convertHTML(String html) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            else
                return Html.fromHtml(html);
        }

        @Override
        public ReportAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvitem_contentverse, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ReportAdapter.ItemViewHolder holder, int position) {
            String[] data = rptData.get(position);

            // The bsn column maps to a bible id; if none matches, the first bible is used.
            int bid = bb.GetBibleID(data[4]);
            if (bid == -1)
                bid=bb.GetFirstBibleID();
            String bn = bb.GetBookName(bid, data[5]);
            // Builds the "book:chapter:verse" key that GetVerseContent looks up.
            String fbn = data[5] + ":" + data[6] + ":" + data[7];
            // The alpha byte is masked off, so 0xFF336699 formats as "#336699".
            String fc=String.format("#%06X", 0xFFFFFF & Global.userstyle.ContentVerseNumColor);
            String html="<font color="+fc+">"+bn+":"+data[6]+":"+data[7]+"</font> ";
            // Literal backslash-n sequences in the stored text become HTML line breaks.
            html += bb.GetVerseContent(bid, fbn).replace("\\n", "<br/>");
            holder.tv_bc.setText(convertHTML(html));
            holder.tv_bc.setGravity(Gravity.START);
            holder.tv_bc.setTextSize(Global.userstyle.ContentVerseFontSize);
            holder.tv_bc.setTextColor(Global.userstyle.ContentVerseTextColor);
            holder.tv_bc.setBackgroundColor(Global.userstyle.ContentVerseBackColor);
            final int clickBid = bid;
            holder.tv_bc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller reads the keys Bid, Book, Chap and Verse from the result intent.
                    Bundle bun = new Bundle();
                    bun.putInt("Bid", clickBid);
                    bun.putString("Book", data[5]);
                    bun.putInt("Chap", Integer.parseInt(data[6]));
                    bun.putInt("Verse", Integer.parseInt(data[7]));
                    Intent intent = new Intent();
                    intent.putExtras(bun);
                    setResult(RESULT_OK, intent);
                    finish();
                    // The counter update still runs after finish(), because finish only schedules
                    // the activity to close.
                    bb.UpdateUserStudyData(Integer.parseInt(data[0]), "data2=data2+5");
                }
            });
        }

        @Override
        public int getItemCount() {
            return rptData.size();
        }

        /**
         * ViewHolder
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            View v;

            TextView tv_bc;

            /**
             * ViewHolder
             */
            ItemViewHolder(View itemView) {
                super(itemView);
                v = itemView;

                tv_bc = v.findViewById(R.id.tv_bc);
            }
        }

    }

    /**
     * One division or book: BigNum is completed rounds, readCount is chapters read in the current
     * round, and totalCount is all chapters.
     */
    class bibleDiv
    {
        String divName="";
        String fullName="";
        String[] includeDiv;
        int BigNum=Integer.MAX_VALUE;
        int readCount=0;
        int totalCount=0;

        /**
         * Group constructor; its counts are filled in by RecalcDivNum.
         */
        private bibleDiv(String name, String includeList, String full) {
            initString(name,includeList,full);
        }

        /**
         * Leaf constructor; each string must parse as an integer or construction throws.
         */
        private bibleDiv(String name, String includeList, String full, String bigNum, String read, String total) {
            initString(name,includeList,full);
            BigNum=Integer.parseInt(bigNum);
            readCount=Integer.parseInt(read);
            totalCount=Integer.parseInt(total);
        }

        /**
         * Rounds 1 to 6 get their own shade; 0 or more than 6 stays white.
         */
        private String bgColor() {
            String c="FFFFFF";
            switch(BigNum)
            {
                case 1:
                    c="FFEEEE";
                    break;
                case 2:
                    c="FFFF88";
                    break;
                case 3:
                    c="FFB566";
                    break;
                case 4:
                    c="FFAAAA";
                    break;
                case 5:
                    c="F35807";
                    break;
                case 6:
                    c="E33B04";
                    break;
            }
            return c;
        }

        private void initString(String name, String includeList, String full) {
            divName=name;
            // An empty list leaves includeDiv null, which is how RecalcDivNum spots a leaf.
            if (includeList.length()>0)
                includeDiv=includeList.split("\\|");
            fullName=full;
        }

        /**
         * Example: 23 read of 30 gives 76.67; a zero total gives 0 rather than dividing by zero.
         */
        private double readPCT() {
            if (totalCount<=0) return 0d;
            return (float)this.readCount*100F/(float)this.totalCount;
        }

        private String FontDiv(String text,String size) {
            if (size.length()==0) {
                return text;
            } else {
                return "<font size='" + size + "'>" + text + "</font>";
            }
        }
        private String TD(int colspan,String s,String mid,String append,String pf,boolean urlAdd) {
            return TD(colspan,s,"",mid,append,pf,urlAdd);
        }
        private String TD(int colspan,String s,String fsize,String mid,String append,String pf,boolean urlAdd) {
            String r = "<td colspan="+colspan+" bgcolor='#" +bgColor() + "'" +s+">";
            String dfname=urlAdd?"<a style='text-decoration:none;' href='report://"+divName+"'>"+fullName+"</a>":fullName;
            r+=FontDiv(dfname,fsize);
            r += mid;
            r += FontDiv(BigNum+"",fsize);
            r += append;
            r += FontDiv(String.format(pf, readPCT())+"%",fsize);
            r+= "</td>";
            return r;
        }

        public String TD(String mid) {
            return TD(1, "", mid, " - ", "%.2f", false);
        }
        public String TD(String mid,String pf) {
            return TD(1, "", mid, " - ", pf, false);
        }
        /**
         * Centered heading cell with the round count enlarged and the percent to two decimals.
         */
        private String TD1(int colspan,String fsize) {
            String mid="<br/><font size='+2'>";
            String append="</font> - ";
            return TD(colspan, " align='center'", fsize, mid, append, "%.2f", false);
        }
        /**
         * Splits into three cells (linked name, tinted rounds, whole-number percent) so each group
         * lines up in a column.
         */
        private String TD2() {
            String mid="</td><td bgcolor='#"+bgColor()+"' align='right'>";
            String append="</td><td align='right'>";
            return TD(1, "", mid, append, "%.0f", true);
        }
        /**
         * Five cells in the same order as the headers built in TABLE.
         */
        private String TDX() {
            String r="<td>"+fullName;
            r+="</td><td bgcolor='#"+bgColor()+"' align='center'>"+BigNum;
            r+="</td><td align='center'>"+readCount;
            r+="</td><td align='center'>"+totalCount;
            r+="</td><td align='right'>"+String.format("%.0f", readPCT())+"%</td>";
            return r;
        }

        /**
         * Header labels come from string resources; children missing from divList are skipped.
         */
        private String TABLE() {
            if (includeDiv.length==0) return "";
            String r="<table border=1>";
            r+="<tr>";
            r+="<th>"+getString(R.string.msg_report_bookname)+"</th>";
            r+="<th>"+getString(R.string.msg_report_doneconut)+"</th>";
            r+="<th>"+getString(R.string.msg_report_readchapter)+"</th>";
            r+="<th>"+getString(R.string.msg_report_totalchapter)+"</th>";
            r+="<th>"+getString(R.string.msg_report_progress)+"</th></tr>";
            for (String subDiv: includeDiv) {
                bibleDiv child=divList.get(subDiv);
                if (child==null) continue;
                r+="<tr>";
                r+=child.TDX();
                r+="</tr>";
            }
            r+="</table>";
            return r;
        }
    }


}
