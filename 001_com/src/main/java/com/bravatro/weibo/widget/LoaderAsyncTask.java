/*
 * Base background loader for list screens; subclasses implement doInBackground, and onPostExecute
 * reads the protected mListData, mService and mToastStr. A static field holds the latest task, and
 * each new one first asks it to stop. onPreExecute shows a loading toast and tells the adapter a
 * load began. Unless a stop was requested, onPostExecute replaces or appends the adapter's rows
 * and picks an error message; it then notifies the adapter and any pull-refresh scroll view, and
 * shows the message or hides the toast.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.Service;

import java.util.List;

public abstract class LoaderAsyncTask extends AsyncTask<Void, Void, Boolean> {
	protected CustomToast mToast;
	protected String mToastStr;
	protected boolean mRequestStop;
	protected Service mService;
	protected int mViewClicked = -1;
	protected List<?> mListData;
	protected ListBaseAdapter<?> mListAdapter;

	//the context that started the task; compared with the caller's context
	//in requestStop()
	Context mContext;
	protected PullRefreshScrollView mTaskPullRefreshScroll;

	static LoaderAsyncTask _loaderAsyncTask;
	public LoaderAsyncTask(Context context) {
		// This path leaves mViewClicked at -1, so footer paging and refresh checks see no source
		// view.
		this(R.string.txt_loading, context);
	}

	public LoaderAsyncTask(Context context,int viewSrc){
		mContext = context;
		// The previous task gets the new context and source view so it resets its footer only when
		// the two requests differ.
		if(_loaderAsyncTask!=null)
			_loaderAsyncTask.requestStop(context, viewSrc);
		_loaderAsyncTask = this;
		mViewClicked = viewSrc;
		// createToast may return the toast the stopped task just cancelled, since that cancel
		// happened within 5 seconds.
		mToast = CustomToast.createToast(mContext, R.string.txt_loading);
	}
	
	public LoaderAsyncTask(int title, Context context) {  
		mContext = context;
		if(_loaderAsyncTask!=null)
			_loaderAsyncTask.requestStop();
		_loaderAsyncTask = this;
		mToast = CustomToast.createToast(mContext, title);
	}

	@Override
	protected void onPreExecute() {
		
		 mToast.show();
		 if (mListAdapter != null){
			 mListAdapter.notifyGetDataStart(mViewClicked);
		 }
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		// A null result from doInBackground counts as failure.
		if (result == null) {
			result = false;
		}

		if (!this.mRequestStop) {
			if (mListAdapter != null) {
					// Without a service, the loaded list always replaces the rows; with one, rows
					// change only when it reports no error, replacing on listAfresh and appending
					// otherwise.
					if(mService==null){
						mListAdapter.setListItems(mListData);
					}else if(mService!=null && mService.getErrDes()==null){
						if(mService.listAfresh()){
							mListAdapter.setListItems(mListData);
						}else{
							mListAdapter.addItems(mListData);
						}
					}
					mListAdapter.notifyDataSetChanged();
				if (Helper.isNullList(mListData) && mService!=null && mService.getErrDes()!=null) {
					mToastStr = mService.getErrDes();
				}
			} else if(!result && mService!=null){
				if(mToastStr==null && mService.getErrDes()!=null){
					mToastStr = mService.getErrDes();
				}
				if (mToastStr == null) 
					mToastStr = "请求失败!";
			}
		}
		if(mListAdapter != null){
			mListAdapter.notifyGetDataFinished(mViewClicked);
		}
		if(mTaskPullRefreshScroll!=null && mViewClicked == R.id.headview){
			mTaskPullRefreshScroll.onOutterTaskComplete();
		}
		if (mToastStr != null) {
			// A message turns the toast into a short text toast; otherwise the loading toast is
			// hidden.
			mToast.show(mToastStr, Toast.LENGTH_SHORT);
		}else{
			mToast.cancel();
		}

	}

	public boolean isActive() {
		Status status = getStatus();
		return status == Status.PENDING || status == Status.RUNNING;
	}
	
	public boolean isClickRefresh(){
		return mViewClicked == R.id.refresh || mViewClicked == R.id.headview;
		
	}

	public static boolean isActive(AsyncTask task) {
		Status status = task.getStatus();
		return status == Status.PENDING || status == Status.RUNNING;
	}

	public void setService(Service service) {
		mService = service;
	}

	public int getPageRowIndex() {
		int res = 0;
		if (mViewClicked == R.id.footview) {
			// Footer loads start at page count times 24, or at the current size if more rows are
			// held: 2 pages with 50 rows give 50, and 2 pages with 30 rows give 48.
			res = mListAdapter.getPageCount()*24;
			if (mListAdapter.getListItems().size() > res) {
				res = mListAdapter.getListItems().size();
			}
		}
		return res;
	}

	public void requestStop() {
		this.mRequestStop = true;
		if (mService != null) {
			mService.requestStop();
		}
		// Only a pending or running task is cancelled; the stop flag and the service stop apply in
		// any state.
		if (isActive()) {
			if(mToast!=null)
				mToast.cancel();
			cancel(true);
		}
		
	}
	
	/**
	 * this function attempts to cancel the async task;
	 * an active task is cancelled, and its views are reset when the
	 * new request comes from another context or view
	 * */
	public void requestStop(Context invokeContext,int invokeEventSrc){
		this.mRequestStop = true;
		if (mService != null) {
			mService.requestStop();
		}
		if (isActive()) {
			if(mToast!=null)
				mToast.cancel();
			cancel(true);
			if(mListAdapter != null){
				// The references are compared, so when the same context and view start the new
				// load, the footer is left for the new task to finish.
				if(mContext!=invokeContext || mViewClicked!=invokeEventSrc){
					mListAdapter.notifyGetDataFinished(mViewClicked);
				}
			}
			if(mTaskPullRefreshScroll!=null){
				if(mContext!=invokeContext || mViewClicked!=invokeEventSrc){
					mTaskPullRefreshScroll.onOutterTaskComplete();
				}
			}
		}
		
	}
	
	public static void cancelPrev(){
		if(_loaderAsyncTask !=null){
			_loaderAsyncTask.requestStop();
		}
			
	}
	
	/**
	 * Unlike cancelPrev, this only flags the latest task and its service, so its onPostExecute
	 * still runs but skips data updates.
	 */
	public static void wishStopPrev(){
		if(_loaderAsyncTask !=null){
			_loaderAsyncTask.mRequestStop = true;
			if(_loaderAsyncTask.mService!=null){
				_loaderAsyncTask.mService.requestStop();
			}
		}
	}


}
