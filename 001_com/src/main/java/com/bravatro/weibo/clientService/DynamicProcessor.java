package com.bravatro.weibo.clientService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.HomeAct;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.relation.UserGeneralAct;
import com.bravatro.weibo.service.UserService;

/**
 * Turns unread counts into status bar notifications; the count index is both the notification id
 * and the PendingIntent request code.
 */
public class DynamicProcessor {
	DynamicInfo mDynamicInfo;
	
	public void checkNotification(){//有阻塞,不用ui调用
		if(Prefers.getPrefers().getValue("AutoCheck",1)==1){
			UserService ser = new UserService();
			DynamicInfo info = ser.loadDynamicInfo();//TODO 考虑传入之前的值,省去比较
			if(info!=null){
				mDynamicInfo = info;
				checkExistCount();
			}
		}
	}
	
	public DynamicInfo getCurDynamicInfo(){
		return mDynamicInfo;
	}
	
	private void sendNotice(Context context, String title, String content, int index, NotificationManager mNM) {
		int icon = R.drawable.notice_icon;
		CharSequence c = title;
		long now = System.currentTimeMillis();
		Notification notice = new Notification(icon, c, now);
		notice.flags |= Notification.FLAG_AUTO_CANCEL;
		if(Prefers.getPrefers().getValue("SoundNotice",0)==1){
			notice.defaults |= Notification.DEFAULT_SOUND;
		}
		
		Intent noticeIntent = null;
		// Only indices 1, 2, 5, 9, 18 and 20 map to a screen; any other index returns without
		// posting.
		switch(index){
		case DynamicInfo.NOTICE_COMMENT://我发表的动态回复--->我的消息
		case DynamicInfo.NOTICE_LETTER://系统通知---->系统消息
		case DynamicInfo.NOTICE_REHAND_ED://@我的--->系统消息
		case DynamicInfo.NOTICE_NOTIFY://系统消息---->系统消息
				noticeIntent = new Intent(context, InfoAct.class);
				noticeIntent.setType(String.valueOf(index));
				noticeIntent =RootAct.getForward(context, noticeIntent,false);
			break;
		case DynamicInfo.NOTICE_FOLLOWER://粉我的
			if(Prefers.getPrefers().isGuestLogin()){//当是游客身份时处理
				//转到空间
				noticeIntent = new Intent(context, HomePageAct.class).putExtra("UId", CacheService.User_Id);
			}else{//我的粉丝界面
				noticeIntent = new Intent(context, UserGeneralAct.class).putExtra("UserIndex", UserGeneralAct.USER_INDEX_FANS);
			}
			break;
		case DynamicInfo.NOTICE_BLOG://好友动态--->home
				noticeIntent = new Intent(context, HomeAct.class);
				noticeIntent.setType(String.valueOf(index));
				if(BaseFrameUser.isExistBaseFrameUserAct(HomeAct.class)){
					//TODO 先仅仅清最上层(考虑优化显示,而且将这些每个act可动态设定)
					noticeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}else{
					noticeIntent =RootAct.getForward(context, noticeIntent,false);
				}
			break;
		}
		if(noticeIntent==null) return;
		
		// Using index as the request code gives each notice type its own PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, index, noticeIntent, 0);
		notice.setLatestEventInfo(context, context.getResources().getString(R.string.app_name_cn), content, contentIntent);
		mNM.notify(index, notice);
	}
	
	public synchronized void cancelNotice(int index){
		// Only a positive local count is cleared and its notice cancelled.
		if(mDynamicInfo!=null && mDynamicInfo.counts[index]>0){
			mDynamicInfo.counts[index] = 0;
			// If any lower index still has a count, the notices are posted again from the current
			// counts; higher indices are not looked at.
			int newIndex=index-1;
			while(newIndex>-1 && mDynamicInfo.counts[newIndex]<=0){
				newIndex --;
			}
			if(newIndex>=0){
				checkExistCount();
			}
			NotificationManager mNM = (NotificationManager)MyEnvironment.context.getSystemService(Context.NOTIFICATION_SERVICE);  
			mNM.cancel(index);
			LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_UNREAD_TOAST_SHOW);//刷新前台未读显示
		}
		
		//不能放在同步块之中进行
		Thread thread = new CancelThread(index);//同步到用户服务器
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public synchronized void cancelAllNotice(){
		NotificationManager mNM = (NotificationManager)MyEnvironment.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(mNM!=null){
			mNM.cancelAll();
		}
	}
	
	/**
	 * Callers must set mDynamicInfo first; it is read without a null check.
	 */
	private void checkExistCount(){
		int showCount = 0;
		Context context = MyEnvironment.context;
		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
		// Walks from the highest index down and posts at most two notices. Index 2 always posts;
		// any other index, while the app is in front, only triggers a bar refresh through message
		// 202 and stops the loop.
		for(int i=mDynamicInfo.counts.length-1;i>-1;i--){
			if(mDynamicInfo.counts[i]>0){
				if(i==2 || ! MyEnvironment.isFrontApp()){
					//TODO 新功能指示,so暂时不采用前台确认是否更新
					showCount++;
					String line1 = mDynamicInfo.counts[i]+DynamicInfo.noticeDes[i];
					String line2 = "您有"+mDynamicInfo.counts[i]+DynamicInfo.noticeDes[i]+",快去刷新查看";
					sendNotice(context,line1,line2,i,mNM);
					if(showCount>=2) return;//TODO 暂定仅仅两种提示
				}else{//更新即可
					LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_UNREAD_TOAST_SHOW);
					return;
				}
			}
		}
	}
	
	//TODO 感觉初始设计有问题,如果一个不好则全部出错.服务器改为从后台删除,但是仍然可以出现10s等待重刷新panel才进行的问题.(<--not ok)
	private class CancelThread extends Thread{
		int noticeType;
		public CancelThread(int noticeType) {
			this.noticeType = noticeType;
		}

		public void run(){
			UserService ser = new UserService();
			ser.resetDynamicInfo(noticeType);
		}
	}
}
