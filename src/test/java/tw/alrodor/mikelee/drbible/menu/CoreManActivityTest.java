/*
 * Tests the database console that opens from the About screen's version entry. Each test sets an
 * account e-mail, and Global.CheckLogin asks "login-acl" for its uid and access list. An
 * administrator gets a click listener on the version entry. It opens CoreManActivity, which lists
 * each table with its row count, puts a LIMIT query into the console when a table is tapped, and
 * shows a query's result as an HTML table in a WebView. An account without that access gets no
 * listener, and CoreManActivity started directly finishes at once.
 */
package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CoreManActivityTest {
    /**
     * Kept so the test can import into the same app and build intents from it.
     */
    private MainActivity main;
    /**
     * Kept so the intent started by the version entry's click can be taken from it.
     */
    private SettingsActivity settings;

    // a fresh app whose account is the given e-mail, its uid and access list from "login-acl"
    private Preference versionAs(String email) {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database and account
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Global.userdata.AccountEMail = email;
        // CheckLogin answers in the background, and a uid above 0 shows the answer has been
        // stored.
        Global.CheckLogin(main);
        TestSupport.waitFor(() -> Global.userdata.AccountUid > 0);
        Intent i = new Intent(main, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.AboutPreferenceFragment.class.getName());
        settings = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        // EXTRA_SHOW_FRAGMENT makes the About fragment the only one, so index 0 is that fragment.
        return ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference("about_version");
    }

    @Test
    public void administratorSeesRowCountsAndRunsSql() {
        Preference version = versionAs("admin@example.com");
        // The bible is imported after login, so the counts below include its list row and its
        // three books.
        TestSupport.importBible(main);
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        CoreManActivity act = Robolectric.buildActivity(CoreManActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        ViewGroup list = act.findViewById(R.id.ll_list);
        assertEquals(7, list.getChildCount());
        // Each table appears as a text row in the form "name[Records]:count". import_list is first
        // and bible_book_name comes after it.
        assertEquals("import_list[Records]:1", ((TextView) list.getChildAt(0)).getText().toString());
        TextView books = (TextView) list.getChildAt(1);
        assertEquals("bible_book_name[Records]:3", books.getText().toString());

        books.performClick();   // its first rows into the console
        // A tap fills in "LIMIT 0,10", which means the first ten rows from offset 0.
        assertEquals("SELECT * FROM bible_book_name LIMIT 0,10", ((EditText) act.findViewById(R.id.et_console)).getText().toString());
        ((EditText) act.findViewById(R.id.et_console)).setText("SELECT book, fname FROM bible_book_name WHERE book<>'GEN'");
        ((ViewGroup) ((ViewGroup) act.findViewById(R.id.ll_console)).getChildAt(0)).getChildAt(1).performClick();
        // The result is read from the data last passed to loadDataWithBaseURL.
        String html = shadowOf((WebView) act.findViewById(R.id.wv_result)).getLastLoadDataWithBaseURL().data;
        // The whole page is passed as the message, so a failure shows what was rendered.
        assertTrue(html, html.contains("<th>fname</th>") && html.contains("<td>Psalms</td>") && html.contains("<td>John</td>") && !html.contains("Genesis"));
    }

    @Test
    public void refusedWithoutAdministratorAccess() {
        Preference version = versionAs("reader@example.com");
        // A reader still sees the version string as the summary, but gets no listener to open the
        // console.
        assertEquals("1.1.0.56", version.getSummary().toString());
        assertNull(version.getOnPreferenceClickListener());
        CoreManActivity act = Robolectric.buildActivity(CoreManActivity.class, new Intent(main, CoreManActivity.class)).setup().get();
        // Started directly, CoreManActivity finishes at once without administrator access.
        assertTrue(act.isFinishing());
    }
}
