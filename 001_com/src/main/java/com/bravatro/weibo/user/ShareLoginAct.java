/*
 * Handles media shared in from other apps. pathSelect restores a saved login into CacheService
 * when none is in memory, or opens InitialAct if no saved account exists. A shared content stream
 * that resolves to a file over 1000 bytes is stored in ModelVideoDB and opened in CameraEffectAct
 * with shareFlag; otherwise the square screen opens.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bravatro.weibo.InitialAct;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.video.CameraEffectAct;
import com.bravatro.weibo.video.ModelVideoAct;

import java.io.File;

public class ShareLoginAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathSelect();
	}
	
	/**
	 * Set by the subclass constructors; it stays null in this base class.
	 */
	String shareFlag ;
	int resumeCount = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate, giving a count of 1. Coming back from CameraEffectAct
		// makes it 2, which opens ModelVideoAct and closes this screen.
		resumeCount++;
		if(resumeCount>1){
			startActivity(new Intent(this, ModelVideoAct.class));			
			finish();
		}
	}
	
	protected void pathSelect() {
		CacheService.DeviceActived = Prefers.getPrefers().exist("52");
		if (CacheService.User_token == null) {// 内存中没有登录用户，从本地保存的账号恢复
			Prefers prefers = Prefers.getPrefers();
			String[] name_passwords = prefers.getLoginAccount();
			if (name_passwords[0] == null || name_passwords[1] == null) {
				startActivity(new Intent(this, InitialAct.class));
				finish();
				return;
			}
			LoginUser loginUser = new LoginUser();
			// No real token is known here, so a fixed string is cached, and uid falls back to -1
			// when none is stored.
			loginUser.userTocken = "token_unknow";
			loginUser.uid = prefers.getValue("Uid", -1);// 已登录过，直接取UID
			loginUser.nickName = prefers.getValue("Nick");
			loginUser.user = name_passwords[0];
			loginUser.pw = name_passwords[1];
			loginUser.accountId = name_passwords[2];
			CacheService.getService().cacheUser(loginUser);
		}
		ModelVideo lv = getModelVideo();
		if (lv != null) {
			ModelVideoDB db = new ModelVideoDB();
			// The row for this path is deleted before the video is inserted again.
			db.delete(lv.storePath);
			db.insert(lv);
			Intent intent = new Intent(this, CameraEffectAct.class).putExtra("AssignShareFlag", shareFlag);
			CacheService.set("LocalVideo", lv);
			startActivity(intent);
		} else {
			RootAct.forward(this,SquareAct.class,false);
			finish();
		}
	}
	
	
	private ModelVideo getModelVideo() {
		Intent intent = getIntent();
		String path = null;
		Bundle extras = intent.getExtras();
		if (extras.containsKey(Intent.EXTRA_STREAM)) {
			Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			// Only content URIs are resolved, through the MediaStore DATA column; other schemes
			// leave path null.
			if (uri.getScheme().equals("content")) {
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
							if (index >= 0)
								path = cursor.getString(index);
						}
					} finally {
						cursor.close();
					}
				}
			}
		}
		if (path == null)
			return null;
		ModelVideo video = new ModelVideo();
		video.storePath = path;
		File file = new File(path);
		video.name = file.getName();
		video.length = (int) file.length();
		// A file of 1000 bytes or less yields null, so an 800-byte file leads to the square
		// screen.
		return video.length > 1000 ? video : null;
	}

}
