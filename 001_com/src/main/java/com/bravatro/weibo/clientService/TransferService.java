/*
 * Keeps a queue of publish records loaded from the Publish_Table database table and uploads each
 * record's stored file in chunks through PublishService, with at most two worker threads at a
 * time. initInstance must run before getService, which on first use loads the records and starts
 * workers; closeService stops the workers and prunes old records. Each TransferThread takes a
 * waiting record and runs exeTransfer (setup or trace, chunked posts, finish), then
 * checkBlogPublish. It then saves the record, notifies the UI through the Handler and takes the
 * next runnable record. Network loss or repeated failures put a record back to waiting a minute
 * ahead and start a Timer that rescans each minute. mList and the running states are shared by UI
 * calls, workers and the timer, guarded by synchronizing on the service.
 */
package com.bravatro.weibo.clientService;

import android.os.Handler;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.AbstractService;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.PublishDB;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * mRunningType: 0 等待发布, 1 发布中, 2 暂停, 3 发布完成, 4 发布失败
 * mFileType: 1 录制中, 2 录制结束
 */
public class TransferService{
	/**
	 * Size of mThreads, so no more than two uploads run concurrently.
	 */
	static final int MAX_THREAD=2;	
	/**
	 * Retry delay in milliseconds, used both as the timer period and to compute mNextRunAt.
	 */
	static final int NEXT_TIME_INTERVAL=60*1000;
	/**
	 * Limit reused for retried transfer attempts, consecutive failed chunk posts and consecutive
	 * empty timer checks.
	 */
	static final int HTTP_TRY=3;
	
	private static TransferService _service;
	boolean mInitFirst;//第一次使用时从数据库读取记录
	PublishDB mPublishDB;
	List<PublishObject> mList;
	TransferThread[] mThreads;
	public static void initInstance()
	{
		if(_service==null)
			_service=new TransferService();
	}

	/**
	 * Requires a prior initInstance call, since _service is dereferenced directly.
	 */
	public static TransferService getService()
	{
		if(!_service.mInitFirst)
		{
			_service.mInitFirst=true;
			_service.init();
		}
		return _service;
	}
	
	private void init(){
		mPublishDB=new PublishDB();
		mList=mPublishDB.getPublish(-1);
		if(mList.size()>0)
			startTransfer();
	}
	
	public static void closeService()//关闭服务，记录过多时删除失败或等待重试的记录
	{
		if(_service==null || !_service.mInitFirst )
			return ;
		_service.stopTransfer();
		int count=_service.mList.size();
		// Pruning applies only when the list holds more than 20 records.
		for(PublishObject object:_service.mList)
			if(count>20&&(object.mRunningType==PublishObject.RUN_TYPE_ERR ||object.mNextRunAt>10000) )//发布失败或等待重试
				DatabaseHelper.getInstance().delete("Publish_Table", object.ID);
		// Clearing the singleton means the next initInstance builds a fresh instance that reloads
		// from the database.
		_service=null;
	}
	
	public void setHandler(Handler handler)
	{
		this.mHandler=handler;
		
	}
	/*
	 * 对运行状态1的设置为0
	 */
	public synchronized void startTransfer()// 从list找到可以运行的对象，启动线程
	{
		if(mThreads==null)
		{
			mThreads=new TransferThread[MAX_THREAD];
			for(PublishObject object : mList)
			{
				if(object.mRunningType==PublishObject.RUN_TYP_RUNING)
					object.mRunningType=PublishObject.RUN_TYP_WAIT;
				else if(object.mRunningType==PublishObject.RUN_TYPE_OK)
					DatabaseHelper.getInstance().delete("Publish_Table", object.ID);
			}
		}
		for(int i=0;i<MAX_THREAD;i++)
		{
			if(!Helper.isActive(mThreads[i]))
			{
				PublishObject object=getNextRunable();
				if(object==null)
					return ;
				TransferThread thread=new TransferThread(object);
				thread.start();
				mThreads[i]=thread;
			}
		}
	}
	
	/**
	 * Threads are only asked to stop, not joined; clearing mThreads makes the next startTransfer
	 * redo the reset pass.
	 */
	private void stopTransfer()
	{
		if(mThreads!=null)
		{
			for(int i=0;i<MAX_THREAD;i++)
			{
				if(Helper.isActive(mThreads[i]))
					mThreads[i].requestStop();
			}
			mThreads=null;
		}
	}
	/**
	 * The object joins mList only when the insert succeeds, taking the row id as its ID. Front
	 * insertion makes getNextRunable, which scans from the front, pick it before older waiting
	 * records. Returns the row id or -1.
	 */
	public int addTransfer(PublishObject object) 
	{
		int ret= DatabaseHelper.getInstance().insert(
				"Publish_Table",mPublishDB.getContentValus(object));
		if(ret!=-1)
		{
			synchronized (this) {
				object.ID=ret;
				mList.add(0,object); //前插
			}
			startTransfer();
		}
		return ret;
	}
	
