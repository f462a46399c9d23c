/*
 * Checks a nickname off the main thread, first locally and then on the server, and shows a tip on
 * the input field when it is invalid or already taken.
 */
package com.bravatro.weibo.user;

import android.os.AsyncTask;
import android.widget.EditText;

import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.TipsToast;

/**
 * 昵称查验
 * 
 * <br></br>
 * check nick exist
 * 
 */
public class AsynCheckNick extends AsyncTask<Void, Void, Boolean> {

	EditText mEditText;
	String mNickErr;
	boolean mNickExist;

	/**
	 * 
	 * @param input
	 *            昵称输入
	 */
	public AsynCheckNick(EditText input) {
		super();
		mEditText = input;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String input = mEditText.getText().toString();

		// Input under two characters ends the check without a server call and without a tip.
		if (input.length() < 2) {
			return false;
		} else {
			mNickErr = ValidateHelper.chceckNick(input);
			if (mNickErr != null) {
				return false;
			}
			UserService service = new UserService();
			mNickExist = service.checkNickExist(input);
			return true;
		}
	}

	/**
	 * Only the error text and the exists flag decide the tip; the returned Boolean is not read
	 * here.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (mNickErr != null) {
			TipsToast.show(mEditText.getContext(), mEditText,
					0, mNickErr);
		} else if (mNickExist) {
			TipsToast.show(mEditText.getContext(), mEditText,
					0, "此昵称已被抢占了,改一个吧！");
		}
	}
}
