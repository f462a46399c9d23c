/*
 * Shows one user's home page: a list of their videos under a header with avatar, counts and
 * profile details, plus a bottom bar to follow, befriend, message or blacklist when the page is
 * someone else's. onCreate reads the target from the intent, builds the header and list in
 * loadControls, then runs LoadAsync. LoadAsync fetches the user info and a page of videos in the
 * background, then draws the header through fillValues. The bottom-bar actions run LoadAsyncClick,
 * which calls UserService and, on success, patches mUserinfo's relation and counters locally
 * before redrawing with fillValues. mUserinfo is shared by all of these and stays null until the
 * first load succeeds.
 */
package com.bravatro.weibo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.relation.UserGeneralAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class HomePageAct extends ListActivity implements OnClickListener{

	/**
	 * Target user id; starts as the intent's UId (-1 when absent) and is replaced by the loaded
	 * user's id.
	 */
	long mUid;
	String mNick;
	BlogListAdapterSquare mAdapter,mAdapterEmpty;
	View mFootView,mLayoutHead,mLayoutProfile;
	TextView mTabVideos,mTabInfo;
	Userinfo mUserinfo;
	ClickListenerUserinfo clickListenerUserinfo;
	/**
	 * Set when the guest registration button is pressed, so onResume can check whether
	 * registration happened.
	 */
	boolean mTryGuestRegist;
	LoadImgHandler mHandler;
	/**
	 * Friend-deletion dialog choice, 1 when the checkbox was ticked and 0 otherwise, read by
	 * LoadAsyncClick.
	 */
	int mFriendDelFollowing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler=new LoadImgHandler();
		
		Intent intent=getIntent();
		mUid=intent.getLongExtra("UId", -1);
		mNick=intent.getStringExtra("Nick");
		
		String title="我的主页";
		// CacheService.User_Id is the logged-in user, so a matching id means the page is the
		// viewer's own.
		if(CacheService.User_Id!=mUid){
			title="TA的主页";
		}
		new BaseFrameHead(this,R.layout.home_page,8,title);
		clickListenerUserinfo=new ClickListenerUserinfo();
		
		loadControls();
		new LoadAsync(0).execute();
	}
	@Override
	protected void onResume() {
		// Clears the letter handed to CameraAct, so a stale one does not outlive the camera screen
		// it was set for.
		CacheService.set("LetterCamera", null);
		LoaderService.getService().setHandler(mHandler);
		
		super.onResume();
		
		//refresh user info
		if(CacheService.get("ViewRefresh", true)!=null){
			// A non-null ViewRefresh entry in CacheService makes the header redraw from mUserinfo
			// on return to this screen.
			fillValues();
		}
		
		if(mTryGuestRegist){
			// Registration succeeded if the guest flag is now off; the button is hidden and the
			// nickname is taken from CacheService.Base_User.
			if(Prefers.getPrefers().isGuestLogin()==false){
				mLayoutHead.findViewById(R.id.btn_guest_regist).setVisibility(View.GONE);
				if(mUserinfo!=null && mUserinfo.accountInfo!=null)
					mUserinfo.accountInfo.nickName=CacheService.Base_User.nickName;
				
				TextView txt=(TextView) mLayoutHead.findViewById(R.id.nickname);
				txt.setText(CacheService.Base_User.nickName);
			}
			// Reset in every case, so only the return right after the button press is checked.
			mTryGuestRegist=false;
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh://is self&others
			if(mUserinfo!=null){
				if(CacheService.User_Id==mUserinfo.uId){
					startActivity(new Intent(this,FriendFindAct.class));
				}else{
					BaseFrameUser.goHomeActivity(this);
				}
			}
			break;
		case R.id.tab_videos:
		case R.id.tab_info:
			// Clicking the tab already selected does nothing; otherwise both tabs flip, so exactly
			// one stays selected because videos starts selected.
			if(v.isSelected()==false){
				mTabInfo.setSelected(!mTabInfo.isSelected());
				mTabVideos.setSelected(!mTabVideos.isSelected());
				mLayoutHead.findViewById(R.id.layout_user_info).setVisibility(mTabInfo.isSelected()?View.VISIBLE:View.GONE);
				findViewById(R.id.edit_user).setVisibility((mTabInfo.isSelected() && CacheService.User_Id==mUid)?View.VISIBLE:View.GONE);
				
				// mAdapterEmpty never receives data, so the info tab shows only the header above
				// an empty list.
				BlogListAdapterSquare mAd=mTabVideos.isSelected()?mAdapter:mAdapterEmpty;
				setListAdapter(mAd);
				mAd.notifyGetDataFinished(0);
			}
			break;
		case R.id.btn_guest_regist://guest use, is self
			mTryGuestRegist=true;
			AppHelper.checkGuestPermission(this);
			break;
		case R.id.footview: 
			// With more pages, LoadAsync runs with the foot view id, which skips reloading user
			// info and only fetches the next page.
			if(mAdapter.isHasMore()){//can load more
				new LoadAsync(v.getId()).execute(); 
			}else{//cannot load more
				// With no more pages, non-friends are sent to the same friend request screen the
				// friend bar opens.
				if(mUserinfo.relation!=Userinfo.RELATION_FRIEND && AppHelper.checkGuestPermission(this)){
					Intent intent=new Intent(this,WritePublishAct.class).putExtra("UId", mUid);
					intent.putExtra("Func",0);
					startActivity(intent);
				}
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions count the header view, so the header count is subtracted to index into
		// the adapter.
		AppHelper.detailBlog(mAdapter.getItem(position-getListView().getHeaderViewsCount()), mAdapter, this);
	}

	//////////////////////////////////////////////////////////////////////
	private void loadControls(){
		// The header is inflated with the theme context and added to the list as a header view, so
		// its children are looked up through mLayoutHead.
		mLayoutHead=LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.home_page_head, null);
		findViewById(R.id.back).setOnClickListener(this);
		
		mLayoutProfile=mLayoutHead.findViewById(R.id.layout_profile);

		//counts
		mLayoutHead.findViewById(R.id.friend_count).setOnClickListener(clickListenerUserinfo);
		mLayoutHead.findViewById(R.id.attention_count).setOnClickListener(clickListenerUserinfo);
		mLayoutHead.findViewById(R.id.fans_count).setOnClickListener(clickListenerUserinfo);
		//layout_bar
		int[]ids={R.id.layout_bar_attention,R.id.layout_bar_friend, 
				R.id.layout_bar_letter,R.id.layout_bar_letter_camera,
				R.id.layout_bar_black};
		
		// All five bar items share one listener that switches on the view id.
		for(int id : ids){
			findViewById(id).setOnClickListener(clickListenerUserinfo);
		}
		mTabVideos=(TextView) mLayoutHead.findViewById(R.id.tab_videos);
		mTabVideos.setOnClickListener(this);
		mTabInfo=(TextView) mLayoutHead.findViewById(R.id.tab_info);
		mTabInfo.setOnClickListener(this);
		mTabVideos.setSelected(true);
		
		ImageView freshView=(ImageView) findViewById(R.id.refresh);
		freshView.setVisibility(View.VISIBLE);
		freshView.setOnClickListener(this);

		if(CacheService.User_Id==mUid){//is self
			freshView.setImageResource(R.drawable.invite_user);
			findViewById(R.id.edit_user).setOnClickListener(clickListenerUserinfo);
			
			if(Prefers.getPrefers().isGuestLogin()){//guest, offer registration
				View v=mLayoutHead.findViewById(R.id.btn_guest_regist);
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
			}
			// The action bar is hidden on the viewer's own page.
			findViewById(R.id.layout_bar).setVisibility(View.GONE);
		}else{
			freshView.setImageResource(R.drawable.home);
		}

		mAdapter=new BlogListAdapterSquare(this);
		mAdapter.setHeadValidCount(1);
		mFootView=LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.list_foot, null);
		mFootView.setOnClickListener(this);
		mAdapter.setView(getListView(), mFootView,null);
		
		// Header and footer are added before setListAdapter, which older Android list views
		// require.
		getListView().addFooterView(mFootView);
		getListView().addHeaderView(mLayoutHead);
		setListAdapter(mAdapter);
		
		// Shares the list view and foot view with mAdapter so the tabs can swap adapters freely.
		mAdapterEmpty=new BlogListAdapterSquare(this);//empty list
		mAdapterEmpty.setHeadValidCount(1);
		mAdapterEmpty.setView(getListView(), mFootView,null);
	}

	/**
	 * Rewrites every header field from mUserinfo; it is called after each load and each relation
	 * change, so every field is set again rather than appended.
	 */
	private synchronized void fillValues(){
		if(mUserinfo==null){
			return;
		}
		LoaderService.getService().drawView((ImageView) mLayoutHead.findViewById(R.id.profile), mUserinfo.accountInfo);
		
		TextView  txt=(TextView) mLayoutHead.findViewById(R.id.tab_videos);
		txt.setText("视频["+mUserinfo.blogs+"]");
		
		txt=(TextView) mLayoutHead.findViewById(R.id.friend_count);
		txt.setText(mUserinfo.friends+"\n好友");
		txt=(TextView) mLayoutHead.findViewById(R.id.attention_count);
		txt.setText(mUserinfo.attentions+"\n关注");
		txt=(TextView) mLayoutHead.findViewById(R.id.fans_count);
		txt.setText(mUserinfo.fans+"\n粉丝");
		
		AccountInfo acc=mUserinfo.accountInfo;
		if(acc!=null){
			// Turns an opaque #ffRRGGBB colour string into #RRGGBB for the HTML font tag; other
			// forms pass through unchanged.
			String color=getResources().getString(R.color.title).replace("#ff", "#");
			
			//nick
			String format="<font color="+color+">%s:&nbsp;&nbsp;</font> %s";//fill with title,text
			txt=(TextView) mLayoutHead.findViewById(R.id.nickname);
			txt.setText(acc.nickName);
			txt=(TextView) mLayoutHead.findViewById(R.id.des);
			txt.setText(Html.fromHtml(String.format(format,"简介",acc.content==null?"":acc.content)));
			txt=(TextView) mLayoutHead.findViewById(R.id.corp);
			txt.setText(Html.fromHtml(String.format(format,"公司",acc.corp==null?"":acc.corp)));
			txt=(TextView) mLayoutHead.findViewById(R.id.school);
			txt.setText(Html.fromHtml(String.format(format,"学校",acc.school==null?"":acc.school)));
			txt=(TextView) mLayoutHead.findViewById(R.id.tag);
			txt.setText(Html.fromHtml(String.format(format,"标签",acc.tag==null?"":acc.tag)));

			String province=acc.province;
			String city=acc.city;
			txt=(TextView) mLayoutHead.findViewById(R.id.address);
			txt.setText(Html.fromHtml("<font color="+color+">地址:&nbsp;&nbsp;</font>"+province+" "+city+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));

			ImageView imgView=(ImageView) mLayoutHead.findViewById(R.id.gender);
			imgView.setImageResource((acc.sex==AccountInfo.SEX_FEMALE)?R.drawable.female:R.drawable.male);
			txt=(TextView) mLayoutHead.findViewById(R.id.age);
			txt.setText(acc.age+"岁");

			// Verification details are drawn only when verifyType is above -1.
			if(acc.verifyType>-1){//fill verify info
				imgView=(ImageView) mLayoutHead.findViewById(R.id.verify_sign);
				AccountInfo.drawVerify(imgView, acc.verifyType);

				// A verification description must be longer than one character to be shown.
				if(acc.verifyDes!=null && acc.verifyDes.length()>1){
					txt=(TextView) mLayoutHead.findViewById(R.id.v_info);
					txt.setText(acc.verifyDes);
				}
				
				//fill platform info
				if(acc.lsVerifyPlatform!=null){
					LinearLayout lay=(LinearLayout) mLayoutHead.findViewById(R.id.layout_user_info);
					// Platform rows from an earlier fill are removed first, so each shows once.
					for(int i=lay.getChildCount()-1;i>=0;i--){
						if("verify_platform".equals(lay.getChildAt(i).getTag()))
							lay.removeViewAt(i);
					}
					int index=0;
					for(AccountInfo.VerifyPlatform verify :acc.lsVerifyPlatform ){
						// Platforms with accountId 0 are skipped.
						if(verify.accountId==0)
							continue;
						txt=getVerifyPlatform();
						txt.setText(Html.fromHtml(String.format(format,verify.name+"认证",verify.verifyDes)));
						// Rows are inserted from index 0 upward, so they sit at the top of the
						// info block in list order.
						lay.addView(txt, index++);
					}
				}
			}
		}
		
		//friend or attentions
		txt=(TextView) findViewById(R.id.bar_txt_attention);
		ImageView imgView=(ImageView) findViewById(R.id.bar_icon_attention);
		
		// Relation controls are set only when viewing another user while logged in (User_token
		// non-null).
		if(mUserinfo.uId!=CacheService.User_Id && CacheService.User_token!=null){
			//set relation,att text and disable link
			if(mUserinfo.relation==Userinfo.RELATION_ATTENTION || mUserinfo.relation==Userinfo.RELATION_FANS_ATTENTION){
				txt.setText("取消关注");
				imgView.setImageResource(R.drawable.bar_cancel_selector);
				((View)imgView.getParent()).setEnabled(true);
				txt.setEnabled(true);
				imgView.setEnabled(true);
			}else if(mUserinfo.relation==Userinfo.RELATION_FRIEND){
				txt.setEnabled(false);
				imgView.setEnabled(false);
				((View)imgView.getParent()).setEnabled(false);
			}else{
				txt.setText("加关注");
				imgView.setImageResource(R.drawable.bar_attention_selector);
				txt.setEnabled(true);
				imgView.setEnabled(true);
				((View)imgView.getParent()).setEnabled(true);
			}
			//friend ship, set relation
			txt=(TextView) findViewById(R.id.bar_txt_friend);
			imgView=(ImageView) findViewById(R.id.bar_icon_friend);
			if(mUserinfo.relation==Userinfo.RELATION_FRIEND){//friend
				txt.setText("删除好友");
				imgView.setImageResource(R.drawable.bar_cancel_selector);
			}else{
				txt.setText("申请好友");
				imgView.setImageResource(R.drawable.bar_friend_selector);
			}
			
			//black list, set relation
			txt=(TextView) findViewById(R.id.bar_txt_black);
			imgView=(ImageView) findViewById(R.id.bar_icon_black);
			// Both blacklist states where the viewer blacked the other user offer removal.
			if(mUserinfo.relation==Userinfo.RELATION_BLACK_VS 
					|| mUserinfo.relation==Userinfo.RELATION_BLACK_BOTH){
				txt.setText("解除黑名单");
				imgView.setImageResource(R.drawable.bar_cancel_selector);
			}else{
				txt.setText("加入黑名单");
				imgView.setImageResource(R.drawable.bar_black);
			}
		}
	}
	
	/**
	 * Builds one verification platform row; the verify_platform tag is what fillValues matches
	 * when removing old rows.
	 */
	private TextView getVerifyPlatform(){
		TextView textView=new TextView(this);
		textView.setTag("verify_platform");
		LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		textView.setLayoutParams(param);
		// PxDip10*45/10 gives 4.5 times that unit, multiplying first so integer division keeps
		// precision.
		textView.setMinHeight(MyEnvironment.PxDip10*45/10);
		textView.setTextColor(MyEnvironment.getColor(R.color.base));
		textView.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.bg_panel));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setLineSpacing(0, (float) 1.2);//extra spacing, multiplier
		return textView;
	}
	
	/////////////////////////////////////////////////////////////////////
	// friend delete, checking delete following or not
	/////////////////////////////////////////////////////////////////////
	private void friendCancel(AccountInfo info){
		// Asks to confirm deleting a friend; the checkbox choice is stored in mFriendDelFollowing
		// before LoadAsyncClick runs, since the task reads it on both threads.
		String color=getResources().getString(R.color.nick_name_txt).replace("#ff", "#");
		String mess="确定删除好友 <font color="+color+">"+info.nickName+"</font> 吗?";
		AlertDialog.Builder build=new AlertDialog.Builder(this);
		build.setTitle("删除提示:");
		
		View layoutDel=LayoutInflater.from(this).inflate(R.layout.friend_del_notice, null);
		final CheckBox checkBox=(CheckBox) layoutDel.findViewById(R.id.check);
		TextView txt=(TextView) layoutDel.findViewById(R.id.notice);
		txt.setText(Html.fromHtml(mess));
		
		build.setView(layoutDel);
		build.setPositiveButton(" 确  定 ", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFriendDelFollowing=checkBox.isChecked()?1:0;
				new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_friend).execute();
			}
		}).setNegativeButton(" 取  消 ", null);
		AlertDialog dlg=build.create();
		dlg.show();
	}

	/////////////////////////////////////////////////////////////////////
	// others action listener
	/////////////////////////////////////////////////////////////////////
	private class ClickListenerUserinfo implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Clicks are ignored until the user info has loaded.
			if(mUserinfo==null || mUserinfo.accountInfo==null)
				return;
			switch(v.getId()){
			case R.id.edit_user://to edit user info
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					// The account info reaches the edit screen through CacheService under the
					// class's simple name.
					CacheService.set(AccountInfo.class.getSimpleName(), mUserinfo.accountInfo);
					Intent intent=new Intent(HomePageAct.this,AccountInfoEditAct.class);
					startActivity(intent);
				}
				break;
			case R.id.layout_bar_attention:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					// Follow is refused while the other user has blacked the viewer or the viewer
					// has blacked them.
					if(mUserinfo.relation==Userinfo.RELATION_BLACKED || mUserinfo.relation==Userinfo.RELATION_BLACK_BOTH){
						Toast.makeText(HomePageAct.this, "对方已设限制,您无法关注", Toast.LENGTH_LONG).show();
					}else if (mUserinfo.relation==Userinfo.RELATION_BLACK_VS) {
						Toast.makeText(HomePageAct.this, "您已将对方加入黑名单,无法关注", Toast.LENGTH_LONG).show();
					}else{
						new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_attention).execute();
					}
				}
				break;
			case R.id.layout_bar_friend:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					if(mUserinfo.relation==Userinfo.RELATION_FRIEND){
						friendCancel(mUserinfo.accountInfo);
					}else{
						Intent intent=new Intent(HomePageAct.this,WritePublishAct.class).putExtra("UId", mUserinfo.uId);
						intent.putExtra("Func",0);
						startActivity(intent);
					}
				}
				break;
			case R.id.layout_bar_letter:
			case R.id.layout_bar_letter_camera:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Letter letter=new Letter();
					letter.nickName=mUserinfo.accountInfo.nickName;
					letter.uid=mUserinfo.uId;
					
					// Both letter entries build the same Letter; only the CacheService key and the
					// target screen differ.
					if(v.getId()==R.id.layout_bar_letter){
						CacheService.set("LetterGroup", letter);
						startActivity(new Intent(HomePageAct.this,LetterAct.class));
					}else{
						CacheService.set("LetterCamera", letter);
						startActivity(new Intent(HomePageAct.this,CameraAct.class));
					}
				}
				break;
			case R.id.layout_bar_black:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					// Removing from the blacklist runs at once, while adding needs confirmation in
					// AlertDlg first.
					if(mUserinfo.relation==Userinfo.RELATION_BLACK_BOTH || mUserinfo.relation==Userinfo.RELATION_BLACK_VS ){
						new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_black).execute();
					}else{
						new AlertDlg(HomePageAct.this, "将把\""+mUserinfo.accountInfo.nickName+"\"加入黑名单")
						.setDes("你和Ta将自动解除好友、粉丝、关注等关系！Ta将不能再给你评论、私信、@通知")
						.setOk("确定",new OnClickListener(){
							@Override
							public void onClick(View v) {
								new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_black).execute();
							}
						});
					}
				}
				break;
			case R.id.friend_count:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Intent intent=new Intent(HomePageAct.this,UserGeneralAct.class);
					// Each count opens UserGeneralAct for the page owner's id with a different
					// list index.
					intent.putExtra("UserIndex", UserGeneralAct.USER_INDEX_FRIEND).putExtra("Uid", mUid);
					startActivity(intent);
				}
				break;
			case R.id.attention_count:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Intent intent=new Intent(HomePageAct.this,UserGeneralAct.class);
					intent.putExtra("UserIndex", UserGeneralAct.USER_INDEX_FOCUS).putExtra("Uid", mUid);
					startActivity(intent);
				}
				break;
			case R.id.fans_count:
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Intent intent=new Intent(HomePageAct.this,UserGeneralAct.class);
					intent.putExtra("UserIndex", UserGeneralAct.USER_INDEX_FANS).putExtra("Uid", mUid);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	// load async task
	private class LoadAsync extends LoaderAsyncTask{

		/**
		 * viewSrc is 0 for the first load and the foot view id for paging; assigning mListAdapter
		 * is what makes doInBackground fetch videos.
		 */
		public LoadAsync(int viewSrc) {
			super(HomePageAct.this, viewSrc);
			mListAdapter=mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Non-paging loads look the user up by id or nickname; a missing user or account info
			// fails the task.
			if(mViewClicked!=R.id.footview){
				mService=new UserService();
				mUserinfo=((UserService)mService).loadUserInfo(mUid,mNick);
				if(mUserinfo!=null && mUserinfo.accountInfo!=null){
					// Adopting the server's id lets a page opened by nickname alone (UId -1) load
					// videos and paging by id.
					mUid=mUserinfo.uId;
				}else{
					return false;
				}
			}
			
			if(mListAdapter!=null){
				mService=new VBlogService();
				// getPageRowIndex comes from LoaderAsyncTask and picks the page to fetch.
				mListData=((VBlogService)mService).loadUserBlogs(mUid,getPageRowIndex());
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure before the base class handles it.
			if(result==null)
				result=false;
			super.onPostExecute(result);
			
			if(result){
				if(mViewClicked!=R.id.footview ){//refresh user info
					//fill the cached own profile if it is empty
					if(CacheService.User_Id==mUid && Helper.isNullEmpty(CacheService.Base_User.profile))
						CacheService.Base_User.profile=mUserinfo.accountInfo.profile;
					fillValues();
				}
				// When no more pages remain but fewer videos loaded than mUserinfo.blogs, some are
				// hidden; e.g. blogs 12 with 8 loaded shows the foot note, worded by whether the
				// viewer is a friend.
				if(mAdapter.isHasMore()==false && mAdapter.getCount()<mUserinfo.blogs){
					TextView txt=(TextView) mFootView.findViewById(R.id.foot_des);
					txt.setVisibility(View.VISIBLE);
					getListView().setFooterDividersEnabled(true);
					if(mUserinfo.relation!=Userinfo.RELATION_FRIEND){
						txt.setText("更多非公开视频,申请好友观看");
					}else{
						txt.setText("该用户存在私密视频，您无法查看");
					}
				}
				
				if(mListData!=null && mTabInfo.isSelected()){
					mAdapterEmpty.notifyGetDataFinished(0);
				}
			}else if(mUid<=0){//cannot find user
				finish();
			}
		}
	}
	
	////////////////////////////////////////////////////////////
	//user click bottom button: follow,friend,black
	private class LoadAsyncClick extends LoaderAsyncTask{
		/**
		 * Target relation chosen in doInBackground and applied in onPostExecute only on success.
		 */
		int destRelation;
		int mVid;
		public LoadAsyncClick(Context context,int viewId) {
			super(context);
			mVid=viewId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret=false;
			mService=new UserService();
			if(mVid==R.id.layout_bar_friend){
				ret=((UserService)mService).friendCancel(mUserinfo.uId,mFriendDelFollowing);
			}else if(mVid==R.id.layout_bar_attention){
				boolean isAtt=mUserinfo.relation==Userinfo.RELATION_ATTENTION || mUserinfo.relation==Userinfo.RELATION_FANS_ATTENTION;
				if(isAtt){//following cancel
					// Unfollowing drops mutual to fans and plain following to none; e.g.
					// FANS_ATTENTION becomes RELATION_FANS.
					ret=((UserService)mService).followingCancel(mUid);
					destRelation=(mUserinfo.relation==Userinfo.RELATION_FANS_ATTENTION)?Userinfo.RELATION_FANS:Userinfo.RELATION_NO;
					if(ret)
						mUserinfo.fans=mUserinfo.fans-1;
				}else{//following
					ret=((UserService)mService).followingAdd(mUid);
					// Following from RELATION_NO gives RELATION_ATTENTION; from any other state,
					// such as fans, it gives mutual.
					destRelation=(mUserinfo.relation==Userinfo.RELATION_NO)?Userinfo.RELATION_ATTENTION:Userinfo.RELATION_FANS_ATTENTION;
					if(ret)
						mUserinfo.fans=mUserinfo.fans+1;
				}
			}else if(mVid==R.id.layout_bar_black){
				boolean isBlack=mUserinfo.relation==Userinfo.RELATION_BLACK_BOTH || mUserinfo.relation==Userinfo.RELATION_BLACK_VS;
				if(isBlack){
					// Removing a block resets the relation to RELATION_NO; adding one sets the
					// viewer-blocked state.
					destRelation=Userinfo.RELATION_NO;
					ret=((UserService)mService).blackListDel(mUserinfo.uId);
				}else{
					destRelation=Userinfo.RELATION_BLACK_VS;
					ret=((UserService)mService).blackListAdd(mUserinfo.uId);
				}
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is normalised to false.
			if(result==null || result==false)
				result=false;
			if(result){
				if(mVid==R.id.layout_bar_friend){
					// Unchecked box leaves the pair as fans; checked leaves them as mutual
					// followers; the friend count drops by one either way.
					if(mFriendDelFollowing==0){
						mUserinfo.relation=Userinfo.RELATION_FANS;
					}else{
						mUserinfo.relation=Userinfo.RELATION_FANS_ATTENTION;
					}
					mUserinfo.friends=mUserinfo.friends-1;
					fillValues();
				}else if(mVid==R.id.layout_bar_attention){
					// Applies the relation chosen in doInBackground; the fan count was already
					// adjusted there.
					mUserinfo.relation=destRelation;
					fillValues();
				}else if(mVid==R.id.layout_bar_black){
					// The page owner's counters are trimmed from the relation held before blocking
					// (4 a friend, 2 or 3 a following, 1 or 3 a fan) and never go below 0. This must
					// run before relation is overwritten.
					if(destRelation==Userinfo.RELATION_BLACK_VS){//black now, need erase friend etc
						if(mUserinfo.relation==Userinfo.RELATION_FRIEND)
							mUserinfo.friends=(mUserinfo.friends>0?mUserinfo.friends-1:0);
						if(mUserinfo.relation==Userinfo.RELATION_FANS_ATTENTION || mUserinfo.relation==Userinfo.RELATION_FANS)
							mUserinfo.attentions=(mUserinfo.attentions>0?mUserinfo.attentions-1:0);
						if(mUserinfo.relation==Userinfo.RELATION_FANS_ATTENTION || mUserinfo.relation==Userinfo.RELATION_ATTENTION)
							mUserinfo.fans=(mUserinfo.fans>0?mUserinfo.fans-1:0);
					}
					
					mUserinfo.relation=destRelation;
					fillValues();
				}
			}
			// The base class runs after mUserinfo and the header are updated.
			super.onPostExecute(result);
		}
	}
}
