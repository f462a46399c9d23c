/*
 * Asks whether to record with the system camera. On OK it starts ACTION_VIDEO_CAPTURE, turns the
 * returned Uri into a file path, and opens CameraPostAct with that path as "VideoPath". Every
 * outcome ends this page.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.bravatro.weibo.R;

/**
 * 应用内录制失败(或重录)时，改用手机自带相机拍摄，拍好的视频交给CameraPostAct。
 * "VIEW_INVISIBLE"为"1"时(重录)不显示失败说明
 */
public class CameraLocalConfirmAct extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_local_confirm);
		if ("1".equals(getIntent().getStringExtra("VIEW_INVISIBLE")))
			findViewById(R.id.des).setVisibility(View.GONE);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view takes close the page, so tapping outside the buttons dismisses it.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure)
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 100);
		else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = null;
		Uri uri = data == null ? null : data.getData();
		if (resultCode == RESULT_OK && uri != null) {
			// A content Uri is resolved through its DATA column; any other scheme gives its path
			// directly. If the cursor is null or empty, or lacks the column, path stays null and
			// no post page opens.
			if ("content".equals(uri.getScheme())) {
				Cursor c = getContentResolver().query(uri, null, null, null, null);
				if (c != null) {
					int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (c.moveToFirst() && index >= 0)
						path = c.getString(index);
					c.close();
				}
			} else {
				path = uri.getPath();
			}
		}
		if (path != null)
			startActivity(new Intent(this, CameraPostAct.class).putExtra("VideoPath", path));
		finish();
	}
}
