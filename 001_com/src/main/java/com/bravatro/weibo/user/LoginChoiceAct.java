/*
 * Shows the login choices. It builds a grid of up to six account types, and any further accounts
 * go into a scrollable list of rows beneath it. A click dispatches on the account. The app's own
 * accounts open LoginAct. The visitor entry runs a background guest login. Every other account is
 * put in the cache and its own login activity is started. A "user_group_add" cache entry switches
 * the screen into add-account mode, which changes the title, the back button and what the back key
 * does. There is also a registration dialog.
 */
package com.bravatro.weibo.user;

import a.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.LinkedList;
import java.util.List;

/**
 * 登录方式选择..
 */
public class LoginChoiceAct extends Activity implements View.OnClickListener {

	/**
	 * Built by loadSyncAccount. The first six entries feed the grid and any entries from index 6
	 * on become rows below it, so positions in this list match both views.
	 */
	List<SyncAccount> mListAccount;

	GridAdapter mAdapter;
	
	/**
	 * Evaluated once, when the activity object is constructed. It is true when the cache holds a
	 * "user_group_add" entry.
	 */
	boolean mAddUser = (CacheService.get("user_group_add", false)!=null);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates with the themed context from MyEnvironment instead of this activity, so the
		// layout takes that context's theme.
		LayoutInflater inflater = LayoutInflater.from(MyEnvironment.getThemeContext()); 
		setContentView(inflater.inflate(R.layout.login_choice, null));

		// Must run after setContentView, because it looks up views in the inflated layout.
		loadControls();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The two extras are checked independently, so one intent can both finish this screen and
		// start the redirect.
		boolean isFinished = intent.getBooleanExtra("IsFinish", false);
		if(isFinished) finish();
		