	/**
	 * Does nothing while no thread array exists. A record held by a worker is found through its
	 * thread so its upload is stopped first. The row is deleted and the UI notified even when no
	 * matching record was found. The server-side cancel runs on its own thread because it is a
	 * network call.
	 */
	public synchronized  void cancelTransfer(int id) {//删除
		PublishObject destObject=null;
		if(mThreads==null)
			return;
		//对在线程中的操作
		TransferThread thread;
		for(TransferThread th:mThreads)
		{
			thread=th;
			if(thread!=null && thread.getRunningObject()!=null && thread.getRunningObject().ID==id)
			{
			   thread.requestStop();
			   destObject=thread.getRunningObject();
			   break;
			}
		}
		if(destObject==null)//对在列表里的查找
			for(PublishObject obj:mList)
			  if(obj.ID==id)
				{
				  destObject=obj;
				  break;
				}
		//从数据库和list中删除,通过handler转发通知界面
		if(destObject!=null)
			mList.remove(destObject);
		DatabaseHelper.getInstance().delete("Publish_Table", id);
		sendHandlerMsg(MSG_Publish,id,ModelVideo.RELEASE_STATUS_NOT);
		String postid=destObject==null?null:destObject.mPostId;
		if(postid!=null)
		{
			final String pid=postid;
			new Thread(){
				public void run(){
					new PublishService().cancel(pid);
				}
			}.start();
		}
	}
	
	private void saveTransfer(PublishObject object)
	{
		DatabaseHelper.getInstance().update("Publish_Table",object.ID,mPublishDB.getContentValus(object));
	}
	/**
	 * Only sets the flag; the worker notices it after its current chunk, returns from exeTransfer,
	 * and run saves the new state.
	 */
	public synchronized void pauseTransfer(int id)
	{
		for(PublishObject object:mList){
			if(object.ID==id){
			object.mRunningType=PublishObject.RUN_TYP_PAUSE;//线程在运行，这里赋值不会被立即使用，暂时只设置这个值，在线程内部会保存这个值的
			break;}
		}
	}
	/**
	 * mNextRunAt of 0 makes the record immediately eligible in getNextRunable.
	 */
	public synchronized void continueTransfer(int id)
	{
		for(PublishObject object:mList){
			if(object.ID==id){
				object.mRunningType=PublishObject.RUN_TYP_WAIT;//置为等待发布
				object.mNextRunAt=0;
				startTransfer();
				break;}
		}
	}
	
	/**
	 *  录制完成，可以提交服务器
	 */
	public synchronized void recordOver(int id)
	{
		PublishObject object=getObject(id);
		if(object!=null)
		{
			object.mFileType=PublishObject.FILE_TYPE_RECORDED;
			saveTransfer(object);
		}
	}
	/**
	 * 获取列表中的对象引用
	 */
	private  PublishObject getObject(int id)
	{
		for(PublishObject object:mList)
			if(object.ID==id)
				return object;
		return null;
	}
	
	/**
	 * Fills the caller's list with references to every record not yet completed, under the lock,
	 * so the UI can iterate without touching mList.
	 */
	public synchronized List<PublishObject> getTransfersClone(List<PublishObject>ls)
	{
		ls.clear();
		for(PublishObject object:mList)
		{
			if(object.mRunningType==PublishObject.RUN_TYPE_OK )//不显示已完成的
				continue;
			else
				ls.add(object);
		}
		return ls;
	}
	
	/**
	 * Marking the record running inside the lock makes a concurrent caller skip it. A record whose
	 * mNextRunAt is still in the future is skipped until that time passes.
	 */
	private synchronized PublishObject getNextRunable()
	{
		for(PublishObject object:mList)
		{
			if(object.mRunningType==PublishObject.RUN_TYP_WAIT &&System.currentTimeMillis()>=object.mNextRunAt)
			{
				object.mRunningType=PublishObject.RUN_TYP_RUNING;
				return object;
			}
		}
		return null;
	}
	
	/**
	 * Same test as getNextRunable but leaves state unchanged; used by the timer tick.
	 */
	private synchronized boolean isExistRunable(){
		for(PublishObject object:mList)
			if(object.mRunningType==PublishObject.RUN_TYP_WAIT &&System.currentTimeMillis()>=object.mNextRunAt)
			{
				return true;
			}
		return false;
	}
	
