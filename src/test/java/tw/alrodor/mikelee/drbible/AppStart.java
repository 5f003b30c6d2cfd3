/*
 * Starts the app the way a launcher does, then runs the screen it opens and reports it. The
 * ContentActivity intent started by MainActivity is used to build that screen. The main looper is
 * run for about a second so background work can land. The visible texts are printed, and the decor
 * view is drawn to a PNG file.
 */
package tw.alrodor.mikelee.drbible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tw.alrodor.mikelee.drbible.content.ContentActivity;

/**
 * The start (not part of the test run): hosts the app as a launcher would, with the web service
 * running (build/with-service.sh), prints the screen it opens and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only passes control on, so the screen shown is built from the intent it
        // started.
        Activity screen = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Fifty rounds of idling with 20 ms sleeps give background threads about one second to
        // post their results.
        for (int i = 0; i < 50; i++) {   // let background work finish
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size; if that size were zero, createBitmap
        // would throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Walks the tree depth first. A hidden view is skipped together with all its children, and
     * only TextViews with non-empty text are printed.
     */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
