/*
 * Splash screen. onCreate resets the cached user, reads the saved account and starts LoginThread,
 * which logs in in the background. It also schedules MSG_WHAT_END after 1500 ms when Config.SERVER
 * is "0", or 150 ms otherwise. When that message arrives, enterMain chooses the next screen from
 * the credentials and any login error code, and the splash finishes. enterMain and LoginThread's
 * result block both lock the activity, so the caching of the user or the recording of mErrCode
 * never overlaps that choice. If the timer fires first, enterMain builds a placeholder user from
 * preferences.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.user.LoginChoiceAct;

/**程序初始化，启动界面
 * 
 *
 */
public class InitialAct extends Activity {
	private static final int MSG_WHAT_END=100;
	private String [] name_passwords;
	String mErrCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial);
		
		//初始化菜单图标
		LoadImgHandler.get();
		CacheService.getService().resetUser();
		
		// The array holds user name at index 0, password at 1 and account id at 2, as read in
		// enterMain.
		name_passwords=Prefers.getPrefers().getLoginAccount();
		Thread initThread=new LoginThread();
		initThread.start();
		//显示动画，然后进入主页
		
		MyHandler handler=new MyHandler();
		handler.sendEmptyMessageDelayed(MSG_WHAT_END, Config.SERVER.equals("0") ? 1500 : 150);
		
		TextView tv=(TextView)findViewById(R.id.initial_notice);
		// Produces "版本2.5.3", plus "内测" and the build value whenever BUILD_ENV_VER is not "0".
		StringBuilder ver=new StringBuilder("版本").append(2).append(".");
		ver.append(5).append(".").append(3);
		if(!"0".equals(SkinDef.BUILD_ENV_VER))		ver.append("内测").append(SkinDef.BUILD_ENV_VER);
		tv.setText(ver.toString());
		
		// The warning threshold is 10*1024*1024 = 10485760 bytes of free external storage.
		if(Helper.getAvailableExternalMemorySize()<1024*1024*10)
			Toast.makeText(this,"SD卡存储空间不足！", Toast.LENGTH_SHORT).show();
		
		Logger.w("InitialAct into............pid="+android.os.Process.myPid());
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean result=false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
			result=true;//点击回退键，不进入下一个Activity
		else
			result=super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**进入主界面*/
	synchronized private void enterMain(){
		Prefers p=Prefers.getPrefers();
		Intent intent;
		// A missing array, missing name or password, or a RET_USER_PASS login error all lead to
		// the guide gallery or the login choice screen.
		if(name_passwords==null || name_passwords[0]==null || name_passwords[1]==null
			|| ConstService.RET_USER_PASS.equals(mErrCode)){
			//帐户信息为空，或登录出错
			if(Config.GALLERY_HELP_EXIST && !p.exist("51")){
				p.setValue("51", 1);
				intent=new Intent(this,PrefaceGallery.class);
				createShortcut();
			}else
				intent=new Intent(this,LoginChoiceAct.class);
		}else{
			// A null token means no background login result has been cached yet. A placeholder
			// user with token "token_unknow" is filled from preferences so the main screens can
			// open.
			if(CacheService.User_token==null){//本地进入，从缓存中缓存用户信息
				LoginUser user=new LoginUser();
				user.userTocken="token_unknow";
				user.uid=p.getValue("Uid", -1);
				user.nickName=p.getValue("Nick");
				user.user=name_passwords[0];
				user.pw=name_passwords[1];
				user.accountId=name_passwords[2];
				CacheService.getService().cacheUser(user);
			}
			intent=new Intent(this,getLastOpView());
		}
		// When the gallery is enabled and key "71" is not 2, the gallery replaces any earlier
		// choice. Both keys are then set, so this happens only once.
		if(Config.GALLERY_HELP_EXIST){
			int flag=p.getValue("71", 0);
			if(flag!=2){
				intent=new Intent(this,PrefaceGallery.class);
				p.setValue("51", 1);
				p.setValue("71", 2);
			}
		}
		if(intent!=null)
			RootAct.forward(this,intent,false);
	}
	
	/**界面跳转到上次程序退出的界面*/
	private Class<?> getLastOpView(){
		Class<?> opName;
		// A non-zero Config.CP always opens Config.DEFAULT_INTENT_CLASS. Otherwise the tab id
		// saved under BAR_OP chooses the screen, with HomeAct as the fallback.
		if(Integer.parseInt(Config.CP)!=0)	//预装版本
			opName=Config.DEFAULT_INTENT_CLASS;
		else{
			int id=Prefers.getPrefers().getValue("BAR_OP", 0);
			if(id==R.id.bar_main_square)
				opName=SquareAct.class;
			else if(id==R.id.bar_main_info)
				opName=InfoAct.class;
			else if(id==R.id.bar_main_more){
				// The "more" tab is restored only in debug builds; other builds open SquareAct.
				if(Logger.isDebug())
					opName=MoreAct.class;
				else
					opName=SquareAct.class;
			}else
				opName=HomeAct.class;
		}
		return opName;
	}
	
	private void initCheck(){
		ServerConst.checkConst();
	}
	
	private void createShortcut(){
		//创建桌面快捷方式--------------
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name_cn));
		shortcut.putExtra("duplicate", false); // 不允许重复创建
		
		// 指定当前的Activity
		ComponentName comp = new ComponentName(this, InitialAct.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(Intent.ACTION_MAIN).setComponent(comp));
		
		// 快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,R.drawable.logo);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
	}
	
	private class LoginThread extends Thread{
		@Override
		public void run() {
			CacheService.DeviceActived=Prefers.getPrefers().exist("52");
			// With saved credentials it logs in; otherwise it asks SyncAccountService to look for
			// a system account. initCheck runs after either branch.
			if(name_passwords[0]!=null && name_passwords[1]!=null){
				UserService service=new UserService();
				LoginUser user=service.login(name_passwords[0],name_passwords[1],name_passwords[2]);
				synchronized(InitialAct.this){
					if(user!=null)
						CacheService.getService().cacheUser(user);
					else
						mErrCode=service.getErrCode();
				}
			}else{//没有任何账户信息，尝试先从系统帐户数据库中抽取
				SyncAccountService.getService().checkSyncAcc();
			}
			initCheck();
		}
	}
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case MSG_WHAT_END:
					enterMain();
					//进入下一个View
					InitialAct.this.finish();
			}
		}
	}
}
