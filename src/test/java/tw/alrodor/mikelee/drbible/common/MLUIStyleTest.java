/*
 * Round-trips MLUIStyle through its style file. The test builds a fresh app, changes and saves the
 * style, then constructs a new MLUIStyle and calls setStyle the way a start does, and compares the
 * fields that should survive. A second test checks that a zero-length file falls back to the
 * built-in style.
 */
package tw.alrodor.mikelee.drbible.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tw.alrodor.mikelee.drbible.Global;

/** The style file written on leaving Settings and read at the next start (Global.init → setStyle). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real JPEG coding of the background image
public class MLUIStyleTest {

    /**
     * Constructor, then setStyle with the same app: the two steps a start takes to read the saved
     * file into a new object.
     */
    private MLUIStyle restart(Application app) {
        MLUIStyle st = new MLUIStyle(app);
        st.setStyle(app);
        return st;
    }

    @Test
    public void savedStyleComesBackAtTheNextStart() {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh app folder and database
        Application app = RuntimeEnvironment.getApplication();
        Global.init(app);
        MLUIStyle st = Global.userstyle;   // no file yet: the built-in style
        assertEquals("DefaultDrBible", st.StyleName);

        st.StyleName = "DefaultWhite";   // as Settings' theme list, font size and verse colour do
        // setStyleByName loads the named theme first, so the font size and colour assigned after
        // it override the theme's values.
        st.setStyleByName(app);
        st.ContentVerseFontSize = 30;
        st.ContentVerseTextColor = 0xFF123456;
        st.saveUserStyle();
        MLUIStyle next = restart(app);
        assertEquals("DefaultWhite", next.StyleName);
        assertEquals(30, next.ContentVerseFontSize);
        assertEquals(0xFF123456, next.ContentVerseTextColor);
        // The back colour was never set by hand, so this value comes from the DefaultWhite theme
        // and was carried through the file.
        assertEquals(Color.argb(255, 240, 240, 240), next.ContentVerseBackColor);
        assertArrayEquals(st.BibleNoteColors, next.BibleNoteColors);
        // DefaultWhite has no background image, and none is read back.
        assertNull(next.ContentBackgroundImage);

        st.StyleName = "DefaultDrBible";   // its background image goes into the file too
        st.setStyleByName(app);
        st.saveUserStyle();
        // Only the width is compared, because the image passes through JPEG coding and need not
        // come back with the same pixels.
        assertEquals(st.ContentBackgroundImage.getWidth(), restart(app).ContentBackgroundImage.getWidth());
    }

    @Test
    public void emptyStyleFileGivesTheBuiltInStyle() throws Exception {
        Global.sqllib = null;
        Application app = RuntimeEnvironment.getApplication();
        Global.init(app);
        // An existing but empty user.style in the app folder must not break reading; the built-in
        // style name comes back.
        new java.io.File(Global.basePath, "user.style").createNewFile();
        assertEquals("DefaultDrBible", restart(app).StyleName);
    }
}
