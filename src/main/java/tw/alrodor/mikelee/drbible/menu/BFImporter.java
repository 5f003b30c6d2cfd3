/*
 * Downloads data files over HTTP into the app's private files and imports pipe-separated text
 * files into SQLite tables through Global.sqllib. Each stage is reported to an optional
 * OnImportingNotify listener. DownloadFile and ImportFile each run their work as an
 * MLLoadingDialog task: the task body sends PreExecute, Progress, Error or PostExecute through
 * Notify, and the dialog's finish callback sends Finish. ImportFile picks a reader by
 * importFileType. BC files, gzip-wrapped or not, fill import_list, bible_book_name and
 * bible_context, while BN, SN and BD files go through _ImportFile. The imid field is shared: the
 * readers overwrite it with the import_list row they insert, and the one-argument ImportFile
 * reuses it.
 */
package tw.alrodor.mikelee.drbible.menu;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import tw.alrodor.mikelee.common.MLLoadingDialog;
import tw.alrodor.mikelee.common.MLSQLLib;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;

public class BFImporter {

    /**
     * Status values for the second Notify argument, alongside the public Error and Finish below.
     */
    private static final int PreExecute = 1;
    private static final int PostExecute = 10;
    private static final int Progress = 5;

    public static final int Error = -1;
    /**
     * Action codes for the first Notify argument; the methods here send only CommandDownload and
     * CommandImport.
     */
    public static final int CommandDownload = 1;
    public static final int CommandUnzip = 2;
    public static final int CommandImport = 3;
    public static final int Finish = 20;

    public boolean useProgressDialog = true;  // 是否使用進度對話盒
    public boolean useNotification = false;   // 是否使用通知訊息
    private Activity act = null;
    private MLSQLLib sqllib;
    private MLBible bb;

    /**
     * Target import_list row id. At -1 or 0 the readers insert a new row and store its id here.
     * When positive, BN, SN and BD imports update that row, and a BC import writes into it unless
     * it equals the bible already stored for the file's key and language.
     */
    public int imid = -1;
    public String title = "";

    /**
     * Reset to null when each download starts and set only after it succeeds; both the download
     * and the import Finish notifications carry it.
     */
    private String dlFilename;

    public void setOnImportingNotify(OnImportingNotify onImportingNotify) {
        this.onImportingNotify = onImportingNotify;
    }

    private OnImportingNotify onImportingNotify;

    /**
     * action is a Command constant, and status is one of the status values. progress holds KiB, a
     * result code or 0, and msg holds a filename, an error message or "".
     */
    public interface OnImportingNotify {
        void notify(int action, int status, int progress, String msg);
    }

    /**
     * Without a registered listener, notifications are dropped.
     */
    private void Notify(int action, int status, int progress, String msg){
        if(onImportingNotify!=null){
            onImportingNotify.notify(action, status, progress, msg);
        }
    }
    //constructor
    public BFImporter(Activity act) {
        // Takes the shared database helpers from Global when the object is built, so Global must
        // be set up before any BFImporter is created.
        this.act = act;
        sqllib = Global.sqllib;
        bb = Global.bb;
    }


    /**
     * A null bcfile only shows a toast and sends no notification. Otherwise the Finish
     * notification carries the dialog's result and dlFilename, which is null after a failed
     * download.
     */
    public void DownloadFile(final String title, final String bcfile) {
        if (bcfile == null) {
            Global.ShowToast(act, act.getString(R.string.msg_filedataerror));
        } else {
            final MLLoadingDialog dialog = new MLLoadingDialog(act, title, act.getString(R.string.msg_downloadingfile), useProgressDialog, useNotification);
            MLLoadingDialog.Task task = taskDownload(dialog, bcfile);
            dialog.setOnLoadingFinish(new MLLoadingDialog.OnLoadingFinish() {
                @Override
                public void loadFinish(Integer result) {
                    dialog.dismiss();
                    Notify(CommandDownload, Finish, result, dlFilename);
                }
            });
            dialog.execute(task);
        }
    }


