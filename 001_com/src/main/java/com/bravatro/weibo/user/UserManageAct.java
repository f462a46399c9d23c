/*
 * Manages the signed-in account plus up to ten saved accounts kept in preferences under keys
 * "UGM_1" onward, shown in a list with one selected row. Index 0 of mListData is always the
 * current login user, and only entries from index 1 on are saved back in onDestroy. onNewIntent
 * receives accounts added through LoginChoiceAct, and the edit toggle reveals per-row delete
 * buttons. Leaving by back key or back button either simply finishes or, when another account is
 * selected, runs LoginTask; a successful switch moves that account to index 0.
 */
package com.bravatro.weibo.user;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.LinkedList;
import java.util.List;

public class UserManageAct extends ListActivity implements View.OnClickListener {
	/**
	 * Account rows; position 0 is the active account, followed by the saved ones in preference-key
	 * order.
	 */
	List<LoginUser> mListData = new LinkedList<LoginUser>();
	boolean mEditStatus;
	/**
	 * Row currently marked with the check icon; it starts at 0, the active account, and is the
	 * account used by checkUserSwitch.
	 */
	int mSelIndex;
	UserAdapter mAdapter;
	LoginTask mAsynTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.user_manage,
				24, "账号管理");
		loadControls();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An account that comes back with a uid already listed replaces that entry in place; any
		// other account is appended, so no uid is listed twice.
		LoginUser user = (LoginUser)intent.getSerializableExtra("LoginUser");
		if(user != null) {
			boolean relplaced = false;
			int i = 0;
			for(LoginUser it:mListData) {
				if(it.uid == user.uid) {
					mListData.set(i, user);
					relplaced = true;
					break;
				}
				i++;
			}
			if(!relplaced) mListData.add(user);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag set by the add_user click.
		CacheService.set("user_group_add", null);
		int len = mListData.size();
		Prefers prefers = Prefers.getPrefers();
		StringBuilder sBuilder = new StringBuilder();
		// Starts at 1 because index 0 is the active account and is not stored here. Each entry is
		// five newline-joined fields, the format loadData splits.
		for(int i=1; i<len; i++) {
			LoginUser user = mListData.get(i);
			sBuilder.setLength(0);
			sBuilder.append(user.user).append("\n").append(user.pw)
					.append("\n").append(user.uid)
					.append("\n").append(user.nickName)
					.append("\n").append(user.accountId);
			prefers.setValue("UGM_"+i, sBuilder.toString());
		}
		// Clearing the key just past the last entry ends the saved sequence, because loadData
		// stops at the first missing key. For example, with 3 rows, UGM_1 and UGM_2 are written
		// and UGM_3 is cleared.
		prefers.setValue("UGM_"+len, null);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean msgout = true;
		// Back is consumed (returns true) so the account-switch check runs instead of the default
		// finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkUserSwitch();
		} else {
			msgout = super.onKeyDown(keyCode, event);
		}
		return msgout;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows shift ListView positions, so the position is made relative to mListData
		// before comparing with mSelIndex.
		position -= getListView().getHeaderViewsCount();
		if(position != mSelIndex) {
			mSelIndex = position;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			checkUserSwitch();
			break;
		case R.id.submit:
			// Toggling edit mode re-renders every row so delete buttons and indicators swap
			// visibility.
			mEditStatus = !mEditStatus;
			mAdapter.notifyDataSetChanged();
			((Button)v).setText(mEditStatus?"完成":"编辑");
			break;
		case R.id.add_user:
			CacheService.set("user_group_add", true);
			Intent intent = new Intent(this, LoginChoiceAct.class);
			startActivity(intent);
			break;
		case R.id.btn_del:
			// The tag is the row position, set in getView only while edit mode is on, which is the
			// only time the delete button is visible.
			int pos = (Integer)v.getTag();
			accountDel(pos);
			break;
		}
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView title;
		public Button btnDel;
		public ImageView indicator;
	}

	private class UserAdapter extends ListBaseAdapter<LoginUser> {
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment
				.getThemeContext());
		boolean binded;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.user_manage_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.btnDel = (Button) convertView.findViewById(R.id.btn_del);
				holder.btnDel.setOnClickListener(UserManageAct.this);
				holder.indicator = (ImageView) convertView
						.findViewById(R.id.enter_into);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			LoginUser loginUser = getItem(position);

			holder.title.setText(loginUser.nickName);
			// Recycled views keep old state, so both branches set the visibility of the delete
			// button and the indicator every time.
			if(mEditStatus) {
				holder.btnDel.setTag(position);
				holder.btnDel.setVisibility(View.VISIBLE);
				holder.indicator.setVisibility(View.GONE);
			} else {
				holder.btnDel.setVisibility(View.GONE);
				holder.indicator.setVisibility(View.VISIBLE);
			}
			holder.icon.setVisibility(position==mSelIndex?View.VISIBLE:View.INVISIBLE);
			return convertView;
		}
	}
	
	private void loadControls() {
		Button btn = (Button)findViewById(R.id.submit);
		btn.setText("编辑");
		btn.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.add_user).setOnClickListener(this);

		// The adapter is given mListData itself after loading, so the later changes to the list
		// appear through notifyDataSetChanged.
		mAdapter = new UserAdapter();
		loadData();
		mAdapter.setListItems(mListData);
		setListAdapter(mAdapter);
	}
	
	private void loadData() {
		mListData.add(CacheService.getLoginUser());
		Prefers prefers = Prefers.getPrefers();
		// Reads at most ten saved accounts and stops at the first missing or malformed entry,
		// meaning one that does not split into exactly 5 fields. accountId is left unset when the
		// fifth field fails Helper.isInteger.
		for(int i=1; i<11; i++) {
			String info = prefers.getValue("UGM_"+i);
			if(info == null) break;
			String[] page = info.split("\n");
			if(page.length !=5) break;
			LoginUser user = new LoginUser();
			user.user = page[0];
			user.pw = page[1];
			user.uid = Helper.parseLong(page[2]);
			user.nickName = page[3];
			if(Helper.isInteger(page[4]))
				user.accountId = page[4];
			mListData.add(user);
		}
	}
	
	private void accountDel(int position) {
		mListData.remove(position);
		// Removing the last account logs out. Otherwise a selection at or after the removed row
		// falls back to 0; for example, if row 2 is selected and row 1 is deleted, row 0 becomes
		// selected.
		if(mListData.size() == 0) {
			BaseFrameUser.logout(this);
		} else {
			if(mSelIndex >= position)
				mSelIndex = 0;
			mAdapter.notifyDataSetChanged();
		}
	}


	private void checkUserSwitch() {
		LoginUser user = mListData.get(mSelIndex);
		// An unchanged selection just closes the screen. A new LoginTask starts only if none
		// exists or the previous one is no longer active, so repeated back presses do not log in
		// twice.
		if(user.uid == CacheService.getUid())
			finish();
		else if(mAsynTask==null || !mAsynTask.isActive()) {
			mAsynTask = new LoginTask();
			mAsynTask.execute();
		}
	}
	
	private class LoginTask extends LoaderAsyncTask {
		LoginUser loginUser;
		public LoginTask() {
			super(R.string.txt_user_switch, UserManageAct.this);
			// The selected account is captured when the task is created, so later row clicks do
			// not change which account logs in.
			loginUser = UserManageAct.this.mListData.get(mSelIndex);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;

			UserService service = new UserService();
			mService = service;
			// On failure login yields null and loginUser becomes null; only a non-null result is
			// cached and triggers the account-sync load.
			loginUser = service.login(loginUser.user, loginUser.pw,
					loginUser.accountId);

			if (loginUser != null) {
				CacheService.getService().cacheUser(loginUser);
				SyncAccountService.getService().loadSyncAcc(false);
				success = true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null)
				result = false;
			boolean doFinish = true;
			if(result) {
				// The switched-to account moves to index 0 so it is treated as the active one and
				// left out of the saved entries in onDestroy.
				UserManageAct.this.mListData.remove(mSelIndex);
				UserManageAct.this.mListData.add(0, loginUser);
				mAdapter.notifyDataSetChanged();
				mToastStr = "账号切换成功！";
				BaseFrameUser.loginSwitch(UserManageAct.this);
			} else {
				mToastStr = "账号切换失败！";
				// On a server error the account is dropped from the list and the screen stays
				// open; other failures still finish the activity.
				if(mService.isServerErr()) {
					mToastStr = "账号自动登录失败,请尝试重新添加账号";
					accountDel(mSelIndex);
					doFinish = false;
				}
			}
			super.onPostExecute(result);
			if(doFinish) UserManageAct.this.finish();
		}
	}
}
