/*
 * Drives BiblePlanActivity against the web service. Each test starts from a fresh database, a
 * started MainActivity and an imported bible. Small helpers search view trees, open the server's
 * plan list from the menu and wait for rows to appear. Others fetch raw server replies and read
 * the stored schedule rows. The tests cover subscribing (which needs a login), resuming a
 * subscription kept on the server, and updating a plan stored at an older template version.
 */
package tw.alrodor.mikelee.drbible.bibleplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import tw.alrodor.mikelee.common.MLLoadingDialog;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;

/** Bible plans against the web service stand-in (templates 301 "ANY" and 302 at versions 1 and 2; subscription 5001 of reader). */
@RunWith(RobolectricTestRunner.class)
public class BiblePlanActivityTest {
    private MainActivity main;
    /**
     * Each test builds its own BiblePlanActivity, at the point where its login state is already
     * set.
     */
    private BiblePlanActivity act;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.importBible(main);
    }

    private void login() {
        // CheckLogin works from the stored e-mail alone, so no login screen is needed.
        Global.userdata.AccountEMail = "reader@example.com";   // as the login screen leaves it
        Global.CheckLogin(main);
        TestSupport.waitFor(() -> Global.userdata.AccountUid > 0);
    }

    /**
     * Depth-first, parent before children; returns the first match or null.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private View view(int id) {
        // Idles first so that list changes still pending are laid out before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return find(act.findViewById(R.id.rv_bplist), v -> v.getId() == id);
    }

    // menu "new plan": the server's plans, by pid
    private View serverPlan(String pid) {
        // Opens the "new plan" dialog and returns the row whose tag is the plan with this pid.
        shadowOf(act).clickMenuItem(R.id.action_newplan);
        return listed(ShadowDialog.getLatestDialog(), pid);
    }

    private View listed(Dialog d, String pid) {
        Predicate<View> plan = v -> v.getTag() instanceof MLBiblePlan && ((MLBiblePlan) v.getTag()).pid.equals(pid);
        // The dialog's list is filled from the server in the background, so this waits for the row
        // before returning it.
        TestSupport.waitFor(() -> find(d.getWindow().getDecorView(), plan) != null);
        return find(d.getWindow().getDecorView(), plan);
    }

    private String server(String path) {
        String[] r = {null};
        // Waits for the server's raw reply and returns it.
        Global.GetWSResponseAsync(path, s -> r[0] = s);
        TestSupport.waitFor(() -> r[0] != null);
        return r[0];
    }

    private List<String> schedule(String pid) {
        // Each row comes back as "serial|bls|dayrange", ordered by serial; the pid is joined
        // straight into the SQL.
        return Global.sqllib.ExecSQLRSString("SELECT serial,bls,dayrange FROM bible_planschedule WHERE pid=" + pid + " ORDER BY serial", "|");
    }

    @Test
    public void subscribingNeedsLoginStoresDatedScheduleListsTodayAndDeletes() {
        act = Robolectric.buildActivity(BiblePlanActivity.class).setup().get();
        serverPlan("301").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sub).performClick();   // "ANY": no date to pick
        // Without a login, subscribing shows the must-login alert and stores no plan.
        assertEquals(act.getString(R.string.msg_bibleplanmustlogin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(Global.bb.GetPlanList().isEmpty());

        login();
        serverPlan("301").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sub).performClick();
        TestSupport.waitFor(() -> view(R.id.tv_sch) != null);
        String pid = Global.bb.GetPlanList().get(0)[0];
        LocalDate d = LocalDate.now();
        // Dates count from today: reading 1 is today, reading 2 is tomorrow, and reading 3 runs
        // from day +2 to day +3, written "from,to".
        assertEquals(Arrays.asList("1|JHN:1|" + d, "2|JHN:2|" + d.plusDays(1), "3|JHN:1-2|" + d.plusDays(2) + "," + d.plusDays(3)), schedule(pid));
        assertEquals("A taste of John", ((TextView) view(R.id.tv_bpname)).getText().toString());
        // The row shows today's reading, JHN:1, as "John 1".
        assertEquals("John 1", ((TextView) view(R.id.tv_sch)).getText().toString());

        ((ViewGroup) act.findViewById(R.id.rv_bplist)).getChildAt(0).performLongClick();   // plan info → delete → yes
        ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the user says yes, the plan, its schedule rows and the server copy are all gone;
        // the server answers "" for the deleted pid.
        assertTrue(Global.bb.GetPlanList().isEmpty());
        assertEquals(0, schedule(pid).size());
        assertEquals("", server("/bp/1/" + pid));
    }

    @Test
    public void serverPlansListedAndUnfinishedSubscriptionResumed() {
        login();
        act = Robolectric.buildActivity(BiblePlanActivity.class).setup().get();
        // Template 302 is already subscribed by this user, so its row carries the
        // already-subscribed text.
        assertTrue(((TextView) serverPlan("302")).getText().toString().contains(act.getString(R.string.msg_bibleplan_alreadysub)));
        View resume = serverPlan("5001");
        // The user's unfinished subscription 5001 is listed too, with its title prefixed "[" +
        // unfinish text + "]".
        assertTrue(((TextView) resume).getText().toString().startsWith("[" + act.getString(R.string.msg_bibleplan_unfinish) + "]"));
        resume.performClick();
        TestSupport.waitFor(() -> view(R.id.tv_bpname) != null);
        // Resuming stores one schedule row for each reading of the server's plan.
        assertEquals(((MLBiblePlan) resume.getTag()).getScheduleCount(), schedule("5001").size());
    }

    @Test
    public void planOfOlderVersionIsUpdatedAndTodaysReadingReturnsBls() throws Exception {
        // plan 5001 as stored at version 1 of template 302
        LocalDate d = LocalDate.now();
        // Plan 5001 is stored as at version 1, with three Genesis readings from today onward.
        MLBiblePlan v1 = new MLBiblePlan(new JSONObject().put("i", "5001").put("f", "302").put("t", "Beginnings").put("d", "")
                .put("st", "" + d).put("v", "1").put("attr", new JSONObject().put("version", "1"))
                .put("sch", new JSONObject().put("1", "GEN:1|" + d + "|The making of the world")
                        .put("2", "GEN:2|" + d.plusDays(1) + "|The garden").put("3", "GEN:3|" + d.plusDays(2) + "|The snake")));
        v1.NewPlan(Global.sqllib);
        v1.ResetPlanScheduleBLSDialog(Global.sqllib, new MLLoadingDialog());
        // Marks the network as connected Wi-Fi so the status check has a network to work with.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Global.CheckImportStatusTask(main, null);   // learns the server's version 2
        TestSupport.waitFor(() -> Global.bb.GetPlanAttr("5001", "server-version", "").equals("2"));

        act = Robolectric.buildActivity(BiblePlanActivity.class).setup().get();
        // The plan is stored at version 1 while the server is at 2, so the update button is shown.
        assertEquals(View.VISIBLE, view(R.id.btn_update).getVisibility());
        view(R.id.btn_update).performClick();
        // The button is hidden again once the update has finished.
        TestSupport.waitFor(() -> view(R.id.btn_update).getVisibility() == View.GONE);
        Dialog offer = ShadowDialog.getLatestDialog();   // the server's plans are offered again
        listed(offer, "302");
        assertTrue(offer.getWindow().getDecorView().isAttachedToWindow());   // shown on the UI thread
        assertEquals("2", Global.bb.GetPlanAttr("5001", "version", ""));
        List<String> sch = schedule("5001");
        // Version 2 has four readings: reading 2 becomes GEN:2:1-3, and the new reading 4, PS:1,
        // also gets its verse row.
        assertEquals(4, sch.size());
        assertTrue(sch.get(1).startsWith("2|GEN:2:1-3|"));
        assertTrue(sch.get(3).startsWith("4|PS:1|"));
        assertEquals(1, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_planschedule_bls WHERE pid=5001 AND bookchap='PS:1'"));

        view(R.id.tv_sch).performClick();   // today's GEN 1
        assertTrue(act.isFinishing());
        // Tapping today's reading closes the screen and returns its first verse, GEN:1:1, as
        // "bls".
        assertEquals("GEN:1:1", shadowOf(act).getResultIntent().getStringExtra("bls"));
    }
}
