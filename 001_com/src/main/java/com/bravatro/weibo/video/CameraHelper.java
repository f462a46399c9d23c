/*
 * Chooses the recording size, encoders, bit rate and orientation for camera capture and applies
 * them to a Camera and MediaRecorder, calling newer platform APIs through reflection only when the
 * API level allows. resetParamIndex must run first: it sets mVideoStand from the encode-type
 * profile, then fills mVideoSize and the FIT row of RecordEncoders, and returns which encoder row
 * to use. setCamParameter later narrows mVideoSize to a size the device reports.
 * setCameraDisplayOrientation stores the camera's mounting angle in mCameraOrientation, which
 * setRecorderOrientationHint reads for non-zero camera ids.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Display;
import android.view.Surface;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 摄像机摄像和调用的帮助类
 * 
 */
public class CameraHelper {
	
	/**
	 * Row indexes into RecordEncoders; resetParamIndex returns one of these two.
	 */
	public static final int CAMERA_ENCODE_FIT = 0;
	public static final int CAMERA_ENCODE_DEFAULT = 1;
	/**
	 * Values kept in mVideoStand: the 352 standard selects 352x288 or 720x480, the 320 standard
	 * selects 320x240 or 640x480.
	 */
	public static final int VIDEO_STAND_352 = 0;
	public static final int VIDEO_STAND_320 = 1;
	public static final int VIDEO_FRAME_RATE = 15;
	static final int VIDEO_BIT_HD = 768000;	
	static final int AUDIO_ENCODE_AAC  = 3;	
	/**
	 * Effects, EffectDrawables and EffectName are parallel by index, so one themeID picks the same
	 * filter in all three; Effects holds the strings passed to Camera.Parameters.setColorEffect.
	 */
	public String[] Effects = {"none", "mono","blackboard", "whiteboard", "aqua", "sepia", "solarize", "negative", "posterize"} ;
	public int[] EffectDrawables = {R.drawable.filter_none,R.drawable.filter_mono,R.drawable.filter_black_board,R.drawable.filter_white_board
			,R.drawable.filter_aqua,R.drawable.filter_sepia,R.drawable.filter_solarize,R.drawable.filter_negative,R.drawable.filter_posterize
			};
	public String[] EffectName = {"原片","黑白","黑板","白板","水绿","怀旧","曝光","底片","油墨"};
	//videoEncodeType, audioEncodeType
	int[][] RecordEncoders = {{MediaRecorder.VideoEncoder.H264, MediaRecorder.AudioEncoder.AAC},
                              {MediaRecorder.VideoEncoder.DEFAULT,MediaRecorder.AudioEncoder.DEFAULT}}; 
	/**
	 * Sensor mounting angle in degrees, set only by setCameraDisplayOrientation for a non-zero
	 * camera id; it stays 0 until then.
	 */
	int mCameraOrientation;	
	int mVideoStand = 0;
	/**
	 * Width and height used for preview; resetRecordInfo and setCamParameter overwrite this array
	 * in place.
	 */
	int[] mVideoSize = {352, 288};
	
	/**
	 * Returns CAMERA_ENCODE_FIT, or CAMERA_ENCODE_DEFAULT when the screen is narrower than 480
	 * pixels, as the RecordEncoders row to record with; getVideoW and getVideoH only reflect the
	 * chosen size after this runs.
	 */
	public int resetParamIndex(boolean isHighBit,int videoEncodeType){
		initVideoStand(videoEncodeType);
		int defaultIndex = CameraHelper.CAMERA_ENCODE_FIT;
		if( MyEnvironment.ScreenW <480 )
			defaultIndex = CAMERA_ENCODE_DEFAULT;
		resetRecordInfo(isHighBit, mVideoSize,videoEncodeType);
		return defaultIndex;
	}
	
	
	/**
	 * The table is ordered by non-decreasing width, so the scan stops as soon as a width exceeds
	 * the profile's. Example: a 640x480 profile passes 640x360 and matches the third row, setting
	 * the 320 standard; a 352x288 profile stops at width 640 with no match, leaving mVideoStand
	 * unchanged.
	 */
	private void initVideoStand(int videoEncodeType){
		int[][] FourTo3 = {{320,240},{640, 360},{640, 480}, {800,600},{1024,768},{1280, 960},{1400,1050},{1600,1200},{1920,1080}, {2048,1536}, {3200,2400}};
		RecordProfile profile = RecordProfile.getRecordProfile(videoEncodeType);
		int count = FourTo3.length;
		for(int i=0; i<count; i++){
			if(FourTo3[i][0] == profile.videoFrameWidthH && FourTo3[i][1] == (profile.videoFrameHeightH)){
				mVideoStand = VIDEO_STAND_320; 
				return;
			}
			else if( profile.videoFrameWidthH < FourTo3[i][0])
				return;
		}
	}
	
