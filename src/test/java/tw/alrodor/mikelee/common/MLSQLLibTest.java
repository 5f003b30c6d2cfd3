/*
 * Checks what MLSQLLib gives back when a query fails or finds nothing, and how it reports
 * failures. A handler collects every reported exception. The main looper is idled before the list
 * is checked, because reports are posted to the thread that made the lib. A second test shows that
 * ExecSQLTrans undoes a whole batch when one statement in it fails.
 */
package tw.alrodor.mikelee.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.alrodor.mikelee.drbible.Global;

/** What callers get back from a query that fails or finds nothing, and what the handler is told. */
@RunWith(RobolectricTestRunner.class)
public class MLSQLLibTest {

    @Test
    public void failedOrEmptyQueriesGiveDefaultsAndReachTheHandler() {
        // Clears the shared lib so that Global.init builds it afresh instead of reusing one left
        // by an earlier test.
        Global.sqllib = null;
        Application app = RuntimeEnvironment.getApplication();
        Global.init(app);   // a failed ExecSQL also reports through Global
        List<Exception> errors = new ArrayList<>();
        MLSQLLib db = new MLSQLLib();
        db.setOnSQLExceptionHandler(errors::add);
        db.setDBPath(app.getFilesDir() + "/sqltest/");
        assertFalse(db.DBExist("t.db"));
        assertTrue(db.CreateDB("t.db"));   // makes the folder too
        db.ExecSQL("CREATE TABLE t (k TEXT, n INTEGER)");
        db.ExecSQL("INSERT INTO t VALUES ('a', 7)");
        // The second row inserted has rowid 2, so ExecSQLGetLastID returns 2.
        assertEquals(2, db.ExecSQLGetLastID("INSERT INTO t VALUES ('b', 8)"));
        assertEquals(7, db.ExecSQLScalarInt("SELECT n FROM t WHERE k='a'"));
        // Integer.MIN_VALUE is the answer both when no row matches and when the single value is
        // SQL NULL, as with max over an empty set.
        assertEquals(Integer.MIN_VALUE, db.ExecSQLScalarInt("SELECT n FROM t WHERE k='c'"));   // no row
        assertEquals(Integer.MIN_VALUE, db.ExecSQLScalarInt("SELECT max(n) FROM t WHERE k='c'"));   // NULL
        assertTrue(db.TableExist("t"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());

        assertEquals("", db.ExecSQLScalar("SELECT n FROM gone"));
        assertEquals(Integer.MIN_VALUE, db.ExecSQLScalarInt("SELECT n FROM gone"));
        assertTrue(db.ExecSQLRS("SELECT n FROM gone").isEmpty());
        assertEquals(-1, db.ExecSQLGetLastID("INSERT INTO gone VALUES (1)"));
        db.ExecSQL("INSERT INTO gone VALUES (1)");
        assertFalse(db.TableExist("gone"));
        shadowOf(Looper.getMainLooper()).idle();   // the handler runs on the thread that made the lib
        // Five calls fail on the missing table: ExecSQLScalar, ExecSQLScalarInt, ExecSQLRS,
        // ExecSQLGetLastID and ExecSQL. TableExist answers false without reporting anything, so
        // the count is 5, not 6.
        assertEquals(5, errors.size());
        assertTrue(errors.get(0).getMessage().contains("no such table: gone"));
    }

    @Test
    public void aBatchWithAFailingStatementIsRolledBack() {
        MLSQLLib db = new MLSQLLib();
        db.setOnSQLExceptionHandler(e -> { });
        db.setDBPath(RuntimeEnvironment.getApplication().getFilesDir() + "/sqltest/");
        db.CreateDB("b.db");
        db.ExecSQL("CREATE TABLE t (k TEXT PRIMARY KEY)");
        // The second insert repeats the primary key 'a' and fails, so the first insert is undone
        // too and the count stays 0.
        db.ExecSQLTrans(new ArrayList<>(Arrays.asList("INSERT INTO t VALUES ('a')", "INSERT INTO t VALUES ('a')")));
        assertEquals(0, db.ExecSQLScalarInt("SELECT count(*) FROM t"));
    }
}
