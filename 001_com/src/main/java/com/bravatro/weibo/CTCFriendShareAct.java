/*
 * Lets the user pick up to five phone numbers to share with, using three tabs: a 189 friends list
 * loaded through UserService, the phone's contacts, and free-text input. All tabs share mTelMap,
 * which maps each chosen number to the tab it is counted under. List rows read mTelMap for their
 * check state, refreshCountView turns it into per-tab counts, and parseInput replaces its
 * input-attributed entries. On confirm the chosen numbers are checked and saved comma-joined to
 * preferences, and loadControls reads them back the next time the screen opens.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles the buttons, the tab labels and each row's check icon; onListItemClick forwards row taps
 * to the same check handling.
 */
public class CTCFriendShareAct extends ListActivity implements
		View.OnClickListener {

	EditText mEditReceiver;
	AdapterUser mAdapterUser;
	/**
	 * Rows are {tel, name} arrays. mData189 stays null when the friend list is empty, and
	 * mDataLinks stays null until contacts load successfully.
	 */
	List<String[]> mData189;
	List<String[]> mDataLinks;
	String mDataInputs;
	/**
	 * Keys are unique, so picking the same number from two tabs keeps a single entry, counted
	 * under one tab.
	 */
	HashMap<String, Integer> mTelMap = new HashMap<String, Integer>();
	TextView mAccountAffix;

	/**
	 * Starts on the friends tab, and is also the value stored for numbers checked in a list.
	 */
	int mTabViewID = R.id.src_189;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ctc_friend_share);
		
		// May be null; it is only used to show the selection count after confirming.
		mAccountAffix = (TextView) CacheService.get("AccountAffix", true);

		loadControls();

		// Friends load after loadControls, so the adapter already exists when the task reads it
		// through getListAdapter.
		new AsyncLoadFriends().execute();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (v.getId()) {
		case R.id.back:
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:
			// Text in the box reaches mTelMap only here and on leaving the input tab, so
			// confirming while it is shown must parse it first.
			if (mTabViewID == R.id.src_input) {
				parseInput();
				refreshCountView();
			}

			// The limit counts numbers from all three tabs together; on failure the screen stays
			// open and nothing is saved.
			if (mTelMap.size() > 5) {
				Toast.makeText(this, "最多只可同时分享5个好友", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			String lts = "189,180,153,133";
			Iterator<String> iterTel = mTelMap.keySet().iterator();
			while (iterTel.hasNext()) {
				String tel = iterTel.next();
				// Only the first three characters are tested. One number with another prefix
				// aborts the whole confirm before anything is stored.
				if (lts.indexOf(tel.substring(0, 3)) == -1) {
					Toast
							.makeText(
									this,
									"翼分享只支持" + lts + " 开头的电信手机号码,\n\n当前含非电信手机号码,请修改",
									Toast.LENGTH_LONG).show();
					return;
				}
			}

			if (mTelMap.size() > 0) {
				StringBuilder sb = new StringBuilder();
				Iterator<String> iterTel189 = mTelMap.keySet().iterator();
				while (iterTel189.hasNext()) {
					String tel = iterTel189.next();
					sb.append(tel).append(",");
				}
				// Drops the trailing comma, so numbers a and b give "a,b," and then "a,b".
				if (sb.length() > 0) {
					sb.setLength(sb.length() - 1);
				}
				// Key "72" is the same key that loadControls reads to preselect numbers.
				Prefers.getPrefers().setValue("72",
						sb.toString());
				if (mAccountAffix != null) {
					mAccountAffix.setText(String.format(" 翼分享 [%d] ", mTelMap
							.size()));
				}
			} else {
				// An empty selection clears the saved list instead of storing an empty string.
				Prefers.getPrefers()
						.setValue("72", null);
			}
			finish();
			break;
		case R.id.check:
			ImageView check = (ImageView) v;
			String[] desc = (String[]) check.getTag();

			// The new state is taken from mTelMap, so a tap on the icon and a tap on the row both
			// toggle it. The tag holds the row's {tel, name}.
			if (!mTelMap.containsKey(desc[0])) {
				mTelMap.put(desc[0], mTabViewID);
				check.setSelected(true);
			} else {
				mTelMap.remove(desc[0]);
				check.setSelected(false);
			}
			refreshCountView();
			break;
		case R.id.src_189:
		case R.id.src_links:
		case R.id.src_input:
			// Tapping the tab already shown does nothing, so the input is not reparsed.
			if (id == mTabViewID) {
				break;
			}

			TextView tv = (TextView) findViewById(mTabViewID);
			tv.setSelected(false);
			tv.getPaint().setUnderlineText(false);

			tv = (TextView) v;
			tv.setSelected(true);
			tv.getPaint().setUnderlineText(true);

			// Leaving the input tab commits its text before the box is hidden; this check still
			// sees the old mTabViewID.
			if (mTabViewID == R.id.src_input) {
				parseInput();
				refreshCountView();
			}

			mTabViewID = v.getId();
			if (mTabViewID == R.id.src_189) {
				mAdapterUser.setListItems(mData189);
				mAdapterUser.notifyDataSetChanged();

				getListView().setVisibility(View.VISIBLE);
				mEditReceiver.setVisibility(View.GONE);
			} else if (mTabViewID == R.id.src_links) {
				// Contacts load on the first visit, and again on later visits if that load failed.
				if (mDataLinks == null) {
					new AsyncLoadLinks().execute();
				} else {
					mAdapterUser.setListItems(mDataLinks);
					mAdapterUser.notifyDataSetChanged();
				}

				getListView().setVisibility(View.VISIBLE);
				mEditReceiver.setVisibility(View.GONE);
			} else {
				getListView().setVisibility(View.GONE);
				mEditReceiver.setVisibility(View.VISIBLE);
				// Rebuilds the box from input-attributed numbers, so tokens dropped as invalid do
				// not reappear.
				refreshReceiverEdit();
			}

			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ImageView check = (ImageView) v.findViewById(R.id.check);
		if (check != null) {
			onClick(check);
		}
	}

	private void loadControls() {
		int[] widgetIds = { R.id.cancel, R.id.back, R.id.sure, R.id.src_189,
				R.id.src_links, R.id.src_input };
		for (int wid : widgetIds) {
			findViewById(wid).setOnClickListener(this);
		}

		TextView tv = (TextView) findViewById(mTabViewID);
		tv.getPaint().setUnderlineText(true);
		tv.setSelected(true);

		mEditReceiver = (EditText) findViewById(R.id.receivers);

		mAdapterUser = new AdapterUser();
		this.setListAdapter(mAdapterUser);

		// Restored numbers are first counted as input; the load tasks move those found in their
		// lists to their own tab through claimTels.
		String shareReceivers = Prefers.getPrefers().getValue("72");
		if (shareReceivers != null) {
			String[] tels = shareReceivers.split(",");
			for (String tel : tels) {
				mTelMap.put(tel, R.id.src_input);
			}
		}
	}

	/**
	 * Commas and semicolons become spaces before splitting, so "a,b;;c" yields a, b, an empty
	 * string and c. Tokens for which ValidateHelper.checkTel returns null go into a set that
	 * removes repeats.
	 */
	private void parseInput() {
		String val = mEditReceiver.getText().toString();
		val = val.replace(",", " ");
		val = val.replace(";", " ");
		String[] inputs = val.split(" ");
		HashSet<String> set = new HashSet<String>();
		int abandon = 0;
		for (String inp : inputs) {
			if (ValidateHelper.checkTel(inp) == null) {
				set.add(inp);
			} else {
				// Empty tokens from repeated separators are skipped without being counted.
				if (inp.length() > 0) {
					abandon++;
				}
			}
		}

		// Removing every input-attributed number first means that deleting a number from the box
		// unselects it.
		Iterator<Map.Entry<String, Integer>> iterTel = mTelMap.entrySet()
				.iterator();
		while (iterTel.hasNext()) {
			Map.Entry<String, Integer> en = iterTel.next();
			if (en.getValue() == R.id.src_input) {
				iterTel.remove();
			}
		}

		if (set.size() > 0) {
			Iterator<String> itInputer = set.iterator();
			while (itInputer.hasNext()) {
				String sel = itInputer.next();
				// A number already chosen in a list keeps that tab's attribution.
				if (mTelMap.containsKey(sel)) {
					continue;
				}
				mTelMap.put(sel, R.id.src_input);
			}
		}

		AppHelper.hideSoftInput(this, mEditReceiver.getWindowToken());

		if (abandon > 0) {
			Toast.makeText(this,
					"输入的手机号码:" + (abandon) + "条无效,被自动删除", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Writes the numbers space-separated, the form that parseInput splits on.
	 */
	private void refreshReceiverEdit() {
		Iterator<Map.Entry<String, Integer>> iterTel = mTelMap.entrySet()
				.iterator();
		StringBuilder sb = new StringBuilder();
		while (iterTel.hasNext()) {
			Map.Entry<String, Integer> en = iterTel.next();
			if (en.getValue() == R.id.src_input) {
				sb.append(en.getKey()).append(" ");
			}
		}
		mEditReceiver.setText(sb.toString());
	}

	/**
	 * Any tab id other than the two list tabs, including R.id.src_input set on restore, counts as
	 * input. A zero count shows the label with no number.
	 */
	private void refreshCountView() {
		int count189 = 0;
		int countLink = 0;
		int countInput = 0;
		Iterator<Integer> iterVal = mTelMap.values().iterator();
		while (iterVal.hasNext()) {
			int val = iterVal.next();
			if (val == R.id.src_189) {
				count189++;
			} else if (val == R.id.src_links) {
				countLink++;
			} else {
				countInput++;
			}
		}
		((TextView) findViewById(R.id.src_189)).setText("翼好友 "
				+ (count189 > 0 ? count189 : ""));
		((TextView) findViewById(R.id.src_links)).setText("通讯录 "
				+ (countLink > 0 ? countLink : ""));
		((TextView) findViewById(R.id.src_input)).setText("输入 "
				+ (countInput > 0 ? countInput : ""));
	}

	/**
	 * Renders {tel, name} rows and keeps their child views in a ViewHolder stored on the recycled
	 * row.
	 */
	private class AdapterUser extends ListBaseAdapter<String[]> {
		LayoutInflater mInflater = LayoutInflater.from(CTCFriendShareAct.this);

		@Override
		public View getView(int position, View viewReuse, ViewGroup viewGroup) {
			ViewHolder holder;
			if (viewReuse == null) {
				holder = new ViewHolder();
				viewReuse = mInflater.inflate(
						R.layout.contacts_select_item, null);
				holder.nickname = (TextView) viewReuse
						.findViewById(R.id.nick_name);
				holder.tel = (TextView) viewReuse.findViewById(R.id.tel);
				holder.checkBox = (ImageView) viewReuse
						.findViewById(R.id.check);
				// The listener is set once per inflated row. The icon's tag is reset on each bind,
				// so a recycled row toggles its current number.
				holder.checkBox.setOnClickListener(CTCFriendShareAct.this);
				viewReuse.setTag(holder);
			} else {
				holder = (ViewHolder) viewReuse.getTag();
			}

			String[] goal = (String[]) getItem(position);
			holder.nickname.setText(goal[1]);
			holder.tel.setText(goal[0]);
			// Check state comes from mTelMap, so it matches across tabs and after recycling.
			if (mTelMap.containsKey(goal[0])) {
				holder.checkBox.setSelected(true);
			} else {
				holder.checkBox.setSelected(false);
			}
			holder.checkBox.setTag(goal);
			return viewReuse;
		}

	}

	private class ViewHolder {
		TextView nickname;
		TextView tel;
		ImageView checkBox;
	}

	/** Selected numbers found in a loaded list are attributed to that list's tab. */
	private void claimTels(HashSet<String> tels, int tabId) {
		// Only the values of existing keys are replaced, which is allowed while iterating keySet;
		// no numbers are added.
		Iterator<String> iterTel = mTelMap.keySet().iterator();
		while (iterTel.hasNext()) {
			String tel = iterTel.next();
			if (tels.contains(tel)) {
				mTelMap.put(tel, tabId);
			}
		}
	}

	private class AsyncLoadLinks extends LoaderAsyncTask {

		private HashSet<String> mLinkTels;

		public AsyncLoadLinks() {
			super(CTCFriendShareAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Each entry is taken to end with an 11-character number; the part before it is the
			// name.
			List<String> ls = AppHelper.getContacts(CTCFriendShareAct.this);
			// Returning false leaves mDataLinks null, so the next visit to the tab starts a new
			// load.
			if (ls == null) {
				return false;
			}
			mDataLinks = new ArrayList<String[]>(ls.size());
			for (String str : ls) {
				mDataLinks.add(new String[] {
						str.substring(str.length() - 11),
						str.substring(0, str.length() - 11) });
			}

			HashSet<String> set = new HashSet<String>();
			for (String[] link : mDataLinks) {
				set.add(link[0]);
			}
			// The set is used only in onPostExecute on the UI thread, so mTelMap is changed only
			// there.
			mLinkTels = set;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mDataLinks != null) {
				if (mLinkTels != null)
					claimTels(mLinkTels, R.id.src_links);
				// If the user has switched tabs, only the data and the counts change; the list is
				// filled when the tab is shown again.
				if (mTabViewID == R.id.src_links) {
					mAdapterUser.setListItems(mDataLinks);
					mAdapterUser.notifyDataSetChanged();
				}
				refreshCountView();
			}

			// Cancels the base task's toast directly rather than calling super.onPostExecute.
			mToast.cancel();
		}

	}

	private class AsyncLoadFriends extends LoaderAsyncTask {

		private HashSet<String> mFriendTels;

		public AsyncLoadFriends() {
			super(CTCFriendShareAct.this);
			// The base task gets the shared list adapter, which this screen also refills when tabs
			// switch.
			mListAdapter = (ListBaseAdapter<?>) CTCFriendShareAct.this
					.getListAdapter();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			UserService service = new UserService();
			mService = service;
			List<String[]> friends = service.load189Friends();
			mListData = friends;

			// An empty or null list sets only the message text, leaving mData189 and mFriendTels
			// null.
			if (Helper.isNullList(mListData)) {
				mToastStr = "您还没有建立自己的翼分享好友圈！";
			} else {
				mData189 = friends;
				HashSet<String> sets = new HashSet<String>();
				Iterator<String[]> iter189 = friends.iterator();
				while (iter189.hasNext()) {
					sets.add(iter189.next()[0]);
				}
				mFriendTels = sets;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mFriendTels != null)
				claimTels(mFriendTels, R.id.src_189);
			refreshCountView();
			// Counts are refreshed before the base task's own onPostExecute runs.
			super.onPostExecute(result);
		}

	}

}
