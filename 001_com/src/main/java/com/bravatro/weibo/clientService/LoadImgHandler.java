package com.bravatro.weibo.clientService;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.DynamicInfo;

/* for image loaded from web */
public class LoadImgHandler extends Handler{
	/**
	 * Created lazily by get, on the calling thread's Looper, so the first call must come from a
	 * Looper thread for the view updates to work. CheckService treats its existence as a sign that
	 * a front activity exists.
	 */
	static LoadImgHandler handler;
	public static LoadImgHandler get(){
		if(handler==null){
			handler = new LoadImgHandler();
		}
		return handler;
	}
	
	public static boolean isExistHandler(){
		return handler!=null;
	}
	
	public void handleMessage(Message msg){
		// 200 draws a finished download, 202 refreshes unread badges, 204 rotates the ad banner.
		switch(msg.what){
			case Const.WHAT_IMAGE_LOAD_OK :
				if(msg.obj!=null ){//下载完成
					LoaderService.getService().drawView((LoaderObject)msg.obj);
				}
				break;
			case Const.MSG_WHAT_UNREAD_TOAST_SHOW :
				//[绘制未读信息]
				//当前前台Activity变化了:进入Dynamic/信息页面之类之时
				//getFrontActivity 这样回避掉了bug:bar未绘制前瞬时未绘制
				Activity baseAct = BaseFrameUser.getFrontBaseFrameUserAct();
				if(baseAct!=null){
					unreadShow(baseAct);
				}

				break;
			case Const.MSG_WHAT_AD_SWITCH:
				//轮播下一个广告
				AdItem ad = Ader.getAder().showAdNext();
				// The rotation reschedules itself and stops when showAdNext returns null, that is
				// when hidden or when no banners are left.
				if(ad!=null){
					sendEmptyMessageDelayed(Const.MSG_WHAT_AD_SWITCH, ad.bannerShow*1000);
				}
				break;
		}
	}
	
	public void unreadShow(Activity baseAct){
		DynamicInfo info = CheckService.getThis().mDynamicProcessor.getCurDynamicInfo();//以限防NPE
		if(info!=null){
			int unread = info.counts[DynamicInfo.NOTICE_BLOG];
			//[更新首页动态,更多未读条数] '9'无需用view.getHolder数据，因为直接显示有新消息数(不要0)
			TextView infoIndex = (TextView)baseAct.findViewById(R.id.bar_unread_index);
			if(unread>0){
				infoIndex.setVisibility(View.VISIBLE);
				// Counts of 100 or more show as "N"; a count of 0 hides the badge.
				String picUnread = unread<100?(unread+""):"N";
				infoIndex.setText(picUnread);//TODO 考虑是否动画
			}else if(infoIndex.getVisibility()==View.VISIBLE){
				infoIndex.setVisibility(View.GONE);
			}
			
			//[更新消息页面未读条数]
			infoIndex = (TextView)baseAct.findViewById(R.id.bar_unread_info);
			// The message badge covers indices 1, 5, 18 and 20, the same types whose notices open
			// InfoAct.
			if(info.counts[DynamicInfo.NOTICE_COMMENT]>0 || info.counts[DynamicInfo.NOTICE_REHAND_ED]>0 || info.counts[DynamicInfo.NOTICE_LETTER]>0 || info.counts[DynamicInfo.NOTICE_NOTIFY]>0){
				infoIndex.setVisibility(View.VISIBLE);
			}else if(infoIndex.getVisibility()==View.VISIBLE){
				infoIndex.setVisibility(View.GONE);
			}
			
			if(baseAct instanceof InfoAct){
				InfoAct act = (InfoAct)baseAct;
				act.unreadShow(info);
			}
		}
		
		// mMoreNewInit is read once in initInstance; only when it was set is the new-feature
		// marker updated.
		if(CacheService.getService().mMoreNewInit){
			View newBoasterView = baseAct.findViewById(R.id.bar_indi_new);
			if(Prefers.getPrefers().indicateNew(Prefers.INDICATOR_NEW_MORE)){
				newBoasterView.setVisibility(View.VISIBLE);
			}else if(newBoasterView.getVisibility()==View.VISIBLE){
				newBoasterView.setVisibility(View.GONE);
			}
		}
	}
}
