/*
 * Keeps a local SQLite store of book titles (title, url, content, titleid) and a second table of
 * pre-read titles keyed by an autoincrement id. The constructor first copies a bundled database
 * file out of the raw resources into the app's databases directory when none is there, then builds
 * the helper, so the helper opens the copied file. Nothing can be read or written until open() has
 * assigned db; close() releases it through the helper. The helper creates both tables when
 * SQLiteOpenHelper finds a new database, and drops and recreates them on a version change.
 */
package fbsd.zhiyou.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBAdapter {
	// ******General Value defined here*******
	public static final String KEY_title = "title";
	public static final String KEY_url = "url";
	public static final String DATABASE_TABLE = "bookTitle";
	public static final int DATABASE_VERSION = 1;
	public static final String TAG = "DBAdapter";
	private final Context context;
	public static final String DATABASE_NAME = "dbp";
	public static final String DATABASE_PATH = "/data/data/fbsd.zhiyou.app/databases";
	private DatabaseHelper DBHelper = null;
	private SQLiteDatabase db = null;
	public static final String KEY_content = "content";
	public static final String KEY_titleid = "titleid";
	/**
	 * title is the primary key, so inserting a title that already exists fails and insert returns
	 * -1.
	 */
	public static final String DATABASE_CREATE = "create table bookTitle("
			+ KEY_title + " text primary key," + KEY_url + " text not null,"
			+ KEY_content + " text," + KEY_titleid + " Integer);";
	
	/**
	 * SQLite assigns id, so callers pass only the preTitle text.
	 */
	public static final String PreRead_Table = "create table PreReadTable(id Integer primary key autoincrement,"
			+ "preTitle text not null);";
	/**
	 * Mirrors only the calls to open() and close(), not the helper's real connection state.
	 */
	private boolean isopen = false;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(PreRead_Table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version" + oldVersion + " to "
					+ newVersion + ",which will destory all old data");
			// An upgrade drops both tables, so every stored row is lost before onCreate rebuilds
			// them empty.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + "PreReadTable");
			onCreate(db);
		}
	}

	// ****constructor******
	public DBAdapter(Context ctx) {
		this.context = ctx;

		// Copy the bundled database out of the raw resources on first use
		try{
			String databaseFilename=DATABASE_PATH+"/"+DATABASE_NAME;
			File dir=new File(DATABASE_PATH);
			if(!dir.exists()){
				dir.mkdir();
			}
			// The copy runs only when the file is missing, so an existing database is never
			// overwritten.
			if(!(new File(databaseFilename)).exists()){
				InputStream is=context.getResources().openRawResource(R.raw.dbp);
				FileOutputStream fos=new FileOutputStream(databaseFilename);
				byte[] buffer=new byte[1024];
				int count=0;
				// read returns -1 at end of stream, which ends the loop; each pass writes just the
				// count bytes read.
				while((count=is.read(buffer))>0){			
				fos.write(buffer,0,count);			
				}
				fos.close();
				is.close();
			}			
		}
		catch(Exception e){
			// Any copy failure is printed and swallowed, and construction carries on to build the
			// helper regardless.
			System.out.println("copy err!!");
		}		
		DBHelper = new DatabaseHelper(context);
	}

	// ********method defined here*************
	public DBAdapter open() throws SQLException {
		isopen=true;
		// Creates the database or runs onCreate or onUpgrade as needed, and throws if the file
		// cannot be opened.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		isopen=false;
		DBHelper.close();
	}
	
	public boolean isOpen(){
		return isopen;
	}

	/**
	 * Returns the new row id, or -1 on failure such as a duplicate title; content is left null.
	 */
	public long insertTitle(String title, String url,int titleid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_title, title);
		initialValues.put(KEY_url, url);
		initialValues.put(KEY_titleid, titleid);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}
	public long insertTitle(String title, String url, String content,int titleid){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_title, title);
		initialValues.put(KEY_url, url);
		initialValues.put(KEY_content, content);
		initialValues.put(KEY_titleid, titleid);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Title is the primary key, so at most one row goes and the result is true only if it existed.
	 */
	public boolean deleteTitle(String title) {
		return db.delete(DATABASE_TABLE, KEY_title + "=?",
				new String[] { String.valueOf(title) }) > 0;
	}

	public Cursor getAllTitles() {
		return db.query(DATABASE_TABLE, new String[] { KEY_title, KEY_url,
				KEY_content,KEY_titleid }, null, null,
				null, null, null);
	}

	public Cursor getTitle(String title)
			throws SQLException {
		// When no row matches, the cursor is empty and moveToFirst returns false, so callers must
		// check getCount before reading.
		Cursor mCursor =
				db.query(true,DATABASE_TABLE,
						new String[] {
						KEY_title, KEY_url,KEY_content,KEY_titleid}, KEY_title + "=?",
						new String[] { String.valueOf(title) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * The row is found by the same title it writes, so this changes url, content and titleid but
	 * cannot rename a title.
	 */
	public boolean updateTitle(String title, String url,String content,int titleid) {
		ContentValues args = new ContentValues();
		args.put(KEY_title, title);
		args.put(KEY_url, url);
		args.put(KEY_content, content);
		args.put(KEY_titleid, titleid);
		return db.update(DATABASE_TABLE, args, KEY_title + "=?",
				new String[] { String.valueOf(title) }) > 0;
	}

	public Cursor getPreReadTitle(long id) {
		// The numeric id is put straight into the where clause, with no selection arguments.
		Cursor PreTitle =db.query(true,"PreReadTable",
						new String[] {
						"id", "preTitle"}, "id = "+id,
						null, null, null, null, null);
		if (PreTitle != null) {
			PreTitle.moveToFirst();
		}
		return PreTitle;
	}
	
	/**
	 * Overload that rewrites only preTitle of the PreReadTable row with the given id.
	 */
	public boolean updateTitle(long _id,String title) {
		ContentValues args = new ContentValues();
		args.put("preTitle", title);
		return db.update("PreReadTable", args, " id = "+_id,null) > 0;
	}
	public long insertPreTitle(String preTitle) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("preTitle", preTitle);		
		return db.insert("PreReadTable", null, initialValues);
		
	}

	/**
	 * Removes every row but keeps the table; always returns true, since any SQL error throws
	 * instead.
	 */
	public boolean deletebooklist(){
		db.execSQL("delete from "+DATABASE_TABLE);
		return true;
	}
	public boolean deletePreReadTable(){
		db.execSQL("delete from "+"PreReadTable");	
		return true;
	}
}
