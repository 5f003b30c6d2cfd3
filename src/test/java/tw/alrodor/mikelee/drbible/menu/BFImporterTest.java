/*
 * Tests BFImporter with real files. Each test writes import files into the activity's files folder
 * and imports them through the run helpers. These block until the importer sends its Finish notice
 * and return the last status it reported before that notice. Results are read back from
 * import_list and the content tables through Global.sqllib. The statuses seen here are 1 for a
 * loaded file, -1 for a refused one and 0 for a file whose kind is not known. Every test first
 * sets Global.sqllib to null, so each one starts with a database of its own.
 */
package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import tw.alrodor.mikelee.common.MLLoadingDialog;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.TestSupport;

/** BFImporter's file rules: files written into the app's files folder, imported through its entry points. */
@RunWith(RobolectricTestRunner.class)
public class BFImporterTest {
    /**
     * Supplies both the context for every importer and the files folder the test files are written
     * to.
     */
    private MainActivity main;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: make Global.init build this app's database
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String write(String name, byte[] data) throws IOException {
        // Any file of the same name is overwritten, and only the bare name is returned, ready for
        // ImportFile.
        Files.write(new File(main.getFilesDir(), name).toPath(), data);
        return name;
    }

    private String write(String name, String... lines) throws IOException {
        // Lines are joined with "\n" and the text has no final newline. It is written as UTF-8.
        return write(name, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    // runs one import and gives the status the importer returned (the notice before Finish)
    private int run(BFImporter im, Consumer<BFImporter> start) {
        // r[0] holds the latest status that is not Finish, and r[1] turns 1 once Finish arrives.
        // The array makes both writable from the lambda. If no status comes before Finish, the
        // caller gets Integer.MIN_VALUE.
        int[] r = {Integer.MIN_VALUE, 0};
        im.setOnImportingNotify((action, status, n, msg) -> {
            // Notices from other actions, such as a download, must not be taken as the import's
            // status.
            if (action != BFImporter.CommandImport) return;
            if (status == BFImporter.Finish) r[1] = 1; else r[0] = n;
        });
        start.accept(im);
        // The import runs off the test thread, so this polls until Finish has come.
        TestSupport.waitFor(() -> r[1] == 1);
        return r[0];
    }

    private int run(String file) {
        // Each call uses a fresh importer and passes two empty strings before the file name.
        return run(new BFImporter(main), im -> im.ImportFile("", "", file));
    }

    private Map<String, String> listRow(String type) {
        // Returns the first import_list row of the given filetype, or null if there is none.
        for (Map<String, String> m : Global.sqllib.ExecSQLRSMap("SELECT * FROM import_list"))
            if (m.get("filetype").equals(type)) return m;
        return null;
    }

    private List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // Each row's columns are joined with "|", so a whole row can be compared as one string.
        for (String[] r : Global.sqllib.ExecSQLRS(sql)) out.add(String.join("|", r));
        return out;
    }

    // a gzipped tar holding one bible file (its 512-byte entry header is skipped on import)
    private static byte[] gzTar(String text) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // The 512-byte header block is zero except for the entry name "g.bc" in its first four
        // bytes.
        byte[] header = new byte[512];
        System.arraycopy("g.bc".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        tar.write(header);
        tar.write(text.getBytes(StandardCharsets.UTF_8));
        // The padding fills the data out to a whole 512-byte block and adds two empty blocks for
        // the tar end. For example, 100 bytes of text gives 1024+412 = 1436 bytes of padding, 2048
        // bytes in all. The length is counted in chars, which equal bytes for the ASCII text used
        // here.
        tar.write(new byte[1024 + 512 - text.length() % 512]);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(tar.toByteArray());
        }
        return gz.toByteArray();
    }

    /**
     * The sections are: a header of key|title|language|version under *Bible, one row per book
     * under *Chapter, and rows of book|chapter|verse|linemark|text under *Context. A comment line
     * and a blank line are also included, and the import must drop both.
     */
    private static final String[] BIBLE = {"# a comment", "*Bible", "TB|Test Bible|en|3", "*Chapter",
            "GEN|Genesis|Gen|1", "EXO|Exodus|Ex|1", "*Context", "GEN|1|1|t|Start", "GEN|1|1||In the start",
            "", "EXO|1|1||These are the names"};

