/*
 * Follows the user at a given adapter position in the background. The item is read in the
 * constructor on the calling thread. doInBackground either refuses when the relation is 6, setting
 * a toast message, or calls UserService.followingAdd. On success, onPostExecute marks the user as
 * followed and refreshes the adapter, so the row's button turns disabled.
 */
package com.bravatro.weibo.relation;

import android.content.Context;

import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class AttentionAsyncClick extends LoaderAsyncTask {
	UserGeneral userGeneral;
	ListBaseAdapter<UserGeneral> mAdapter;
	public  AttentionAsyncClick(Context context, ListBaseAdapter<UserGeneral> adapter,int pos) {
		super(context);
		mAdapter = adapter;
		userGeneral = mAdapter.getItem(pos);
	 }
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean b;
		if (userGeneral.relation == 6|| userGeneral.relation == 6) {
			b = false;
			mToastStr = "您已经把对方加入黑名单,解除先！";
		} else {
			mService = new UserService();
			b = ((UserService) mService).followingAdd(userGeneral.uid);
		}
		return b;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// The local relation is updated before super.onPostExecute so the refreshed row
			// already shows "followed".
			userGeneral.relation = Userinfo.RELATION_ATTENTION;
			mAdapter.notifyDataSetChanged();
		}
		super.onPostExecute(result);
	}
}
