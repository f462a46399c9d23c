/*
 * Acts as a hub that other screens reach through forward() or getForward(). The CLEAR_TOP and
 * SINGLE_TOP flags clear the activities above an existing RootAct and hand it the intent through
 * onNewIntent. onComeIntent starts the wrapped RedirectIntent. If IsFinish is set, it closes and
 * shuts the app down through exit(). ActInstance always points to the most recently created
 * instance.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.HttpClientFactory;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 主界面 管理多个activity <br>
 * 读取RedirectIntent并页面跳转，IsFinish时退出应用
 * 
 */
public class RootAct extends Activity{
	public static RootAct ActInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActInstance=this;
		onComeIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onComeIntent(intent);
	}
	
	private void onComeIntent(Intent intent){
		if(intent!=null){
			boolean isFinish=intent.getBooleanExtra("IsFinish", false);
			Intent redirect=intent.getParcelableExtra("RedirectIntent");
			// The redirect is started before any finish and exit, so it runs even when the same
			// intent also asks to quit.
			if(redirect!=null)
				startActivity(redirect);
			if(isFinish){
				finish();
				exit();
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		finish();
		return true;  
	}
	
	/**
	 * Task cancelling and stopping the check service happen on the calling thread. The rest of the
	 * teardown runs on a new thread that ends by killing the process.
	 */
	private void exit(){
		LoaderAsyncTask.cancelPrev();
		CheckService.getThis().stopService();
		Thread thread=new Thread(){
			@Override
			public void run() {
				Logger.w("app exit........pid="+android.os.Process.myPid());
				TransferService.closeService();
				HttpClientFactory.getInstance().release();
				CacheService.getService().checkCacheExpire();
				DatabaseHelper.getInstance().close();
				Logger.getThis().close();
				android.os.Process.killProcess(android.os.Process.myPid());
			}};
		// While the upgrader is active, this teardown thread never starts, so none of its cleanup
		// or the process kill happens.
		if(!Upgrader.get().isActive())
			thread.start();
	}
	
	public static void forward(Activity activity,Intent redirect,boolean closeRoot){
		Intent rootIntent=getForward(activity, redirect, closeRoot);
		activity.startActivity(rootIntent);
	}
	public static void forward(Activity activity,Class<?> destClass,boolean closeRoot){
		Intent redirect=new Intent(activity,destClass);
		forward(activity,redirect,closeRoot);
	}
	/**
	 * redirect may be null, in which case the intent only brings RootAct forward, and closes the
	 * app if closeRoot is set.
	 */
	public static Intent getForward(Context context,Intent redirect,boolean closeRoot){
		Intent intent=new Intent(context, RootAct.class);
		if(redirect!=null)
			intent.putExtra("RedirectIntent", redirect);
		if(closeRoot)
			intent.putExtra("IsFinish", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	
}
