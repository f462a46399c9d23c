package com.bravatro.weibo.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;

/** The pull list as ListBaseAdapter drives it: the head asks for a reload, the foot for the next page. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class PullRefreshListViewTest {

	@Test
	public void headReloadsAndFootPagesWhileMorePagesExist() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		PullRefreshListView list = new PullRefreshListView(act, null);
		act.setContentView(list);
		final List<Integer> clicked = new ArrayList<Integer>();
		list.setOutterClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked.add(v.getId());
			}
		});
		ListBaseAdapter<String> adapter = new ListBaseAdapter<String>() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(parent.getContext());
				tv.setText(getItem(position));
				return tv;
			}
		};
		adapter.setView(list, null, null);
		list.setAdapter(adapter);
		TextView footDes = (TextView) list.findViewById(R.id.foot_des);
		assertEquals(View.GONE, footDes.getVisibility());

		// a short pull springs back; one past the head's height reloads
		drag(list, 30);
		drag(list, 400);
		assertEquals(Arrays.asList(R.id.headview), clicked);
		TextView headDes = (TextView) list.findViewById(R.id.head_des);
		assertEquals(act.getString(R.string.pull_to_refresh_refreshing_label), headDes.getText().toString());

		adapter.setListItems(new ArrayList<String>(Collections.nCopies(12, "row")));
		adapter.notifyDataSetChanged();
		adapter.notifyGetDataFinished(R.id.headview);
		assertEquals(act.getString(R.string.pull_to_refresh_pull_label), headDes.getText().toString());
		assertEquals(View.VISIBLE, footDes.getVisibility());
		assertEquals(act.getString(R.string.footer_more), footDes.getText().toString());

		list.findViewById(R.id.footview).performClick();
		assertEquals(Arrays.asList(R.id.headview, R.id.footview), clicked);
		assertEquals(act.getString(R.string.pull_to_refresh_refreshing_label), footDes.getText().toString());
		// a short last page ends paging
		adapter.addItems(Arrays.asList("a", "b"));
		adapter.notifyGetDataFinished(R.id.footview);
		assertEquals(View.GONE, footDes.getVisibility());
	}

	static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 10 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}
}
