/*
 * Checks the search history that MLUserRecord keeps under a record name. Eleven writes plus a
 * repeat leave ten keys, newest first. A second object with the same name reads the same row,
 * while another name reads nothing.
 */
package tw.alrodor.mikelee.drbible.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import tw.alrodor.mikelee.drbible.Global;

/** The search history's order (SearchActivity keeps it in an MLUserRecord). */
@RunWith(RobolectricTestRunner.class)
public class MLUserRecordTest {

    @Test
    public void newestFirstRepeatMovesToFrontTenKept() {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database
        Global.init(RuntimeEnvironment.getApplication());
        MLUserRecord hr = new MLUserRecord("hissearch");
        // The keys written are k0, k1, k2, God's, k4 up to k10, so God's takes the place k3 would
        // have had; its apostrophe also passes through storage.
        for (int i = 0; i < 11; i++) hr.writeRecord(i == 3 ? "God's" : "k" + i, "PSB|" + i);
        hr.writeRecord("God's", "PSB|9");

        Map<String, String> recs = new MLUserRecord("hissearch").readRecords();   // the same row, found again
        // The repeat moved God's to the front with its newer value, and the eleventh distinct key
        // pushed out the oldest, k0.
        assertEquals(Arrays.asList("God's", "k10", "k9", "k8", "k7", "k6", "k5", "k4", "k2", "k1"), new ArrayList<>(recs.keySet()));
        assertEquals("PSB|9", recs.get("God's"));
        assertTrue(new MLUserRecord("other").readRecords().isEmpty());
    }
}
