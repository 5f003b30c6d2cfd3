/*
 * Wraps one MLSQLLib database for a Bible reader and turns each request into SQL text for it. The
 * constructor first migrates old tables, then creates any missing tables, indexes and the
 * bible_list view, and makes the data folder. Most other methods read or write bible text, book
 * names, notes, Strong's entries, extra data, golden verses, imported files, user study rows or
 * reading plans. Reference strings such as "GEN:1", "GEN:1:2" or "GEN:1:1-EXO:2" are sorted into
 * numbered modes by BCMatch, then normalised, expanded or turned into display names by the GetBC,
 * getBCVList, GetBCList, getStartBCV, GetBCName and GetBCVName families. setInitVars must run
 * before any display-name method, and many lookups fall back to the first active bible from
 * GetFirstBibleID.
 */
package tw.alrodor.mikelee.drbible.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tw.alrodor.mikelee.common.MLSQLLib;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.bibleplan.MLBiblePlan;

// *** 說明 ***: 聖經主要類別
public class MLBible {

    /**
     * Every query in the class goes through this handle; the constructor builds or migrates the
     * schema only when it is non-null.
     */
    private MLSQLLib sqllib;

    /**
     * Folder under Global.basePath where user study images are written; GetUserStudyImageData
     * builds file paths from it.
     */
    private String dataPath;
    private Map<Integer, String> bookGroup = new HashMap<Integer, String>() {{
        put(0, "GEN|EXO|LEV|NUM|DEU");
        put(1, "JOS|JUG|RUT|1SM|2SM|1KG|2KG|1CH|2CH|EZR|NEH|TOB|JDT|EST|1MC|2MC|3MC|4MC");
        put(2, "JOB|PS|PSA|PRO|ECC|SON|WIS|SIR");
        put(3, "ISA|JER|LAM|BAR|EZE|DAN");
        put(4, "HOS|JOE|AMO|OBA|JON|MIC|NAH|HAB|ZEP|HAG|ZEC|MAL");
        put(5, "MAT|MAK|LUK|JHN");
        put(6, "ACT");
        put(7, "ROM|1CO|2CO|GAL|EPH|PHL|COL|1TS|2TS|1TM|2TM|TIT|PHM");
        put(8, "HEB|JAM|1PE|2PE|1JN|2JN|3JN|JUD");
        put(9, "REV");
    }};

    /**
     * checkTables runs before prepareDB because CREATE TABLE IF NOT EXISTS leaves an existing
     * table's columns untouched, so columns added to the schema later have to be added to older
     * tables separately. The data folder is made even when no database handle is given.
     */
    public MLBible(MLSQLLib _sqlLib) {
        sqllib = _sqlLib;
        if (sqllib != null) {
            checkTables();
            prepareDB();
        }

        dataPath = "" + Global.basePath + "/data/";
        makePath(dataPath);
    }

    /**
     * Stays empty until setInitVars fills it; GetBCName and GetBCVName pass these values straight
     * to String.format, so setInitVars must be called first.
     */
    private Map<String, String> vars = new HashMap<>();
    /**
     * Clears the map and reloads all three format strings from the Context's resources, so a later
     * call replaces every format at once.
     */
    public void setInitVars(Context c) {
        vars.clear();
        vars.put("bcv_chapter_format_psalm", c.getString(R.string.bcv_chapter_format_psalm));
        vars.put("bcv_chapter_format", c.getString(R.string.bcv_chapter_format));
        vars.put("bcv_verse_format", c.getString(R.string.bcv_verse_format));
    }

    /**
     * Every statement uses IF NOT EXISTS, so it can run on each construction without changing an
     * existing database. Tables cover bible text, book names, golden verses, notes, profile keys,
     * imported files, user study data, Strong's entries, extra data and the three reading-plan
     * tables.
     */
    private void prepareDB() {
        // One row per book of each imported bible: book is the short code, fname and sname the
        // full and short display names, chap the chapter count. bkid is the book's ordinal, which
        // GetNextBook and GetPrevBook step by plus or minus one.
        sqllib.ExecSQL("CREATE TABLE if not exists bible_book_name (bid INTEGER NOT NULL , bkid INTEGER NOT NULL, book nvarchar (3) NOT NULL , fname nvarchar (30) NOT NULL ,sname nvarchar (12) NOT NULL, chap int NOT NULL);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_book_name ON bible_book_name(bid,bkid);");

        // vsid grows in insertion order, and GetVerseContent spans chapters with vsid BETWEEN, so
        // verses must be stored in reading order. Rows with an empty linemark are the plain verse
        // text that the search and content queries keep.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_context (vsid INTEGER PRIMARY KEY AUTOINCREMENT, bid INTEGER NOT NULL, book nvarchar(3) NOT NULL, chapter INTEGER NOT NULL, verse INTEGER NOT NULL, linemark nvarchar(1) NOT NULL ,context nvarchar(1) NOT NULL);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bc_bbc ON bible_context(bid, book, chapter);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bc_bbclc ON bible_context(bid, book, chapter, linemark, verse);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bc_vlb ON bible_context(verse, linemark DESC, bid);");

        // bls is the primary key, so each golden-verse reference appears once; hitcount is changed
        // only by UpdateGoldenVerseBLSHitCount.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_gv (bls nvarchar (20) PRIMARY KEY NOT NULL, hitcount INTEGER DEFAULT 0);");
        // INSERT ... SELECT ... WHERE NOT EXISTS adds the seed reference only when it is missing,
        // so running this on every start never tries to insert it twice.
        sqllib.ExecSQL("INSERT INTO bible_gv(bls) SELECT 'PRO:119:105' WHERE NOT EXISTS(SELECT 1 FROM bible_gv WHERE bls = 'PRO:119:105');");

        // Notes are keyed by the reference text in bls, and imid points at the import_list row of
        // the note file they came from.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_note (vsid INTEGER PRIMARY KEY AUTOINCREMENT, imid INTEGER, bls nvarchar (20) NOT NULL, content TEXT NOT NULL);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_note_bls ON bible_note(bls);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_note_imid ON bible_note(imid);");

        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS user_profile (upid INTEGER PRIMARY KEY AUTOINCREMENT, key nvarchar (10) NOT NULL , data nvarchar(40) NOT NULL);");
        sqllib.ExecSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_user_profile_key ON user_profile(key);");

        // Every imported file has one row here. The code reads filetype values BC, BN, BD and SN,
        // shows only status=1 bibles as active, and orders by position. A bible's imid is also the
        // bid used in bible_context and bible_book_name.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS import_list (imid INTEGER PRIMARY KEY AUTOINCREMENT, bfid INTEGER DEFAULT 0, filetype nvarchar (10) NOT NULL DEFAULT '', filekey nvarchar (40) NOT NULL DEFAULT '', langcode nvarchar (8) NOT NULL DEFAULT '', title nvarchar (80) NOT NULL DEFAULT '', updateurl nvarchar(200) NOT NULL DEFAULT '', serialversion nvarchar (20) NOT NULL DEFAULT '', serversv nvarchar (20) NOT NULL DEFAULT '', updatecount INTEGER DEFAULT 0, position INTEGER DEFAULT 0, status INTEGER DEFAULT 0, color nvarchar (20) NOT NULL DEFAULT '', iconbase64 TEXT NOT NULL DEFAULT '', lastupdate datetime);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_import_list_bfid ON import_list(bfid);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_import_list_url ON import_list(updateurl);");

        // Exposes only active BC imports, renamed to bid, bsn, bname and lang. GetBibleName,
        // GetBibleBSNLang and GetBibleID read through this view, so they ignore inactive bibles.
        sqllib.ExecSQL("CREATE VIEW IF NOT EXISTS bible_list AS SELECT imid AS bid, filekey as bsn, title as bname, langcode as lang, serialversion, position FROM import_list WHERE filetype='BC' AND status=1 ORDER BY position"); //view

        // class separates kinds of study entries, and status=1 marks live rows. GetUserDataChapter
        // reads a verse number from data, and udsid defaults to -1 for rows added by
        // SetUserStudyData(int, ...).
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS user_studydata (usid INTEGER PRIMARY KEY AUTOINCREMENT, udsid INTEGER DEFAULT -1, uid INTEGER DEFAULT -1, class INTEGER DEFAULT -1, bsn nvarchar(10) NOT NULL, book nvarchar(3) NOT NULL , chapter INTEGER NOT NULL, data nvarchar (100) NOT NULL DEFAULT '', data1 nvarchar (1000) NOT NULL DEFAULT '', data2 nvarchar (4000) NOT NULL DEFAULT '', datatime datetime, status INTEGER DEFAULT 1);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_udsid ON user_studydata(udsid);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_class ON user_studydata(class);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_bbc ON user_studydata(bsn,book,chapter);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_cbbc ON user_studydata(class,bsn,book,chapter);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_cbbcd ON user_studydata(class,bsn,book,chapter,data);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_cbbcd1 ON user_studydata(class,bsn,book,chapter,data,data1);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_cbbcd2 ON user_studydata(class,bsn,book,chapter,data,data1,data2);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_datatime ON user_studydata(datatime);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_status ON user_studydata(status);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_data ON user_studydata(data);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_data1 ON user_studydata(data1);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_user_studydata_data2 ON user_studydata(data2);");

        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_strongnumber (bsnid INTEGER PRIMARY KEY AUTOINCREMENT, imid INTEGER, sn nvarchar (5) NOT NULL, content TEXT NOT NULL);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_strongnumber_sn ON bible_strongnumber(sn);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_strongnumber_imid ON bible_strongnumber(imid);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_strongnumber_is ON bible_strongnumber(imid,sn);");

        // Extra per-verse links. bdtype groups entries, and GetBibleDataContent skips rows whose
        // refurl is empty.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_data (did INTEGER PRIMARY KEY AUTOINCREMENT, imid INTEGER, title nvarchar (80) NOT NULL DEFAULT '', bls nvarchar (20) NOT NULL, bdtype nvarchar (10) NOT NULL, refurl nvarchar(200) NOT NULL DEFAULT '', para nvarchar(50) NOT NULL DEFAULT '', langcode nvarchar (8) NOT NULL DEFAULT '')");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_data_bls ON bible_data(bls);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_data_imid ON bible_data(imid);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_data_bb ON bible_data(bls,bdtype);");

        // pid has no autoincrement; NewPlan inserts the pid it is given.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_plan (pid INTEGER NOT NULL, uid INTEGER DEFAULT -1, title nvarchar (80) NOT NULL, description nvarchar(500) NOT NULL, subtime datetime);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_plan_pid ON bible_plan(pid);");

        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_planattrib (paid INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER NOT NULL, attrib nvarchar (80) NOT NULL, value varchar(200) NOT NULL, createtime datetime, status int NOT NULL DEFAULT 1);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_planattrib_pas ON bible_planattrib(pid, attrib, status);");
        // This unique (pid, attrib) index is what makes SetPlanAttr's INSERT OR REPLACE overwrite
        // an attribute instead of adding a second row.
        sqllib.ExecSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_bible_planattrib_pa ON bible_planattrib(pid, attrib);");

        // One row per reading step of a plan. SetBiblePlanDone sets done to 1 when some of the
        // step's chapters are read and to 2 when all are read, and GetUnsyncBiblePlanSchedule
        // looks for a finishtime with no synctime.
        sqllib.ExecSQL("CREATE TABLE IF NOT EXISTS bible_planschedule (psid INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER NOT NULL, serial INTEGER NOT NULL, previd INTEGER NOT NULL DEFAULT -1, bls nvarchar (50) NOT NULL, dayrange nvarchar (80) NOT NULL, title nvarchar (80) NOT NULL, done INTEGER DEFAULT 0, finishtime datetime, synctime datetime);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_planschedule_ps ON bible_planschedule(pid, serial);");
        sqllib.ExecSQL("CREATE INDEX IF NOT EXISTS idx_bible_planschedule_pp ON bible_planschedule(pid, previd);");
        // One row per chapter of a schedule step. bookchap is "BOOK:chapter", bsn empty means any
        // bible, and a NULL finishtime (tested with typeof(...)='null') marks the chapter unread.
        sqllib.ExecSQL("CREATE TABLE if not exists bible_planschedule_bls (psbid INTEGER PRIMARY KEY AUTOINCREMENT, psid INTEGER NOT NULL, pid INTEGER NOT NULL, bsn nvarchar(10) NOT NULL, bookchap nvarchar(10) NOT NULL DEFAULT '', bls nvarchar(30) NOT NULL DEFAULT '', fromtime datetime, totime datetime, status INTEGER DEFAULT 0, finishtime datetime, quiztime datetime);");
    }

