/*
 * Book selector screen that lays a bible's books out as a table of text cells. The launching
 * intent supplies the current bible id, book and chapter. onCreate fills a spinner with the active
 * bibles and preselects the matching one. The spinner's selection listener then loads that bible's
 * books and rebuilds the table with Cols cells per row, starting a new row at MAT. readContext
 * just closes the screen.
 */
package tw.alrodor.mikelee.drbible.bcselector;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;
import tw.alrodor.mikelee.drbible.common.MLUIStyle;

public class BCSelector2Activity extends AppCompatActivity {
    private Context ctx;
    /**
     * bb and userstyle are read from Global when the activity object is constructed, so this
     * screen relies on Global having been initialised before it starts.
     */
    private MLBible bb = Global.bb;
    private final MLUIStyle userstyle = Global.userstyle;
    ArrayList<String[]> Bibles;
    ArrayList<String[]> Books;
    int bid=-1;
    String book="GEN";
    int chap=1;
    TableLayout table;
    int Cols=6;	//每列欄數

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bcselector2);

        Bundle extras=getIntent().getExtras();
        // If "Bid" is absent, 0 is used, and the spinner matches on that value.
        bid=extras.getInt("Bid", 0);
        book=extras.getString("Book");
        chap=extras.getInt("Chap", 1);

        ctx=this.getBaseContext();

        table=(TableLayout)findViewById(R.id.TableLayout07);
        Bibles=bb.GetActiveBibles();
        // Column 1 of each bible row is its display name and column 0 its id as a string. The id
        // is compared with ""+bid; if nothing matches, sel stays 0 and the first bible is
        // preselected.
        String[] sBibles = new String[Bibles.size()];
        int sel=0;
        for(int i=0;i< Bibles.size();i++){
            sBibles[i]=Bibles.get(i)[1];
            if(Bibles.get(i)[0].equals(""+bid)) sel=i;
        }

        Spinner spBibles=(Spinner)findViewById(R.id.Spinner01);
        ArrayAdapter<String> adapter=
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sBibles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBibles.setAdapter(adapter);
        // The table is built only by the selection listener, so the first table appears when the
        // spinner reports this selection.
        spBibles.setSelection(sel);

        //個別版本選擇
        spBibles.setOnItemSelectedListener(selectbible);
    }

    private AdapterView.OnItemSelectedListener selectbible=
            new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {
                    // For an ArrayAdapter the item id equals the position, so id indexes Bibles
                    // directly.
                    bid=Integer.parseInt(Bibles.get((int)id)[0]);

                    Global.SendUserLog(ctx, "BBCVSelector", "selectbible", ""+bid);

                    Books=bb.GetBookData(bid);

                    //按鈕顯示的轉折點
                    int FirstMenuMax=27;
                    // Rows needed per testament at Cols=6: ceil(27/6)=5 for the last 27 books;
                    // with 66 books, ceil(39/6)=7 for the rest.
                    FirstMenuMax=(int)Math.ceil((double)FirstMenuMax/Cols);
                    int SecondtMenuMax=Books.size()-27;
                    SecondtMenuMax=(int)Math.ceil((double)SecondtMenuMax/Cols);

                    View rootView = getWindow().findViewById(android.R.id.content);

                    // Old rows are cleared so that choosing another bible does not append a second
                    // table.
                    table.removeAllViews();
                    TableLayout.LayoutParams tlp=new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                            TableLayout.LayoutParams.WRAP_CONTENT);
                    TableRow tr= null;
                    int Cidx=0;
                    for(int i=0; i<Books.size(); i++){
                        String[] Book=Books.get(i);
                        String B=Book[2];

                        if(B.equals(book)){
                        }

                        // A row opens every Cols cells, and also at MAT, where Cidx is reset so
                        // the New Testament starts on a fresh row. For example, 39 earlier books
                        // fill 6 rows plus 3 cells, and MAT then begins row 8.
                        if(Cidx%Cols==0 || Book[2].equals("MAT")){
                            tr=new TableRow(ctx);
                            tr.setBackgroundColor(Color.WHITE);
                            table.addView(tr, tlp);
                            Cidx=0;
                        }
                        // Cidx starts at 0, so the first book always opens a row before any cell
                        // is added.
                        if(tr==null)
                            continue;

                        TextView t=new TextView(ctx);
                        t.setText(Book[4]);
                        t.setTextColor(userstyle.BookColor(bb.getBookGroupNo(B)));
                        t.setGravity(Gravity.CENTER);
                        t.setTextSize(20);
                        // The tag holds the book's index in Books. The text colour comes from the
                        // book's group number via userstyle.
                        t.setTag(i);
                        t.setBackgroundResource(R.drawable.shape_bg_border);
                        tr.addView(t);
                        Cidx++;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    public void readContext(View v){
        this.finish();
    }

}
