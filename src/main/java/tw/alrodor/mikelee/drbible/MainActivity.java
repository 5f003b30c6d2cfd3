/*
 * Launcher entry point that does one-time setup and then hands control to the content screen. On
 * start it asks for audio and storage permissions through MLCommon and initialises the shared
 * Global state with the base context. It then adds the home-screen shortcut once, schedules a
 * daily broadcast to AlarmReceiver and refreshes GVWidget. Finally it starts ContentActivity and
 * finishes itself, so this activity never stays on the back stack.
 */
package tw.alrodor.mikelee.drbible;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import java.util.Calendar;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.drbible.alarm.AlarmReceiver;
import tw.alrodor.mikelee.drbible.content.ContentActivity;
import tw.alrodor.mikelee.drbible.content.GVWidget;

public class MainActivity extends Activity {

    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme is set before super.onCreate so that it is in place when the window is
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // The base context is kept because Global.init in onStart needs a Context.
        ctx=getBaseContext();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each check passes its own request code, so permission results can be told apart. The
        // checks are made before the hand-off below.
        MLCommon.CheckPermission(this, android.Manifest.permission.RECORD_AUDIO, MLCommon.PERMISSIONS_REQUEST_RECORD_AUDIO);
        MLCommon.CheckPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, MLCommon.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        MLCommon.CheckPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE, MLCommon.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

        Global.init(ctx);

        createShortcutIcon();

        SetAlarm();

        GVWidget.forceUpdate(this);

        // Starting ContentActivity and then calling finish means that Back from the content screen
        // leaves the app instead of returning here.
        Intent intent;
        intent = new Intent();
        intent.setClass(this, ContentActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every launch.
     * AlarmManager therefore replaces the earlier alarm instead of stacking a new one each time
     * the app starts.
     */
    void SetAlarm(){
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The calendar starts at the current moment, and only the hour, minute and second are
        // overwritten, so the date stays today's.
        Calendar calendar=Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Past 22:00 today's time is gone, so the first alarm is tomorrow's.
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);


        // INTERVAL_DAY = 24 h, so the alarm repeats daily at 22:00:00.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() , AlarmManager.INTERVAL_DAY, pi);

    }

    /**
     * Runs only once per install. The flag lives in this activity's private preferences, and once
     * it is true the method returns at once.
     */
    private void createShortcutIcon() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs.getBoolean("PREF_KEY_SHORTCUT_ADDED", false))
            return;

        // 移除桌面捷徑
        MLCommon.removeShortcutIcon(getApplicationContext(), getString(R.string.app_name));
        // 加入桌面捷徑
        MLCommon.createShortcutIcon(getApplicationContext(), getString(R.string.app_name), R.drawable.icon);

        // The flag is written only after the shortcut calls, so a later launch skips them. apply()
        // saves it asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_KEY_SHORTCUT_ADDED", true);
        editor.apply();
    }
}
