package com.bravatro.weibo.clientService;

import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodic background checker with one Timer, started once per instance.
 */
public class CheckService{//动态通知,非阻塞(ui)
	static CheckService service;
	Timer mTimer = null;
	public DynamicProcessor mDynamicProcessor = new DynamicProcessor();
	boolean bStart;
	boolean bOnced;
	
	private CheckService(){
	}
	
	public static CheckService getThis(){
		if(service==null){
			service = new CheckService();
		}
		return service;
	}
	
	public void startService(){
		if(bStart) return;
		if(mTimer == null){
			mTimer = new Timer();
			// The interval is in minutes; the default 5 gives 300000 ms, and the first run is
			// immediate.
			int interval = 60000 * Prefers.getPrefers().getValue("CheckInterval",5);//分钟
			mTimer.scheduleAtFixedRate(new MyTimerTask(), 0, interval);
		}
		bStart = true;
	}
	
	public void stopService(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		bStart = false;
		mDynamicProcessor.cancelAllNotice();
		// Dropping the singleton means the next getThis builds a fresh instance with bOnced false,
		// so the one-time loads run again.
		service = null;
	}
	
	public class MyTimerTask extends TimerTask{
		public void run() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			// Skips the run from 23:00 through 06:59, without network, or while no LoadImgHandler
			// exists.
			if(hour > 22 || hour < 7 || !NetManager.checkNetWork()){
				return;//通知打扰-->loadImageHandler初始化则标识前台activity存在
			}else if(!LoadImgHandler.isExistHandler()){
				return;
			}
			mDynamicProcessor.checkNotification();
			Upgrader.get().checkUpgradeInfo();
			if(!bOnced){
				SyncAccountService.getService().loadSyncAcc(false);
				new VBlogService().loadTopics(true);
				new UserService().loadATObject(false,true);
				bOnced = true;
			}
			
			SyncAccountService.getService().checkSyncAcc();
			ServerConst.checkConst();
			// Key "53" makes the invite check run only once across runs.
			if(!Prefers.getPrefers().exist("53")) {
				Prefers.getPrefers().setValue("53", 1);
				new UserService().checkInvitedInfo();
			}
			Ader.getAder().load(false,true);
		}
	}
}
