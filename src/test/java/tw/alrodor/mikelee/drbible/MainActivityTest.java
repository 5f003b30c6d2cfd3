/*
 * Checks what MainActivity does on start. It creates the database tables, sets a daily 22:00
 * repeating alarm for AlarmReceiver, sends a widget update, asks for a launcher shortcut only
 * once, starts ContentActivity and finishes. The second test moves the JVM's default time zone to
 * where it is 23:xx, to check that a start after 22:00 schedules a trigger that is still in the
 * future.
 */
package tw.alrodor.mikelee.drbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

import tw.alrodor.mikelee.drbible.alarm.AlarmReceiver;
import tw.alrodor.mikelee.drbible.content.ContentActivity;
import tw.alrodor.mikelee.drbible.content.GVWidget;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts the broadcasts the application has sent so far with the given action.
     */
    private int sent(String action) {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void startPreparesAppAndOpensContent() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = act.getApplication();

        assertTrue(app.getDatabasePath(app.getString(R.string.db_name)).exists());
        assertTrue(Global.sqllib.TableExist("import_list"));
        assertTrue(Global.sqllib.TableExist("user_studydata"));

        // Reads the trigger time in the default time zone, so the check is for local 22:00
        // whatever zone the test runs in.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Intent widget = null;
        // Keeps the last widget-update broadcast; if none was sent, widget stays null and the next
        // line throws.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) widget = i;
        }
        assertEquals(GVWidget.class.getName(), widget.getComponent().getClassName());

        assertEquals(ContentActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());

        assertEquals(1, sent("com.android.launcher.action.INSTALL_SHORTCUT"));
        // A second start of MainActivity must not send the shortcut request again, so the count
        // stays at 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, sent("com.android.launcher.action.INSTALL_SHORTCUT"));
    }

    @Test
    public void lateStartSetsTheReminderForTomorrow() {
        TimeZone home = TimeZone.getDefault();
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset of 23 - utc hours, wrapped into -11..+12. For example, utc 10 gives (13
        // + 35) % 24 - 11 = -11, so GMT-11, where 10 - 11 wraps to 23.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (23 - utc + 35) % 24 - 11)));   // 23:xx here
        try {
            Global.sqllib = null;
            MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            long at = shadowOf(act.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
            // At 23:xx the 22:00 slot for today has passed, so the alarm has to fall on the next
            // day.
            assertTrue(at > System.currentTimeMillis());
        } finally {
            // The default time zone is global to the JVM, so it is restored even when the test
            // fails.
            TimeZone.setDefault(home);
        }
    }
}
