/*
 * Describes a local video file and its publishing state. releaseStatus takes the RELEASE_STATUS_*
 * codes. transferId links the video to an upload task and stays -1 until one is created, and
 * mediaId stays -1 until it is looked up. getModel builds an instance from a file path, and
 * PublishObject.publish moves releaseStatus through ING to ED or ERR.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.Helper;

import java.io.File;

public class ModelVideo {
	
	public static final int LBS_TYPE_GPS = 0;
	public static final int LBS_TYPE_IP = 1;	
	public static final int LBS_TYPE_TXT = 2;	
	public static final int RELEASE_STATUS_ERR = 3;	
	public static final int RELEASE_STATUS_ED = 2;
	public static final int RELEASE_STATUS_ING = 1;	
	public static final int RELEASE_STATUS_NOT = 0;	
	public static final int RELEASE_STATUS_UNKNOW = -1;//正在录制，未生成视频或相关属性
	
	public int ID;// 对应video表

	
	public String name;//初始是本地文件名，到达发布阶段，使用对应视频名称
	public int length;// 视频文件大小
	public int duration;// 播放长度
	public String des;//视频描写,留空
	public String storePath;//视频和视频图片路径
	public String thumbPath;
	
	public long timeAt;//视频创建时间
		
	public int releaseStatus;//为ing时需要检测transfer中此video对应的是否处理对应undo
	
	public String lbsInfo;//GPS\IP保存为"0.0"样式,txt当作地址直接保存
	
	public String syncAccs;

	public int transferId = -1;
	public int mediaId = -1;
	
	public String restrictUsers;//对用户可见性 暂时不实现
	public String shareTels;//想要分享到的用户 暂时不实现
	
	public int visibility;//0本地视频,1别人好友分享,2公开
	
	
	public boolean isPrivate()
	{
		// A video counts as private when its path contains SkinDef.APP_NAME; a null path counts as
		// not private.
		return storePath != null && storePath.indexOf(SkinDef.APP_NAME) != -1;
	}

	public static ModelVideo getModel(String path){
		ModelVideo videoModel = new ModelVideo();
		videoModel.storePath = path;
		
		File file = new File(videoModel.storePath);
		videoModel.name = Helper.getUrlTitle(file.getName(),false);
		// File.length and lastModified return 0 for a missing file, and the cast to int wraps
		// sizes above Integer.MAX_VALUE.
		videoModel.length = (int)file.length();
		videoModel.timeAt = file.lastModified();//取文件修改时间
		
		return videoModel;
	}
}
