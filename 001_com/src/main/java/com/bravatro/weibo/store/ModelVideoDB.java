/*
 * Maps ModelVideo objects to rows of the local video table and back. All reads share one query in
 * getVideos(int), and the cursor indexes depend on its fixed column order; the lookups by upload
 * id and by store path build on it. Inserts and full updates go through DatabaseHelper's
 * synchronized helpers using the values from getContentValus, while deletes and the release-status
 * update write directly. StoreType is created as a column but never read or written here.
 */
package com.bravatro.weibo.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravatro.weibo.model.ModelVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ModelVideoDB {

	public static final String TABLE = "Video_Table";

	public static void onCreateLocalVideoTable(SQLiteDatabase db) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE)
				.append(" (").append("ID INTEGER PRIMARY KEY autoincrement,")
				.append("Name TEXT, ").append("Length Integer, ")
				.append("Duration Integer, ").append("Release Integer, ")
				.append("StorePath TEXT, ").append("Visibility INTEGER, ")
				.append("ToUser TEXT, ").append("ToSync TEXT, ")
				.append("LBS TEXT, ").append("Tels TEXT, ")
				.append("Des TEXT,").append("UploadId Integer,")
				.append("MediaId Integer,").append("StoreType Integer")
				.append(")");
		db.execSQL(sBuilder.toString());
	}

	/**
	 * 
	 * @param transferId
	 *            : if transferId == -1 , and get all
	 * */
	public List<ModelVideo> getVideos(int transferId) {
		StringBuilder sBuilder = new StringBuilder();
		// The column order fixes the cursor indexes below, with Length at 12 and MediaId last at
		// 13.
		sBuilder.append(
				"select ID,Name,Duration,Release,StorePath,Visibility,ToUser,ToSync,LBS,Tels,Des,UploadId,Length,MediaId from ")
				.append(TABLE);
		// Filtering by UploadId leaves the rows unordered; only the -1 case sorts them by
		// descending ID.
		if (transferId != -1) {
			sBuilder.append(" where UploadId=").append(transferId);
		} else {
			sBuilder.append(" order by ID desc");
		}
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {
			Cursor mCursor = db.rawQuery(sBuilder.toString(), null);
			List<ModelVideo> ls = new ArrayList<ModelVideo>();
			ModelVideo item;
			while (mCursor.moveToNext()) {
				item = new ModelVideo();
				item.ID = mCursor.getInt(0);
				item.name = mCursor.getString(1);
				item.duration = mCursor.getInt(2);
				item.releaseStatus = mCursor.getInt(3);
				item.storePath = mCursor.getString(4);
				item.visibility = mCursor.getInt(5);
				item.restrictUsers = mCursor.getString(6);
				item.syncAccs = mCursor.getString(7);
				item.lbsInfo = mCursor.getString(8);
				item.shareTels = mCursor.getString(9);
				item.des = mCursor.getString(10);
				item.transferId = mCursor.getInt(11);
				item.length = mCursor.getInt(12);
				item.mediaId = mCursor.getInt(13);
				ls.add(item);
			}
			mCursor.close();
			return ls;
		}
		return null;
	}

	/**
	 * Keyed by storePath. Because the list runs from highest to lowest ID, a path stored twice
	 * ends up mapped to its lowest-ID row. When no database is open, an empty map is returned, not
	 * null.
	 */
	public Map<String, ModelVideo> getVideos() {
		Map<String, ModelVideo> ls = new HashMap<String, ModelVideo>();
		List<ModelVideo> result = getVideos(-1);
		if (result != null) {
			for (ModelVideo video : result) {
				ls.put(video.storePath, video);
			}
			return ls;
		}
		return ls;
	}

	public boolean update(ModelVideo localVideo) {
		// Rewrites every mapped column of the row whose ID equals localVideo.ID and reports
		// whether a row changed.
		return DatabaseHelper.getInstance().update(TABLE, localVideo.ID,
				getContentValus(localVideo));
	}

	public boolean insert(ModelVideo modelVideo) {
		int id = DatabaseHelper.getInstance().insert(TABLE,
				getContentValus(modelVideo));
		boolean ret = (id != -1);
		if (ret) {
			// Writes the generated ID back so that a later update(ModelVideo) targets the same
			// row.
			modelVideo.ID = id;
		}
		return ret;
	}

	public ModelVideo getVideo(int transferId) {
		List<ModelVideo> ls = getVideos(transferId);
		// Returns null both when nothing matches and when several rows share the same UploadId.
		if (ls != null && ls.size() == 1) {
			return ls.get(0);
		}
		return null;
	}

	/**
	 * Puts two kinds of entries in one set: each row's ID as text, and the file name after the
	 * last slash of its StorePath. For example, ID 7 with /sdcard/v/a.mp4 adds 7 and a.mp4. A path
	 * without a slash is added whole, since lastIndexOf gives -1.
	 */
	public HashSet<String> getIdAFiles() {
		HashSet<String> ids = new HashSet<String>();
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select ID,StorePath");
		sBuilder.append(" from ").append(TABLE);
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {
			Cursor mCursor = db.rawQuery(sBuilder.toString(), null);
			while (mCursor.moveToNext()) {
				ids.add(String.valueOf(mCursor.getInt(0)));
				String mediaPath = mCursor.getString(1);
				if (mediaPath != null) {
					int pos = mediaPath.lastIndexOf('/');
					ids.add(mediaPath.substring(pos + 1));
				}
			}
			mCursor.close();
		}
		return ids;
	}

	/**
	 * 删除本地视频
	 * 
	 * @param transferId
	 *            视频源表的UploadId字段
	 */
	public void delete(int transferId) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			// Removes every row with that UploadId, however many there are.
			db.delete(TABLE, "UploadId=" + transferId, null);
		}
	}

	/**
	 * 删除本地视频
	 * 
	 * @param storePath
	 *            视频源表的StorePath字段
	 */
	public void delete(String storePath) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			db.delete(TABLE, "StorePath=?", new String[] { storePath });
		}
	}

	public void deleteMedia(int id) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			db.delete(TABLE, "MediaId=" + id, null);
		}
	}

	/**
	 * update release status by uploadId
	 * 
	 * @param uploadId
	 *            upload id by SDK
	 * @param status
	 *            status
	 */
	public void update(int uploadId, int status) {
		// Changes only the Release column of every row with this upload id and leaves the other
		// fields as stored.
		StringBuilder sBuilder = new StringBuilder(" update ");
		sBuilder.append(TABLE).append(" set Release=").append(status)
				.append(" where UploadId=").append(uploadId);
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			db.execSQL(sBuilder.toString());
		}
	}

	/**
	 * ID is left out, so an insert lets autoincrement assign it and an update never changes it.
	 * StoreType is also left out, so inserted rows keep it null.
	 */
	private ContentValues getContentValus(ModelVideo item) {
		ContentValues c = new ContentValues();
		c.put("Name", item.name);
		c.put("Duration", item.duration);
		c.put("Release", item.releaseStatus);
		c.put("StorePath", item.storePath);
		c.put("Visibility", item.visibility);
		c.put("ToUser", item.restrictUsers);
		c.put("ToSync", item.syncAccs);
		c.put("LBS", item.lbsInfo);
		c.put("Tels", item.shareTels);
		c.put("Des", item.des);
		c.put("UploadId", item.transferId);
		c.put("Length", item.length);
		c.put("MediaId", item.mediaId);
		return c;
	}
}