    /**
     * Adds columns that later versions of prepareDB create, testing each column first so the ALTER
     * runs once per database.
     */
    public void checkTables() {
        if (!sqllib.ColumnExist("user_studydata","udsid")) {
            sqllib.ExecSQL("ALTER TABLE user_studydata ADD COLUMN udsid INTEGER DEFAULT -1");
            // Existing rows get udsid equal to their own usid instead of the -1 default of the new
            // column.
            sqllib.ExecSQL("UPDATE user_studydata SET udsid=usid");
        }
        if (!sqllib.ColumnExist("import_list","iconbase64")) {
            sqllib.ExecSQL("ALTER TABLE import_list ADD COLUMN iconbase64 TEXT NOT NULL DEFAULT ''");
        }
    }

    /**
     * Counts every BC import whatever its status, unlike GetActiveBibleCount. The code treats
     * Integer.MIN_VALUE from ExecSQLScalarInt as "no result" and maps it to 0.
     */
    public int GetBibleCount() {
        int result = sqllib.ExecSQLScalarInt("SELECT COUNT(imid) FROM import_list WHERE filetype='BC'");
        return result == Integer.MIN_VALUE ? 0 : result;
    }

    /**
     * Picks the active bible with the lowest position. It returns -1 only when the query throws;
     * with no rows it returns whatever ExecSQLScalarInt reports.
     */
    public int GetFirstBibleID() {
        try {
            String sql = "SELECT imid FROM import_list WHERE filetype='BC' AND status=1 ORDER BY position LIMIT 1";
            return sqllib.ExecSQLScalarInt(sql);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Cycles through the active bibles in position order. An unknown bid, or the last bible, leads
     * back to GetFirstBibleID. For example, with positions 1, 2 and 3 and bid at position 3, the
     * query finds no row and the first bible is returned.
     */
    public int GetNextBibleID(int bid) {
        final Map<String, String> dict = GetImportListRow(bid);
        if (dict == null)
            return GetFirstBibleID();
        // The position is taken as text from the row map and placed in the SQL as is, so it
        // compares as a number.
        String sql = "SELECT imid FROM import_list WHERE filetype='BC' AND status=1 AND position>" + dict.get("position") + " ORDER BY position LIMIT 1";
        String nid = sqllib.ExecSQLScalar(sql);
        if (nid.length() > 0)
            return Integer.parseInt(nid);
        else
            return GetFirstBibleID();
    }

    public String GetBibleName(int bid) {
        return sqllib.ExecSQLScalar("SELECT bname FROM bible_list WHERE bid=" + bid);
    }

    public String GetBibleBSNLang(int bid) {
        // Returns "bsn,lang" in one string, the same shape GetBibleID(String) splits apart.
        return sqllib.ExecSQLScalar("SELECT bsn || ',' || lang FROM bible_list WHERE bid=" + bid);
    }

    /**
     * One part means a lookup by bsn alone. Two or more parts use the first two as bsn and lang,
     * so "ABC,en" becomes GetBibleID("ABC","en"). An empty query result gives -1.
     */
    public int GetBibleID(String bsnlang) {
        String[] s = bsnlang.split(",");
        if (s.length == 1) {
            String bid = sqllib.ExecSQLScalar("SELECT bid FROM bible_list WHERE bsn='" + bsnlang + "'");
            return bid.isEmpty() ? -1 : Integer.parseInt(bid);
        }
        return GetBibleID(s[0], s[1]);
    }

    public int GetBibleID(String bsn, String lang) {
        String bid = sqllib.ExecSQLScalar("SELECT bid FROM bible_list WHERE bsn='" + bsn + "' AND lang='" + lang + "'");
        return bid.isEmpty() ? -1 : Integer.parseInt(bid);
    }

    /**
     * The array must hold at least two elements: bsn, then lang.
     */
    public int GetBibleID(String[] bsnlang) {
        return GetBibleID(bsnlang[0], bsnlang[1]);
    }

    /**
     * Returns active bible ids as strings in position order; GetActiveBibles below returns id and
     * title pairs in the same order.
     */
    public ArrayList<String> GetActiveBible() {
        return sqllib.ExecSQLRSString("SELECT imid FROM import_list WHERE filetype='BC' AND status=1 ORDER BY position");
    }

    public ArrayList<String[]> GetActiveBibles() {
        return sqllib.ExecSQLRS("SELECT imid,title FROM import_list WHERE filetype='BC' AND status=1 ORDER BY position");
    }

    public int GetActiveBibleCount() {
        int result = sqllib.ExecSQLScalarInt("SELECT COUNT(imid) FROM import_list WHERE filetype='BC' AND status=1");
        return result == Integer.MIN_VALUE ? 0 : result;
    }

    //delete bible
    public void DeleteBible(String bid) {
        sqllib.ExecSQL("DELETE FROM bible_context WHERE bid =" + bid);
        sqllib.ExecSQL("DELETE FROM bible_book_name WHERE bid =" + bid);
        sqllib.ExecSQL("DELETE FROM import_list WHERE imid =" + bid);
    }

    public void DeleteBible(int bid) {
        DeleteBible(Integer.toString(bid));
    }

    // 傳入書名, 回傳書名代號
    public int GetBookID(int bid, String bname) {
        String id = sqllib.ExecSQLScalar("SELECT bkid FROM bible_book_name WHERE book='" + bname + "' AND bid=" + bid);
        return Integer.parseInt(id);
    }

    public String GetBookName(int bid, String bname) {
        return sqllib.ExecSQLScalar("SELECT fname FROM bible_book_name WHERE book='" + bname + "' AND bid=" + bid);
    }

    public String GetBookSName(int bid, String bname) {
        return sqllib.ExecSQLScalar("SELECT sname FROM bible_book_name WHERE book='" + bname + "' AND bid=" + bid);
    }

    /**
     * Looks a book up by its ordinal bkid; GetNextBook and GetPrevBook use this after stepping the
     * ordinal.
     */
    public String GetBookBName(int bid, int bkid) {
        return sqllib.ExecSQLScalar("SELECT book FROM bible_book_name WHERE bkid='" + bkid + "' AND bid=" + bid);
    }

    public String GetBookBName(int bid, String bname) {
        return sqllib.ExecSQLScalar("SELECT book FROM bible_book_name WHERE (book='" + bname + "' OR fname='" + bname + "' OR sname='" + bname + "') AND bid=" + bid);
    }

    /**
     * The book code "PS" gets the psalm chapter format and every other code the generic one. For
     * "GEN" and "3", the result is GEN's full name, a space, then the chapter format filled with
     * "3".
     */
    public String GetBCName(int bid, String b, String c) {
        String chap_format = b.equals("PS") ? vars.get("bcv_chapter_format_psalm") : vars.get("bcv_chapter_format");
        return GetBookName(bid, b) + " " + String.format(chap_format, c);
    }

    public String GetBCName(int bid, String b, int c) {
        return GetBCName(bid, b, c + "");
    }

    /**
     * A ';' list is handled piece by piece through recursion and joined again with ';'. A single
     * piece that is a cross-book chapter range such as "GEN:1-EXO:2" becomes two chapter names
     * joined by '-'. Any other piece is split on ':', where one part gives the book name and two
     * or more parts use only book and chapter. So "GEN:1:3" yields a chapter name, and "GEN:1-2"
     * does not match bcrange, so the chapter format receives "1-2".
     */
    public String GetBCName(int bid, String BC) {
        final Pattern bcrange = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3})\\Z");
        String result;

        String[] s = BC.split(";");
        if (s.length == 1) {
            Matcher matcher = bcrange.matcher(BC);
            if (matcher.find())
                return GetBCName(bid, matcher.group(1), matcher.group(2)) + "-" + GetBCName(bid, matcher.group(3), matcher.group(4));
            String[] so = BC.split(":");
            if (bid == -1)
                bid = GetFirstBibleID();
            if (so.length == 1)
                return GetBookName(bid, so[0]);
            else
                return GetBCName(bid, so[0], so[1]);
        }

        // Each piece is prefixed with ';', and substring(1) removes the separator in front of the
        // first piece.
        result = "";
        for (String so : s)
            result = result + ";" + GetBCName(bid, so);
        return result.substring(1);

    }

