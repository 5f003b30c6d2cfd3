/*
 * Covers the verse-card share dialog and the cleanup of share images. The first test opens the
 * dialog from a verse row's action list and waits for the card image to be drawn. It then steps
 * the template and the verse span, shares, and checks that the chooser wraps a send intent with a
 * content URI from the app's file provider. The second test gives an image in the app's pictures
 * folder and a file in public Downloads the same old date, and checks that ShareFileHouseKeep
 * deletes only the image.
 */
package tw.alrodor.mikelee.drbible.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContentShareVerseCardDialogTest {

    @Test
    public void cardOfChosenVersesSharedAsImage() {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.importBible(main);
        ContentActivity act = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) act.findViewById(R.id.rv_content)).getChildAt(2).performClick();   // verse 2
        // Item 2 of the verse's action list opens the share card dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        ContentShareVerseCardDialog d = (ContentShareVerseCardDialog) ShadowDialog.getLatestDialog();
        ImageView card = d.findViewById(R.id.imageView1);
        // The card's tag is set only once the image is drawn, so the test waits for it.
        TestSupport.waitFor(() -> card.getTag() != null);
        // The card list holds three items, and the dialog's verse text starts from verse 2.
        assertEquals(3, ((RecyclerView) d.findViewById(R.id.rv_shareversecard)).getAdapter().getItemCount());
        assertTrue(d.verse.startsWith("The land had no shape"));

        // The tag changes with every redraw, so its old value tells when a new card is ready.
        String first = card.getTag().toString();
        d.findViewById(R.id.buttonback).performClick();     // no template before the first
        d.findViewById(R.id.buttonnext).performClick();
        // Share stays disabled while a card is drawn, so both conditions together mean the new
        // card is done.
        TestSupport.waitFor(() -> !card.getTag().equals(first) && d.findViewById(R.id.buttonshare).isEnabled());
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(2);   // verses 2-4
        // Read after the template wait, so the next wait sees the redraw caused by the spinner.
        String second = card.getTag().toString();
        TestSupport.waitFor(() -> !card.getTag().equals(second) && d.findViewById(R.id.buttonshare).isEnabled());
        // The verse text now also holds verses 3 and 4.
        assertTrue(d.verse.contains("light came") && d.verse.contains("light was good"));

        d.findViewById(R.id.buttonshare).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI must come from the app's own file provider, so the receiving app can read the
        // image.
        assertEquals(act.getPackageName() + ".fileprovider", uri.getAuthority());
        // The share is counted once in the medal summary.
        assertTrue(Global.medal.getSummary().contains("UseFunc.ShareVCard: 1"));
    }

    @Test
    public void housekeepingRemovesOldShareImagesOnly() throws Exception {
        Global.sqllib = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "drbible_temp_share_image_1.png");
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "letter.txt");
        for (File f : new File[]{image, download}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
            // Modified time 0 makes both files equally old, so age alone does not decide which one
            // is removed.
            f.setLastModified(0);
        }
        Global.ShareFileHouseKeep(1);
        assertFalse(image.exists());
        // The public Downloads file, though just as old, is kept.
        assertTrue(download.exists());
    }
}
