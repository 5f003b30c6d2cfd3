/*
 * Checks the daily plan reminder. Called with no plans, AlarmReceiver posts nothing. After a plan
 * whose first reading falls today is stored locally, it posts a notification that counts today's
 * readings. Opening that notification takes ContentActivity on to BiblePlanActivity. The server
 * copy of the subscription is deleted before the alarm runs, so the count comes from local data.
 */
package tw.alrodor.mikelee.drbible.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.TestSupport;
import tw.alrodor.mikelee.drbible.bibleplan.BiblePlanActivity;
import tw.alrodor.mikelee.drbible.bibleplan.MLBiblePlan;
import tw.alrodor.mikelee.drbible.content.ContentActivity;

/** Daily plan reminder: the 22:00 alarm counts today's unfinished plan readings in a notification that opens the plans. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmNotifiesTodaysReadingsAndOpensPlans() throws Exception {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        // The receiver is given an empty Intent, and it still does its work without any extras.
        new AlarmReceiver().onReceive(main, new Intent());
        assertNull(shadowOf(nm).getNotification(Global.notifyid_bibleplan));   // no plan: nothing posted

        // a subscription starting today (John 1 today), stored as the plans screen stores it; the server's copy is dropped
        Global.userdata.AccountEMail = "reader@example.com";
        Global.CheckLogin(main);
        // Login finishes in the background; the account uid is above 0 once it has.
        TestSupport.waitFor(() -> Global.userdata.AccountUid > 0);
        String[] reply = {null};
        Global.UserActionAsync("subplan", "301," + LocalDate.now() + ",,", r -> reply[0] = r, true);
        TestSupport.waitFor(() -> reply[0] != null);
        // The new subscription's pid is read from the "i" field of the server's JSON reply.
        String pid = new JSONObject(reply[0]).getString("i");
        boolean[] done = {false};
        // Done is set once the import callback reports the key "done"; the |= keeps it true after
        // that.
        new MLBiblePlan(new String[]{pid, "", "", ""}).ImportBiblePlan(main, Global.sqllib, (k, v) -> done[0] |= k.equals("done"));
        TestSupport.waitFor(() -> done[0]);
        done[0] = false;
        Global.UserActionAsync("delplan", pid, r -> done[0] = true);
        TestSupport.waitFor(() -> done[0]);

        new AlarmReceiver().onReceive(main, new Intent());
        Notification n = shadowOf(nm).getNotification(Global.notifyid_bibleplan);
        // One unfinished reading today, the John 1 of the new plan, appears as "[1]" in the title.
        assertEquals("Today's readings[1]", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bibleplan", open.getStringExtra("NotificationMessage"));

        // The extra "bibleplan" makes ContentActivity start BiblePlanActivity for a result.
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
        assertEquals(BiblePlanActivity.class.getName(),
                shadowOf(content).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