	/**初始化录制相关模块的参数*/
	private void resetRecordInfo(boolean isHighBit, int[] mVideoSize,int videoEncodeType){
		// The FIT row is replaced only when the profile names a codec value above 1; otherwise it
		// keeps H264 and AAC.
		RecordProfile profile = RecordProfile.getRecordProfile(videoEncodeType);
		if(profile.videoCodecH > 1 || profile.audioCodecH > 1 ){
			RecordEncoders[CAMERA_ENCODE_FIT][0] = profile.videoCodecH;
			RecordEncoders[CAMERA_ENCODE_FIT][1] = profile.audioCodecH;			
		}
		// The parameter shadows the field, but resetParamIndex passes the field itself, so these
		// writes change the helper's stored size.
		if(!isHighBit || MyEnvironment.ScreenW <480 ){//分辨率太低使用想要标准分辨率
			if( mVideoStand == VIDEO_STAND_320 ){
				mVideoSize[0] = 320;			
				mVideoSize[1] = 240;
			}else{
				mVideoSize[0] = 352;			
				mVideoSize[1] = 288;
			}
		}
		else{//使用高分辨率
			if(mVideoStand == CameraHelper.VIDEO_STAND_320){
				 mVideoSize[0] = 640;
				 mVideoSize[1] = 480;
			}
			else
			{
				 mVideoSize[0] = 720;
				 mVideoSize[1] = 480;
			}
		}
	}
	
	public int getVideoW(){
		return mVideoSize[0];
	}
	
	public int getVideoH(){
		return mVideoSize[1];
	}
	
