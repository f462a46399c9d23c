/*
 * Builds an activity's content view by inflating the shared frame_head layout and putting the
 * screen's own layout into its container_view. It then sets the title and makes visible only those
 * bar buttons whose BaseFrame bit is set in headVisible. It must run before the activity looks up
 * its own views, because it calls setContentView. Any scroll_view and android list in the result
 * are then passed to AppHelper.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;

public class BaseFrameHead {
	Activity mActivity;

	public BaseFrameHead(Activity cur, int resLayoutId, int headVisible, String title) {
		// Screen layouts are inflated with the theme context unless a caller asks otherwise.
		this(cur, resLayoutId, true, headVisible, title);
	}

	public BaseFrameHead(Activity cur, int resLayoutId, boolean skinLayout, int headVisible, String title) {
		mActivity = cur;
		LayoutInflater themeInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		View frameView = themeInflater.inflate(R.layout.frame_head, null);

		LinearLayout cv = (LinearLayout) frameView.findViewById(R.id.container_view);

		// With skinLayout false, the screen's layout uses the activity's own inflater instead of
		// the theme context.
		LayoutInflater inflater = skinLayout ? themeInflater : LayoutInflater.from(cur);
		inflater.inflate(resLayoutId, cv, true);

		mActivity.setContentView(frameView);

		// 处理标题
		TextView tView = (TextView) mActivity.findViewById(R.id.title);
		tView.setText(title);

		// 处理bar的各种按钮
		int visible = headVisible & BaseFrame.BAR_VISIBLE_REFRESH;
		if (visible != 0) {
			mActivity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		}

		visible = headVisible & BaseFrame.BAR_VISIBLE_BACK;
		if (visible != 0) {
			mActivity.findViewById(R.id.back).setVisibility(View.VISIBLE);
		}

		visible = headVisible & BaseFrame.BAR_VISIBLE_RELIST;
		if (visible != 0) {
			mActivity.findViewById(R.id.relist).setVisibility(View.VISIBLE);
		}

		visible = headVisible & BaseFrame.BAR_VISIBLE_SUBMIT;
		if (visible != 0) {
			mActivity.findViewById(R.id.submit).setVisibility(View.VISIBLE);
		}
		AppHelper.closeOverScrollMode((ScrollView) mActivity.findViewById(R.id.scroll_view));
		
		ListView l = (ListView)mActivity.findViewById(android.R.id.list);
		
		AppHelper.defalutListView(l);
	}
}