	/**
	 * Returns false only when the send fails without a server error, which the caller treats as
	 * transient and reschedules. It returns true on success, on a server error (status set to
	 * failed), when the video is missing, or when its status is neither in progress nor failed.
	 */
	private boolean checkBlogPublish(PublishObject object)//确保上传完毕后，要保证抵达服务器
	{
		ModelVideoDB modelVideoDB =new ModelVideoDB ();
		ModelVideo video;
		boolean bOk=false;
		AbstractService service=null;
		if((video=modelVideoDB.getVideo(object.ID))!=null)
		{
			if(video.releaseStatus==ModelVideo.RELEASE_STATUS_ING || video.releaseStatus==ModelVideo.RELEASE_STATUS_ERR)
			{
				if(video.visibility==VBlog.VISIBILITY_LETTER)
				{//仅自己可见,视为发消息
					UserService user_service=new UserService();
					service=user_service;
					bOk=user_service.sendLetter(video.des, Helper.parseLong(video.restrictUsers), object.mPostId)!=-1;
					if(bOk){
						Prefers.getPrefers().setValue("6000", System.currentTimeMillis());
					}
				}else
				{
					PublishService pub_service=new PublishService();
					service=pub_service;
					bOk=pub_service.publish(object.mPostId,video);
				}
				if(bOk)
				{
					sendHandlerMsg(MSG_Publish,object.ID,ModelVideo.RELEASE_STATUS_ED);//发布成功
				}
				else
				{
					if(service.isServerErr())
						sendHandlerMsg(MSG_Publish,object.ID,ModelVideo.RELEASE_STATUS_ERR);//发布失败
					else
						return false;
				}
			}
		}
		else
		{
			Logger.d("can not find the video in modelVideoDB,maybe doing by transferid="+object.ID);
		}
		return true;
	}
	
	/**
	 * A transferId of -1 means a UI refresh only, so the video database is not updated.
	 */
	private void sendHandlerMsg(int msg_what,int transferId,int releaseStatus)
	{
		if(transferId!=-1)
		{
		   ModelVideoDB modelVideoDB =new ModelVideoDB ();
		   modelVideoDB.update(transferId, releaseStatus);
		}
		Handler handler=mHandler;
		if(handler!=null)
			handler.obtainMessage(msg_what,transferId,releaseStatus).sendToTarget();
	}
	
	
	Timer mTimer; //在没有网络或多次失败后设置timer,连续HTTP_TRY次没有可执行的记录后取消
	/**
	 * Counts consecutive timer ticks that found nothing runnable; reset whenever a record is
	 * rescheduled.
	 */
	int mNullCheckCount;

	/**
	 * Called at time t, this sets mNextRunAt to t+59000, so the tick at t+60000 finds the record
	 * runnable.
	 */
	private synchronized void startTimerCheck(PublishObject object) //内部已经存在数据库记录
	{
		if(mTimer==null)
		{
			mTimer=new Timer();
			mTimer.scheduleAtFixedRate(new CheckTimerTask(), NEXT_TIME_INTERVAL, NEXT_TIME_INTERVAL);
		}
		if(object!=null)
		{//提前1s
			object.mNextRunAt=System.currentTimeMillis()+NEXT_TIME_INTERVAL-1000;
			object.mRunningType=PublishObject.RUN_TYP_WAIT;
		}
		mNullCheckCount=0;
	}
	
	/**
	 * After three consecutive empty ticks (about three minutes) the timer cancels itself; the next
	 * startTimerCheck creates a new one.
	 */
	public class CheckTimerTask extends TimerTask{
		public void run() {
			synchronized (TransferService.this) {
				if(!isExistRunable())
				{
					mNullCheckCount++;
				}else
				{
					mNullCheckCount=0;
					startTransfer();
				}
				if(mNullCheckCount>=HTTP_TRY && mTimer!=null){
					mTimer.cancel();
					mTimer=null;
				}
				
			}
		}
	}
	
	Handler mHandler;
	
	static final int MSG_Publish=3;
	
