/*
 * Shows a paged user list whose source depends on the "UserIndex" intent extra: an account's
 * relations, loadTelRelation, or public users filtered by type and sex. Rows come from
 * AdapterAttention with this activity as their click listener, so follow buttons reach onClick,
 * which runs an AttentionAsyncClick after a guest-permission check. In public-user mode a header
 * icon opens a sex filter dialog, and a changed filter reloads the list as a refresh. onResume
 * registers this activity's LoadImgHandler with LoaderService.
 */
package com.bravatro.weibo.relation;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class UserAttentionAct extends ListActivity implements View.OnClickListener {
	/**
	 * Mode values read from "UserIndex" and checked in loadControls and LoadAsyncFill; any other
	 * value assigns no list data.
	 */
	public final static int USER_INDEX_ACCOUNT_TO_RELATION = 3;
	public final static int USER_INDEX_TEL_TO_RELATION = 4;
	public final static int USER_INDEX_USER_MAX = 5;

	AdapterAttention mAdapterUsergeneral;
	int mUserIndex, mAccounID, mUserMaxType;
	ImageView mImageSexSwitch;
	String mTitle;
	int mSexParam;
	/**
	 * Handed to LoaderService on every resume, replacing any handler another screen set.
	 */
	LoadImgHandler mHandler = new LoadImgHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initIntentParam();
		// 生成列表头
		new BaseFrameHead(this, R.layout.list_view_pull, 14, mTitle);
		// 内容适配器
		mAdapterUsergeneral = new AdapterAttention(this, this);
		// 生成控制
		loadControls();
		// 加载首页
		new LoadAsyncFill(0).execute();
	}

	@Override
	protected void onResume() {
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
		case R.id.footview:
		case R.id.refresh:
			new LoadAsyncFill(v.getId()).execute();
			break;
		case R.id.button_op:
			// Does nothing when the guest check fails, and starts a new follow task only when no
			// earlier one is still active.
			if (AppHelper.checkGuestPermission(this)) {
				if (mAsyncAttention == null || !mAsyncAttention.isActive()) {
					mAsyncAttention = new AttentionAsyncClick(this, mAdapterUsergeneral, (Integer) v.getTag());
					mAsyncAttention.execute();
				}
			}
			break;
		case R.id.relist:
			popSexSelect();
			break;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		position = position - l.getHeaderViewsCount();
		UserGeneral user = mAdapterUsergeneral.getItem(position);
		Intent it = new Intent(this, HomePageAct.class).putExtra("UId", user.uid);
		it.putExtra("Nick", user.nickName);
		startActivity(it);
	}

	private void initIntentParam() {
		Intent it = getIntent();
		mUserIndex = it.getIntExtra("UserIndex", 0);
		mTitle = it.getStringExtra("Title");
		// -1 when the extras are absent; the account id is used only in
		// USER_INDEX_ACCOUNT_TO_RELATION mode and the user type only in USER_INDEX_USER_MAX mode.
		mAccounID = it.getIntExtra("AccountID", -1);
		mUserMaxType = it.getIntExtra("UserType", -1);
	}

	private void loadControls() {
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		mAdapterUsergeneral.setView(getListView(), null, null);
		setListAdapter(mAdapterUsergeneral);
		// 头部
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// 全用户的
		if (mUserIndex == USER_INDEX_USER_MAX) {
			mImageSexSwitch = (ImageView) findViewById(R.id.relist);
			mImageSexSwitch.setImageResource(R.drawable.sex_all);
			mImageSexSwitch.setOnClickListener(this);
		}
	}

	private void popSexSelect() {
		String[] items = { "只看女", "只看男", "看全部", "取消" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts from the current filter, so "取消" (index 3) leaves it unchanged and causes
				// no reload.
				int sex = mSexParam;
				if (which == 0) {
					sex = AccountInfo.SEX_FEMALE;
					mImageSexSwitch.setImageResource(R.drawable.sex_girl);
				} else if (which == 1) {
					sex = AccountInfo.SEX_MALE;
					mImageSexSwitch.setImageResource(R.drawable.sex_boy);
				} else if (which == 2) {
					sex = AccountInfo.SEX_ALL;
					mImageSexSwitch.setImageResource(R.drawable.sex_all);
				}
				// Reloads only when the filter really changed, using the refresh id so the base
				// task treats it as a refresh.
				if (mSexParam != sex) {
					mSexParam = sex;
					new LoadAsyncFill(R.id.refresh).execute();
				}
			}
		}).create();
		alertDialog.show();
	}

	/******************** 异步加载用户列表 ********************/
	private class LoadAsyncFill extends LoaderAsyncTask {

		public LoadAsyncFill(int viewSrc) {
			super(UserAttentionAct.this, viewSrc);
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			// Exactly one loader runs, chosen by mode. In any other mode mListData is not assigned
			// here, and the task still returns true.
			if (mUserIndex == USER_INDEX_ACCOUNT_TO_RELATION)
				mListData = ((UserService) mService).loadAccountRelation(mAccounID, getPageRowIndex());
			else if (mUserIndex == USER_INDEX_TEL_TO_RELATION)
				mListData = ((UserService) mService).loadTelRelation(getPageRowIndex());
			else if (mUserIndex == USER_INDEX_USER_MAX)
				mListData = ((UserService) mService).loadPublicUser(mUserMaxType, mSexParam, getPageRowIndex(), true);
			return true;
		}
	}

	/**
	 * Kept so onClick can check whether the previous follow task is still active.
	 */
	AttentionAsyncClick mAsyncAttention;
}
