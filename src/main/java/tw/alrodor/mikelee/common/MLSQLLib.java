/*
 * Wraps Android SQLite files that live under a directory prefix, run by name, and turns query
 * results into strings, string arrays or maps. Each query method opens its own connection to
 * _dbPath + name, runs the statement and closes the connection in finally, so no connection
 * outlives a call. The public overloads without a name use _dbName, which setDBName sets and which
 * DBExist and CreateDB also set on success. Failures are logged and passed to SendException, which
 * hands them to the registered SQLExceptionHandler through a Handler; some paths also report
 * through Global.UserActionAsync.
 */
package tw.alrodor.mikelee.common;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import tw.alrodor.mikelee.drbible.Global;

public class MLSQLLib {
	/**
	 * Joined to the file name by plain concatenation, so it has to carry its own trailing
	 * separator.
	 */
	private String _dbPath;
	/**
	 * Target of every overload that takes no database name.
	 */
	private String _dbName;
	/**
	 * Only DeleteDB and CloseDB touch this field; every query works on its own local connection.
	 */
	private SQLiteDatabase db = null;

	/**
	 * Callback for exceptions caught inside this class, run on the Handler's thread.
	 */
	public interface SQLExceptionHandler {
		void OnException(Exception e);
	}

	private SQLExceptionHandler mSQLExceptionHandler;
	private Exception exceptionData;
	/**
	 * Created during construction, so it binds to the Looper of the thread that builds this
	 * object.
	 */
	private Handler mDataHandler = new Handler();
	/**
	 * Reads exceptionData when it runs, not when it is posted, so it reports whatever exception
	 * was stored last.
	 */
	private final Runnable mReturnData = new Runnable() {
		@Override
		public void run() {
			mSQLExceptionHandler.OnException(exceptionData);
		}
	};

	public void setOnSQLExceptionHandler(SQLExceptionHandler eventListener) {
		mSQLExceptionHandler = eventListener;
	}

	private void SendException(Exception e) {
		exceptionData = e;
		mDataHandler.post(mReturnData);
	}