    private MLLoadingDialog.Task taskDownload(final MLLoadingDialog dialog, final String bcfile) {
        return new MLLoadingDialog.Task() {
            @Override
            public void doTask() throws Exception {
                int lastSlash = bcfile.lastIndexOf("/");
                String ts = bcfile.substring(lastSlash + 1).split("\\&")[0];
                String filename = null;
                // Cleared first so that a failed download leaves no name from an earlier run.
                dlFilename = null;

                try {
                    String urlstr = bcfile;
                    // A value not starting with "http" is treated as a path on the web service;
                    // "abc.bc" becomes the configured service URL plus "/fdl/abc.bc".
                    if (!bcfile.startsWith("http")) {
                        urlstr = act.getString(R.string.bible_webservice_url) + "/fdl/" + bcfile;
                    }

                    URL url = new URL(urlstr);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();

                    // 取得原始資料大小
                    c.setRequestProperty("Accept-Encoding", "identity");
                    c.connect();

                    // 依據content-disposition取得zip檔名稱
                    String filelink = c.getHeaderField("Content-Disposition");
                    // A header such as attachment; filename="kjv.zip" is split at '=' and stripped
                    // of quotes, giving kjv.zip. Without one, the path of the URL the connection
                    // ended on is used, and only its last segment is kept.
                    if (filelink != null && filelink.contains("=")) {
                        filelink = filelink.split("=")[1].replace("\"", "");
                    } else {
                        filelink = c.getURL().getFile();
                    }
                    filename = filelink.substring(filelink.lastIndexOf('/') + 1);

                    int filesize  = c.getContentLength();
                    // The dialog counts in KiB. A 2,500,000-byte body gives a max of 2441, and an
                    // unknown length (-1) falls back to 100000.
                    dialog.setMax(filesize>0?filesize/1024:100000);
                    dialog.setProgress(0);

                    Notify(CommandDownload, PreExecute, filesize/1024, "");

                    // The body is read through a new url.openStream() call, not through the
                    // connection c opened above.
                    InputStream is = new BufferedInputStream(url.openStream());
                    // The file is saved in the app's private files directory under the server's
                    // name, replacing any file with that name.
                    OutputStream os = act.openFileOutput(filename, Context.MODE_PRIVATE);

                    byte[] buf = new byte[4096];
                    int len = 0;
                    long total = 0;
                    while ((len = is.read(buf)) != -1) {
                        total += len;
                        dialog.setProgress((int)(total/1024));
                        Notify(CommandDownload, Progress, (int)(total/1024), "");
                        os.write(buf, 0, len);
                    }

                    // 寫完檔案
                    os.flush();
                    os.close();
                    is.close();

                    // An empty body is reported as an Error and sent as a report, but execution
                    // then goes on to set dlFilename and send PostExecute.
                    if(total==0){
                        String msg = "Empty download:" + bcfile;
                        Notify(CommandDownload, Error, 1, msg);
                        Global.ShowToast(act, act.getString(R.string.msg_download_file_error));
                        Global.UserActionAsync("report", msg, null);
                    }
                } catch (Exception e) {
                    // Any failure dismisses the dialog, sends Error with the exception message and
                    // returns before dlFilename is set.
                    dialog.dismiss();
                    Notify(CommandDownload, Error, 1, e.getMessage());
                    Global.ShowToast(act, act.getString(R.string.msg_download_file_error));
                    return;
                }
                //固定消息PostExecute
                dlFilename = filename;
                Notify(CommandDownload, PostExecute, 0, filename);
            }

            @Override
            public Integer progress() {
                return 0;
            }

            @Override
            public String getTaskName() {
                return "";
            }
        };
    }

