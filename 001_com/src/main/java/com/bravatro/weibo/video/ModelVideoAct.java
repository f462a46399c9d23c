/*
 * Shows two tabs over one list: the videos stored on the device and the queue of uploads being
 * published. The video list is filled by LoadVideoAsync. The upload list is rebuilt from
 * TransferService's transfers each time that tab is shown or refreshed. LocalVideoHandler is
 * registered with TransferService from onCreate until onDestroy, and it receives the refresh and
 * status messages that keep both lists current. The refresh button clears thumbnail and temp
 * caches and then reloads the videos, either through a media-scanner broadcast or directly.
 */
package com.bravatro.weibo.video;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.CustomToast;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.io.File;
import java.util.List;

public class ModelVideoAct extends ListActivity implements View.OnClickListener{

	/**
	 * Handled by LocalVideoHandler: arg1 carries the transfer id and arg2 the new release status
	 * for the matching video.
	 */
	public static final int MSG_WHAT_VIDEO_STATUS_REFRESH = 3;
	private final int MENU_ITEM_PUBLISH = 0, 
		MENU_ITEM_PLAY = 1, MENU_ITEM_DEL = 2;
	/**
	 * These values are both the possible values of mViewType and the indexes into adapters.
	 */
	final int VIEW_VIDEOS = 0, VIEW_UPLOAD = 1;
	
	TextView mTvEmpty,mTabVideos,mTabUpload;
	LocalVideoHandler mHandler;
	BaseFrameUser mBaseFrame;
	VideoAdapter mAdapterVideos;
	UploadAdapter mAdapterUpload;
	/**
	 * Filled in loadControls and indexed by mViewType, so onResume can refresh whichever tab is
	 * showing.
	 */
	ListBaseAdapter<?>[] adapters = new ListBaseAdapter[2];
	int mViewType = 0;
	LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		new BaseFrameHead(this,R.layout.localvideo, 10,"本地视频");
		getListView().setOnCreateContextMenuListener(this);
		mTvEmpty = (TextView)this.findViewById(R.id.empty);
		getListView().setEmptyView(mTvEmpty);
		mHandler = new LocalVideoHandler();
		// From here until onDestroy clears it, transfer messages are delivered to mHandler on the
		// main thread.
		TransferService.getService().setHandler(mHandler);
		loadControls();
		
