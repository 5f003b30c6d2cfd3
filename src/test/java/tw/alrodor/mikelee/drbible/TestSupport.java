/*
 * Helpers that let tests wait for the app's background work. They do this by idling the main
 * looper in a loop until a condition holds. They also run a real catalogue download and import
 * through BFImporter.
 */
package tw.alrodor.mikelee.drbible;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Shared test helper: runs the main looper until a condition holds (background tasks finish). */
public class TestSupport {

    public static void waitFor(BooleanSupplier cond) {
        // Gives up after 10 seconds and throws an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                // The short sleep gives background threads time to run between idles of the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Imports the stand-in web service's bible (catalogue id 1) through the app's BFImporter, as the library does; gives its bid. */
    public static int importBible(android.app.Activity act) {
        importFile(act, "bfid:1");
        // Assumes the imported bible is the first one in the database, which holds on a database
        // that had none before.
        return Global.bb.GetFirstBibleID();
    }

    /** Imports a file of the stand-in web service's catalogue through the app's BFImporter, as the library does. */
    public static void importFile(android.app.Activity act, String bfid) {
        final tw.alrodor.mikelee.drbible.menu.BFImporter im = new tw.alrodor.mikelee.drbible.menu.BFImporter(act);
        // The flag is held in an array because the lambda cannot assign a local variable.
        final boolean[] done = {false};
        im.setOnImportingNotify((type, status, n, fname) -> {
            // The import starts only when the download reports Finish, and it is given the
            // downloaded file's name. The wait ends only when that import reports Finish.
            if (type == im.CommandDownload && status == im.Finish) im.ImportFile("", "", fname);
            if (type == im.CommandImport && status == im.Finish) done[0] = true;
        });
        im.DownloadFile("bible", bfid);
        waitFor(() -> done[0]);
    }
}