	private class TransferThread extends Thread
	{
		PublishObject mObject;
		boolean mStop=false;
		PublishService mPublishService;
		public TransferThread(PublishObject object)
		{
			this.mObject=object;
			mPublishService=new PublishService();
		}
		public PublishObject  getRunningObject()
		{
			return mObject;
		}
		public void requestStop()
		{
			mStop=true;//最后能完成底层的释放
			mPublishService.requestStop();
		}
		public void run() 
		{
			int nTry=0;
			while(mObject!=null && !mStop)
			{//如果要在网络或其他的 在timer里面设置runningtype 为等待发布
				// A nonzero network state ends this worker; its record goes back to waiting and
				// the timer restarts it later.
				if(NetManager.checkNetState()!=0)//网络不好时
					{
					    startTimerCheck(mObject);
					    break;
					}
				// exeTransfer returns false for a retryable failure. After three such failures
				// nTry is 3, exeTransfer is no longer called, and the record is rescheduled.
				if(nTry<HTTP_TRY&&!exeTransfer() )
				{
					nTry++;
					continue;
				}
				if(nTry>=HTTP_TRY)
				{//超过HTTP_TRY次后转为等待 timer检测时设置
					startTimerCheck(mObject);
				}
				Logger.d("PublishObject return runningType ="+mObject.mRunningType);
				// During the check the record is marked running so getNextRunable does not hand it
				// out.
				if(mObject.mRunningType==PublishObject.RUN_TYPE_OK)//说明该执行blog了，要验证是否抵达服务器
				{
					mObject.mRunningType=PublishObject.RUN_TYP_RUNING;
					if(!checkBlogPublish(mObject))
						startTimerCheck(mObject);  //如果blog抵达失败
					else
						mObject.mRunningType=PublishObject.RUN_TYPE_OK;
				}
				// When getNextRunable finds nothing, mObject becomes null and the loop ends.
				saveTransfer(mObject);//先保存在进行后面的handler处理
				if(mObject.mRunningType==PublishObject.RUN_TYPE_ERR)//发布失败并且不能重试
					sendHandlerMsg(MSG_Publish,mObject.ID,ModelVideo.RELEASE_STATUS_ERR);
				sendHandlerMsg(Const.MSG_WHAT_REFRESH,-1,-1);//发送一个通知搜索下一个可以发布的
				mObject=getNextRunable();
				nTry=0;//初始化
			}
		}
		
