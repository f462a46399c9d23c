/*
 * Edits the signed-in user's account profile. onCreate takes an AccountInfo from CacheService and
 * starts a LoadAsync in mode 0, which fetches the account from UserService only if the cache had
 * none; fillValues then copies its fields into the views. Picker dialogs and child activities
 * change views, and for sex and bound phone they change mAccountInfo directly. Text fields go back
 * into mAccountInfo only in submit. Saving sets mOperateType to 1 and runs a new LoadAsync, whose
 * background step checks the nickname, calls submit and uploads any new avatar. The back button
 * and back key both go through checkExitSave.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.PhoneBindAct;
import com.bravatro.weibo.user.PwModifyAct;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.AlertDlgChoice;
import com.bravatro.weibo.widget.AlertDlgCity;
import com.bravatro.weibo.widget.AlertDlgDate;
import com.bravatro.weibo.widget.AlertDlgSel;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class AccountInfoEditAct extends Activity implements View.OnClickListener {
	AccountInfo mAccountInfo;
	/**
	 * Read by LoadAsync both in doInBackground and in onPostExecute to choose between loading and
	 * saving; once a save has been tried it stays 1.
	 */
	int mOperateType;// 0,加载数据，1，保存数据;
	LoadAsync mLoadAsync;
	/**
	 * Decoded avatar chosen from the camera or gallery; while non-null, isChanged reports a change
	 * and submit uploads it.
	 */
	Bitmap mNewBitmap;
	EditText mEditNick;
	/**
	 * File handed to the camera as EXTRA_OUTPUT and read back in onActivityResult for request 100.
	 */
	File mFileCamera;
	TextView mTxtBirthday;
	TextView mTxtCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.account_info_edit, BaseFrame.BAR_VISIBLE_BACK | BaseFrame.BAR_VISIBLE_SUBMIT, "个人信息管理");

		// May be null; the mode-0 LoadAsync then loads the account from the server.
		mAccountInfo = (AccountInfo) CacheService.get(AccountInfo.class.getSimpleName(), true);

		loadControls();
		startLoadAsync();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Leaves the screen when no user is cached, because the save path reads
		// CacheService.Base_User.nickName.
		if (CacheService.Base_User == null) {
			finish();
			return;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			checkExitSave();
			break;
		case R.id.submit:
				String nick = mEditNick.getText().toString().trim();
				String err = ValidateHelper.chceckNick(nick);
				// A validation error is ignored when the nick equals the cached user's nick, so an
				// unchanged nick that fails chceckNick can still be saved.
				if (err != null && !nick.equals(CacheService.Base_User.nickName)) {
					mEditNick.requestFocus();
					Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
					break;
				}
				mOperateType = 1;
				startLoadAsync();
			break;
			
		case R.id.layout_profile_update:
			doGetPortraitPic();
			break;
			
		case R.id.layout_phone_bind:
			if (mAccountInfo != null) {
				Intent it = new Intent(this, PhoneBindAct.class);
				if (!Helper.isNullEmpty(mAccountInfo.bindedPhone))
					it.putExtra("Phone", mAccountInfo.bindedPhone);
				startActivityForResult(it, 98);
			}
			break;

		case R.id.layout_gender:
			if (mAccountInfo != null) {
				String[] liSex = new String[] { "男", "女" };
				// Preselects index 0 only for SEX_MALE; any other value preselects index 1.
				new AlertDlgChoice(this, liSex, mAccountInfo.sex == AccountInfo.SEX_MALE ? 0 : 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAccountInfo.sex = which == 0 ? AccountInfo.SEX_MALE : AccountInfo.SEX_FEMALE;
						((TextView) findViewById(R.id.gender)).setText(which == 0 ? "男" : "女");
						dialog.dismiss();
					}
				});
			}
			break;
			
		case R.id.layout_birthday:
			if (mAccountInfo != null) {
				// Defaults to {1990, 6, 1}; when a birthday exists, the shown "yyyy-MM-dd" text is
				// parsed instead, e.g. "1985-03-07" gives {1985, 3, 7}, and the dialog's result is
				// formatted back with zero padding, so month 3 shows as "03".
				final int[] pickedDate = new int[] { 1990, 6, 1 };
				if (mAccountInfo.birthDay != null) {
					String[] arr = mTxtBirthday.getText().toString().split("-");
					if (arr != null && arr.length == 3) {
						pickedDate[0] = Helper.parseInteger(arr[0]);
						pickedDate[1] = Helper.parseInteger(arr[1]);
						pickedDate[2] = Helper.parseInteger(arr[2]);
					}
				}

				new AlertDlgDate(this, pickedDate, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTxtBirthday.setText(String.format("%d-%02d-%02d", pickedDate[0], pickedDate[1], pickedDate[2]));
					}
				});
			}
			break;

		case R.id.layout_area:
			// getCity gives the current province and city, or two nulls; the listener reads this
			// same array and sets the text only when both entries are non-null.
			final String[] arr = getCity();
			new AlertDlgCity(this, arr, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (arr[0] != null && arr[1] != null)
						mTxtCity.setText(new StringBuilder(arr[0]).append("-").append(arr[1]).toString());
				}
			});
			break;

		case R.id.layout_des:
			if (mAccountInfo != null) {
				// Request 99 comes back in onActivityResult, which puts the returned Content into
				// the des view.
				startActivityForResult(new Intent(this, InputAct.class).putExtra("Title", "简介修改").putExtra("Content", mAccountInfo.content), 99);
			}
			break;
		case R.id.layout_pw_modify:
			startActivity(new Intent(this, PwModifyAct.class));
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed (true is returned) and sent through checkExitSave, so edits
		// that are not saved trigger a prompt.
		boolean up = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkExitSave();
		} else
			up = super.onKeyDown(keyCode, event);
		return up;
	}

	private void checkExitSave() {
		if (!isChanged())
			finish();
		else {
			new AlertDlg(this, "个人信息已修改，是否保存?").setCancel("否", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}).setOk("是", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Answering yes replays a submit-button click, so the same nick check and save
					// path run; the screen closes only after onPostExecute sees success.
					AccountInfoEditAct.this.onClick(AccountInfoEditAct.this.findViewById(R.id.submit));
				}
			});
		}
	}

	/**
	 * Returns false when no account is loaded. Only the avatar, nick (trimmed), description, tag,
	 * corp, school and birthday are compared; sex, phone and city are not.
	 */
	private boolean isChanged() {
		if (mAccountInfo == null)
			return false;
		return (mNewBitmap != null || !((TextView) findViewById(R.id.nick_name)).getText().toString().trim().equals(mAccountInfo.nickName)
				|| !((TextView) findViewById(R.id.des)).getText().toString().equals(mAccountInfo.content)
				|| !((TextView) findViewById(R.id.tag)).getText().toString().equals(mAccountInfo.tag)
				|| !((TextView) findViewById(R.id.corp)).getText().toString().equals(mAccountInfo.corp)
				|| !((TextView) findViewById(R.id.school)).getText().toString().equals(mAccountInfo.school) || !mTxtBirthday.getText().toString().equals(mAccountInfo.birthDay));
	}

	private boolean doGetPortraitPic() {
		// 选择头像对话框
		new AlertDlgSel(AccountInfoEditAct.this, "头像来源", new String[] { "相机拍摄", "手机相册" }, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startToCameraActivity();
				} else if (which == 1) {
					startToMediaActivity();
				}
			}

		});

		return true;
	}

	private void startToCameraActivity() {
		final String state = Environment.getExternalStorageState();
		// With no mounted external storage nothing is started and the user gets no message.
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The same file name is used on every capture, so each photo overwrites the last one.
			mFileCamera = new File(MyEnvironment.APP_TMP_PATH, "camera.jpg");
			Uri uri = Uri.fromFile(mFileCamera);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, 100);
		}
	}

	private void startToMediaActivity() {
		final Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final Intent intent = new Intent(Intent.ACTION_PICK, uri);
		startActivityForResult(intent, 101);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; 98 is phone binding, 99 is the description, and
		// every other code, in practice 100 for the camera and 101 for the gallery, falls through
		// to decoding the image.
		if (resultCode == RESULT_OK)
			if (requestCode == 98) {
				if (data.getStringExtra("Phone") != null) {
					mAccountInfo.bindedPhone = data.getStringExtra("Phone");
					((TextView) findViewById(R.id.phone_binded)).setText(mAccountInfo.bindedPhone);
				}
			} else if (requestCode == 99) {
				((TextView) findViewById(R.id.des)).setText(data.getStringExtra("Content"));
			} else
				try {
					Uri uri = null;
					// For the camera, the file it wrote is preferred, and the returned data URI is
					// used only when that file is missing.
					if (requestCode == 100) {
						if (mFileCamera != null && mFileCamera.exists())
							uri = Uri.fromFile(mFileCamera);
						else if (data != null)
							uri = data.getData();
					} else if (requestCode == 101) {
						uri = data.getData();
					}
					if (uri != null) {
						InputStream in = getContentResolver().openInputStream(uri);
						try {
							// Replaces any earlier pick; errors in opening or decoding are printed
							// and otherwise ignored.
							mNewBitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					}

					if (mNewBitmap != null) {
						ImageView ivProfile = (ImageView) findViewById(R.id.user_profile);
						ivProfile.setImageBitmap(mNewBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Runs from LoadAsync.doInBackground. It returns false with no server call when no account is
	 * loaded.
	 */
	private boolean submit(LoadAsync loader) {
		if (mAccountInfo == null)
			return false;
		// 更新内存中加用户信息
		boolean ret;
		mAccountInfo.nickName = ((TextView) findViewById(R.id.nick_name)).getText().toString().trim();
		mAccountInfo.content = ((TextView) findViewById(R.id.des)).getText().toString().trim();
		mAccountInfo.tag = ((TextView) findViewById(R.id.tag)).getText().toString().trim();
		mAccountInfo.corp = ((TextView) findViewById(R.id.corp)).getText().toString().trim();
		mAccountInfo.school = ((TextView) findViewById(R.id.school)).getText().toString().trim();
		mAccountInfo.birthDay = Helper.formatDate(mTxtBirthday.getText().toString());

		mAccountInfo.doBirthDay();

		// Province and city are overwritten only when the city text splits into exactly two parts.
		String[] arrCity = getCity();
		if (arrCity[0] != null && arrCity[1] != null) {
			mAccountInfo.province = arrCity[0];
			mAccountInfo.city = arrCity[1];
		}

		UserService userService = new UserService();
		// Registering the service lets onPostExecute show this service's error description if the
		// update fails.
		loader.setService(userService);
		ret = userService.updateAccountInfo(mAccountInfo);
		// The avatar is uploaded only after the account update succeeds. The bitmap reference is
		// cleared only after the upload succeeds, so a retry sends it again.
		if (ret && mNewBitmap != null) {
			ret = uploadProfile(loader);
			if (ret) {
				mNewBitmap = null;
			}

		}
		return ret;
	}

	/**
	 * "A-B" gives {"A", "B"}; an empty text, which splits into one part, or "A-B-C" gives {null,
	 * null}.
	 */
	private String[] getCity() {
		String[] arr = mTxtCity.getText().toString().split("-");
		if (arr.length != 2)
			arr = new String[2];
		return arr;
	}

	private boolean uploadProfile(LoadAsync loader) {
		Bitmap bitmap = mNewBitmap;
		boolean ret = false;

		// Each side is capped at 200 on its own, so the aspect ratio is not kept: 400x300 becomes
		// 200x200, and 150x400 becomes 150x200.
		if (mNewBitmap.getWidth() > 200 || mNewBitmap.getHeight() > 200) {
			bitmap = Bitmap.createScaledBitmap(mNewBitmap, mNewBitmap.getWidth() > 200 ? 200 : mNewBitmap.getWidth(),
					mNewBitmap.getHeight() > 200 ? 200 : mNewBitmap.getHeight(), false);
		}

		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 100; the server calls run only if compression succeeds.
			ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			if (ret) {
				UserService userService = new UserService();
				loader.setService(userService);
				// After the bytes are stored, headimage_id from the service's XML reply is passed
				// to notifyProfileChanged; profileSave runs only if both calls succeed.
				ret = userService.updateUserProfile(stream.toByteArray());
				if (ret)
					ret = userService.notifyProfileChanged(Helper.getXmlContent(userService.getXml(), "headimage_id"));
			}
			if (ret)
				LoaderService.getService().profileSave(bitmap, mAccountInfo);

			Helper.closeOutputStream(stream);
		}
		return ret;
	}

	private void loadControls() {
		mEditNick = (EditText) findViewById(R.id.nick_name);
		mTxtCity = (TextView) findViewById(R.id.city);
		mTxtBirthday = (TextView) findViewById(R.id.birthday);

		findViewById(R.id.back).setOnClickListener(this);

		Button btnSubmit = (Button) findViewById(R.id.submit);
		btnSubmit.setOnClickListener(this);
		btnSubmit.setText("保  存");

		findViewById(R.id.layout_profile_update).setOnClickListener(this);

		findViewById(R.id.layout_phone_bind).setOnClickListener(this);
		findViewById(R.id.layout_gender).setOnClickListener(this);
		findViewById(R.id.layout_birthday).setOnClickListener(this);
		findViewById(R.id.layout_des).setOnClickListener(this);
		findViewById(R.id.layout_area).setOnClickListener(this);

		// When the preference SyncAcc holds a value other than -1, the password row is hidden
		// instead of made clickable.
		if (Prefers.getPrefers().getValue("SyncAcc", -1) != -1)
			findViewById(R.id.layout_pw_modify).setVisibility(View.GONE);
		else
			findViewById(R.id.layout_pw_modify).setOnClickListener(this);
	}

	/**
	 * Called after the load finishes; does nothing if no account could be loaded.
	 */
	private void fillValues() {
		if (mAccountInfo != null) {
			ImageView ivProfile = (ImageView) findViewById(R.id.user_profile);
			LoaderService.getService().drawView0(ivProfile, mAccountInfo);

			EditText et = (EditText) findViewById(R.id.nick_name);
			et.setText(mAccountInfo.nickName);

			TextView tv;
			tv = (TextView) findViewById(R.id.des);
			tv.setText(mAccountInfo.content);

			et = (EditText) findViewById(R.id.tag);
			et.setText(mAccountInfo.tag);

			et = (EditText) findViewById(R.id.corp);
			et.setText(mAccountInfo.corp);

			et = (EditText) findViewById(R.id.school);
			et.setText(mAccountInfo.school);

			mTxtBirthday.setText(mAccountInfo.birthDay);
			((TextView) findViewById(R.id.gender)).setText(mAccountInfo.sex == AccountInfo.SEX_FEMALE ? "女" : "男");
			((TextView) findViewById(R.id.phone_binded)).setText(Helper.isNullEmpty(mAccountInfo.bindedPhone) ? "未绑定" : mAccountInfo.bindedPhone);

			// The city text is set only when both parts exist, which keeps getCity's two-part
			// rule.
			if (mAccountInfo.province != null && mAccountInfo.city != null)
				mTxtCity.setText(new StringBuilder(mAccountInfo.province).append("-").append(mAccountInfo.city).toString());
		}
	}

	/**
	 * Asks the previous task to stop before replacing it; the new task reads mOperateType when it
	 * runs.
	 */
	private void startLoadAsync() {
		if (mLoadAsync != null)
			mLoadAsync.requestStop();
		mLoadAsync = new LoadAsync(this);
		mLoadAsync.execute();
	}

	private class LoadAsync extends LoaderAsyncTask {
		/**
		 * Set only when the edited nick differs from the cached user's nick and the server reports
		 * it taken.
		 */
		boolean bExistNick;

		public LoadAsync(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (mOperateType == 0) {
				UserService userService = new UserService();
				mService = userService;
				if (mAccountInfo == null)
					mAccountInfo = userService.loadAccountInfo();
			} else if (mOperateType == 1) {
				String nickEdit = mEditNick.getText().toString().trim();
				// The server check is skipped for an unchanged nick; a taken nick returns true
				// without saving, so the failure toast is not shown.
				if (!nickEdit.equals(CacheService.Base_User.nickName)) {
					UserService userService = new UserService();
					mService = userService;
					bExistNick = userService.checkNickExist(nickEdit);
				}
				if (bExistNick)
					return true;// 返回真，不弹出保存失败提示
				else
					return submit(this);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A null result counts as failure.
			if (result == null)
				result = false;
			if (mOperateType == 0) {
				mToast.cancel();
				fillValues();
			} else if (mOperateType == 1)
				if (result) {
					if (bExistNick)
						mToast.show(getResources().getString(R.string.notice_nick_exist), Toast.LENGTH_SHORT);
					else {
						// On success the cached user's nick is updated, Name is stored when the
						// preference SyncAcc is absent, and the ViewRefresh flag is set in the
						// cache before closing.
						if (CacheService.Base_User != null)
							CacheService.Base_User.nickName = mAccountInfo.nickName;
						if (!Prefers.getPrefers().exist("SyncAcc"))
							Prefers.getPrefers().setValue("Name", mAccountInfo.nickName);
						CacheService.set("ViewRefresh", 1);
						mToast.show("个人信息保存成功!", Toast.LENGTH_SHORT);
						finish();
					}
				} else {
					// Uses the error description of the service last registered on this task, with
					// a generic message when it has none.
					String err = mService.getErrDes();
					mToast.show(err == null ? "保存失败！" : err, Toast.LENGTH_LONG);
				}
		}
	}
}
