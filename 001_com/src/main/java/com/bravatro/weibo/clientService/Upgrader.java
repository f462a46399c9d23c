/*
 * Checks a server for a newer app version, downloads the package in the background with a progress
 * notification, and prompts the user to install it or to be reminded later. A single lazily
 * created instance holds the pending Version, the two download threads and the package path.
 * Preferences "UpgradeVer" and "UpgradeAlertT" keep a finished download and its next alert time
 * across restarts. The usual flow is checkUpgradeInfo, then checkUpgradeNotice, whose dialog calls
 * startDown or installNow; when a download finishes, a handler opens an alert screen.
 */
package com.bravatro.weibo.clientService;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Version;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.VersionHandler;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.widget.AlertDlg;

import java.io.File;

public class Upgrader {
	static Upgrader _upgrader = null;
	public static Upgrader get(){
		if(_upgrader == null){
			_upgrader = new Upgrader();
		}
		return _upgrader;
	}
	/**
	 * Returns the server's newest x.y.z string from the last check, even when only the third part
	 * is newer; null if no instance or no newer version exists yet.
	 */
	public static String findNewVersion(){
		return _upgrader!=null ? _upgrader.mVersionNewFind : null;
	}
	/**
	 * Restores a download finished in an earlier run: the stored version code must exceed 253 and
	 * the package file must still exist; only downed and alertTime are set, not ver.
	 */
	private Upgrader(){
		Prefers prefers = Prefers.getPrefers();
		int ver = prefers.getValue("UpgradeVer", 0);
		if(ver > 253){
			// mUpgradePath is a field initializer, so it is already assigned before this
			// constructor body runs.
			String path = mUpgradePath;
			if(new File(path).exists()){
				mVersionNew = new Version();
				mVersionNew.downed = true;
				mVersionNew.alertTime = prefers.getLongValue("UpgradeAlertT", -1);
			}
		}
	}
	
	Notification mNotification;
	NotificationManager mNotificationManager;
	RemoteViews mRemoteViews;
	Thread mThreadDown,mThreadProgress;
	HttpClientManager mHttpDown;
	boolean mDownOk;
	
	/**
	 * Returns the parsed Version only when update_ver is exactly three dot-separated parts
	 * encoding above 253. With checkBuildV false, "2.5.9" gives 259 and sets mVersionNewFind, but
	 * after zeroing the third part it gives 250 and returns null.
	 */
	public Version checkNew(boolean checkBuildV){
		AppService appService = new AppService();
		if(!appService.checkUpgradeInfo()) return null;
		String xml = appService.getXml();
		String sVer = Helper.getXmlContent(xml, "update_ver");
		String url = Helper.getXmlContent(xml, "update_url");
		if(Helper.isNullEmpty(sVer)||Helper.isNullEmpty(url)) return null;
		String[] vs = sVer.split("\\.");
		int[] ints = new int[3];
		if(vs.length==3){
			for(int n=0; n<3; n++){
				ints[n] = Helper.parseInteger(vs[n]);
			}
			if(ints[0]*100+ints[1]*10+ints[2]>253){
				mVersionNewFind = sVer;
			}
			if(!checkBuildV) ints[2] = 0;
			if(ints[0]*100+ints[1]*10+ints[2]>253){//有新版本
				VersionHandler handle = new VersionHandler();
				boolean ok = ParserFactory.parse(xml, handle);
				if(ok){
					return handle.getValue();
				}
			}
		}
		return null;
	}
	String mVersionNewFind;
	