    /**
     * 讀取檔案type
     *
     * @param type     檔案類型 bc,bn,sn,bd
     * @param filename 檔名
     * @return 回傳檔案類型編號 -1:型別錯誤 0:bc 1:gz 2:zip 3:bn 4:sn 5:bd
     */
    private int importFileType(String type, String filename) {

        // With no type, only the suffix decides, so "kjv.bn.txt" gives 3 and "kjv.txt" gives -1;
        // with type "bn", "kjv.txt" gives 3. Code 2 (zip) has no case in ImportFile's switch, so
        // such a file imports nothing and reports 0.
        if (type.length() == 0) {
            //由檔案格式來決定
            if (filename.endsWith(".bc")) return 0;
            if (filename.endsWith(".gz")) return 1;
            if (filename.endsWith(".zip")) return 2;
            if (filename.endsWith(".bn.txt")) return 3;
            if (filename.endsWith(".sn.txt")) return 4;
            if (filename.endsWith(".bd.txt")) return 5;

            return -1;
        } else {
            //由type來判別
            if (type.equals("bc")) {
                if (filename.endsWith(".txt") || filename.endsWith(".bc")) return 0;
                if (filename.endsWith(".gz") || filename.endsWith(".tgz")) return 1;
                if (filename.endsWith(".zip")) return 2;
            }
            if (type.equals("bn") && (filename.endsWith(".txt") || filename.endsWith(".bn"))) {
                return 3;
            }
            if (type.equals("sn") && (filename.endsWith(".txt") || filename.endsWith(".sn"))) {
                return 4;
            }
            if (type.equals("bd") && (filename.endsWith(".txt") || filename.endsWith(".bd"))) {
                return 5;
            }
        }
        return -1;
    }


    /**
     * （用於更新，只給imid）ImportFile
     *
     * @param fileKey 更新檔案的檔名
     */
    public void ImportFile(String fileKey) {
        // A stored imid of -1 is passed as "-1", which is parsed back to -1, so a new import_list
        // row is created.
        ImportFile(this.imid + "", this.title, fileKey);
    }


    /**
     * ImportFile
     *
     * @param inputMID     指定圣经ID
     * @param pDlgtitle    显示标题
     * @param inputFileKey 指定檔名
     */
    public void ImportFile(String inputMID, String pDlgtitle, String inputFileKey) {
        // Looks in getFilesDir(), where DownloadFile saves, and passes an empty type so the file
        // suffix picks the format.
        String filename = act.getFilesDir().getPath() + "/" + inputFileKey;
        ImportFile(inputMID, pDlgtitle, "", filename);
    }

