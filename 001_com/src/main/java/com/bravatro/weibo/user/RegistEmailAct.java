/*
 * Registers a new account by email. Clicking sure runs guards in order: it ignores the tap while a
 * RegistTask runs, requires the agreement box, then validates email, password and nickname.
 * RegistTask asks UserService whether the email or nickname is taken, and only then registers and
 * builds a LoginUser from the reply XML. That user is logged in and the screen closes. Losing
 * focus on the nickname field starts an AsynCheckNick, which is cancelled once registration
 * begins.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class RegistEmailAct extends Activity implements View.OnClickListener {
	
	EditText mEmail, mPwd, mNick;
	ImageView mImgGirl, mCheckAgree;
	RegistTask mRegistTask;
	AsynCheckNick mAsynCheckNick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.regist_email, BaseFrame.BAR_VISIBLE_BACK, getResources().getString(R.string.title_main));
		findViewById(R.id.container_view).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_float));
		loadControls();
	}

	@Override
	protected void onDestroy() {
		// Signals any registration task still held to stop before the activity is destroyed.
		if(mRegistTask!=null)mRegistTask.requestStop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			if (mRegistTask != null && mRegistTask.isActive())
				break;// 用户在登陆过程中点击会产生多次注册现象
			if(!mCheckAgree.isSelected()){
				Toast.makeText(this, "您还没有同意注册条款呢！", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The || chain stops at the first failing check, so only one toast appears and focus
			// lands on the first bad field, in the order email, password, nickname.
			if (checkEmail() != null || checkPwd() != null || checkNick() != null)
				return;
			// A nickname check still in flight is cancelled, since RegistTask checks the nickname
			// again itself.
			if (mAsynCheckNick != null && LoaderAsyncTask.isActive(mAsynCheckNick)) {
				mAsynCheckNick.cancel(true);
			}
			mRegistTask = new RegistTask();
			mRegistTask.execute();
			break;
		case R.id.back:
			finish();
			break;
			
		case R.id.img_girl:
		case R.id.txt_girl:
			// Girl starts selected, and each branch changes state only when needed, so the two
			// images behave as a radio pair.
			if(!mImgGirl.isSelected()){
				mImgGirl.setSelected(true);
				findViewById(R.id.img_boy).setSelected(false);
			}
			break;
		case R.id.img_boy:
		case R.id.txt_boy:
			if(mImgGirl.isSelected()){
				findViewById(R.id.img_boy).setSelected(true);
			mImgGirl.setSelected(false);//只能选其一
			}
			break;
			
		case R.id.check_agree:
			mCheckAgree.setSelected(!mCheckAgree.isSelected());
			break;
		case R.id.read:{
			Intent webIntent = new Intent(this, WebviewAct.class)
			.putExtra("Url", "http://www.app.example/mobile/index/protocol")
			.putExtra("Title", "注册条款");
			startActivity(webIntent);
			break;
		}
		default:
			break;
		}
	}
	
	private void loadControls() {
		// check_agree is missing from this list; it gets its listener below, after its view is
		// looked up.
		int[] ids = new int[] { R.id.back, R.id.sure, R.id.read, R.id.img_girl,R.id.img_boy, R.id.txt_girl, R.id.txt_boy  };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		mEmail = (EditText) findViewById(R.id.email);
		mPwd = (EditText) findViewById(R.id.password);
		mNick = (EditText) findViewById(R.id.nick);
		mImgGirl =(ImageView) findViewById(R.id.img_girl);
		mImgGirl.setSelected(true);
		
		mCheckAgree = (ImageView)findViewById(R.id.check_agree);
		mCheckAgree.setSelected(true);
		mCheckAgree.setOnClickListener(this);
		// Any focus change plays the head move-out animation. Losing focus also starts a nickname
		// check unless one is already active.
		mNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				new AnimationMoveOut(findViewById(R.id.layout_head)).execte();
				// 昵称输入框失去焦点时检查昵称是否可用
				if (!hasFocus) {
					if (mAsynCheckNick == null || !LoaderAsyncTask.isActive(mAsynCheckNick)) {
						mAsynCheckNick = new AsynCheckNick(mNick);
						mAsynCheckNick.execute();
					}
				}
			}
		});
		mPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				new AnimationMoveOut(findViewById(R.id.layout_head)).execte();
			}
		});

	}

	/**
	 * Each check helper returns the validator's error text or null, and on error focuses the field
	 * and shows a long toast.
	 */
	private String checkEmail() {
		String id = mEmail.getText().toString().trim();
		String err = ValidateHelper.checkEmali(id);
		if (err != null) {
			displayNotice(mEmail, err,0);
		}
		return err;
	}

	private String checkNick() {
		String num = mNick.getText().toString();
		String err = ValidateHelper.chceckNick(num);
		if (err != null) {
			displayNotice(mNick, err,0);
		}
		return err;
	}

	private String checkPwd() {
		String pw = mPwd.getText().toString().trim();
		String err = ValidateHelper.checkPw(pw);
		if (err != null) {
			displayNotice(mPwd, err,0);
		}
		return err;
	}

	/**
	 * Shows info when given, otherwise the string resource resId. Callers here pass error text
	 * with resId 0.
	 */
	private void displayNotice(EditText destEdit, String info, int resId) {
		destEdit.requestFocus();
		if (info != null) {
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		}
	}

	private class RegistTask extends LoaderAsyncTask {
		String email, pw, nick, emailErr;
		LoginUser loginUser;
		boolean bExistNick;

		/**
		 * The form values are copied at construction, and doInBackground uses these copies.
		 */
		public RegistTask() {
			super(RegistEmailAct.this);
			email = mEmail.getText().toString().trim();
			pw = mPwd.getText().toString().trim();
			nick = mNick.getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			mService = userService;
			boolean success = false;
			// Returning true with emailErr or bExistNick set means the input was rejected, not
			// registered. onPostExecute tells these cases apart by those fields.
			emailErr = userService.checkEmailExist(email);
			if (emailErr != null)
				return true;
			bExistNick = userService.checkNickExist(nick);
			if (bExistNick) 
				return true;
			// Girl selected gives sex 2; boy gives 1.
			int sex = mImgGirl.isSelected()? 2:1;
			success = userService.registUser(email, pw, nick, sex);
			if(success){
				String xmlStr = userService.getXml();
				loginUser = new LoginUser();
				// Token, uid and profile come from the reply XML; nickname, email and password
				// come from the form.
				loginUser.userTocken = Helper.getXmlContent(xmlStr, ConstService.ELE_USER_TOKEN);
				loginUser.uid = Long.parseLong(Helper.getXmlContent(xmlStr, ConstService.ELE_USER_ID));
				loginUser.nickName = nick;
				loginUser.profile = Helper.getXmlContent(xmlStr, ConstService.ELE_USER_PROFILE);
				loginUser.user = email;
				loginUser.pw = pw;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The two rejection cases return before super.onPostExecute. A real success logs in
			// with Long.MAX_VALUE and closes the screen, while a failure falls through to the base
			// handling.
			if (result == null)
				result = false;
			if (result) {
				if (emailErr != null) {// 邮箱已经被人注册
					mEmail.requestFocus();
					mToast.show(emailErr, Toast.LENGTH_SHORT);
					return;
				} else if (bExistNick) {
					mNick.requestFocus();
					mToast.show("此昵称已被抢占了,改一个吧！", Toast.LENGTH_SHORT);
					return;
				} else{
					//注册登录
					loginUser.loginPost(Long.MAX_VALUE, RegistEmailAct.this);
					finish();
				}
			}
			super.onPostExecute(result);
		}
	}
}
