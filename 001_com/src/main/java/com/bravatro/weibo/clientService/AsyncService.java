package com.bravatro.weibo.clientService;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs queued refresh jobs one at a time on a low-priority background thread.
 */
public class AsyncService {
	static AsyncService _service;
	List<Integer> ls = new LinkedList<Integer>();
	Thread thread;
	
	public static final int SERVIC_TOPICS = 1;
	public static final int SERVIC_ATOBJECTS = 2;
	
	private AsyncService(){}
	
	public static synchronized AsyncService getService(){
		if(_service==null){
			_service = new AsyncService();
		}
		return _service;
	}
	
	private class MyThread extends Thread{
		@Override
		public void run() {
			while(true){
				int k = getNext();
				if(k==-1) return;
				
				// Codes other than SERVIC_TOPICS and SERVIC_ATOBJECTS are consumed and ignored.
				switch(k){
				case SERVIC_TOPICS:
					VBlogService vser = new  VBlogService();
					vser.loadTopics(true);
					break;
				case SERVIC_ATOBJECTS:
					UserService ser = new UserService();
					ser.loadATObject(true,true);
					break;
				}
			}
		}
	}
	
	public synchronized void put(int service){
		ls.add(service);
		if(!Helper.isActive(thread)){
			thread = new MyThread();
			thread.setPriority(1);
			thread.start();
		}
	}
	
	private synchronized int getNext(){
		if(ls.size()==0){
			// An empty queue also drops the singleton, so the next getService builds a new
			// instance with its own queue and thread.
			_service = null;
			thread = null;
			return -1;
		}
		return ls.remove(0);
	}
}
