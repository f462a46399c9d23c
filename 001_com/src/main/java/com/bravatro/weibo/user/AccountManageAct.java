/*
 * Lists the third-party accounts that can be linked for sharing, and lets the user link or unlink
 * them. The adapter is filled from SyncAccountService when the screen is built. Tapping a row
 * caches that account and opens its login screen, and the list is redrawn when that screen
 * returns. A linked row shows a cancel button tagged with its account, which leads through a
 * confirm dialog to AsyncUnbind; on success AsyncUnbind clears the bound flag, redraws the list
 * and asks the service to reload accounts.
 */
package com.bravatro.weibo.user;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

/**
 * 账户管理： 设置账号绑定或取消
 */
public class AccountManageAct extends ListActivity implements View.OnClickListener {

	AccountAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view, 8,
				"平台分享管理");
		loadControls();
		// The reload runs after the adapter already holds the current account list from
		// loadControls.
		SyncAccountService.getService().AsyncLoadSyncAcc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws for any request or result code, so a bound flag changed while the login screen
		// was open shows up at once.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AsyncOathLogin sets "GuestRegist" when a guest binds an account that is already
		// registered, and this check reacts to that on return.
		if (CacheService.get("GuestRegist", true) != null) {
			AppHelper.checkGuestPermission(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel: // 取消
			final SyncAccount syncAccount = (SyncAccount) v.getTag();
			// The account whose id matches the stored "SyncAcc" value is the one in use for login,
			// so it cannot be unbound. When the preference is unset, it compares against -1.
			if(syncAccount.accoutId==Prefers.getPrefers().getValue("SyncAcc", -1)){
				Toast.makeText(this, "您在使用"+syncAccount.accountName+"账号登录，无法取消绑定", Toast.LENGTH_SHORT).show();
				break;
			}
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("取消提示:")
					.setMessage("确定取消对" + syncAccount.accountName + "的绑定吗?")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new AsyncUnbind(syncAccount).execute();
								}
							}).setNegativeButton("否", null).show();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) { // 绑定
		SyncAccount syncAccount = mAdapter.getItem(position);
		// The chosen account is put in the cache under "SyncAccount" before its login activity
		// starts with request code 100.
		CacheService.set("SyncAccount", syncAccount);
		startActivityForResult(new Intent(this, syncAccount.getLoginActClass()),
				100);
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		mAdapter = new AccountAdapter();

		List<SyncAccount> ls = SyncAccountService.getService().getAccounts();
		mAdapter.setListItems(ls);
		setListAdapter(mAdapter);
	}

	private class ViewHolder {
		public Button btnCancel;
		public TextView title;
		public ImageView indicator;
		public TextView status;
		public ImageView icon;
	}

	private class AccountAdapter extends ListBaseAdapter<SyncAccount> {
		LayoutInflater mInflater;
		/**
		 * Holds only the state of the row drawn last; each call to getView recomputes it for its
		 * own row.
		 */
		boolean binded;

		public AccountAdapter() {
			mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.account_mangage_item,
						null);

				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.status = (TextView) convertView
						.findViewById(R.id.status);
				viewHolder.btnCancel = (Button) convertView
						.findViewById(R.id.btn_cancel);
				// The listener is attached once, when a row view is inflated. Recycled views keep
				// it and get only a new tag below.
				viewHolder.btnCancel.setOnClickListener(AccountManageAct.this);
				viewHolder.indicator = (ImageView) convertView
						.findViewById(R.id.enter_into);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SyncAccount account = getItem(position);
			SyncAccountService.getService().drawLogo(viewHolder.icon, account);

			viewHolder.title.setText(account.accountName);
			// A bound account shows the cancel button and hides the enter indicator; an unbound
			// one shows the reverse.
			binded = account.binded == 1;
			viewHolder.status.setText(binded ? "已绑定" : "未绑定");
			viewHolder.status
					.setBackgroundResource(binded ? R.drawable.bg_unit_red_dull
							: R.drawable.bg_unit_gray_dull);
			viewHolder.btnCancel.setVisibility(binded ? View.VISIBLE
					: View.GONE);
			viewHolder.indicator.setVisibility(binded ? View.GONE
					: View.VISIBLE);
			// The button's tag is reset on every bind, so a recycled view always points to the
			// account it currently shows.
			viewHolder.btnCancel.setTag(account);
			return convertView;
		}
	}

	private class AsyncUnbind extends LoaderAsyncTask {
		SyncAccount mSyncAccount;

		public AsyncUnbind(SyncAccount syncAccount) {
			super(AccountManageAct.this);
			mSyncAccount = syncAccount;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			return ((UserService) mService)
					.cancelBindedAccount(mSyncAccount.accoutId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, so the bound flag and the list stay unchanged.
			result = result == null ? false : result;
			if (result) {
				mToastStr = "取消" + mSyncAccount.accountName + "的绑定成功!";
				// The flag is cleared on the shared account object, so the redraw right after
				// shows "未绑定" without waiting for the reload.
				mSyncAccount.binded = 0;
				mAdapter.notifyDataSetChanged();
				SyncAccountService.getService().AsyncLoadSyncAcc();
			}
			super.onPostExecute(result);
		}
	}
}
