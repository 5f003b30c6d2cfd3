/*
 * Home screen widget that shows a random golden verse and opens the app on that verse when tapped.
 * onUpdate initialises Global if needed, may start a web refresh of the golden verse table, picks
 * a random verse, increments its hit count, formats it as colored HTML and pushes it to every
 * widget instance. UpdateDGV applies the web reply to the bible_gv table, and forceUpdate lets an
 * activity trigger onUpdate for all instances.
 */
package tw.alrodor.mikelee.drbible.content;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.MLSQLLib;
import tw.alrodor.mikelee.common.UserProfile;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;

public class GVWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget is redrawn only when MLCommon.isMobileNetworkAvailable reports true;
        // otherwise it keeps its previous content.
        if (!MLCommon.isMobileNetworkAvailable(context)){return;}

        // The widget can update while no activity has set up Global, so it is initialised here on
        // first use.
        if(Global.bb == null){
            Global.init(context);
        }

        MLSQLLib sqllib = Global.sqllib;
        UserProfile userprof = Global.userprof;
        MLBible bb = Global.bb;

        Log.i("DrBible","GVWidget-onUpdate");

        //  bid
        Integer bid = userprof.getUserDataInt("Last:Bid",0);

        //  Refresh golden verses from the web service when connected.
        if (MLCommon.isNetworkConnected(context)) {
            // The table is changed inside the request callback, so the random pick below need not
            // see this refresh.
            UpdateDGV(context,sqllib);
        }

        //  Get BLS of Golden Verse
        String bls = bb.GetRandomGoldenVerseBLS();
        Log.i("DrBible","GVWidget-onUpdate:" + bls);
        // For example "Joh:3:16" splits into book "Joh", chapter "3" and verse "16".
        String[] p = bls.split(":");
        if (p.length < 3){
            return;      //  BLS needs book, chapter and verse.
        }

        // The hit count is raised before the lookups below, so it also grows when they return
        // early.
        bb.UpdateGoldenVerseBLSHitCount(bls,1);

        //  BLS => BCS
        String bookName = bb.GetBookName(bid,p[0]);
        if (bookName.length() == 0) { return;}
        String content = bb.GetVerseContent(bid, bls);
        if (content.length() == 0) { return;}

        // Removes the two-character sequence backslash-n from the text, not real line breaks.
        content = content.replace("\\n","");

        // Produces the reference in green followed by the verse text in white, such as
        // "<bookName>:3:16" and then the verse.
        content = "<font color='#00ff00'>" + bookName + ":" + p[1] + ":" + p[2] + "</font>" + "  <font color='#ffffff'>" + content + "</font>";

        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("NotificationMessage", "Widget");
        intent.putExtra("GVWidget:BLS",bls);
        // The BLS is sent with the tap intent and also saved in the user profile under the same
        // key.
        userprof.saveUserData("GVWidget:BLS",bls);

        int widgetBackgound = Global.userstyle.WidgetBackgound;
        float widgetFontSize = Global.userstyle.WidgetFontsize;


        // FLAG_CANCEL_CURRENT replaces the earlier pending intent, so a tap carries the verse
        // shown now rather than an older one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_gv);


        // A WidgetBackgound of 0 selects shape_gv_border; any other value selects
        // shape_gv_border0.
        updateViews.setInt(R.id.gvwidget,"setBackgroundResource",widgetBackgound==0?R.drawable.shape_gv_border:R.drawable.shape_gv_border0);


        updateViews.setFloat(R.id.gverse,"setTextSize",widgetFontSize);

        updateViews.setTextViewText(R.id.gverse, Html.fromHtml(content));

        updateViews.setOnClickPendingIntent(R.id.gvwidget,pendingIntent);

        // The same views are applied to every widget id passed in, so all instances show the same
        // verse.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
    }

    /**
     * Fetches one BLS from the "/dgv" endpoint and updates bible_gv from it; failures while
     * starting the request are silently ignored.
     */
    void UpdateDGV(final Context ctx,final MLSQLLib sqllib){

        try {
            String url = ctx.getString(R.string.bible_webservice_url) + "/dgv";

            Global.webdata.GetURLContentAsync(url, new WebData.OnLoadFinish() {
                @Override
                public void finish(String res) {
                    String sql;

                    //  Escape quotes so the response cannot break out of the SQL literal.
                    String safe = res.replace("'", "''");

                    // The split uses the raw reply, and only three colon-separated parts count as
                    // a verse to insert; the NOT EXISTS clause keeps a verse from being stored
                    // twice.
                    String[] p = res.split(":");
                    if (p.length == 3){
                        //  e.g. res = "Joh:3:16"

                        sql = "INSERT INTO bible_gv (bls) SELECT '" + safe +"' WHERE NOT EXISTS";
                        sql+= " (SELECT 1 FROM bible_gv WHERE bls = '" + safe + "')";
                    }else{
                        // Any other reply, including an empty one, deletes only a row whose bls
                        // equals that exact text.
                        sql = "DELETE FROM bible_gv WHERE bls='" + safe + "'";
                    }

                    sqllib.ExecSQL(sql);
                }
            });

        }catch (Exception ex){
        }
    }

    /**
     * Collects every instance of this widget and broadcasts an update with their ids, which
     * AppWidgetProvider dispatches to onUpdate.
     */
    public static void forceUpdate(Activity act){
        Intent intent = new Intent(act, GVWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids = AppWidgetManager.getInstance(act)
                .getAppWidgetIds(new ComponentName(act.getApplication(), GVWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);

        act.sendBroadcast(intent);
    }
}
