package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * A list with one header, the pull-to-refresh head (list_head, id headview), and one footer, the
 * "more" row (list_foot, id footview) shown while more pages exist. Both click the outer listener
 * with themselves; onOutterTaskComplete closes the head and sets the footer when a load ends.
 */
public class PullRefreshListView extends ListView implements View.OnClickListener {
	PullHead mHead;
	View mFootView;
	TextView mFootDes;

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View head = inflater.inflate(R.layout.list_head, this, false);
		mHead = new PullHead(head, (TextView) head.findViewById(R.id.head_des));
		addHeaderView(head, null, false);
		mFootView = inflater.inflate(R.layout.list_foot, this, false);
		mFootDes = (TextView) mFootView.findViewById(R.id.foot_des);
		mFootDes.setVisibility(View.GONE);
		mFootView.setOnClickListener(this);
		addFooterView(mFootView, null, false);
	}

	public void setOutterClickListener(View.OnClickListener l) {
		mHead.mListener = l;
	}

	/** Called when a load ends; viewSrc is the view that started it (headview, footview, refresh or 0). */
	public void onOutterTaskComplete(int viewSrc, boolean hasMore) {
		mHead.setState(PullHead.STATE_IDLE);
		mFootDes.setText(R.string.footer_more);
		mFootDes.setVisibility(hasMore ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// the closed head has no height, so the list is at its top when the first row (or the
		// head) shows its top edge
		mHead.onTouch(ev, getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0));
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		if (mFootDes.getVisibility() == View.VISIBLE && mHead.mListener != null) {
			mFootDes.setText(R.string.pull_to_refresh_refreshing_label);
			mHead.mListener.onClick(mFootView);
		}
	}
}
