/*
 * Full-screen picker that returns a bible id, book, chapter and verse to its caller. onCreate
 * reads the current position from the intent, initialises Global if needed and fills a spinner of
 * active bibles. Each selection runs ShowBible, which loads that bible's books, sizes cells from
 * the longest short name and the screen, and binds a sectioned RecyclerView in grid or list mode.
 * The sections are OT, NT, and AX for books after REV. Tapping a book opens
 * BCSelectorNumberDialog; a normal dismissal sends the choice back through setResult and finishes.
 */
package tw.alrodor.mikelee.drbible.bcselector;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;
import tw.alrodor.mikelee.drbible.common.MLUIStyle;

public class BCSelectorActivity extends AppCompatActivity {
    private Context ctx;
    private MLBible bb;
    private MLUIStyle userstyle;
    ArrayList<String[]> Bibles;
    ArrayList<String[]> Books;
    int bid=-1;
    String book="GEN";
    int chap=1;
    int verse=1;
    Spinner spBibles;
    int Cols;	//每列欄數
    int Rows;   //總列數
    /**
     * Cell size in pixels. ShowBible recomputes both fields, so these defaults apply only until
     * the first call.
     */
    int nBookWid=80;
    int nBookHei=40;
    int useLayout=0; //0: grid, 1: list
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bcselector);

        Bundle extras=getIntent().getExtras();

        // Without extras, getExtras() returns null and the first getInt throws. The catch then
        // leaves the field defaults in place: bid -1, "GEN", chapter 1.
        try{
            bid=extras.getInt("Bid", 0);
            book=extras.getString("Book");
            chap=extras.getInt("Chap", 1);
            Log.d("BCSelector:onCreate", "Bid="+bid+",Book="+book+",Chap="+chap);
        }catch(Exception e){
            Global.ReportException(ctx, e);
            e.printStackTrace();
        }
        ctx=this.getBaseContext();

        // Global is initialised here when no earlier screen has done it, so bb and userstyle below
        // are taken after init.
        if(Global.bb==null)
            Global.init(ctx);

        bb=Global.bb;
        userstyle=Global.userstyle;
        spBibles=findViewById(R.id.Spinner01);
        initSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        Log.d("BCSelector:onConfig", "Bid="+bid);
        super.onConfigurationChanged(newConfig);

        if(Bibles.size()==0)
            initSpinner();

        ShowBible(bid);
    }

    /**
     * Rebuilds the bible list and adapter. It does nothing while bb is null.
     */
    private void initSpinner(){
        if(bb==null)
            return;

        Bibles=bb.GetActiveBibles();
        String[] sBibles = new String[Bibles.size()];
        for(int i=0;i< Bibles.size();i++){
            sBibles[i]=Bibles.get(i)[1];
        }

        ArrayAdapter<String> adapter=
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sBibles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBibles.setAdapter(adapter);

        //個別版本選擇
        spBibles.setOnItemSelectedListener(selectbible);

        for(int i=0; i< Bibles.size(); i++){
            // Column 0 holds the bible id as a numeric string.
            if(Integer.parseInt(Bibles.get(i)[0])==bid) {
                spBibles.setSelection(i);
                break;
            }
        }
    }

    private AdapterView.OnItemSelectedListener selectbible=
            new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {
                    // For an ArrayAdapter the item id equals the position, so it indexes Bibles.
                    bid=Integer.parseInt(Bibles.get((int)id)[0]);
                    ShowBible(bid);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * Loads the books for bid and rebuilds the RecyclerView. Cell sizes depend on the current
     * screen metrics, and the item layout depends on useLayout.
     */
    private void ShowBible(int bid){
        Global.SendUserLog(ctx, "BBCVSelector", "selectbible", ""+bid);

        Books=bb.GetBookData(bid);

        // idx becomes the adapter position of the current book, or stays -1 if the book is not in
        // this bible. hdr counts the section headers up to that book. For example, GEN at i=0
        // gives hdr 1 and idx 1; if MAT is at i=39, hdr becomes 2 and idx 41.
        int idx=-1, hdr=0;
        String sBookLong="";

        for(int i=0; i<Books.size(); i++) {
            String[] Book = Books.get(i);
            String B = Book[2];
            String sname=Book[4];
            if(sname.length()>sBookLong.length())
                sBookLong=sname;

            // The adapter puts a section header before the first book, at MAT and after REV.
            if(i==0 || B.equals("MAT") || Books.get(i-1)[2].equals("REV"))
                hdr++;
            if(B.equals(book)){
                idx=i+hdr;
            }
        }

        // The cell layout is inflated only to borrow its Paint, so widths are measured in the
        // cells' own text style. 32 px are added as padding.
        TextView tv_sname = (TextView) getLayoutInflater().inflate(R.layout.rvitem_bcscell, null).findViewById(R.id.tv_sname);
        Paint pt = tv_sname.getPaint();
        nBookWid=(int)pt.measureText(sBookLong)+32;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Columns are how many cells fit across the screen; for example, 1080 px / 152 px gives 7.
        Cols=metrics.widthPixels/nBookWid;
        // The last 27 books and the rest are counted separately, because each section starts a new
        // row. With 66 books and 7 columns, ceil(39/7)=6 plus ceil(27/7)=4 gives 10 rows.
        double WiOT=Math.ceil((double)(Books.size()-27)/Cols);
        double WiNT=Math.ceil((double)27/Cols);
        Rows=(int)(WiOT+WiNT);

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rv_bcgrid);

        if(mRecyclerView!=null){
            //Get dimensions of text, this can be set if you know what the text will be
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.rvitem_bcsheader, null).findViewById(R.id.tv_header);
            // The OT header string stands in for any header when measuring the header text height.
            String dummyText= getString(R.string.msg_header_ot);
            Rect bounds = new Rect();
            Paint textPaint = tv.getPaint();
            textPaint.getTextBounds(dummyText, 0, dummyText.length(), bounds);
            int height = bounds.height();

            // Cell height shares the space left after the list's top offset, a 60 px margin and
            // two header heights. For example, (2000-100-60-80)/10 gives 176 px per row.
            nBookHei=(metrics.heightPixels-mRecyclerView.getTop()-60-height*2)/Rows;

            mRecyclerView.setBackgroundResource(R.color.white);
            // A fresh adapter is made on each call. Item holders are created again, so they pick
            // up the current useLayout.
            BCSectionAdapter BCSa=new BCSectionAdapter(Books);
            mRecyclerView.setAdapter(BCSa);

            // List mode scrolls to the current book, given by its adapter position (its index in
            // Books plus the headers before it), with a 20 px offset.
            if(useLayout!=0){
                LinearLayoutManager llm=new LinearLayoutManager(ctx);
                mRecyclerView.setLayoutManager(llm);
                llm.scrollToPositionWithOffset(idx, 20);

            }else{
                // In grid mode the span lookup lets each section header take a full row while
                // books take one span each.
                GridLayoutManager glm=new GridLayoutManager(ctx, Cols);
                mRecyclerView.setLayoutManager(glm);
                SectionedSpanSizeLookup ssl=new SectionedSpanSizeLookup(BCSa, glm);
                glm.setSpanSizeLookup(ssl);
            }

        }
    }

    /**
     * Toggles useLayout between 0 and 1. The button icon then shows the other layout and the list
     * is rebuilt.
     */
    public void switchLayout(View view){
        useLayout = 1-useLayout;
        ImageButton btnBCS=(ImageButton)view;
        btnBCS.setImageResource((useLayout==0)?R.drawable.btn_bcs_linear:R.drawable.btn_bcs_grid);
        ShowBible(bid);
    }

    /**
     * bookdata columns used here: 0 is the bible id, 2 the book code, 5 the highest chapter. The
     * dialog starts at the current chapter.
     */
    private void showBBCVDialog(final String[] bookdata){
        final BCSelectorNumberDialog numDialog=new BCSelectorNumberDialog(this);

        bid=Integer.parseInt(bookdata[0]);
        book=bookdata[2];
        numDialog.chapFormat = Global.bb.GetBCName(bid, book, "%1$s");
        numDialog.chap = chap;
        numDialog.MaxChap = Integer.parseInt(bookdata[5]);
        numDialog.Init();

        numDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                // A negative chapter means no choice was made, so chap and verse are left
                // unchanged.
                if(numDialog.chap<0)
                    return;
                chap=numDialog.chap;
                verse=numDialog.verse;
                // Only a normal dismissal returns the result. Otherwise the new chapter and verse
                // are kept and the picker stays open.
                if(numDialog.normalDismiss)
                    dismissActivity();
            }
        });

        numDialog.show();
    }

    /**
     * The result uses the same "Bid", "Book" and "Chap" keys as the incoming intent, plus "Verse".
     */
    private void dismissActivity(){
        Intent intent=new Intent();

        intent.putExtra("Bid", bid);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chap);
        intent.putExtra("Verse", verse);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    //<String -> testament; String[] -> books array>
    class BCSectionAdapter extends SectionedRecyclerViewAdapter<BCSectionAdapter.HeaderViewHolder, BCSectionAdapter.ItemViewHolder, BCSectionAdapter.FooterViewHolder> {
        /**
         * LinkedHashMap keeps sections in insertion order (OT, NT, AX). dataKey copies that order
         * so a section index can be mapped to its key.
         */
        private LinkedHashMap<String, ArrayList<String[]>> data = new LinkedHashMap<>();
        private ArrayList<String[]> Books;
        private List<String> dataKey;

        BCSectionAdapter(ArrayList<String[]> Books){
            this.Books=Books;

            // The section switches to NT just before MAT is added and to AX just after REV is
            // added. A section exists only once a book lands in it, so there is no AX when REV is
            // last.
            String section="OT";
            for(int i=0; i<Books.size(); i++){
                String[] BookData=Books.get(i);
                String B=BookData[2];

                if (B.equals("MAT"))
                    section="NT";
                if(!data.containsKey(section))
                    data.put(section, new ArrayList<String[]>());
                data.get(section).add(BookData);

                if(B.equals("REV"))
                    section="AX";
            }

            dataKey=new ArrayList<String>(data.keySet());
        }

        @Override
        protected int getItemCountForSection(int section) {
            return data.get(dataKey.get(section)).size();
        }

        @Override
        protected int getSectionCount() {
            return dataKey.size();
        }

        @Override
        protected boolean hasFooterInSection(int section){
            return false;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvitem_bcsheader, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        protected FooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType){
            View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.rvitem_imfile, parent, false);
            return new FooterViewHolder(view);
        }

        @Override
        protected BCSectionAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // The item layout is chosen when a holder is created, which is why ShowBible sets a
            // new adapter after useLayout changes.
            int resID=(useLayout==0)?R.layout.rvitem_bcscell:R.layout.rvitem_bcsbookrow;
            View v = LayoutInflater.from(parent.getContext()).inflate(resID, parent, false);
            return new BCSectionAdapter.ItemViewHolder(v);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            String headerStr = dataKey.get(section);
            switch (headerStr){
                case "OT": holder.mBCHeader.setText(R.string.msg_header_ot); break;
                case "NT": holder.mBCHeader.setText(R.string.msg_header_nt); break;
                default: holder.mBCHeader.setText(R.string.msg_header_ax); break;
            }
        }

        @Override
        protected void onBindSectionFooterViewHolder(FooterViewHolder holder, int section){
        }

        @Override
        protected void onBindItemViewHolder(BCSectionAdapter.ItemViewHolder holder, int section, int position) {
            // position counts within the section, not across the whole list.
            final String[] bkdata = data.get(dataKey.get(section)).get(position);
            final String bk=bkdata[2];
            holder.tv_sname.setText(bkdata[4]);

            int color = userstyle.BookColor(bb.getBookGroupNo(bk));
            holder.tv_sname.setTextColor(color);
            holder.tv_sname.setGravity(Gravity.CENTER);
            holder.tv_sname.setTextSize(20);

            // nBookHei comes from ShowBible so that the grid rows fill the screen height.
            holder.tv_sname.setHeight(nBookHei);

            // The full-name view (column 3) and the chapter-count view (column 5) exist only in
            // the list layout.
            if(useLayout==1){
                holder.tv_bname.setText(bkdata[3]);
                holder.tv_bname.setTextColor(color);
                holder.tv_maxchap.setText(bkdata[5]);
            }
            // The border background is reset on every bind, so a recycled view does not keep the
            // highlight of a previous book.
            holder.v.setBackgroundResource(R.drawable.shape_bg_border);
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped book becomes current before the dialog opens, so the highlight
                    // and the returned "Book" follow it.
                    book=bk;
                    showBBCVDialog(bkdata);
                }
            });
            if(bk.equals(book))
                holder.v.setBackgroundColor(userstyle.BCSelectorBookSelectedBackground);
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            FooterViewHolder(View v) {
                super(v);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView mBCHeader;
            HeaderViewHolder(View v) {
                super(v);
                mBCHeader = (TextView) v.findViewById(R.id.tv_header);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tv_sname;
            TextView tv_bname;
            TextView tv_maxchap;
            View v;

            ItemViewHolder(View v) {
                super(v);
                this.v=v;
                tv_sname = (TextView)v.findViewById(R.id.tv_sname);
                // In grid mode these views are not looked up and stay null. onBindItemViewHolder
                // touches them only when useLayout is 1.
                if(useLayout==1) {
                    tv_maxchap = (TextView) v.findViewById(R.id.tv_maxchap);
                    tv_bname = (TextView) v.findViewById(R.id.tv_bname);
                }
            }
        }


    }
}
