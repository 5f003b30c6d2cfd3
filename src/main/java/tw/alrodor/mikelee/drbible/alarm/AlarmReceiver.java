/*
 * Handles the daily alarm broadcast that MainActivity schedules. It initialises Global if needed,
 * because the broadcast can arrive while no activity has set it up. It then stores today's reading
 * plan in the shared Global.BPToday. When that plan has entries it shows a toast and posts a
 * notification that opens ContentActivity with "bibleplan".
 */
package tw.alrodor.mikelee.drbible.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.content.ContentActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DrBible", "AlarmReceiver-onReceive");

        if(Global.bb == null){
            Global.init(context);
        }
        Log.i("DrBible", "AlarmReceiver-onReceive#1");
        // The plan replaces any earlier Global.BPToday, even when the new value is null.
        Global.BPToday=Global.bb.GetTodayPlan();
        if(Global.BPToday!=null){
            Log.i("DrBible", "AlarmReceiver-onReceive#2:"+Global.BPToday.size());
            if(Global.BPToday.size()>0){
                // The entry count goes into the title; for example, 3 plan entries give the notice
                // title followed by "[3]".
                String title=context.getString(R.string.msg_bibleplannoticetitle)+"["+Global.BPToday.size()+"]";
                Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
                Global.SendNotification(context, Global.notifyid_bibleplan, title,
                        title, context.getString(R.string.msg_bibleplannoticecontent),
                        ContentActivity.class, "bibleplan");
            }
        }

    }
}
