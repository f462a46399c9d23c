/*
 * Caches the bindable sync accounts fetched through UserService in account.xml and maps account
 * ids to icon resources. loadSyncAcc fetches the XML, parses it to validate it, and only then
 * overwrites the cache file. AsyncLoadSyncAcc runs that load on a background thread unless the
 * previous one is still alive, and checkSyncAcc reloads synchronously when the file is over an
 * hour old. getAccounts reads the cache, falling back to the bundled asset and starting a
 * background load when the file cannot be read. getService creates the shared instance lazily
 * without locking.
 */
package com.bravatro.weibo.clientService;

import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.SyncAccountHandler;
import com.bravatro.weibo.service.UserService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * 同步账号单例类，封装更新，管理工作。
 *
 */
public class SyncAccountService {
	static SyncAccountService _service;
	/**
	 * Last background loader; checked by both async and staleness paths so loads do not overlap.
	 */
	Thread mThread;
	String mPahtAccount=MyEnvironment.PATH_XML+"account.xml";
	
	static public SyncAccountService getService()
	{
		if(_service==null) _service=new SyncAccountService();
		return _service;
	}
	
	public void AsyncLoadSyncAcc()
	{
		AsyncLoadSyncAcc(false);
	}
	public void AsyncLoadSyncAcc(final boolean toFindRelation)
	{
		if(!Helper.isActive(mThread)){
			mThread=new Thread(){
				public void run()
				{
					loadSyncAcc(toFindRelation);
				}
			};
			mThread.start();
		}
	}
	public void checkSyncAcc()
	{
		// A missing file reports lastModified 0, so it always counts as stale and triggers a load.
		File file=new File(mPahtAccount);
		// 缓存文件超过一小时则重新加载
		if(Math.abs(System.currentTimeMillis()-file.lastModified())> 3600000L){
			if(!Helper.isActive(mThread)){
				loadSyncAcc(false);
			}		
		}
	}
	public boolean loadSyncAcc(boolean toFindRelation)
	{
		boolean flag=false;
		UserService service=new UserService();
		String xml=service.loadBindableAccount(toFindRelation);
		//缓存value。
		if(xml!=null)
		{
			SyncAccountHandler handler=new SyncAccountHandler();
			// Parsing only validates; the raw XML, not the parsed list, is what gets cached.
			if(ParserFactory.parse(xml,handler)){
				FileWriter writer = null;
				try {
					// Same lock as getAccounts, so a reader never sees a half-written file.
					synchronized (this) {
						writer=new FileWriter(mPahtAccount);
						writer.write(xml);
						writer.close();
					}
					flag=true;
				} catch (IOException e) {
					e.printStackTrace();
					Helper.closeWriter(writer);
					//发生错误，删除这个文件，不然会出问题。以后再进入文件是空的。
					File file=new File(mPahtAccount);
					// A partly written file would parse as empty later, so it is removed to force
					// the fallback path.
					file.delete();
				}
			}
		}
		// False when the fetch, the parse or the write fails.
		return flag;
	}
	/**
	 * 读取同步账号。如果文件不存在，异步更新下。
	 * <br>在非主线程中运行，不要放在UI线程中。自行判断。
	 * @return 账号列表，失败时为null
	 */
	public synchronized List<SyncAccount> getAccounts()
	{
		String xml=FileIO.readFile(mPahtAccount,"utf-8");
		if(xml==null){
			AsyncLoadSyncAcc();
			// The bundled default serves this call while the fresh file is fetched in the
			// background.
			xml=Helper.readAsset("account.xml");
			if(xml==null) return null;
		}
		SyncAccountHandler handler=new SyncAccountHandler();
		if(ParserFactory.parse(xml, handler))
			return handler.getValue();
		return null;
	}

	/**
	 * Ids run consecutively from 22, so id minus 22 indexes both icon arrays; id 25 gives index 3,
	 * the QQ icons.
	 */
	public final int[] account_ids={22,23,24,25,26,27,28,29,30,};
	public final int[] account_icons=new int[]{
		R.drawable.share_sina,R.drawable.share_renren,R.drawable.share_kaixin,R.drawable.share_qq,R.drawable.share_189,
		R.drawable.share_163,R.drawable.share_sohu,
		R.drawable.share_qqwb,R.drawable.share_douban,
	};
	public final int[] account_sync_icons=new int[]{
		R.drawable.sync_sina,R.drawable.sync_renren,R.drawable.sync_kaixin,R.drawable.sync_qq,R.drawable.sync_189,
		R.drawable.sync_163,R.drawable.sync_sohu,R.drawable.sync_qqwb,R.drawable.sync_douban,
	};
	
	public void drawView(ImageView v,SyncAccount acc)
	{
		// Ids outside 22 to 30 leave the view unchanged.
		int i=acc.accoutId-22;
		if(i>-1 && i < account_ids.length){
			v.setImageResource(account_sync_icons[i]);
		}
	}
	public void drawLogo(ImageView v,SyncAccount acc)
	{
		int i=acc.accoutId-22;
		if(i>-1 && i < account_ids.length){
			v.setImageResource(account_icons[i]);
		}
	}
	public final static String FLAG_SINA="sina";
	public final static String FLAG_QQ="tencent";
	public final static String FLAG_RENREN="renren";
	public final static String FLAG_KAIXIN="kaixin";
}
