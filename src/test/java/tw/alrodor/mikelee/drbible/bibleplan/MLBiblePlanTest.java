/*
 * Checks MLBiblePlan on a plan object as the server sends it. That covers how a day-range string
 * becomes whole-day time spans, and which plan, attribute and schedule rows NewPlan and
 * ResetPlanScheduleBLSDialog store. It also covers how UpdatePlan handles finished and unfinished
 * readings. Before each test a fresh database is built and plan 9101 is stored. Its start is
 * "ANY", its author is 1001 and it has two readings, the second spanning two chapters and two day
 * ranges.
 */
package tw.alrodor.mikelee.drbible.bibleplan;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import tw.alrodor.mikelee.common.MLLoadingDialog;
import tw.alrodor.mikelee.drbible.Global;

/** Rules of MLBiblePlan: day ranges and the schedule rows built from plan objects as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class MLBiblePlanTest {
    private MLBiblePlan bp;

    @Before
    public void start() throws Exception {
        // Clears the shared lib so that Global.init builds a new database.
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database for this app
        Global.init(RuntimeEnvironment.getApplication());
        bp = new MLBiblePlan(new JSONObject("{\"i\":\"9101\",\"t\":\"Tom's plan\",\"d\":\"\",\"st\":\"ANY\",\"a\":\"1001\","
                + "\"attr\":{\"bsn\":\"PSB\",\"version\":\"1\",\"enddate\":\"2024-03-07\"},"
                + "\"sch\":{\"1\":\"GEN:1|2024-03-01\",\"2\":\"JHN:1-2|2024-03-02,2024-03-03;2024-03-07|John\"}}"));
        bp.NewPlan(Global.sqllib);
        // NewPlan stores the plan and its schedule; this call then adds the per-chapter rows to
        // bible_planschedule_bls.
        bp.ResetPlanScheduleBLSDialog(Global.sqllib, new MLLoadingDialog());
    }

    private List<String> rows(String sql) {
        return Global.sqllib.ExecSQLRSString(sql, "|");
    }

    @Test
    public void dayRangesCoverWholeDays() {
        // A single day becomes one span from 00:00:00 to 23:59:59. In "a,b;c" the ';' separates
        // ranges and the ',' joins a range's first and last day.
        assertEquals(Arrays.asList("2024-03-05 00:00:00,2024-03-05 23:59:59"), bp.getDR("2024-03-05"));
        assertEquals(Arrays.asList("2024-03-01 00:00:00,2024-03-03 23:59:59", "2024-03-07 00:00:00,2024-03-07 23:59:59"),
                bp.getDR("2024-03-01,2024-03-03;2024-03-07"));
    }

    @Test
    public void newPlanStoresPlanAttributesAndOneRowPerChapterAndRange() {
        // The plan is stored under uid -1 in this test, which has no logged-in account.
        assertEquals(Arrays.asList("Tom's plan|ANY|-1"), rows("SELECT title,subtime,uid FROM bible_plan WHERE pid=9101"));
        // The plan's "a" field is stored as authorid next to the entries of "attr", here listed by
        // name.
        assertEquals(Arrays.asList("authorid|1001", "bsn|PSB", "enddate|2024-03-07", "version|1"),
                rows("SELECT attrib,value FROM bible_planattrib WHERE pid=9101 ORDER BY attrib"));
        // A reading sent without a title takes its bls, GEN:1, as its title.
        assertEquals(Arrays.asList("1|GEN:1|2024-03-01|GEN:1", "2|JHN:1-2|2024-03-02,2024-03-03;2024-03-07|John"),
                rows("SELECT serial,bls,dayrange,title FROM bible_planschedule WHERE pid=9101 ORDER BY serial"));
        // Each chapter gets one row per day range. JHN:1-2 over two ranges gives four rows, and
        // with GEN:1 that makes five.
        List<String> bls = Arrays.asList(
                "PSB|GEN:1|2024-03-01 00:00:00|2024-03-01 23:59:59",
                "PSB|JHN:1|2024-03-02 00:00:00|2024-03-03 23:59:59", "PSB|JHN:1|2024-03-07 00:00:00|2024-03-07 23:59:59",
                "PSB|JHN:2|2024-03-02 00:00:00|2024-03-03 23:59:59", "PSB|JHN:2|2024-03-07 00:00:00|2024-03-07 23:59:59");
        String sql = "SELECT bsn,bookchap,fromtime,totime FROM bible_planschedule_bls WHERE pid=9101 ORDER BY bookchap,fromtime";
        assertEquals(bls, rows(sql));

        bp.ResetPlanScheduleBLSDialog(Global.sqllib, new MLLoadingDialog());   // schedules with rows are left alone
        assertEquals(bls, rows(sql));
        // With a start time of "ANY", the loaded plan takes the first reading's day, 2024-03-01.
        assertEquals("2024-03-01", MLBiblePlan.LoadPlan(Global.sqllib, "9101").SubTime);   // "ANY": the first reading's day
    }

    @Test
    public void updateRewritesUnfinishedReadingsKeepsFinishedAndAddsNew() throws Exception {
        String psbid = rows("SELECT psbid,psid FROM bible_planschedule_bls WHERE bookchap='GEN:1'").get(0);
        // The row's "psbid|psid" becomes "psbid,psid,9101", the form SetBiblePlanDone takes to
        // mark GEN:1 as read.
        Global.bb.SetBiblePlanDone(psbid.replace('|', ',') + ",9101");

        // This update names another plan id, 9999, so nothing is stored for it, as the last check
        // shows.
        bp.UpdatePlan(Global.sqllib, new JSONObject("{\"i\":\"9999\",\"v\":\"9\",\"sch\":{\"1\":\"PS:2|2024-04-01|Other\"}}"));
        bp.UpdatePlan(Global.sqllib, new JSONObject("{\"i\":\"9101\",\"v\":\"2\",\"sch\":{\"1\":\"GEN:2|2024-03-01|Changed\","
                + "\"2\":\"JHN:1|2024-03-02|John\",\"3\":\"PS:1|2024-03-08|Psalm\"}}"));

        assertEquals(Arrays.asList("1|GEN:1|GEN:1", "2|JHN:1|John", "3|PS:1|Psalm"),
                rows("SELECT serial,bls,title FROM bible_planschedule WHERE pid=9101 ORDER BY serial"));
        assertEquals(Arrays.asList("GEN:1|2024-03-01 00:00:00", "JHN:1|2024-03-02 00:00:00", "PS:1|2024-03-08 00:00:00"),
                rows("SELECT bookchap,fromtime FROM bible_planschedule_bls WHERE pid=9101 ORDER BY psbid"));
        assertEquals("2", Global.bb.GetPlanAttr("9101", "version", ""));
        assertEquals(0, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_planattrib WHERE pid=9999"));
    }

    @Test
    public void updateThatOnlyAddsAReadingGivesItVerseRows() throws Exception {
        // An update with no version that only adds reading 3 still gets a verse row, using the
        // plan's stored bsn PSB.
        bp.UpdatePlan(Global.sqllib, new JSONObject("{\"i\":\"9101\",\"sch\":{\"3\":\"PS:1|2024-03-08|Psalm\"}}"));
        assertEquals(Arrays.asList("PSB|2024-03-08 00:00:00"), rows("SELECT bsn,fromtime FROM bible_planschedule_bls WHERE bookchap='PS:1'"));
    }

    @Test
    public void planWithAnEmptyAttributeLoads() {
        // Stores an attribute whose value is empty, and the plan still loads and returns "" for
        // it.
        Global.sqllib.ExecSQL(MLBiblePlan.getAttrSQL("9101", "note", ""));
        assertEquals("", MLBiblePlan.LoadPlan(Global.sqllib, "9101").getAttr("note"));
    }
}
