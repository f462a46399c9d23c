/*
 * Exposes native filtering and audio routines from the library that the static block loads.
 */
package com.bravatro;

public class FilterExecutor {

	public native int start_filter(String srcPath, String dstPath);
	
	public native int progress();

	public native int apply_all_audio(String srcPath, String dstPath,
			int orgFullHeight, String[] effectList, int[] listIds,
			String orgWavePath, int waveColor, boolean bFadeIn);

	public native void cancel();
	
	// loads libfilter.so, which provides the native methods above
	static{
		// Only Exception is caught here, while a missing library raises UnsatisfiedLinkError,
		// which is an Error and passes through.
		try {
			System.loadLibrary("filter");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