		/**
		 * Returns true when the record reached a settled state (failed, done, paused or stopped)
		 * and false when the caller should retry.
		 */
		private boolean exeTransfer() 
		{
			File file;
			RandomAccessFile raf=null;
			int bufLen=getBufLen();
			byte[] buffer=new byte[bufLen];
			// setup yields the post id and upload URL, saved at once so a later run resumes
			// through trace, whose result is the server's confirmed byte offset.
			if(mObject.mPostId==null)//第一次
			{
				PublishObject publishObject;
				if((publishObject=mPublishService.setup(mObject))==null || publishObject.mPostId==null)
				{
					mObject.mRunningType=PublishObject.RUN_TYPE_ERR;//说明没有验证成功.
					return true;
				}
				mObject.mPostId=publishObject.mPostId;
				mObject.mPostUrl=publishObject.mPostUrl;
				saveTransfer(mObject);
				sendHandlerMsg(Const.MSG_WHAT_REFRESH,-1,-1);//一级发布内容开始,先显示
			}
			else
			{
				int ret=mPublishService.trace(mObject.mPostId);
				if(ret<0)
				{
					if(mPublishService.isServerErr())
					{//如果服务器失败，退出
						mObject.mRunningType=PublishObject.RUN_TYPE_ERR;//说明没有验证成功.
						return true;
					}
					return false;//可能临时错误
				}
				mObject.mIndex=ret;
				sendHandlerMsg(Const.MSG_WHAT_REFRESH,-1,-1);//一级发布内容开始,
			}
			Logger.d("postid="+mObject.mPostId); 
			file=new File(mObject.mStorePath);
			if(!file.exists())
			{
				Logger.e("upload file not exist."+file.getAbsolutePath());
				mObject.mRunningType=PublishObject.RUN_TYPE_ERR;//上传文件不存在
				return true;
			}
			int nt=0;
			int ret;
			try {
				raf=new RandomAccessFile(file,"r");
				waitFile(mObject,file);//等待
				// Each round sends up to bufLen bytes from mIndex and takes the offset returned by
				// post, or by trace after a failure, as the new mIndex. Example on wifi with a
				// 1,000,000-byte file: chunks start at 0, 460800 and 921600, the last 78400 bytes
				// copied into an exact-size array.
				while(mObject.mIndex<file.length() && !mStop)
				{
					raf.seek(mObject.mIndex);
					int nReadCount=raf.read(buffer);
					if(nReadCount==0)//没有新内容
						continue;
					if(nReadCount==-1)//不可能
						return false;
					byte [] realBuff;
					if(nReadCount!=bufLen)
					{//要读取的不是缓冲的字节数
						realBuff=new byte[nReadCount];
						System.arraycopy(buffer, 0, realBuff, 0, nReadCount);
					}
					else
						realBuff=buffer;//这里要的是直接发送的内容字节，而不是下标中的长度
					ret = mPublishService.post(mObject.mPostUrl,
							 mObject.mPostId, mObject.mIndex, realBuff);
					if(mStop)
						break;
					// A failed post with an error description is final. Otherwise the offset is
					// resynced by trace, allowing up to HTTP_TRY consecutive failures.
					if(ret<0)
					{
						if(mPublishService.getErrDes()!=null)//服务器上传失败
						{
							mObject.mRunningType=PublishObject.RUN_TYPE_ERR;
							return true;
						}
						else
							{
								if(nt>=HTTP_TRY)
								   return false;
							}
						ret=mPublishService.trace(mObject.mPostId);
						if(ret<0)
							return false;
						nt++;
					}
					else //发送数据成功
						nt=0;//初始化
					mObject.mIndex=ret;
					sendHandlerMsg(Const.MSG_WHAT_REFRESH,-1,-1);//一级发布内容开始,
					waitFile(mObject,file);//休息
					// Pausing changes the state away from running, so the upload returns here and
					// run saves it.
					if(mObject.mRunningType!=PublishObject.RUN_TYP_RUNING)//暂停等,不再是发布中
					 return true;
				}
				// A stopped upload returns true; an unfinished one returns false to be retried.
				if(mObject.mIndex!=file.length() || mStop)//没有读取到文件结尾或被停止
				   return mStop;
				boolean bFinish=false;
				int headLen=getHeadLen();
				// Once recording is over, the first headLen bytes are read again and sent with
				// finish.
				if(mObject.mFileType==PublishObject.FILE_TYPE_RECORDED && file.length()>headLen )// 如果录制结束,在后面的时候就需要提交头部
				{
					raf.seek(0);
					byte [] headData=new byte[headLen]; 
					raf.readFully(headData);
					bFinish=mPublishService.finish(mObject.mPostId,headData);
				}else if(file.length()>0)
				{
					bFinish=mPublishService.finish(mObject.mPostId,null); //第一次没有录制完成
				}
				Logger.d("TransferService finish==="+bFinish+" "+mObject.mPostId);
				if(bFinish)
				{
					mObject.mRunningType=PublishObject.RUN_TYPE_OK;
					return true;
				}
				// A finish failure without a server error on a nonempty file is retried; otherwise
				// the record fails.
				if(!mPublishService.isServerErr() && file.length()>0)//网络错误,继续重试
					return false;
				mObject.mRunningType=PublishObject.RUN_TYPE_ERR;
				return true;
			}catch (Exception e) {
				// Exceptions fall through to return mStop, so an I/O error counts as retryable
				// unless stopped.
				e.printStackTrace();
			}finally{
				if(raf!=null)
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			return mStop;
		}
		/**
		 * 内部要修改文件类型
		 */
		private void waitFile(PublishObject object,File file) 
		{
			long fileLen=file.length();
			if(fileLen<=object.mIndex)
			{
				if(object.mFileType==PublishObject.FILE_TYPE_RECORDED)
					Helper.threadSleep(5000);
				else if(object.mFileType==PublishObject.FILE_TYPE_RECORDING)
				{
					int nCount=0;
					do{
						if(nCount<6)
						{
							Helper.threadSleep(5000);
							nCount++;
							if(file.length()>object.mIndex)
								return;
						}
						else
						{//可能录制结束了,比较文件大小和以前的是否一致
							if(fileLen==file.length())
								object.mFileType=PublishObject.FILE_TYPE_RECORDED;
							return;
						}
					}
					while(object.mFileType!=PublishObject.FILE_TYPE_RECORDED);//检测过程中可能修改文件类型
					Helper.threadSleep(5000);
				}
			}
		}
		
		private int getHeadLen(){
			// Header length is 7 KB above API level 8, otherwise 1 KB.
			return MyEnvironment.API_LEVEL>8?7*1024:1*1024;
		}
		private int getBufLen()
		{
			// Chunk size follows the network type: wifi 450 KB, 3g 150 KB, anything else 50 KB.
			NetManager.checkNetWork();//网络
			String netDes=NetManager.getTelNetWrokType().toLowerCase();
			int bufLen;
			if(netDes.equals("wifi"))
				bufLen=450*1024;
			else if(netDes.equals("3g"))
				bufLen=150*1024;
			else
				bufLen=50*1024;
			return bufLen;
		}
	}
}