    @Test
    public void bibleFileAndItsGzipFormAreImported() throws IOException {
        assertEquals(1, run(write("t.bc", BIBLE)));
        Map<String, String> bc = listRow("BC");
        // The header's title and version go into the list row, and status 1 marks the file as
        // loaded.
        assertEquals(Arrays.asList("Test Bible", "1", "3"), Arrays.asList(bc.get("title"), bc.get("status"), bc.get("serialversion")));
        // Books get bkid 1, 2 and so on, in the order they appear in the file.
        assertEquals(Arrays.asList("GEN|1", "EXO|2"), rows("SELECT book,bkid FROM bible_book_name ORDER BY bkid"));
        assertEquals(Arrays.asList("GEN|1|1|t|Start", "GEN|1|1||In the start", "EXO|1|1||These are the names"),
                rows("SELECT book,chapter,verse,linemark,context FROM bible_context ORDER BY vsid"));

        // .gz: a gzipped tar holding one bible (its 512-byte entry header is skipped)
        assertEquals(1, run(write("g.gz", gzTar(String.join("\n", BIBLE).replace("TB|Test Bible", "TG|Gz Bible") + "\n"))));
        // The gzipped bible has its own key (TG), so it is added beside TB instead of replacing
        // it. The result is two active bibles and 3+3 verse rows.
        assertEquals(2, Global.bb.GetActiveBibleCount());
        assertEquals(6, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_context"));
        // The gzFile* temporary file the import unpacks into the cache folder is removed
        // afterwards.
        assertEquals(0, main.getCacheDir().list((d, n) -> n.startsWith("gzFile")).length);
    }

    @Test
    public void notesStrongNumbersAndDataFollowTheirFieldRules() throws IOException {
        BFImporter im = new BFImporter(main);
        // The line "no fields" has no "|" separator, and the check below shows it produces no
        // note.
        String n = write("n.bn.txt", "*BibleNote", "TN|Test Notes|en|1", "*Property", "ICON|aWNvbg==",
                "*Content", "GEN:1:1|First note", "no fields", "GEN:1:2|Second");
        assertEquals(1, run(im, i -> i.ImportFile("", "", n)));
        Map<String, String> bn = listRow("BN");
        // The first note file gets the colour Global.userstyle.BNColor(0), and the *Property ICON
        // value is stored unchanged as iconbase64.
        assertEquals(Arrays.asList("1", "aWNvbg==", Global.userstyle.BNColor(0)), Arrays.asList(bn.get("status"), bn.get("iconbase64"), bn.get("color")));
        assertEquals(Arrays.asList("GEN:1:1|First note", "GEN:1:2|Second"), rows("SELECT bls,content FROM bible_note ORDER BY vsid"));

        // reload into the same row (ImportFile with the importer's imid): the old notes are replaced
        String n2 = write("n2.bn.txt", "*BibleNote", "TN|Test Notes|en|2", "*Content", "PS:1:1|Only");
        // The one-argument ImportFile reuses this importer's imid, so the new file's notes replace
        // the old ones in the same row. The version moves from 1 to 2.
        assertEquals(1, run(im, i -> i.ImportFile(n2)));
        assertEquals(Arrays.asList(bn.get("imid") + "|PS:1:1|Only"), rows("SELECT imid,bls,content FROM bible_note"));
        assertEquals("2", listRow("BN").get("serialversion"));

        // with the type given a plain .txt is taken; SN keeps two fields, BD pads to five
        String sn = new File(main.getFilesDir(), write("s.txt", "*BibleSN", "TS|Test SN|en|1", "*Content", "H1|father|extra")).getPath();
        assertEquals(1, run(new BFImporter(main), i -> i.ImportFile("", "", "sn", sn)));
        // Strong-number rows keep only two fields, so "extra" is dropped.
        assertEquals(Arrays.asList("H1|father"), rows("SELECT sn,content FROM bible_strongnumber"));
        assertEquals(1, run(write("d.bd.txt", "*BibleData", "TD|Test Data|en|1", "*Content", "Eden|GEN:2:8")));
        // A data row with two fields gets three empty fields, making the five columns.
        assertEquals(Arrays.asList("Eden|GEN:2:8|||"), rows("SELECT title,bls,bdtype,refurl,para FROM bible_data"));
    }

    @Test
    public void badFilesAreRefused() throws IOException {
        // A header with only two fields is refused with -1.
        assertEquals(-1, run(write("h.bn.txt", "*BibleNote", "TN|two fields only", "*Content", "GEN:1:1|x")));
        // A note file with no header section still reports 1, yet the counts below show that
        // neither a list row nor any notes were kept.
        assertEquals(1, run(write("m.bn.txt", "# no header section", "*Content", "GEN:1:1|x")));
        // A verse row with too few fields makes the whole bible fail, in plain or in gzipped form,
        // and none of it stays active.
        assertEquals(-1, run(write("b.bc", "*Bible", "TB|Test Bible|en|3", "*Context", "GEN|1")));
        assertEquals(-1, run(write("b.gz", gzTar("*Bible\nTB|Test Bible|en|3\n*Context\nGEN|1\n"))));
        // An unknown extension such as .doc gives status 0, even though the content is a valid
        // bible.
        assertEquals(0, run(write("u.doc", BIBLE)));
        assertEquals(0, Global.bb.GetActiveBibleCount());
        assertEquals(0, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM import_list WHERE filetype='BN'"));
        assertEquals(0, Global.sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM bible_note"));

        // a download the service does not know is reported as an error of the download
        BFImporter im = new BFImporter(main);
        List<Integer> seen = new ArrayList<>();
        // Each action and status pair is packed into one number, action*100+status. This works
        // because the status constants used here are below 100.
        im.setOnImportingNotify((action, status, n, msg) -> seen.add(action * 100 + status));
        // "no-such-file" is not in the service's list, so the download reports Error before it
        // reports Finish.
        im.DownloadFile("x", "no-such-file");
        TestSupport.waitFor(() -> seen.contains(BFImporter.CommandDownload * 100 + BFImporter.Finish));
        assertTrue(seen.contains(BFImporter.CommandDownload * 100 + BFImporter.Error));
    }

    // the loading dialog the importer's jobs run in
    @Test
    public void cancelledLoadingDialogClosesAndOneBuiltFromAContextTakesMessages() {
        // The task cancels its own dialog from inside doTask. The test then checks that the dialog
        // closes and that no notification is left behind.
        MLLoadingDialog ld = new MLLoadingDialog(main, "Bible", "Importing", true, true);
        ld.execute(new MLLoadingDialog.Task() {
            public Integer progress() { return null; }
            public String getTaskName() { return ""; }
            public void doTask() { ld.cancel(false); }
        });
        TestSupport.waitFor(() -> ld.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(ld.getDialog().isShowing());
        assertTrue(shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // The cast picks the constructor that takes a Context, which here also takes the number
        // 10.
        MLLoadingDialog cd = new MLLoadingDialog((Context) main, "Bible", "Importing", 10);
        cd.getDialog().show();
        // After setMessageThread, the message shows up in the dialog that is already open.
        cd.setMessageThread("Chapter 2");
        assertEquals("Chapter 2", shadowOf(cd.getDialog()).getMessage().toString());
    }
}
