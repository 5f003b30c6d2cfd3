/*
 * Drives the search screen through Robolectric, from the app's main screen to the verse a tapped
 * result hands back. Setup builds MainActivity and imports a bible with TestSupport. It then lets
 * ContentActivity's search menu item request SearchActivity and builds that activity from the very
 * intent it asked for. The helpers act as a user would: search types into the box and presses the
 * button, row scrolls the list and idles the main looper so a row is bound before it is read, and
 * message reads the status line. Global.usersetting.UseMPSSearch is shared with other tests, so it
 * is reset to false both before and after each test, and only the server test turns it on.
 */
package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;
import tw.alrodor.mikelee.drbible.content.ContentActivity;

/** Search: SearchActivity as ContentActivity's menu opens it, over the stand-in's bible. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private SearchActivity act;
    private RecyclerView rv;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.importBible(main);
        // ContentActivity is built from the intent MainActivity started, so it opens on the bible
        // that was just imported.
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(content).clickMenuItem(R.id.action_search);
        // The search menu starts SearchActivity for a result, so its intent is taken from the
        // for-result queue.
        Intent req = shadowOf(content).getNextStartedActivityForResult().intent;
        act = Robolectric.buildActivity(SearchActivity.class, req).setup().get();
        rv = act.findViewById(R.id.rv_search);
        Global.usersetting.UseMPSSearch = false;   // the setting object outlives earlier tests
    }

    @After
    public void end() {
        // Reset again so the server search turned on by one test does not reach the tests that run
        // after this class.
        Global.usersetting.UseMPSSearch = false;
    }

    /**
     * Types kw into the search box and presses the search button; the results land in rv and the
     * count in tv_message.
     */
    private void search(String kw) {
        ((EditText) act.findViewById(R.id.editText1)).setText(kw);
        act.findViewById(R.id.btn_search).performClick();
    }

    /**
     * Scrolls position i into view and runs the main looper until idle so the row is laid out and
     * bound; without that, findViewHolderForAdapterPosition gives null for a row that is off
     * screen. Returns the row's tv_bc text.
     */
    private TextView row(int i) {
        rv.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_bc);
    }

    /**
     * The status line: msg_search_count followed by the hit count, or msg_searching while a server
     * search is still running.
     */
    private String message() {
        return ((TextView) act.findViewById(R.id.tv_message)).getText().toString();
    }

    /**
     * Three searches on one activity: a filtered keyword search, an empty search that lists the
     * first one in the history, and a search whose first row is tapped to return its verse.
     */
    @Test
    public void databaseSearchFiltersKeepsHistoryAndReturnsTappedVerse() {
        search("God -light @Gen");   // GEN 1:1, 1:2, 2:2, 2:3, 2:4, 3:1: not GEN 1:3, 1:4 (light) nor JHN 1:1 (John)
        // The count text is msg_search_count with the number appended, and the adapter holds one
        // row per matching verse.
        assertEquals(act.getString(R.string.msg_search_count) + 6, message());
        assertEquals(6, rv.getAdapter().getItemCount());
        // Each result row reads book name, chapter and verse joined by colons, then the verse
        // text.
        assertTrue(row(0).getText().toString().startsWith("Genesis:1:1 At the very start"));
        assertTrue(row(5).getText().toString().startsWith("Genesis:3:1 The snake"));

        search("");   // an empty box shows the history: keyword, bible, count
        assertEquals("God -light @Gen Plain Sample Bible (6)", row(0).getText().toString().trim());

        // Row 0 of this search is JHN 2:1: the tap finishes the activity with the Book, Chap and
        // Verse extras naming it.
        search("Cana");
        row(0).performClick();
        assertTrue(act.isFinishing());
        Intent res = shadowOf(act).getResultIntent();
        assertEquals("JHN", res.getStringExtra("Book"));
        assertEquals(2, res.getIntExtra("Chap", 0));
        assertEquals(1, res.getIntExtra("Verse", 0));
        assertEquals(Global.bb.GetFirstBibleID(), res.getIntExtra("Bid", 0));   // the searched bible
    }

    @Test
    public void mpsSearchShowsServerGroups() {
        Global.usersetting.UseMPSSearch = true;
        search("light dark");
        TestSupport.waitFor(() -> !message().equals(act.getString(R.string.msg_searching)));
        // same: both words (GEN 1:4, 1:5, JHN 1:4); like: one of them (GEN 1:3, JHN 1:3); similar: "darkness" (GEN 1:2)
        assertEquals(act.getString(R.string.msg_search_count) + 6, message());
        // Rows are ordered by group, each tagged in brackets: same at rows 0 to 2, like at 3 and
        // 4, similar at 5.
        assertTrue(row(0).getText().toString().matches("Genesis:1:4 God saw.*\\[same]"));
        assertTrue(row(3).getText().toString().matches("Genesis:1:3 God said.*\\[like]"));
        assertTrue(row(5).getText().toString().matches("Genesis:1:2 The land.*\\[similar]"));
        rv.getAdapter().notifyItemChanged(1);   // bound again from the text kept in the row
        // Row 1 is the second "same" hit, GEN 1:5, and after the rebind it still shows its full
        // verse text.
        assertTrue(row(1).getText().toString().contains("morning came: that was the first day."));
    }
}
