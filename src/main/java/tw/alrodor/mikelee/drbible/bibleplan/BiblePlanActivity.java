/*
 * Shows the user's Bible reading plans as a sectioned list, with one header per plan and today's
 * reading entries listed under it. On create it builds the RecyclerView and fills the shared
 * bpData map from the local MLBible store. When a network is available it also syncs schedules
 * from the server and reloads afterwards. The menu opens a dialog of server plans. Subscribing,
 * fetching and updating plans run as MLLoadingDialog tasks that end by rebuilding bpData. Tapping
 * a reading entry returns its start reference to the caller through setResult and closes the
 * activity.
 */
package tw.alrodor.mikelee.drbible.bibleplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.MLLoadingDialog;
import tw.alrodor.mikelee.common.MLLoadingDialog.OnLoadingFinish;
import tw.alrodor.mikelee.common.MLLoadingDialog.Task;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.common.WebData.OnImgLoadFinish;
import tw.alrodor.mikelee.common.WebData.OnLoadFinish;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.Global.OnFinish;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;
import tw.alrodor.mikelee.drbible.common.ServerSync;
import tw.alrodor.mikelee.drbible.common.ServerSync.OnSyncFinish;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class BiblePlanActivity extends AppCompatActivity {
    /**
     * Single dialog reused by showServerPlans for the server plan chooser; the subplan listener
     * dismisses it before acting on the chosen plan.
     */
    Dialog dialog;

    MLBible bb;

    private Context ctx;
    private Activity act;

    /**
     * Text size for server plan entries in addBPButton; onCreate replaces it with the user's style
     * value when one exists.
     */
    int FontSize = 20;

    /**
     * Shared click handler for every TextView built by addBPButton, whose tag carries the
     * MLBiblePlan.
     */
    private OnClickListener subplan = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            MLBiblePlan bp = (MLBiblePlan) v.getTag();
            // An fpid of "-1" opens the plan info dialog, where the user can set a start date and
            // subscribe. Any other fpid goes straight to NewPlanDialog type 1, which downloads the
            // plan by pid with an empty start time, title and description.
            if (bp.fpid.equals("-1"))
                ShowPlanInfo(bp);
            else
                NewPlanDialog(1, bp, "", "", "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bible_plan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        act = this;
        // ctx is the base context and is used for string resources, network checks and views built
        // outside the layout; dialogs instead receive the activity itself.
        ctx = getBaseContext();
        // bb comes from Global and may be null; reloadBiblePlanData and the duplicate cleanup
        // below both check it before use.
        bb = Global.bb;
        dialog = new Dialog(BiblePlanActivity.this);

        // Without a user style the default of 20 stays in effect.
        if (Global.userstyle != null)
            FontSize = Global.userstyle.BiblePlanListFontSize;

        initBiblePlanData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bibleplan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_newplan is handled here; any other item, such as the home-as-up arrow, falls
        // through to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_newplan) {
            showServerPlans();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a plan id to a list whose element 0 is the header row (the GetPlanList columns plus an
     * appended update flag) and whose elements 1 and up are today's schedule rows for that plan.
     * LinkedHashMap is used so that iteration follows insertion order, which is how the sorted
     * order is kept. The adapter holds a reference to this same map.
     */
    Map<String, List<String[]>> bpData = new LinkedHashMap<>();
    SectionAdapter mAdapter;

    /**
     * Builds the list only when the layout contains rv_bplist; the duplicate schedule cleanup at
     * the end runs either way when bb exists.
     */
    private void initBiblePlanData() {
        RecyclerView rv = findViewById(R.id.rv_bplist);
        if (rv != null) {
            rv.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));

            rv.setHasFixedSize(true);
            RecyclerView.LayoutManager manager = new LinearLayoutManager(ctx);
            rv.setLayoutManager(manager);

            // The adapter starts on the still-empty map; showPlanList and the sync callback fill
            // it in place and then call setData.
            mAdapter = new SectionAdapter(bpData);
            rv.setAdapter(mAdapter);

            // The server sync runs only when connected, and its callback reloads the list once the
            // server data is stored. showPlanList below still loads the local data straight away,
            // so the list does not wait on the network.
            if (MLCommon.isNetworkConnected(ctx))
                new ServerSync().SyncBiblePlanSchedule(ctx, new OnSyncFinish() {
                    @Override
                    public void finish() {
                        reloadBiblePlanData(mAdapter);
                    }
                });

            showPlanList();
        }

        // The duplicate cleanup runs after the first local load has been shown.
        if (bb != null)
            bb.RemoveDuplicateSchedule();
    }

    /**
     * Rebuilds bpData in passes. First it writes one header entry per plan. Then it appends each
     * of today's rows to its plan. Then it sorts the plans and re-inserts them in that order.
     * Finally it hands the map to the adapter. It returns early if bb is null, and again if
     * GetTodayPlan returns null.
     */
    private void reloadBiblePlanData(SectionAdapter sectionAdapter) {
        if (bb == null)
            return;

        ArrayList<String[]> plans = bb.GetPlanList();

        String key = "";
        bpData.clear();
        int bp_update_count = 0;
        for (String[] bp : plans) {
            key = bp[0];
            // Versions are compared as plain strings. For example, ver "1.2" against sver "1.3"
            // gives a negative result, so diffver is 1. Equal strings give 0. An empty local
            // version against any non-empty server version also counts as an update.
            String ver = bb.GetPlanAttr(key, "version", "");
            String sver = bb.GetPlanAttr(key, "server-version", "");
            List<String> bpH = new ArrayList<>(Arrays.asList(bp));
            int diffver = ((ver.compareTo(sver) < 0) ? 1 : 0);
            bp_update_count += diffver;
            // The flag is appended as a string after the plan's own columns. The header binder
            // reads it at index 6, which matches only when GetPlanList rows have six columns.
            bpH.add("" + diffver);
            List<String[]> data = new ArrayList<>();
            data.add(bpH.toArray(new String[bpH.size()]));
            bpData.put(key, data);
        }

        // The number of plans with a newer server version is published in the user setting status
        // under "BPUpdate".
        Global.usersetting.Status.put("BPUpdate", bp_update_count);

        // A null today map ends the reload here, before the sort, setData and notifyDataSetChanged
        // calls run.
        Global.BPToday = bb.GetTodayPlan();
        if (Global.BPToday == null)
            return;

        // Column 2 of a today row names its plan. The row is added after that plan's header, so
        // schedule rows always start at list index 1.
        for (String[] hrow : Global.BPToday.values()) {
            key = hrow[2];
            List<String[]> dlist = bpData.get(key);
            dlist.add(hrow);
            bpData.put(key, dlist);
        }

        // Plans are ordered by header column 5, the value shown in the header's end-date view. The
        // order is reverse string order, so the larger value comes first. For equal-width
        // yyyy-MM-dd strings, that puts later dates on top.
        List<Entry<String, List<String[]>>> entrylist
                = new ArrayList<>(bpData.entrySet());
        Collections.sort(entrylist, new Comparator<Entry<String, List<String[]>>>() {
            @Override
            public int compare(Entry<String, List<String[]>> o1, Entry<String, List<String[]>> o2) {
                String s1 = o1.getValue().get(0)[5];
                String s2 = o2.getValue().get(0)[5];
                return s2.compareTo(s1);
            }
        });

        // The map is emptied and refilled so that its insertion order, and therefore the adapter's
        // dataKey order, follows the sorted list.
        bpData.clear();
        for (Entry<String, List<String[]>> entry : entrylist) {
            bpData.put(entry.getKey(), entry.getValue());
        }

        // setData must run before notifyDataSetChanged, because it rebuilds dataKey, which maps
        // section positions to plan ids.
        sectionAdapter.setData(bpData);
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads synchronously from the local store into the existing adapter.
     */
    private void showPlanList() {
        reloadBiblePlanData(mAdapter);
    }

    /**
     * Wraps a gray vertical layout in a scroll view and shows it in the shared dialog right away.
     * Plan entries appear later, when the asynchronous download finishes.
     */
    private void showServerPlans() {
        LinearLayout lLayout = new LinearLayout(ctx);
        lLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.setBackgroundColor(Color.GRAY);
        // A failure while starting the request is only printed; the dialog is still shown,
        // possibly empty.
        try {
            showServerPlans(lLayout);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ScrollView sv = new ScrollView(ctx);
        sv.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        sv.addView(lLayout);
        dialog.setTitle(ctx.getString(R.string.txt_choosebibleplan));
        dialog.setContentView(sv);
        dialog.show();
    }

    /**
     * Clears earlier entries, then requests the plan list from the web service at /bp/7/ followed
     * by the account uid. The expected reply is a JSON array, and each object becomes one
     * MLBiblePlan entry. A blank reply leaves the layout empty. A parse error part way through
     * keeps the entries already added and reports the exception.
     */
    private void showServerPlans(final LinearLayout lLayout)
            throws Throwable {
        lLayout.removeAllViews();

        new WebData().GetURLContentAsync(ctx.getString(R.string.bible_webservice_url)
                        + "/bp/7/" + Global.userdata.AccountUid,
                new OnLoadFinish() {
                    @Override
                    public void finish(String result) {
                        if (result.trim().isEmpty())
                            return;
                        try {
                            JSONArray jArray = new JSONArray(result);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject json_data = jArray.getJSONObject(i);
                                MLBiblePlan bp = new MLBiblePlan(json_data);
                                addBPButton(bp, lLayout);
                            }
                        } catch (Exception e) {
                            Global.ReportException(ctx, e);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds an HTML label and adds it as a tappable TextView. Plans whose fpid is not "-1" get an
     * unfinished prefix, while "-1" plans show their reference plan in brown. A red
     * already-subscribed note is added when subid is set. The description is added only if
     * non-empty, and the total count only when the schedule count is above zero.
     */
    private void addBPButton(MLBiblePlan bp, LinearLayout lLayout) {
        String text = (!bp.fpid.equals("-1") ? ("[" + ctx.getString(R.string.msg_bibleplan_unfinish) + "]<br/>")
                : "") + "<font color=#000000>" + bp.Title + "</font>";
        if (bp.fpid.equals("-1")) {
            text += "<small><font color=#AA6600>" + "(" + bp.RefPlan
                    + ")</font></small>";
        }
        if (bp.subid != null)
            text += "<font color=#FF0000>"
                    + ctx.getString(R.string.msg_bibleplan_alreadysub)
                    + "</font>";
        text += "<br/>";
        if (bp.Description.length() > 0)
            text += "<small><font color=#004488>" + bp.Description
                    + "</font></small>";
        text += ((bp.getScheduleCount() > 0) ? "<br/>" + "<small><font color=#8800AA>"
                + ctx.getString(R.string.txt_bibleplantotalcount)
                + bp.getScheduleCount() + "</font></small>" : "");
        // Each entry fills the width, with 12 px margins and 10 px padding, on a light gray
        // background against the gray container.
        TextView tv = new TextView(ctx);
        LinearLayout.LayoutParams bp_param = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bp_param.setMargins(12, 12, 12, 12);
        tv.setLayoutParams(bp_param);
        tv.setText(Html.fromHtml(text));
        tv.setTextSize(FontSize);
        // The tag must be the plan itself, because subplan casts getTag() back to MLBiblePlan.
        tv.setOnClickListener(subplan);
        tv.setTag(bp);
        tv.setPadding(10, 10, 10, 10);
        tv.setBackgroundColor(Color.LTGRAY);
        tv.setGravity(Gravity.START);
        lLayout.addView(tv);
    }

    /**
     * Updates a stored plan from the server. It loads the plan by pid and toasts when the plan is
     * missing or no update is needed. Otherwise it downloads /bp/21/ with the pid and the last
     * unfinished value. It then applies the update inside a loading dialog task and finishes by
     * reloading the list.
     */
    private void UpdatePlan(final String pid) {

        final MLBiblePlan bp = MLBiblePlan.LoadPlan(Global.sqllib, pid);
        if (bp == null) {
            Global.ShowToast(act, R.string.txt_bibleplannotfound);
            return;
        }

        String ver = bp.getAttr("version");
        String sver = bp.getAttr("server-version");
        // An update goes ahead only when both version strings are non-empty and the local one
        // sorts before the server one. For example, ver "3" and sver "3" give 0, so the
        // already-updated toast is shown.
        if (ver.isEmpty() || sver.isEmpty() || ver.compareTo(sver) >= 0) {
            Global.ShowToast(act, R.string.txt_bibleplanisupdated);
            return;
        }

        // The value from getLastUnfinish is sent as the final path segment of the update request.
        final String recvymd = bp.getLastUnfinish(Global.sqllib);
        new WebData().GetURLContentAsync(ctx.getString(R.string.bible_webservice_url)
                        + "/bp/21/" + pid + "/" + recvymd,
                new OnLoadFinish() {
                    @Override
                    public void finish(final String result) {
                        // A blank reply ends here without opening the loading dialog.
                        if (result.trim().isEmpty())
                            return;
                        final MLLoadingDialog ld = new MLLoadingDialog(BiblePlanActivity.this);
                        ld.setMessage(getString(R.string.msg_planupdate_state0));
                        Task ft2 = new Task() {
                            @Override
                            public void doTask() {
                                try {
                                    JSONObject json_data = new JSONObject(result);
                                    bp.UpdatePlan(Global.sqllib, json_data);

                                    // The plan is reloaded from the database so that schedule
                                    // regeneration and the end time work from the stored, updated
                                    // plan rather than the in-memory bp.
                                    MLBiblePlan newbp = MLBiblePlan.LoadPlan(Global.sqllib, bp.pid);
                                    if (newbp != null) {
                                        // The loading dialog ld is passed into the schedule reset
                                        // together with the database.
                                        newbp.ResetPlanScheduleBLSDialog(Global.sqllib, ld);
                                        MLBiblePlan.updateEndTime(Global.sqllib, newbp.pid);
                                    }

                                    // doTask runs on a background thread; the dialog must be shown on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showServerPlans();
                                        }
                                    });
                                } catch (Exception e) {
                                    Global.ReportException(ctx, e);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public String getTaskName() {
                                return "";
                            }

                            @Override
                            public Integer progress() {
                                return 0;
                            }
                        };// Task

                        ld.setOnLoadingFinish(new OnLoadingFinish() {
                            @Override
                            public void loadFinish(Integer result) {
                                // The list is reloaded only after CheckImportStatusTask calls
                                // back, not as soon as the task ends.
                                Global.CheckImportStatusTask(ctx, new OnFinish() {
                                    @Override
                                    public void finish(String result) {
                                        reloadBiblePlanData(mAdapter);
                                    }
                                });

                            }
                        });
                        ld.execute(ft2);
                    }// finish
                });
    }

    /**
     * Loads a stored plan by pid for the header long press; an unknown pid does nothing.
     */
    private void ShowPlanInfo(String pid) {
        MLBiblePlan bp = MLBiblePlan.LoadPlan(Global.sqllib, pid);
        if (bp == null)
            return;
        ShowPlanInfo(bp);
    }

    /**
     * Shows the plan info dialog. A plan counts as subscribed when SubTime is non-empty. For
     * unsubscribed plans, the title and description can be edited by tapping them, and a start
     * date is chosen through a date picker. The subscribe, invite, schedule and delete buttons are
     * shown or enabled depending on whether the plan is local, the network is up and the plan is
     * subscribed.
     */
    private void ShowPlanInfo(final MLBiblePlan bp) {
        boolean remote_plan = !bp.isLocal;
        boolean network_avalible = MLCommon.isNetworkConnected(ctx);
        boolean subscribed = (bp.SubTime != null && bp.SubTime.length() > 0);
        final Dialog plandialog = new Dialog(BiblePlanActivity.this);
        plandialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        plandialog.setContentView(R.layout.dialog_planinfo);

        final TextView planTitle = plandialog.findViewById(R.id.tvTitle);
        planTitle.setText(bp.Title);
        // Edits change only the in-memory bp and the label. They reach the server only if the user
        // then subscribes, because NewPlanDialog reads the label text.
        if (!subscribed) {
            planTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText input = new EditText(BiblePlanActivity.this);
                    input.setText(bp.Title);
                    new AlertDialog.Builder(BiblePlanActivity.this)
                            .setMessage(getString(R.string.msg_bibleplannewtitle))
                            .setView(input)
                            .setPositiveButton(getString(R.string.dialog_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            bp.Title = input.getText().toString().trim();
                                            planTitle.setText(bp.Title);
                                        }
                                    }).show();
                }
            });
        }

        final TextView planDescription = plandialog.findViewById(R.id.tvDescription);
        planDescription.setText(bp.Description);
        if (!subscribed) {
            planDescription.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText input = new EditText(BiblePlanActivity.this);
                    input.setText(bp.Description);
                    new AlertDialog.Builder(BiblePlanActivity.this)
                            .setMessage(getString(R.string.msg_bibleplannewdescription))
                            .setView(input)
                            .setPositiveButton(getString(R.string.dialog_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            bp.Description = input.getText().toString().trim();
                                            planDescription.setText(bp.Description);
                                        }
                                    }).show();
                }
            });
        }

        final Button btn_PlanSub = plandialog.findViewById(R.id.btn_sub);
        final TextView planSubtime = plandialog.findViewById(R.id.tvSubTime);
        if (subscribed) {
            // A SubTime of "ANY" is shown as the localized start-anytime text instead of a date.
            planSubtime.setText(bp.SubTime.equals("ANY") ? getString(R.string.txt_bibleplanstartanytime) : bp.SubTime);
            btn_PlanSub.setEnabled(true);
        } else {
            // The picker opens on today's date. Its month is zero-based, so the format adds 1; for
            // example, monthOfYear 2 and day 5 produce a string ending in "-03-05".
            Calendar cal = Calendar.getInstance();
            final DatePickerDialog dpDialog1 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String date = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                    planSubtime.setText(date);
                    planSubtime.setBackgroundColor(Color.BLACK);
                    planSubtime.setTextColor(Color.WHITE);
                    btn_PlanSub.setEnabled(true);
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            // The red background marks the start date as unset until a date is picked, which
            // switches it to white on black and enables the subscribe button.
            planSubtime.setBackgroundColor(Color.RED);
            planSubtime.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dpDialog1.show();
                }
            });
        }

        final TextView planEndtime = plandialog.findViewById(R.id.tvEndTime);
        planEndtime.setText(bp.EndTime);
        final TableRow EndTimeRow = plandialog.findViewById(R.id.tableRow2);
        // The end-time row appears only for subscribed plans.
        EndTimeRow.setVisibility(subscribed ? TableRow.VISIBLE : TableRow.GONE);

        final TextView planTotalDays = plandialog.findViewById(R.id.tvTotalDays);
        planTotalDays.setText("" + bp.getScheduleCount());

        // The subscribe button shows only for plans not stored locally. This setEnabled call runs
        // after the subscribed branch above, so the starting state is network available and
        // subscribed; for unsubscribed plans the date callback enables it later.
        btn_PlanSub.setVisibility(remote_plan ? VISIBLE : GONE);
        btn_PlanSub.setEnabled(network_avalible && subscribed);
        btn_PlanSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                plandialog.dismiss();
                // An AccountUid of zero or less is treated as not logged in, so a login-required
                // alert is shown and nothing is sent.
                if (Global.userdata.AccountUid <= 0) {
                    AlertDialog.Builder bldAlert = new AlertDialog.Builder(BiblePlanActivity.this);
                    bldAlert.setTitle(getString(R.string.msg_loginplease));
                    bldAlert.setMessage(getString(R.string.msg_bibleplanmustlogin))
                            .setCancelable(false).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = bldAlert.create();
                    alert.show();
                } else {
                    // Label text that is not a date, such as the start-anytime text, is sent as an
                    // empty start time.
                    String subTime = "" + planSubtime.getText();
                    if (subTime.length() > 0 && !Global.isDate(subTime))
                        subTime = "";
                    // Type 0 subscribes through the "subplan" user action, passing the possibly
                    // edited title and description from the labels.
                    NewPlanDialog(0, bp, subTime, "" + planTitle.getText(),
                            "" + planDescription.getText());
                }

            }
        });
        // The invite and schedule buttons show only for local plans and are enabled only with a
        // network connection.
        final Button btn_PlanInvite = plandialog
                .findViewById(R.id.Button02);
        btn_PlanInvite.setVisibility((!remote_plan) ? VISIBLE : GONE);
        btn_PlanInvite.setEnabled(network_avalible && !remote_plan);
        btn_PlanInvite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv = plandialog.findViewById(R.id.webView1);
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setUseWideViewPort(true);
                wv.setVisibility(btn_PlanInvite.getVisibility());

                // Asks the short-URL service to shorten the plan's subscribe link. The shortened
                // link is then appended to the QR code root to fetch a QR image.
                String url = Global
                        .GetWSURL("", "bibleplan/subscribe/" + bp.pid);
                url = ctx.getString(R.string.bible_shorturl_root) + "make-surl-bplan.php?" + url;
                final WebData wd = new WebData();
                wd.cachePath = Global.cache.GetCachePath();
                wd.GetURLContentAsync(url, new OnLoadFinish() {
                    @Override
                    public void finish(final String result) {
                        // The QR bitmap is inlined as a base64 PNG beside a share icon linking to
                        // the short URL, in a two-cell table sized to the WebView.
                        String qrurl = ctx.getString(R.string.qrcode_root) + result;
                        wd.GetImgURLContentAsync(qrurl)
                                .setOnImgLoadFinish(new OnImgLoadFinish() {
                                    @Override
                                    public void finish(Bitmap bitmap) {
                                        String start = "<table style='height:100%;width:100%;'><tr><td>";
                                        String img = "<img style='height:90%;width:90%;' src='data:image/png;base64,"
                                                + Global.webdata
                                                .encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100) + "'/>";
                                        String mid = "</td><td>";
                                        String shareLink = "<a href='" + result + "'>" +
                                                "<img style='width:100%;' src='file:///android_res/drawable/btn_share_72.png'></a>";
                                        String end = "</td></tr></table>";
                                        String html = start + img + mid + shareLink + end;

                                        // Any link tap in the WebView is caught and sent to the
                                        // system share chooser as plain text, instead of being
                                        // navigated to.
                                        wv.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                Intent sendIntent = new Intent();
                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                sendIntent.setType("text/plain");
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                                                startActivity(Intent.createChooser(sendIntent, getResources()
                                                        .getText(R.string.msg_shareto)));
                                                return true;
                                            }
                                        });
                                        wv.loadDataWithBaseURL(null, html,
                                                "text/html", "UTF-8", null);
                                    }
                                });
                    }
                });

                (plandialog.findViewById(R.id.linearlayout01)).setVisibility(VISIBLE);
                (plandialog.findViewById(R.id.listView12)).setVisibility(GONE);
            }
        });

        // The delete button is always visible and enabled, whatever the plan's state.
        final Button btn_PlanDelete = plandialog
                .findViewById(R.id.Button01);
        btn_PlanDelete.setVisibility(VISIBLE);
        btn_PlanDelete.setEnabled(true);
        btn_PlanDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                plandialog.dismiss();
                ShowDeleteDialog(
                        getString(R.string.button_delete),
                        getString(R.string.msg_confirmdelete_bibleplan) + "\n"
                                + bp.Title, bp);
            }
        });

        // This mirrors the invite button's state, so it must run after the invite button is
        // configured.
        final Button btn_PlanSchedule = plandialog
                .findViewById(R.id.Button03);
        btn_PlanSchedule.setVisibility(btn_PlanInvite.getVisibility());
        btn_PlanSchedule.setEnabled(btn_PlanInvite.isEnabled());
        btn_PlanSchedule.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv = plandialog.findViewById(R.id.webView1);
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setUseWideViewPort(true);
                wv.setVisibility(btn_PlanSchedule.getVisibility());

                // Loads the plan's schedule page from /bp/11/ plus the pid into the embedded
                // WebView. Links followed from it also load inside the same view.
                String sURL = ctx.getString(R.string.bible_webservice_url) + "/bp/11/"
                        + bp.pid;
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        view.loadUrl(url);
                        return true;
                    }
                }); // Stop local links and redirects
                wv.loadUrl(sURL);

                (plandialog.findViewById(R.id.linearlayout01)).setVisibility(VISIBLE);
                (plandialog.findViewById(R.id.listView12)).setVisibility(GONE);
            }
        });

        // The pid is quoted with sqlEscapeString so that it is passed as a SQL string literal.
        String sql = "SELECT psid,bls,dayrange,done FROM bible_planschedule"
                + " WHERE pid=" + DatabaseUtils.sqlEscapeString(bp.pid) + " ORDER BY serial";
        Global.sqllib.ExecSQLRSString(sql, "\n");

        plandialog.show();
    }

    /**
     * Finishes a subscribe or fetch once the server replies. It parses the reply as a plan's JSON
     * and overrides SubTime when a start time was given. It inserts the plan and builds its
     * schedule only when no local plan has that pid. A JSONException is reported, but the list is
     * reloaded in every case.
     */
    private void NewPlanDialog(String result, String SubTime,
                               MLLoadingDialog ld) {

        try {
            MLBiblePlan bp = new MLBiblePlan(result);
            if (SubTime.length() > 0)
                bp.SubTime = SubTime;

            // An existing local plan with the same pid is left untouched, so repeating a
            // subscription does not add a duplicate.
            if (bb.GetPlan(bp.pid).size() == 0) {
                bp.NewPlan(Global.sqllib);
                bp.ResetPlanScheduleBLSDialog(Global.sqllib, ld);
            }
        } catch (JSONException e) {
            Global.ReportException(ctx, e);
            e.printStackTrace();
        }

        showPlanList();
    }

    /**
     * Runs a subscription inside a loading dialog task. Type 1 downloads the plan data from /bp/1/
     * plus the pid. Any other type posts the "subplan" user action. Both replies continue in the
     * string overload of NewPlanDialog, and the list is also reloaded when the loading dialog
     * finishes.
     */
    private void NewPlanDialog(final int type, final MLBiblePlan bp,
                               final String planSubtime, final String planTitle,
                               final String planDescription) {
        final MLLoadingDialog ld = new MLLoadingDialog(this);
        ld.setMessage(getString(R.string.msg_plansub_state0));
        Task ft = new Task() {
            @Override
            public void doTask() {

                if (type != 1) {
                    // The fields are joined with commas in a fixed order. For example, pid "12",
                    // an empty start time, title "A" and description "B" give "12,,A,B".
                    String data = bp.pid + "," + planSubtime + ","
                            + planTitle + "," + planDescription;
                    Global.UserActionAsync("subplan", data,
                            new OnLoadFinish() {
                                @Override
                                public void finish(String result) {
                                    NewPlanDialog(result, planSubtime,
                                            ld);
                                }
                            }, true);
                } else {
                    try {
                        new WebData().GetURLContentAsync(ctx.getString(R.string.bible_webservice_url)
                                        + "/bp/1/" + bp.pid,
                                new OnLoadFinish() {
                                    @Override
                                    public void finish(String result) {
                                        NewPlanDialog(result,
                                                planSubtime, ld);
                                    }
                                });
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public String getTaskName() {
                return BiblePlanActivity.this.getString(R.string.msg_plansub_state1);
            }

            @Override
            public Integer progress() {
                return 0;
            }
        };

        ld.setOnLoadingFinish(new OnLoadingFinish() {
            @Override
            public void loadFinish(Integer result) {
                showPlanList();
            }
        });
        ld.execute(ft);
    }

    /**
     * Asks for confirmation without allowing a cancel by tapping outside. Yes sends the "delplan"
     * user action, deletes the plan locally and reloads the list. No only closes the dialog.
     */
    private void ShowDeleteDialog(String title, String message, final MLBiblePlan bp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Global.UserActionAsync("delplan", bp.pid);
                        bp.DeletePlan(Global.sqllib);
                        showPlanList();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Adapts bpData to the sectioned list: one section per plan in dataKey order, one item per
     * today row after the header, and no footers.
     */
    class SectionAdapter
            extends SectionedRecyclerViewAdapter<
            SectionAdapter.HeaderViewHolder,
            SectionAdapter.ItemViewHolder,
            SectionAdapter.FooterViewHolder> {
        Map<String, List<String[]>> bpData;
        List<String> dataKey;

        /**
         * Keeps a reference to the map and snapshots its key order. Section indexes resolve
         * through dataKey, so this must be called again whenever the map is refilled.
         */
        public void setData(Map<String, List<String[]>> data) {
            this.bpData = data;
            dataKey = new ArrayList<>(this.bpData.keySet());
        }

        SectionAdapter(Map<String, List<String[]>> data) {
            setData(data);
        }

        @Override
        protected int getItemCountForSection(int section) {
            // An empty key list returns zero items before any lookup by section index.
            if (dataKey.size() == 0)
                return 0;
            String key = dataKey.get(section);
            List<String[]> bplist = bpData.get(key);
            // The header occupies list index 0, so a plan with a header and three today rows has
            // three items, and a header alone has zero.
            return Math.max(bplist.size() - 1, 0);
        }

        @Override
        protected int getSectionCount() {
            return bpData.size();
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected SectionAdapter.HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvitem_bpheader, parent, false);
            return new SectionAdapter.HeaderViewHolder(view);
        }

        @Override
        protected SectionAdapter.FooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            // hasFooterInSection returns false for every section, so no footer holder is
            // requested.
            return null;
        }

        @Override
        protected SectionAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvitem_bpitem, parent, false);
            return new SectionAdapter.ItemViewHolder(view);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(SectionAdapter.HeaderViewHolder holder, int sectionIndex) {
            // Header columns read here: 0 is the plan id, 1 the name, 5 the date shown as the end
            // date, and 6 the update flag appended during reload.
            final String key = dataKey.get(sectionIndex);
            List<String[]> bplist = bpData.get(key);
            final String[] bpheader = bplist.get(0);
            final String pid = bpheader[0];
            holder.v.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Global.vibrate();
                    ShowPlanInfo(pid);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            holder.tvBPName.setText(bpheader[1]);
            int datacount = getItemCountForSection(sectionIndex);
            holder.tvBPEndate.setText(bpheader[5]);
            // A red warning badge means today's readings remain for this plan; a green check means
            // none remain.
            if (datacount > 0) {
                holder.ivBPBadge.setImageResource(R.drawable.ic_dlg_warning_red);
                holder.ivBPBadge.setColorFilter(getResources().getColor(R.color.red));
            } else {
                holder.ivBPBadge.setImageResource(R.drawable.ic_check_black_24dp);
                holder.ivBPBadge.setColorFilter(getResources().getColor(R.color.darkgreen));
            }

            // The update button and its listener are set only when the flag is "1", meaning the
            // server version sorts after the local one.
            if (bpheader[6].equals("1")) {
                holder.btnUpdate.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Global.vibrate(25);
                        UpdatePlan(pid);
                    }
                });
                holder.btnUpdate.setVisibility(View.VISIBLE);
            } else {
                holder.btnUpdate.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onBindSectionFooterViewHolder(SectionAdapter.FooterViewHolder holder, int sectionIndex) {
        }

        /**
         * itemIndex + 1 skips the header row. Column 1 of a today row is the reading reference,
         * which is shown by its display name. Tapping it returns that reading's start point as the
         * "bls" extra with RESULT_OK and closes the activity.
         */
        @Override
        protected void onBindItemViewHolder(SectionAdapter.ItemViewHolder holder, int sectionIndex, int itemIndex) {
            final String key = dataKey.get(sectionIndex);
            List<String[]> bplist = bpData.get(key);
            final String bs = bplist.get(itemIndex + 1)[1];
            String bcvname = bb.GetBCVName(bs);
            holder.tvBPSchedule.setText(bcvname);
            holder.tvBPSchedule.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.vibrate();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("bls", bb.getStartBCV(bs));
                    BiblePlanActivity.this.setResult(RESULT_OK, returnIntent);
                    BiblePlanActivity.this.finish();
                }
            });
        }

        /**
         * Caches the header's name, update button, badge and end-date views. v is the whole row
         * and receives the long press.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView tvBPName;
            private Button btnUpdate;
            private ImageView ivBPBadge;
            private TextView tvBPEndate;
            View v;

            HeaderViewHolder(View itemView) {
                super(itemView);
                v = itemView;
                tvBPName = (TextView) itemView.findViewById(R.id.tv_bpname);
                btnUpdate = (Button) itemView.findViewById(R.id.btn_update);
                ivBPBadge = (ImageView) itemView.findViewById(R.id.iv_badge);
                tvBPEndate = (TextView) itemView.findViewById(R.id.tv_enddate);
            }
        }

        /**
         * Holds the single text view that shows one reading entry.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView tvBPSchedule;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvBPSchedule = (TextView) itemView.findViewById(R.id.tv_sch);
            }
        }

        /**
         * Present only to satisfy the adapter's type parameters; no footer is ever bound.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