	/**
	 * Synchronized, and it returns at once while a previous progress thread is alive, so only one
	 * download runs at a time.
	 */
	synchronized public void startDown(Version newVersion,final Activity activity){
		if(Helper.isActive(mThreadProgress)){
			return;
		}
		// Clears both preferences and deletes any old package, so the constructor cannot restore a
		// half-replaced download.
		reset();
		File file = new File(mUpgradePath);
		File folder = file.getParentFile();
		if(!folder.exists()){
			// mkdir creates only the last folder level, so APP_PATH itself must already exist.
			folder.mkdir();
		}
		mHttpDown = new HttpClientManager();
		final Version version = newVersion;
		mThreadDown = new Thread(){
			public void run(){
				new File(mUpgradePath).delete();
				mDownOk = mHttpDown.downloadUrl(version.url, mUpgradePath, true);
			}
		};
		mThreadDown.start();
		
		// Created on the calling thread, which needs a Looper, such as an activity's UI thread.
		// checkDownOverAlert therefore runs there, not on the progress thread.
		mHandlerAlert = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what == MSG_WHAT_DOWN_OVER_ALERT){
					checkDownOverAlert();
				}
			}
		};
		
		mThreadProgress = new Thread(){
			public void run(){
				//创建一个NotificationManager的引用
		        mNotificationManager = (NotificationManager)MyEnvironment.context.getSystemService(Context.NOTIFICATION_SERVICE);
		        //状态栏图标和滚动显示的标题
		        mNotification = new Notification(R.drawable.notice_icon,"升级下载",System.currentTimeMillis());

		        //通知栏中用自定义的RemoteViews显示下载进度
				Intent notifyIntent = new Intent(activity,SquareAct.class);//点击一下就显示这个intent的内容
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mRemoteViews = new RemoteViews(activity.getPackageName(), R.layout.upgrade);
				mRemoteViews.setTextViewText(R.id.txt_title, SkinDef.APP_NAME_CN+" 升级下载");
				PendingIntent pendingNotifyIntent = PendingIntent.getActivity(
						activity, 0, notifyIntent, 0);//挂起notifyIntent，但不执行
				mNotification.contentView = mRemoteViews;
				mNotification.contentIntent = pendingNotifyIntent;
				// Polls every 3 seconds and refreshes the notification before testing the download
				// thread, so the last progress value is shown once before it is cancelled.
				while(true){
					int progress = mHttpDown.getProgress();
					mRemoteViews.setTextViewText(R.id.txt_progress, progress+"%");
					mRemoteViews.setProgressBar(R.id.upgrade_progress, 100, progress, false);
					mNotificationManager.notify(1000, mNotification);
					if(!Helper.isActive(mThreadDown)){
						break;
					}
					Helper.threadSleep(3000);
				}
				mNotificationManager.cancel(1000);
				// On success the version is recorded for later runs; on failure the partial file
				// is removed. Either way all fields are cleared, so isActive turns false.
				if(mDownOk){
					setNewVersion(version.ver);
					mHandlerAlert.sendEmptyMessage(MSG_WHAT_DOWN_OVER_ALERT);
				}else{
					new File(mUpgradePath).delete();
				}
				mNotificationManager = null;
				mNotification = null;
				mThreadDown = mThreadProgress = null;
				mHttpDown = null;
				mRemoteViews = null;
				mDownOk = false;
				mHandlerAlert = null;
			}
		};
		mThreadProgress.start();
	}
	Handler mHandlerAlert;
	final int MSG_WHAT_DOWN_OVER_ALERT = 1000;
	public boolean isActive(){
		return Helper.isActive(mThreadProgress);
	}
	
	public void checkUpgradeNotice(final Activity curActivity){
		if(mVersionNew==null||!mVersionNew.ableAlert()) return;
		// The yes button installs a finished download or starts a new one; the later button pushes
		// the alert time forward.
		String msg = (mVersionNew.downed?"新版本下载完毕,现在安装？":"发现新版本，现在下载？");
		new AlertDlg(curActivity,msg).
			setDes(mVersionNew.des).
			setOk("是",new View.OnClickListener() {
				public void onClick(View v) {
					if(mVersionNew.downed){
						Prefers prefers = Prefers.getPrefers();
						int ver = prefers.getValue("UpgradeVer", 0);
						String path = mUpgradePath;
						File fileTarget = new File(path);
						// Rechecks the stored code and the file before installing; if either is
						// missing, all upgrade state is reset.
						if(ver>253 && fileTarget.exists()) installNow(curActivity);
						else{
							reset();
							Toast.makeText(curActivity, "安装文件验证错误！", Toast.LENGTH_SHORT).show();
						}
					}else{
						startDown(mVersionNew,curActivity);
					}
				}
			}).
			setCancel("稍后提醒", new View.OnClickListener() {
				public void onClick(View v) {
					noticeLater();
				}
			});
	}
	
	public void installNow(Activity cur){
		// Renames the package from .fpk to .apk, replacing any old .apk, before launching it.
		// mVersionNew is cleared so no further prompts appear.
		File install = new File(mUpgradePath.replace(".fpk",".apk"));
		if(install.exists()) install.delete();
		new File(mUpgradePath).renameTo(install);
		new AppHelper().runFile(cur, install);
		mVersionNew = null;
	}

	public void noticeLater(){
		if(mVersionNew!=null){
			// Moves the next reminder six hours ahead and saves it, so it also holds after a
			// restart.
			mVersionNew.alertTime = System.currentTimeMillis()+ALERT_NEXT_INTERVAL;
			Prefers.getPrefers().setValue("UpgradeAlertT", mVersionNew.alertTime);
		}
	}
	
	/**
	 * 6*60*60*1000 = 21,600,000 ms, which fits in int arithmetic.
	 */
	public static final long ALERT_NEXT_INTERVAL = 6*60*60*1000;
	final long UPGRADE_CHECK_INTERVAL = 2*60*60*1000;
	long mUpgradeCheckTime = 0;
	public void checkUpgradeInfo(){
		// Asks the server at most once per two hours, and never while a version is pending or a
		// download is running.
		if(System.currentTimeMillis()>=mUpgradeCheckTime&& mVersionNew==null && !isActive()){
			mUpgradeCheckTime = System.currentTimeMillis() + UPGRADE_CHECK_INTERVAL;
			Version version = checkNew(false);
			if(version!=null){
				mVersionNew = version;
				// With no saved time, the alert time defaults to now.
				mVersionNew.alertTime = Prefers.getPrefers().getLongValue("UpgradeAlertT", System.currentTimeMillis());
			}
		}
	}
	String mUpgradePath = MyEnvironment.APP_PATH+"/upgrade/install.fpk";
	Version mVersionNew = null;
	/**
	 * 点分编号x.y.z转为整数x*100+y*10+z
	 */
	private int versionCode(String v){
		// Returns 0 for null or for any string not made of exactly three parts; for example
		// "2.6.0" gives 260.
		if(v==null) return 0;
		String[] vs = v.split("\\.");
		if(vs.length==3){
			return Helper.parseInteger(vs[0])*100 + Helper.parseInteger(vs[1])*10 + Helper.parseInteger(vs[2]);
		}
		return 0;
	}
	private void reset(){
		Prefers.getPrefers().setValue("UpgradeAlertT", null);
		Prefers.getPrefers().setValue("UpgradeVer", null);
		mVersionNew = null;
		FileIO.deleteFile(new File(mUpgradePath));
	}
	private void setNewVersion(String sver){
		Prefers.getPrefers().setValue("UpgradeAlertT", System.currentTimeMillis());
		// Saving the code lets the constructor find this download on the next launch.
		Prefers.getPrefers().setValue("UpgradeVer", versionCode(sver));
		mVersionNew = new Version();
		mVersionNew.ver = sver;
		mVersionNew.downed = true;
	}
	
	private void checkDownOverAlert(){
		ComponentName activeTop = MyEnvironment.getFrontActivity();
		// Shows the completion dialog only when this app's own package is in front; otherwise the
		// notice waits for checkUpgradeNotice.
		if(activeTop!=null && MyEnvironment.context.getPackageName().equals(activeTop.getPackageName())){
			Activity top = BaseFrameUser.getTopActivity();
			if(top!=null){
				top.startActivity(new Intent(top,DlgAlertAct.class).putExtra("Type", 2));
			}
		}
	}
}