    /**
     * Normalises the input with GetBC first, so verse parts and unmatched pieces are dropped
     * before names are looked up in the first bible.
     */
    public String GetBCName(String BC) {
        return GetBCName(GetFirstBibleID(), GetBC(BC));
    }

    /**
     * A ';' list recurses per piece. A single piece is tried first as a verse range within one
     * chapter ("GEN:1:1-5"), then as a span with full references on both sides. Otherwise it is
     * split on ':' and needs at least book and chapter. A third part adds the verse format after a
     * space.
     */
    public String GetBCVName(int bid, String bcv) {
        String result;
        String[] s;

        s = bcv.split(";");
        if (s.length == 1) {
            // 確保可以選到兩個英文大寫字母
            Matcher matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(\\d{1,3})\\Z").matcher(bcv);
            if (matcher.find())
                return GetBCVName(bid, matcher.group(1) + ":" + matcher.group(2)) + String.format(vars.get("bcv_verse_format"), matcher.group(3) + "-" + matcher.group(4));
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(bcv);
            // Both ends are full book:chapter:verse references, each named separately and joined
            // with '-'.
            if (matcher.find())
                return GetBCVName(bid, matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3)) + "-" + GetBCVName(bid, matcher.group(4) + ":" + matcher.group(5) + ":" + matcher.group(6));
            s = bcv.split(":");
            if (bid == -1) bid = GetFirstBibleID();
            result = GetBCName(bid, s[0], s[1]);
            if (s.length > 2) result += " " + String.format(vars.get("bcv_verse_format"), s[2]);
            return result;
        }
        result = "";
        for (String sl : s)
            result = result + ";" + GetBCVName(bid, sl);
        return result.substring(1);
    }

    public String GetBCVName(String BCV) {
        return GetBCVName(GetFirstBibleID(), BCV);
    }

    /**
     * Stepping forward from "REV" wraps to "GEN"; any other book uses its ordinal plus one. An
     * unknown book makes GetBookID throw, which is caught here and returns bname unchanged. A
     * missing next ordinal returns the query's empty result, and getBCVList0 and GetBCList0 stop
     * their loops on that.
     */
    public String GetNextBook(int bid, String bname) {
        try {
            if (bname.equals("REV"))
                return "GEN";
            int i = GetBookID(bid, bname);
            return GetBookBName(bid, i + 1);
        } catch (Exception e) {
        }
        return bname;
    }

    /**
     * Mirror of GetNextBook: "GEN" wraps back to "REV", and failures return the input unchanged.
     */
    public String GetPrevBook(int bid, String bname) {
        try {
            if (bname.equals("GEN"))
                return "REV";
            int i = GetBookID(bid, bname);
            return GetBookBName(bid, i - 1);
        } catch (Exception e) {
        }
        return bname;
    }

    // 傳入書名, 回傳章節最大編號
    public int GetBookMaxChap(int bid, String bname) {
        try {
            String id = sqllib.ExecSQLScalar("SELECT chap FROM bible_book_name WHERE book='" + bname + "' AND bid=" + bid);
            return Integer.parseInt(id);
        } catch (Exception e) {
        }
        return 1;
    }

    // 傳入書名&章名, 回傳小節最大編號
    public int getBookChapMaxVerse(int bid, String bname, int chap) {
        String item = "SELECT max(verse) FROM bible_context WHERE book='" + bname + "' AND chapter=" + chap + " AND bid=" + bid;
        int v = sqllib.ExecSQLScalarInt(item);
        return Math.max(0, v);
    }

    /**
     * Returns whole rows in table column order: bid, bkid, book, fname, sname, chap.
     */
    public ArrayList<String[]> GetBookData(int bid) {
        return sqllib.ExecSQLRS("SELECT * FROM bible_book_name WHERE bid=" + bid);
    }

    /**
     * Tries nine anchored patterns in a fixed order and returns the first mode that matches, with
     * a Matcher whose groups are already filled. The book part is any two or three characters, and
     * chapter and verse numbers are one to three digits, so "GEN:1000" matches nothing.
     * "GEN:1:1-5" fails modes 1 and 2 and matches 11. When nothing matches, the result is -1 with
     * the last Matcher, which has not matched, so callers must not read its groups.
     */
    public Pair<Integer, Matcher> BCMatch(String BC) {
        // 1 = GEN:1; 2 = GEN:1:2; 11 = GEN:1:1-5; 12 = GEN:1-2; 20 = GEN:1:1-2:2;
        // 21 = GEN:1-EXO:2; 22 = GEN:1:1-EXO:2; 23 = GEN:1-EXO:2:3; 24 = GEN:1:1-EXO:2:3
        Matcher matcher;
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(1, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(2, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(11, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(12, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(\\d{1,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(20, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(21, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(22, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(23, matcher);
        matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(BC);
        if (matcher.find())
            return new Pair<>(24, matcher);

        return new Pair<>(-1, matcher);
    }

    /**
     * Reduces a reference to chapter level. Modes 1, 2 and 11 give "BOOK:chap", mode 12 keeps its
     * chapter range, and mode 20 keeps both chapters. Cross-book modes keep both books, or drop
     * the second when it repeats the first. For example, "GEN:1:1-EXO:2" (mode 22) becomes
     * "GEN:1-EXO:2", and "GEN:1:5-GEN:3" becomes "GEN:1-3". An unmatched reference gives "".
     */
    public String BCMatchStr(String BC) {
        String result, sl1, sl2;

        Pair<Integer, Matcher> pair = BCMatch(BC);
        Matcher matcher = pair.second;

        //mode: 1 = GEN:1; 2 = GEN:1:2; 11 = GEN:1:1-5; 12 = GEN:1-2; 20 = GEN:1:1-2:2;
        // 21 = GEN:1-EXO:2; 22 = GEN:1:1-EXO:2; 23 = GEN:1-EXO:2:3; 24 = GEN:1:1-EXO:2:3
        switch (pair.first) {
            case 1:
                result = matcher.group(1) + ":" + matcher.group(2);
                break;
            case 2:
                result = matcher.group(1) + ":" + matcher.group(2);
                break;
            case 11:
                result = matcher.group(1) + ":" + matcher.group(2);
                break;
            case 12:
                result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(3);
                break;
            case 20:
                result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(4);
                break;
            case 21:
                sl1 = matcher.group(1);
                sl2 = matcher.group(3);
                if (sl1.equals(sl2))
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(4);
                else
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(3) + ":" + matcher.group(4);
                break;
            case 22:
                sl1 = matcher.group(1);
                sl2 = matcher.group(4);
                if (sl1.equals(sl2))
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(5);
                else
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(4) + ":" + matcher.group(5);
                break;
            case 23:
                sl1 = matcher.group(1);
                sl2 = matcher.group(3);
                if (sl1.equals(sl2))
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(4);
                else
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(3) + ":" + matcher.group(4);
                break;
            case 24:
                sl1 = matcher.group(1);
                sl2 = matcher.group(4);
                if (sl1.equals(sl2))
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(5);
                else
                    result = matcher.group(1) + ":" + matcher.group(2) + "-" + matcher.group(4) + ":" + matcher.group(5);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    // 傳入書名&章名 回傳正確章節名稱
    public String GetBC(String BC) {
        ArrayList<String> result = new ArrayList<>();

        String[] s = BC.split(";");
        for (String sl : s) {
            String temp = BCMatchStr(sl);
            if (temp.length() > 0)
                result.add(temp);
        }
        return StringUtils.join(result, ";");
    }

    // 傳入 BC ; BCV, 回傳 BCV List
    public ArrayList<String> getBCVList(String bcv) {
        ArrayList<String> result = new ArrayList<>();

        //mode: 1 = GEN:1; 2 = GEN:1:2; 11 = GEN:1:1-5; 12 = GEN:1-2; 20 = GEN:1:1-2:2;
        // 21 = GEN:1-EXO:2; 22 = GEN:1:1-EXO:2; 23 = GEN:1-EXO:2:3; 24 = GEN:1:1-EXO:2:3
        String[] s = bcv.split(";");
        for (String sl : s) {
            Pair<Integer, Matcher> pair = BCMatch(sl);
            Matcher matcher = pair.second;
            switch (pair.first) {
                case 1:
                case 2:
                case 11:
                    result.add(sl);
                    break;
                case 12:
                    int a = Integer.parseInt(matcher.group(2));
                    int b = Integer.parseInt(matcher.group(3));
                    for (int i = a; i <= b; i++) result.add(matcher.group(1) + ":" + i);
                    break;
                case 20:
                    // Mode 20 stays within one book, so group 1 is passed as both the start and
                    // the end book.
                    result = getBCVList0(result, matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(1), matcher.group(4), matcher.group(5));
                    break;
                case 21:
                    result = getBCVList0(result, matcher.group(1), matcher.group(2), "", matcher.group(3), matcher.group(4), "");
                    break;
                case 22:
                    result = getBCVList0(result, matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5), "");
                    break;
                case 23:
                    result = getBCVList0(result, matcher.group(1), matcher.group(2), "", matcher.group(3), matcher.group(4), matcher.group(5));
                    break;
                case 24:
                    result = getBCVList0(result, matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5), matcher.group(6));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * sg1, sg2 and sg3 are the start book, chapter and verse; sg4, sg5 and sg6 are the end book,
     * chapter and verse, with "" meaning no verse. Chapter and verse counts always come from the
     * first active bible.
     */
    private ArrayList<String> getBCVList0(ArrayList<String> result, String sg1, String sg2, String sg3, String sg4, String sg5, String sg6) {
        String temp, sg0 = sg1;
        int a, b, maxv;

        int bidf = GetFirstBibleID();

        a = Integer.parseInt(sg2);
        // A start verse other than 1 emits a partial first chapter and moves past it. For
        // "GEN:1:5-2:3", if GEN 1 had 31 verses, this adds "GEN:1:5-31" and sets a to 2. The "-b"
        // suffix is left off when the start verse is already the last one.
        if (sg3.length() > 0) {
            if (!sg3.equals("1")) {
                b = getBookChapMaxVerse(bidf, sg1, a);
                temp = String.format("%s:%s:%s" + (sg3.equals("" + b) ? "" : "-" + b), sg1, a, sg3);
                result.add(temp);
                a++;
            }
        }

        do {
            maxv = GetBookMaxChap(bidf, sg1);
            // In the end book, the end chapter replaces the book's chapter count. Continuing the
            // example, maxv becomes 2, and because sg6 is "3" the loop adds "GEN:2:1-3".
            if (sg1.equals(sg4)) maxv = Integer.parseInt(sg5);
            for (int i = a; i <= maxv; i++) {
                temp = sg1 + ":" + i;
                if (sg1.equals(sg4) && i == maxv && sg6.length() > 0) temp = sg1 + ":" + i + ":1-" + sg6;
                result.add(temp);
            }
            // The end book is the last one handled; later books start from chapter 1.
            if (sg1.equals(sg4))
                break;
            else
                sg1 = GetNextBook(bidf, sg1);
            a = 1;
        } while (!sg1.equals(sg0) && sg1.length() > 0);   // a missing end book: stops at no next book or back at the first
        return result;
    }

    // 傳入 BC 回傳 BC List
    public ArrayList<String> GetBCList(String BC) {
        ArrayList<String> result = new ArrayList<>();

        //mode: 1 = GEN:1; 2 = GEN:1:2; 11 = GEN:1:1-5; 12 = GEN:1-2; 20 = GEN:1:1-2:2;
        // 21 = GEN:1-EXO:2; 22 = GEN:1:1-EXO:2; 23 = GEN:1-EXO:2:3; 24 = GEN:1:1-EXO:2:3
        String[] s = BC.split(";");
        for (String sl : s) {
            Matcher matcher;
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result.add(matcher.group(1) + ":" + matcher.group(2));
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result.add(matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3));
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result.add(matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3));
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                int a = Integer.parseInt(matcher.group(2));
                int b = Integer.parseInt(matcher.group(3));
                for (int i = a; i <= b; i++) result.add(matcher.group(1) + ":" + i);
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(\\d{1,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                int a = Integer.parseInt(matcher.group(2));
                int b = Integer.parseInt(matcher.group(4));
                for (int i = a; i <= b; i++) {
                    String s1 = i == a ? ":" + matcher.group(3) : "";
                    result.add(matcher.group(1) + ":" + i + s1);
                }
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result = GetBCList0(result, matcher.group(1), matcher.group(2), "", matcher.group(3), matcher.group(4));
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result = GetBCList0(result, matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result = GetBCList0(result, matcher.group(1), matcher.group(2), "", matcher.group(3), matcher.group(4));
                continue;
            }
            matcher = Pattern.compile("\\A(.{2,3}):(\\d{1,3}):(\\d{1,3})-(.{2,3}):(\\d{1,3}):(\\d{1,3})\\Z").matcher(sl);
            if (matcher.find()) {
                result = GetBCList0(result, matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
                continue;
            }
        }
        return result;
    }

    /**
     * Like getBCVList0, but with no partial-chapter ranges and no end verse. sg holds the ":verse"
     * suffix from the start reference, chapter counts come from the first active bible, and the
     * loop walks books with GetNextBook until the end book.
     */
    private ArrayList<String> GetBCList0(ArrayList<String> result, String sg1, String sg2, String sg3, String sg4, String sg5) {
        String temp, sg0 = sg1;
        int a, maxv;

        int bidf = GetFirstBibleID();

        String sg = sg3.length() == 0 ? "" : ":" + sg3;
        a = Integer.parseInt(sg2);
        do {
            maxv = GetBookMaxChap(bidf, sg1);
            if (sg1.equals(sg4)) maxv = Integer.parseInt(sg5);
            for (int i = a; i <= maxv; i++) {
                temp = sg1 + ":" + i + sg;
                result.add(temp);
            }
            if (sg1.equals(sg4))
                break;
            else
                sg1 = GetNextBook(bidf, sg1);
            // a and sg are reset together, so every book after the first lists bare chapters from
            // 1.
            a = 1;
            sg = "";
        } while (!sg1.equals(sg0) && sg1.length() > 0);
        return result;
    }

    /**
     * Returns the first verse a reference covers. References without a start verse get ":1", so
     * "GEN:3-5" gives "GEN:3:1" and "GEN:1:4-EXO:2" gives "GEN:1:4". An unmatched reference gives
     * "".
     */
    public String getStartBCV(String bcv) {
        //mode: 1 = GEN:1; 2 = GEN:1:2; 11 = GEN:1:1-5; 12 = GEN:1-2; 20 = GEN:1:1-2:2;
        // 21 = GEN:1-EXO:2; 22 = GEN:1:1-EXO:2; 23 = GEN:1-EXO:2:3; 24 = GEN:1:1-EXO:2:3
        Pair<Integer, Matcher> pair = BCMatch(bcv);
        Matcher matcher = pair.second;
        switch (pair.first) {
            case 1:
            case 12:
            case 21:
            case 23:
                return matcher.group(1) + ":" + matcher.group(2) + ":1";
            case 2:
            case 11:
            case 20:
            case 22:
            case 24:
                return matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3);
            default:
                return "";
        }
    }

    /* bible_context */
    public String GetVerseContent(int bid, String bcv) {
        if (bid <= 0) bid = GetFirstBibleID();

        String[] s = bcv.split(";");
        if (s.length > 1) {
            String result = "";
            for (int i = 0; i < s.length; i++)
                result = result + GetVerseContent(bid, s[i]);
            return result;
        }

        String condition = "";
        String result = "";
        Pair<Integer, Matcher> pair = BCMatch(bcv);
        Matcher match = pair.second;
        switch (pair.first) {
            case 2:
                // Each condition starts with " AND" so it can be appended after the book filter in
                // the base query.
                condition = " AND chapter=" + match.group(2) + " AND verse=" + match.group(3).replaceAll("[^\\d.]", "");
                break;
            case 11:
                condition = " AND chapter=" + match.group(2) + " AND verse>=" + match.group(3).replaceAll("[^\\d.]", "") + " AND verse<=" + match.group(4).replaceAll("[^\\d.]", "");
                break;
            case 20:
                // A span across chapters is turned into the vsid of its first and last verse. This
                // relies on verses being stored in reading order, and either end missing gives "".
                String[] l1 = GetVerse(bid, match.group(1) + ":" + match.group(2) + ":" + match.group(3));
                if (l1 == null) return "";
                String[] l2 = GetVerse(bid, match.group(1) + ":" + match.group(4) + ":" + match.group(5));
                if (l2 == null) return "";
                condition = " AND vsid BETWEEN " + l1[0] + " AND " + l2[0];
                break;
            default:
                return result;
        }

        String item = "SELECT verse,context FROM bible_context WHERE bid=" + bid + " AND book='" + match.group(1) + "'";
        item += condition;
        // linemark='' keeps only plain verse rows, and ORDER BY vsid puts the text in reading
        // order.
        item += " AND linemark='' ORDER BY vsid";

        // Each row is split on the '\n' separator and column 1 (context) is appended. A failure
        // returns whatever was joined before it, or "".
        try {
            ArrayList<String> al = sqllib.ExecSQLRSString(item, "\n");
            for (int i = 0; i < al.size(); i++)
                result = result + al.get(i).split("\n")[1];
        } catch (Exception e) {
        }
        return result;
    }

    // 傳入章節, 回傳經文列表
    public ArrayList<String> GetVerseContent(int bid, String bname, int chap) {
        String item = "SELECT vsid,bid,book,chapter,verse,linemark,context FROM bible_context WHERE bid=" + bid + " AND book='" + bname + "' AND chapter=" + chap + " ORDER BY vsid";
        return sqllib.ExecSQLRSString(item, "|");
    }

    // 傳入 vsid, 回傳經文詳細資料
    public String[] GetVerse(int vsid) {
        String item = "SELECT vsid,bid,book,chapter,verse,linemark,context FROM bible_context WHERE vsid=" + vsid;
        ArrayList<String[]> verse = sqllib.ExecSQLRS(item);
        if (verse.size() > 0)
            return verse.get(0);
        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException when vsid is not a number.
     */
    public String[] GetVerse(String vsid) {
        return GetVerse(Integer.parseInt(vsid));
    }

    // 傳入 BCV, 回傳經文詳細資料
    public String[] GetVerse(int bid, String vbcv) {
        String[] r = vbcv.split(":");
        if (r.length < 3) return null;

        String item = "SELECT vsid,bid,book,chapter,verse,linemark,context FROM bible_context WHERE bid=" + bid;
        item += " AND book='" + r[0] + "' AND chapter=" + r[1];
        item += " AND verse=" + r[2];
        item += " AND linemark='" + (r.length > 3 ? r[3] : "") + "'";

        ArrayList<String[]> verse = sqllib.ExecSQLRS(item);
        if (verse.size() > 0)
            return verse.get(0);
        return null;
    }

    /* bible_note */
    public String GetBibleNoteContent(String bls) {
        // Matches the reference itself or a range that starts with it. So "GEN:1:1" also finds
        // "GEN:1:1-3", while the "-%" pattern keeps "GEN:1:10" out. Matching contents are
        // concatenated with no separator.
        String item = "SELECT content FROM bible_note WHERE bls='" + bls + "' OR bls LIKE '" + bls + "-%'";
        ArrayList<String> al = sqllib.ExecSQLRSString(item, "\n");
        String result = "";
        for (int i = 0; i < al.size(); i++)
            result = result + al.get(i).split("\n")[0];
        return result;
    }

    /**
     * Keys are the verse part of each bls, taken as the third ':' part before any '-', so
     * "GEN:1:5-7" files under "5". Several notes on the same verse are concatenated.
     */
    public Map<String, String> GetBibleNoteContent(String bn, String chap) {
        Map<String, String> map = new HashMap<>();
        String item = "SELECT bls,content FROM bible_note WHERE bls LIKE '" + bn + ":" + chap + ":%'";
        ArrayList<String> al = sqllib.ExecSQLRSString(item, "\n");
        for (int i = 0; i < al.size(); i++) {
            String[] s = al.get(i).split("\n");
            String bv = s[0].split("\\:")[2].split("\\-")[0];
            String content = map.containsKey(bv) ? map.get(bv) : "";
            content += s[1];
            map.put(bv, content);
        }
        return map;
    }

    /**
     * Builds verse number → note file imid → list of contents. Only notes from active imports are
     * kept, and the join supplies position for ORDER BY, so each verse's inner LinkedHashMap lists
     * note files in position order. A bls whose verse part is not numeric makes parseInt throw out
     * of the method.
     */
    public Map<Integer, Map<Integer, ArrayList<String>>> GetBibleNoteContent(String bn, int chap) {
        Map<Integer, Map<Integer, ArrayList<String>>> map = new HashMap<>();
        String item = "SELECT bls,bible_note.imid,content FROM bible_note";
        item += " LEFT JOIN import_list ON bible_note.imid=import_list.imid AND import_list.status=1";
        item += " WHERE bls LIKE '" + bn + ":" + chap + ":%'";
        item += " AND bible_note.imid IN (SELECT imid FROM import_list WHERE status = 1)";
        item += " ORDER BY position";
        ArrayList<String> al = sqllib.ExecSQLRSString(item, "\n");
        for (int i = 0; i < al.size(); i++) {
            String[] s = al.get(i).split("\n");
            String bv = s[0].split("\\:")[2].split("\\-")[0];
            int imid = Integer.parseInt(s[1]);
            int v = Integer.parseInt(bv);
            Map<Integer, ArrayList<String>> mi = map.containsKey(v) ? map.get(v) : new LinkedHashMap<Integer, ArrayList<String>>();
            ArrayList<String> ai = mi.containsKey(imid) ? mi.get(imid) : new ArrayList<String>();
            ai.add(s[2]);
            mi.put(imid, ai);
            map.put(v, mi);
        }
        return map;
    }

    /**
     * Maps each note import (BN with status > 0) to the value of the given import_list column;
     * field is placed in the SQL as a column name. A failure returns the entries collected so far.
     */
    public Map<Integer, String> GetBibleNoteField(String field) {
        final Map<Integer, String> fdata = new HashMap<>();
        try {
            String item = "SELECT imid," + field + " FROM import_list WHERE filetype='BN' AND status>0";
            ArrayList<String> lstr = sqllib.ExecSQLRSString(item, "\n");
            for (int i = 0; i < lstr.size(); i++) {
                String[] nlst = lstr.get(i).split("\n");
                fdata.put(Integer.parseInt(nlst[0]), nlst[1]);
            }
        } catch (Exception e) {
        }
        return fdata;
    }

    public void DeleteBibleNote(String bid) {
        sqllib.ExecSQL("DELETE FROM bible_note WHERE imid =" + bid);
        sqllib.ExecSQL("DELETE FROM import_list WHERE imid =" + bid);
    }

    /* bible_strongnumber */
    public int GetFirstSNId() {
        return sqllib.ExecSQLScalarInt("SELECT imid FROM import_list WHERE filetype='SN'");
    }

    /**
     * Returns "" when no Strong's file is imported; otherwise it looks up the entry only in that
     * one file.
     */
    public String GetSNContent(String sn) {
        int snImid = GetFirstSNId();
        if (snImid == Integer.MIN_VALUE) return "";

        String item = "SELECT content FROM bible_strongnumber WHERE sn='" + sn + "' AND imid=" + snImid;
        return sqllib.ExecSQLScalar(item);
    }

    public void DeleteBibleSN(String bid) {
        sqllib.ExecSQL("DELETE FROM bible_strongnumber WHERE imid =" + bid);
        sqllib.ExecSQL("DELETE FROM import_list WHERE imid =" + bid);
    }

    /* bible_data */
    // Map<verse, Map<bdtype, ArrayList<title|refurl|iconbase64>>>
    public Map<Integer, Map<String, ArrayList<String>>> GetBibleDataContent(String bname, int chap) {
        Map<Integer, Map<String, ArrayList<String>>> map = new HashMap<>();
        String item = "SELECT bls,bdtype,bible_data.title,refurl,import_list.iconbase64 FROM bible_data ";
        item += " LEFT JOIN import_list ON bible_data.imid=import_list.imid AND import_list.status=1";
        item += " WHERE bls LIKE '" + bname + ":" + chap + ":%'";
        item += " AND bible_data.imid IN (SELECT imid FROM import_list WHERE status = 1)";
        item += " ORDER BY position";

        ArrayList<String> al = sqllib.ExecSQLRSString(item, "\n");
        for (int i = 0; i < al.size(); i++) {
            String[] s = al.get(i).split("\n", 5);
            if (s[3].length() == 0) continue;
            try {
                String[] bv = s[0].split("\\:");
                // A bls with fewer than three ':' parts is padded so its verse falls back to 1;
                // "GEN:1" becomes "GEN:1:1:1", giving verse 1. Any parse failure skips just that
                // row.
                if (bv.length < 3) bv = (s[0] + ":1:1").split("\\:");
                bv = bv[2].split("\\-");
                String bdtype = s[1];
                int v = Integer.parseInt(bv[0]);
                Map<String, ArrayList<String>> mdtype = map.containsKey(v) ? map.get(v) : new LinkedHashMap<String, ArrayList<String>>();
                ArrayList<String> bsls = mdtype.containsKey(bdtype) ? mdtype.get(bdtype) : new ArrayList<String>();
                bsls.add(s[2] + "|" + s[3] + "|" + s[4]);
                mdtype.put(bdtype, bsls);
                map.put(v, mdtype);
            } catch (Exception e) {
            }
        }
        return map;
    }

    public void DeleteBibleData(String bid) {
        sqllib.ExecSQL("DELETE FROM bible_data WHERE imid =" + bid);
        sqllib.ExecSQL("DELETE FROM import_list WHERE imid =" + bid);
    }

    /* Keywords/Search */
    public ArrayList<String> GetKeywordList(String s) {
        ArrayList<String> keywords = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(s, " ,;");
        while (st.hasMoreElements()) keywords.add(st.nextToken());
        return keywords;
    }

    public String GetMultiLike(int bid, String field, String s) {
        String condition = "";
        ArrayList<String> books = new ArrayList<>();
        for (String word : GetKeywordList(s)) {
            if (word.startsWith("@")) {
                if (word.length() > 0) {
                    word = word.substring(1);
                    if (word.equals("OT") || word.equals("舊約")) {
                        for (int i = 0; i < 5; i++)
                            books.addAll(Arrays.asList(bookGroup.get(i).split("\\|")));
                    } else if (word.equals("NT") || word.equals("新約")) {
                        for (int i = 5; i < 10; i++)
                            books.addAll(Arrays.asList(bookGroup.get(i).split("\\|")));
                    } else {
                        // 書名
                        books.add(GetBookBName(bid, word));
                    }
                }
            } else {
                condition += " AND ";
                if (word.startsWith("-")) {
                    condition = condition + "NOT ";
                    word = word.substring(1);
                }
                // escape single quotes so the keyword stays inside the SQL literal
                condition += field + " LIKE '%" + word.replace("'", "''") + "%'";
            }
        }
        // With no plain word the fragment is empty, so an @ book filter on its own has no effect
        // and the search is not narrowed.
        if (condition.length() == 0) return "";
        if (books.size() > 0)
            condition += " AND book IN ('" + String.join("','", books) + "')";
        return condition;
    }

    /**
     * An empty query result counts as 0 matches.
     */
    public int GetSearchVersesCount(int bid, String s) {
        String item = "SELECT COUNT(vsid) FROM bible_context WHERE bid=" + bid + " AND linemark=''" + GetMultiLike(bid, "context", s);
        String result = sqllib.ExecSQLScalar(item);
        return "".equals(result) ? 0 : Integer.parseInt(result);
    }

    public ArrayList<String[]> GetSearchVerses(int bid, String s) {
        String item = "SELECT vsid,bid,book,chapter,verse,linemark,context FROM bible_context WHERE bid=" + bid + " AND linemark=''" + GetMultiLike(bid, "context", s) + " ORDER BY vsid";
        return sqllib.ExecSQLRS(item);
    }

    // 傳入關鍵字, 回傳符合的經文
    public ArrayList<String[]> GetSearchVersesRange(int bid, String s, int start, int range) {
        // SQLite reads "LIMIT start,range" as an offset and then a count, so start 40 and range 20
        // return the 41st to 60th matches in vsid order.
        String item = "SELECT vsid,bid,book,chapter,verse,linemark,context FROM bible_context WHERE bid=" + bid + " AND linemark=''" + GetMultiLike(bid, "context", s) + " ORDER BY vsid LIMIT " + start + "," + range;
        return sqllib.ExecSQLRS(item);
    }

    /* bible_gv */
    public String GetRandomGoldenVerseBLS() {
        return sqllib.ExecSQLScalar("SELECT bls FROM bible_gv ORDER BY RANDOM() LIMIT 1");
    }

    /**
     * An empty reference is ignored. n is added as given, so a negative n lowers the count.
     */
    public void UpdateGoldenVerseBLSHitCount(String bls, int n) {
        if (bls.length() == 0) return;
        String item = "UPDATE bible_gv SET hitcount=hitcount+" + n + " WHERE bls='" + bls + "'";
        sqllib.ExecSQL(item);
    }

    /* import_list */
    public Map<String, String> GetImportListRow(String imid) {
        String item = "SELECT imid,bfid,filetype,filekey,langcode,title,updateurl,serialversion,serversv,updatecount,position,status,color,lastupdate FROM import_list WHERE imid=" + imid;
        ArrayList<Map<String, String>> al = sqllib.ExecSQLRSMap(item);
        return al.size() > 0 ? al.get(0) : null;
    }

    public Map<String, String> GetImportListRow(int imid) {
        return GetImportListRow("" + imid);
    }

    /**
     * Counts the content rows an import owns, by file type. A bible's rows are counted through
     * bid, because a bible's import imid is its bid. An unknown type runs "select 0;" and gives 0.
     */
    public int GetImportFileRecords(String imid, String filetype) {
        String item = "select 0;";
        if (filetype.equals("BC")) item = "SELECT COUNT(vsid) FROM bible_context WHERE bid=" + imid;
        if (filetype.equals("BN")) item = "SELECT COUNT(vsid) FROM bible_note WHERE imid=" + imid;
        if (filetype.equals("BD")) item = "SELECT COUNT(did) FROM bible_data WHERE imid=" + imid;
        if (filetype.equals("SN")) item = "SELECT COUNT(bsnid) FROM bible_strongnumber WHERE imid=" + imid;
        return sqllib.ExecSQLScalarInt(item);
    }

    /**
     * u is a raw SET clause such as "status=1", placed into the statement as is.
     */
    public void UpdateImportList(String imid, String u) {
        String item = "UPDATE import_list SET " + u + " WHERE imid = " + imid;
        sqllib.ExecSQL(item);
    }

    public void SetImportListStatus(String imid, String n) {
        UpdateImportList(imid, "status=" + n);
    }

    /**
     * Returns the column's maximum plus one, so imids 1 to 7 give 8. An empty table gives the
     * no-result value, which becomes 0.
     */
    public int GetImportListNextValue(String field) {
        String item = "SELECT MAX(" + field + ") FROM import_list";
        int i = sqllib.ExecSQLScalarInt(item);
        return i == Integer.MIN_VALUE ? 0 : i + 1;
    }

    public int GetNextImid() {
        return GetImportListNextValue("imid");
    }

    // user_studydata
    private String GetUserStudyDataSQL(int class_id, String ubsn, String ubook, int uchapter, String data, String data1, String data2) {
        String item = "INSERT INTO user_studydata (uid,class,bsn,book,chapter,data,data1,data2,datatime)";
        item += " VALUES (";
        item += "%d, %d,'%s','%s',%d,'%s','%s','%s',datetime('now','localtime')";
        item += ")";
        return String.format(item, Global.userdata.AccountUid, class_id, quoteText(ubsn), quoteText(ubook), uchapter, quoteText(data), quoteText(data1), quoteText(data2));
    }

    /**
     * Doubling each quote keeps it inside an SQL string literal, so "God's" becomes "God''s" and
     * is stored as "God's".
     */
    private static String quoteText(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Returns the new row's id from ExecSQLGetLastID; SaveUserStudyDataImage depends on it to name
     * the image file.
     */
    public int SetUserStudyData(int class_id, String ubsn, String ubook, int uchapter, String data, String data1, String data2) {
        String item = GetUserStudyDataSQL(class_id, ubsn, ubook, uchapter, data, data1, data2);
        return sqllib.ExecSQLGetLastID(item);
    }

    /**
     * Restores a full row from ten values: udsid, uid, class, bsn, book, chapter, data, data1,
     * data2, datatime. The timestamp comes from info[9] rather than the current time, and the
     * numeric fields (0-2 and 5) go in unquoted, so they must be numeric text.
     */
    public void SetUserStudyData(String[] info) {
        String item = "INSERT INTO user_studydata (udsid,uid,class,bsn,book,chapter,data,data1,data2,datatime)";
        item += " VALUES (";
        item += "%s,%s,%s,'%s','%s',%s,'%s','%s','%s','%s'";
        item += ")";
        item = String.format(item, info[0], info[1], info[2], quoteText(info[3]), quoteText(info[4]), info[5], quoteText(info[6]), quoteText(info[7]), quoteText(info[8]), quoteText(info[9]));
        sqllib.ExecSQL(item);
    }

    /**
     * Each filter is added only when it has a value. A non-empty control replaces the default
     * status=1, class -1 means any class, an empty string or chapter 0 skips that column, and
     * order and limit go in raw. uid is always limited to the current account. For example, class
     * 2 with everything else empty gives "status=1 AND uid=... AND class=2".
     */
    public ArrayList<String[]> GetUserStudyData(int class_id, String ubsn, String ubook, int uchapter, String data, String data1, String data2, String control, String order, String limit) {
        String item = "SELECT usid,udsid,uid,class,bsn,book,chapter,data,data1,data2,datatime,status FROM user_studydata WHERE ";
        item += control.length() > 0 ? control : "status=1";
        item += " AND uid=" + Global.userdata.AccountUid;
        if (class_id >= 0) item += " AND class=" + class_id;
        if (ubsn.length() > 0) item += " AND bsn='" + quoteText(ubsn) + "'";
        if (ubook.length() > 0) item += " AND book='" + quoteText(ubook) + "'";
        if (uchapter > 0) item += " AND chapter=" + uchapter;
        if (data.length() > 0) item += " AND data='" + quoteText(data) + "'";
        if (data1.length() > 0) item += " AND data1='" + quoteText(data1) + "'";
        if (data2.length() > 0) item += " AND data2='" + quoteText(data2) + "'";
        if (order.length() > 0) item += " ORDER BY " + order;
        if (limit.length() > 0) item += " LIMIT " + limit;
        return sqllib.ExecSQLRS(item);
    }

    public ArrayList<String[]> GetUserStudyData(int usid) {
        String item = "SELECT usid,udsid,uid,class,bsn,book,chapter,data,data1,data2,datatime,status FROM user_studydata WHERE ";
        item += " status=1 AND uid=" + Global.userdata.AccountUid + " AND usid=" + usid;
        return sqllib.ExecSQLRS(item);
    }

    /**
     * Returns the newest timestamp among the account's rows with status ≥ 0 and a non-empty time.
     */
    public String GetUserStudyData_LastDataTime() {
        String item = "SELECT MAX(datatime) FROM user_studydata WHERE uid=" + Global.userdata.AccountUid;
        item = item + " AND datatime<>'' AND status>=0";
        return sqllib.ExecSQLScalar(item);
    }

    //users_studydata
    public void UpdateUserStudyData0(int usid, String u) {
        String item = "UPDATE user_studydata SET " + u + " WHERE usid=" + usid;
        sqllib.ExecSQL(item);
    }

    public void UpdateUserStudyData(int usid, String u) {
        UpdateUserStudyData0(usid, u + ",datatime=datetime('now','localtime')");
    }

    public void UpdateUserStudyData(String usid, String u) {
        UpdateUserStudyData(Integer.parseInt(usid), u);
    }

    /**
     * Groups the chapter's live rows by the verse number in data after stripping everything except
     * digits and dots, so "v12" files under 12. A data value with no digits, or with a dot left
     * in, makes parseInt throw. This column list has no udsid, so ls[6] is data.
     */
    public Map<Integer, ArrayList<String[]>> GetUserDataChapter(int class_id, String bsn, String book, int chapter) {
        Map<Integer, ArrayList<String[]>> data = new HashMap<>();
        String item = "SELECT usid,uid,class,bsn,book,chapter,data,data1,data2,datatime,status FROM user_studydata WHERE class=" + class_id;
        if (bsn.length() > 0) item += " AND bsn='" + bsn + "'";
        item += " AND book='" + book + "' AND chapter=" + chapter;
        item += " AND status=1";
        ArrayList<String[]> alss = sqllib.ExecSQLRS(item);
        for (String[] ls : alss) {
            int verse = Integer.parseInt(ls[6].replaceAll("[^0-9.]", ""));
            if (!data.containsKey(verse)) data.put(verse, new ArrayList<String[]>());
            data.get(verse).add(ls);
        }
        return data;
    }

    /**
     * The row has to be inserted first, because the image file name is built from the new usid.
     * The bitmap is then saved at that path.
     */
    public void SaveUserStudyDataImage(int class_id, String ubsn, String ubook, int uchapter, String data, String data1, String data2, Bitmap b) {
        int usid = SetUserStudyData(class_id, ubsn, ubook, uchapter, data, data1, data2);
        String[] imagedata = GetUserStudyImageData(usid);
        new WebData().saveBitmapFile(b, imagedata[2]);
    }

    /**
     * Returns the folder, the file name and the full path; for account 5 and usid 42 the name is
     * "usernote-5-42".
     */
    public String[] GetUserStudyImageData(int usid) {
        String fname = String.format("usernote-%d-%d", Global.userdata.AccountUid, usid);
        return new String[]{dataPath, fname, dataPath + fname};
    }

    /**
     * Deletes the row and then its image file; File.delete only returns false when the file does
     * not exist.
     */
    public void DeleteUserStudyData(int usid) {
        sqllib.ExecSQL("DELETE FROM user_studydata WHERE usid=" + usid);
        String[] imagedata = GetUserStudyImageData(usid);
        new File(imagedata[2]).delete();
    }

    // bible_plan
    // bible_planattrib
    // bible_planschedule
    //     bls=讀經範圍,dayrange=天,finishtime=完成時間,synctime=同步到server時間
    // bible_planschedule_bls
    //     fromtime, totime=開始結束時間, status=是否開放, finishtime=完成時間, quiztime=已測驗

    public ArrayList<String> GetPlan(String pid) {
        // Each plan row comes back as one string of pid, title, description, subtime and uid
        // joined with '\n'.
        String item = "SELECT pid,title,description,subtime,uid FROM bible_plan WHERE pid=" + pid;
        return sqllib.ExecSQLRSString(item, "\n");
    }

    public ArrayList<String> GetPlan(int pid) {
        return GetPlan("" + pid);
    }

    public boolean PlanExist(String pid) {
        return GetPlan(pid).size() > 0;
    }

    /**
     * Returns 0 without changes when the pid already exists, otherwise inserts it and returns 1.
     * An empty subtime stores the current local time.
     */
    public int NewPlan(String pid, String title, String subtime) {
        if (GetPlan(pid).size() > 0) return 0;
        String item = "INSERT INTO bible_plan (pid, title, description, subtime) VALUES (" + pid + ",'" + title + "','',";
        item += subtime.length() == 0 ? "datetime('now','localtime')" : "'" + subtime + "'";
        item += ")";
        sqllib.ExecSQL(item);
        return 1;
    }

    /**
     * The LEFT JOIN keeps plans that have no active "enddate" attribute, with a null value. Plans
     * are sorted by end date descending, then by pid.
     */
    public ArrayList<String[]> GetPlanList() {
        return sqllib.ExecSQLRS("SELECT bible_plan.pid,title,description,subtime,uid,bible_planattrib.value FROM bible_plan LEFT JOIN bible_planattrib ON bible_plan.pid=bible_planattrib.pid AND bible_planattrib.attrib='enddate' AND bible_planattrib.status=1 ORDER BY bible_planattrib.value DESC, bible_plan.pid");
    }

    public void DeletePlan(String pid) {
        String item = "DELETE FROM bible_plan WHERE pid=" + pid;
        sqllib.ExecSQL(item);
    }

    /**
     * Finds unread chapter rows for this book and chapter whose open window contains the current
     * time, comparing the text of Global.Now() with fromtime and totime exclusively. Rows with an
     * empty bsn apply to any bible, and status=1 marks chapters that are open.
     */
    public ArrayList<String[]> GetActiveBiblePlan(String bsn, String book, int chap) {
        String stime = Global.Now();
        String item = "SELECT psbid,bible_planschedule.psid,bible_planschedule.bls,bible_planschedule_bls.finishtime,bible_planschedule_bls.pid,serial,bible_plan.title FROM bible_planschedule_bls";
        item += " LEFT JOIN bible_planschedule ON bible_planschedule.psid=bible_planschedule_bls.psid";
        item += " LEFT JOIN bible_plan ON bible_plan.pid=bible_planschedule_bls.pid";
        item += " WHERE (bsn='' OR bsn='" + bsn + "')";
        item += " AND bookchap='" + book + ":" + chap + "'";
        item += " AND typeof(bible_planschedule_bls.finishtime)='null'";
        item += " AND '" + stime + "'>fromtime AND '" + stime + "'<totime";
        item += " AND status=1";
        return sqllib.ExecSQLRS(item);
    }

    // psbid,psid,pid
    public int SetBiblePlanDone(String s) {
        /* 0: schedule unchanged	* 1: schedule partly done	* 2: schedule all done */
        Log.i("DrBible", "MLBible-SetBiblePlanDone:" + s);
        int result = 0;
        String[] info = s.split(",");
        sqllib.ExecSQL("UPDATE bible_planschedule_bls SET finishtime=datetime('now','localtime') WHERE psbid=" + info[0]);
        String item = "SELECT COUNT(*) FROM bible_planschedule_bls WHERE typeof(finishtime)='null' AND psid=" + info[1];
        int unfinishedCount = sqllib.ExecSQLScalarInt(item);

        item = "SELECT COUNT(*) FROM bible_planschedule_bls WHERE psid=" + info[1];
        int totalCount = sqllib.ExecSQLScalarInt(item);

        if (unfinishedCount == 0) result = 2;
        else if (unfinishedCount != totalCount) result = 1;
        if (result == 1)
            sqllib.ExecSQL("UPDATE bible_planschedule SET done=1 WHERE psid=" + info[1]);
        if (result == 2)
            sqllib.ExecSQL("UPDATE bible_planschedule SET done=2,finishtime='" + Global.Now() + "' WHERE psid=" + info[1]);

        // When the plan has no enddate attribute, the latest chapter totime is used. Once that
        // date has passed, the number of fully done steps is stored as the plan's "finish"
        // attribute.
        String pid = info[2];
        String enddate = GetPlanAttr(pid, "enddate", "");
        if (enddate.isEmpty())
            enddate = sqllib.ExecSQLScalar("SELECT MAX(totime) FROM bible_planschedule_bls WHERE pid=" + pid);
        if (Global.Expired(enddate)) {
            item = "SELECT COUNT(*) FROM bible_planschedule WHERE done=2 AND pid=" + pid;
            int doneCount = sqllib.ExecSQLScalarInt(item);
            sqllib.ExecSQL(MLBiblePlan.getAttrSQL(pid, "finish", doneCount + ""));
        }
        return result;
    }


    /**
     * Lists finished steps that have never been synced; SetBiblePlanScheduleSyncTime then records
     * the sync time.
     */
    public ArrayList<String[]> GetUnsyncBiblePlanSchedule() {
        String item = "SELECT psid,pid,serial,finishtime FROM bible_planschedule WHERE not typeof(finishtime)='null' AND synctime is null";
        return sqllib.ExecSQLRS(item);
    }

    public void SetBiblePlanScheduleSyncTime(String psid, String synctime) {
        String item = "UPDATE bible_planschedule SET synctime='" + synctime + "' WHERE psid=" + psid;
        sqllib.ExecSQL(item);
    }

    /**
     * data is "pid|serial|finishtime". The first step matching pid and serial has its psid at
     * ss[0], the table's first column. All of that step's chapter rows and the step itself are
     * marked finished at the given time. With no match nothing changes.
     */
    public void SetBiblePlanScheduleFinish(String data) {
        String[] ls = data.split("\\|");
        String item = "SELECT * FROM bible_planschedule WHERE pid=" + ls[0] + " AND serial=" + ls[1];
        ArrayList<String[]> lls = sqllib.ExecSQLRS(item);
        if (lls.size() == 0) return;
        String[] ss = lls.get(0);
        sqllib.ExecSQL("UPDATE bible_planschedule_bls SET finishtime='" + ls[2] + "' WHERE psid=" + ss[0]);
        item = "UPDATE bible_planschedule SET done=2,finishtime='" + ls[2] + "' WHERE psid=" + ss[0];
        sqllib.ExecSQL(item);
    }

    /**
     * Formats the step's reading range with GetBCVName, so setInitVars must have run.
     */
    public String GetBiblePlanScheduleBLSName(int bid, String psid) {
        String item = "SELECT bls FROM bible_planschedule WHERE psid=" + psid;
        String bls = sqllib.ExecSQLScalar(item);
        return GetBCVName(bid, bls);
    }

    /**
     * Returns null when the chapter table does not exist. Otherwise unread chapters open now are
     * keyed by psbid text in a TreeMap, so keys sort as strings and "10" comes before "9". Each
     * value is bsn, bls, pid, psbid, psid.
     */
    public Map<String, String[]> GetTodayPlan() {
        if (!sqllib.TableExist("bible_planschedule_bls")) return null;
        String stime = Global.Now();
        String item = "SELECT bsn,bls,pid,psbid,psid FROM bible_planschedule_bls WHERE typeof(finishtime)='null'";
        item += " AND '" + stime + "'>fromtime AND '" + stime + "'<totime";
        item += " ORDER BY psbid";
        Map<String, String[]> data = new TreeMap<>();
        for (String[] s : sqllib.ExecSQLRS(item))
            data.put(s[3], s);
        return data;
    }

    /**
     * Returns dv both when no row exists and when the stored value is empty; the status column is
     * not checked.
     */
    public String GetPlanAttr(String pid, String k, String dv) {
        String v = sqllib.ExecSQLScalar("SELECT value FROM bible_planattrib WHERE pid=" + pid + " AND attrib='" + k + "'");
        return v.equals("") ? dv : v;
    }

    /**
     * Because of the unique (pid, attrib) index, REPLACE deletes any old row and inserts a fresh
     * one, so paid changes, createtime is set to now and status is reset to 1.
     */
    public void SetPlanAttr(String pid, String key, String v) {
        String item = "INSERT OR REPLACE INTO bible_planattrib (pid, attrib, value, createtime, status)";
        item += " VALUES (%s,'%s','%s',datetime('now','localtime'),1)";
        item = String.format(item, pid, key, v);
        sqllib.ExecSQL(item);
    }

    // 清除重複讀經進度
    public void RemoveDuplicateSchedule() {
        // Finds (pid, serial) pairs among steps not yet started (done=0) that occur more than
        // once. Each row is split on commas, and SELECT * puts psid, pid and serial first, so
        // ss[1] and ss[2] are pid and serial even if later columns hold commas.
        String item = "SELECT *,COUNT(*) FROM bible_planschedule WHERE done=0 GROUP BY pid,serial HAVING COUNT(*)>1";
        ArrayList<String> lls = sqllib.ExecSQLRSString(item);
        for (String s : lls) {
            String[] ss = s.split(",");
            item = "SELECT psid FROM bible_planschedule WHERE pid=" + ss[1] + " AND serial=" + ss[2] + " AND done=0";
            ArrayList<String> psids = sqllib.ExecSQLRSString(item);
            // Keeps the first psid the query returns and deletes the other steps together with
            // their chapter rows.
            psids.remove(0);
            String joined = TextUtils.join(",", psids);
            item = "DELETE FROM bible_planschedule WHERE psid in (" + joined + ")";
            sqllib.ExecSQL(item);
            item = "DELETE FROM bible_planschedule_bls WHERE psid in (" + joined + ")";
            sqllib.ExecSQL(item);
        }
        // Finally removes chapter rows whose step no longer exists, including ones left by earlier
        // deletes.
        item = "DELETE FROM bible_planschedule_bls WHERE NOT psid IN (SELECT psid FROM bible_planschedule)";
        sqllib.ExecSQLRSString(item);
    }

    /**
     * Returns the whole step row joined by commas, or "" when psid is unknown.
     */
    public String getBPSString(String PSID) {
        ArrayList<String[]> lss = sqllib.ExecSQLRS("SELECT * FROM bible_planschedule WHERE psid=" + PSID);
        if (lss.size() == 0) return "";
        return TextUtils.join(",", lss.get(0));
    }

    /**
     * Returns one verse from every bible import with status > 0, in position order. Each row also
     * carries the import's position, title, filekey and langcode.
     */
    public ArrayList<String[]> GetParallelVerses(String bname, String chap, String bverse) {
        String item = "SELECT vsid,bid,book,chapter,verse,linemark,context,position,title,filekey,langcode FROM bible_context,import_list WHERE";
        item += " book='" + bname + "'";
        item += " AND chapter=" + chap + " AND verse=" + bverse;
        item += " AND linemark=''";
        item += " AND bible_context.bid =import_list.imid AND filetype='BC' AND status>0 ORDER BY position";
        return sqllib.ExecSQLRS(item);
    }

    /**
     * For content rows whose import_list row is gone, calls the matching Delete method for each
     * owner id. That also runs a DELETE on import_list which matches nothing.
     */
    public void CheckUnlinkedData() {
        String item = "SELECT DISTINCT bid FROM bible_context WHERE NOT bid IN (SELECT imid FROM import_list)";
        for (String[] s : sqllib.ExecSQLRS(item))
            DeleteBible(s[0]);
        item = "SELECT DISTINCT imid FROM bible_note WHERE NOT imid IN (SELECT imid FROM import_list)";
        for (String[] s : sqllib.ExecSQLRS(item))
            DeleteBibleNote(s[0]);
        item = "SELECT DISTINCT imid FROM bible_data WHERE NOT imid IN (SELECT imid FROM import_list)";
        for (String[] s : sqllib.ExecSQLRS(item))
            DeleteBibleData(s[0]);
        item = "SELECT DISTINCT imid FROM bible_strongnumber WHERE NOT imid IN (SELECT imid FROM import_list)";
        for (String[] s : sqllib.ExecSQLRS(item))
            DeleteBibleSN(s[0]);
    }

    /**
     * String.matches needs the whole code to match one alternative, so "ROM" gives 7 while "ROMX"
     * or lowercase "rom" give -1. Because no code is in two groups, HashMap iteration order does
     * not change the result.
     */
    public int getBookGroupNo(String book) {
        for (Map.Entry<Integer, String> entry : bookGroup.entrySet()) {
            if (book.matches(entry.getValue()))
                return entry.getKey();
        }
        return -1;
    }
    
    /**
     * mkdirs also creates missing parent folders; its result is not checked.
     */
    private void makePath(String path) {
        final File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
    }
    
}