		Intent redirectIntent = intent.getParcelableExtra("RedirectIntent");
		if(redirectIntent != null) startActivity(redirectIntent);
	}  
	  
	/**
	 * The current guest-login task. It is checked before a new one starts, so repeated taps don't
	 * launch a second login while one is active.
	 */
	LoginTask mLoginTask;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.layout_account_item:
		case R.id.layout_item:
			// Grid cells are tagged with a ViewHolder and the extra rows with the SyncAccount
			// itself. A view with no tag is ignored.
			if(v.getTag()==null) break;
			SyncAccount account;
			if(v.getId()==R.id.layout_item) {
				ViewHolder holder = (ViewHolder) v.getTag();
				account = holder.account;
			} else account = (SyncAccount) v.getTag();
			// The custom variant opens LoginAct with SelfMelrato=false. Accounts that don't match
			// the visitor flag are handed over through the "SyncAccount" cache key, the same key
			// LoginOathWebAct and LoginQQAct read in onCreate.
			if(account.accoutId==SyncAccount.ID_melrato) {
				startActivity(new Intent(this, LoginAct.class));
			} else if(account.accoutId==SyncAccount.ID_melrato_custom) {
				startActivity(new Intent(this, LoginAct.class).putExtra("SelfMelrato", false));
			} else if("visitor".equals(account.flag)) {
				if(mLoginTask!=null&&mLoginTask.isActive()) break;
				mLoginTask = new LoginTask();
				mLoginTask.execute();
			} else {
				CacheService.set("SyncAccount", account);
				// AsUser=true means log in as this account. LoginQQAct uses the flag to choose
				// between login and addBindingAccount.
				startActivity(new Intent(this, account.getLoginActClass()).putExtra("AsUser", true));
			}
			break;
		case R.id.btn_visitor:
			if(mLoginTask!=null&&mLoginTask.isActive()) break;
			mLoginTask = new LoginTask();
			mLoginTask.execute();
			break;
		case R.id.btn_regist: //弹出对话框，选择注册方式：
			// Index 0 opens email registration and 1 opens SMS registration. Index 2 matches
			// neither branch, so it only dismisses the dialog.
			String[] items = new String[] {"邮箱地址注册","手机号码注册","取消"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog dialog = builder.setItems(items, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0) {
						startActivity(new Intent(LoginChoiceAct.this, RegistEmailAct.class));
					} else if(which==1) {
						startActivity(new Intent(LoginChoiceAct.this, RegistSmsAct.class));
					}
				}
				
			}).create();
			dialog.show();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In normal mode the back key forwards to RootAct and consumes the event instead of
		// closing this screen. In add-account mode the default behaviour applies.
		if(!mAddUser&&keyCode==KeyEvent.KEYCODE_BACK) {
			RootAct.forward(this, (Intent) null, true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadSyncAccount() {
		// A null from the service becomes an empty list, so the add(0, ...) calls and the size
		// checks below work.
		mListAccount = SyncAccountService.getService().getAccounts();
		if(mListAccount==null) mListAccount = new LinkedList<SyncAccount>();
		// Both built-in entries are inserted at index 0. When both flags are set, the app-name
		// entry ends up first and the other second, ahead of the service accounts.
		if(Config.MELRATO_ACCOUNT_LOGIN) {
			SyncAccount account = new SyncAccount();
			account.accountName = "微录客";
			mListAccount.add(0, account);
		}
		if(Config.APP_ACCOUNT_LOGIN) {
			SyncAccount account = new SyncAccount();
			account.accoutId = SyncAccount.ID_melrato_custom;
			account.accountName = getResources().getString(R.string.app_name_cn);
			mListAccount.add(0, account);
		}
		// At most one header button is enabled. Guest mode shows the visitor button, and only
		// outside guest mode does add-account mode show the back button.
		if(Prefers.getPrefers().isGuestLogin()) {
			View btn = findViewById(R.id.btn_visitor);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		} else if(mAddUser) {
			View btn = findViewById(R.id.back);
			btn.setOnClickListener(this);
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadControls() {
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(R.string.title_main);
		if(mAddUser) {
			title.setText("添加账号");
		}
		title = (TextView) this.findViewById(R.id.title2);
		title.setText("推荐以下账号登录客户端，请点击相应图标:");
		findViewById(R.id.btn_regist).setOnClickListener(this);
		// Fills mListAccount and wires the header buttons. It must come before the adapter setup
		// below, which reads the list.
		loadSyncAccount(); //必须!!
		GridView grid = (GridView) this.findViewById(R.id.grid);
		mAdapter = new GridAdapter();
		mAdapter.setListItems(mListAccount);
		grid.setAdapter(mAdapter);
		// Example: with 9 accounts the grid shows positions 0 to 5 and initMoreAccountLogin adds
		// rows for 6, 7 and 8. With 6 or fewer, the extra scroll area is hidden.
		if(mListAccount.size()>6) {
			initMoreAccountLogin();
			AppHelper.closeOverScrollMode((ScrollView)findViewById(R.id.scroll_more_account));
		} else findViewById(R.id.scroll_more_account).setVisibility(View.GONE);
	}
	
	private void initMoreAccountLogin() {
		LayoutInflater inflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		LinearLayout container = (LinearLayout) findViewById(R.id.layout_more_account);
		int size = mListAccount.size();
		// Starts at 6 to pick up exactly the accounts that the grid's getCount leaves out.
		for(int i=6;i < size;i++) {
			SyncAccount acc = mListAccount.get(i);
			View v = inflater.inflate(R.layout.account_login_item, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(acc.accountName + "账号登录");
			SyncAccountService.getService().drawView((ImageView)v.findViewById(R.id.icon), acc);
			v.setOnClickListener(this);
			v.setTag(acc);
			container.addView(v);
		}
		
	}
	
	/**
	 * Grid adapter capped at six cells. Its count is read from the outer mListAccount, the same
	 * list passed to setListItems.
	 */
	private class GridAdapter extends ListBaseAdapter<SyncAccount> {

		LayoutInflater mInflater;
		public GridAdapter() {
			mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		}
		
		LoaderService service = LoaderService.getService();
		@Override
		public int getCount() {
			return mListAccount.size()>6?6:mListAccount.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View recycling. A new cell gets its holder and the activity as click listener once.
			// A reused cell keeps both, and only the holder's account and contents are rebound
			// below.
			if(convertView==null) {
				convertView = mInflater.inflate(R.layout.login_choice_grid_item, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.logo);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				
				convertView.setOnClickListener(LoginChoiceAct.this);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SyncAccount acc = getItem(position);
			// Rebinding the account on every call keeps clicks pointing at the account now shown
			// when cells are recycled.
			holder.account = acc;
			// The app's own account kinds use bundled drawables. Other accounts get their logo
			// from SyncAccountService.
			if(acc.accoutId==SyncAccount.ID_melrato) {
				holder.logo.setImageDrawable(LoginChoiceAct.this.getResources().getDrawable(R.drawable.logo_melrato));
			} else if(acc.accoutId==SyncAccount.ID_melrato_custom) {
				holder.logo.setImageDrawable(LoginChoiceAct.this.getResources().getDrawable(R.drawable.logo));
			} else {
				SyncAccountService.getService().drawLogo(holder.logo, acc);
			}
			holder.title.setText(acc.accountName + "账号");
			return convertView;
		}
		
	}
	
	private class ViewHolder {
		ImageView logo;
		TextView title;
		SyncAccount account;
	}
	
	/**
	 * Guest login. It logs in on a background thread with fixed credentials and, on success, calls
	 * LoginUser.loginPost on the UI thread.
	 */
	private class LoginTask extends LoaderAsyncTask {
		
		public LoginTask() {
			super(LoginChoiceAct.this);
		}

		LoginUser loginUser;
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service;
			// Also stored in mService, a field of LoaderAsyncTask.
			mService = service = new UserService();
			loginUser = service.login("Visitor*User", "no", null); 
			return loginUser!=null?true:false;
		}
		
		protected void onPostExecute(Boolean result) {
			// Null is treated as failure, so the unboxing in the next test cannot throw.
			if(result==null) result=false;
			if(result) loginUser.loginPost(Long.MAX_VALUE, LoginChoiceAct.this);
			super.onPostExecute(result);
		}
	}
}
