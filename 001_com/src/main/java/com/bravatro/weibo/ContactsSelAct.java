/*
 * Lets the user pick phone contacts and then either sends them SMS invitations or returns the
 * picks to the caller. Each list entry is a name with an 11-digit mobile number appended, and
 * mMapSel maps that number to the name for every checked entry. The list starts with up to 20
 * numbers from the call log, newest first. The address book is appended in the background when the
 * footer is tapped, or at once if the call log gave nothing. mSetTel is shared by both loaders, so
 * a number appears only once.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Radix64;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactsSelAct extends ListActivity implements View.OnClickListener
{
	/**
	 * Numbers already placed in the list; the call log and the address book both add to it and
	 * skip numbers in it.
	 */
	HashSet<String> mSetTel = new HashSet<String>();
	/**
	 * Selected number to name; the number as key keeps one selection per number.
	 */
	Map<String, String> mMapSel = new HashMap<String, String>();
	int mFunc = FUNC_CONTACT_INVITE;
	public static final int FUNC_CONTACT_INVITE = 0;
	public static final int FUNC_CONTACT_SHARE = 1;

	AsyncAddressBook mAsyncAddressBook;
	AdapterUser mAdapterUser;
	View mFootView;
	TextView mCount, mFootDes;
	int mCallLogSize;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Func extra picks invite or share mode; in share mode a Tels extra pre-checks entries
		// in the same "name+number," form the share result uses.
		new BaseFrameHead(this, R.layout.contacts_select, 24, "邀请好友");

		Intent intent = getIntent();
		mFunc = intent.getIntExtra("Func", FUNC_CONTACT_INVITE);
		String tels = intent.getStringExtra("Tels");
		if (tels != null)
			parseInputTels(tels);

		mAdapterUser = new AdapterUser();
		loadControls();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.check:
			ImageView checkBox = (ImageView) v;
			checkBox.setSelected(false == checkBox.isSelected());
			String userTel = (String) checkBox.getTag();
			if (userTel != null && userTel.length() >= 11)
			{
				// The last 11 characters are the number and the rest is the name: "Li13800000000"
				// (15 chars) gives index 4, name "Li", number "13800000000".
				int index = userTel.length() - 11;
				if (checkBox.isSelected())
					mMapSel.put(userTel.substring(index),
							userTel.substring(0, index));
				else
					mMapSel.remove(userTel.substring(index));
				// The count label follows mMapSel after every toggle, including pre-checked
				// numbers from parseInputTels.
				mCount.setText("( " + mMapSel.size() + " )");
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			if (mMapSel.size() == 0)
				Toast.makeText(this, "当前选定个数为 0", Toast.LENGTH_SHORT).show();
			else
			{
				if (mFunc == FUNC_CONTACT_SHARE)
				{
					// Share mode returns "name+number," per selection with a trailing comma;
					// split(",") drops the empty last piece when parseInputTels reads it back.
					StringBuilder sBuilder = new StringBuilder();
					Iterator<String> it = mMapSel.keySet().iterator();
					while (it.hasNext())
					{
						String key = it.next();
						sBuilder.append(mMapSel.get(key)).append(key)
								.append(',');
					}
					setResult(RESULT_OK,
							new Intent().putExtra("Tels", sBuilder.toString()));
					finish();
					break;
				}
				// Invite mode sends SMS through AsyncSubmit instead of returning a result.
				new AsyncSubmit().execute();
			}
			break;
		case R.id.footview:
			// The footer starts the address-book load only once, because the task stays in
			// mAsyncAddressBook after it starts.
			if (mAsyncAddressBook == null)
			{
				mAsyncAddressBook = new AsyncAddressBook();
				mAsyncAddressBook.execute();
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		ImageView checkBox = (ImageView) v.findViewById(R.id.check);
		if (checkBox != null)
			onClick(checkBox);
	}

	private void parseInputTels(String tels)
	{
		String[] telArr = tels.split(",");
		int j = telArr.length;
		for (int i = 0; i < j; i++)
		{
			if (telArr[i].length() >= 11)
			{
				int index = telArr[i].length() - 11;
				// Only entries for which checkTel returns null are pre-selected; pieces shorter
				// than 11 characters are skipped.
				if (ValidateHelper.checkTel(telArr[i].substring(index)) == null)
					mMapSel.put(telArr[i].substring(index),
							telArr[i].substring(0, index));
			}
		}
	}

	private class ViewHolder
	{
		TextView nickname, tel;
		ImageView checkBox;
	}

	/**
	 * Each item must be at least 11 characters long or the substring calls throw; both loaders
	 * only add a name plus an 11-digit number.
	 */
	private class AdapterUser extends ListBaseAdapter<String>
	{
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment
				.getThemeContext());

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.contacts_select_item,
						null);
				viewHolder.nickname = (TextView) convertView
						.findViewById(R.id.nick_name);
				viewHolder.tel = (TextView) convertView.findViewById(R.id.tel);
				viewHolder.checkBox = (ImageView) convertView
						.findViewById(R.id.check);
				viewHolder.checkBox.setOnClickListener(ContactsSelAct.this);

				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			String userTel = getItem(position);
			int index = userTel.length() - 11;
			viewHolder.nickname.setText(userTel.substring(0, index));
			viewHolder.tel.setText(userTel.substring(index));
			// Check state comes from mMapSel and not from the recycled view, so reused rows show
			// the right state.
			if (mMapSel.containsKey(userTel.substring(index)))
				viewHolder.checkBox.setSelected(true);
			else
				viewHolder.checkBox.setSelected(false);
			// The tag holds the full entry so onClick can split out the name and number again.
			viewHolder.checkBox.setTag(userTel);

			return convertView;
		}
	}

	private void loadControls()
	{
		mFootView = LayoutInflater.from(MyEnvironment.getThemeContext())
				.inflate(R.layout.list_foot, null);
		mFootView.setOnClickListener(this);
		// The footer is added before setListAdapter, which older ListView versions require.
		getListView().addFooterView(mFootView);
		setListAdapter(mAdapterUser);

		mFootDes = (TextView) mFootView.findViewById(R.id.foot_des);
		mFootDes.setText("点击查看更多...");
		mFootDes.setVisibility(View.VISIBLE);
		findViewById(R.id.back).setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.submit);
		btn.setText("确定");
		btn.setOnClickListener(this);
		mCount = (TextView) findViewById(R.id.count);
		if (mFunc == FUNC_CONTACT_SHARE)
		{
			((TextView) findViewById(R.id.title)).setText("联系人选择");
			((TextView) findViewById(R.id.title2)).setText("选择您要短信分享的朋友:");
			findViewById(R.id.annotate).setVisibility(View.GONE);
		}
		getListView().setVerticalScrollBarEnabled(false);
		// Runs last, after mCount and mFootDes exist, because it may start AsyncAddressBook, and
		// that task's constructor writes to mFootDes.
		loadCallLog();
	}

	private void loadCallLog()
	{
		final String[] projecting = { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME };
		// Only named calls, newest first, so the first 20 distinct numbers are the most recent
		// contacts.
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				projecting, CallLog.Calls.CACHED_NAME + " is not null", null,
				CallLog.Calls.DATE + " desc");
		if (cursor == null)
			return;
		final List<String> ls = new ArrayList<String>(20);
		while (cursor.moveToNext())
		{
			String tel = cursor.getString(0);
			if (tel == null || tel.length() < 11)
				continue;
			if (tel.charAt(0) == '+')
				tel = tel.replace("+86", "");
			if (tel.length() == 11 && tel.charAt(0) == '1'
					&& !mSetTel.contains(tel))
			{
				mSetTel.add(tel);
				ls.add(cursor.getString(1) + tel);
				if (ls.size() >= 20)
					break;
			}
		}
		cursor.close();

		mAdapterUser.setListItems(ls);
		mAdapterUser.notifyDataSetChanged();
		// The scroll bar is shown only once the list has at least 20 entries.
		if (mAdapterUser.getCount() >= 20)
			getListView().setVerticalScrollBarEnabled(true);
		mCallLogSize = ls.size();
		if (mCallLogSize == 0 && mAsyncAddressBook == null) // 当没有最近通话联系记录时,自动去获取
		{
			mAsyncAddressBook = new AsyncAddressBook();
			mAsyncAddressBook.execute();
		}
	}

	private class AsyncAddressBook extends AsyncTask<Void, Void, Void>
	{
		List<String> lsNew;

		/**
		 * The constructor runs on the calling thread, so changing the footer text here is allowed.
		 */
		public AsyncAddressBook()
		{
			mFootDes.setText("正在加载中...");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			lsNew = getContacts(ContactsSelAct.this, mSetTel);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (lsNew != null && lsNew.size() > 0)
			{
				// New contacts are sorted with a Chinese-locale collator and added after the
				// call-log entries, which keep their order.
				Collections.sort(lsNew,
						Collator.getInstance(java.util.Locale.CHINESE));
				mAdapterUser.addItems(lsNew);
				mAdapterUser.notifyDataSetChanged();
			}
			mFootDes.setVisibility(View.GONE);
			if (mAdapterUser.getCount() >= 20)
				getListView().setVerticalScrollBarEnabled(true);
		}
	}

	/**
	 * 读取本地通讯录,获取全部已存的联系人(联系人必须要有手机号码和人名)
	 * 
	 * @param setTel
	 *            用于放置取出来的手机号码字符串
	 * @return 返回 人名+号码 形式的集合
	 */
	public static List<String> getContacts(Context context,
			HashSet<String> setTel)
	{
		Uri CONTENT_URI = null;// 联系人URI;
		Uri PHONES_CONTENT_URI = null;// 联系人电话URI

		try
		{
			// The contact URIs are looked up by reflection; if either cannot be found the method
			// returns null and the caller adds nothing.
			CONTENT_URI = (Uri) Class.forName(
					"android.provider.ContactsContract$Contacts").getField(
					"CONTENT_URI").get(null);
			PHONES_CONTENT_URI = (Uri) Class.forName(
					"android.provider.ContactsContract$CommonDataKinds$Phone")
					.getField("CONTENT_URI").get(null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (CONTENT_URI == null || PHONES_CONTENT_URI == null)
			return null;

		// 查询联系人数据
		final String[] projecting = { "_id", "display_name",
				"has_phone_number", };
		Cursor cursorContact = context.getContentResolver().query(CONTENT_URI,
				projecting, null, null, null);
		if (cursorContact == null)
			return null;

		// 得到手机号码
		final String[] phoneProjecting = { "data1", };
		List<String> ls = new ArrayList<String>(50);
		while (cursorContact.moveToNext())
		{
			String id = cursorContact.getString(0);
			String name = cursorContact.getString(1);
			int phoneCount = cursorContact.getInt(2);
			// Contacts without a name or with has_phone_number below 1 are skipped before the
			// per-contact phone query.
			if (name == null || name.length() == 0 || phoneCount < 1)
				continue;
			Cursor cursorPhone = context.getContentResolver().query(
					PHONES_CONTENT_URI, phoneProjecting,
					"contact_id=" + id, null, null);
			if (cursorPhone == null)
				continue;
			while (cursorPhone.moveToNext())
			{
				String tel = cursorPhone.getString(0);
				if (tel == null || tel.length() < 11)
					continue;
				if (tel.charAt(0) == '+')
					tel = tel.replace("+86", "");
				// Numbers are trimmed only when still longer than 11 characters after the "+86"
				// strip.
				if (tel.length() > 11)
					tel = tel.trim();
				if (tel.length() == 11 && tel.charAt(0) == '1'
						&& !setTel.contains(tel))
				{
					setTel.add(tel);
					ls.add(name + tel);
				}
			}
			cursorPhone.close();
		}

		cursorContact.close();
		return ls;
	}

	private class SmsThread extends Thread
	{
		@Override
		public void run()
		{
			// One SMS per selected number, one second apart; the text is the invitation, the
			// encoded user id, ':' and the encoded recipient number.
			Radix64 radix64 = new Radix64();
			Iterator<String> it = mMapSel.keySet().iterator(); // 号码
			StringBuilder content = new StringBuilder(
					"我正在使用“微录客”手机视频微博。它能用手机拍视频，实时分享到新浪微博和人人网。你也来下载吧！地址：http://mo.videoapp.example/vs/i/?p=")
					.append(radix64.parse(CacheService.User_Id)).append(":");
			String to;
			StringBuilder sBuilderLog = new StringBuilder();
			while (it.hasNext())
			{
				to = it.next();
				// Keys that fail Helper.isInteger are neither sent nor logged.
				if (Helper.isInteger(to)) // 有效号码
				{
					Helper.sendSms(to,
							content.toString() + radix64.parse(Long.parseLong(to)));
					Helper.threadSleep(1000);
					sBuilderLog.append(radix64.parse(Long.parseLong(to))).append(",");
				}
			}
			if(sBuilderLog.length() > 0)
			{
				// Drops the trailing comma before the encoded numbers go to the logger under code
				// 4.
				sBuilderLog.setLength(sBuilderLog.length()-1);
				AsyncRLogger.getLogger().put(4, sBuilderLog.toString());
			}
		}
	}

	private class AsyncSubmit extends LoaderAsyncTask
	{
		public AsyncSubmit()
		{
			super(ContactsSelAct.this);
			// The SMS thread starts when the task is built, separately from the task itself, so a
			// true result does not mean any message went out.
			new SmsThread().start();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The task only waits 500 ms and returns true, then sets the toast text and finishes
			// the activity.
			Helper.threadSleep(500);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result == null)
				result = false;
			if (result)
			{
				mToastStr = "已为您发送好友短信邀请";
				finish();
			}
			super.onPostExecute(result);
		}
	}
}
