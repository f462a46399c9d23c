package com.bravatro.weibo.set;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.UPrivate;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Privacy settings are loaded from and saved to the server, not Prefers. Rows have null keys, so
 * choices live only in each row's valueIndex until save.
 */
public class PrivateSetAct extends ListActivity implements View.OnClickListener{
	SetAdapter mAdapter;
	UPrivate mPrivate;
	ItemCickListener mItemCickListener = new ItemCickListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view, 8, "隐私设置");
		findViewById(R.id.back).setOnClickListener(this);
		// Action 0 loads. The list is filled only after the load succeeds.
		new LoadAsync(0).execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			save();
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Also saves on the back key, then lets the default handling close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			save();
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		ParamObject paramObject = mAdapter.getItem(position);
		mItemCickListener.onClick(paramObject, v, this);
	}

	private void save() {
		// Skips the upload when nothing was loaded or no row was touched.
		if (mPrivate != null && mItemCickListener.changed) {
			new LoadAsync(1).execute();
		}
	}
	

	private void fillList() {
		if (mPrivate == null) return;
		mAdapter = new SetAdapter(this);
		List<ParamObject> list = new ArrayList<ParamObject>(10);
		ParamObject commentParam = new ParamObject("评论权限设置:", ParamObject.STYLE_INTO_SINGLE, 
				"设置谁可以评论您的视频", null);
		// Row order must match paramArr in LoadAsync, which reads rows by position 0 to 2.
		commentParam.setValueArr(new int[]{0,1,3,4}, 
				new String[]{"所有人","我关注的人","我的好友","禁止所有人"}, mPrivate.commentScope);
		list.add(commentParam);
		ParamObject msgParam = new ParamObject("私信私频权限设置:", ParamObject.STYLE_INTO_SINGLE, 
			"设置谁可以给我发私信私频", null);
		msgParam.setValueArr(new int[]{0,1,3,4}, 
				new String[]{"所有人","我关注的人","我的好友","禁止所有人"}, mPrivate.msgScope);
		list.add(msgParam);
		ParamObject friendParam = new ParamObject("好友列表公开:", ParamObject.STYLE_INTO_SINGLE, 
				"设置好友名单是否对外公开", null);
		// Only 0 and 4 are offered. Any other friendScope shows as the first entry.
		friendParam.setValueArr(new int[]{0,4}, 
				new String[]{"是","否"}, mPrivate.friendScope);
		list.add(friendParam);
		mAdapter.setListItems(list);
		setListAdapter(mAdapter);
	}
	
	private class LoadAsync extends LoaderAsyncTask {
		int action ;
		public LoadAsync(int _action) {
			super(PrivateSetAct.this);
			action = _action;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// A nonzero action saves. It builds name=value pairs from the three rows, each value
			// passed through mPrivate.getScope.
			if (action != 0) {
				StringBuilder sBuilder = new StringBuilder();
				String[] paramArr = new String[]{"lockBlogComment","lockMessage","showFriend"};
				for (int i = 0; i < 3; i++) {
					ParamObject paramObject = mAdapter.getItem(i); 
					sBuilder.append(paramArr[i]).append("=")
					.append(mPrivate.getScope(paramObject.valueArr[paramObject.valueIndex]))
					.append("&");
				}
				return service.setUserPrivate(sBuilder.toString());
			} else {
				mPrivate = service.getUserPrivate(CacheService.User_Id);
				return mPrivate != null;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (action == 0) 
					fillList();
			} else {
				// A failed load or a failed save closes the screen.
				finish();
			}
			super.onPostExecute(result);
		}
	}

}
