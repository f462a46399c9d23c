/*
 * The main timeline screen, showing blog entries for one of four owner groups, with a title that
 * opens a group selector. mTabIndexOwner indexes both owners and GroupTitls, and each LoadAsync
 * reads owners[mTabIndexOwner] when it runs. A load from source 0 reads the local database first
 * and falls back to the server, while refresh or paging clicks go to the server. An intent of type
 * "9", at creation or as a new intent, forces a server refresh. The top-left button opens search,
 * and the hardware back key is passed to the base frame.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class HomeAct extends BaseListBlogActivity implements OnClickListener{
	ImageView mGroupArrow;
	TextView mTitleView; 	
	BaseFrameUser mBaseFrame;
	
	int mTabIndexOwner=0;
	int[] owners={VBlog.OWNER_ALL,VBlog.OWNER_FRIEND,VBlog.OWNER_ATTENTION,VBlog.OWNER_MY};//全部,好友,关注,我
	String[] GroupTitls={"全部视频","好友视频","关注视频","我的视频"};	
	boolean mNickPrivateCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The frame and its bar are built before super.onCreate; the nick privacy flag is read
		// after it.
		mBaseFrame=new BaseFrameUser(this,R.layout.list_blog,R.id.bar_main_index);
		mBaseFrame.setBar(14,SkinDef.APP_NAME_CN);
		super.onCreate(savedInstanceState);   
		mNickPrivateCheck=mBaseFrame.isNickPrivateCheck();
		
		loadControls();
		// When checkNewBlog has started a refresh, the default load is skipped, so only one task
		// runs.
		if(!checkNewBlog(getIntent()))
			new LoadAsync(this,0).execute();
		checkHelpView();
	}
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkNewBlog(intent);
	}
	@Override
	protected void onResume() {
		LoaderService.getService().setHandler(mImgHandler);
		mBaseFrame.resume();
		// Group 0 shows the user's nickname instead of its group title.
		mTitleView.setText(mTabIndexOwner==0?CacheService.Base_User.nickName:GroupTitls[mTabIndexOwner]);		
	    mAdapter.notifyDataSetChanged();
		super.onResume();
	}	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mGroupArrow.setImageResource(R.drawable.group_arrow);
		// The arrow is reset before the result check, so it turns back even when the selector is
		// cancelled.
		if(resultCode!=RESULT_OK )return;
		String choice=data.getStringExtra("Choice");
		// For example, a choice of "好友视频" matches i=1 and loads OWNER_FRIEND; picking the current
		// group starts no load.
		for(int i=0;i<4;i++)if(GroupTitls[i].equals(choice)){
			if(i!=mTabIndexOwner){
				mTabIndexOwner=i;
				new LoadAsync(this,0).execute();
			}	
			break;
		}
	}
	@Override public void onClick(View v) {
		int vid=v.getId();
		switch (vid) {	
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(this,vid).execute();
			break;
		case R.id.back:
			startActivity(new Intent(this,SearchAct.class));
			break;	
		case R.id.layout_title:
			AppHelper.RoateImage(R.drawable.group_arrow, 180, mGroupArrow);
			startActivityForResult(new Intent(this,HomeGroupSelAct.class),100);
			break;
		default:
			break;
		}
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rlt;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key, so the activity is not finished by default
			// handling.
			rlt=true;
			mBaseFrame.onKeyBack();
			break;

		default:
			rlt=super.onKeyDown(keyCode, event);
			break;
		}
		return rlt;
	}		
	
	private boolean checkNewBlog(Intent intent){
		boolean rlt=false;
		String actype=null;
		if(intent!=null)actype=intent.getType();
		if(actype!=null && actype.equals("9")){//新视频提示
			new LoadAsync(this,R.id.refresh).execute();
			rlt=true;
		}
		return rlt;
	}
	private void checkHelpView(){
		if(!Prefers.getPrefers().exist("5003")){
			PopHelpAct.pop(new Intent(this,PopHelpAct.class), this);
			Prefers.getPrefers().setValue("5003", 1);
		}
	}
	public void dbclickRefresh(){
		// Scrolls to position 1, then refreshes as if the refresh button were tapped.
		getListView().setSelection(1);
		onClick(findViewById(R.id.refresh));
	}
    private void loadControls(){
		((PullRefreshListView)getListView()).setOutterClickListener(this);
    	findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.layout_title).setOnClickListener(this);
		mGroupArrow=(ImageView)findViewById(R.id.group_arrow);
		mGroupArrow.setVisibility(View.VISIBLE);
    	
		mTitleView=(TextView)findViewById(R.id.title);

    	ImageView imgv=(ImageView)findViewById(R.id.back);
		imgv.setImageResource(R.drawable.searcg_selector);
    	imgv.setOnClickListener(this);
	}
	private class LoadAsync extends LoaderAsyncTask{
		long max_id=-1;
		public LoadAsync(Context context, int viewSrc) {
			super(context,viewSrc);			
			mListAdapter=mAdapter;		
			// max_id stays -1 unless paging from the footer with data already loaded; then it is
			// the vId of the last item.
			if(viewSrc==R.id.footview && mAdapter.getDataSize()>0)max_id=mAdapter.getItem(mAdapter.getDataSize()-1).vId;
		}		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Only loads started with source 0 (creation or a group change) try the local
			// database.
			if(mViewClicked==0){//尝试从数据库中读出
				mListData= new VBlogDB().getBlogs(owners[mTabIndexOwner]);
			}

			// Reached whenever the database step was skipped or returned nothing.
			if(mListData==null||mListData.size()==0){//再尝试从服务器加载
				mService=new VBlogService();
				mListData=((VBlogService)mService).loadVBlog(owners[mTabIndexOwner],getPageRowIndex(),max_id);
			}
			
			// Device activation is attempted with each load while CacheService.DeviceActived is
			// false.
			if (!CacheService.DeviceActived)new UserService().deviceActive();
			
			return true;
		}
		@Override protected void onPostExecute(Boolean result) {	
			super.onPostExecute(result);
			
			// The nick and phone privacy check runs once, after the first load finishes.
			if(mNickPrivateCheck){
				mBaseFrame.checkNickTelPrivate();
				mNickPrivateCheck=false;
			}
		}
	}
}
