package com.bravatro.weibo.video;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;

import java.util.LinkedList;
import java.util.List;

/**
 * 用于通知系统去更新视频数据库内容
 */
public class MediaSannerClient implements  MediaScannerConnection.MediaScannerConnectionClient {
	MediaScannerConnection mediaScanConn = null;
	List<String> mListScaning;
	static MediaSannerClient _client;
	boolean mScaning;
	int count;
	
	private MediaSannerClient() {
		mListScaning = new LinkedList<String>();
	}
	
	//排队检测：扫描空闲30秒后释放
	private class CheckThread extends Thread {
		public void run() {
			do {
				// Each enqueue or dequeue resets mScanTime. If activity happens 10 s into a sleep,
				// the check 30 s in finds 20 s elapsed, so the thread sleeps again and releases at
				// 60 s.
				Helper.threadSleep(30000);
			}while ((System.currentTimeMillis() - mScanTime) <= 30000L);
			
			release();
		}
	}
	long mScanTime;
	CheckThread mCheckThread;
	
	public static MediaSannerClient getClient() {
		// After release clears _client, the next call builds a fresh instance with an empty queue.
		if (_client == null) {
			_client = new MediaSannerClient();
		}
		return _client;
	}
	
	public void scan(String file) {
		List<String> listFile = new  LinkedList<String>();
		listFile.add(file);
		scan(listFile);
	}
	
	public void scan(List<String> listFile) {		
		synchronized (this) {
			mListScaning.addAll(listFile);
			mScanTime = System.currentTimeMillis();
		}
		
		if (mediaScanConn == null) {
			mediaScanConn = new MediaScannerConnection(MyEnvironment.context, this);  
		}
		
		// When not yet connected, the queue is drained later in onMediaScannerConnected. While a
		// drain is running, that loop picks up the newly added paths.
		if (!mediaScanConn.isConnected()) {
			mediaScanConn.connect();
		}
		else if (!mScaning) {
			startScan();
		}
	}
	
	private void startScan() {
		mScaning = true;
		String file;
		while ((file=getNextScan())!=null) {
			mediaScanConn.scanFile(file, "video/*");
			// count holds paths dequeued but not completed; getNextScan counts each path as it is
			// dequeued. Disconnect happens when both count and the queue are empty.
			mScanTime = System.currentTimeMillis();
		}
		mScaning = false;	
			
		// At most one checker is started while Helper.isActive reports the previous one as
		// running.
		if (!Helper.isActive(mCheckThread)) {
			mCheckThread = new CheckThread();
			mCheckThread.start();
		}
	}
	
	@Override
	public void onMediaScannerConnected() {
		startScan();
	}
	@Override
	public void onScanCompleted(String path, Uri uri) {	
		synchronized (this) {
			addCount(-1);
			if (count == 0 && mListScaning.size() == 0) {
				mediaScanConn.disconnect();
			}
		}
	}
	
	public synchronized void release() {
		_client = null;
		if (mediaScanConn != null && mediaScanConn.isConnected())
			mediaScanConn.disconnect();
	}
	
	private synchronized String getNextScan() {
		// Paths are taken first-in, first-out.
		String file = mListScaning.size()==0 ? null : mListScaning.remove(0);
		if (file != null) {
			count++;
		}
		return file;
	}
	
	private synchronized void addCount(int num) {
		count += num;
	}
}
