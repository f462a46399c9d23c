package com.bravatro.weibo.clientService;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageSwitcher;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.parser.AdHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.service.AppService;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that keeps the parsed ad list and rotates banner images in up to two ImageSwitcher
 * slots, index 0 for home and 1 for square.
 */
public class Ader {
	/* 由于ad在判断加载ad之时才加载信息,且加载线程为同步. 有潜在等待等待的可能. 考虑根据各个界面的用途，提前弄足够时间加载.
	 */
	public static final int AD_POS_HOME = 0;
	public static final int AD_POS_SQUARE= 1;
	ImageSwitcher[] adSwitcher = new ImageSwitcher[2];//对应主页和广场两个位置
	int adBannerCur;
	List<AdItem> mLsAdBanner;
	boolean show;//是否显示
	List<AdItem> mLsAd;
	long mLastLoadTime;
	boolean counted;
	
	private Ader(){};
	
	static Ader _ader;
	
	public static Ader getAder(){
		if(_ader==null){
			_ader = new Ader();
		}
		return _ader;
	}
	
	public synchronized AdItem getAdBannerCur(){
		List<AdItem> ls = mLsAdBanner;
		return (ls!=null && ls.size()>adBannerCur)?ls.get(adBannerCur):null;
	}
	
	public List<AdItem> getValues(){
		return _ader.mLsAd;
	}
	
	public boolean toShow(){
		// counted makes addValue on key "80" run only once per Ader instance, and only while
		// banners are shown.
		if(!counted && show){
			counted = true;
			//TODO 要休整到从每次显示才开始计数(也可显示一定次数才开始计数)
			Prefers.getPrefers().addValue("80");
		}
		return show;
	}
	
	public synchronized AdItem showAdNext(){//find next pic and show
		if(!show) return null;
		List<AdItem> ls = mLsAdBanner;
		if(ls==null || ls.size()<=0) return null;
		// Advances and wraps the banner index; with 3 banners and index 2 the next index is 0.
		adBannerCur = ++adBannerCur%ls.size();
		AdItem ad = ls.get(adBannerCur);
		if(ad==null) return null;
		Drawable dw = LoaderService.getService().getDrawable("ad_head_"+ad.id,MyEnvironment.PATH_VIDEO+"ad_head_"+ad.id);
		if(dw!=null){
			if(adSwitcher[0]!=null){
				adSwitcher[0].setImageDrawable(dw);
			}
			if(adSwitcher[1]!=null){
				adSwitcher[1].setImageDrawable(dw);
			}
		}
		return ad;
	}
	
	public void hide(){
		show = false;
	}
	
	public  synchronized void removeAdPos(int pos){
		adSwitcher[pos] = null;
		if(adSwitcher[0]==null && adSwitcher[1] == null){
			// Stops the rotation message once neither slot is attached.
			LoadImgHandler.get().removeMessages(Const.MSG_WHAT_AD_SWITCH);
		}
	}
			
	public void addAdPos(int pos, ImageSwitcher is){
		adSwitcher[pos] = is;
		AdItem ad =  getAdBannerCur();
		if(ad!=null){
			Drawable dw = LoaderService.getService().getDrawable("ad_head_"+ad.id,MyEnvironment.PATH_VIDEO+"ad_head_"+ad.id);
			if(dw!=null){
				adSwitcher[pos].setImageDrawable(dw);
			}
			Handler hh = LoadImgHandler.get();
			// hasMessages keeps a single rotation chain when both slots register; bannerShow is in
			// seconds, so 5 gives a 5000 ms delay.
			if(!hh.hasMessages(Const.MSG_WHAT_AD_SWITCH)){
				hh.sendEmptyMessageDelayed(Const.MSG_WHAT_AD_SWITCH, ad.bannerShow*1000);
			}
		}
	}

	public void load(boolean check,boolean show){//check用于强制重新加载
		// Skips reloading within one hour of the last load unless check forces it; abs also covers
		// a clock set backwards.
		if(!check && mLsAd!=null && Math.abs(System.currentTimeMillis()-mLastLoadTime)<60*60*1000){
			return;
		}
		String path = MyEnvironment.APP_TMP_PATH+"ads.xml";
		File file = new File(path);
		String data = null;
		// A cached ads.xml younger than one hour replaces the network call, and nothing is done if
		// the list is already parsed.
		if((!check) && file.exists() && Math.abs(System.currentTimeMillis()-file.lastModified())<60*60*1000){
			if(mLsAd!=null) return;//已经加载了
			data = FileIO.readFile(file.getAbsolutePath(),"utf-8");
		}
		
		if(data==null){
			AppService service = new AppService();
			if(service.loadAds()){
				data = service.getXml();
				FileIO.writeFile(data,file.getAbsolutePath());
			}
			// The time is stamped even when loadAds fails, so a failure also waits out the hour.
			mLastLoadTime = System.currentTimeMillis();
		}
		
		AdHandler adHandler = new AdHandler();
		if(data!=null && ParserFactory.parse(data, adHandler)){
			mLsAd = adHandler.getValue();
		}
		
		boolean _show = false;
		Prefers prefers = Prefers.getPrefers();
		List<AdItem> lsAdBanner = null;
		if(mLsAd!=null && mLsAd.size()>0 && show ){//TODO 增加配置控制,保险
			AdItem ad = mLsAd.get(0);
			// A new first ad id resets key "80"; banners are shown only while that value stays
			// below 3.
			if(ad.id != prefers.getValue("70", -1)){
				prefers.setValue("70", ad.id);
				prefers.setValue("80", 0);//有更新的重新开始计数
			}
			
			lsAdBanner = new LinkedList<AdItem>();
			for(AdItem item:mLsAd){
				if(item.bannerShow>0 && item.logoHeadUrl!=null){
					lsAdBanner.add(item);
				}
			}
			if(lsAdBanner.size()>0 && (prefers.getValue("80", 0)<3)){
				checkAdBanner(lsAdBanner);//过滤无效的广告
				_show = lsAdBanner.size()>0;
			}
		}
		// show and the banner list are swapped together under the lock, so getAdBannerCur and
		// showAdNext never see one without the other; the downloads above stay outside the lock.
		synchronized(this){
			this.show = _show;
			this.mLsAdBanner = lsAdBanner;
			if(lsAdBanner==null || adBannerCur>=lsAdBanner.size()){
				adBannerCur = 0;
			}
		}
	}

	/**
	 * Keeps only banners whose image is cached or can be downloaded and decoded; touching the file
	 * time keeps a used image from expiring.
	 */
	private void checkAdBanner(List<AdItem> ls){
		Iterator<AdItem> ite = ls.iterator();
		HttpClientManager httpManager =new HttpClientManager();
		LoaderService ls_service = LoaderService.getService();
		while(ite.hasNext()){
			AdItem item = ite.next();
			String path = MyEnvironment.PATH_VIDEO+"ad_head_"+item.id;
			Drawable dw = ls_service.getDrawable(path);
			if(dw!=null ){
				(new File(path)).setLastModified(System.currentTimeMillis());
			}else if(!httpManager.downloadUrl(item.logoHeadUrl, path, false)||(ls_service.getDrawable(path))==null){//TODO 检测是否可以加载仍不完善
				ite.remove();//下载失败,移除
			}
		}
	}
}
