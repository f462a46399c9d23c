/*
 * Wraps a native clipping routine from the fun_3gpclip library, loaded in the constructor. If
 * loading fails, the error is logged and mediaClip returns false without calling native code.
 */
package com.bravatro.weibo.common;

public class MediaHelper {
	private boolean _InitialLibOk=false;
	public  MediaHelper(){
        if (!_InitialLibOk) {
            try {
                System.loadLibrary("fun_3gpclip");
                _InitialLibOk = true;
            }catch(Throwable exception){
				Logger.e("load fun_3gpclip err"+exception.getMessage());
				exception.printStackTrace();
			}
		}
	}
	
	private native boolean videoClip(String input_file, String output_file,int start_time, int end_time);
	
	public boolean mediaClip(String input_file,String output_file,int start_time,int end_time){
		if(!_InitialLibOk) return false;
		return videoClip(input_file,output_file,start_time,end_time);
	}
}
