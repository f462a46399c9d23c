/*
 * Records one upload task with its run state, file state, server post id and progress, and publish
 * links a ModelVideo to such a task. With transferId -1, publish creates a new task through
 * TransferService and stores the returned id on the video. Otherwise it reloads the existing task
 * from PublishDB and, if that task has finished uploading, asks PublishService to publish the
 * post. Each path saves the video through ModelVideoDB, and on any failure the in-memory
 * releaseStatus ends as RELEASE_STATUS_ERR.
 */
package com.bravatro.weibo.model;

import android.content.Context;

import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.PublishDB;

import java.util.List;

/**
 * 简单的运输任务 <p>
 * 运行类型 - 包括等待运行/运行/暂停/运行结束/运行错误<p>
 * 存在状态 - 文件存在/录制中/录制完成<p>
 * 发布状态 - 未发布/发布中/已发布/发布失败
 */
public class PublishObject {
	public static final int RUN_TYPE_ERR = 4;// 任务运行出错
	public static final int RUN_TYPE_OK = 3;
	public static final int RUN_TYP_PAUSE = 2;
	public static final int RUN_TYP_RUNING = 1;
	public static final int RUN_TYP_WAIT = 0;

	public static final int FILE_TYPE_EXIST = 0;
	public static final int FILE_TYPE_RECORDING = 1;
	public static final int FILE_TYPE_RECORDED = 2;	
	
	public int ID; //数据库主键
	public int mFileType;
	public long mNextRunAt;
	public int mRunningType;
	
	public String mStorePath;
	public ModelVideo mLocalVideo;
	
	public String mPostId;// 服务器分配的post id	
	
	public String mPostUrl;// 文件到服务器分配的post url
	public int 	mLen;
	public int mIndex;

	
	public static boolean publish(int transferId, ModelVideo video,Context context) {
		boolean ret = false;
		// A mediaId of -1 means it has not been looked up yet, so it is resolved from storePath
		// before any database update saves it.
		if(video.mediaId == -1){
			//get video mediaId by path
			video.mediaId = AppHelper.getMediaID(context, video.storePath);
		}		
		 
		 
		 if(transferId == -1)// 一条新建task跳转过来
		{
			PublishObject task = new PublishObject();
			task.mFileType = FILE_TYPE_EXIST;
			task.mStorePath = video.storePath;
			// The video is marked RELEASE_STATUS_ING before the update, so the saved row records
			// the upload as in progress.
			video.releaseStatus = ModelVideo.RELEASE_STATUS_ING;
			
			int id = TransferService.getService().addTransfer(task);
			// An id of -1 from addTransfer leaves ret false. No update is made, and the video ends
			// with RELEASE_STATUS_ERR only in memory.
			if(id != -1){
				video.transferId = id;
				ret = new ModelVideoDB().update(video);
				if(!ret){
					Logger.e("update localVideo for transfer fail,id="+ video.ID);
				}
			}
		}else {
			video.releaseStatus = ModelVideo.RELEASE_STATUS_ING;
			video.transferId = transferId;
			PublishDB db = new PublishDB();
			List<PublishObject> list = db.getPublish(transferId);
			ModelVideoDB modelVideoModel = new ModelVideoDB();
			ret = modelVideoModel.update(video);
			// The lookup must return exactly one task and the update must succeed; any other
			// outcome fails the call.
			if (list == null || list.size() != 1 || !ret) {
				Logger.e("can't find the uploadNow's transferid:"
						+ transferId);
				ret = false;
				
			}else
			{
				ret = true;
				PublishObject task = list.get(0);
				// A task that has not reached RUN_TYPE_OK still returns true, leaving the video
				// saved as RELEASE_STATUS_ING.
				if (task.mRunningType == RUN_TYPE_OK)
				{
					// 视频已经上传完成，去发布吧
					PublishService pService = new PublishService();
					ret = pService.publish(task.mPostId,video);
					if (ret) {		//发布成功,更新发布状态			
						video.releaseStatus = ModelVideo.RELEASE_STATUS_ED;
						ret = modelVideoModel.update(video);
						
					}else { // 发布失败
						video.releaseStatus = ModelVideo.RELEASE_STATUS_ERR;
						modelVideoModel .update(video);
					}
				}
			}
		}
		// This final assignment is not saved, so the database keeps whatever the last successful
		// update wrote.
		if(!ret)
			video.releaseStatus = ModelVideo.RELEASE_STATUS_ERR;
		return ret;
	}
}
