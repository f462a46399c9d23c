/*
 * Lets the user forward a video post with optional text, sync it to linked accounts, and
 * optionally post the same text as a comment. onCreate reads the post id and any prefilled text
 * from the Intent. It then builds one row per sync account through the static initSyncAccountView,
 * which PublishAct also calls. Each SyncAccount gets its checkImg set while its row is built, and
 * AsyncSubmit later reads that image's selected state to decide which accounts to sync. So the
 * rows must exist before a submit.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.CTCFriendShareAct;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class BlogRelayAct extends Activity implements View.OnClickListener{
	long mBlogId;
	PublishViewHelper mViewHelper;
	EditText mEditText;
	List<SyncAccount> mListSyncAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Holds -1 when the caller passed no "VBlogId" extra.
		mBlogId = intent.getLongExtra("VBlogId", -1);
		new BaseFrameHead(this, R.layout.blog_relay, 8, "转发视频");
		loadControls();
		mViewHelper = new PublishViewHelper(this, mEditText);
		String preContent = intent.getStringExtra("Content");
		if(preContent!=null){
			preContent = preContent.trim();
			// The text is cut to COUNT_MAX_VB characters before the leading space is added on the
			// next line.
			if(preContent.length()>Const.COUNT_MAX_VB)
				preContent = preContent.substring(0, Const.COUNT_MAX_VB);
			mEditText.setText(" "+preContent);
			// Puts the cursor at index 1, just after the added space, so new typing lands in front
			// of the forwarded text.
			Selection.setSelection(mEditText.getEditableText(),1);
		}
		// Starts an asynchronous load of linked accounts, while loadControls has already read the
		// list that getAccounts returned at that moment.
		SyncAccountService.getService().AsyncLoadSyncAcc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When a "GuestRegist" entry is cached, guest permission is checked again each time this
		// screen returns to the front.
		if(CacheService.get("GuestRegist", true)!=null)
			AppHelper.checkGuestPermission(this);
	}

	@Override
	protected void onDestroy() {
		mViewHelper.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.layout_sync_account: 
		case R.id.check:
			// The tag is the row index set in initSyncAccountView, so it indexes mListSyncAccount
			// directly. An unbound account is cached under "SyncAccount" for its login screen,
			// which is then opened; a bound one just toggles its checkmark.
			SyncAccount syncAccount = mListSyncAccount.get((Integer)v.getTag());
			if(syncAccount.binded!=1){
				CacheService.set("SyncAccount", syncAccount);
				startActivity(new Intent(this,syncAccount.getLoginActClass()));
			}else{
				syncAccount.checkImg.setSelected(!syncAccount.checkImg.isSelected());
			}
			break;

		case R.id.layout_words:
			if(mEditText.getText().length()>0){
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("确认清空文字信息?")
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
			// Allows one submit at a time: a new task starts only when none exists or the last one
			// is no longer active, and only if checkEdit passes.
			if(mAsyncSubmit==null||!mAsyncSubmit.isActive()){
				if(mViewHelper.checkEdit()){
					mAsyncSubmit = new AsyncSubmit();
					mAsyncSubmit.execute();
				}
			}
			break;

		case R.id.layout_comment:
			ImageView imageComment = (ImageView)v.findViewById(R.id.img_select_comment);
			// Toggles whether AsyncSubmit also comments on the post after a successful forward.
			mAsComment = !mAsComment;
			imageComment.setSelected(mAsComment);
			break;

		case R.id.account_affix:
			// Caches the clicked view itself so the share screen can reach it.
			CacheService.set("AccountAffix", v);
			startActivity(new Intent(this,CTCFriendShareAct.class));
			break;
		}
	}//onClick

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the helper's popup first, if one is showing, instead of leaving the screen.
		if(keyCode==KeyEvent.KEYCODE_BACK&&mViewHelper.isPoping()){
			mViewHelper.dismissPopWnd();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		Button button = (Button)findViewById(R.id.submit);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);

		findViewById(R.id.layout_comment).setOnClickListener(this);
		findViewById(R.id.layout_words).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.content);
		//本地同步应用
		mListSyncAccount = SyncAccountService.getService().getAccounts();
		initSyncAccountView(mListSyncAccount, this, this);
	}

	/**
	 * Does nothing for a null list, and the container stays as it was for an empty one. Each row
	 * is inflated without a parent and then added to layout_sync_account. Both the row and its
	 * check image are tagged with the index i, so either one maps back to the list in onClick.
	 */
	public static void initSyncAccountView(  List<SyncAccount> listSyncAccount,
			Activity activity,View.OnClickListener clickListener){
		if(listSyncAccount!=null){
			LayoutInflater inflater = LayoutInflater.from(MyEnvironment.getThemeContext());
			LinearLayout mLayoutSync = (LinearLayout)activity.findViewById(R.id.layout_sync_account);
			if(listSyncAccount.size()>0)
				mLayoutSync.setVisibility(View.VISIBLE);
			int size = listSyncAccount.size();
			for(int i=0;i<size;i++){
				View viewAccount = inflater.inflate(R.layout.sync_account_enum, null);
				mLayoutSync.addView(viewAccount);
				SyncAccount syncAccount = listSyncAccount.get(i);
				View viewLayout = viewAccount.findViewById(R.id.layout_sync_account);
				viewLayout.setTag(i);
				viewLayout.setOnClickListener(clickListener);
				ImageView imageView = (ImageView)viewAccount.findViewById(R.id.icon);
				SyncAccountService.getService().drawView(imageView,syncAccount);
				TextView textView = (TextView)viewAccount.findViewById(R.id.account_name);
				textView.setText(syncAccount.accountName);

				syncAccount.checkImg = (ImageView)viewAccount.findViewById(R.id.check);
				syncAccount.checkImg.setOnClickListener(clickListener);
				syncAccount.checkImg.setTag(i);

				if(syncAccount.accoutId==SyncAccount.ID_189){
					TextView accountAffix = (TextView)viewAccount.findViewById(R.id.account_affix);
					accountAffix.setVisibility(View.VISIBLE);
					accountAffix.setOnClickListener(clickListener);
					accountAffix.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
					String shareTels = Prefers.getPrefers().getValue("72");
					// The count is the number of comma-separated entries stored under preference
					// "72": "a,b,c" gives 3, and a missing value gives 0.
					accountAffix.setText(String.format(" 翼分享 [%d] ",(shareTels!=null? shareTels.split(",").length:0)));
				}
				// An unbound account whose id matches the "SyncAcc" preference is marked bound in
				// memory. Every bound account starts with its checkmark selected.
				if(syncAccount.binded!=1){
					if(syncAccount.accoutId==Prefers.getPrefers().getValue("SyncAcc", -1))
						syncAccount.binded = 1;
				}
				if(syncAccount.binded==1)
					syncAccount.checkImg.setSelected(true);
			}//for
		}

	}

	boolean mAsComment;
	AsyncSubmit mAsyncSubmit;
	/**
	 * Runs the forward off the UI thread through LoaderAsyncTask, which shows mToastStr when it
	 * finishes.
	 */
	private class AsyncSubmit extends LoaderAsyncTask{
		public AsyncSubmit(){
			super(BlogRelayAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			String conten = mViewHelper.getEdit();
			// Empty text is replaced by a default caption, so the request never sends an empty
			// body.
			if(conten.length()==0)
				conten = "转发视频";
			StringBuilder sBuilder = new StringBuilder();
			//grab selected sync accounts
			if(mListSyncAccount!=null){
				for(SyncAccount syncAccount:mListSyncAccount){
					if(syncAccount.checkImg.isSelected())
						sBuilder.append(syncAccount.accoutId).append(",");
				}
				// Removes the trailing comma: selected ids 3 and 7 build "3,7," and become "3,7".
				// With nothing selected the string stays "".
				if(sBuilder.length()>1)
					sBuilder.setLength(sBuilder.length()-1);
			}
			Boolean succeeded;
			// The comment is attempted only after a successful forward, and its result does not
			// affect the return value.
			if(service.relayBlog(mBlogId, conten, sBuilder.toString(), mViewHelper.getLbs())){
				//comment the video
				if(mAsComment){
					service.commentBlog(mBlogId, conten, -1L);
				}
				succeeded =  true;
			}else{
				succeeded =  false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure. On success the toast text is set and the screen
			// closes before super shows the result.
			if(result==null)
				result = false;
			if(result){
				mToastStr = "转发视频成功！";
				BlogRelayAct.this.finish();
			}
			super.onPostExecute(result);
		}
	}
}
