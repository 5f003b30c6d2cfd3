/*
 * Number-pad dialog for typing a chapter and a verse: the digit and command buttons edit whichever
 * of the two values has focus, and every press ends in a redraw that clamps both values and
 * highlights the focused field. The caller sets MaxChap and calls Init before showing it, then can
 * read chap, verse and normalDismiss once it closes; inside this class normalDismiss becomes true
 * only through Enter or a third verse digit. Focus moves to the verse on its own once no further
 * chapter digit could fit.
 */
package tw.alrodor.mikelee.drbible.bcselector;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

public class BCSelectorNumberDialog extends Dialog {
    /**
     * Wraps one keypad button; a value of 0 to 9 appends that digit, and -1 to -5 select the
     * Enter, delete, focus-toggle, up and down commands.
     */
    class GroupButton {
        ImageButton btn;
        int value;

        GroupButton(int _vgid, int _value) {
            btn = (ImageButton) findViewById(_vgid);
            btn.setBackgroundResource(R.drawable.shape_numpadbutton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.vibrate(10);
                    if (value >= 0) {
                        if (focusChap) {
                            // The first digit after a focus change replaces the old value instead
                            // of extending it.
                            if (firstKey) {
                                firstKey = false;
                                chap = 0;
                            }
                            chap = chap * 10 + value;
                            if (chap>MaxChap) chap = MaxChap;
                            // With MaxChap 150 (MCLen 3), keys 1 and 5 give 15, and 150 is not
                            // above 150, so focus stays; a third key 3 gives 153, clamped to 150
                            // with three digits, so focus moves to verse. Keys 2 and 5 instead
                            // give 25, and 250 > 150 moves focus at once.
                            if((""+chap).length() >= MCLen)
                                SwitchCV(false);
                            if(chap*10 > MaxChap)
                                SwitchCV(false);
                        } else {
                            if (firstKey) {
                                firstKey = false;
                                verse = 0;
                            }
                            verse = verse * 10 + value;
                            // Verses are capped at three digits; the third digit closes the dialog
                            // as a normal dismissal.
                            if((""+verse).length() >= 3) {
                                normalDismiss = true;
                                dismiss();
                            }
                        }
                    } else {
                        switch (value) {
                            case -1:    //btn_enter
                                normalDismiss = true;
                                dismiss();
                                break;
                            case -2:    //btn_del
                                // Delete drops the last digit by integer division, so 123 becomes
                                // 12; it leaves firstKey unchanged.
                                if (focusChap)
                                    chap = chap / 10;
                                else
                                    verse = verse / 10;
                                break;
                            case -3:    //btn_star
                                SwitchCV(!focusChap);
                                break;
                            case -4:    //btn_up
                                // Up and down may push the value out of range; the redraw below
                                // clamps it.
                                if (focusChap) chap++;
                                else verse++;
                                break;
                            case -5:    //btn_down
                                if(focusChap) chap--;
                                else verse--;
                                break;
                        }
                    }
                    // Every press redraws, which also clamps chap and verse.
                    ShowChapVerseText();
                }
            });
            allBtn.add(this);
            // value is set after the listener is attached, which works because the listener reads
            // it only when clicked.
            value = _value;
        }
    }

    private Context ctx;
    /**
     * Must be set before Init so that MCLen matches its digit count.
     */
    public int MaxChap;
    /**
     * Digit count of MaxChap; the constructor's 10 only holds until Init runs.
     */
    private int MCLen;
    private ArrayList<GroupButton> allBtn = new ArrayList<GroupButton>();
    /**
     * Starts at -1, which the first redraw turns into 0, shown as an empty field.
     */
    public int chap = -1;
    public int verse = 1;
    public String chapFormat = "%s";
    private String verseFormat = "%s";
    public boolean normalDismiss = false;
    private boolean focusChap = true;
    /**
     * True while the next digit should replace rather than extend the focused value; SwitchCV sets
     * it and a digit clears it.
     */
    private boolean firstKey = true;
    private TextView messagetext;
    private LinearLayout loChap;
    private TextView tvChap;
    private LinearLayout loVerse;
    private TextView tvVerse;

    BCSelectorNumberDialog(Context context) {
        super(context);

        MCLen=10;
        ctx = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // no title
        setContentView(R.layout.dialog_numberpad);

        verseFormat = ctx.getString(R.string.bcv_verse_format);

        messagetext = (TextView) findViewById(R.id.tvSubTime);

        tvChap = (TextView) findViewById(R.id.tvChap);
        tvVerse = (TextView) findViewById(R.id.tvVerse);
        loChap = (LinearLayout) findViewById(R.id.loChap);
        loChap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchCV(true);
            }
        });
        loVerse = (LinearLayout) findViewById(R.id.loVerse);
        loVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchCV(false);
            }
        });

        allBtn.add(new GroupButton(R.id.d0, 0));
        allBtn.add(new GroupButton(R.id.d1, 1));
        allBtn.add(new GroupButton(R.id.d2, 2));
        allBtn.add(new GroupButton(R.id.d3, 3));
        allBtn.add(new GroupButton(R.id.d4, 4));
        allBtn.add(new GroupButton(R.id.d5, 5));
        allBtn.add(new GroupButton(R.id.d6, 6));
        allBtn.add(new GroupButton(R.id.d7, 7));
        allBtn.add(new GroupButton(R.id.d8, 8));
        allBtn.add(new GroupButton(R.id.d9, 9));
        allBtn.add(new GroupButton(R.id.btn_enter, -1));
        allBtn.add(new GroupButton(R.id.btn_del, -2));
        allBtn.add(new GroupButton(R.id.btn_star, -3));
        allBtn.add(new GroupButton(R.id.btn_up, -4));
        allBtn.add(new GroupButton(R.id.btn_down, -5));
    }

    void Init() {
        // For example, MaxChap 150 gives MCLen 3.
        MCLen = ("" + MaxChap).length();
        ShowChapVerseText();
    }

    private void ShowChapVerseText() {
        ShowChapVerseText(focusChap);
    }
    private void ShowChapVerseText(boolean _focusChap) {
        // Chapter stays within 0..MaxChap; a verse above 200 wraps to 1, and zero or less becomes
        // 0, which displays as blank.
        if (chap > MaxChap) chap = MaxChap;
        if (chap <= 0) chap = 0;
        if (verse > 200) verse = 1;
        if (verse <= 0) verse = 0;

        tvChap.setText(chap > 0 ? "" + chap : "");
        tvVerse.setText(verse > 0 ? "" + verse : "");
        // Cyan marks the focused field while its next digit will replace the value.
        tvChap.setTextColor(_focusChap && firstKey ? Color.CYAN : Color.WHITE);
        tvVerse.setTextColor(_focusChap || !firstKey ? Color.WHITE : Color.CYAN);
        tvChap.setBackgroundColor(_focusChap ? Color.BLACK : Color.GRAY);
        tvVerse.setBackgroundColor(_focusChap ? Color.GRAY: Color.BLACK);
        loChap.setBackgroundResource(_focusChap ? R.drawable.shape_bcv_border : 0);
        loVerse.setBackgroundResource(_focusChap ? 0 : R.drawable.shape_bcv_border);
        // Both formats receive the int values; the default "%s" prints them as plain numbers.
        messagetext.setText(String.format(chapFormat, chap) + String.format(verseFormat, verse));

        // Focus is stored only after drawing, so SwitchCV can pass in the new focus while the old
        // one is still held.
        focusChap = _focusChap;

    }

    private void SwitchCV(boolean _focusChap) {
        // Resetting firstKey makes the next digit start the newly focused value afresh.
        firstKey = true;
        Global.vibrate();
        ShowChapVerseText(_focusChap);
    }
}
