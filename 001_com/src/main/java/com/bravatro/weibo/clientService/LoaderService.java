/*
 * Loads images into views in the background and keeps decoded drawables in a soft-reference memory
 * cache keyed by strings built from model fields. Callers first call setHandler, which resets the
 * queues and starts a thread that only handles files already on disk. Each drawView variant then
 * shows a cached drawable or a placeholder and passes a LoaderObject to addLoadthing. Up to two
 * download threads and the local-file thread take work from a shared queue through getNextRunable.
 * Whenever a thread asks for its next job, getNextRunable posts the previous successful result to
 * the handler once for each view still mapped to that key. The queue, key set, error counts and
 * view map are guarded by the service's monitor.
 */
package com.bravatro.weibo.clientService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.VBlog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class LoaderService {
	public static final int IMAGE_TYPE_PROFILE=0;//个人头像+小蓝V
	public static final int IMAGE_TYPE_VIDEO=1;//视频,小蓝V视频头像
	public static final int IMAGE_TYPE_CACTORY=2;//分类
	public static final int IMAGE_TYPE_LOCAL_VIDEO=3;//本地视频
	public static final int IMAGE_TYPE_SQUARE=4;//广场
	/**
	 * Created on the first getService call and shared by every caller, so one handler and one set
	 * of queues serve all screens.
	 */
	private static LoaderService _service;
	/**
	 * Runs with ID MAX_THREAD, which getNextRunable treats as the worker that only takes queue
	 * heads whose file already exists and that waits instead of exiting.
	 */
	LoaderThread mExistFileThread;
	/**
	 * Entries whose file exists are inserted at the front and downloads are appended at the back,
	 * so cached files are shown before any network work.
	 */
	LinkedList<LoaderObject> mListLoader=new LinkedList<LoaderObject>();
	/**
	 * Keys that are queued or being loaded; while a key is here, further requests for it only
	 * update mViewMap, so several views waiting on one image share a single load.
	 */
	HashSet<String> mKeys=new HashSet<String>();
	/**
	 * Failures per key, counted in getNextRunable; once a key has failed three times addLoadthing
	 * stops queueing it until the counts are cleared.
	 */
	HashMap<String, Integer> mErrCount=new HashMap<String, Integer>();
	Handler mHandler;
	public static final int MAX_THREAD=2;//并发线程数
	LoaderThread[] mThreads=new LoaderThread[MAX_THREAD];
	/**
	 * The key each view currently wants; a view's entry is replaced or removed when it is redrawn,
	 * so a late result for an older key finds no entry and is not sent to it.
	 */
	HashMap<View,String> mViewMap=new HashMap<View, String>();
	Map<String, SoftReference<Drawable>> mCacheDrawable=Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private LoaderService() {
						
	}
	public static LoaderService getService(){
		if(_service==null){
			_service=new LoaderService();
		}
		return _service;
	}
	
	/**
	 * Must be called before images are requested, because it starts the local-file thread and
	 * creates the temp folder. A new handler drops all queued work, view mappings and error
	 * counts.
	 */
	public synchronized void setHandler(Handler aHandler) {
		// Runs even when the handler is unchanged, so the cache is also trimmed whenever a caller
		// re-registers the same handler.
		if (mCacheDrawable.size()>300) {
			mCacheDrawable.clear();
		}
		if (mHandler == aHandler) {
			return;

		}
		mHandler = aHandler;// 由于所有LoadService都是单例, 在切换帧时, 这里会导致
							// 线程中loaderObject.view的重置, 所以必须先将Map清空,以免加锁.

		mListLoader.clear();
		mKeys.clear();
		mErrCount.clear();
		mViewMap.clear();
		mCacheDrawable.clear();

		// Restarts the local-file worker if it was never started or has ended.
		if (mExistFileThread == null
				|| mExistFileThread.getState() == Thread.State.TERMINATED) {
			mExistFileThread = new LoaderThread(MAX_THREAD);
			mExistFileThread.start();// 专门处理本地已有文件的线程
		}
		// Keys still being loaded are put back after the clear, so a new request for them waits
		// for that load rather than starting a duplicate.
		for (int i = 0; i < MAX_THREAD; i++) {
			if (Helper.isActive(mThreads[i])) {// 切换时,保留正在下载的key
				LoaderObject lo=mThreads[i].getCurLoader();
				if(lo!=null)mKeys.add(lo.key);
			}
		}
		// Category, square and local-video images are stored under this folder; mkdir creates only
		// the last path segment.
		if (!new File(MyEnvironment.APP_TMP_PATH).exists()) {
			new File(MyEnvironment.APP_TMP_PATH).mkdir();
		}

	}
	/**清空缓存*/
	public void cleanCache(){
		mCacheDrawable.clear();
	}
	/**
	 * Applies a finished load to its view and does nothing when the drawable is null. Square
	 * images need an ImageSwitcher, and FIT_XY is set because the placeholder path in the square
	 * drawView leaves CENTER on the next view.
	 */
	public void drawView(LoaderObject loaderObject) {
		if (loaderObject.drawable != null) {			
			if (loaderObject.imageUseType==IMAGE_TYPE_SQUARE) {
				ImageSwitcher imageSwitcher= ((ImageSwitcher)(loaderObject.view));
				ImageView imageView = (ImageView) imageSwitcher.getNextView();
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageSwitcher.setImageDrawable(loaderObject.drawable);
			} else {
				((ImageView) loaderObject.view).setImageDrawable(loaderObject.drawable);
			}
		}

	}

	/**
	 * Checks the memory cache first, then decodes the file and caches it only when decoding
	 * succeeds; returns null when the file is missing or cannot be decoded.
	 */
	public Drawable getDrawable(String key, String aPath) {
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				return result;
			}
		}
		result=getDrawable(aPath);
		if (result != null) {
			mCacheDrawable.put(key,new SoftReference<Drawable>(result));
		}
		return result;
	}
	/**
	 * Same lookup as getDrawable(key, path) but draws directly; when nothing is found the view is
	 * left as it was and no load is queued.
	 */
	public void drawViewDirect(ImageView aImageView, String key, String aPath) {
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
				return;
			}
		}
		result=getDrawable(aPath);
		if (result != null) {
			aImageView.setImageDrawable(result);
			mCacheDrawable.put(key,new SoftReference<Drawable>(result));
		}
	}

	/**
	 * The key must match the drawView(Base) formula: uid, plus "_" and the hash of the URL's last
	 * 20 characters when the URL is longer than 20. For example, a 25-character URL gives offset
	 * 5. The cache entry is dropped so the next draw reads the new file.
	 */
	public void profileSave(Bitmap bitmap,Base profile){
		String key=String.valueOf(profile.uid);
		if(profile.profile!=null){
			int offset=profile.profile.length()-20;
			if(offset>0)key+="_"+profile.profile.substring(offset).hashCode();
		}
		mCacheDrawable.remove(key);
		File f=new File(MyEnvironment.PATH_PROFILE+key);
		Helper.bmpOutput(bitmap, f);
	}
	/**
	 * Unlike drawView(ImageView, Base), this always queues a load even when a cached image was
	 * shown. addLoadthing replaces the view's mapping, so the result is delivered here.
	 */
	public synchronized void drawViewF5(ImageView aImageView, Base profile) {
		String key=String.valueOf(profile.uid);
		if(profile.profile!=null){
			int offset=profile.profile.length()-20;
			if(offset>0)key+="_"+profile.profile.substring(offset).hashCode();
		}
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
			} 
		}
		if(result==null){
			aImageView.setImageResource(R.drawable.profile);
		}
		LoaderObject loaderObject=new LoaderObject(0, profile.profile, key);
		addLoadthing(aImageView, key,loaderObject);
	
	}
	public synchronized void drawView(ImageView aImageView, Base profile) {
		// Drops the view's old key first, so an image still loading for its previous content is
		// not delivered to it.
		mViewMap.remove(aImageView);
		String key=String.valueOf(profile.uid);
		if(profile.profile!=null){
			int offset=profile.profile.length()-20;
			if(offset>0)key+="_"+profile.profile.substring(offset).hashCode();
		}
		
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
			} 
		}
		
		// A load is queued only when the memory cache misses; a cleared soft reference counts as a
		// miss.
		if(result==null){
			aImageView.setImageResource(R.drawable.profile);
			LoaderObject loaderObject=new LoaderObject(0, profile.profile, key);			
			addLoadthing(aImageView, key,loaderObject);
		}
	}

	/**
	 * Decodes the saved file on the calling thread every time and does not store the result in the
	 * memory cache.
	 */
	public synchronized void drawView0(ImageView aImageView, Base profile) {
		mViewMap.remove(aImageView);
		String key=String.valueOf(profile.uid);
		if(profile.profile!=null){
			int offset=profile.profile.length()-20;
			if(offset>0)key+="_"+profile.profile.substring(offset).hashCode();
		}
		
		Drawable result=getDrawable(MyEnvironment.PATH_PROFILE+key);
		if (result !=null) {
			aImageView.setImageDrawable(result);
		} else {
			aImageView.setImageResource(R.drawable.profile);
			LoaderObject loaderObject=new LoaderObject(0, profile.profile, key);			
			addLoadthing(aImageView, key,loaderObject);
		}
	}

	public synchronized void drawView0(ImageView aImageView, int index, VBlog aVBlog) {
		mViewMap.remove(aImageView);
		// Uses blogSrc's vId when blogSrc is set, else the blog's own, plus "_" and the index; vId
		// "abc" with index 1 gives "abc_1".
		String key=(aVBlog.blogSrc==null?aVBlog.vId:aVBlog.blogSrc.vId)+"_"+index;
		Drawable result=getDrawable(MyEnvironment.PATH_VIDEO+key);
		if (result !=null) {
			aImageView.setImageDrawable(result );
		} else {
			aImageView.setImageResource(R.drawable.video_profile);
			// vProfile is split on ';' only once and the array is kept on the VBlog; with no entry
			// at index, the placeholder stays and nothing is queued.
			if (aVBlog.videoProfileArray == null) {
				if (aVBlog.vProfile != null) {
					aVBlog.videoProfileArray = aVBlog.vProfile.split(";");
				}
			}
			if (aVBlog.videoProfileArray == null) {
				return;
			}
			if (aVBlog.videoProfileArray.length <= index) {
				return;
			}
			LoaderObject loaderObject=new LoaderObject(1, aVBlog.videoProfileArray[index], key);			
			addLoadthing(aImageView, key,loaderObject);
			
		}
	}

	/**
	 * Memory-cache counterpart of drawView0 for video thumbnails; a miss shows the placeholder and
	 * queues a download of the indexed URL.
	 */
	public synchronized void drawView(ImageView aImageView, int index, VBlog aVBlog) {
		mViewMap.remove(aImageView);
		String key=(aVBlog.blogSrc==null?aVBlog.vId:aVBlog.blogSrc.vId)+"_"+index;
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
				return;
			}
		}

		aImageView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
		if (aVBlog.videoProfileArray == null) {
			if (aVBlog.vProfile != null) {
				aVBlog.videoProfileArray = aVBlog.vProfile.split(";");
			}
		}
		if (aVBlog.videoProfileArray == null) {
			return;
		}
		if (aVBlog.videoProfileArray.length <= index) {
			return;
		}
		LoaderObject loaderObject=new LoaderObject(1, aVBlog.videoProfileArray[index], key);
		addLoadthing(aImageView, key,loaderObject);
	}
	/**
	 * Reads only the memory cache, never the disk, and queues nothing; null means not cached.
	 */
	public Drawable getDrawable(int index, VBlog aVBlog) {
		String key=(aVBlog.blogSrc==null?aVBlog.vId:aVBlog.blogSrc.vId)+"_"+index;
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				return result;
			}
		}
		return result;
	}
	/**
	 * Decodes the first thumbnail (index 0) straight from its file under the video folder.
	 */
	public Bitmap getBitmap(VBlog aVBlog) {
		String key=(aVBlog.blogSrc==null?aVBlog.vId:aVBlog.blogSrc.vId)+"_0";
		return getBitmap(MyEnvironment.PATH_VIDEO+key);
	}
	/**
	 * Uses the video type, so addLoadthing stores the file under the video folder and translateBmp
	 * re-encodes it as JPEG.
	 */
	public synchronized void drawViewVP(ImageView aImageView, Letter aLetter) {
		mViewMap.remove(aImageView);
		String key="letter_vp"+aLetter.id;
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
				return;
			}
		}

		aImageView.setImageResource(R.drawable.video_profile);
		if (aLetter.vprofile != null) {
			LoaderObject loaderObject=new LoaderObject(IMAGE_TYPE_VIDEO, aLetter.vprofile, key);
			addLoadthing(aImageView, key,loaderObject);
		}
	}

	public synchronized void drawView(ImageView aImageView,AdItem aAdItem) {
		mViewMap.remove(aImageView);
		String key="ad_mini_"+aAdItem.id;
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
				return;
			}
		}
		// Clears the previous image while the ad logo loads, since there is no placeholder.
		aImageView.setImageDrawable(null);
		LoaderObject loaderObject=new LoaderObject(IMAGE_TYPE_VIDEO, aAdItem.logoMini, key);
		addLoadthing(aImageView, key,loaderObject);
	}
	public synchronized void drawView(ImageView aImageView,Category cat) {
		mViewMap.remove(aImageView);
		// Key is id, "_cat", type and, with no separator, the hash of the icon URL's last 20
		// characters when the URL is longer than 20.
		String key=cat.id+"_cat"+cat.type;
		if(cat.iconUrl!=null){
			int offset=cat.iconUrl.length()-20;
			if(offset>0)key+=cat.iconUrl.substring(offset).hashCode();
		}
		
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
				return;
			}
		}
		aImageView.setImageDrawable(null);
		LoaderObject loaderObject=new LoaderObject(IMAGE_TYPE_CACTORY, cat.iconUrl, key);
		// addLoadthing sets paths only for profile and video types, so this type must set its path
		// before calling it.
		loaderObject.path=MyEnvironment.APP_TMP_PATH+loaderObject.key;
		addLoadthing(aImageView, key,loaderObject);		
	}
	/**下面是广场类别,在ImageSwitcher view*/
	public synchronized void drawView(ImageSwitcher aImageSwitcher,SquareItem aSquareItem
			,boolean isDrawDefault) {
		// Returns before touching mViewMap, so a view with no logo at logoIndex keeps its previous
		// mapping.
		if(aSquareItem.logos==null || aSquareItem.logos.length<=aSquareItem.logoIndex)return;
		mViewMap.remove(aImageSwitcher);
		String key=aSquareItem.location+"_square_"+aSquareItem.logoIndex+"_";
		int offset=aSquareItem.logos[aSquareItem.logoIndex].length()-20;
		if(offset>0)key+=aSquareItem.logos[aSquareItem.logoIndex].substring(offset).hashCode();
		

		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				((ImageView)aImageSwitcher.getNextView()).setScaleType(ImageView.ScaleType.FIT_XY);
				aImageSwitcher.setImageDrawable(result);
				return;
			}
		}
		// When isDrawDefault is false the current image stays visible until the new one arrives.
		if(isDrawDefault){
			ImageView nextView=(ImageView) aImageSwitcher.getNextView();
			nextView.setScaleType(ImageView.ScaleType.CENTER);
			aImageSwitcher.setImageResource(R.drawable.vprofile_default);
		}
		LoaderObject loaderObject=new LoaderObject(IMAGE_TYPE_SQUARE, aSquareItem.logos[aSquareItem.logoIndex], key);
		loaderObject.path=MyEnvironment.APP_TMP_PATH+loaderObject.key;
		// translateBmp reads whScale from this item to crop the image.
		loaderObject.origin=aSquareItem;
		addLoadthing(aImageSwitcher, key,loaderObject);		
		
	}
	/**获取本地视频的预览图*/
	public synchronized void drawView(ImageView aImageView,ModelVideo aVideo) {
		mViewMap.remove(aImageView);
		// Key combines mediaId and length; the file goes under the temp folder.
		String key=aVideo.mediaId+"_video"+aVideo.length;
		Drawable result=null;
		SoftReference<Drawable> softReference = mCacheDrawable.get(key);
		if (softReference != null) {
			result = softReference.get();
			if (result != null) {
				aImageView.setImageDrawable(result);
				return;
			}
		}
		aImageView.setImageResource(R.drawable.video_profile);
		
		LoaderObject loaderObject=new LoaderObject(IMAGE_TYPE_LOCAL_VIDEO, "http://localvideo", key);
		loaderObject.origin=aVideo;
		loaderObject.path=MyEnvironment.APP_TMP_PATH+loaderObject.key;
		addLoadthing(aImageView, key,loaderObject);
	}
	
	/**
	 * Runs inside a synchronized caller, which notify requires. The view mapping is updated before
	 * the duplicate and error checks, so a view asking for a key already in flight still gets that
	 * result.
	 */
	private void addLoadthing(View aImageView, String aKey,LoaderObject aLoaderObject) {
		mViewMap.put(aImageView, aKey);
		if (mKeys.contains(aKey)) {
			return;
		}
		Integer count = mErrCount.get(aKey);
		if (count != null && count > 2) {
			return;
		}
		if(aLoaderObject.imageUseType==IMAGE_TYPE_PROFILE){
			// The size parameter is appended to the stored URL only when the load is actually
			// queued.
			aLoaderObject.path = MyEnvironment.PATH_PROFILE
					+ aLoaderObject.key;
			
			String url=aLoaderObject.url;
			aLoaderObject.url=url+"&size=50";
		}else if(aLoaderObject.imageUseType==IMAGE_TYPE_VIDEO){
			aLoaderObject.path = MyEnvironment.PATH_VIDEO
					+ aLoaderObject.key;
		}
		
		File f = new File(aLoaderObject.path);
		aLoaderObject.exist = f.exists();
		
		// Local videos always go to the local-file worker; exeLocalVideo creates the thumbnail
		// itself when no saved file exists.
		if (aLoaderObject.imageUseType==IMAGE_TYPE_LOCAL_VIDEO) {
			aLoaderObject.exist =true;
		}
		mKeys.add(aKey);
		if (aLoaderObject.exist) {
			mListLoader.add(0, aLoaderObject);
			// Wakes the local-file worker, which waits on this object.
			f.setLastModified(System.currentTimeMillis());
			notify();
		} else {
			mListLoader.add(aLoaderObject);
			startLoad();
		}
	}

	/**
	 * Starts at most one thread per call, in the first empty or ended slot; when both slots are
	 * busy the job waits for a running worker.
	 */
	private void startLoad() {
		for (int i = 0; i < MAX_THREAD; i++)
			if (mThreads[i] == null
					|| mThreads[i].getState() == Thread.State.TERMINATED) {
				LoaderThread thread = new LoaderThread(i);
				thread.start();
				mThreads[i] = thread;
				break;
			}
	}

	/**
	 * Workers with IDs below MAX_THREAD exit when the queue is empty; the one with ID MAX_THREAD
	 * waits instead.
	 */
	private class LoaderThread extends Thread {
		int mID;
		LoaderObject curOject;
		boolean prevOk;
		HttpClientManager httpClientManager;

		public LoaderThread(int aID) {
			mID = aID;
		}
		public LoaderObject getCurLoader(){
			return curOject;
		}
		/**
		 * Each loop reports the previous job's outcome to getNextRunable and gets the next job, so
		 * a result is posted only when the thread asks for more work.
		 */
		public void run() {
			LoaderObject loaderObject = null;
			while (true) {
				loaderObject = getNextRunable(curOject, prevOk, mID);
				if (loaderObject == null) {
					// A download worker that gets null has already had its slot cleared by
					// getNextRunable, so startLoad can start a new one.
					if (mID <MAX_THREAD) {
						break;
					} else {
						synchronized (LoaderService.this) {
							// Resets its state so the result just reported is not reported again
							// after waking. It waits only when the head of the queue is not a
							// local file.
							curOject=null;
							prevOk=false;
							if (mListLoader.isEmpty() || !mListLoader.get(0).exist)
								Helper.threadWait(LoaderService.this);
						}
						continue;
					}
				}else{
					curOject=loaderObject;
				}
				if (loaderObject.imageUseType==IMAGE_TYPE_LOCAL_VIDEO) {
					prevOk=exeLocalVideo(loaderObject);
				}else{
					prevOk=exeLoad(loaderObject);
				}
			}

		}
		/**
		 * Uses the saved file if it decodes. Otherwise it downloads to path plus "_", so a partial
		 * file is never read under the real name. Files under 250 bytes count as failures. The
		 * file is then checked by translateBmp and renamed. Returns true only after
		 * loaderObject.drawable is set.
		 */
		private boolean exeLoad(LoaderObject loaderObject){
			
			if (httpClientManager == null) {
				httpClientManager = new HttpClientManager();
			}

			boolean didDownloadOk = false;
			StringBuilder sBuilder = new StringBuilder(loaderObject.path);
						
            Drawable drawable = null;
            if(loaderObject.exist){
            	//如果文件存在,那么直接用drawable
            	drawable = getDrawable(sBuilder.toString());
            	if(drawable != null){
            		mCacheDrawable.put(loaderObject.key,
    						new SoftReference<Drawable>(drawable));
            		loaderObject.drawable=drawable;
					return true;
    			}
            } 
        	if(!Helper.isNetFile(loaderObject.url)){
				return false;
		    }
			sBuilder.append("_");
			
		    didDownloadOk = httpClientManager.downloadUrl(loaderObject.url, sBuilder.toString(),false);
						
			File f = new File(sBuilder.toString());
			if(f.length() < 250L){
				didDownloadOk = false;
			}
			if(didDownloadOk){
				didDownloadOk=translateBmp(f, loaderObject);
			}
			if (didDownloadOk) {
				if (f.exists()) {
					sBuilder.setLength(sBuilder.length()-1);
					File nf = new File(sBuilder.toString());// 不加_
					// Another thread may already have written the final file for this key, and
					// renameTo would fail over it.
					if(nf.exists())//	多线程 可能会这样
						nf.delete();
					if (f.renameTo(nf)) {// sBuilder 为真正的文件名
						drawable = getDrawable(sBuilder.toString());
						if (drawable != null) {
							mCacheDrawable.put(loaderObject.key,
									new SoftReference<Drawable>(drawable));
							loaderObject.drawable = drawable;
							return true;//下载到的文件效验通过
						}
					}
				}
			}else if(f.exists()){//下载到的文件效验 未通过,删除
				f.delete();
			}
			return false;
		
		}
		/**
		 * Uses the saved thumbnail if it decodes; otherwise finds the media ID when it is -1, asks
		 * MediaStore for a MINI_KIND thumbnail, saves it and caches it.
		 */
		private boolean exeLocalVideo(LoaderObject loaderObject){
			//本地视频,获取缩图
			StringBuilder sBuilder = new StringBuilder(loaderObject.path);
			Drawable drawable=null;
			if(loaderObject.exist){
            	drawable = getDrawable(sBuilder.toString());
            	if(drawable != null){
            		mCacheDrawable.put(loaderObject.key,
    						new SoftReference<Drawable>(drawable));
            		loaderObject.drawable=drawable;
					return true;
    			}
            }
			ModelVideo aVideo=(ModelVideo)loaderObject.origin;
			if(aVideo.mediaId==-1){
				aVideo.mediaId=AppHelper.getMediaID(MyEnvironment.context, aVideo.storePath);
				if(aVideo.mediaId==-1){
					return false;
				}
			}
			Bitmap bmp= MediaStore.Video.Thumbnails.getThumbnail(MyEnvironment.context.getContentResolver(), 
					aVideo.mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			if(bmp!=null){
				File f=new File(loaderObject.path);
				Helper.bmpOutput( bmp,f);
				drawable=new BitmapDrawable(MyEnvironment.context.getResources(), bmp);
				if (drawable != null) {
					mCacheDrawable.put(loaderObject.key,
							new SoftReference<Drawable>(drawable));
					loaderObject.drawable = drawable;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Called only by workers. After a success, each view mapped to the key gets a message: the
	 * first uses the object itself, the others get clones. Each mapping is removed once sent.
	 * After a failure the key's error count goes up.
	 */
	private synchronized LoaderObject getNextRunable(LoaderObject prevObject,
			boolean prevOk, int aId) {
		String prevKey= prevObject==null?null:prevObject.key;
		if(prevOk){//先立刻分发消息
			if (mHandler!=null) {
				boolean isFind=false;
				for(Iterator<Map.Entry<View, String>> it=mViewMap.entrySet().iterator();it.hasNext();){
					Map.Entry<View, String> entry=it.next();
					if(!prevKey.equals(entry.getValue())){
						continue;
					}
					if(isFind){//第一次不用复制
						prevObject=(LoaderObject)prevObject.clone();
					}else{
						isFind=true;
					}
					if(prevObject==null){
						break;
					}
					prevObject.view=entry.getKey();
					mHandler.obtainMessage(Const.WHAT_IMAGE_LOAD_OK, prevObject).sendToTarget();
					it.remove();
				}
				if(!isFind)Logger.d("not find view by key:"+prevKey);
			}
		}else{
			if(prevKey!=null){
				Integer count = mErrCount.get(prevKey);
				if (count == null) {
					mErrCount.put(prevKey, 1);
				} else {
					mErrCount.put(prevKey, count + 1);
				}
			}
		}
		// Lets the key be requested again, whether or not the load succeeded.
		if(prevKey!=null)mKeys.remove(prevKey);//处理完成后,删除
		LoaderObject loaderObject=null;
		// An empty queue clears the caller's thread slot so startLoad can start a new worker.
		if (mListLoader.size() == 0) {
			//挂起线程来清除 已经退出的View的key键
			checkExistRes();
			if (aId < MAX_THREAD) mThreads[aId] = null;
			return null;
		}
		//启动三线程 (一个改为专门处理有本地文件情况)
		if(aId==MAX_THREAD){
			if (mListLoader.get(0).exist) {
				loaderObject = mListLoader.removeFirst();
			}else{
				return null;
			}
		}else{
			//最新加入在队尾
			if (mListLoader.size() > mViewMap.size() && mViewMap.size() > 0) {// 优化
				loaderObject = mListLoader.remove(mListLoader.size()	- mViewMap.size());
			} else {
				loaderObject = mListLoader.removeFirst();
			}
		}
		return loaderObject;
	}

	/**
	 * The calling worker is always counted, because its slot is still set or it is not waiting, so
	 * a count of at most one means no other thread is busy. Only then are the mappings, keys and
	 * error counts cleared.
	 */
	private void checkExistRes() {
		if(mViewMap.size()==0 && mKeys.size()==0){
			return;
		}
		int useCount=0;
		for (int i = 0; i < MAX_THREAD; i++)
			if (mThreads[i] != null && mThreads[i].getState() != Thread.State.TERMINATED) {
				useCount++;
			}
		if (mExistFileThread != null && mExistFileThread.getState()!=Thread.State.WAITING ) {
			useCount++;
		}
		if(useCount<=1){
			//清理
			mViewMap.clear();
			mKeys.clear();
			mErrCount.clear();
		}
	}
	/**调整到720以内,超过100kb时重新存储*/
	private boolean translateBmp(File aFile,LoaderObject aLoaderObject) {
		Bitmap bmp=getBitmap(aFile.getAbsolutePath());
		if (bmp==null || bmp.getWidth()*bmp.getHeight()==0) {
			return false;
		}
		boolean isNeedProcess=false;
		boolean isOk=true;
		final int mDestWidth=720;
		final int mDestHeight=720;
		final int mDestLength=100*1024;
		
		final int mDestQuality=100;
		Bitmap.CompressFormat compressFormat=Bitmap.CompressFormat.PNG;
		if(aLoaderObject.imageUseType==IMAGE_TYPE_VIDEO)
			compressFormat=Bitmap.CompressFormat.JPEG;
		int srcWidth=bmp.getWidth();
		int srcHeight=bmp.getHeight();
		if(!(srcWidth<=mDestWidth 		&&srcHeight<=mDestHeight
				&&aFile.length()<=mDestLength)){
			int destWidth=srcWidth<mDestWidth?srcWidth:mDestWidth;
			int destHeight=srcHeight*destWidth/srcWidth;
			bmp=Bitmap.createScaledBitmap(bmp, destWidth, destHeight, false);
			isNeedProcess=true;//待存储
		}
		//square 大图要居中
		if (aLoaderObject.imageUseType==IMAGE_TYPE_SQUARE) {
			SquareItem squareItem=(SquareItem)aLoaderObject.origin;
			// Crops only when the ratio differs by 0.5 or more. With whScale 1.0, a 720x360 image
			// (ratio 2.0) is cut to 360 wide from x = 180.
			float widthHeightOffset= bmp.getWidth()*1.0f/bmp.getHeight()-squareItem.whScale;
			if(widthHeightOffset >=0.5f){//宽度多了点, 高度是比例高度
				int destWidth=(int)(bmp.getHeight()*squareItem.whScale);
				bmp=Bitmap.createBitmap(bmp, (bmp.getWidth()-destWidth)/2, 0, destWidth, bmp.getHeight());
				isNeedProcess=true;
			}else if(widthHeightOffset <=-0.5f){
				int destHeight=(int)(bmp.getWidth()/squareItem.whScale);
				bmp=Bitmap.createBitmap(bmp, 0	, (bmp.getHeight()-destHeight)/2, bmp.getWidth(), destHeight);
				isNeedProcess=true;
			}

		}
		if(isNeedProcess && bmp!=null){//调整图片
			FileOutputStream fos=null;
			try {
				fos=new FileOutputStream(aFile);
				isOk=bmp.compress(compressFormat, mDestQuality, fos);
			} catch (Exception e) {
				e.printStackTrace();
				isOk=false;
			}finally{
				Helper.closeOutputStream(fos);
			}
			
		}else{
			// When no rewrite is needed the downloaded file is kept as it is, and the bitmap is
			// only recycled.
			if(bmp!=null)bmp.recycle();			
		}
		return isOk;
	}	
	/**
	 * Returns null when decoding fails; on OutOfMemoryError it logs, calls goHomeActivity and
	 * requests a garbage collection.
	 */
	public Drawable getDrawable(String aPath) {
		Drawable result = null;
		try {
			result =Drawable.createFromPath(aPath);
		} catch (OutOfMemoryError e) {
			Logger.e(e);
			e.printStackTrace();
			BaseFrameUser.goHomeActivity(null);
			System.gc();
		}
		return result;
	}
	
	/**
	 * Handles failure the same way as getDrawable(path), but returns a Bitmap.
	 */
	public Bitmap getBitmap(String aPath) {
		Bitmap result = null;
		try {
			result = BitmapFactory.decodeFile(aPath);
		} catch (OutOfMemoryError e) {
			Logger.e(e);
			e.printStackTrace();
			BaseFrameUser.goHomeActivity(null);
			System.gc();
		}
		return result;
	}
}
