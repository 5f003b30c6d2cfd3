/*
 * Drives ContentActivity, the reading screen, through Robolectric after a sample bible is imported
 * from MainActivity. The tests cover verse rows, parallel text, notes and Strong numbers, chapter
 * moves and the remembered place, both passage selectors, study notes, reports and plan readings.
 * Helpers read list rows after idling the main looper, follow the screen that ContentActivity
 * started for a result, and hand that screen's result back. This lets each screen-to-screen step
 * run by hand in the order the app would run it.
 */
package tw.alrodor.mikelee.drbible.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;
import tw.alrodor.mikelee.drbible.bcselector.BCSelector2Activity;
import tw.alrodor.mikelee.drbible.bcselector.BCSelectorActivity;
import tw.alrodor.mikelee.drbible.bibleplan.BiblePlanActivity;
import tw.alrodor.mikelee.drbible.bibleplan.MLBiblePlan;
import tw.alrodor.mikelee.drbible.menu.ReportActivity;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * Kept so that tests can pause, resume or destroy the screen, making it rebuild with changed
     * settings.
     */
    private ActivityController<ContentActivity> ctl;
    private ContentActivity act;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database and settings
        // Settings are cleared too, so switches a test changes, such as FullPageParallel or
        // ShowStudyRecord, do not carry into the next test.
        Global.usersetting = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.importBible(main);
        // Builds the reading screen from the intent MainActivity started, as the app would open
        // it.
        ctl = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        act = ctl.get();
    }

    private TextView row(Activity a, int rv, int i) {
        // Idling first lets pending layout and posted work finish before a row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // i counts laid-out child rows, which include section and note rows, so a row index is not
        // a verse number.
        return ((RecyclerView) a.findViewById(rv)).getChildAt(i).findViewById(R.id.tv_bc);
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = act.findViewById(R.id.rv_content);
        StringBuilder s = new StringBuilder();
        // Joins the text of every laid-out row, one per line, for contains checks.
        for (int i = 0; i < rv.getChildCount(); i++) s.append(row(act, R.id.rv_content, i).getText()).append('\n');
        return s.toString();
    }

    private <T extends Activity> T follow(Class<T> c) {
        // Peeking leaves the request queued, so back() can still take it later with
        // getNextStartedActivityForResult.
        Intent req = shadowOf(act).peekNextStartedActivityForResult().intent;
        assertEquals(c.getName(), req.getComponent().getClassName());
        return Robolectric.buildActivity(c, req).setup().get();
    }

    // hands the finished screen's result to ContentActivity
    private void back(Activity from) {
        assertTrue(from.isFinishing());
        // The queued request is taken here and the finished screen's code and data are delivered
        // for it, as the framework would.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void readsChaptersAcrossBooksAndKeepsThePlace() {
        // Row text starts with the verse number, so verse 1 reads as "1 At the very start".
        assertTrue(shown().contains("1 At the very start God made the sky"));
        assertEquals("Plain Sample Bible", act.getSupportActionBar().getSubtitle());
        // Row 0 is the section heading, painted with the section back colour, and row 1 is verse
        // 1.
        assertEquals(Global.userstyle.ContentSectionBackColor, ((ColorDrawable) row(act, R.id.rv_content, 0).getBackground()).getColor());
        assertEquals(Global.userstyle.ContentVerseTextColor, row(act, R.id.rv_content, 1).getCurrentTextColor());

        // the library's notes, Strong numbers, bible data and a second bible, under their verses
        for (String f : new String[]{"bfid:2", "bfid:3", "bfid:4", "bfid:5"}) TestSupport.importFile(act, f);
        // Set directly on the shared settings; the pause and resume below make the screen rebuild
        // with it.
        Global.usersetting.FullPageParallel = true;
        ctl.pause().resume();
        // With the four imports and parallel shown, row 2 is the second bible's verse 1, row 3 is
        // the note for verse 1, and row 4 is verse 2.
        Spanned parallel = (Spanned) row(act, R.id.rv_content, 2).getText();
        assertTrue(parallel.toString().startsWith("Plain Retold Bible First of all, God formed"));
        // The parallel bible's name at index 0 carries the parallel title colour.
        assertEquals(Global.userstyle.ContentParallelTitleColor, parallel.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        TextView note = row(act, R.id.rv_content, 3);
        assertEquals("The first verse names the maker before anything else is told.", note.getText().toString());
        // The note is coloured with the hex value stored for the notes file in import_list, which
        // is kept without a leading #.
        assertEquals(Color.parseColor("#" + Global.sqllib.ExecSQLScalar("SELECT color FROM import_list WHERE filetype='BN'")), note.getCurrentTextColor());
        Spanned verse2 = (Spanned) row(act, R.id.rv_content, 4).getText();
        // The Strong number H430 follows its word directly in the verse text.
        assertTrue(verse2.toString().contains("Spirit of GodH430 moved"));
        // Clicking the number's span opens its dictionary entry in an alert dialog.
        verse2.getSpans(0, verse2.length(), ClickableSpan.class)[0].onClick(row(act, R.id.rv_content, 4));
        assertEquals("God; the one who made all things", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(act).clickMenuItem(R.id.action_nextchap);   // GEN 2: a place under verse 4
        // In GEN 2 the place name is row 5, under verse 4.
        TextView eden = row(act, R.id.rv_content, 5);
        assertEquals("Eden", eden.getText().toString());
        assertEquals(Global.userstyle.ContentLinkColor, eden.getCurrentTextColor());
        // A left compound drawable is expected on the place row.
        assertTrue(eden.getCompoundDrawables()[0] != null);
        eden.performClick();
        // The click starts a view intent for the place's web page.
        assertEquals("https://en.wikipedia.org/wiki/Garden_of_Eden", shadowOf(act).getNextStartedActivity().getDataString());

        for (int i = 0; i < 2; i++) shadowOf(act).clickMenuItem(R.id.action_nextchap);   // GEN 3, PS 1
        assertTrue(shown().contains("Happy is the one"));
        // One step back to GEN 3, the place the next screen should remember.
        shadowOf(act).clickMenuItem(R.id.action_prevchap);
        ctl.pause().stop().destroy();
        // A new screen with no intent extras must open at the saved place, GEN 3, not at the start
        // of the bible.
        act = Robolectric.buildActivity(ContentActivity.class).setup().get();
        assertTrue(shown().contains("The snake was more cunning"));
        assertTrue(act.getSupportActionBar().getTitle().toString().startsWith("Genesis"));
    }

    @Test
    public void passageChosenInSelectorIsShown() {
        // The book selector is started for a result, which back() returns later.
        shadowOf(act).clickMenuItem(R.id.action_bcselector);
        BCSelectorActivity sel = follow(BCSelectorActivity.class);
        RecyclerView grid = sel.findViewById(R.id.rv_bcgrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_sname);
            // Clicks the cell whose short name is Jn; cells without tv_sname are skipped.
            if (name != null && name.getText().toString().equals("Jn")) grid.getChildAt(i).performClick();
        }
        // Clicking a book opens a number pad dialog for chapter and verse.
        Dialog pad = ShadowDialog.getLatestDialog();
        pad.findViewById(R.id.d2).performClick();          // chapter 2 (John has 2)
        pad.findViewById(R.id.d1).performClick();          // verse 1
        pad.findViewById(R.id.btn_enter).performClick();
        // Idle before back() so the selector's finish and result are in place.
        shadowOf(Looper.getMainLooper()).idle();
        back(sel);
        assertTrue(shown().contains("a wedding in Cana"));
    }

    @Test
    public void bookGridOpensOnTheCallersBible() {
        TestSupport.importFile(act, "bfid:5");   // a second bible: Genesis only
        // Index 1 of the active bibles is the second bible imported; its bid goes into the intent.
        int bid = Integer.parseInt(Global.bb.GetActiveBibles().get(1)[0]);
        BCSelector2Activity sel = Robolectric.buildActivity(BCSelector2Activity.class, new Intent(act, BCSelector2Activity.class)
                .putExtra("Bid", bid).putExtra("Book", "GEN").putExtra("Chap", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner must open on the caller's bible, at position 1, not on the first bible.
        assertEquals(1, ((Spinner) sel.findViewById(R.id.Spinner01)).getSelectedItemPosition());
        // The book table's first row has a single cell because the second bible holds Genesis
        // only.
        assertEquals(1, ((TableRow) ((TableLayout) sel.findViewById(R.id.TableLayout07)).getChildAt(0)).getChildCount());
    }

    /**
     * Follows to the note editor, replaces the text unless it is null, presses the given button
     * and returns the result; delete passes null to keep the text as it is.
     */
    private void editNote(String text, int button) {
        ContentNoteEditorDialog ed = follow(ContentNoteEditorDialog.class);
        if (text != null) ((EditText) ed.findViewById(R.id.etNote)).setText(text);
        ed.findViewById(button).performClick();
        back(ed);
    }

    @Test
    public void noteAddedEditedAndDeletedUnderItsVerse() {
        row(act, R.id.rv_content, 2).performClick();        // verse 2
        // A verse row click opens its action list, and item 0 leads to the note editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        editNote("Deep water", R.id.buttonsave);
        // The new note shows as row 3, directly under verse 2, pushing verse 3 down to row 4.
        assertEquals("Deep water", row(act, R.id.rv_content, 3).getText().toString());

        // Clicking the note row opens the editor on that note.
        row(act, R.id.rv_content, 3).performClick();
        editNote("Deep water, no shape", R.id.buttonsave);
        assertEquals("Deep water, no shape", row(act, R.id.rv_content, 3).getText().toString());
        assertEquals("PSB", Global.sqllib.ExecSQLScalar("SELECT bsn FROM user_studydata WHERE class=2"));   // kept its bible
        assertTrue(row(act, R.id.rv_content, 4).getText().toString().startsWith("3 God said"));
        Global.usersetting.ShowStudyRecord = false;   // the study records switch hides it
        // The pause and resume make the screen rebuild with the switch off.
        ctl.pause().resume();
        assertFalse(shown().contains("Deep water"));
        Global.usersetting.ShowStudyRecord = true;
        // Switched back on and rebuilt, so the note is at row 3 again for the delete.
        ctl.pause().resume();

        row(act, R.id.rv_content, 3).performClick();
        editNote(null, R.id.buttondelete);
        assertFalse(shown().contains("Deep water"));
    }

    @Test
    public void noteKeptWhenSavedWithoutThePictureAskedFor() {
        row(act, R.id.rv_content, 2).performClick();        // verse 2
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        editNote("Deep water", R.id.buttonsave);
        row(act, R.id.rv_content, 3).performClick();
        ContentNoteEditorDialog ed = follow(ContentNoteEditorDialog.class);
        ed.findViewById(R.id.buttoncamera).performClick();   // no camera here: no picture comes
        ed.findViewById(R.id.buttonsave).performClick();
        // Saving after the camera gave nothing must still leave one stored record under the note's
        // usid.
        assertEquals(1, Global.bb.GetUserStudyData(ed.usid).size());
    }

    @Test
    public void myVerseIsListedAndReadChapterCountsInReport() {
        row(act, R.id.rv_content, 1).performClick();        // verse 1
        // Item 1 of the verse's action list records it as my verse, which the list below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(act).clickMenuItem(R.id.action_nextchap);   // reads GEN 2

        // The reading report is opened for a result.
        shadowOf(act).clickMenuItem(R.id.action_report);
        ReportActivity rep = follow(ReportActivity.class);
        WebView wv = (WebView) ((ViewGroup) rep.findViewById(R.id.llWebView)).getChildAt(0);
        // Only GEN 2 counts as read: 1 of 7 chapters is 14.29%.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("14.29%"));   // 1 of the bible's 7 chapters
        // Drops the report's queued request, which is never handed back, so follow() below finds
        // the next one.
        shadowOf(act).getNextStartedActivityForResult();

        shadowOf(act).clickMenuItem(R.id.action_myverse);
        rep = follow(ReportActivity.class);
        // One entry: the verse marked above.
        assertEquals(1, ((RecyclerView) rep.findViewById(R.id.rv_rplist)).getAdapter().getItemCount());
        // Clicking the entry finishes the report with its passage, and back() hands it to the
        // reading screen.
        row(rep, R.id.rv_rplist, 0).performClick();
        back(rep);
        assertTrue(shown().contains("At the very start God made"));

        rep = Robolectric.buildActivity(ReportActivity.class).setup().get();   // no extras: the study report
        // The study report still puts a single WebView into the layout.
        assertEquals(1, ((ViewGroup) rep.findViewById(R.id.llWebView)).getChildCount());
    }

    @Test
    public void readingTodaysPlanChapterMarksItDone() {
        // the stand-in's subscription 5001 starts on the day the service starts: its reading of today
        MLBiblePlan bp = new MLBiblePlan(new String[]{"5001", "", "", ""});
        // A one-slot array lets the callback set the flag from inside the lambda.
        boolean[] done = {false};
        // OR keeps done set once it has been seen, whatever other keys arrive later.
        bp.ImportBiblePlan(act, Global.sqllib, (k, v) -> done[0] |= k.equals("done"));
        TestSupport.waitFor(() -> done[0]);
        // Exactly one reading is due today before anything is read.
        assertEquals(1, Global.bb.GetTodayPlan().size());

        shadowOf(act).clickMenuItem(R.id.action_bibleplan);
        BiblePlanActivity plans = follow(BiblePlanActivity.class);
        RecyclerView rv = plans.findViewById(R.id.rv_bplist);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView reading = rv.getChildAt(i).findViewById(R.id.tv_sch);
            // Clicks every reading row; rows without tv_sch are skipped.
            if (reading != null) reading.performClick();
        }
        // The plan screen finishes with the reading's passage, which the reading screen then
        // opens.
        back(plans);
        assertTrue(act.getSupportActionBar().getTitle().toString().startsWith("Genesis"));
        // Opening the reading marked it done, so nothing is left for today.
        assertEquals(0, Global.bb.GetTodayPlan().size());
    }
}
