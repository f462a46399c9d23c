/*
 * Shows a long-lived loading toast with a spinner and a title, kept on screen by re-showing it
 * every 2 seconds through a Handler. createToast reuses the one static instance if it was
 * cancelled less than 5 seconds ago, rebuilding its view and title; otherwise it makes a new one.
 * show() starts the repeating cycle only from the cancelled state; show(String,int) turns the
 * toast into a plain message without the spinner and pauses the cycle; cancel stops it and records
 * the time used by the reuse check.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;

public class CustomToast {

	static CustomToast _toast;

	Handler mHandler = null;
	Toast mToast;
	Context mContext;
	TextView mTextView;
	ProgressBar mProgressBar;
	/**
	 * isCancelled starts true so the first show() call starts the cycle; once mPaused is set, the
	 * next run neither shows nor reposts, which ends the cycle.
	 */
	boolean isCancelled,mPaused;
	long mTimeAt;

    TimerRunnable mRunnable = new TimerRunnable();
    // re-shows the toast every 2 seconds until it is cancelled or paused
    private class TimerRunnable implements Runnable{ 
        public void run() { 
            if(isCancelled){
            	mToast.cancel();
            }else if(!mPaused){
            	mToast.show(); 
            	if(isCancelled){
                	mToast.cancel();
            	}
            	mHandler.postDelayed(mRunnable, 2000); 
            } 
        } 
    }; 

	public static CustomToast createToast(Context context, int titleRes) {
		// mTimeAt is set only by cancel, so a toast never cancelled has mTimeAt 0 and is replaced;
		// one cancelled 3000 ms ago is reused.
		if(_toast!=null && System.currentTimeMillis()-_toast.mTimeAt<5000){
			// Reinflating also resets mTextView and mProgressBar, undoing the spinner hidden by
			// show(String,int).
			_toast.resetProgressToast(_toast.mToast);
			_toast.mTextView.setText(titleRes);
			return _toast;
		}else{
			_toast = new CustomToast(context, titleRes);
			return _toast;
		}
	}
		
    public CustomToast(Context context, int titleRes) { 
	    mHandler = new Handler(); 
        mContext = context.getApplicationContext();
    	mToast = createProgressToast(mContext);
    	// mTextView is assigned inside createProgressToast, so that call must come first.
    	mTextView.setText(titleRes);
    	isCancelled = true;
    }

	
	public void cancel() {
		isCancelled = true;
		mHandler.removeCallbacks(mRunnable);
		mToast.cancel();
		mTimeAt = System.currentTimeMillis();
	}
	
	public void show() {
		// Calls made while already showing do nothing, so only one runnable chain is posted.
		if (isCancelled) {
			isCancelled = false;
			mPaused = false;
			mToast.show();
			mHandler.postDelayed(mRunnable, 2000);
		}
	}

    public void show(String txt, int delay) {
		mTextView.setText(txt);
		mToast.setDuration(delay);
		mProgressBar.setVisibility(View.GONE);
		mToast.show();
		// A still-pending runnable then ends the cycle instead of reshowing this message.
		mPaused = true;
	}
	
	public void setGravity(int gravity, int xOffset, int yOffset) {
		mToast.setGravity(gravity, xOffset, yOffset);
	}

	
	private Toast createProgressToast(Context context) {

		Toast toast = new Toast(context);
		View linelayoutView = LayoutInflater.from(mContext).inflate(
				R.layout.toast, null);
		mTextView = (TextView) linelayoutView.findViewById(R.id.toast_title);
		mProgressBar = (ProgressBar) linelayoutView
				.findViewById(R.id.toast_progress);
		mProgressBar.setIndeterminateDrawable(context.getResources()
				.getDrawable(R.drawable.progress_interminate));
		mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
		toast.setView(linelayoutView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
	

	private void resetProgressToast(Toast toast) {
		View linelayoutView = LayoutInflater.from(mContext).inflate(
				R.layout.toast, null);
		mTextView = (TextView) linelayoutView.findViewById(R.id.toast_title);
		mProgressBar = (ProgressBar) linelayoutView
				.findViewById(R.id.toast_progress);
		mProgressBar.setIndeterminateDrawable(mContext.getResources()
				.getDrawable(R.drawable.progress_interminate));
		mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
		toast.setView(linelayoutView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

}