	/** 设置相机的分辨率 */
	public void setCamParameter(Camera mCamera,int themeID){
		// A null camera is ignored. All settings reach the camera in the single setParameters call
		// at the end, so if setting the preview size or effect throws (for example a themeID
		// outside the nine Effects entries), none of them are applied.
		if(mCamera != null){
			Camera.Parameters p = mCamera.getParameters();		
			if (MyEnvironment.API_LEVEL >=11){
				try {//android3.x支持通过反射获得videosize，在这种情况下要求作此设置
					// If the device lists 320x240 while the chosen width is 352, or 640x480 while
					// it is 720, the size switches to that listed one; on reflection failure the
					// current size is kept.
					Method getVideoSizes = Camera.Parameters.class.getMethod("getSupportedVideoSizes");
					List<Camera.Size> videosizes = (List<Camera.Size>) getVideoSizes.invoke(p);
					if( videosizes != null ){
						for( Camera.Size size : videosizes ){
							if( size.width == 320 && size.height == 240 && mVideoSize[0] == 352 ){ 
								mVideoSize[0]=320;	mVideoSize[1]=240;
								break;
							}else if( size.width == 640 && size.height == 480 && mVideoSize[0] == 720 ){ 
								mVideoSize[0]=640;	mVideoSize[1]=480;
								break;
							}
						}
					}
				}catch (Exception e) {e.printStackTrace();Logger.e(e);}
			}
			
			try{
				p.setPreviewSize(mVideoSize[0], mVideoSize[1]);
				p.setColorEffect(this.Effects[themeID]);		
				mCamera.setParameters(p);
			
			}catch(Exception e){
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}
	}
	
	/** 设置MediaRecorder 扩展参数
	 * @param isHighBit 是否使用高码率 */
	public void setRecorderExtParam(MediaRecorder MR,boolean isHighBit){
		// Bit rate is 768000 when high, otherwise half that, 384000; below API 8 the recorder
		// keeps its own default.
		if (MyEnvironment.API_LEVEL >= 8)// 2.2 后可用
		{
			try{
				//setVideoEncodingBitRate(int bitRate)
				Method setBitRate = MediaRecorder.class.getMethod("setVideoEncodingBitRate", int.class);
				int bitRate = isHighBit ? VIDEO_BIT_HD:(VIDEO_BIT_HD/2);					
				setBitRate.invoke(MR, bitRate);
			}catch (Exception e) {e.printStackTrace();Logger.e(e);}
		}
	}
	
	/** 设置录像输出方向 */
	public void setRecorderOrientationHint(MediaRecorder recorder, int orientation, int cameraID ){
		// Camera 0 gets a fixed hint of 0, 90 or 180 by screen orientation; other cameras derive
		// it from mCameraOrientation, so setCameraDisplayOrientation must already have run for
		// that id. Example: an angle of 270 gives 270 in portrait, (270+90)%360=0 in landscape and
		// 180 in reverse landscape; other orientations leave 0.
		if (MyEnvironment.API_LEVEL >= 9) {
		    int rotation = 0;
		    switch( orientation ){
		    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:				
				if(cameraID == 0) rotation = 0;
				else rotation = (mCameraOrientation + 90)%360;
				break;
		    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:			
				if(cameraID == 0) rotation = 90;
				else rotation = mCameraOrientation;
				break;
		    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:				
				if(cameraID == 0) rotation = 180;
				else rotation = (mCameraOrientation + 270)%360;
				break;
		    default:
				break;
		    }
		    
		  // A rotation of 0 skips the call, leaving the recorder at its default.
		  if(rotation != 0){ try{
			Method setOrientationHint = MediaRecorder.class.getMethod("setOrientationHint", int.class);
			setOrientationHint.invoke(recorder, rotation);
		  }catch (Exception e) {e.printStackTrace();Logger.e(e);}}
		}
	}
	
	/** 适配各种手机的不同方向 
	 * <p/>获得相机输出方向，调用camera的setDisplayOrientation	 */
	public void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera, Activity activity) {
		 // Camera 0 keeps its default display orientation and does not update mCameraOrientation.
		 if (MyEnvironment.API_LEVEL >= 9) {
			 if(cameraId == 0)
				 return;
			 try{
				Class<?> cameraInfo = Class.forName("android.hardware.Camera$CameraInfo");
				Object mCameraInfo = cameraInfo.newInstance();
				Method getCameraInfo = android.hardware.Camera.class.getMethod("getCameraInfo", int.class, cameraInfo);
				getCameraInfo.invoke(null, cameraId, mCameraInfo);
				
				Field orientationField = cameraInfo.getField("orientation");				
			        int degrees = 0;				    
			        
			        mCameraOrientation = orientationField.getInt(mCameraInfo);
			        
			        Display display = activity.getWindowManager().getDefaultDisplay();
			        Method getRotation = Display.class.getMethod("getRotation");
					int rotation = (Integer) getRotation.invoke(display);
			        
			        switch (rotation) {//Display.getRotation()
			            case Surface.ROTATION_0: degrees = 0; break;
			            case Surface.ROTATION_90: degrees = 90; break;
			            case Surface.ROTATION_180: degrees = 180; break;
			            case Surface.ROTATION_270: degrees = 270; break;
			        }
			        // Adds display rotation to the mounting angle, then takes the complement.
			        // Example: angle 270 with ROTATION_0 gives 270, then (360-270)%360=90; angle
			        // 90 with ROTATION_270 gives 0, and the call is skipped.
			        rotation = (mCameraOrientation + degrees) % 360;//这一步得旋转角度有待验证 rotation
			        rotation = (360 - rotation) % 360;  // compensate the mirror
			        if(rotation != 0){
						Method setDisplayOrientation = Camera.class.getMethod("setDisplayOrientation", int.class);
						setDisplayOrientation.invoke(camera, rotation);
			        }
				}catch (Exception e) {e.printStackTrace();Logger.e(e);}
		   }
	}
	
	/** android 底层 method ,用于在调用java 级别的recorder 时,对相机加锁,否则会失败  */
	public void cameralock(Camera camera){
		// Failures are logged and swallowed, so the caller is not told whether the camera was
		// locked.
		Class<?> class_camera = camera.getClass();
		try{
			Method lock = class_camera.getMethod("lock");
			lock.invoke(camera);
		}catch(Exception e){Logger.e("cameralock fail:" + e.getMessage());e.printStackTrace();}
	}
	/**
	 * Counterpart of cameralock, with the same log-and-continue handling.
	 */
	public void cameraUnlock(Camera camera){
		Class<?> class_camera = camera.getClass();
		try{
			Method unlock = class_camera.getMethod("unlock");
			unlock.invoke(camera);
		}catch(Exception e){Logger.e("cameraUnlock fail:" + e.getMessage());e.printStackTrace();}
	}
	
	/** 获得支持摄像机个数 */
	public int getNumberOfCamers() {
		// Falls back to 1 below API 9 or when the reflective call fails.
		if (MyEnvironment.API_LEVEL >= 9) {
			try {//Camera.getNumberOfCameras()
				Method mgetNumberOfCameras = Camera.class.getMethod( "getNumberOfCameras");
				Integer cameraCount = (Integer) mgetNumberOfCameras.invoke(null);// 强转  
			   	return cameraCount.intValue();
			}catch (Exception e) {Logger.e(e);}
		} 	
		return 1;
	}
}//camera helper
