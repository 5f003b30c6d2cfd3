/*
 * Checks the golden-verse home-screen widget from start to finish. A bible is imported and
 * bible_gv is cut down to one stored verse. The widget is then created and must show that verse
 * with its book's full name. The test waits until one more verse, taken from the web service's
 * list, has been added, and finally clicks the widget to open ContentActivity on the stored verse.
 * Every step reads and writes the same Global.sqllib, so the steps must run in this order.
 */
package tw.alrodor.mikelee.drbible.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GVWidgetTest {

    @Test
    public void updateShowsStoredVerseAddsServersAndTapOpensIt() throws Exception {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.importBible(main);
        Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup();   // keeps Last:Bid
        // Emptying the table first leaves exactly one row, so the widget's first update has only
        // one verse to show.
        Global.sqllib.ExecSQL("DELETE FROM bible_gv");   // the one stored verse: Psalms 1:2
        Global.sqllib.ExecSQL("INSERT INTO bible_gv (bls) VALUES ('PS:1:2')");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // The widget is created only after the table holds its single row, so the text read below
        // comes from that row.
        int id = widgets.createWidget(GVWidget.class, R.layout.widget_gv);
        View view = widgets.getViewFor(id);
        // The stored key "PS:1:2" comes out as "Psalms:1:2" followed by the verse text, so the
        // widget looks up the book's full name in the imported bible.
        assertEquals("Psalms:1:2 That one finds joy in the law of the Lord and thinks about it day and night.",
                ((TextView) view.findViewById(R.id.gverse)).getText().toString());

        List<String> dgv = Files.readAllLines(Paths.get("stubs/webservice/data/goldenverses.txt"));
        // The second verse arrives in the background. waitFor polls until the row count reaches 2,
        // and the exact count also shows that no more than one verse was added.
        TestSupport.waitFor(() -> Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_gv") == 2);
        String added = Global.sqllib.ExecSQLScalar("SELECT bls FROM bible_gv WHERE bls<>'PS:1:2'");
        // The added key is passed as the assertion message, so a failure prints the key that was
        // not found in goldenverses.txt.
        assertTrue(added, dgv.contains(added));

        view.findViewById(R.id.gvwidget).performClick();
        Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
        // The click's intent carries "Widget" as its NotificationMessage and the stored verse
        // under GVWidget:BLS, so ContentActivity can tell where it was opened from and which verse
        // to show.
        assertEquals("Widget", open.getStringExtra("NotificationMessage"));
        assertEquals("PS:1:2", open.getStringExtra("GVWidget:BLS"));
        ContentActivity act = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
        // Opening ContentActivity with that intent puts the verse's book into the action bar
        // title.
        assertTrue(act.getSupportActionBar().getTitle().toString().startsWith("Psalms"));
    }
}
