package com.bravatro.weibo.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * The pull-to-refresh head of PullRefreshListView and PullRefreshScrollView. Hidden by a negative
 * top padding; pulled down from the top it shows, and released past its own height it stays open
 * and clicks the outer listener with itself (id headview) until reset.
 */
class PullHead {
	static final int STATE_IDLE = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;
	View mView;
	TextView mText;
	int mHeight, mState, mDownY = -1;
	View.OnClickListener mListener;

	PullHead(View view, TextView text) {
		mView = view;
		mText = text;
		view.measure(0, 0);
		mHeight = view.getMeasuredHeight();
		setState(STATE_IDLE);
	}

	void setState(int state) {
		mState = state;
		if (state == STATE_IDLE)
			mView.setPadding(0, -mHeight, 0, 0);
		else if (state == STATE_REFRESHING)
			mView.setPadding(0, 0, 0, 0);
		mText.setText(state == STATE_RELEASE ? R.string.pull_to_refresh_release_label
				: state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_pull_label);
	}

	/** Follows every touch of the view; atTop tells whether the view shows its beginning. */
	void onTouch(MotionEvent ev, boolean atTop) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = atTop ? (int) ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == STATE_REFRESHING)
				break;
			if (mDownY == -1) {
				if (atTop)
					mDownY = (int) ev.getY();
				break;
			}
			int pull = ((int) ev.getY() - mDownY) / 2;
			if (pull > 0 && atTop) {
				mView.setPadding(0, pull - mHeight, 0, 0);
				setState(pull > mHeight ? STATE_RELEASE : STATE_PULL);
			} else if (mState != STATE_IDLE)
				setState(STATE_IDLE);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				if (mListener != null)
					mListener.onClick(mView);
			} else if (mState == STATE_PULL)
				setState(STATE_IDLE);
			mDownY = -1;
			break;
		}
	}
}
