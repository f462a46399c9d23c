/*
 * Shows a pull-to-refresh list of AdItem entries from the Ader singleton. loadControls installs
 * MyAdapter and starts a LoadAsync whose background step loads Ader and passes its values to
 * LoaderAsyncTask through mListData, with mListAdapter pointing at the adapter. The refresh button
 * and the list header start a task that sets freshen. onResume registers this screen's
 * LoadImgHandler with LoaderService, which also draws each row's icon.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.Ader;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class AdListAct extends ListActivity implements View.OnClickListener {
	LoadImgHandler mHandler = new LoadImgHandler();
	MyAdapter mAdapter;
	BaseFrame mBaseFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrame.BAR_VISIBLE_BACK|BaseFrame.BAR_VISIBLE_REFRESH, "活动");

		loadControls();
	}

	protected void onResume() {
		// Registered on every resume, so it is set again when the user comes back from another
		// screen.
		LoaderService.getService().setHandler(mHandler);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		
		case R.id.headview:
		case R.id.refresh: {
			new LoadAsync(R.id.refresh).execute();
			break;
		}
		}
	}

	private void loadControls() {
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		
		mAdapter = new MyAdapter();
		mAdapter.setShouldMore(false);
		mAdapter.setView(getListView(), null, null);
		setListAdapter(mAdapter);

		new LoadAsync(0).execute();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header views, so the header count is subtracted to get the
		// adapter index.
		AdItem item = mAdapter.getItem(position - getListView().getHeaderViewsCount());
		AppHelper.detailAd(item, this);
	}

	private class MyAdapter extends ListBaseAdapter<AdItem> {
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Rows are inflated once and their child views kept in a ViewHolder tag, so
				// recycled rows skip findViewById.
				convertView = mInflater.inflate(R.layout.ad_list_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.ad_mini);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.des = (TextView) convertView.findViewById(R.id.des);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AdItem item = getItem(position);
			// Items with a topicID have their title wrapped in '#'.
			if (item.topicID != null)
				holder.title.setText("#" + item.title + "#");
			else
				holder.title.setText(item.title);
			// Descriptions over 60 characters are cut: a 75-character text shows its first 60
			// characters followed by "...".
			if (item.des != null && item.des.length() > 60)
				holder.des.setText(item.des.subSequence(0, 60) + "...");
			else
				holder.des.setText(item.des);
			LoaderService.getService().drawView(holder.icon, item);
			return convertView;
		}
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView des;

	}

	private class LoadAsync extends LoaderAsyncTask {
		boolean freshen;

		public LoadAsync(int viewSrc) {
			super(AdListAct.this);
			mListAdapter = mAdapter;
			// Only a refresh-button or header click sets freshen; the first load passes 0, so
			// freshen is false.
			freshen = viewSrc == R.id.refresh;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Ader.getAder().load(freshen,false);
			mListData = Ader.getAder().getValues();
			return true;
		}
	}
}
