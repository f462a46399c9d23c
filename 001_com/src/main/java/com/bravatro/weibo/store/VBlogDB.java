/*
 * Stores video blog entries in one SQLite table, each row tagged with an Owner value that groups
 * the entries of one list. insert writes VBlog objects and puts each entry's forwarded source
 * (blogSrc) in an extra row flagged Rehanded=1 right after it. getBlogs rebuilds that nesting when
 * it reads an owner's rows back. The update methods change counters or audit state by VId, and the
 * delete methods remove rows by owner, by a fixed set of owners or by VId. When DatabaseHelper
 * returns no database, each method does nothing or returns null, 0 or Long.MAX_VALUE.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.List;

public class VBlogDB {
	public static String TABLE = "VBlog";

	public void onCreateVBlogTable(SQLiteDatabase db) {
		StringBuilder sBuilder = new StringBuilder();
		// Column order here does not matter to the other methods, because every select and insert
		// names its columns explicitly.
		sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (")
				.append("UId long,")//用户
				.append("Nick Text,")
				.append("UProfile Text,")
				.append("Verify Integer,")

				.append("VId long,")//VideoBlog
				.append("Des Text,")
				.append("VProfile Text,")// 小头像
				.append("VideoUrl Text,")
				.append("Time long,")// 发表于
				.append("Duration Integer,")// 时长
				.append("Visi Integer,")// 可见性

				.append("Audit Integer,")
				.append("Client Integer,")// 客户端
				.append("CDes Text,")
				.append("LBS Text,")
				.append("Play Integer,")
				.append("Likes Integer,")
				.append("Favorite Integer,")
				.append("Comment Integer,")
				.append("Rehand Integer,")
				.append("Rehanded Integer,")// 被转发，说明为源视频
				.append("Rotate Integer,")// 旋转角度

				.append("Sort int,")// 排序
				.append("Owner int")//拥有者
				.append(")");
		db.execSQL(sBuilder.toString());
	}

	public synchronized List<VBlog> getBlogs(int owner) {
		// The owner is compared as a plain number, so getBlogs(2) reads only the rows that insert
		// stored with owner 2.
		String condition = " Owner = " + owner;
		return getBlogs(condition);
	}

	private List<VBlog> getBlogs(String condition) {
		StringBuilder sBuilder = new StringBuilder();
		// Values are read back by position, 0 to 21, in this select order, so adding a column
		// means extending both this list and the cursor reads below. The condition text is
		// appended as is after "where".
		sBuilder.append(
				"select UId,Nick,UProfile,Verify,VId,Des,VProfile,VideoUrl,Time,Duration,Visi,Audit,Client,CDes,LBS,Play,Likes,Favorite,Comment,Rehand,Rehanded,Rotate")
				.append(" from ").append(TABLE).append(" where ")
				.append(condition);
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {
			Cursor cursor = db.rawQuery(sBuilder.toString(), null);
			List<VBlog> ls = new ArrayList<VBlog>(24);
			while (cursor.moveToNext()) {
				VBlog item = new VBlog();
				item.uid = cursor.getLong(0);
				item.nickName = cursor.getString(1);
				item.profile = cursor.getString(2);
				item.verifyType = cursor.getInt(3);

				item.vId = cursor.getLong(4);
				item.des = cursor.getString(5);
				item.vProfile = cursor.getString(6);
				item.videoUrl = cursor.getString(7);
				item.timeAt = cursor.getLong(8);
				item.duration = cursor.getInt(9);
				item.visibility = cursor.getInt(10);

				item.audit = cursor.getInt(11);
				item.clientType = cursor.getInt(12);
				item.clientDes = cursor.getString(13);
				item.lbs = cursor.getString(14);
				item.plays = cursor.getInt(15);
				item.likes = cursor.getInt(16);
				item.favorites = cursor.getInt(17);
				item.comments = cursor.getInt(18);
				item.reHands = cursor.getInt(19);
				int rehanded = cursor.getInt(20);
				item.rotate = cursor.getInt(21);

				// Rows with Rehanded 0 become list entries. A flagged row is attached as blogSrc
				// to the entry read just before it, which matches the order insert writes them in,
				// so rows A(0), B(1), C(0) give the list [A, C] with A.blogSrc = B. A flagged row
				// that arrives while the list is still empty is dropped.
				if (0 == rehanded) {
					ls.add(item);
				} else {
					if (ls.size() > 0) {
						VBlog src = ls.get(ls.size() - 1);
						src.blogSrc = item;
					}
				}
			}
			cursor.close();
			// With no matching rows this is an empty list; null is returned only when there is no
			// reader.
			return ls;
		}
		return null;
	}

	/**
	 * Returns how many rows were actually inserted, counting forwarded sources too. For example,
	 * [A with blogSrc B, C] writes the rows A, B and C and returns 3 when none of them fails with
	 * -1.
	 */
	public synchronized int insert(List<VBlog> ls, int owner) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("insert into ").append(TABLE)
				.append("(UId,Nick,UProfile,Verify,")// 4
				.append("VId,Des,VProfile,VideoUrl,Time,Duration,Visi,")// 7
				.append("Audit,Client,CDes,")// 3
				.append("LBS,Play,Likes,Favorite,Comment,Rehand,Rehanded,Rotate,")// 8
				.append("Owner")//1
				.append(")")
				.append("values(")
				.append("?,?,?,?,")// 4
				.append("?,?,?,?,?,?,?,")// 7
				.append("?,?,?,")// 3
				.append("?,?,?,?,?,?,?,?,")// 8
				.append("?")// 1
				.append(")");

		SQLiteDatabase db = DatabaseHelper.getWriteer();
		int ret = 0;
		if (db != null) {
			// One compiled statement is reused for every row, and all 23 parameters are bound
			// again on each pass, so no value is carried over from the previous row.
			SQLiteStatement statement = db.compileStatement(sBuilder
					.toString());
			VBlog blog = null;
			int rehanded=0;
			// 转发的源视频紧随其后插入，不推进列表下标
			for (int i = 0, j = ls.size(); i < j;) {
				// blog is null only when the chain of the previous list item is finished, so a new
				// list item is taken and its row is marked as not forwarded.
				if (null == blog) {
					blog = ls.get(i);
					rehanded =0;
				}
				statement.bindLong(1, blog.uid);
				// A null string is stored as empty text, because SQLiteStatement.bindString
				// rejects null.
				statement.bindString(2,blog.nickName==null?"":blog.nickName);
				statement.bindString(3, blog.profile==null?"":blog.profile);
				statement.bindLong(4, blog.verifyType);

				statement.bindLong(5, blog.vId);
				statement.bindString(6, blog.des==null?"":blog.des);
				statement.bindString(7, blog.vProfile==null?"":blog.vProfile);
				statement.bindString(8, blog.videoUrl==null?"":blog.videoUrl);
				statement.bindLong(9, blog.timeAt);
				statement.bindLong(10, blog.duration);
				statement.bindLong(11, blog.visibility);

				statement.bindLong(12, blog.audit);
				statement.bindLong(13, blog.clientType);
				statement.bindString(14, blog.clientDes==null?"":blog.clientDes);
				statement.bindString(15, blog.lbs==null?"":blog.lbs);
				statement.bindLong(16, blog.plays);
				statement.bindLong(17, blog.likes);
				statement.bindLong(18, blog.favorites);
				statement.bindLong(19, blog.comments);
				statement.bindLong(20, blog.reHands);
				// This is 0 for the list item itself and 1 for each blogSrc that follows it, which
				// is the flag getBlogs uses to nest the rows again.
				statement.bindLong(21, rehanded);
				statement.bindLong(22, blog.rotate);

				statement.bindLong(23, owner);
				
				long rowId = statement.executeInsert();
				if (rowId != -1)
					ret++;
				// The index moves on only at the end of a blogSrc chain. Until then the loop
				// inserts the next source in the chain, right after the row it belongs to.
				if(blog.blogSrc==null){
					blog=null;
					i++;
				}else{
					blog = blog.blogSrc;
					rehanded=1;
				}
			}
			statement.close();
		}
		return ret;
	}

	/**
	 * 用于动态获取数据更新
	 * 
	 * @param vBlog
	 */
	public synchronized void updateDynamic(VBlog vBlog) {
		// Only visibility and the five counters are rewritten. The match is on VId alone, so every
		// stored copy of that blog is updated, whatever its Owner.
		StringBuilder sBuilder = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			sBuilder.append(" update ").append(TABLE).append(" set ")
					.append("Visi").append("=").append(vBlog.visibility)
					.append(",Play").append("=").append(vBlog.plays)
					.append(",Likes").append("=").append(vBlog.likes)
					.append(",Favorite").append("=").append(vBlog.favorites)
					.append(",Comment").append("=").append(vBlog.comments)
					.append(",Rehand").append("=").append(vBlog.reHands)
					.append(" where ").append("VId").append("=")
					.append(vBlog.vId);
			db.execSQL(sBuilder.toString());
		}
	}

	/**
	 * 更新审核状态
	 * 
	 * @param vBlog
	 */
	public synchronized void updateStatusOnce(VBlog vBlog) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			StringBuilder sBuilder = new StringBuilder();
			// Only the Audit column changes, again for all rows with this VId.
			sBuilder.append(" update ").append(TABLE).append(" set ")
					.append("Audit").append("=").append(vBlog.audit)
					.append(" where ").append("VId").append("=")
					.append(vBlog.vId);
			db.execSQL(sBuilder.toString());
		}
	}

	/**
	 * Returns the VId of the first row the query yields for this owner, with no ordering applied.
	 * If there is no row or no reader, it returns Long.MAX_VALUE.
	 */
	public long getMaxVid(int ownerType) {
		long ret = Long.MAX_VALUE;
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {
			Cursor cursor = db.rawQuery(
					"select  VId from " + TABLE + " where Owner=" + ownerType
							+ " limit 1", null);
			if (null != cursor && cursor.moveToNext()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * This overload is chosen for int arguments, while the long overload below deletes by blog id,
	 * so the static type of the argument decides which rows go.
	 */
	public synchronized void delete(int owner) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			String[] args = { String.valueOf(owner) };
			db.delete(TABLE, "Owner=?", args);
		}
	}
	public synchronized void deleteUserData() {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			// Removes the rows of the four user-related owner lists in one statement. Rows stored
			// under any other Owner value are kept.
			StringBuilder sbBuilder = new StringBuilder("Owner=")
					.append(VBlog.OWNER_ALL) 
					.append(" or Owner=")
					.append(VBlog.OWNER_FRIEND) 
					.append(" or Owner=")
					.append(VBlog.OWNER_ATTENTION)
					.append(" or Owner=")
					.append(VBlog.OWNER_MY); 
			db.delete(TABLE, sbBuilder.toString(), null);
		}
	}

	public synchronized void delete(long blogId) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			// Deletes the blog under every owner that holds a copy of it.
			db.delete(TABLE, "VId=" + blogId, null);
		}
	}

}
