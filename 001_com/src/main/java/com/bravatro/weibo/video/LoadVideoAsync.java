/*
 * Loads, on a background task, the list of videos for VideoAdapter. It queries Android MediaStore
 * for videos, newest modified first, and merges each row with the records saved in ModelVideoDB,
 * matched by file path. Matched records with a positive release status keep their database id and
 * publish details. Records with a status of zero or less are deleted. Database records that
 * MediaStore did not return are shown at the front if their file still has data and are sent to
 * the media scanner. Otherwise the record and the file are deleted. The result goes into mListData
 * for the inherited onPostExecute.
 */
package com.bravatro.weibo.video;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.PublishDB;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LoadVideoAsync extends LoaderAsyncTask {
	Context mContext;
	List<String> mListScaning;
	VideoAdapter mAdapter;
	
	public LoadVideoAsync(Context context,VideoAdapter videoAdapter){
		super(context);
		mAdapter = videoAdapter;
		mContext = context;
		// mListAdapter and mListData are fields inherited from LoaderAsyncTask.
		mListAdapter = mAdapter;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mListData = getVideos();
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		// The empty-list message is set before the superclass handles the result.
		if (Helper.isNullList(mListData)) mToastStr = "您当前还没有视频，赶快拍摄吧！";
		super.onPostExecute(result);
	}
	
	//////////////////////////////////////////////////////////////////////
	private List<ModelVideo> getVideos() {

		//must make a sync accord the android media content db 
		String[] mediaColumns = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};

		//get new video from media content db.
		Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                mediaColumns, null, null, "date_modified desc");

		List<ModelVideo> listVideo = new LinkedList<ModelVideo>();
        // With no cursor, an empty list is returned and the database is left untouched.
        if (cursor == null) return listVideo;
        
        ModelVideoDB dbVideo = new ModelVideoDB();
        PublishDB dbPublish = new PublishDB();
        Map<String, ModelVideo> mapVideo = dbVideo.getVideos();
        while (cursor.moveToNext()) {          
            ModelVideo video = new ModelVideo();
            // The id stays -1 unless a kept database record matches this path. The cursor indexes
            // follow the order of mediaColumns.
            video.ID = -1;
            video.mediaId = cursor.getInt(0);
            video.name = cursor.getString(1);
            video.storePath = cursor.getString(2);
            video.duration = cursor.getInt(3);
            video.length = cursor.getInt(4);
            video.releaseStatus = ModelVideo.RELEASE_STATUS_UNKNOW;
            
            // Rows with no path, a duration of zero or less, or a size of zero or less are
            // skipped, as are paths whose file is gone.
            if (video.duration <=0 || video.length <= 0 || video.storePath == null) continue;

            File file = new File(video.storePath);
            if (!file.exists()) continue;
             
            video.timeAt = file.lastModified();
            
            //the new generate video is not sync into video table.
            if (mapVideo != null && mapVideo.size()>0) {               
            	// Removing the match leaves in mapVideo, after the loop, only the records that
            	// MediaStore did not return.
            	ModelVideo videoDB = mapVideo.remove(video.storePath);
                if (videoDB != null) {
                	//遗留的未正常发布的，清空
                	if (videoDB.releaseStatus <= 0) {
                		// The row is then listed with its MediaStore values and id -1.
                		DatabaseHelper.getInstance().delete("Video_Table", videoDB.ID);
                	}
                	else {
                		video.ID = videoDB.ID;
                        video.transferId = videoDB.transferId;
                        video.releaseStatus = videoDB.releaseStatus;
                        video.name = videoDB.name;
                        video.des = videoDB.des; 
                        video.visibility = videoDB.visibility;
                	}
                }
            } 
            
            // A video marked as publishing whose publish record is missing or in the error state
            // is marked as failed and saved.
            if (video.releaseStatus == ModelVideo.RELEASE_STATUS_ING) {
            	PublishObject co = dbPublish.getPublishByid(video.transferId);
            	if (co == null || co.mRunningType == PublishObject.RUN_TYPE_ERR) {
            		//文件丢失，上传异常同等对待。
            		video.releaseStatus = ModelVideo.RELEASE_STATUS_ERR;
            		dbVideo.update(video);
            	}
            }
            
            listVideo.add(video);
        }

        //close cursor
        cursor.close();
        
        //清空所有库已经不存在的视频文件
        if (mapVideo != null && mapVideo.size() > 0) {
        	List<String> listPath = new LinkedList<String>();
        	for (ModelVideo video : mapVideo.values()) {
        		if (video.storePath != null) {
        			File file = new File(video.storePath);
        			// File.length returns 0 for a missing file, so missing and empty files both go
        			// to deletion.
        			if (file.length() > 0) {
        				//提前到最前面显示
        				video.timeAt = file.lastModified();
        				// Each leftover is inserted at index 0, so the last one iterated ends up
        				// first.
        				listVideo.add(0, video);
            			listPath.add(video.storePath);
            			continue;
        			}
        		}
        		
        		DatabaseHelper.getInstance().delete("Video_Table", video.ID);        		
        		if (video.storePath != null) {
        			File file = new File(video.storePath);
        			file.delete();
        		}
        	}
        	
        	if (listPath.size() > 0) {
        		// After the scan, MediaStore can return these files on the next load.
        		MediaSannerClient.getClient().scan(listPath);
        	}
        }
        
        return listVideo;
	}

}
