package com.bravatro.weibo.set;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen backed by Prefers. Each row reads its stored value once, when fillList builds
 * the list.
 */
public class ClientSetAct extends ListActivity implements View.OnClickListener{
	final int FLAG_CACHE_CLEAR = 1;
	SetAdapter mAdapter;
	Prefers prefers = Prefers.getPrefers();
	ItemCickListener mItemCickListener = new ItemCickListener();
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view, 8, "参数设置");
		findViewById(R.id.back).setOnClickListener(this);
		
		fillList();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	
	


	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		ParamObject paramObject = mAdapter.getItem(position);
		// Click rows are handled here because ItemCickListener has no STYLE_CLICK branch. flag
		// picks which action the row runs.
		if (paramObject.style == ParamObject.STYLE_CLICK) {
			if (paramObject.flag == FLAG_CACHE_CLEAR) {
				// Clearing starts only after the user confirms. Cancel does nothing.
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle("确认 需要清除缓存吗?")
				.setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncCleanCache().execute();
					}})
				.setNegativeButton("取消", null)
				.show();
			}
		} else {
			mItemCickListener.onClick(paramObject, v, this);
		}
	}


	private void fillList() {
		mAdapter = new SetAdapter(this);
		List<ParamObject> list = new ArrayList<ParamObject>(10);
		ParamObject uploadParam = new ParamObject("即拍即传设置:",
				ParamObject.STYLE_INTO_SINGLE, "视频边拍边传,可减少发布等待时间", "100");
		// The stored value is matched against {0,1,2}. Any other value selects the first entry.
		uploadParam.setValueArr(new int[]{0,1,2}, new String[]{"仅wifi下开启","一直开启","关闭"}, prefers.getValue(uploadParam.key, 0));
		list.add(uploadParam);
		ParamObject autoCheckParam = new ParamObject("自动检测:", ParamObject.STYLE_CHECK, 
				"自动检测新视频,评论和私信等", "AutoCheck");
		autoCheckParam.value = prefers.getValue(autoCheckParam.key, 1);
		list.add(autoCheckParam);
		ParamObject soundParam = new ParamObject("声音提示:", ParamObject.STYLE_CHECK, 
				"检测到新消息时,声音提示", "SoundNotice");
		soundParam.value = prefers.getValue(soundParam.key, 0);
		list.add(soundParam);
		ParamObject intervalParam = new ParamObject("检测间隔:", ParamObject.STYLE_INTO_SINGLE, 
				"自动检测的间隔时间,间隔长省流量", "CheckInterval");
		// The default 5 maps to index 2 of {1,2,5,10}. An unknown stored value falls back to index
		// 0.
		intervalParam.setValueArr(new int[]{1,2,5,10}, new String[]{"1分钟","2分钟","5分钟","10分钟"} , 
				prefers.getValue(intervalParam.key, 5));
		list.add(intervalParam);
		ParamObject checksParam = new ParamObject("检测设置", ParamObject.STYLE_INTO_MULTI, 
				"可定制提醒新视频,私信等","Checks");
		// Values are bit flags. The default 111 has bits 32, 8, 4, 2 and 1 set, so all five boxes
		// start checked.
		checksParam.setValueArrMulti(new int[]{32,1,2,4,8}, new String[]{"视频提醒","评论提醒","粉丝提醒",
				"私信提醒","通知提醒"}, Prefers.getPrefers().getValue("Checks", 111));
		list.add(checksParam);
		ParamObject cacheParam = new ParamObject("清除缓存:",ParamObject.STYLE_CLICK,
				"包括:视频信息、图片、历史搜索等", null);
		cacheParam.flag = FLAG_CACHE_CLEAR;
		list.add(cacheParam);
		
		mAdapter.setListItems(list);
		setListAdapter(mAdapter);
	}
	
	
	/**
	 * Runs the deletions off the UI thread. doInBackground always returns true, so the success
	 * text is set whatever the clearDir calls do.
	 */
	private class AsyncCleanCache extends LoaderAsyncTask {
		public AsyncCleanCache() {
			super(ClientSetAct.this);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			AutoCompletion.getInstance(1).clear();
			DatabaseHelper.getInstance().delete(VBlogDB.TABLE);
			FileIO.clearDir(new File(MyEnvironment.PATH_PROFILE));
			FileIO.clearDir(new File(MyEnvironment.PATH_VIDEO));
			FileIO.clearDir(new File(MyEnvironment.APP_TMP_PATH));
			mToastStr = "已成功清除缓存！";
			return true;
		}
	}

}
