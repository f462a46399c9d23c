/*
 * Writes timestamped entries both to the Android log and to log.txt in the directory passed to
 * init, through a lazily created single instance. Each entry is built in a shared StringBuilder: a
 * timestamp from appendHead, then a level letter and the message, flushed at once. The instance
 * methods are synchronized because the builder, calendar and writer are shared. d logs only when
 * isDebug returns true, which it never does here, while w and e write only after init has opened
 * the file.
 */
package com.bravatro.weibo.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class Logger {

	/**
	 * Log Level: Debug
	 */
	public final static int DEBUG = 3;
	/**
	 * Log Level: Warning
	 */

	public final static int WARN = 2;
	/**
	 * Log Level: Error
	 */

	public final static int ERROR = 1;

	/**
	 * Log Level: Release
	 */

	public final static int RELEASE = 0;
	public static final String LOG_TXT="log.txt";
	private static final String TAG="Logger";		
	static Logger instance;
	FileWriter fileWriter=null;

	StringBuilder stringBuilder =new StringBuilder();
	Calendar calendar=Calendar.getInstance();
	private Logger(){}
	
	public static Logger getThis(){
		if(null==instance)
			instance=new Logger();
		return instance;
	}
	
	public void init(String dir){
		// Files over 2 MB (2097152 bytes) are deleted before opening, so the log starts over
		// instead of growing; smaller files are appended to.
		final long maxLen=2*1024*1024;
		File file=new File(dir,LOG_TXT);
		if(file.length()>maxLen)
			file.delete();
		try {
			fileWriter=new FileWriter(file,true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * @return true where debug will print
	 */
	public static boolean isDebug()
	{
		return false;
	}

	/**
	 * @return true where error will print
	 */
	public static boolean isErr()
	{
		return true;
	}

	public static void println(){
		instance._println();
	}
	public synchronized void _println(){
		try {
			if(fileWriter!=null) fileWriter.write("\r\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void d(String e){
		if(isDebug()){
			instance._d(e);
		}
	}
	
	public synchronized void _d(String e){
		// Messages over 5000 characters are replaced by a placeholder rather than cut.
		if(e.length()>5000)
			e="log content too much, omitted...";
		android.util.Log.d(TAG,e);
		appendHead();
		stringBuilder .append(" D  ").append(e);
		try {			
			fileWriter.write(stringBuilder .toString());
			fileWriter.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	
	public static void w(String e){
		if(instance.fileWriter!=null)
			instance._w(e);
	}
	public synchronized void _w(String e){
		android.util.Log.w(TAG,e);
		appendHead();
		stringBuilder .append(" W ").append(e);
		try {
			fileWriter.write(stringBuilder .toString());
			fileWriter.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	public static void e(String e){
		if(instance.fileWriter!=null)
			instance._e(e);
	}
	
	public static void e(Throwable e){
		if(instance.fileWriter!=null)
			instance._e(e);
	}
		
	public synchronized void _e(String e){
		android.util.Log.e(TAG, e);
		appendHead();
		stringBuilder .append(" E ").append(e);
		try {
			fileWriter.write(stringBuilder .toString());
			fileWriter.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	public synchronized void _e(Throwable e){
		e.printStackTrace();
		appendHead();
		stringBuilder .append(" E ").append("\r\n");
		try {
			fileWriter.write(stringBuilder .toString());
			// The stack trace goes straight to the file through a PrintWriter wrapping the same
			// writer, after the timestamp line.
			e.printStackTrace(new PrintWriter(fileWriter));
			fileWriter.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}


	public synchronized void close(){
		if(null!=fileWriter){
			try {
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	 private void appendHead()
	{
		 // Clearing first lets one builder serve every entry. The stamp is day of month and
		 // hour:minute:second:millisecond with no zero padding, so 9:05 prints as 9:5.
		 stringBuilder.setLength(0);
		 if(null!=calendar){
			 calendar.setTimeInMillis(System.currentTimeMillis());
				stringBuilder .append("\r\n")
				.append(calendar.get(Calendar.DATE)).append(" ")
				.append(calendar.get(Calendar.HOUR_OF_DAY))
				.append(":").append(calendar.get(Calendar.MINUTE))
				.append(":").append(calendar.get(Calendar.SECOND)).append(":")
				.append(calendar.get(Calendar.MILLISECOND));

		 }
	}
}
