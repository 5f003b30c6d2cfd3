package tw.alrodor.mikelee.drbible.common;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.TestSupport;

/** Passage forms, their expansion into readings (plans) and the search conditions (SearchActivity). */
@RunWith(RobolectricTestRunner.class)
public class MLBibleTest {
    private MainActivity main;
    private MLBible bb;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bb = Global.bb;
    }

    @Test
    public void passageFormsAreRecognisedAndCutToChapters() {
        String[] forms = {"GEN:1", "PS:119:105", "GEN:1:1-5", "GEN:1-2", "GEN:1:1-2:2",
                "GEN:1-EXO:2", "GEN:1:1-EXO:2", "GEN:1-EXO:2:3", "GEN:1:1-EXO:2:3", "John 3:16", "JHN 3:16-18"};
        int[] modes = {1, 2, 11, 12, 20, 21, 22, 23, 24, -1, -1};
        for (int i = 0; i < forms.length; i++) assertEquals(forms[i], modes[i], (int) bb.BCMatch(forms[i]).first);

        // verses drop to chapters, a range within one book names it once, what is no passage is left out
        assertEquals("GEN:1;PS:1-3;JHN:1-ACT:2;JHN:3-5", bb.GetBC("GEN:1:2;PS:1:1-PS:3;John 3;JHN:1:1-ACT:2:3;JHN:3:16-5:2"));
        assertEquals("JHN:3:1", bb.getStartBCV("JHN:3-5"));
        assertEquals("JHN:3:16", bb.getStartBCV("JHN:3:16-5:2"));
    }

    @Test
    public void rangesExpandOverTheChaptersAndBooksOfTheBible() {
        TestSupport.importBible(main);   // GEN 1-3 (1:1-5, 3:1-4), PS 1-2, JHN 1-2, in this order
        assertEquals(Arrays.asList("GEN:1:2", "GEN:2", "GEN:3"), bb.getBCVList("GEN:1:2;GEN:2-3"));
        assertEquals(Arrays.asList("GEN:1:3-5", "GEN:2:1-2"), bb.getBCVList("GEN:1:3-2:2"));
        assertEquals(Arrays.asList("GEN:3:4", "PS:1", "PS:2", "JHN:1:1-3"), bb.getBCVList("GEN:3:4-JHN:1:3"));
    }

    private List<String> found(int bid, String keywords) {
        List<String> refs = new ArrayList<>();
        for (String[] v : bb.GetSearchVerses(bid, keywords)) refs.add(v[2] + ":" + v[3] + ":" + v[4]);
        return refs;
    }

    @Test
    public void searchKeepsKeywordsDropsExclusionsAndFiltersBooks() {
        int bid = TestSupport.importBible(main);
        assertEquals(Arrays.asList("GEN:1:3", "JHN:1:3"), found(bid, "light -dark"));
        assertEquals(Arrays.asList("GEN:1:3", "GEN:1:4", "GEN:1:5"), found(bid, "light @OT"));
        assertEquals(Arrays.asList("JHN:1:3", "JHN:1:4"), found(bid, "light @NT"));
        assertEquals(Arrays.asList("JHN:1:3", "JHN:1:4"), found(bid, "light,@Jn"));   // a book by its short name
        assertEquals(" AND context LIKE '%God''s%'", bb.GetMultiLike(bid, "context", "God's"));
    }
}
