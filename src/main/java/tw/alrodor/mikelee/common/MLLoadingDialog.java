/*
 * Runs a series of Task objects on a background thread while showing progress in a ProgressDialog,
 * a status-bar notification, or both. The constructors and factory methods create those views, and
 * the setters keep the stored title, message, maximum, value and icon in step with whichever views
 * exist, skipping any that is null. Control goes from onPreExecute (show) to doInBackground (run
 * each task, then publishProgress) to onProgressUpdate (copy the task's progress and name to the
 * views) to onPostExecute (dismiss, then call the OnLoadingFinish callback). Every notification
 * call here uses id 0.
 */
package tw.alrodor.mikelee.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

/* 按鈕 "執行" 時，彈出一個對話框執行任務，任務執行完成後，對話框關閉
 * Step 1:
    loadingDialog = new MLLoadingDialog(this);
    loadingDialog.setMessage("Task name ...");
    loadingDialog.setMax(100);
    loadingDialog.SetIcon(R.drawable.icon);
 * Step 2:
    loadingDialog.execute(
        new MLLoadingDialog.Task(){
            @Override
            public String getTaskName() {
                return "task 1";
            }
            @Override
            public void doTask() throws Exception {
                ...
            }
            @Override
            public Integer progress() {
                return null; //啟動 UI Thread onProgressUpdate(...)
                             // 若回傳一個整數值，loadingDialog 的 bar 便會移動
            }
        }
    );
 * Step 3:
 * [Optional] 若還有接續動作，以 setOnLoadingFinish(...) 設定
*/
public class MLLoadingDialog extends AsyncTask<MLLoadingDialog.Task, MLLoadingDialog.Task, Integer> {

    /**
     * Result codes passed to OnLoadingFinish.loadFinish: 0 when every task finished, -1 when one
     * threw.
     */
    public static final int RET_Normal = 0;
    public static final int RET_Exception = -1;

    /**
     * doTask runs on the background thread; progress and getTaskName are read later on the UI
     * thread, after that task's doTask has returned.
     */
    public interface Task {

        //return Integer > 0 : set progress bar to this integer
        Integer progress();

        //return non-empty string : set message to this string
        String getTaskName();

        void doTask() throws Exception;
    }

    public Object data = null;

    private String mTitle = "";
    /**
     * Defaults used when a constructor does not set them; NotificationFactory reads mIcon and
     * mMaxValue when it builds the notification.
     */
    private String mMessage = "Loading...";
    private int mMaxValue = 100;
    private int mValue = 0;
    private int mIcon = R.drawable.icon;

    protected ProgressDialog progressDialog = null;
    private NotificationManager mNotifyManager = null;
    protected NotificationCompat.Builder mBuilder = null;
    private Activity act;

