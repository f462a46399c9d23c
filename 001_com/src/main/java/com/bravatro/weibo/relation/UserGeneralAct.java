/*
 * Shows one user's following, fan or friend list, chosen by the "UserIndex" and "Uid" intent
 * extras, and lets the viewer act on each entry. onCreate reads the extras, builds the adapter and
 * controls, then starts a LoadAsyncFill that fetches a page through UserService. The refresh and
 * footer views start further loads. Each row's button label selects the relation action that
 * LoadAsyncClick runs; on success the adapter's item is changed in place or removed. Rows are
 * bound in AdapterUsergeneral, which uses the shared LoadImgHandler for avatars.
 */
package com.bravatro.weibo.relation;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class UserGeneralAct extends ListActivity implements View.OnClickListener {
	public final static int USER_INDEX_FOCUS = 0;
	public final static int USER_INDEX_FANS = 1;
	public final static int USER_INDEX_FRIEND = 2;
	/**
	 * Shared with the LoaderService singleton in onResume so avatar loads report back to this
	 * screen.
	 */
	LoadImgHandler mHandler = new LoadImgHandler();

	AdapterUsergeneral mAdapterUsergeneral;
	View mFootView;
	/**
	 * Also indexes the titles array in initIntentParam, so it must stay within 0..3.
	 */
	int mUserIndex; // 0:关注 1:粉丝 2:好友
	String mTitle;
	long mUid;
	/**
	 * These label strings double as action keys: onClick and LoadAsyncClick compare the button's
	 * text against them, so changing one changes which action a button triggers.
	 */
	final String TXT_FRIEND_DEL = "删除好友";
	final String TXT_ATTENTION_CANCEL = "取消关注";
	final String TXT_FANS_DEL = "移除粉丝";
	final String TXT_ATTENTION_ADD = "加关注";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initIntentParam();
		// Must follow initIntentParam, because mTitle is only set there.
		new BaseFrameHead(this, R.layout.list_view, 10, mTitle);

		mAdapterUsergeneral = new AdapterUsergeneral();
		loadControls();
		// Runs after loadControls so the adapter already holds the list and footer views.
		new LoadAsyncFill(this, R.id.refresh).execute();
	}

	@Override
	protected void onResume() {
		// Set before super.onResume and on every resume, so the shared loader posts to this
		// screen's handler after returning from another activity.
		LoaderService.getService().setHandler(mHandler);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footview:
		case R.id.refresh:
			new LoadAsyncFill(this, v.getId()).execute();
			break;
		case R.id.back:
			finish();
			break;
		// The row's position was stored as the button tag in getView. Friend deletion first asks
		// for confirmation; every other label runs at once with -1 as the unused following flag.
		case R.id.button_op:
			String txt = ((Button) v).getText().toString();
			if (this.TXT_FRIEND_DEL.equals(txt)) {
				friendCancel((Integer) v.getTag());
			} else {
				new LoadAsyncClick(txt, (Integer) v.getTag(), -1).execute();
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		UserGeneral userGeneral = mAdapterUsergeneral.getItem(position);
		Intent intent = new Intent(this, HomePageAct.class).putExtra("UId",
				userGeneral.uid);
		intent.putExtra("Nick", userGeneral.nickName);
		startActivity(intent);
	}

	private void initIntentParam() {
		Intent intent = getIntent();
		mUserIndex = intent.getIntExtra("UserIndex", USER_INDEX_FOCUS);
		mUid = intent.getLongExtra("Uid", -1);
		// -1 means no "Uid" extra was given, so the list belongs to the logged-in user.
		if (mUid == -1) {
			mUid = CacheService.User_Id;
		}
		// Index 3 yields an empty title; any index outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		String[] titles = { "我的关注", "我的粉丝", "我的好友", "" };
		if (CacheService.User_Id != mUid) {
			titles[0] = "TA的关注";
			titles[1] = "TA的粉丝";
			titles[2] = "TA的好友";
		}
		mTitle = titles[mUserIndex];
	}

	private void loadControls() {
		mFootView = LayoutInflater.from(MyEnvironment.getThemeContext())
				.inflate(R.layout.list_foot, null);
		mFootView.setOnClickListener(this);
		mAdapterUsergeneral.setView(getListView(), mFootView, null);

		// The footer is added before setListAdapter so the ListView wraps the adapter with its
		// footer.
		getListView().addFooterView(mFootView);
		setListAdapter(mAdapterUsergeneral);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void friendCancel(final int pos) {
		UserGeneral userGeneral = mAdapterUsergeneral.getItem(pos);
		// Strips the alpha prefix so the HTML font tag gets a plain colour, e.g. "#ff336699"
		// becomes "#336699".
		String color = this.getResources().getString(R.color.nick_name_txt)
				.replace("#ff", "#");
		String mess = "确定删除好友 <font color=" + color + ">"
				+ TextUtils.htmlEncode(String.valueOf(userGeneral.nickName)) + "</font> 吗?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示:");
		View view = LayoutInflater.from(this).inflate(R.layout.friend_del_notice, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
		TextView notice = (TextView) view.findViewById(R.id.notice);
		notice.setText(Html.fromHtml(mess));

		builder.setView(view);
		builder.setPositiveButton(" 确  定 ",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checkbox state is passed as 1 or 0 and reaches UserService.friendCancel as
				// its second argument.
				new LoadAsyncClick(TXT_FRIEND_DEL, pos, checkBox.isChecked() ? 1 : 0).execute();
			}
		}).setNegativeButton(" 取  消 ", null);
		builder.create().show();
	}

	private class LoadAsyncFill extends LoaderAsyncTask {
		public LoadAsyncFill(Context context, int viewSrc) {
			super(context, viewSrc);
			// The fill task delivers its fetched page into this adapter.
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// If mUserIndex is 3, no service call is made, mListData stays unset, and the task
			// still reports success.
			if (mUserIndex == USER_INDEX_FRIEND) {
				mListData = service.loadFriends(mUid, getPageRowIndex());
			} else if (mUserIndex == USER_INDEX_FOCUS) {
				mListData = service.loadFollowings(mUid, getPageRowIndex());
			} else if (mUserIndex == USER_INDEX_FANS) {
				mListData = service.loadFollowers(mUid, getPageRowIndex());
			}
			return true;
		}
	}

	private class LoadAsyncClick extends LoaderAsyncTask {
		String mFuncTxt;
		UserGeneral userGeneral;
		int mFollowing;

		public LoadAsyncClick(String title, int pos, int following) {
			super(UserGeneralAct.this);
			// The item is captured now, so the result is applied to the same object even if
			// positions shift before the task finishes.
			userGeneral = mAdapterUsergeneral.getItem(pos);
			mFollowing = following;
			mFuncTxt = title;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			if (mFuncTxt.equals(TXT_FRIEND_DEL)) {
				return service.friendCancel(userGeneral.uid, mFollowing);
			} else if (mFuncTxt.equals(TXT_FANS_DEL)) {
				return service.followerCancel(userGeneral.uid);
			} else if (mFuncTxt.equals(TXT_ATTENTION_ADD)) {
				return service.followingAdd(userGeneral.uid);
			} else if (TXT_ATTENTION_CANCEL.equals(mFuncTxt)) {
				return service.followingCancel(userGeneral.uid);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result, for example from an interrupted task, is treated as failure, so the
			// list is left unchanged.
			if (result == null) {
				result = false;
			}
			if (result) {
				if (mFuncTxt.equals(TXT_FRIEND_DEL)) {
					mAdapterUsergeneral.removeItem(userGeneral);
				} else if (mFuncTxt.equals(TXT_FANS_DEL)) {
					mAdapterUsergeneral.removeItem(userGeneral);
				} else if (mFuncTxt.equals(TXT_ATTENTION_ADD)) {
					// Only the relation field is changed; getView turns it into
					// TXT_ATTENTION_CANCEL when the row is redrawn.
					userGeneral.relation = Userinfo.RELATION_ATTENTION;
				} else if (TXT_ATTENTION_CANCEL.equals(mFuncTxt)) {
					userGeneral.relation = Userinfo.RELATION_NO;
				}
				mAdapterUsergeneral.notifyDataSetChanged();
			}
			// Called whether the action succeeded or failed, so the base task always finishes its
			// own post-execute handling.
			super.onPostExecute(result);
		}
	}

	private class AdapterUsergeneral extends ListBaseAdapter<UserGeneral> {
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment
				.getThemeContext());

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderUsergeneral viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolderUsergeneral();
				convertView = viewHolder.initView(mInflater);
				viewHolder.buttonOp.setOnClickListener(UserGeneralAct.this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderUsergeneral) convertView.getTag();
			}
			UserGeneral user = getItem(position);

			// The position tag on the avatar view lets the shared loader tell whether a recycled
			// row still shows this user.
			viewHolder.profile.setTag(position);
			LoaderService.getService().drawView(viewHolder.profile, user);

			viewHolder.nickname.setText(user.nickName);
			viewHolder.gender.setImageResource(user.sex == AccountInfo.SEX_FEMALE ? R.drawable.female : R.drawable.male);
			viewHolder.countDes.setText("视频：" + user.video_count + "     "+ "粉丝：" + user.fans_count);
			viewHolder.des.setText(user.des);
			AccountInfo.drawVerify(viewHolder.verify, user.verifyType);
			// Maps relation to the button label. For example, a RELATION_FANS user shows
			// TXT_FANS_DEL on the viewer's own list but TXT_ATTENTION_ADD on another user's list.
			// RELATION_FANS_ATTENTION on the viewer's own fans list shows TXT_FANS_DEL, and
			// elsewhere shows TXT_ATTENTION_CANCEL.
			if (user.relation == Userinfo.RELATION_FRIEND) {
				viewHolder.buttonOp.setText(TXT_FRIEND_DEL);
			} else if (user.relation == Userinfo.RELATION_ATTENTION) {// 我已粉丝对方
				viewHolder.buttonOp.setText(TXT_ATTENTION_CANCEL);
			} else if (user.relation == Userinfo.RELATION_FANS) {
				if (CacheService.User_Id == mUid) {
					viewHolder.buttonOp.setText(TXT_FANS_DEL);
				} else {
					viewHolder.buttonOp.setText(TXT_ATTENTION_ADD);
				}
			} else if (user.relation == Userinfo.RELATION_FANS_ATTENTION) {
				if (CacheService.User_Id == mUid) {
					viewHolder.buttonOp.setText(mUserIndex == USER_INDEX_FANS ? TXT_FANS_DEL : TXT_ATTENTION_CANCEL);
				} else {
					viewHolder.buttonOp.setText(TXT_ATTENTION_CANCEL);
				}
			} else {
				viewHolder.buttonOp.setText(TXT_ATTENTION_ADD);
			}
			// Reset on every bind because recycled rows keep the previous position.
			viewHolder.buttonOp.setTag(position);
			return convertView;
		}
	}

}
