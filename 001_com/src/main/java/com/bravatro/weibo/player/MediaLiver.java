/*
 * Loads the native library "fun_httplive" and starts it with a URL, a temporary path and the fixed
 * local port 10030.
 */
package com.bravatro.weibo.player;

import com.bravatro.weibo.common.Logger;

public class MediaLiver {
	public final static int RtspServerPort = 10030;
	public final static String RtspServerUrl = "rtsp://127.0.0.1:" + RtspServerPort + "/melrato.sdp/";
	/**
	 * Static, so every new instance retries the load until one load succeeds; until then,
	 * mediaStart returns false.
	 */
	private static boolean _InitialLibOk = false;

	public MediaLiver() {
		if (_InitialLibOk == false) {
			try {
				System.loadLibrary("fun_httplive");
				_InitialLibOk = true;
			} catch (Throwable ex) {
				Logger.e("load fun_httplive err" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public boolean mediaStart(String url, String pathTmp) {
		if (_InitialLibOk == false)
			return false;
		return start(url, pathTmp, RtspServerPort);
	}

	public native void close();

	private native boolean start(String url, String pathTmp, int rtspPort);
}
