/*
 * "More" tab hub. loadControls wires each row to onClick, which mostly starts one target activity
 * per row. The logout row asks for confirmation first, and the version row runs AsyncVersionCheck.
 * onResume registers mHandler with LoaderService and shows any newer version found by Upgrader.
 * Returning from any started activity refreshes the theme name and its "new" marker.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Version;
import com.bravatro.weibo.relation.BlackListAct;
import com.bravatro.weibo.set.ClientSetAct;
import com.bravatro.weibo.set.PrivateSetAct;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.UserManageAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**系统其它设定主页
 * 
 *
 */
public class MoreAct extends Activity implements View.OnClickListener {
	BaseFrameUser mBaseFrame;
	/**
	 * Handed to LoaderService on each resume so image loads report to this screen while it is in
	 * front.
	 */
	LoadImgHandler mHandler=new LoadImgHandler();
	int mChceckType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseFrame=new BaseFrameUser(this,R.layout.more,true,R.id.bar_main_more);
		mBaseFrame.setBar(0, "更多功能");
		Prefers.getPrefers().removeIndicateNew(Prefers.INDICATOR_NEW_MORE);
		
		loadControls();
	}
	
	@Override
	protected void onResume() {
		LoaderService.getService().setHandler(mHandler);
		mBaseFrame.resume();
		super.onResume();
		// The version label is updated only when a newer version is known; otherwise it keeps its
		// layout text.
		if(Upgrader.findNewVersion()!=null)
			((TextView)findViewById(R.id.version_new)).setText("(发现最新 V"+Upgrader.findNewVersion()+")");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	//修改皮肤后
		setThemeNow();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.layout_video:
				CameraAct.resetCameraSessionVar();
				startActivity(new Intent(this,ModelVideoAct.class));
				break;
			case R.id.layout_help:
				startActivity(new Intent(this,PrefaceGallery.class).putExtra("Help_show_only",true));
				break;
			case R.id.layout_black:
				startActivity(new Intent(this,BlackListAct.class));
				break;
			// The top-bar icon and the invite row open the same friend-finding screen.
			case R.id.refresh:
			case R.id.layout_invite_friend:
				startActivity(new Intent(this,FriendFindAct.class));
				break;
			case R.id.layout_home:
				startActivity(new Intent(this,HomePageAct.class).putExtra("UId",CacheService.User_Id));
				break;
			case R.id.layout_favs:
				startActivity(new Intent(this,FavoritesAct.class));
				break;
			case R.id.layout_user_manage:
				// The user management screen opens only when AppHelper.checkGuestPermission
				// returns true.
				if(AppHelper.checkGuestPermission(this))	{
					startActivity(new Intent(this,UserManageAct.class));
				}
				break;
			case R.id.layout_theme:
				startActivityForResult(new Intent(this,ThemeSkinAct.class),231721);
				break;
			case R.id.layout_private_set:
				startActivity(new Intent(this,PrivateSetAct.class));			
				break;
			case R.id.layout_param_set:
				startActivity(new Intent(this,ClientSetAct.class));
				break;
			case R.id.layout_account:
				startActivity(new Intent(this,AccountManageAct.class));
				break;
			case R.id.layout_logout:
				new AlertDlg(this,"确认 退出当前账号？").setOk("确定",new View.OnClickListener(){
					@Override
					public void onClick(View v){
						BaseFrameUser.logout(MoreAct.this);	
					}
				});
				break;
			case R.id.layout_version:
				new AsyncVersionCheck().execute();
				break;
			case R.id.layout_suggest:
				startActivity(new Intent(this,InfoFeedbackAct.class));
				break;
			case R.id.layout_about:
				startActivity(new Intent(this,AboutAct.class));
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean result=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			mBaseFrame.onKeyBack();
			result=true;
		}else
			result=super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**版本检查*/
	private class AsyncVersionCheck extends LoaderAsyncTask{
		Version version;

		public AsyncVersionCheck() {
			super(R.string.txt_checking,MoreAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Always returns true; the outcome is carried in version, which stays null when
			// nothing newer is found.
			version=Upgrader.get().checkNew(true);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A found version offers a download. Otherwise the toast says "up to date" only when
			// the network is on, so an offline check is not reported as current.
			if(version!=null){
				new AlertDlg(MoreAct.this,"发现新版本V"+version.ver+"，是否下载？")
					.setOk("确定",new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Upgrader.get().startDown(version,MoreAct.this);
							}
				});
			}else if(NetManager.checkNetWork())
				mToast.show("当前已经是最新版本！",Toast.LENGTH_SHORT);
			else
				mToast.show("您的网络好像没有开启，请重试！",Toast.LENGTH_SHORT);
		}
	}

	/**创建界面*/
	private void loadControls() {
		ImageView imageview=(ImageView)findViewById(R.id.refresh);
		imageview.setImageResource(R.drawable.invite_user);
		imageview.setVisibility(View.VISIBLE);
		imageview.setOnClickListener(this);
		
		// Every id listed must exist in R.layout.more, because findViewById returning null would
		// throw here.
		int[] ids={R.id.layout_home,		R.id.layout_video,		R.id.layout_invite_friend,R.id.layout_black,
				  R.id.layout_user_manage, 	R.id.layout_theme,		R.id.layout_private_set,  R.id.layout_param_set,
				  R.id.layout_account,		R.id.layout_version,	R.id.layout_suggest,	  R.id.layout_logout,
				  R.id.layout_help,			R.id.layout_about,		R.id.layout_favs};
		for(int id : ids)
			findViewById(id).setOnClickListener(this);
		
		// The help row is hidden when the guide gallery is disabled.
		if(!Config.GALLERY_HELP_EXIST)
			findViewById(R.id.layout_help).setVisibility(View.GONE);
		setThemeNow();
	}
	
	private void setThemeNow(){
		TextView tv=(TextView)findViewById(R.id.theme_now);
		// The skin name is read from key "1000", with "默认" as the default.
		String skinName=Prefers.getPrefers().getValue("1000","默认");
		tv.setText(skinName);
		View view=findViewById(R.id.theme_new);
		if(Prefers.getPrefers().indicateNew(Prefers.INDICATOR_NEW_THEME))
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}
}
