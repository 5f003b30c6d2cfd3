/*
 * Exercises MLBible against a freshly built app database. It covers how passage strings are
 * classified and cut down to chapters, and how ranges expand over the books an imported bible
 * actually holds. It also covers plan storage, the study-data upgrade that fills missing ids, and
 * keyword search with its exclusion and book filters. Each test clears Global.sqllib and starts
 * MainActivity so Global.init rebuilds everything, then reaches the library through the instance
 * left in Global.bb.
 */
package tw.alrodor.mikelee.drbible.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        // Read after setup, so it is the instance this test's MainActivity created rather than one
        // from an earlier test.
        bb = Global.bb;
    }

    @Test
    public void passageFormsAreRecognisedAndCutToChapters() {
        String[] forms = {"GEN:1", "PS:119:105", "GEN:1:1-5", "GEN:1-2", "GEN:1:1-2:2",
                "GEN:1-EXO:2", "GEN:1:1-EXO:2", "GEN:1-EXO:2:3", "GEN:1:1-EXO:2:3", "John 3:16", "JHN 3:16-18"};
        // Expected first value of BCMatch for each form, index for index; the two forms spelled
        // with a book name and a space are expected to give -1.
        int[] modes = {1, 2, 11, 12, 20, 21, 22, 23, 24, -1, -1};
        // The form itself is the assertion message, so a failure names the passage that was
        // misread.
        for (int i = 0; i < forms.length; i++) assertEquals(forms[i], modes[i], (int) bb.BCMatch(forms[i]).first);

        // verses drop to chapters, a range within one book names it once, what is no passage is left out
        assertEquals("GEN:1;PS:1-3;JHN:1-ACT:2;JHN:3-5", bb.GetBC("GEN:1:2;PS:1:1-PS:3;John 3;JHN:1:1-ACT:2:3;JHN:3:16-5:2"));
        // A range starting at a whole chapter gets verse 1 as its start, while a range that names
        // a verse keeps it, as 3:16 below shows.
        assertEquals("JHN:3:1", bb.getStartBCV("JHN:3-5"));
        assertEquals("JHN:3:16", bb.getStartBCV("JHN:3:16-5:2"));
    }

    @Test
    public void rangesExpandOverTheChaptersAndBooksOfTheBible() {
        TestSupport.importBible(main);   // GEN 1-3 (1:1-5, 3:1-4), PS 1-2, JHN 1-2, in this order
        // A single verse stays as written, while a chapter range becomes one entry per chapter.
        assertEquals(Arrays.asList("GEN:1:2", "GEN:2", "GEN:3"), bb.getBCVList("GEN:1:2;GEN:2-3"));
        // A range over chapters is cut at the chapter boundary: GEN 1 holds verses 1-5 in the
        // imported bible, so 1:3-2:2 becomes 1:3-5 and then 2:1-2.
        assertEquals(Arrays.asList("GEN:1:3-5", "GEN:2:1-2"), bb.getBCVList("GEN:1:3-2:2"));
        // Across books, the first and last pieces keep their verse bounds, and each chapter in
        // between is listed whole in the bible's order. GEN 3 ends at verse 4 here, so its piece
        // is the single verse GEN:3:4.
        assertEquals(Arrays.asList("GEN:3:4", "PS:1", "PS:2", "JHN:1:1-3"), bb.getBCVList("GEN:3:4-JHN:1:3"));
    }

    @Test
    public void rangeToABookTheBibleLacksEnds() throws Exception {
        TestSupport.importBible(main);   // no ACT
        // Both expansions run off the test thread, so if a range never ends, the 20-second get
        // below fails the test instead of hanging it.
        FutureTask<List<List<String>>> lists = new FutureTask<>(() -> Arrays.asList(bb.getBCVList("GEN:3:4-ACT:1:3"), bb.GetBCList("GEN:3-ACT:1")));
        Thread t = new Thread(lists);
        t.setDaemon(true);   // a range that never ends is left behind
        t.start();
        // With no ACT in the bible, both lists stop at JHN 2, the last chapter it holds, and the
        // verse list still keeps the start verse GEN:3:4.
        assertEquals(Arrays.asList(Arrays.asList("GEN:3:4", "PS:1", "PS:2", "JHN:1", "JHN:2"), Arrays.asList("GEN:3", "PS:1", "PS:2", "JHN:1", "JHN:2")),
                lists.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void newPlanIsStored() {
        // The expected return is 1, and PlanExist then finds the plan by the same id string.
        assertEquals(1, bb.NewPlan("77", "Mine", ""));
        assertTrue(bb.PlanExist("77"));
    }

    @Test
    public void olderStudyDataGetsItsIdsOnUpgrade() {
        // Replaces the table with a layout that has no udsid column, so the constructor below has
        // a row to upgrade.
        Global.sqllib.ExecSQL("DROP TABLE user_studydata");
        Global.sqllib.ExecSQL("CREATE TABLE user_studydata (usid INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, class INTEGER, bsn TEXT,"
                + " book TEXT, chapter INTEGER, data TEXT, data1 TEXT, data2 TEXT, datatime TEXT, status INTEGER)");
        Global.sqllib.ExecSQL("INSERT INTO user_studydata (usid, bsn, book, chapter) VALUES (5, 'PSB', 'GEN', 1)");
        // Constructing MLBible runs the upgrade; the expected row shows udsid filled with that
        // row's own usid, 5.
        new MLBible(Global.sqllib);
        assertEquals(Arrays.asList("5|5"), Global.sqllib.ExecSQLRSString("SELECT usid,udsid FROM user_studydata", "|"));
    }

    /**
     * Turns each hit into BOOK:chapter:verse from its columns 2, 3 and 4, keeping the order
     * GetSearchVerses returns.
     */
    private List<String> found(int bid, String keywords) {
        List<String> refs = new ArrayList<>();
        for (String[] v : bb.GetSearchVerses(bid, keywords)) refs.add(v[2] + ":" + v[3] + ":" + v[4]);
        return refs;
    }

    @Test
    public void searchKeepsKeywordsDropsExclusionsAndFiltersBooks() {
        int bid = TestSupport.importBible(main);
        // The -dark term drops every hit whose text also has dark, so GEN 1:4, GEN 1:5 and JHN
        // 1:4, which the next lines show as hits for light, fall out.
        assertEquals(Arrays.asList("GEN:1:3", "JHN:1:3"), found(bid, "light -dark"));
        assertEquals(Arrays.asList("GEN:1:3", "GEN:1:4", "GEN:1:5"), found(bid, "light @OT"));
        assertEquals(Arrays.asList("JHN:1:3", "JHN:1:4"), found(bid, "light @NT"));
        // A comma works as the separator too.
        assertEquals(Arrays.asList("JHN:1:3", "JHN:1:4"), found(bid, "light,@Jn"));   // a book by its short name
        // The apostrophe is doubled inside the SQL literal, and the condition begins with AND so
        // it can be appended to an existing WHERE clause.
        assertEquals(" AND context LIKE '%God''s%'", bb.GetMultiLike(bid, "context", "God's"));
    }
}
