/*
 * Shows one category list chosen by the "Type" intent extra, a ranking by default, and opens the
 * matching screen for a tapped item. LoadAsync fetches the list in the background for the shared
 * CategoryAdapter. It runs once on creation and again, with a fresh load forced, each time refresh
 * is tapped.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.adapters.CategoryAdapter;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 排行榜、分类页面
 */
public class CategoryAct extends ListActivity implements View.OnClickListener {
	public static final int CAT_TYPE_CAT = 0;
	public static final int CAT_TYPE_RANK = 1;
	public static final int CAT_TYPE_CAT_USE = 2;
	
	/**
	 * Holds one of the CAT_TYPE constants; it picks both the loader in LoadAsync and the screen
	 * opened on a tap.
	 */
	int mType;
	CategoryAdapter mAdapter;

	String mTitle = "排行榜";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		mType = intent.getIntExtra("Type", CAT_TYPE_RANK);
		// Replaces the default title, and is null when the extra is absent.
		mTitle = intent.getStringExtra("Title");
		new BaseFrameHead(this, R.layout.list_view, 10, mTitle);
		
		mAdapter = new CategoryAdapter(this, this.getListView());
		this.setListAdapter(mAdapter);

		loadControls();

		// A view id of 0 is not the refresh button, so the first load runs with freshen false.
		LoadAsync load = new LoadAsync(0);
		load.execute();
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
		Category cactory = mAdapter.getItem(position);

		Intent intent;

		// User categories open UserAttentionAct; the two other types open PublicVideosAct and
		// differ only in VideoType.
		if (mType == CAT_TYPE_CAT_USE) {
			intent = new Intent(this, UserAttentionAct.class).putExtra(
					"UserType", cactory.id).putExtra("Title", cactory.name)
					.putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_MAX);
		} else {
			intent = new Intent(this, PublicVideosAct.class);
			if (mType == CAT_TYPE_CAT) {
				intent.putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_CATEGORY);
			} else {
				intent.putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_VIDEO);
			}
			// The id is passed as a string under "Param".
			intent.putExtra("Param", cactory.id + "").putExtra(
					"Title", cactory.name);
		}
		startActivity(intent);
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
	}

	private class LoadAsync extends LoaderAsyncTask {

		/**
		 * viewSrc identifies the tapped view; only R.id.refresh makes doInBackground force a fresh
		 * load.
		 */
		public LoadAsync(int viewSrc) {
			super(CategoryAct.this, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean freshen = false;
			if (mViewClicked == R.id.refresh) {
				freshen = true;
			}
			VBlogService service = new VBlogService();
			mService = service;
			// A VBlogService is created for every type, but in the user-category branch mService
			// is replaced by the UserService that does the loading.
			if (mType == CAT_TYPE_RANK) {
				mListData = service.loadRankCactory(freshen);
			} else if (mType == CAT_TYPE_CAT_USE) {
				UserService userService = new UserService();
				mService = userService;
				mListData = userService.loadUserCactory(freshen);
			} else {
				mListData = service.loadVBCactory(freshen);
			}
			return true;
		}
	}
}
