package com.bravatro.weibo.clientService;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.AppService;

import java.util.LinkedList;
import java.util.List;

/**
 * Queues log entries and sends them in order on one low-priority thread started on demand.
 */
public class AsyncRLogger {
	private static AsyncRLogger logger;
	Thread thread;
	List<String[]> ls = new LinkedList<String[]>();
	public static final int ACT_RECORD=1;
	public static final int ACT_VIDEO_CUT=2;
	public static final int ACT_SMS_SHARE=3;
	public static final int ACT_INVITE_FRIEND=4;
	public static final int ACT_RECORD_ERR=5;
	
	private AsyncRLogger(){}
	
	private class MyThread extends Thread{
		@Override
		public void run() {
			AppService service=new AppService();
			while(true){
				String[] p = getNext();
				// The thread ends when the queue is empty; the next put starts a new one.
				if(p==null) return;
				service.putLog(Integer.parseInt(p[0]),p[1]);
			}
		}
	}
	
	public static AsyncRLogger getLogger(){
		if(logger==null){
			logger = new AsyncRLogger();
		}
		return logger;
	}
	
	public synchronized void put(int act, String des){
		// act is stored as text and parsed back by the worker thread.
		ls.add(new String[]{act+"",des});
		if(thread==null || !Helper.isActive(thread)){
			thread = new MyThread();
			thread.setPriority(1);
			thread.start();
		}
	}
	
	private synchronized String[] getNext(){
		if(ls.size()==0) thread=null;
		return ls.size()==0?null:ls.remove(0);
	}
}
