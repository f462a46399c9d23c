package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * A scroll view that puts the pull-to-refresh head (pull_refresh_head, id headview) above its
 * content; pulled from the top and released it clicks the outer listener with the head, which
 * stays open until onOutterTaskComplete.
 */
public class PullRefreshScrollView extends ScrollView {
	PullHead mHead;

	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View content = getChildAt(0);
		removeAllViews();
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		View head = LayoutInflater.from(getContext()).inflate(R.layout.pull_refresh_head, layout, false);
		mHead = new PullHead(head, (TextView) head.findViewById(R.id.pull_to_refresh_text));
		layout.addView(head);
		if (content != null)
			layout.addView(content);
		addView(layout);
	}

	public void setOutterClickListener(View.OnClickListener l) {
		mHead.mListener = l;
	}

	public void onOutterTaskComplete() {
		mHead.setState(PullHead.STATE_IDLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mHead.onTouch(ev, getScrollY() == 0);
		return super.dispatchTouchEvent(ev);
	}
}