    /**
     * 匯入檔案
     *
     * @param inputMID  指定圣经ID
     * @param pDlgtitle 显示标题
     * @param type      檔案類型：bc,bn,sn,bd
     * @param filename  檔名
     */
    public void ImportFile(String inputMID, String pDlgtitle, final String type, final String filename) {
        // An empty id becomes -1. A non-numeric id makes Integer.parseInt throw here, before any
        // dialog is shown.
        imid = inputMID.length() > 0 ? Integer.parseInt(inputMID) : -1;

        final MLLoadingDialog dialog = new MLLoadingDialog(act, pDlgtitle, act.getString(R.string.msg_importingfile), useProgressDialog, useNotification);
        MLLoadingDialog.Task task = new MLLoadingDialog.Task() {
            @Override
            public void doTask() throws Exception {
                int retv = 0;
                try {
                    // Types -1 and 2 match no case and leave retv at 0; an exception from a reader
                    // gives -10.
                    int ft = importFileType(type, filename);

                    switch (ft) {
                        case 0:
                            retv = ImportBCFile(dialog, filename);
                            break;
                        case 1:
                            retv = ImportGZFile(dialog, filename);
                            break;
                        case 3:
                            retv = ImportBNFile(dialog, filename);
                            break;
                        case 4:
                            retv = ImportSNFile(dialog, filename);
                            break;
                        case 5:
                            retv = ImportBDFile(dialog, filename);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    retv = -10;
                }

                //固定訊息PostExecute
                Notify(CommandImport, PostExecute, retv, filename);
            }

            @Override
            public Integer progress() {
                return 0;
            }

            @Override
            public String getTaskName() {
                return "";
            }

        };

        dialog.setOnLoadingFinish(new MLLoadingDialog.OnLoadingFinish() {
            @Override
            public void loadFinish(Integer result) {
                dialog.dismiss();
                //LoadFinished
                Notify(CommandImport, Finish, result, dlFilename);
            }
        });
        dialog.execute(task);
    }

    private int ImportGZFile(MLLoadingDialog dialog, String filename) {
        // 取得unzip後的檔案
        InputStream is = null;
        String filepath = null;
        try {
            is = new GZIPInputStream(new FileInputStream(filename));
            filepath = File.createTempFile("gzFile", null, act.getCacheDir()).getPath();

            RandomAccessFile ra = null;
            int filesize = 0;
            ra = new RandomAccessFile(filename, "r");
            // The gzip format stores the uncompressed size, modulo 2^32, little-endian in the last
            // four bytes. For example, bytes 00 10 00 00 give b3 = 0x10, so filesize = 4096 and
            // max = 4 KiB.
            ra.seek(ra.length() - 4);
            int b4 = ra.read();
            int b3 = ra.read();
            int b2 = ra.read();
            int b1 = ra.read();
            filesize = (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
            ra.close();

            dialog.setMax(filesize / 1024);

            FileOutputStream fos = new FileOutputStream(filepath);
            byte[] buf2 = new byte[512];
            // Reads up to 512 bytes of decompressed data and discards them; the temp file and the
            // progress count start after those bytes.
            is.read(buf2);
            byte[] buf = new byte[1024];
            int len = 0;
            long total = 0;
            while ((len = is.read(buf)) != -1) {
                total += len;
                dialog.setProgress((int) (total / 1024));
                fos.write(buf, 0, len);
            }

            fos.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }

        // 讀gz_file
        int retv = ImportBCFile(dialog, filepath);

        // 刪除gz_file
        File del = new File(filepath);
        del.delete();

        // Passes on the BC import's result, 1 on success and -1 on a failure
        return retv;
    }

    /**
     * Reads a BC text file in sections. "*Bible" has filekey|title|lang[|serial], "*Chapter" has
     * book|fname|sname|chap, and "*Context" has book|chapter|verse[|linemark[|context]]. Lines
     * before the first header (mode -1), '#' lines and blank lines are skipped. Returns 1 on
     * success and -1 on any exception.
     */
    private int ImportBCFile(MLLoadingDialog dialog, String filename) {
        ArrayList<String> sqlary = new ArrayList<>();
        BufferedReader brFile = null;

        try {
            File file = new File(filename);
            // Progress is in KiB of file size. It advances by utf8length of each line, which
            // leaves out line terminators, so the count falls slightly below max.
            int max = (int) (file.length() / 1024);
            dialog.setMax(max);

            brFile = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line;
            // Chapter rows get bkid values 1, 2, 3, … in the order they appear in the file.
            int defbkid = 1;
            int existingBid = -1;
            String serialVersion = "";
            long processedBytes = 0;

            int mode = -1;
            while ((line = brFile.readLine()) != null) {
                if (line.trim().length() == 0) {
                    continue;
                }

                processedBytes += utf8length(line);
                int progress = (int) (processedBytes / 1024);
                // The dialog is updated only when the KiB count is a multiple of 10, such as 10 or
                // 20, to limit UI calls.
                if (progress % 10 == 0) {
                    dialog.setProgress(progress);
                }

                // 忽略空白段落
                if (line.length() == 0) {
                    continue;
                }

                // 忽略注釋
                char c = line.charAt(0);
                if (c == '#') {
                    continue;
                }
                // Any other '*' line is skipped and keeps the current mode.
                if (c == '*') {
                    if (line.startsWith("*Bible")) {
                        mode = 0;
                    }
                    if (line.startsWith("*Chapter")) {
                        mode = 1;
                    }
                    if (line.startsWith("*Context")) {
                        mode = 2;
                    }
                    continue;
                }

                //處理require的資料
                String[] ary = line.split("\\|");
                switch (mode) {
                    case 0: // "*Bible"
                        String filekey = ary[0];
                        String bookname = ary[1].replace("'", "''");
                        String lang = ary[2];
                        serialVersion = ary.length > 3 ? ary[3].replace("'", "''") : "";

                        //判斷是什麼模式
                        existingBid = bb.GetBibleID(filekey, lang);
                        if (imid <= 0 || imid == existingBid) {
                            // A new row goes last (position = row count + 1) with status 0 until
                            // the whole file is in.
                            int maxpos = sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM import_list");
                            String sql = "INSERT INTO import_list (" +
                                    "filekey, title, filetype, langcode, serialversion, status, position" +
                                    ") VALUES (" +
                                    "'" + filekey.replace("'", "''") + "'" +
                                    ",'" + bookname + "'" +
                                    ",'BC'" +
                                    ",'" + lang.replace("'", "''") + "'" +
                                    ",'" + serialVersion + "'" +
                                    ",0" +
                                    "," + (maxpos + 1) +
                                    ")";

                            // From here on, chapter and verse rows are written under the new row
                            // id.
                            imid = sqllib.ExecSQLGetLastID(sql);
                        }
                        break;
                    case 1: // "*Chapter"
                        // All four fields are required; a shorter line throws
                        // ArrayIndexOutOfBoundsException and the import returns -1.
                        String sql = "INSERT INTO bible_book_name (" +
                                "bid, bkid, book, fname, sname, chap" +
                                ") VALUES (" +
                                imid + "," + defbkid +
                                ",'" + ary[0].replace("'", "''") + "'" +
                                ",'" + ary[1].replace("'", "''") + "'" +
                                ",'" + ary[2].replace("'", "''") + "'" +
                                ",'" + ary[3].replace("'", "''") + "'" +
                                ")";
                        sqlary.add(sql);
                        defbkid++;
                        break;
                    case 2: // "*Context"
                        // Verse rows need at least book, chapter and verse.
                        if (ary.length < 3) throw new Exception("Data error.");
                        String parah = ary.length > 3 ? ary[3].trim().replace("'", "''") : "";
                        String context = ary.length > 4 ? ary[4].trim().replace("'", "''") : "";

                        sql = "INSERT INTO bible_context (" +
                                "bid, book, chapter, verse, linemark, context" +
                                ") VALUES (" +
                                imid +
                                ",'" + ary[0].replace("'", "''") + "'" +
                                ",'" + ary[1].replace("'", "''") + "'" +
                                ",'" + ary[2].replace("'", "''") + "'" +
                                ",'" + parah + "'" +
                                ",'" + context + "'" +
                                ")";
                        sqlary.add(sql);

                        // Sends the batch once it passes 5000 statements, so a large file is not
                        // held in memory as one list.
                        if (sqlary.size() > 5000) {
                            sqllib.ExecSQLTrans(sqlary, 100, null);
                            sqlary.clear();
                        }
                        break;

                } //end switch
            } //end while

            // 執行剩下的SQL
            if (sqlary.size() > 0) {
                sqllib.ExecSQLTrans(sqlary, 100, null);
            }

            // Ensures the bar ends full, since the sampled updates above can stop short.
            dialog.setProgress(max);
            brFile.close();

            // 更新紀錄
            String sql = "";
            // existingBid>0 means the bible already existed. The new row takes over the old row's position
            // and status, and the old bible is deleted. A fresh import gets status 1 only here,
            // after all content is stored.
            if (existingBid > 0) {
                Map<String, String> data = bb.GetImportListRow(existingBid);
                String position = data.get("position");
                String status = data.get("status");
                bb.DeleteBible(existingBid);
                sql = "UPDATE import_list SET updatecount=updatecount+1,lastupdate=date('now')" +
                        ",status=" + status +
                        ",position=" + position;
            } else {
                sql = "UPDATE import_list SET updatecount=updatecount+1,lastupdate=date('now')" +
                        ",status=1";
            }
            if (serialVersion.length() > 0) {
                sql += ",serialversion='" + serialVersion + "'";
            }
            // The WHERE clause targets imid, which is the new row when one was inserted above.
            sqllib.ExecSQL(sql + " WHERE imid=" + imid);

            // 刪除已經匯入的資料
            if (existingBid > 0) {
                bb.DeleteBible(existingBid);
            }

            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            // No rows are deleted on failure here, so statements sent in earlier batches and the
            // import_list row are left as they are.
            closeReader(brFile);
            return -1;
        }

        return 1;
    }

    private int ImportBNFile(MLLoadingDialog dialog, String filename) {
        // fieldCount 2 maps each content line to bls and content.
        return _ImportFile(dialog, filename, "*BibleNote", "BN", "bible_note", "INSERT INTO bible_note (imid, bls, content) VALUES (%s)", 2);
    }

    private int ImportSNFile(MLLoadingDialog dialog, String filename) {
        return _ImportFile(dialog, filename, "*BibleSN", "SN", "bible_strongnumber", "INSERT INTO bible_strongnumber (imid, sn, content) VALUES (%s)", 2);
    }

    private int ImportBDFile(MLLoadingDialog dialog, String filename) {
        // fieldCount 5 maps each content line to title, bls, bdtype, refurl and para.
        return _ImportFile(dialog, filename, "*BibleData", "BD", "bible_data", "INSERT INTO bible_data (imid, title, bls, bdtype, refurl, para) VALUES (%s)", 5);
    }

    /**
     * mstr is the header marker for this format, tablename is the content table, insertsql takes
     * the joined values through %s, and fieldCount caps the content fields per line, with 0 meaning no
     * cap.
     */
    private int _ImportFile(MLLoadingDialog dialog, String filename, String mstr, String filetype, String tablename, String insertsql, int fieldCount) {
        // Shared reader for the BN, SN and BD formats: a header line selects the row, "*Property"
        // lines set extras, and "*Content" lines become inserts. It returns 1 on success and -1 on
        // any exception.
        ArrayList<String> sqlary = new ArrayList<String>();
        BufferedReader brFile = null;

        try {
            File file = new File(filename);
            int max = (int) (file.length() / 1024);
            dialog.setMax(max);

            brFile = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line;
            long processedBytes = 0;
            String filekey = "";
            String serialVersion = "";

            int mode = -1;
            while ((line = brFile.readLine()) != null) {
                if (line.trim().length() == 0) {
                    continue;
                }

                processedBytes += utf8length(line);
                int progress = (int) (processedBytes / 1024);
                if (progress % 10 == 0) {
                    dialog.setProgress(progress);
                }

                // 忽略空白段落
                if (line.length() == 0) {
                    continue;
                }

                // 忽略注釋
                char c = line.charAt(0);
                if (c == '#') {
                    continue;
                }
                if (c == '*') {
                    if (line.startsWith(mstr)) {
                        mode = 0;
                    }
                    if (line.startsWith("*Property")) {
                        mode = 1;
                    }
                    if (line.startsWith("*Content")) {
                        mode = 2;
                    }
                    continue;
                }

                //處理require的資料
                String[] ary = line.split("\\|");
                // Lines with fewer than two fields are ignored in every section.
                if (ary.length < 2) {
                    continue;
                }

                switch (mode) {
                    case 0: // "*Bible"
                        filekey = ary[0].replace("'", "''");
                        String bookname = ary[1].replace("'", "''");
                        // The header needs at least three fields; with only two, ary[2] throws and
                        // the import returns -1.
                        String lang = ary[2].replace("'", "''");
                        serialVersion = ary.length > 3 ? ary[3].replace("'", "''") : "";

                        //判斷是什麼模式
                        if (imid > 0) {
                            String sql = "UPDATE import_list SET title='" + bookname + "',serialversion='" + serialVersion + "'";
                            sql += ",updatecount=updatecount+1,lastupdate=date('now'),status=0";
                            sql += ",filetype='" + filetype + "',filekey='" + filekey + "',langcode='" + lang + "'";
                            sql += " WHERE imid=" + imid;
                            sqllib.ExecSQL(sql);

                            sql = "DELETE FROM " + tablename + " WHERE imid=" + imid;
                            sqllib.ExecSQL(sql);
                        } else {
                            int maxpos = sqllib.ExecSQLScalarInt("SELECT COUNT(*) FROM import_list");
                            String sql = "INSERT INTO import_list (" +
                                    "filekey, title, filetype, langcode, serialversion, position" +
                                    ") VALUES (" +
                                    "'" + filekey + "'" +
                                    ",'" + bookname + "'" +
                                    ",'" + filetype + "'" +
                                    ",'" + lang + "'" +
                                    ",'" + serialVersion + "'" +
                                    "," + (maxpos + 1) +
                                    ")";

                            imid = sqllib.ExecSQLGetLastID(sql);
                        }

                        // Drops any content statements queued but not yet sent before this header.
                        sqlary.clear();
                        break;
                    case 1: // "*Property"
                        if (imid > 0) {
                            // Only the ICON property is stored, and only once a row id is known;
                            // other keys are ignored.
                            switch (ary[0]) {
                                case "ICON":
                                    String sql = "UPDATE import_list SET iconbase64='" + ary[1].replace("'", "''") + "' WHERE imid=" + imid;
                                    sqllib.ExecSQL(sql);
                                    break;
                            }
                        }
                        break;
                    case 2: // "*Content"
                        // Builds the VALUES list starting with imid. With imid 5 and fieldCount 2,
                        // "Gen 1:1|text" becomes 5, 'Gen 1:1', 'text' before it is put into
                        // insertsql.
                        String sql = "" + imid;
                        int fields = 0;
                        for (String value : ary) {
                            sql += ", '" + value.trim().replace("'", "''") + "'";
                            fields++;
                            if (fieldCount > 0 && fields >= fieldCount) {
                                break;
                            }
                        }

                        //如果指定欄位數，但輸入資料不足，則補空白
                        if (fieldCount > 0) {
                            // Pads short lines with empty strings up to fieldCount fields. For
                            // bible_data (fieldCount 5), "a|b" becomes imid,'a','b','','','', giving
                            // six values for six columns. For fieldCount 2, "x|y|z" is cut to
                            // imid,'x','y' by the loop above.
                            for (int x = ary.length; x < fieldCount; x++) {
                                sql += ",''";
                            }
                        }

                        sql = String.format(insertsql, sql);
                        sqlary.add(sql);

                        // Sends the batch once more than 300 statements are queued.
                        if (sqlary.size() > 300) {
                            sqllib.ExecSQLTrans(sqlary, 100, null);
                            sqlary.clear();
                        }
                        break;
                } //end switch
            } //end while

            // 執行剩下的SQL
            if (sqlary.size() > 0) {
                sqllib.ExecSQLTrans(sqlary, 100, null);
            }

            dialog.setProgress(max);
            brFile.close();

            // 更新紀錄
            if (filekey.length() == 0) {
                if (imid > 0) {
                    sqllib.ExecSQL("DELETE FROM import_list WHERE imid=" + imid);
                }
                sqllib.ExecSQL("DELETE FROM " + tablename + " WHERE imid=" + imid);
            } else {
                // Marks the import complete and gives it the next color from Global.
                String sql = "UPDATE import_list SET status=1,color='" + Global.GetNextBNColor() + "'";
                if (serialVersion.length() > 0) {
                    sql += ",serialversion='" + serialVersion + "'";
                }
                sqllib.ExecSQL(sql + " WHERE imid=" + imid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeReader(brFile);
            return -1;
        }
        // The dialog is dismissed here only on success; on failure, ImportFile's finish callback
        // dismisses it.
        dialog.dismiss();
        return 1;
    }


    // Closes the reader of an import that failed; a reader not yet opened is null.
    private void closeReader(BufferedReader brFile) {
        try {
            if (brFile != null) brFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 計算字串以UTF-8編碼後的位元組數
    private int utf8length(CharSequence sequence) {
        // Counts UTF-8 bytes without encoding: "a中" gives 1 + 3 = 4. A surrogate pair counts 4,
        // and its low half is skipped.
        int count = 0;
        for (int i = 0, len = sequence.length(); i < len; i++) {
            char ch = sequence.charAt(i);
            if (ch <= 0x7F) {
                count++;
            } else if (ch <= 0x7FF) {
                count += 2;
            } else if (Character.isHighSurrogate(ch)) {
                count += 4;
                ++i;
            } else {
                count += 3;
            }
        }
        return count;
    }
}
