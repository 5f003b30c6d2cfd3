/*
 * Each test starts with a new database and an active Wi-Fi connection. It opens LibraryActivity
 * the way the user does, from MainActivity through ContentActivity's library menu item, and works
 * it by clicking views found by text, tag or id. Downloads, imports and status checks run in the
 * background, so the helpers poll import_list until the bfid and serversv columns show all three
 * have finished. Writing psb.bc with version 2.0 to NEWER makes the service offer an update. The
 * @After hook deletes that file, so the next test sees version 1.0 again.
 */
package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;
import tw.alrodor.mikelee.drbible.content.ContentActivity;

/** Library, QR import and the import status check against the web service stand-in's catalogue (stubs/webservice/data/files). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // the whole list on one screen
public class LibraryActivityTest {
    // the stand-in serves a file placed here in place of its own (a newer version)
    private static final Path NEWER = Paths.get("stubs/webservice/target/newer/psb.bc");
    /**
     * Set up in start(), and the first place openLibrary takes an intent from.
     */
    private MainActivity main;
    /**
     * Kept so a test can pause and resume the library, which reloads its list from import_list.
     */
    private ActivityController<LibraryActivity> ctl;
    private LibraryActivity lib;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        // The connection is set before MainActivity is built, so it is already there when the app
        // starts.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void dropNewer() throws IOException {
        // This runs even when a test fails, so a left-over newer file never reaches the next test.
        Files.deleteIfExists(NEWER);
    }

    private void openLibrary() {
        // MainActivity started ContentActivity, and ContentActivity's menu starts the library for
        // a result. That is why the second intent is taken with getNextStartedActivityForResult.
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(content).clickMenuItem(R.id.action_library);
        ctl = Robolectric.buildActivity(LibraryActivity.class, shadowOf(content).getNextStartedActivityForResult().intent).setup();
        lib = ctl.get();
    }

    private static View find(View v, Predicate<View> p) {
        // The search goes depth first and checks a view before its children. It returns the first
        // match, or null if nothing matches.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void click(int label) {
        // The whole text must equal the string resource. If no such view exists, find returns null
        // and the click fails with a NullPointerException.
        find(lib.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(lib.getString(label))).performClick();
    }

    // the web catalogue dialog, once its list has come
    private Dialog catalogue() {
        // The dialog shown before the click is remembered, so the wait can tell when a new one
        // appears. The wait also skips any ProgressDialog shown in the meantime.
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.string.button_webimport);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static View entry(Dialog catalogue, String id) {
        // The trailing colon in "bfid:<id>:" keeps id "1" from matching an entry tagged
        // "bfid:10:…".
        return find(catalogue.getWindow().getDecorView(), v -> v.getTag() != null && v.getTag().toString().startsWith("bfid:" + id + ":"));
    }

    private static Map<String, String> listRow(String type) {
        // ORDER BY imid makes the oldest row of the type the one returned.
        for (Map<String, String> m : Global.sqllib.ExecSQLRSMap("SELECT * FROM import_list ORDER BY imid"))
            if (m.get("filetype").equals(type)) return m;
        return null;
    }

    // the download, import and status check of a file have all finished
    private static void waitImported(String type, String version) {
        // A row with the wanted serversv and a bfid other than "0" shows that the download, the
        // import and the later status check are all done.
        TestSupport.waitFor(() -> listRow(type) != null && listRow(type).get("serversv").equals(version) && !listRow(type).get("bfid").equals("0"));
    }

    private static int records(String type) {
        // Records are counted for the row's imid and type, through Global.bb.
        return Global.bb.GetImportFileRecords(listRow(type).get("imid"), type);
    }

    private RecyclerView list() {
        // Idling the main looper first lets pending adapter changes and layout finish, so the
        // children below are up to date. The h1000dp qualifier keeps every row attached.
        shadowOf(Looper.getMainLooper()).idle();
        return lib.findViewById(R.id.rv_imlist);
    }

    private View item(String title) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.tv_imname);
            // A title is matched by its start, and only rows that are attached are searched. If
            // none matches, the result is null.
            if (name != null && name.getText().toString().startsWith(title)) return rv.getChildAt(i);
        }
        return null;
    }

    private List<String> headers() {
        List<String> out = new ArrayList<>();
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView h = rv.getChildAt(i).findViewById(R.id.tv_header);
            // Header rows have tv_header and item rows do not, so this collects the group titles
            // in screen order.
            if (h != null) out.add(h.getText().toString());
        }
        return out;
    }

    private void placeNewerBible() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/webservice/data/files/psb.bc")), StandardCharsets.UTF_8);
        Files.createDirectories(NEWER.getParent());
        // Changing "|en|1.0" to "|en|2.0" raises the version in the header. Changing the first
        // verse's text makes it possible to tell afterwards whether the update replaced the bible.
        Files.write(NEWER, text.replace("|en|1.0", "|en|2.0").replace("At the very start", "In the very beginning").getBytes(StandardCharsets.UTF_8));
    }

    // a swipe to the right on the row, as the list's touch helper ends it, then the answer to its question
    private void swipe(String title, int answer) throws ReflectiveOperationException {
        RecyclerView rv = list();
        // onSwiped is called directly on the private mCallback of the touch helper, which is the
        // list's second item decoration. This avoids faking touch gestures, but it relies on that
        // field name and on the decoration order.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(1))).onSwiped(rv.getChildViewHolder(item(title)), ItemTouchHelper.RIGHT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        // Idling for a second lets the row animations finish, so item() sees the final list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the list's animations end
    }

    private void checkImportStatus(Context ctx) {
        boolean[] done = {false};
        // The callback runs when the check has ended, and the flag lets waitFor stop.
        Global.CheckImportStatusTask(ctx, r -> done[0] = true);
        TestSupport.waitFor(() -> done[0]);
    }

    @Test
    public void catalogueFilesImportedGroupedPinnedColouredAndDeleted() {
        openLibrary();
        // The empty library shows the import hint.
        assertEquals(View.VISIBLE, lib.findViewById(R.id.fl_clickimportup).getVisibility());
        Dialog cat = catalogue();
        // Entry 3 is offered in the catalogue but is not imported in this test, so later it must
        // stay enabled.
        assertTrue(entry(cat, "3") != null);
        // Catalogue ids 1, 2 and 4 are the bible, the notes and the data file. Each one is waited
        // for before the next starts.
        for (String[] e : new String[][]{{"1", "BC"}, {"2", "BN"}, {"4", "BD"}}) {
            entry(cat, e[0]).performClick();
            waitImported(e[1], "1.0");
        }
        assertEquals(View.GONE, lib.findViewById(R.id.fl_clickimportup).getVisibility());
        // The groups are in a fixed order, Bibles, Bible data, Notes, and not in the order the
        // files were imported.
        assertEquals(Arrays.asList("Bibles", "Bible data", "Notes"), headers());
        assertEquals(Arrays.asList(35, 3, 2), Arrays.asList(records("BC"), records("BN"), records("BD")));
        cat.dismiss();
        cat = catalogue();
        // An entry that has been imported is disabled in the catalogue, while one that has not
        // stays enabled.
        assertFalse(entry(cat, "2").isEnabled());
        assertTrue(entry(cat, "3").isEnabled());
        cat.dismiss();

        // Tapping the status toggle turns the notes off, stored as status "0".
        item("Plain Sample Notes").findViewById(R.id.bstatus).performClick();
        assertEquals("0", listRow("BN").get("status"));

        String colour = listRow("BN").get("color");
        item("Plain Sample Notes").findViewById(R.id.tv_imname).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        shadowOf(Looper.getMainLooper()).idle();   // lays the picker out
        // A touch half way down the hue bar picks a new hue, and the colour saved must differ from
        // the old one.
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, hue.getMeasuredHeight() / 2f, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int chosen = ((ColorDrawable) picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor).getBackground()).getColor();
        // The colour is saved as six upper-case hex digits with alpha removed. For example,
        // 0xFF00FFFF is saved as "00FFFF".
        assertEquals(String.format("%06X", chosen & 0xFFFFFF), listRow("BN").get("color"));
        assertNotEquals(colour, listRow("BN").get("color"));

        item("Plain Places").performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("2", ((TextView) info.findViewById(R.id.tv_datarecords)).getText().toString());
        // Deleting needs a confirmation. After it, the list row and every bible_data row are gone,
        // and the group header goes too.
        info.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(listRow("BD"));
        assertEquals(0, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_data"));
        assertEquals(Arrays.asList("Bibles", "Notes"), headers());
    }

    @Test
    public void newerServerVersionShowsUpdateAndUpdatingReplacesTheBible() throws IOException {
        openLibrary();
        entry(catalogue(), "1").performClick();
        waitImported("BC", "1.0");
        // With no newer version on the server, the update button stays hidden.
        assertEquals(View.GONE, item("Plain Sample Bible").findViewById(R.id.btn_update).getVisibility());

        placeNewerBible();
        // The status check stores serversv 2.0, and pause/resume rebinds the row so the update
        // button appears.
        checkImportStatus(lib);
        ctl.pause().resume();
        item("Plain Sample Bible").findViewById(R.id.btn_update).performClick();
        // The update downloads the file again and keeps bfid 1. The wait ends when the row shows
        // version 2.0.
        TestSupport.waitFor(() -> listRow("BC").get("serialversion").equals("2.0") && listRow("BC").get("bfid").equals("1"));
        // Still 35 verses, with one of them having the new text, and still one active bible: the
        // update replaced the bible and did not add a second one.
        assertEquals(35, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_context"));
        assertEquals(1, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_context WHERE context LIKE 'In the very beginning%'"));
        assertEquals(1, Global.bb.GetActiveBibleCount());
        assertEquals(View.GONE, item("Plain Sample Bible").findViewById(R.id.btn_update).getVisibility());
    }

    @Test
    public void rowsShowTheirOwnStateAndDeletingTheLastFileEmptiesTheList() throws ReflectiveOperationException {
        // The notes are imported before the library opens, with MainActivity as the context.
        TestSupport.importFile(main, "bfid:2");
        openLibrary();
        TestSupport.importFile(lib, "bfid:1");
        TestSupport.importFile(lib, "bfid:5");
        ctl.pause().resume();   // the first bible's row is bound on the holder the notes' row had
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        item("Plain Sample Bible").findViewById(R.id.tv_imname).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());   // a bible's name opens no colour picker
        // The versions are changed directly in the database, so the update button appears without
        // any server change.
        Global.sqllib.ExecSQL("UPDATE import_list SET serialversion='9', serversv='10' WHERE filetype='BC'");
        ctl.pause().resume();
        assertEquals(View.VISIBLE, item("Plain Sample Bible").findViewById(R.id.btn_update).getVisibility());   // 10 is newer than 9

        // Saying no keeps the row. Saying yes deletes it, and the last deletion leaves the list
        // empty and brings the hint back.
        swipe("Plain Sample Bible", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(item("Plain Sample Bible") != null);
        swipe("Plain Sample Bible", AlertDialog.BUTTON_POSITIVE);
        swipe("Plain Retold Bible", AlertDialog.BUTTON_POSITIVE);
        swipe("Plain Sample Notes", AlertDialog.BUTTON_POSITIVE);
        assertNull(item("Plain Sample Notes"));
        assertEquals(View.VISIBLE, lib.findViewById(R.id.fl_clickimportup).getVisibility());
    }

    @Test
    public void scannedQrTextImportsLikeACatalogueEntryAndInfoShowsItsQrCode() {
        openLibrary();
        click(R.string.button_qrcodeimport);
        ShadowActivity.IntentForResult scan = shadowOf(lib).getNextStartedActivityForResult();
        // The QR button starts the scanner for a result, using the zxing integrator's request
        // code.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The result carries the same extras a scanner returns, and the scanned text "bfid:3" is
        // handled like catalogue entry 3.
        shadowOf(lib).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "bfid:3").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitImported("SN", "1.0");
        // The scanned text is kept as the update URL, next to catalogue id 3.
        assertEquals(Arrays.asList("3", "bfid:3"), Arrays.asList(listRow("SN").get("bfid"), listRow("SN").get("updateurl")));
        assertEquals(4, records("SN"));

        // text that is no catalogue entry: the download fails and the last file is not imported again
        int shown = ShadowDialog.getShownDialogs().size();
        click(R.string.button_qrcodeimport);
        shadowOf(lib).receiveResult(shadowOf(lib).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "no-such-entry").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // the download's and then the import's progress dialogs have come and gone
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 2 && !ShadowDialog.getLatestDialog().isShowing());
        // The failed download imports nothing: there is still one row, with its four records.
        assertEquals(1, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM import_list"));
        assertEquals(4, records("SN"));

        item("Plain Strong Numbers").performClick();
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.imgQRCode);
        // The QR image is drawn in the background, so the test waits for the drawable.
        TestSupport.waitFor(() -> qr.getDrawable() != null);
    }

    @Test
    public void importStatusCheckStoresServerVersionAndNotifiesUpdates() throws IOException {
        TestSupport.importBible(main);   // a row with neither catalogue id nor update URL: found by type, key and language
        placeNewerBible();
        checkImportStatus(main);
        Map<String, String> bc = listRow("BC");
        // The status check filled in the catalogue id and update URL from the catalogue. It also
        // recorded the server's version 2.0.
        assertEquals(Arrays.asList("1", "bfid:1", "2.0"), Arrays.asList(bc.get("bfid"), bc.get("updateurl"), bc.get("serversv")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Global.notifyid_import);
        // The notification text is the update message followed by the number of files that can be
        // updated, here 1.
        assertEquals(main.getString(R.string.msg_notify_updatecontent) + 1, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the local version is above the server's, the next check cancels the notification.
        Global.sqllib.ExecSQL("UPDATE import_list SET serialversion='10'");   // newer than the server's 2.0
        checkImportStatus(main);
        assertNull(shadowOf(nm).getNotification(Global.notifyid_import));

        // Without the newer file the server offers 1.0, which is below local version 10, so no
        // notification comes back.
        Files.delete(NEWER);
        checkImportStatus(main);
        assertNull(shadowOf(nm).getNotification(Global.notifyid_import));
    }
}
