/*
 * Loads one page of the list for the current InfoAct tab. tabIndex 0 loads forwarded videos, 1
 * comments, 2 letter groups and 3 notices, each through a fresh service object stored in mService,
 * with the page chosen by getPageRowIndex. The result is left in mListData, a LoaderAsyncTask
 * field, beside the adapter set in the constructor.
 */
package com.bravatro.weibo.info;

import android.content.Context;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class LoadAsyncFill extends LoaderAsyncTask{
	int tabIndex;
	boolean freshen;
	
	public LoadAsyncFill(Context context,int viewid,int tabIndex,ListBaseAdapter<?> adapter) {
		super(context,viewid);
		this.tabIndex = tabIndex;
		mListAdapter = adapter;
		// freshen is true only for the refresh button or the header view, and it is passed only to
		// getLetterGroups.
		freshen = viewid == R.id.refresh || viewid == R.id.headview;
		
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		if(tabIndex == 0)
		{ //转发的视频
			VBlogService vService = new VBlogService();
			mService = vService;
			mListData =  vService.loadBlogRehandme(getPageRowIndex());
		}else if (tabIndex == 1) { //评论
			VBlogService vService = new VBlogService();
			mService = vService;
			mListData = vService.loadComments(0, true, getPageRowIndex());
		}else if(tabIndex == 2){ //私信
			UserService userService = new UserService();
			mService = userService;
			mListData = userService.getLetterGroups(getPageRowIndex(),freshen);
		}else if(tabIndex == 3){ //通知
			UserService userService = new UserService();
			mService = userService;
			mListData = userService.loadNotices(getPageRowIndex());
		}

		// A tabIndex outside 0 to 3 loads nothing here. A list that Helper.isNullList reports only
		// sets the toast text "暂无数据" (no data), and the method returns true in every case.
		if(Helper.isNullList(mListData))
		{
			mToastStr = "暂无数据";
		}
		return true;
	}
	
}
