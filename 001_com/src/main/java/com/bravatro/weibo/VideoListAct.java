/*
 * Shows one user's videos page by page for the "Uid" extra, with a footer that either loads the
 * next page or offers to publish. Each LoadAsync calls loadUserBlogs with the uid and the base
 * task's page row index, and gives the shared adapter to the base through mListAdapter. After a
 * successful load with no pages left, the "VideoCount" extra is compared with the rows shown, to
 * decide whether to reveal a hint about non-public videos.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.adapters.BlogListAdapterWeibo;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 个人视频列表
 * */
public class VideoListAct extends ListActivity implements View.OnClickListener{
	LoadImgHandler mHandler = new LoadImgHandler();
	BlogListAdapterWeibo mAdapter;
	/**
	 * Missing extras leave both the uid and the expected video count at 0.
	 */
	long mUid;
	int mVideoCount;
	BaseFrame mBaseFrame;
	View mFootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mUid = intent.getLongExtra("Uid", 0);
		mVideoCount = intent.getIntExtra("VideoCount", 0);
		// The title differs when mUid equals CacheService.User_Id, that is, when the list is the
		// viewer's own.
		String title = CacheService.User_Id==mUid ? "我的视频" : "视频";
		new BaseFrameHead(this, R.layout.video_list,10,title);
		mAdapter = new BlogListAdapterWeibo(this);
		loadControls();	
		new LoadAsync(this, R.id.refresh).execute();//抓取第一页
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets this screen's image handler on the shared LoaderService each time the screen comes
		// back to the foreground.
		LoaderService.getService().setHandler(mHandler);
	}

	private void loadControls() {
		mFootView = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.list_foot, null);
		mFootView.setOnClickListener(this);
		// The footer is added before setListAdapter, which addFooterView requires on older Android
		// versions.
		mAdapter.setView(getListView(), mFootView, null);
		getListView().addFooterView(mFootView);
		setListAdapter(mAdapter);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			new LoadAsync(this,v.getId()).execute();//刷新
			break;
		case R.id.footview:
			// With no pages left, the footer becomes a publish shortcut, gated by the guest
			// permission check.
			if (mAdapter.isHasMore()) {
				new LoadAsync(this,v.getId()).execute();
			} else {
				if(AppHelper.checkGuestPermission(this)){
					Intent intent = new Intent(this, WritePublishAct.class).putExtra("UId", mUid);
					intent.putExtra("Func", 0);
					startActivity(intent);
				}
			}
			break;
		}
	}
	
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(Context context, int viewSrc) {
			super(context,viewSrc);
			mListAdapter = mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			mListData = service.loadUserBlogs(mUid, getPageRowIndex());
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is turned into false before the base onPostExecute sees it, so the
			// Boolean is safe to unbox below.
			if(result==null) result = false;
			super.onPostExecute(result);
			// Example: with VideoCount 12 and the last page reached at 8 rows, 8 < 12, so the hint
			// text under the footer is made visible.
			if(result && !mAdapter.isHasMore() && mAdapter.getCount() < mVideoCount){
				TextView des = (TextView) mFootView.findViewById(R.id.foot_des);
				des.setVisibility(View.VISIBLE);
				getListView().setFooterDividersEnabled(true);
				des.setText("更多非公开视频,申请好友观看");
			}
		}
	}
}