		// Must run after loadControls, because mAdapterVideos is created there.
		new LoadVideoAsync(this, mAdapterVideos).execute();
	}

	@Override
	protected void onResume(){
		LoaderService.getService().setHandler(new LoadImgHandler());
		// adapters was filled in onCreate, so the entry for the current tab is never null here.
		adapters[mViewType].notifyDataSetChanged();
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		// release unregisters the receiver and sets this field to null, so a later refresh click
		// registers a fresh one.
		if(mScanSdFilesReceiver != null) mScanSdFilesReceiver.release();
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		TransferService.getService().setHandler(null);
		super.onDestroy();
	}
	
	@Override 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			// Cached thumbnails and temp files are dropped before the rescan so the reloaded list
			// redraws them.
			CacheService.getService().clearSystemThumb();
			FileIO.clearDir(new File(MyEnvironment.APP_TMP_PATH));
			LoaderService.getService().cleanCache();
			
			// The field is non-null only while a receiver is registered, so repeated clicks do not
			// register it twice.
			if(mScanSdFilesReceiver == null){
				IntentFilter scanIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
				scanIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				// Media-scanner broadcasts carry a file URI, and a filter without a data scheme
				// would not match them.
				scanIntentFilter.addDataScheme("file");
				mScanSdFilesReceiver = new ScanSdFilesReceiver();
				this.registerReceiver(mScanSdFilesReceiver, scanIntentFilter);
			}
			// From API 19 on ACTION_MEDIA_MOUNTED is a protected broadcast and sending it throws, so
			// there the list is reloaded from the media store at once.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			else
				new LoadVideoAsync(this, mAdapterVideos).execute();
			break;
		case R.id.tab_videos:
			// Clicking the tab that is already selected does nothing.
			if(!mTabVideos.isSelected()){
				mTabVideos.setSelected(true);
				mTabUpload.setSelected(false);
				mViewType = VIEW_VIDEOS;
				tabChange();
			}
			break;
		case R.id.tab_upload:
			if(!mTabUpload.isSelected()){
				mTabVideos.setSelected(false);
				mTabUpload.setSelected(true);
				mViewType = VIEW_UPLOAD;
				tabChange();
			}
			break;
		default:
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the videos tab has a context menu; upload rows use their own buttons instead.
		if(mViewType == VIEW_VIDEOS){
			menu.add(0,MENU_ITEM_PUBLISH,0,"发布");
			menu.add(0, MENU_ITEM_PLAY, 1, "播放");
			menu.add(0, MENU_ITEM_DEL, 2, "删除");
			// Item id -1 is the cancel entry; it falls through to return true without any action.
			menu.add(0, -1, 3, "取消");
		}
	}

	@Override
	protected void onListItemClick(ListView l,View v,int position,long id) {
		// A plain tap opens the same menu as a long press.
		openContextMenu(v);//onCreateContextMenu will be invoke
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		// The position is always looked up in mAdapterVideos, which matches the only tab that
		// builds this menu.
		final ModelVideo localVideo = mAdapterVideos.getItem(info.position);
		
		switch(item.getItemId()){
		case MENU_ITEM_PLAY:
			PlayItemInfo _playItemInfo = new PlayItemInfo(localVideo.name, localVideo.storePath);
			startActivity(new Intent(this, PlayerFullAct.class).putExtras(_playItemInfo.getBundle()));
			break;
		case MENU_ITEM_DEL:
			final ModelVideo videoToDelete = localVideo; 
			new AlertDialog.Builder(ModelVideoAct.this)  
			.setIcon(android.R.drawable.ic_dialog_alert)  
			.setTitle("提示:")  
			.setMessage("确认删除当前视频?")  
			.setPositiveButton("确定",  
								new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int whichButton) {
										//点击"确认"后的操作 
										File f = new File(videoToDelete.storePath);
										// The order of steps is: delete the file, remove the item
										// from the list, delete its Video_Table row by ID, then
										// redraw the list.
										f.delete();
										mAdapterVideos.removeItem(videoToDelete);
										DatabaseHelper.getInstance().delete("Video_Table", videoToDelete.ID);
										mAdapterVideos.notifyDataSetChanged();
									}  
			})  
			.setNegativeButton("取消",  
								null).show();
			break;
		case MENU_ITEM_PUBLISH:
			clickPublish(localVideo);
			return true;
		case -1:
			// 取消
		}
		return true;
	}
	
	/**
	 * On Const.MSG_WHAT_REFRESH it redraws the visible tab, rebuilding the upload list first. On
	 * the status message it updates the matching video and redraws only if the videos tab is
	 * showing.
	 */
	private class LocalVideoHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case Const.MSG_WHAT_REFRESH:
				if(mViewType == VIEW_VIDEOS)
					mAdapterVideos.notifyDataSetChanged();
				else if(mViewType == VIEW_UPLOAD){
					updateUploadAdapter();
					mAdapterUpload.notifyDataSetChanged();
				}
				break;
			case MSG_WHAT_VIDEO_STATUS_REFRESH:
				ModelVideo video = findVideoByTransferId(msg.arg1);
				if(video != null){
					// When the video comes from the adapter's list, this changes the displayed
					// item in place.
					video.releaseStatus = msg.arg2;
					if(video.releaseStatus == ModelVideo.RELEASE_STATUS_ED){
						// Once a video reaches RELEASE_STATUS_ED, the stored VBlog rows owned by
						// OWNER_MY are deleted.
						VBlogDB db = new VBlogDB();
						db.delete(VBlog.OWNER_MY);
					}
				}
				if(mViewType == VIEW_VIDEOS)
					mAdapterVideos.notifyDataSetChanged();
				break;
			}
		}
		
	}
	
	/**
	 * Switches the list adapter, the refresh button and the empty-list text to match mViewType.
	 * The upload list is rebuilt before it is attached.
	 */
	private void tabChange(){
		if(mViewType == VIEW_VIDEOS){
			setListAdapter(mAdapterVideos);
			findViewById(R.id.refresh).setVisibility(View.VISIBLE);
			mTvEmpty.setText("您当前还没有视频，赶快拍摄吧！");
		}else if(mViewType == VIEW_UPLOAD){
			updateUploadAdapter();
			setListAdapter(mAdapterUpload);
			// INVISIBLE hides the button but keeps its space in the header layout.
			findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
			mTvEmpty.setText("当前没有视频上传发布任务！");
		}
	}
	
	private void loadControls() {
		mTabVideos = (TextView)findViewById(R.id.tab_videos);
		mTabUpload = (TextView)findViewById(R.id.tab_upload);
		mTabUpload.setOnClickListener(this);
		mTabVideos.setOnClickListener(this);
		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.refresh).setOnClickListener(this);
		
		// The videos tab starts selected, which matches the initial mViewType of 0.
		mTabVideos.setSelected(true);
		
		mAdapterVideos = new VideoAdapter(this, mInflater);
		mAdapterVideos.setView(getListView(), null, null);
		
		mAdapterUpload = new UploadAdapter(this, mInflater);
			
		setListAdapter(mAdapterVideos);	
		adapters[VIEW_VIDEOS] = mAdapterVideos;
		adapters[VIEW_UPLOAD] = mAdapterUpload;
	}
	
	/**
	 * Non-null exactly while a receiver is registered: it is set on a refresh click and cleared in
	 * release.
	 */
	ScanSdFilesReceiver mScanSdFilesReceiver;
	private class ScanSdFilesReceiver extends BroadcastReceiver{
		CustomToast mToast;
		/**
		 * On scanner start it shows a single reused toast. On scanner finish it cancels the toast
		 * and reloads the video list.
		 */
		public synchronized void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				if(mToast == null) mToast = CustomToast.createToast(ModelVideoAct.this, R.string.txt_refreshing);
				mToast.show();
			}else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if(mToast != null){
					mToast.cancel();
					mToast = null;
				}
				new LoadVideoAsync(ModelVideoAct.this, mAdapterVideos).execute();
			}
		}
		
		public synchronized void release(){
			if(mToast != null){
				mToast.cancel();
				mToast = null;
			}
			ModelVideoAct.this.unregisterReceiver(this);
			mScanSdFilesReceiver = null;
		}
	}
	
	/**
	 * Fills the adapter's own list with a copy of the current transfers. Any transfer whose file
	 * is empty or missing, or whose video cannot be found, is cancelled, and then the whole pass
	 * starts over. The result is stored only after a pass that cancels nothing, which also
	 * guarantees that every stored item has mLocalVideo set.
	 */
	private void updateUploadAdapter(){
		List<PublishObject> ls = mAdapterUpload.getListItems();
		TransferService service = TransferService.getService();
		service.getTransfersClone(ls);
		boolean needLoaderLoop = false;
		for(PublishObject po : ls){
			if(po.mLen == 0){
				File f = new File(po.mStorePath);
				// An mLen of 0 means the length is not yet known. It is read from the file and
				// narrowed to int; if the file is missing, mLen stays 0.
				if(f.exists()) po.mLen = (int)f.length();
				if(po.mLen == 0) {
					service.cancelTransfer(po.ID);
					needLoaderLoop = true;
				}
			}
			if(po.mLocalVideo == null){
				po.mLocalVideo = this.findVideoByTransferId(po.ID);
				if(po.mLocalVideo == null) {
					needLoaderLoop = true;
					service.cancelTransfer(po.ID);
				}
			}
		}
		if(needLoaderLoop){
			updateUploadAdapter();
		}else
			mAdapterUpload.setListItems(ls);
	}
	
	/**
	 * Searches the loaded videos first and falls back to ModelVideoDB. Callers check the result
	 * for null.
	 */
	private ModelVideo findVideoByTransferId(int transferId){
		for(ModelVideo v : mAdapterVideos.getListItems())
			if(v.transferId == transferId) return v;
		return new ModelVideoDB().getVideo(transferId);
	}
	
	private void clickPublish(final ModelVideo localVideo){
		// A video that is already published asks for confirmation before being published again.
		if(localVideo.releaseStatus == ModelVideo.RELEASE_STATUS_ED){
			new AlertDialog.Builder(ModelVideoAct.this)  
			.setIcon(android.R.drawable.ic_dialog_alert)  
			.setTitle("发布提示:")  
			.setMessage("当前视频已经发布完毕，是否重新发布?")  
			.setPositiveButton("确定",  
								new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int which) {
										publish(localVideo); 
									}  
			})  
			.setNegativeButton("取消",  
								null).show();
		}else{
			// A video whose ID is -1 is first inserted into ModelVideoDB, after any rows with the
			// same mediaId are deleted.
			if(localVideo.ID == -1) {
				ModelVideoDB db = new ModelVideoDB();
				db.deleteMedia(localVideo.mediaId);
				db.insert(localVideo);
			}
			publish(localVideo);
		}
	}
	
	private void publish(ModelVideo video){
		Letter letter = (Letter)CacheService.get("LetterCamera", true);
		//发布微博
		if(letter == null){
			CacheService.set("LocalVideo", video);
			CacheService.set("PrevAdapter", this.mAdapterVideos);
			startActivity(new Intent(this, CameraEffectAct.class));
		}else{
			video.name = "发给["+letter.nickName+"]的私频";
			video.des = "私频发送";
			video.visibility = VBlog.VISIBILITY_LETTER;
			// A private send is restricted to the letter's uid, stored as a string. It is
			// published directly and the screen is closed.
			video.restrictUsers = ""+letter.uid;
			PublishObject.publish(-1,video,this);
			Toast.makeText(this,"私频已经在发布中，请稍后查看！",Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
}
