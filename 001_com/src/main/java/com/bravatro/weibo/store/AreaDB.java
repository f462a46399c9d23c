/*
 * Stores province and city pairs in a two-column SQLite table. The table is created during
 * database setup, filled in bulk by insert, then read back as a list of provinces or one city per
 * province. All reads and writes go through the shared DatabaseHelper connections, so
 * DatabaseHelper.initInstance must have run first.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class AreaDB {

	public static String TABLE = "Area";
	
	/**建表*/
	public void onCreateAreaTable(SQLiteDatabase mClientDb){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (")
			.append("Province Text,")
			.append("City Text").append(")");
		mClientDb.execSQL(sBuilder.toString());
	}
	
	/**
	 * Returns every Province value in table order, duplicates included, in an array sized from the
	 * cursor count; returns null when no open database is available.
	 */
	public String[] getProvinces(){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select Province from ").append(TABLE);
		// 执行查询
		SQLiteDatabase db = DatabaseHelper.getReader();
		if(db != null){
			Cursor mCursor = db.rawQuery(sBuilder.toString(), null);
			String[] datas = new String[mCursor.getCount()];
			int i = 0;
			while(mCursor.moveToNext()){
				String val = mCursor.getString(0);
				datas[i++] = val;
			}
			mCursor.close();
			return datas;
		}
		return null;
	}
	
	/**
	 * Returns only the first matching row's City, or null when the province has no row or no
	 * database is open; a null province is matched as the literal text null.
	 */
	public String getCitys(String province){
		StringBuilder sBuilder = new StringBuilder();
		// 单引号转义, 防止拼接出错
		sBuilder.append("select City from ").append(TABLE).append(" where Province ='")
			.append(String.valueOf(province).replace("'", "''")).append("'");
		SQLiteDatabase db = DatabaseHelper.getReader();
		if(db == null){
			return null;
		}
		// 执行查询
		Cursor mCursor = db.rawQuery(sBuilder.toString(), null);
		String city = null;
		if(mCursor.moveToNext()){
			city = mCursor.getString(0);
		}
		mCursor.close();
		return city;
	}
	
	/**插入 城市*/
	public int insert(List<String[]> cityProvs){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("insert into ").append(TABLE).
			append("(Province,City)values(?,?)");
		SQLiteStatement sqlInsert = null;
		int success = 0;
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db == null){
			return success;
		}
		sqlInsert = db.compileStatement(sBuilder.toString());
		// Set values
		for(String[] values : cityProvs){
			// Null rows and rows missing a province or city are skipped rather than bound, because
			// bindString does not accept null.
			if(values == null || values[0] == null || values[1] == null){
				continue;
			}
			sqlInsert.bindString(1, values[0]);
			sqlInsert.bindString(2, values[1]);
			// executeInsert returns -1 on failure, so the result counts only the rows actually
			// stored; for example, three pairs with one skipped give at most 2.
			long ret = sqlInsert.executeInsert();
			if(ret != -1){
				success++;
			}
		}
		sqlInsert.close();
		return success;
	}
}
