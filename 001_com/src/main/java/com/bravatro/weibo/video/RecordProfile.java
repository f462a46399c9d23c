/*
 * Reads and caches the recording parameters of a camera's high-quality CamcorderProfile, looked up
 * by reflection. There is one cached profile for camera 0 and one shared by every positive camera
 * id. On API levels below 8, or if reflection fails, the fields keep their defaults, and
 * fileFormat keeps 999.
 */
package com.bravatro.weibo.video;

import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Method;

public class RecordProfile {

	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_HIGH = 1;
	public static final int QUALITY_CIF = 3;
	public static final int QUALITY_480P = 4;


	// Private variables of camera info
	private static RecordProfile _recordProfile;//对应第一个摄像头录制参数
	private static RecordProfile _recordProfile1;//对应第二个摄像头录制参数

	// 该录像配置基于底层信息，系统型号
	public int audioCodecH;

	public int videoFrameWidthH;
	public int videoFrameHeightH;
	public int videoCodecH;

	boolean ableQulity480;
	boolean ableQulityCif;
	
	/**
	 * A value of 999 remains when init is skipped or throws before fileFormat is read.
	 */
	public int fileFormat = 999;
	
	public int cameraid;

	/**
	 * Any positive id returns the profile built for the first positive id requested. Zero or a
	 * negative id returns camera 0's profile.
	 */
	public static RecordProfile getRecordProfile(int cameraid) {
		RecordProfile returnProfile = null;
		if(cameraid > 0){
			if (_recordProfile1 == null) {
				_recordProfile1 = new RecordProfile(cameraid);
			}
			returnProfile = _recordProfile1;
		}else{
			if (_recordProfile == null) {
				_recordProfile = new RecordProfile(0);
			}
			returnProfile = _recordProfile;
		}
		
		return returnProfile;
	}

	private RecordProfile(int cameraid) {
		this.cameraid = cameraid;
		if (MyEnvironment.API_LEVEL >= 8) {
			init();
		}
	}

	public String toString() {
		return "V" + videoCodecH + ":A" + audioCodecH + ":W"
				+ videoFrameWidthH + ":H" + videoFrameHeightH + "_";
	}

	/**
	 * Only QUALITY_480P and QUALITY_CIF are answered; any other quality returns false.
	 */
	public boolean hasProfile(int quality) {
		if (quality == QUALITY_480P) {
			return ableQulity480;
		}else if (quality == QUALITY_CIF) {
			return ableQulityCif;
		}
		return false;
	}
	
	private void init() {
		try {
			Class<?> CamcorderProfile = Class
					.forName("android.media.CamcorderProfile");
			Method get;
			Object camposh = null;
			// Camera 0 uses the one-argument get; other cameras use the overload that takes a
			// camera id.
			if(this.cameraid == 0){
				get = CamcorderProfile.getMethod("get", int.class);
				camposh = get.invoke(null, Integer.valueOf(QUALITY_HIGH));
			}else{
				get = CamcorderProfile.getMethod("get", int.class,int.class);
				camposh = get.invoke(null, cameraid,Integer.valueOf(QUALITY_HIGH));
			}
			
			videoCodecH = (Integer) CamcorderProfile.getField(
					"videoCodec").get(camposh);
			audioCodecH = (Integer) CamcorderProfile.getField(
					"audioCodec").get(camposh);
			videoFrameWidthH = (Integer) CamcorderProfile.getField(
					"videoFrameWidth").get(camposh);
			videoFrameHeightH = (Integer) CamcorderProfile.getField(
					"videoFrameHeight").get(camposh);
			fileFormat = (Integer) CamcorderProfile.getField(
					"fileFormat").get(camposh);
			// The 480p and CIF flags are filled only on API 11 and above; below that they stay
			// false.
			if (MyEnvironment.API_LEVEL >= 11) {
				get = CamcorderProfile.getMethod("hasProfile",
						int.class, int.class);
				// Test 480p
				ableQulity480 = (Boolean) get.invoke(
						null, cameraid,QUALITY_480P);
				ableQulityCif = (Boolean) get.invoke(
						null, cameraid,QUALITY_CIF);
			}
		} catch (Exception ex) {
			// Fields read before the exception keep their values; the rest keep their defaults.
			ex.printStackTrace();
		}

	}

}
