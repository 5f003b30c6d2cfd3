/*
 * Runs ServerSync against the account's web service. The start method logs in by setting an e-mail
 * and waiting until CheckLogin fills AccountUid. syncFromServer drives the Settings preference
 * click and waits for its done summary, and serverReply asks the service directly so a test can
 * check what the server holds. The tests cover a finished reading going up, plans and notes coming
 * back after the database is deleted, and sync refusing to run without an account.
 */
package tw.alrodor.mikelee.drbible.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;
import tw.alrodor.mikelee.drbible.bibleplan.BiblePlanActivity;
import tw.alrodor.mikelee.drbible.menu.SettingsActivity;

/** Server sync of plans and study data against the web service stand-in; the account has plan 5001 (stubs/webservice/data/plans). */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private MainActivity main;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the e-mail is set; the uid arrives later through CheckLogin, so the wait below
        // holds the test until it is above 0.
        Global.userdata.AccountEMail = "reader@example.com";   // as the login screen leaves it
        Global.CheckLogin(main);
        TestSupport.waitFor(() -> Global.userdata.AccountUid > 0);
    }

    private String serverReply(String action) {
        // A one-slot array lets the callback store the reply from inside the lambda; null means no
        // answer has come yet.
        final String[] reply = {null};
        Global.UserActionAsync(action, "", r -> reply[0] = r);
        TestSupport.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    // Settings → data sync → "sync from server", to its last step
    private void syncFromServer() {
        // Opens Settings straight on the data-sync fragment with no header list, so the first
        // fragment is the one holding sync_fromserver.
        Intent i = new Intent(main, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.DataSyncPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        Preference p = ((PreferenceFragment) s.getFragmentManager().getFragments().get(0)).findPreference("sync_fromserver");
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // The summary only turns into the done text at the end of the whole sync; prefixing it
        // with "" also copes with a null summary.
        TestSupport.waitFor(() -> s.getString(R.string.pref_sync_fromserver_done).equals("" + p.getSummary()));
    }

    @Test
    public void readingFinishedOnDeviceReachesServerAndIsMarkedSynced() {
        syncFromServer();
        // Takes the first schedule row of plan 5001, which the sync above brought down.
        String[] bls = Global.sqllib.ExecSQLRS("SELECT psbid,psid,pid FROM bible_planschedule_bls WHERE pid=5001 ORDER BY psbid LIMIT 1").get(0);
        // The id is psbid,psid,pid joined by commas; the unsynced list then holds this reading
        // with its serial and finish time.
        Global.bb.SetBiblePlanDone(bls[0] + "," + bls[1] + "," + bls[2]);
        String[] done = Global.bb.GetUnsyncBiblePlanSchedule().get(0);   // psid,pid,serial,finishtime

        // Only the plan screen is started here, and the wait expects its start to push every
        // unsynced reading up.
        Robolectric.buildActivity(BiblePlanActivity.class).setup();
        TestSupport.waitFor(() -> Global.bb.GetUnsyncBiblePlanSchedule().isEmpty());
        // The server's list must hold the reading as pid|serial|finishtime, taken from the local
        // row before it was synced.
        assertTrue(serverReply("bpsync-get").contains("5001|" + done[2] + "|" + done[3]));
    }

    @Test
    public void syncFromServerBringsBackPlanAndNotesAfterWipe() {
        // nanoTime makes the note text unique, so the count below can't match a note left on the
        // server by an earlier run.
        String note = "Light came " + System.nanoTime();
        Global.bb.SetUserStudyData(2, "PSB", "GEN", 1, "3", "0", note);
        syncFromServer();

        // Deleting the database and rebuilding it through Global.init leaves no plan, so a plan
        // found later can only come from the server.
        main.deleteDatabase(main.getString(R.string.db_name));
        Global.sqllib = null;
        Global.init(main);
        assertFalse(Global.bb.PlanExist("5001"));

        syncFromServer();
        syncFromServer();
        assertTrue(Global.bb.PlanExist("5001"));
        // Exactly one matching note: the restored copy, with no duplicate from the repeated sync.
        assertEquals(1, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM user_studydata WHERE class=2 AND data2='" + note + "'"));
    }

    @Test
    public void syncWithoutAccountGivesReasonAndStops() {
        Global.userdata.resetUser();
        List<String> events = new ArrayList<>();
        ServerSync ss = new ServerSync();
        ss.SyncBiblePlan(main, (k, v) -> events.add(k + "=" + v));
        ss.SyncUserData(main, (k, v) -> events.add(k + "=" + v));
        ss.SyncBiblePlanSchedule(main, () -> events.add("finish"));
        // Each of the two syncs with a key-value callback reports the reason once, and the
        // schedule sync's finish callback is never called without an account.
        assertEquals(Arrays.asList("reason=no account", "reason=no account"), events);
    }
}
