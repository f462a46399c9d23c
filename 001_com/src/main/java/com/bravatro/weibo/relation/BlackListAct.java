/*
 * Lists blacklisted users with paged pull-to-refresh loading, and lets each row's button remove
 * that user from the blacklist after a confirmation dialog. LoadAsyncFill fetches a page through
 * UserService and hands it to the adapter by way of LoaderAsyncTask, passing the id of the clicked
 * view. AsyncClick deletes one entry on the server and, on success, removes that row locally
 * without reloading. Tapping a row opens that user's home page.
 */
package com.bravatro.weibo.relation;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class BlackListAct extends ListActivity implements View.OnClickListener {
	AdapterBlack mAdapterUsergeneral;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 生成列表头
		new BaseFrameHead(this, R.layout.list_view_pull, 10, "黑名单");
		// 内容适配器
		mAdapterUsergeneral = new AdapterBlack();
		// 生成控制
		loadControls();
		// 加载首页
		new LoadAsyncFill(0).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Head view, foot view and the refresh button all start a load; the view id tells the base
		// task which kind of load it is.
		case R.id.headview:
		case R.id.footview:
		case R.id.refresh:
			new LoadAsyncFill(v.getId()).execute();
			break;
		case R.id.button_op:
			// Ignores button clicks while a removal is still running, so only one removal is in
			// flight at a time.
			if (mAsyncRelieve != null && mAsyncRelieve.isActive())
				break;
			// Row position stored in the button tag by AdapterBlack.getView.
			final int pos = (Integer) v.getTag();
			UserGeneral user = mAdapterUsergeneral.getItem(pos);
			AlertDlg dlg = new AlertDlg(this, user.nickName + ": 解除黑名单");
			// The removal starts only when the dialog's OK action is pressed.
			dlg.setOk("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAsyncRelieve = new AsyncClick(pos);
					mAsyncRelieve.execute();
				}
			});
			break;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header views. With one header, a click at position 3 maps to
		// adapter item 2.
		position = position - l.getHeaderViewsCount();
		UserGeneral user = mAdapterUsergeneral.getItem(position);
		Intent it = new Intent(this, HomePageAct.class).putExtra("UId", user.uid);
		it.putExtra("Nick", user.nickName);
		startActivity(it);
	}

	private void loadControls() {
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		mAdapterUsergeneral.setView(getListView(), null, null);
		setListAdapter(mAdapterUsergeneral);
		// 标题栏
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	/******************** 异步加载黑名单 ********************/
	private class LoadAsyncFill extends LoaderAsyncTask {

		public LoadAsyncFill(int viewSrc) {
			super(BlackListAct.this, viewSrc);
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			mListData = ((UserService) mService).loadBlackList(getPageRowIndex());
			// An empty page only sets a hint toast; the task still returns true.
			if (Helper.isNullList(mListData))
				mToastStr = "您还没有添加黑名单用户，在Ta的主页可黑Ta！";
			return true;
		}
	}

	AsyncClick mAsyncRelieve;

	public class AsyncClick extends LoaderAsyncTask {
		long uid;
		int position;

		public AsyncClick(int pos) {
			super(BlackListAct.this);
			position = pos;
			// The uid is captured on the UI thread when the task is created, and the position is
			// kept so the row can be removed afterwards.
			uid = mAdapterUsergeneral.getItem(pos).uid;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			return ((UserService) mService).blackListDel(uid);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure.
			if (result == null)
				result = false;
			if (result) {
				mAdapterUsergeneral.removeItem(position);
				mAdapterUsergeneral.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	};

	/********************** 自定义的内容适配器 *****************/
	private class AdapterBlack extends ListBaseAdapter<UserGeneral> {
		LayoutInflater mInflater;

		public AdapterBlack() {
			mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolderUsergeneral holder = null;
			if (view == null) {
				holder = new ViewHolderUsergeneral();
				view = holder.initView(mInflater);
				// The button text and listener are the same for every row, so they are set once
				// when the row is created.
				holder.buttonOp.setOnClickListener(BlackListAct.this);
				holder.buttonOp.setText("解除黑名单");
				view.setTag(holder);
			} else
				holder = (ViewHolderUsergeneral) view.getTag();
			UserGeneral user = getItem(position);
			holder.showUser(user);
			holder.buttonOp.setTag(position);
			return view;
		}
	}
}
