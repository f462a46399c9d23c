/*
 * Shows a list of square topics and opens a topic's video list when a row is tapped. onCreate
 * attaches a TopicAdapter and starts a LoadAsync for the first page. The refresh button starts
 * another LoadAsync, with R.id.refresh as its source id. Each LoadAsync hands the shared adapter
 * and its VBlogService to the LoaderAsyncTask base through mListAdapter and mService, and puts the
 * fetched topics in mListData.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Topic;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class TopicAct extends ListActivity implements View.OnClickListener{
	TopicAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view, 10, "话题");
		mAdapter = new TopicAdapter();
		setListAdapter(mAdapter);
		loadControls();
		new LoadAsync(0).execute();//抓取第一页
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			new LoadAsync(R.id.refresh).execute();
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Topic topic = mAdapter.getItem(position);
		// The topic id travels as a String in "Param", and the title is wrapped in '#' the same
		// way rows are drawn; for example, the name Travel gives #Travel#.
		Intent intent = new Intent(this, PublicVideosAct.class).putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_TOPIC);
		intent.putExtra("Param", ""+topic.id).putExtra("Title", "#"+topic.name+"#");
		startActivity(intent);
	}
	
	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
	}
	
	
	private class TopicAdapter extends ListBaseAdapter<Topic>{
		/**
		 * Converted once per adapter from 14 dip and used for the left, top and bottom padding;
		 * the right padding stays 0.
		 */
		int padding = AppHelper.dip2px(14);
		int txtColor = MyEnvironment.getColor(R.color.base);
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView title;
			// Rows are recycled, and every view this adapter returns is a TextView created here,
			// so the cast in the else branch holds.
			if (convertView == null) {
				title = new TextView(TopicAct.this);
				title.setPadding(padding, padding, 0, padding);
				title.setTextColor(txtColor);
				convertView = title;
			} else {
				title = (TextView) convertView;
			}
			
			Topic topic = getItem(position);
			title.setText("#" + topic.name + "#");
			return convertView;
		}
		
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		public LoadAsync(int viewSrc) {
			super(TopicAct.this, viewSrc);
			mListAdapter = mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			// Passes true to loadSquareTopics only when mViewClicked equals R.id.refresh; the
			// method returns true whatever the service yields.
			mListData = service.loadSquareTopics(mViewClicked == R.id.refresh);
			return true;
		}
	}
}
