/*
 * Collects a short text and submits it either as a friend request to a user or as a report on a
 * blog post, chosen by the "Func" intent extra. onCreate reads the target ids and function, builds
 * the frame, wires the controls and may prefill the text. A submit click starts AsyncSubmit: its
 * doInBackground reads the edit text and calls UserService or VBlogService, and its onPostExecute
 * closes the activity on success. mFunc indexes both titles and button_titles, so it must be 0 or
 * 1.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.common.ITextWatcher;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class WritePublishAct extends Activity implements View.OnClickListener{
	EditText mEditText;
	AsyncSubmit mAsyncSubmit;
	
	public static final int FUNC_FRIEND_REQUEST=0;	//添加好友请求
	public static final int FUNC_ACCUSE=1;			//举报
	
	/**
	 * Indexed by mFunc, as is button_titles; a "Func" extra outside 0..1 throws
	 * ArrayIndexOutOfBoundsException in onCreate.
	 */
	final String[] titles={"申请好友","举报原因"};
	final String[] button_titles={" 发  送 "," 举  报  "};
	int mFunc;
	long mBlogId;
	long mUId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// Both ids fall back to -1 when absent; only mUId is used for friend requests and only
		// mBlogId for reports.
		mBlogId=intent.getLongExtra("VBlogId", -1);
		mUId=intent.getLongExtra("UId", -1);
		mFunc=intent.getIntExtra("Func", 0);
		
		new BaseFrameHead(this, R.layout.write_publish,8,titles[mFunc]);
		// loadControls looks up views from write_publish and reads mFunc, so it runs after the
		// frame is built and the extras are read.
		loadControls();
		
		String preContent=intent.getStringExtra("Content");
		if(preContent!=null){
			preContent=preContent.trim();
		// Capped at 140 characters to match the counter that loadControls starts at 140; a
		// 200-character prefill keeps its first 140.
		if(preContent.length()>140){
			preContent= preContent.substring(0,140);
		}
		// The leading space plus a selection at index 1 puts the caret between the space and the
		// prefilled text.
		mEditText.setText(" "+preContent);
		Selection.setSelection(mEditText.getEditableText(), 1);
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			// A new task starts only if none exists yet, or the last one finished and failed;
			// while one runs, or after a success, clicks are ignored (&& binds tighter than ||).
			if(mAsyncSubmit==null||mAsyncSubmit.getStatus()==AsyncTask.Status.FINISHED&&!mAsyncSubmit.mOpRet){
				String content=mEditText.getText().toString().trim();
				// Empty text is rejected only for reports; friend requests get a default message
				// in doInBackground.
				if(content.length()==0&&mFunc==FUNC_ACCUSE){
					Toast.makeText(this,"您还没有填写要发送的信息呢！", Toast.LENGTH_SHORT).show();
					mEditText.requestFocus();
					break;
				}
				mAsyncSubmit=new AsyncSubmit(this);
				mAsyncSubmit.execute();
			}
			break;
		case R.id.layout_words:
			if(mEditText.getText().length()>0)
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle("确认清空文字信息?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			    	@Override
			    	public void onClick(DialogInterface dialog, int which) {
			    		mEditText.setText("");
			    	}
			    }).setNegativeButton("取消", null).show();
			break;
		}
	}
	
	/**
	 * Runs one submission; mOpRet keeps its outcome for the guard in onClick.
	 */
	private class AsyncSubmit extends LoaderAsyncTask{
		Comment mComment;
		public boolean mOpRet;
		String noticesOk;
		public AsyncSubmit(Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = false;
			String content=mEditText.getText().toString().trim();
			if(mFunc==FUNC_FRIEND_REQUEST){
				noticesOk="好友申请已发送,等待对方回复!";
				UserService service=new UserService();
				mService=service;
				if(content.length()==0)
					content="嘿嘿,加我为好友吧！";
				ret=service.friendRequest(mUId, content);
			}else if(mFunc==FUNC_ACCUSE){
				noticesOk="举报信息已发送";
				VBlogService service=new VBlogService();
				mService=service;
				ret=service.reportBlog(mBlogId, content);
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure.
			mOpRet= result==null?false:result.booleanValue();
			if(mOpRet){
				// mToastStr is set before super.onPostExecute, which receives the same outcome.
				mToastStr=noticesOk;
				WritePublishAct.this.finish();
			}
			super.onPostExecute(mOpRet);
		}
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		Button submit=((Button)findViewById(R.id.submit));
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(this);
		submit.setText(button_titles[mFunc]);
		findViewById(R.id.layout_words).setOnClickListener(this);
		mEditText=(EditText) findViewById(R.id.content);
		TextView countWatcher = ((TextView)findViewById(R.id.count_watcher));
		mEditText.addTextChangedListener(new ITextWatcher(countWatcher));
		// The counter starts at 140, and the ITextWatcher attached above is given this view.
		countWatcher.setText("140");
	}
}
