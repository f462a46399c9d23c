/*
 * Lists videos for one category, ranking or topic, chosen by the VideoType extra, with the Param
 * extra as that list's key. Clicks on the refresh button, the pull header or the footer start a
 * LoadAsync tagged with the clicked view id. The new/hot/elite tabs change mCatVideoSub and reload
 * from the first page. LoadAsync picks the service call from mVideoType and passes the page row
 * index, a max id for paging and a freshen flag. mAdapter and mImgHandler come from the base list
 * activity.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * 分类下视频列表页面<br>
 * 当mVideoType为话题视频时 Intent额外带上TopicKey字段
 */
public class PublicVideosAct extends BaseListBlogActivity implements View.OnClickListener{
	public static final int VIDEO_TYPE_CATEGORY=0;
	public static final int VIDEO_TYPE_VIDEO=1;
	public static final int VIDEO_TYPE_TOPIC=2;
	
	int mVideoType;
	String mParam;
	
	final int[] tab_ids={R.id.tab_new,R.id.tab_hot,R.id.tab_elite};
	/**
	 * This sub-list key is used only by the category branch of LoadAsync.
	 */
	String mCatVideoSub="new";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent=getIntent();
		// Any other value, including the default -1, matches no branch in doInBackground, so no
		// list data is assigned.
		mVideoType=intent.getIntExtra("VideoType", -1);
		mParam=intent.getStringExtra("Param");
		new BaseFrameHead(this, R.layout.public_videos,14,intent.getStringExtra("Title"));
		super.onCreate(savedInstanceState);
		loadControls();
		new LoadAsync(this, 0).execute();
	}
	
	@Override
	protected void onResume() {
		// Reattaching the handler to the shared loader sends image callbacks back to this screen.
		// The list is then redrawn with what is already loaded.
		LoaderService.getService().setHandler(mImgHandler);
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(this, v.getId()).execute();
			break;
		case R.id.tab_new:
		case R.id.tab_hot:
		case R.id.tab_elite:
			// Tapping the tab that is already selected does nothing.
			if(!v.isSelected()){
				for(int i=0;i<tab_ids.length;i++)
					findViewById(tab_ids[i]).setSelected(false);
				v.setSelected(true);
				mCatVideoSub=v.getId()==R.id.tab_new?"new": v.getId()==R.id.tab_hot ?"hot":"elite";
				// viewSrc 0 is neither refresh nor footer, so this load uses freshen false and
				// max_id -1.
				new LoadAsync(this, 0).execute();
			}
			break;
		}
	}
	private void loadControls() {
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		for(int id:tab_ids)
			findViewById(id).setOnClickListener(this);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
	}
	private class LoadAsync extends LoaderAsyncTask{		
		long max_id=-1;
		public LoadAsync(Context context,int viewSrc){
			super(context,viewSrc);
			mListAdapter=mAdapter;
			// A footer load pages on from the last shown item. For example, if the last vId is
			// 1234, then 1234 is sent as max_id. With an empty list, max_id stays -1.
			if(viewSrc==R.id.footview&&mAdapter.getDataSize()>0)
				max_id=mAdapter.getItem(mAdapter.getDataSize()-1).vId;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service=new VBlogService();
			mService=service;
			// Only the refresh button and the pull header ask the service for fresh data.
			boolean freshen=mViewClicked==R.id.refresh||mViewClicked==R.id.headview;
			if(mVideoType==VIDEO_TYPE_CATEGORY)
				mListData=service.loadCategoryBlogs(Helper.parseInteger(mParam), mCatVideoSub, getPageRowIndex(), max_id,freshen);
			else if(mVideoType==VIDEO_TYPE_VIDEO){
				mListData = service.loadRankBlogs(Helper.parseInteger(mParam),getPageRowIndex() ,max_id,freshen);
			}else if(mVideoType==VIDEO_TYPE_TOPIC){
				// The topic key is read from the activity's Intent and is needed only for topic
				// lists.
				String topicKey=getIntent().getStringExtra("TopicKey");
				mListData = service.loadTopicBlogs(mParam,topicKey,getPageRowIndex(),max_id,freshen);
			}
			return true;
		}
	}
}
