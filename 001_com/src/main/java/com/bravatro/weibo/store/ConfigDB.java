/*
 * Keeps string settings as key/value rows in a table keyed by KeyName, with separate insert,
 * update and delete calls and a bulk read into a map. updateConfig only changes rows that already
 * exist, so a new key must first go through insertConfig.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravatro.weibo.common.Logger;

import java.util.HashMap;

public class ConfigDB {
	public final static String TABLE = "Config_Table";
	
	/**创建配置信息表*/
	public static void onCreateConigTable(SQLiteDatabase db){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (")
			.append("KeyName TEXT PRIMARY KEY ,").append("KeyVal TEXT")
			.append(")");
		db.execSQL(sBuilder.toString());
	}
	/**更新配置信息表*/
	public void updateConfig(String key,String val){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db != null){
			StringBuilder sBuilder = new StringBuilder("update ").append(TABLE).append(" set KeyVal=? where KeyName=?");
			// When the key was never inserted, no row matches and the call silently does nothing.
			db.execSQL(sBuilder.toString(), new String[]{val,key});
		}
	}
	
	/**插入配置表*/
	public void insertConfig(String[] data){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db != null){
			StringBuilder sBuilder = new StringBuilder("insert into ").append(TABLE).
					append("(KeyName,KeyVal)values(?,?)");
			try {
				// Inserting a key that already exists breaks the primary key, and the resulting
				// exception is only printed, so the stored value stays as it was.
				db.execSQL(sBuilder.toString(),data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**删除配置属性*/
	public void delConfig(String key){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db != null){
			db.delete(TABLE, "KeyName=?", new String[]{String.valueOf(key)});
		}
	}
	
	/**获取配置表*/
	public HashMap<String, String> getConfig(){
		// Returns null when no database is open; otherwise returns a map, which is empty when the
		// table has no rows.
		SQLiteDatabase db = DatabaseHelper.getReader();
		if(db == null){
			Logger.e("DatabaseHelper.getReader() is null.");
			return null;
		}
		HashMap<String, String> datas = new HashMap<String, String>();
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select KeyName,KeyVal from ").append(TABLE);
		Cursor cursor = db.rawQuery(sBuilder.toString(), null);
		if(cursor != null){
			while(cursor.moveToNext()){
				datas.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}else{
			Logger.e("get config cursor is null.");
		}
		return datas;
	}
	
}