	/**
	 * Sends one analytics event that joins the function, path, parameter, error text and the two
	 * storage-permission entries read from MLCommon.dicPerm.
	 */
	private void SendSQLException(String functionName, String param,
			Exception e) {
		String msg;
		msg = "Perm, R=";
		msg += MLCommon.dicPerm.get(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		msg += ", W=";
		msg += MLCommon.dicPerm.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Global.UserActionAsync("sql-exception",
				functionName + ":" + "(" + _dbPath + ")" + param + ",Err:"
						+ e.getMessage() + "," + msg);
	}

	/**
	 * A successful read-only open counts as existing and makes dbname the current database. A
	 * SQLiteException, such as a missing file, gives false and is only logged. Any other exception
	 * gives false and is also sent to the callback.
	 */
	public boolean DBExist(String dbname) {
		boolean rtn = true;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(
					_dbPath + dbname, null,
					SQLiteDatabase.OPEN_READONLY);
			this.setDBName(dbname);
		} catch (SQLiteException e) {
			rtn = false;
			Log.e("SQLLib", e.getMessage());
		} catch (Exception e) {
			rtn = false;
			SendException(e);
		} finally {
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}

	/**
	 * Creates the directory chain first, because openOrCreateDatabase does not create parent
	 * folders. Only SQLiteException is caught, and it is reported twice, to analytics and to the
	 * callback; other exceptions reach the caller.
	 */
	public boolean CreateDB(String dbname) {
		boolean rtn = false;
		SQLiteDatabase dbek = null;
		try {
			File dbFile;
			dbFile = new File(_dbPath);
			if (!dbFile.exists()) {
				dbFile.mkdirs();
			}

			dbek = SQLiteDatabase.openOrCreateDatabase(_dbPath
					+ dbname, null);
			rtn = true;
			this.setDBName(dbname);
		} catch (SQLiteException e) {
			Log.e("SQLLib", e.getMessage());
			SendSQLException("CreateDB", dbname, e);
			SendException(e);
		} finally {
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}

	public boolean DeleteDB() {
		return this.DeleteDB(_dbName);
	}

	/**
	 * db is only dropped here, not closed. Because DBExist runs first, deleting an existing file
	 * also makes dbname the current name: DeleteDB("a.db") leaves _dbName as "a.db".
	 */
	public boolean DeleteDB(String dbname) {
		boolean rtn = true;
		try {
			db = null;
			if (DBExist(dbname)) {
				SQLiteDatabase.deleteDatabase(new File(_dbPath + dbname));
			}
		} catch (Exception e) {
			rtn = false;
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		}
		return rtn;
	}

	public void CloseDB() {
		try {
			if (db != null) {
				db.close();
			}
			db = null;
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
		}
	}

	public boolean TableExist(String tblName) {
		return this.TableExist(this._dbName, tblName);
	}

	/**
	 * The table name is placed inside quotes in the SQL text. An empty scalar result becomes
	 * Integer.MIN_VALUE in ExecSQLScalarInt and so reads as false.
	 */
	private boolean TableExist(String dbname, String tblName) {
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='"
				+ tblName + "';";
		int tableCount = this.ExecSQLScalarInt(dbname, sql);
		if (tableCount > 0)
			return true;
		else
			return false;
	}

	/**
	 * SELECT * is used only for its result header; getColumnIndex gives -1 for an unknown name.
	 * Any failure, such as a missing table, leaves the result false.
	 */
	private boolean ColumnExist(String dbname, String tblName, String colName) {
		boolean rtn = false;
		Cursor cur = null;
		SQLiteDatabase dbek = null;
		try {

			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cur = dbek.rawQuery("SELECT * FROM " + tblName, null);
			rtn = (cur.getColumnIndex(colName) >= 0);
			cur.close();
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		} finally {
			if (cur != null) {
				if (!cur.isClosed()) {
					cur.close();
				}
			}
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}

	public boolean ColumnExist(String tblName, String fieldName) {
		return this.ColumnExist(this._dbName, tblName, fieldName);
	}

	public void ExecSQL(String sql) {
		this.ExecSQL(_dbName, sql);
	}

	/**
	 * Blank statements are skipped without opening the file. Errors go to both analytics and the
	 * callback.
	 */
	private void ExecSQL(String dbname, String sql) {
		if (sql.trim().length() == 0)
			return;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			dbek.execSQL(sql);
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			this.SendSQLException("ExecSQL", dbname, e);
			SendException(e);
		} finally {
			if (dbek != null) {
				dbek.close();
			}
		}
	}

	public int ExecSQLGetLastID(String sql) {
		return this.ExecSQLGetLastID(_dbName, sql);
	}

	/**
	 * last_insert_rowid is read on the same connection that ran the insert, because a new
	 * connection would not see that insert. Results: -1 on exception, -2 if no row comes back,
	 * otherwise the rowid narrowed to int.
	 */
	private int ExecSQLGetLastID(String dbname, String sql) {
		int rtn = -1;
		Cursor cur = null;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(
					_dbPath + dbname, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			dbek.execSQL(sql);
			cur = dbek.rawQuery("SELECT last_insert_rowid()", null);

			if (!cur.moveToFirst()) {
				rtn = -2;
			} else {
				rtn = cur.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		} finally {
			if (cur != null) {
				if (!cur.isClosed()) {
					cur.close();
				}
			}
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}
	
	/**
	 * getString gives null for a NULL cell, so those cells take the getInt path and come back as
	 * that number's text.
	 */
	private String getColumnData(Cursor cur, int i) {
		String tmp =cur.getString(i);
		if(tmp != null)
			return tmp;
		try {
			return "" + cur.getInt(i);
		} catch (    Exception e) {
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		
			CharArrayBuffer buffer = new CharArrayBuffer(100);
			cur.copyStringToBuffer(0, buffer);
			return new String(buffer.data, 0, buffer.sizeCopied);
		}
	}

	public ArrayList<String[]> ExecSQLRS(String sql) {
		return this.ExecSQLRS(_dbName, sql);
	}

	/**
	 * Gives one String[] per row, in column order. No rows and a failed query both give an empty
	 * list.
	 */
	private ArrayList<String[]> ExecSQLRS(String dbname, String sql) {
		ArrayList<String[]> rtn = new ArrayList<String[]>();
		Cursor cur = null;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cur = dbek.rawQuery(sql, null);

			if (cur.moveToFirst()) {
				do {
					String[] ary = new String[cur.getColumnCount()];
					for (int i = 0; i < cur.getColumnCount(); i++) {
						ary[i] = this.getColumnData(cur, i);
					}
					rtn.add(ary);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		} finally {
			if (cur != null) {
				if (!cur.isClosed()) {
					cur.close();
				}
			}
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}


	public ArrayList<String> ExecSQLRSString(String sql) {
		return this.ExecSQLRSStringdbName(_dbName, sql);
	}

	/**
	 * The literal "" passed here makes the callee choose a comma.
	 */
	private ArrayList<String> ExecSQLRSStringdbName(String dbname, String sql) {
		return this.ExecSQLRSString(dbname, sql, "");
	}

	public ArrayList<String> ExecSQLRSString(String sql, String delimite) {
		return this.ExecSQLRSString(_dbName, sql, delimite);
	}

	/**
	 * A delimiter is added only once rowText is non-empty, so an empty first column drops its
	 * separator: the values ("", "x") give "x", not ",x". Values are not escaped, so a value that
	 * contains the delimiter can't be split back out.
	 */
	public ArrayList<String> ExecSQLRSString(String dbname, String sql,
			String delimite) {
		ArrayList<String> rtn = new ArrayList<String>();
		if (delimite == "")
			delimite = ",";
		Cursor cur = null;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cur = dbek.rawQuery(sql, null);

			if (cur.moveToFirst()) {
				do {
					String rowText = "";
					for (int i = 0; i < cur.getColumnCount(); i++) {
						if (rowText.length() > 0)
							rowText += delimite;

						rowText += this.getColumnData(cur, i);
					}
					rtn.add(rowText);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		} finally {
			if (cur != null) {
				if (!cur.isClosed()) {
					cur.close();
				}
			}
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}


	public ArrayList<Map<String, String>> ExecSQLRSMap(String sql) {
		return this.ExecSQLRSMap(_dbName, sql);
	}

	/**
	 * Keys come from cursor column names, so when two columns share a name, as in a join that
	 * returns "id" twice, only the later value is kept. HashMap keeps no column order.
	 */
	private ArrayList<Map<String, String>> ExecSQLRSMap(String dbname,
			String sql) {
		ArrayList<Map<String, String>> rtn = new ArrayList<Map<String, String>>();
		Cursor cur = null;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cur = dbek.rawQuery(sql, null);

			if (cur.moveToFirst()) {
				do {
					Map<String, String> row = new HashMap<String, String>();
					for (int i = 0; i < cur.getColumnCount(); i++) {
						row.put(cur.getColumnName(i), this.getColumnData(cur, i));
					}
					rtn.add(row);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		} finally {
			if (cur != null) {
				if (!cur.isClosed()) {
					cur.close();
				}
			}
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}

	public String ExecSQLScalar(String SQL) {
		return this.ExecSQLScalar(_dbName, SQL);
	}

	/**
	 * Only the first column of the first row is read, copied through a CharArrayBuffer. No rows or
	 * an error gives "".
	 */
	private String ExecSQLScalar(String dbname, String SQL) {
		String rtn = "";
		Cursor cur = null;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cur = dbek.rawQuery(SQL, null);

			if (cur.moveToFirst()) {
				CharArrayBuffer buffer = new CharArrayBuffer(100);
				cur.copyStringToBuffer(0, buffer);
				rtn = new String(buffer.data, 0, buffer.sizeCopied);
			}
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			SendException(e);
		} finally {
			if (cur != null)
				cur.close();
			if (dbek != null) {
				dbek.close();
			}
		}
		return rtn;
	}

	public int ExecSQLScalarInt(String SQL) {
		return this.ExecSQLScalarInt(_dbName, SQL);
	}

	/**
	 * An empty result gives Integer.MIN_VALUE. Parsing is outside any try, so text such as "3.5"
	 * throws NumberFormatException to the caller.
	 */
	private int ExecSQLScalarInt(String dbname, String SQL) {
		int rtn = Integer.MIN_VALUE;
		String sql_rtn = this.ExecSQLScalar(dbname, SQL);
		if (sql_rtn.length() == 0)
			return rtn;
		rtn = Integer.parseInt(sql_rtn);
		return rtn;
	}

	/**
	 * count(*) always yields one row, so the unchecked moveToFirst still lands on data. The result
	 * is -1 on failure.
	 */
	private int TableRecCounts(String dbname, String tbl_name) {
		int i_counts = -1;
		String sql_totalcounts = "select count(*) as xcount from " + tbl_name;
		Cursor cur_totalcounts = null;
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			cur_totalcounts = dbek.rawQuery(sql_totalcounts, null);
			cur_totalcounts.moveToFirst();
			i_counts = (int) cur_totalcounts.getLong(0);
		} catch (Exception e) {
			Log.e("SQLite", e.getMessage());
			e.printStackTrace();
			SendException(e);
		} finally {
			if (cur_totalcounts != null) {
				if (!cur_totalcounts.isClosed()) {
					cur_totalcounts.close();
				}
			}
			if (dbek != null) {
				dbek.close();
			}
		}
		return i_counts;
	}

	/**
	 * Begins a transaction on db and executes each statement of sqls in it.
	 * The transaction is marked successful only when every statement ran, and is not ended here.
	 * 
	 * @param db
	 *            Write transaction database
	 * @param sqls
	 *            SQL statement list
	 * @param onExecSQLTransBackMessage
	 *            message "what" value sent to myHandler
	 * @param myHandler
	 *            progress receiver, may be null
	 */
	public void ExecSQLTrans(SQLiteDatabase db, ArrayList<String> sqls,
			int onExecSQLTransBackMessage, Handler myHandler) {
		Log.i("SQLLib", "Begin Trans");
		try {
			db.beginTransaction();
			if (myHandler != null) {
				// Progress messages put a stage in arg1, 1 for begin and 2 for each statement, and
				// a phase in arg2.
				myHandler.sendMessage(myHandler.obtainMessage(
						onExecSQLTransBackMessage, 1, 1, "Begin Trans"));
			}
			for (int i = 0; i < sqls.size(); i++) {
				String sql = sqls.get(i);
				db.execSQL(sql);
				if (myHandler != null) {
					myHandler.sendMessage(myHandler.obtainMessage(
							onExecSQLTransBackMessage, 2, 1, sql));
				}
			}
			// Reached only after every statement has run. The first failure skips the rest, so
			// endTransaction in the caller rolls back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			if (myHandler != null) {
				// Stage 3 carries the error text to the progress receiver.
				myHandler.sendMessage(myHandler.obtainMessage(
						onExecSQLTransBackMessage, 3, 1, e.getMessage()));
			}
			SendException(e);
		}
	}

	public void ExecSQLTrans(String dbname, ArrayList<String> sqls,
			int onExecSQLTransBackMessage, Handler myHandler) {
		SQLiteDatabase dbek = null;
		try {
			dbek = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			this.ExecSQLTrans(dbek, sqls, onExecSQLTransBackMessage, myHandler);
			// Needed because the inner overload never ends the transaction; this commits only if
			// the inner call marked it successful.
			dbek.endTransaction();
		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			if (myHandler != null) {
				myHandler.sendMessage(myHandler.obtainMessage(
						onExecSQLTransBackMessage, 3, 1, e.getMessage()));
			}
			SendException(e);
		} finally {
			// Runs on success and on failure alike, so the receiver always gets arg1=1, arg2=2 to
			// close its progress.
			Log.i("SQLLib", "End Trans");
			if (myHandler != null) {
				myHandler.sendMessage(myHandler.obtainMessage(
						onExecSQLTransBackMessage, 1, 2, "End Trans"));
			}
			if (dbek != null) {
				dbek.close();
			}
		}
	}

	public void ExecSQLTrans(String dbname, String[] sqls,
			int onExecSQLTransBackMessage, Handler myHandler) {
		// Wraps the array in a new ArrayList so the list-based overload can run it.
		ArrayList<String> tmparr = new ArrayList<String>(Arrays.asList(sqls));
		this.ExecSQLTrans(dbname, tmparr, onExecSQLTransBackMessage, myHandler);
	}

	public void ExecSQLTrans(ArrayList<String> sqls,
			int onExecSQLTransBackMessage, Handler myHandler) {
		this.ExecSQLTrans(_dbName, sqls, onExecSQLTransBackMessage, myHandler);
	}

	public void ExecSQLTrans(ArrayList<String> sqls) {
		this.ExecSQLTrans(_dbName, sqls, 0, null);
	}

	/**
	 * The path comes from the opened connection, but the size is read from
	 * context.getDatabasePath(dbname), the app's default database folder. For example, 2,621,440
	 * bytes / 1024 / 1024 = 2.5, shown as "2.50 MB". A file that does not exist there shows "0.00
	 * MB".
	 */
	public String GetDBInfo(String dbname, Context context) {
		String info = "";
		String sizeFormat = "##0.00";
		SQLiteDatabase db = null;
		try {

			db = SQLiteDatabase.openDatabase(_dbPath
					+ dbname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			info += "Path:" + db.getPath();
			File dbFile = context.getDatabasePath(dbname);
			info += "\r\nSize:"
					+ new DecimalFormat(sizeFormat).format((float) dbFile.length() / 1024
							/ 1024) + " MB";

		} catch (Exception e) {
			Log.e("SQLLib", e.getMessage());
			this.SendException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return info;
	}

	/**
	 * Must be set before any other call, since every open joins it to a name.
	 */
	public void setDBPath(String dbpath) {
		_dbPath = dbpath;
	}

	public void setDBName(String dbname) {
		_dbName = dbname;
	}
}