    /**
     * AsyncTask.execute(...) 執行前執行
     */
    @Override
    protected void onPreExecute() {
        // Either view may be absent, so each is shown only if it was created; exceptions are
        // reported through the context of act.
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
            if (mNotifyManager != null && mBuilder != null) {
                mNotifyManager.notify(0, mBuilder.build());
            }
        } catch (Exception e) {
            Global.ReportException(act.getApplicationContext(), e);
        }
    }

    /**
     * 呼叫 AsyncTask.execute(...) 參數是一個陣列 MLLoadingDialog.Task[]:
     * 每個 Task 是實作 Task 介面的物件
     * 此函式會將 Task[] 中的每個 Task 都執行 task.doTask()
     *
     * @return RET_Exception or RET_Normal
     */
    @Override
    protected Integer doInBackground(Task... tasks) {
        try {
            // Tasks run in array order; the first exception skips the remaining tasks, and the
            // failing task publishes no progress.
            for (Task task : tasks) {
                task.doTask();
                // publishProgress only queues the task; its progress() and getTaskName() are read
                // when onProgressUpdate runs on the UI thread.
                publishProgress(task);
            }
            return RET_Normal;
        } catch (Exception e) {
            e.printStackTrace();
            return RET_Exception;
        }
    }

    /**
     * AsyncTask.execute(...) 執行完成後執行
     * 接續的動作，在新增 MLLoadingDialog 的地方，以 setOnLoadingFinish(...) 設定
     * 實作於 MLLoadingDialog 執行結束後，的接續動作
     */
    @Override
    protected void onPostExecute(Integer result) {
        // Dialog and notification are removed before the callback runs, so the callback sees them
        // already closed.
        dismiss();
        if (onLoadingFinish != null)
            onLoadingFinish.loadFinish(result);
        super.onPostExecute(result);
    }

    /**
     * publishProgress(Task...) 執行時，執行這個函式
     *
     * @param tasks
     */
    @Override
    protected void onProgressUpdate(Task... tasks) {
        // A null, zero or negative progress leaves the bar as is; for example 40 with max 100 sets
        // the dialog bar to 40 and the notification text to "message 40% 40/100".
        if (tasks[0].progress() != null && tasks[0].progress() > 0) {
            setProgress(tasks[0].progress());
        }
        // A null or empty name keeps the current message.
        if (tasks[0].getTaskName() != null && tasks[0].getTaskName().length() > 0) {
            setMessage(tasks[0].getTaskName());
        }
        super.onProgressUpdate(tasks);
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so the finish callback is not
     * invoked; the dialog and notification are removed here.
     */
    protected void onCancelled() {
        // Resets the bar and notification to 0 before removing them.
        setProgress(0);
        dismiss();
        super.onCancelled();
    }

    public interface OnLoadingFinish {
        void loadFinish(Integer result);
    }

    private OnLoadingFinish onLoadingFinish;

    /**
     * Creates neither view, so the setters only update fields.
     */
    public MLLoadingDialog() {
    }

    public MLLoadingDialog(Context context) {
        // The Context must be an Activity, otherwise the cast throws ClassCastException.
        this.act = (Activity)context;
        this.progressDialog = ProgressDialogFactory(context);
    }

    public MLLoadingDialog(Activity act) {
        this.act = act;
        this.progressDialog = ProgressDialogFactory(act);
    }

    /**
     * use_dialog and use_notification decide which views exist; with a notification it is posted
     * at once, before execute.
     */
    public MLLoadingDialog(Activity activity, String mTitle, String mMessage,
                         boolean use_dialog, boolean use_notification) {
        DialogFactory(activity, mTitle, mMessage, use_dialog, use_notification);
    }

    /**
     * Builds a horizontal, non-cancelable, determinate dialog with title, message and maximum set
     * up front.
     */
    public MLLoadingDialog(Activity act, String mTitle, String mMessage, int mMaxValue) {
        this.mTitle = mTitle; this.mMessage = mMessage; this.mMaxValue = mMaxValue;
        this.act = act;
        this.progressDialog = new ProgressDialog(act);
        this.progressDialog.setTitle(this.mTitle);
        this.progressDialog.setMessage(this.mMessage);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setMax(this.mMaxValue);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //水平進度條
    }

    public MLLoadingDialog(Context ctx, String mTitle, String mMessage, int mMaxValue) {
        this.mTitle = mTitle; this.mMessage = mMessage; this.mMaxValue = mMaxValue;
        this.act = (Activity) ctx;
        this.progressDialog = new ProgressDialog(ctx);
        this.progressDialog.setTitle(this.mTitle);
        this.progressDialog.setMessage(this.mMessage);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setMax(this.mMaxValue);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //水平進度條
    }


    /**
     * Spinner style shows no bar, so setProgress still updates mValue but the dialog shows no
     * number.
     */
    public MLLoadingDialog(Activity act, String mMessage) {
        this.mMessage = mMessage;
        this.act = act;
        this.progressDialog = ProgressDialogFactory(act);
        this.progressDialog.setMessage(this.mMessage);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //圓型的進度對話框
    }

    /**
     * 設計一個物件，生產對應的東西
     *
     * @param use_dialog:      是否使用 對話框
     * @param use_notification: 是否使用工作列
     */
    private void DialogFactory( Activity act, String mTitle, String mMessage,
                                boolean use_dialog, boolean use_notification) {
        this.mTitle = mTitle;
        this.mMessage = mMessage;
        this.act = act;
        if (use_dialog) {
            this.progressDialog = ProgressDialogFactory(act);
            // Empty strings leave the dialog's defaults; mTitle and mMessage must not be null
            // because length() is called on them.
            if (this.mTitle.length() > 0) this.progressDialog.setTitle(this.mTitle);
            if (this.mMessage.length() > 0) this.progressDialog.setMessage(this.mMessage);
        }
        if (use_notification) {
            // NotificationFactory assigns mNotifyManager and mBuilder, which the setters require
            // both non-null before updating the notification.
            NotificationFactory(act);
            mBuilder.setContentTitle(this.mTitle);
            mBuilder.setContentText(this.mMessage);
            mNotifyManager.notify(0, mBuilder.build());
        }
    }

    /**
     * Uses the caller's dialog as given; act stays null.
     */
    public MLLoadingDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * 產生 ProgressDialog 物件 (對話框)
     */
    public ProgressDialog ProgressDialogFactory(Context act) {
        // Not cancelable, so the back key does not close the dialog while tasks run.
        ProgressDialog dialog = new ProgressDialog(act);
        dialog.setCancelable(false);
        //進度條 不是 indeterminate 無法正確顯示 目前進度
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //水平進度條
        return dialog;
    }

    /**
     * 產生 NotificationCompat.Builder 物件 (通知圖示)
     */
    public NotificationCompat.Builder NotificationFactory(Context act) {
        //Create the intent that’ll fire when the user taps the notification//
        final Intent emptyIntent = new Intent();
        // The tap action wraps an Intent with no target component.
        PendingIntent pendingIntent = PendingIntent.getActivity(act, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(act);
        // setProgress(max, 0, true) makes the bar indeterminate until the first setProgress call
        // switches it to determinate.
        mBuilder.setContentIntent(pendingIntent).setSmallIcon(mIcon)
                .setLargeIcon(BitmapFactory.decodeResource(act.getResources(), mIcon))
                .setProgress(mMaxValue, 0, true);
        return mBuilder;
    }

    /**
     * 設定標題
     */
    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
        if (this.progressDialog != null)
            this.progressDialog.setTitle(mTitle);
        if (mNotifyManager != null && mBuilder != null) {
            mBuilder.setContentTitle(this.mTitle);
            mNotifyManager.notify(0, mBuilder.build());
        }
    }

    /**
     * 設定 progress dialog 中的 message 與 工作列的 content text
     */
    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
        if (this.progressDialog != null)
            this.progressDialog.setMessage(mMessage);
        if (mNotifyManager != null && mBuilder != null) {
            mBuilder.setContentText(this.mMessage);
            mNotifyManager.notify(0, mBuilder.build());
        }
    }

    /**
     * Lets doTask change the message from the background thread by posting setMessage to the UI
     * thread of act.
     */
    public void setMessageThread(final String str) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMessage(str);
            }
        });
    }

    /**
     * 設定最大值
     */
    public void setMax(int value) {
        // The notification bar goes back to indeterminate at 0 until the next setProgress.
        this.mMaxValue = value;
        if (progressDialog != null)
            this.progressDialog.setMax(mMaxValue);
        if (mNotifyManager != null && mBuilder != null) {
            mBuilder.setProgress(this.mMaxValue, 0, true);
            mNotifyManager.notify(0, mBuilder.build());
        }
    }

    /**
     * 設定 Notification Icon
     */
    public void SetIcon(int mIcon) {
        this.mIcon = mIcon;
        if (progressDialog != null)
            this.progressDialog.setIcon(mIcon);
        if (mNotifyManager != null && mBuilder != null) {
            // Only the small icon is replaced; the large icon decoded in NotificationFactory
            // stays.
            mBuilder.setSmallIcon(this.mIcon);
            mNotifyManager.notify(0, mBuilder.build());
        }
    }

    /**
     * 設定進度 progress dialog 與 Notification content
     */
    public void setProgress(int value) {
        // Views must be touched from the UI thread, as onProgressUpdate does; call
        // setMessageThread-style wrapping from background code.
        this.mValue = value;
        if (progressDialog != null)
            this.progressDialog.setProgress(mValue);
        if (mNotifyManager != null && mBuilder != null) {
            mBuilder
                .setProgress(mMaxValue, mValue, false)
                .setContentText(
                    String.format("%s %2.0f%% %d/%d", mMessage, (float) mValue*100/mMaxValue, mValue, mMaxValue) );
            mNotifyManager.notify(0, mBuilder.build());

        }
    }

    public void addOneProgress() {
        // Builds on the stored mValue, so it continues from the last setProgress, including one
        // made through onProgressUpdate.
        setProgress(mValue+1);
    }

    /**
     * 釋放資源
     */
    public void dismiss() {
        // Exceptions are only printed, so dismissing a dialog whose window is gone does not stop
        // onPostExecute or onCancelled.
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (mNotifyManager != null && mBuilder != null) {
                // The notification is cancelled only if this instance built one.
                mNotifyManager.cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ProgressDialog getDialog() {
        return progressDialog;
    }

    public Activity getActivity() {
        return act;
    }

    /**
     * Read in onPostExecute, so it can be set any time before the tasks finish; null means no
     * follow-up call.
     */
    public void setOnLoadingFinish(OnLoadingFinish onLoadingFinish) {
        this.onLoadingFinish = onLoadingFinish;
    }
}
