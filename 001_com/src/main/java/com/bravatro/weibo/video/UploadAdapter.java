/*
 * Binds the upload queue's PublishObject items to rows showing progress, status text, visibility
 * and a thumbnail. Each row's thumbnail, pause button and cancel button carry their item as a tag.
 * The shared onClick uses that tag to play the file or to pause, resume or cancel the transfer
 * through TransferService.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class UploadAdapter extends ListBaseAdapter<PublishObject> implements View.OnClickListener{

	Activity mActivity;
	LoaderService mLoaderService = LoaderService.getService();
	LayoutInflater mInflater;
	
	public UploadAdapter(Activity act, LayoutInflater inflater){
		mActivity = act;
		mInflater = inflater;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderUpload holder;
		// Recycled rows reuse their holder, so findViewById and listener setup happen only once
		// per inflated view.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.upload_item, null);
			holder = new ViewHolderUpload();
			holder.videoProfile = (ImageView)convertView.findViewById(R.id.video_profile);
			holder.videoProfile.setOnClickListener(this);
			holder.progressDes = (TextView)convertView.findViewById(R.id.progress_des);
			holder.visibilityDes = (TextView)convertView.findViewById(R.id.visibility_des);
			holder.buttonPause = (Button)convertView.findViewById(R.id.button_pause);
			holder.buttonPause.setOnClickListener(this);
			holder.buttonCancel = (Button)convertView.findViewById(R.id.button_cancel);
			holder.buttonCancel.setOnClickListener(this);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
			convertView.setTag(holder);
		}else
			holder = (ViewHolderUpload)convertView.getTag();

		PublishObject po = this.getItem(position);
		int percent;
		// Progress is measured in tenths of a percent: mIndex 250 of mLen 1000 gives 250, shown as
		// 25%. Multiplying as a long keeps large files from overflowing, and an mLen of 0 gives 0.
		if(po.mLen > 0)
			percent = (int)(po.mIndex*1000L/po.mLen);
		else
			percent = 0;
		holder.progressBar.setProgress(percent);
		// running type: 0 waiting, 1 running, 2 paused, 4 error
		if(po.mRunningType == PublishObject.RUN_TYP_RUNING){
			// While running, a value under 10 is raised to 10 (1%) once mPostId is set, and 1000
			// or more is capped at 990, so the display reads 99%.
			if(percent < 10){
				//文件还没上传
				if(po.mPostId != null) percent = 10;
			}else if(percent >= 1000)
				percent = 990;//显示100%就错了
			holder.progressDes.setText("上传进度:"+(percent/10)+"%");
			holder.progressBar.setProgress(percent);
		}else if(po.mRunningType == PublishObject.RUN_TYP_WAIT) {
			// A non-zero network state shows the waiting-for-network text instead of the
			// waiting-for-schedule text.
			if(NetManager.checkNetState() != 0){
				holder.progressDes.setText("等待网络就绪...");
			}else
				holder.progressDes.setText("等待上传调度");
		}else if(po.mRunningType == PublishObject.RUN_TYP_PAUSE) {
			holder.progressDes.setText("暂停");
		}else if(po.mRunningType == PublishObject.RUN_TYPE_ERR){
			holder.progressDes.setText(Html.fromHtml("<font color=red>上传出错</font>"));
		}
		
		// The button reads pause for running or waiting transfers and continue for all others,
		// matching the action onClick takes.
		if(po.mRunningType == PublishObject.RUN_TYP_RUNING || po.mRunningType == PublishObject.RUN_TYP_WAIT)
			holder.buttonPause.setText("暂停");
		else
			holder.buttonPause.setText("继续");
		
		// mLocalVideo is dereferenced without a check; updateUploadAdapter only stores lists in
		// which every item has it set.
		holder.visibilityDes.setText(VBlog.getVisibilityDes(po.mLocalVideo.visibility));
		
		// Tags are reset on every bind because recycled views may still hold another row's item.
		holder.videoProfile.setTag(po);
		holder.buttonPause.setTag(po);
		holder.buttonCancel.setTag(po);
		mLoaderService.drawView(holder.videoProfile, po.mLocalVideo);
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()){
		case R.id.video_profile:
			PlayItemInfo _playItemInfo = new PlayItemInfo("", ((PublishObject)v.getTag()).mStorePath);
			mActivity.startActivity(new Intent(mActivity, PlayerFullAct.class).putExtras(_playItemInfo.getBundle()));
			break;
		case R.id.button_pause:
			PublishObject pub = (PublishObject)v.getTag();
			// Running or waiting transfers are paused and any other state is resumed; the redraw
			// afterwards updates the label.
			if(pub.mRunningType == PublishObject.RUN_TYP_RUNING || pub.mRunningType == PublishObject.RUN_TYP_WAIT)
				TransferService.getService().pauseTransfer(pub.ID);
			else
				TransferService.getService().continueTransfer(pub.ID);
			notifyDataSetChanged();
			break;
		case R.id.button_cancel:
			final PublishObject p = (PublishObject)v.getTag();
			new AlertDialog.Builder(mActivity)  
			.setIcon(android.R.drawable.ic_dialog_alert)  
			.setTitle("提示:")  
			.setMessage("确认取消当前视频发布?")  
			.setPositiveButton("确定",  
								new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int whichButton) {
										//点击"确认"后的操作 
										TransferService.getService().cancelTransfer(p.ID);
										removeItem(p);
										notifyDataSetChanged();
									}  
			})  
			.setNegativeButton("取消",  
								null).show();
			break;
		default:
		}
	}
	
	private class ViewHolderUpload{
		ImageView videoProfile;//image view needs support tag
		TextView progressDes,visibilityDes;
		Button buttonPause;
		Button buttonCancel;
		ProgressBar progressBar;
	}
}
