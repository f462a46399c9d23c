/*
 * Owns the single SQLiteOpenHelper for the app's database. initInstance must run once before any
 * static accessor, because getReader and getWriteer use the shared instance directly. Table
 * creation is handed to each store class. The generic insert, delete and update helpers are
 * synchronized on the helper, so these calls do not interleave.
 */
package com.bravatro.weibo.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravatro.weibo.config.MyEnvironment;

public class DatabaseHelper extends SQLiteOpenHelper {
	/** 当数据库累计更新表或字段时，需 调高 数据库版本号. */
	public final static int DATABASE_VERSION = 40;

	private static DatabaseHelper databaseHelper;

	// create databaseHelper
	public static void initInstance() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(MyEnvironment.context);
		}
	}

	// getInstance
	public static DatabaseHelper getInstance() {
		return databaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ConfigDB.onCreateConigTable(db);
		PublishDB.onCreatePublishTable(db);
		ModelVideoDB.onCreateLocalVideoTable(db);
		new VBlogDB().onCreateVBlogTable(db);
		new AreaDB().onCreateAreaTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 经纬度
		if(oldVersion <= 37){
			catchExeSQL(db, "ALTER TABLE "+ModelVideoDB.TABLE+" add LBS TEXT");
			catchExeSQL(db, "ALTER TABLE "+ModelVideoDB.TABLE+" add Tels TEXT");
		}
		// 重建 VBlog 表
		db.execSQL("DROP TABLE IF EXISTS " + VBlogDB.TABLE);
		// The other table creators shown use IF NOT EXISTS, so their tables keep their rows, while
		// the dropped VBlog table is built again.
		onCreate(db);
	}
	
	private void catchExeSQL(SQLiteDatabase db, String sql){
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized int insert(String tableName,ContentValues contentValues){
		SQLiteDatabase db = getWritableDatabase();
		int id = -1;
		if(db != null && db.isOpen()){
			long ret = db.insert(tableName, null, contentValues);
			if(ret != -1){
				StringBuilder sBuilder = new StringBuilder();
				// The table must have an ID column. Where ID is declared INTEGER PRIMARY KEY, as
				// in the video and publish tables, it is an alias for rowid, so the id returned
				// equals the new row id.
				sBuilder.append("select ID from ").append(tableName).append(" where rowID = ").append(ret);
				Cursor cursor = db.rawQuery(sBuilder.toString(), null);
				if (cursor.moveToNext()) {
					id = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return id;
	}
	
	public synchronized boolean delete(String tableName,long id){
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		if (sqliteDatabase != null && sqliteDatabase.isOpen()) {
			String where = "ID=?";
			String[] whereArgs = { id + "" };
			// Returns true whenever the database is open, even if no row had that ID.
			sqliteDatabase.delete(tableName, where, whereArgs);
			return true;
		}
		return false;
	}
	
	public synchronized boolean delete(String tableName){
		SQLiteDatabase sqliteDatabase = getWritableDatabase();
		if (sqliteDatabase != null && sqliteDatabase.isOpen()) {
			sqliteDatabase.delete(tableName, null, null);
			return true;
		}
		return false;
	}
	
	public synchronized boolean update(String tableName,int ID,ContentValues contentValues){
		SQLiteDatabase db = getWritableDatabase();
		if(db != null && db.isOpen()){
			int ret = db.update(tableName, contentValues, "ID="+ID, null);
			return ret > 0;
		}
		return false;
	}
	
	private DatabaseHelper(Context context) {
		super(context, "Fun_DB", null, DATABASE_VERSION);
	}
	/**获取数据提 读tool*/
	public static  SQLiteDatabase getReader(){
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Hands back null instead of a closed database, so callers only need a null check.
		if(db != null && !db.isOpen()){
			db = null;
		}
		return db;
	}
	
	/**获取数据库 写tool*/
	public static SQLiteDatabase getWriteer(){
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if(db != null && !db.isOpen()){
			db = null;
		}
		return db;
	}
}
