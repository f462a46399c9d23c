/*
 * Loads one blog by id on a background thread. When it arrives, stores it in CacheService under
 * the class's simple name and opens BlogDetailAct. The blog travels only through that cache entry,
 * not through the Intent.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Intent;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class AsyncTaskBlog extends LoaderAsyncTask {

	long mBlogID;
	Activity mActivity;

	public AsyncTaskBlog(long VBlogID, Activity activity) {
		super(activity);
		mBlogID = VBlogID;
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean loadOK = false;
		VBlogService service = new VBlogService();
		mService = service;
		VBlog vb = service.loadBlogById(mBlogID);
		if (vb != null) {
			CacheService.set(VBlog.class.getSimpleName(), vb);
			loadOK = true;
		}
		return loadOK;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result counts as failure, so no screen opens.
		if (result == null)
			result = false;
		if (result)
			mActivity.startActivity(new Intent(mActivity, BlogDetailAct.class));
		super.onPostExecute(result);
	}
}
