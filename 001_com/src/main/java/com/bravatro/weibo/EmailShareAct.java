/*
 * Shares a blog by email: the user types addresses separated by ';', and they are checked before
 * one background call sends the share. On success the task sets a toast message and closes the
 * screen.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class EmailShareAct extends Activity implements View.OnClickListener
{
	EditText mEditText;
	long mBlogId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.email_share,
				8, "邮件分享");
		findViewById(R.id.container_view).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_float));

		// BlogId defaults to 0 when the extra is missing.
		mBlogId = getIntent().getLongExtra("BlogId", 0);
		loadControls();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.sure:
			String emails = mEditText.getText().toString().trim();
			if (emails.length() == 0)
				Toast.makeText(this, "请输入分享邮箱地址！", Toast.LENGTH_SHORT).show();
			else
			{
				String[] emailArr = emails.split(";");
				int validCount = 0;
				for (int i = 0; i < emailArr.length; i++)
				{
					emailArr[i] = emailArr[i].trim();
					if (emailArr[i].length() == 0)
						continue;
					if (ValidateHelper.checkEmali(emailArr[i]) != null)
					{
						Toast.makeText(this, "发现非法格式邮箱地址！", Toast.LENGTH_SHORT).show();
						return;
					}
					++validCount;
				}
				if (validCount == 0)
				{
					Toast.makeText(this, "请输入有效邮箱地址！", Toast.LENGTH_SHORT).show();
					break;
				}
				// Checks happen here only; the task sends the raw trimmed text, separators and
				// blank parts included.
				new AsyncSubmit().execute();
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls()
	{
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.emails);
	}

	private class AsyncSubmit extends LoaderAsyncTask
	{
		public AsyncSubmit()
		{
			super(EmailShareAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean result = false;
			VBlogService service = new VBlogService();
			// The service is stored in the inherited mService field before the call.
			mService = service;
			if (result = service.emailShareBlog(mBlogId,
					mEditText.getText().toString().trim()))
			{
				mToastStr = "分享邮件已发送！";
				finish();
			}

			return result;
		}
	}
}
