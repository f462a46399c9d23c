/*
 * Publishes a locally recorded video that the previous screen placed in the cache under
 * "LocalVideo"; the screen closes at once if none is there. The user edits a description, chooses
 * one of four visibility tabs and picks sync accounts, but accounts can only be checked under the
 * public tab (index 0). LoadAsync copies these choices into the ModelVideo and passes it to
 * PublishObject.publish together with the transfer id from the Intent. On success it opens
 * ModelVideoAct. If the screen is destroyed while a transfer was given and the video is still
 * unreleased, that transfer is cancelled.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.CTCFriendShareAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SpecialUserSelAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class PublishAct extends Activity implements View.OnClickListener{
	LoadAsync mAsyncPublish;
	PublishViewHelper mViewHelper;
	EditText mEditText;
	List<SyncAccount> mListSyncAccount;
	String mTopicJoin;
	ModelVideo mLocalVideo;//已录制的本地视频
	int mTabIndex=0;
	/**
	 * A tab's index in visibleIds is also its view tag and mTabIndex. visibitys maps that index to
	 * the visibility value that gets published, so tab 2 (special) sends 3 and tab 3 (me) sends 2.
	 */
	int[] visibleIds = {R.id.visible_all,R.id.visible_friend,R.id.visible_special,R.id.visible_me};
	int[] visibitys={0,1,3,2};
	String mSpecialUids;//用户选择的特定用户列表
	int mTransferId=-1;//Intent传递过来的传输任务ID
	String mAssignShareFlag;//分享到指定平台
	boolean mPublishOk=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.publish, 8, "视频发布");
		Intent intent = getIntent();
		mTransferId = intent.getIntExtra("TransferID", -1);
		mAssignShareFlag = intent.getStringExtra("AssignShareFlag");
		// Must run before loadControls, which copies mLocalVideo.des into the text field.
		mLocalVideo = (ModelVideo)CacheService.get("LocalVideo", true);
		loadControls();
		mViewHelper = new PublishViewHelper(this, mEditText);
		//load binded sync_account
		SyncAccountService.getService().AsyncLoadSyncAcc();
		// Setup has already finished at this point, so onDestroy still finds a helper to release.
		if(mLocalVideo==null)
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(CacheService.get("GuestRegist", true)!=null)
			AppHelper.checkGuestPermission(this);
		// Handled in onResume, after the rows exist. initAssignShareAccount clears the flag, so
		// this runs only once.
		if(mAssignShareFlag!=null)
			initAssignShareAccount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Uids change only on RESULT_OK. If no users remain, a click on the friends tab is
		// simulated. Otherwise the label shows the count, for example "12,34" gives "特定2人".
		if(resultCode==RESULT_OK)
			mSpecialUids = data.getStringExtra("Uids");
		if(Helper.isNullEmpty(mSpecialUids)){
			onClick(findViewById(visibleIds[1]));
		}else{
			String[] tels = mSpecialUids.split(",");
			TextView textView = (TextView)findViewById(R.id.visible_special);
			textView.setText("特定"+tels.length+"人");
		}
	}

	@Override
	protected void onDestroy() {
		mViewHelper.release();
		super.onDestroy();
		// Cancels only when a transfer id was passed, a video exists, and its release status is
		// still RELEASE_STATUS_NOT.
		if(mTransferId!=-1&&mLocalVideo!=null&&mLocalVideo.releaseStatus==ModelVideo.RELEASE_STATUS_NOT)
			TransferService.getService().cancelTransfer(mTransferId);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.layout_sync_account: 
		case R.id.check:
			SyncAccount syncAccount = mListSyncAccount.get((Integer)v.getTag());
			// On a non-public tab the checkmark is cleared and a dialog offers to switch; "是" runs
			// newPlayListener, which clicks the public tab.
			if(mTabIndex!=0){
				syncAccount.checkImg.setSelected(false);
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle("是否公开?")
				.setMessage("视频发布选择【公开播放】,才可同步到新浪微博、人人网等平台")
				.setPositiveButton("是",newPlayListener)
				.setNegativeButton("否",null).show();						
			}else{
				if(syncAccount.binded!=1){
					syncAccount.checkImg.setSelected(false);
					CacheService.set("SyncAccount", syncAccount);
					startActivity(new Intent(this,syncAccount.getLoginActClass()));	
				}else{
					syncAccount.checkImg.setSelected(!syncAccount.checkImg.isSelected());
				}
			}
			break;
		case R.id.layout_words:
			if(mEditText.getText().length()>0){
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("确认清空文字描述信息?")
				.setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						mEditText.setText("");
					}
				}).setNegativeButton("取消",null).show();						
			}
			break;

		case R.id.back:
			finish();
			break;

		case R.id.submit:
			// A new publish is allowed when none has run yet, or when the last one has finished
			// without success. After a success mPublishOk blocks any repeat.
			if(mAsyncPublish==null
			||(!mPublishOk&&mAsyncPublish.getStatus()==AsyncTask.Status.FINISHED)){
				if(mViewHelper.checkEdit()){
					mAsyncPublish = new LoadAsync(this);
					mAsyncPublish.execute();
				}
			}
			break;
		case R.id.visible_all:
		case R.id.visible_friend:
		case R.id.visible_special:
		case R.id.visible_me:
			// The special tab needs guest permission; without it the click returns and the tab
			// stays unchanged.
			if(id==R.id.visible_special)
				if(!AppHelper.checkGuestPermission(this))
					return;
			// Warns when leaving the public tab while the description still contains the camera
			// topic.
			if(mTopicJoin!=null&&mTabIndex==0&&id!=R.id.visible_all){
				if(mEditText.getText().toString().indexOf(mTopicJoin)!=-1)
					Toast.makeText(this, "非公开视频将无法参与本次活动",Toast.LENGTH_LONG).show();
			}
			if(!v.isSelected()){
				findViewById(visibleIds[mTabIndex]).setSelected(false);
				v.setSelected(true);
				mTabIndex = (Integer)v.getTag();
			}
			//同步视频 勾选狀態
			if(mListSyncAccount!=null){
				for(SyncAccount account:mListSyncAccount){
					if(mTabIndex==0&&account.binded==1)
						account.checkImg.setSelected(true);
					else
						account.checkImg.setSelected(false);
				}//for
			}
			// Opens the user picker with the current uids; its answer arrives in onActivityResult.
			// Clicking the special tab again while it is selected reopens the picker.
			if(mTabIndex==2)
				startActivityForResult(new Intent(this,SpecialUserSelAct.class)
				.putExtra("Uids", mSpecialUids),100);
			break;

		case R.id.account_affix:
			CacheService.set("AccountAffix", v);
			startActivity(new Intent(this,CTCFriendShareAct.class));
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK&&mViewHelper.isPoping()){
			mViewHelper.dismissPopWnd();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//init controls
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		Button button = (Button)findViewById(R.id.submit);
		button.setBackgroundResource(R.drawable.btn_bar_publish_selector);
		button.setText("发布");
		button.setTextColor(getResources().getColor(R.color.btn_bar_publish));
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		for(int i=0;i<visibleIds.length;i++){
			View tabView = findViewById(visibleIds[i]);
			tabView.setOnClickListener(this);
			tabView.setTag(i);
			if(i==mTabIndex)
				tabView.setSelected(true);
		}
		findViewById(R.id.layout_words).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.content);
		mEditText.setOnClickListener(this);
		if(mLocalVideo!=null)
			mEditText.setText(mLocalVideo.des);
		// A cached camera topic replaces the video's description in the text field.
		mTopicJoin = (String)CacheService.get("CameraTopic", true);
		if(mTopicJoin!=null)
			mEditText.setText(mTopicJoin);
		mListSyncAccount = SyncAccountService.getService().getAccounts();
		BlogRelayAct.initSyncAccountView(mListSyncAccount,this,this);
	}
	
	
	//open the login of the assigned, not yet bound sync account
	private void initAssignShareAccount(){
		// Finds the first unbound account whose flag matches and simulates a click on its row,
		// which opens that account's login. The row is located by its Integer index tag.
		if(mListSyncAccount!=null){
			int i=0;
			for(SyncAccount syncAccount:mListSyncAccount){
				if(syncAccount.binded!=1&&mAssignShareFlag.equals(syncAccount.flag)){
					LinearLayout layoutSync = (LinearLayout)findViewById(R.id.layout_sync_account);
					View assignLayout = layoutSync.findViewWithTag(i);
					if(assignLayout!=null){
						onClick(assignLayout);
						break;
					}
				}
				++i;
			}
			mAssignShareFlag = null;
		}
	}
	
   DialogInterface.OnClickListener newPlayListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			PublishAct.this.onClick(findViewById(visibleIds[0]));
		}
	};

	private class LoadAsync extends LoaderAsyncTask{//提交视频至服务器
			public LoadAsync(Context context) {
				super(context);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Keeps the publish-time defaults: an empty description becomes "分享视频", and a
				// video object is created if none is cached.
				String des = mViewHelper.getEdit();
				if(Helper.isNullEmpty(des))
					des="分享视频";
				if(mLocalVideo==null)
					mLocalVideo = new ModelVideo();
				mLocalVideo.des = des;
				mLocalVideo.visibility = visibitys[mTabIndex];
				if(mListSyncAccount!=null&&mListSyncAccount.size()>0){
					StringBuilder sBuilder = new StringBuilder();
					for(SyncAccount syncAccount:mListSyncAccount){
						if(syncAccount.checkImg.isSelected())
							sBuilder.append(syncAccount.accoutId).append(",");
					}
					// syncAccs is set only when at least one account is checked, for example ids 2
					// and 5 give "2,5"; otherwise it keeps its earlier value.
					if(sBuilder.length()>1){
						sBuilder.setLength(sBuilder.length()-1);
						mLocalVideo.syncAccs = sBuilder.toString();
					}
				}
				mLocalVideo.lbsInfo = mViewHelper.getLbs();
				mLocalVideo.shareTels = Prefers.getPrefers().getValue("72");
				// Restricted users are attached only for special visibility, which the public tab
				// never sends.
				if(mLocalVideo.visibility==VBlog.VISIBILITY_SPECIAL)//特定推荐用户
					mLocalVideo.restrictUsers = mSpecialUids;
				// The name is the first 10 characters of the description: "abcdefghijkl" becomes
				// "abcdefghij".
				if(des.length()>10)
					mLocalVideo.name = des.substring(0, 10);
				else
					mLocalVideo.name = des;
				return PublishObject.publish(mTransferId, mLocalVideo, PublishAct.this);
			}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result==null)
				result = false;
			// On success the flag blocks resubmits and My Videos is brought forward with
			// REORDER_TO_FRONT before this screen closes. On failure the screen stays open so the
			// user can submit again.
			if(result){
				mPublishOk = true;
				mToastStr = "视频发布操作成功";
				//启动 我的视频 主页面
				Intent intent = new Intent(PublishAct.this,ModelVideoAct.class)
				  .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PublishAct.this.startActivity(intent);
				PublishAct.this.finish();
			}else{
				mToastStr = "视频发布操作失败！";
			}
			super.onPostExecute(result);
		}
	}
}
