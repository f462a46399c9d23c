/*
 * Lists the themes that can be chosen: the built-in default and one skin that comes as a separate
 * package. The default theme is applied directly. Another theme is applied only if its package is
 * installed with version Define.THEME_VERSION; otherwise the packaged skin file is copied out in
 * the background and the system installer is started. When the installer returns, onActivityResult
 * checks the package again and switches the theme. Switching restarts this activity; pressing back
 * saves the chosen theme to the preferences and calls BaseFrameUser.themeSwitch if it differs from
 * the saved one.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ThemeSkinAct extends ListActivity implements View.OnClickListener {

	AdapterTheme mAdapter;
	/**
	 * mSelectIndex is the adapter index of the current theme. mInstallingIndex is the theme
	 * waiting for an install, where 0 means none, since index 0 is the default theme that needs no
	 * package.
	 */
	int mSelectIndex, mInstallingIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_wrap,
				8, "主题");

		Prefers.getPrefers().removeIndicateNew(Prefers.INDICATOR_NEW_THEME);
		loadControls();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked; the install counts as done only if checkPkinfo now finds
		// the right package version.
		if (mInstallingIndex != 0) {
			ThemeSkin theme = mAdapter.getItem(mInstallingIndex);
			if (checkPkinfo(theme) == null)
				switchTheme(mInstallingIndex);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			checkThemeSwitch();
			break;
		default:
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Adapter positions exclude list headers, so the header count is subtracted from the
		// clicked position.
		position -= getListView().getHeaderViewsCount();
		if (position == mSelectIndex)
			return;

		ThemeSkin theme = mAdapter.getItem(position);

		if (theme.defaultSet)
			switchTheme(position);
		else {
			String notice = checkPkinfo(theme);
			if (notice != null) {
				final int installIndex = position;
				CopyThemeApk task = new CopyThemeApk(theme.pkg);
				// The copy starts as soon as the dialog opens. future.get in the install button
				// blocks the UI thread until the copy has finished or failed.
				final FutureTask<String> future = new FutureTask<String>(task);
				new Thread(future).start();

				new AlertDlg(this, notice).setOk("安装",
						new View.OnClickListener() {
							public void onClick(View v) {
								String apkPath = null;
								try {
									apkPath = future.get();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (apkPath == null)
									Toast.makeText(ThemeSkinAct.this,
											"安装主题资源失败！", Toast.LENGTH_SHORT)
											.show();
								else {
									Intent intent = new Intent(
											Intent.ACTION_VIEW)
											.setDataAndType(
													Uri.fromFile(new File(
															apkPath)),
													"application/vnd.android.package-archive");
									startActivityForResult(intent, 281650);
									// Recorded only after the installer is launched, so
									// onActivityResult ignores results when nothing is being
									// installed.
									mInstallingIndex = installIndex;
								}
							}
						});
			} else
				switchTheme(position);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkThemeSwitch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns null when the package is installed at THEME_VERSION. It returns an install notice
	 * when the package is missing and an update notice when its versionCode differs.
	 */
	private String checkPkinfo(ThemeSkin theme) {
		PackageInfo pkinfo = null;
		String notice = null;
		try {
			pkinfo = getPackageManager().getPackageInfo(theme.pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			notice = "您需要先安装主题的皮肤资源";
		}
		if (pkinfo != null && pkinfo.versionCode != Define.THEME_VERSION)
			notice = "主题皮肤资源需要安装最新版";
		return notice;
	}

	private void switchTheme(int index) {
		mInstallingIndex = 0;
		// On success the activity restarts without a transition, so its views are inflated again
		// under the new theme.
		boolean ret = MyEnvironment.swithTheme(mAdapter.getItem(index));
		if (!ret)
			Toast.makeText(ThemeSkinAct.this, "主题切换出错！", Toast.LENGTH_SHORT)
					.show();
		else {
			mSelectIndex = index;
			mAdapter.notifyDataSetChanged();
			startActivity(new Intent(this, ThemeSkinAct.class));
			overridePendingTransition(0,0);
			finish();
		}
	}

	private void checkThemeSwitch() {
		ThemeSkin theme = mAdapter.getItem(mSelectIndex);
		Prefers prefers = Prefers.getPrefers();
		// The saved name under key "1000" defaults to the default theme's name. For the default
		// theme both keys are set to null rather than to its name and package.
		if (theme != null && !theme.name.equals(prefers.getValue("1000", "默认"))) {
			prefers.setValue("1000", theme.defaultSet?null:theme.name);
			prefers.setValue("1001", theme.defaultSet?null:theme.pkg);
			BaseFrameUser.themeSwitch(this);
		} else
			finish();
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);

		List<ThemeSkin> themes = new ArrayList<ThemeSkin>();
		themes.add(new ThemeSkin("com.bravatro.weibo", true, "默认",
				R.drawable.theme_default));
		themes.add(new ThemeSkin("melrato.skin.skyblue", false, "天蓝",
				R.drawable.theme_skyblue));

		// If themePkg matches none of the listed packages, mSelectIndex keeps its initial 0.
		if (MyEnvironment.themePkg != null) {
			for (int i = 0; i < themes.size(); ++i) {
				if (themes.get(i).pkg.equals(MyEnvironment.themePkg)) {
					mSelectIndex = i;
					break;
				}
			}
		} else
			mSelectIndex = 0;

		mAdapter = new AdapterTheme();
		mAdapter.setListItems(themes);
		getListView().setAdapter(mAdapter);
	}

	private class AdapterTheme extends ListBaseAdapter<ThemeSkin> {
		/**
		 * The inflater uses the theme context, so the rows use the current skin's resources.
		 */
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment
				.getThemeContext());

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = viewHolder.initView(mInflater);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			ThemeSkin theme = getItem(position);
			viewHolder.icon.setImageResource(theme.iconRes);
			viewHolder.name.setText(theme.name);

			// Only the selected row shows the check mark; recycled rows have it cleared.
			if (mSelectIndex == position)
				viewHolder.check.setImageResource(R.drawable.page_gray);
			else
				viewHolder.check.setImageDrawable(null);

			return convertView;
		}
	}

	private class ViewHolder {
		ImageView icon, check;
		TextView name;

		public View initView(LayoutInflater layoutInflater) {
			View view = layoutInflater.inflate(R.layout.theme_item, null);
			icon = (ImageView) view.findViewById(R.id.icon);
			name = (TextView) view.findViewById(R.id.title);
			check = (ImageView) view.findViewById(R.id.check);
			return view;
		}
	}

	private class CopyThemeApk implements Callable<String> {

		String pkg;

		public CopyThemeApk(String _pkg) {
			pkg = _pkg;
		}

		public String call() throws Exception {
			// The asset is named after the last package segment: "melrato.skin.skyblue" copies
			// "skyblue.3gp" to APP_TMP_PATH + "skyblue.apk".
			int index = pkg.lastIndexOf('.');
			String name = pkg.substring(index + 1);
			String apkPath = MyEnvironment.APP_TMP_PATH + name + ".apk";
			File file = new File(apkPath);
			// copy file
			InputStream input = getAssets().open(name + ".3gp");
			boolean ret = false;
			// Returns the apk path only when the write succeeded; null makes the install button
			// show a failure toast.
			if (input != null) {
				ret = FileIO.writeFile(input, file, false);
				Helper.closeInputStream(input);
			}
			return ret ? apkPath : null;
		}
	}

	public static class ThemeSkin {
		public String pkg;
		String name;
		/**
		 * True means the theme is built into the app and needs no separate package.
		 */
		public boolean defaultSet = true;
		int iconRes;

		public ThemeSkin() {
		}

		public ThemeSkin(String _pkg, boolean _defalut, String _name, int _icon) {
			pkg = _pkg;
			defaultSet = _defalut;
			name = _name;
			iconRes = _icon;
		}
	}
}
