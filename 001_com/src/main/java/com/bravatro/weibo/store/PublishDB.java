/*
 * Creates the publish table, reads its rows into PublishObject items, and builds the matching
 * ContentValues for writes. The two read methods are synchronized on the PublishDB instance, so
 * calls to them on one instance run one at a time.
 */
package com.bravatro.weibo.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravatro.weibo.model.PublishObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <strong>功能: </strong>publish database
 */
public class PublishDB {
	public final static String TABLE = "Publish_Table";

	public static void onCreatePublishTable(SQLiteDatabase db) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (")
				.append("ID INTEGER PRIMARY KEY autoincrement,").append("PostId TEXT, ").append("StartIndex Integer, ")
				.append("PostUrl TEXT, ").append("StorePath TEXT, ").append("RunType INTEGER, ").append("FileType INTEGER ").append(")");
		db.execSQL(sBuilder.toString());
	}

	/**
	 * return publish by id
	 * 
	 * @param id
	 *            id==-1，return all
	 * @return list of PublishObject
	 */
	public synchronized List<PublishObject> getPublish(int id) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select ID,PostId,StartIndex,PostUrl,StorePath,RunType,FileType from ");
		sBuilder.append(TABLE);
		// An id other than -1 matches at most one row, because ID is the primary key; the
		// descending order only matters for the full list.
		if (id != -1)
			sBuilder.append(" where ID=").append(id);
		sBuilder.append(" order by ID desc");
		SQLiteDatabase db = DatabaseHelper.getReader();
		// Returns null when no open database is available, but an empty list when no rows match.
		if (db != null) {
			Cursor mCursor = db.rawQuery(sBuilder.toString(), null);
			List<PublishObject> ls = new ArrayList<PublishObject>();
			PublishObject item;
			while (mCursor.moveToNext()) {
				item = new PublishObject();
				item.ID = mCursor.getInt(0);
				item.mPostId = mCursor.getString(1);
				item.mIndex = mCursor.getInt(2);
				item.mPostUrl = mCursor.getString(3);
				item.mStorePath = mCursor.getString(4);
				item.mRunningType = mCursor.getInt(5);
				item.mFileType = mCursor.getInt(6);
				ls.add(item);
			}
			mCursor.close();
			return ls;
		}
		return null;
	}

	public synchronized PublishObject getPublishByid(int id) {
		List<PublishObject> ls = getPublish(id);
		// Returns null for a missing id, and also for -1 unless the table holds exactly one row;
		// with exactly one row, -1 returns that row.
		if (ls != null && ls.size() == 1) {
			return ls.get(0);
		}
		return null;
	}

	/**
	 * ID is left out, so the database assigns it on insert and keeps it on update; the keys must
	 * match the column names created above.
	 */
	public ContentValues getContentValus(PublishObject item) {
		ContentValues c = new ContentValues();
		c.put("PostId", item.mPostId);
		c.put("PostUrl", item.mPostUrl);
		c.put("StartIndex", item.mIndex);
		c.put("StorePath", item.mStorePath);
		c.put("RunType", item.mRunningType);
		c.put("FileType", item.mFileType);
		return c;
	}
}
