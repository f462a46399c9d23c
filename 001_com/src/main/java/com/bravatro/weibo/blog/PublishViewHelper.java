/*
 * Manages the publish screen's editor helpers: a popup that inserts @names, topics or emotion
 * images at the cursor, and a location toggle that stores a "latitude,longitude" string. Clicks
 * from the toolbar buttons, popup list items and emotion grid cells (view id 1000) all arrive at
 * onClick, which dispatches on the view id. Location lookup registers a listener on each enabled
 * non-passive provider, spins the location icon, posts a 12-second timeout and starts a thread
 * that asks AppService for a fix after 6 seconds. The first fix delivered stops the lookup. The
 * "5000" preference is set to 1 when a fix arrives and to 0 when location is cleared or fails, and
 * the constructor starts a lookup when it reads 1, which is also the default.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.adapters.TxtSelAdapter;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ITextWatcher;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class PublishViewHelper implements View.OnClickListener {
	Activity mActivity;
	EditText mEditText;
	TextView mCountWatcher;
	ITextWatcher mWatcher;
	PopupWindow mWndPop;
	
	boolean			useEmotion;
	LocationManager mLocationManager;

	/**
	 * Milliseconds; 12000 gives the providers and the fallback thread 12 seconds before the
	 * handler gives up.
	 */
	final int 		LBS_TIME_OUT=12000;

	/**
	 * MSG_LBS_GOOGLE carries the fallback Location in Message.obj.
	 */
	final int 		MSG_LBS_TIMEOUT=100,MSG_LBS_GOOGLE=101;
	/**
	 * Non-null only while a lookup is running; stopLocation nulls it, and onClick and the fallback
	 * paths test it to tell whether a lookup is still in progress.
	 */
	LbsListener   	mLbsListener;
	/**
	 * Null until a fix arrives, then for example "31.2,121.5"; getLbs hands it out as is.
	 */
	String 			mLbsInfo;
	RotateAnimation mLbsAnimation;
	ImageView 		mLbsIView;
	/**
	 * A Handler built with no Looper argument is bound to the thread that creates this helper, so
	 * fallback results and the timeout run on that thread.
	 */
	LocalHandler	mHandler=new LocalHandler();
	GoogleMapsThread mGoogleMapsThread;
	
	View 			mPopView;
	/**
	 * Id of the toolbar button that last filled the popup; the list-item case uses it to decide
	 * whether to add the @ prefix.
	 */
	int 			mAction;
	TxtSelAdapter	mAdapterAT;
	EmotionAdapter	mAdapterEmotion;
	TxtSelAdapter	mAdapterTopic;
	/**
	 * Counts how many times the @ list has been built; loadData keeps rebuilding it until this
	 * reaches 2.
	 */
	int				mCountLoadAT;
	GridView 		mGridView;
	
	Html.ImageGetter imageGetter=new TextFormater.HtmlImageGetter();
	
	/**
	 * The activity's layout must already contain count_watcher, the insert_* buttons and content,
	 * because loadControls looks them up at once.
	 */
	public PublishViewHelper(Activity act,EditText e) {
		mActivity=act;
		mEditText=e;
		loadControls();
	}
	
	private void loadControls(){
		mCountWatcher=(TextView)mActivity.findViewById(R.id.count_watcher);
		mWatcher=new ITextWatcher(mCountWatcher);
		mEditText.addTextChangedListener(mWatcher);
		
		mLbsIView=((ImageView)mActivity.findViewById(R.id.insert_location));
		mLbsIView.setOnClickListener(this);
		mActivity.findViewById(R.id.insert_aita).setOnClickListener(this);
		mActivity.findViewById(R.id.insert_topic).setOnClickListener(this);
		mActivity.findViewById(R.id.insert_emotion).setOnClickListener(this);
		mActivity.findViewById(R.id.insert_location).setOnClickListener(this);
		mActivity.findViewById(R.id.content).setOnClickListener(this);

		// default position on
		if (Prefers.getPrefers().getValue("5000", 1)==1){
			// Passes false so that a device with no enabled provider gets no toast and no settings
			// screen on startup.
			openGPSSettings(false);
		}
	}

	public boolean isPoping(){
		return mWndPop!=null && mWndPop.isShowing();
	}

	public void dismissPopWnd(){
		if (mWndPop!=null)
			mWndPop.dismiss();
	}
	
	/**
	 * Closes the popup and unregisters the location listener and pending timeout; call it when the
	 * screen goes away.
	 */
	public void release(){
		dismissPopWnd();
		stopLocation();
	}

	/**
	 * useEmotion is never cleared, so after one image is inserted the text always goes through
	 * TextFormater.fromatInput instead of plain trimming.
	 */
	public String getEdit(){
		return useEmotion ? TextFormater.fromatInput(mEditText) : mEditText.getText().toString().trim();
	}

	/**
	 * Null text passes; text longer than Const.COUNT_MAX_VB shows a toast and returns false.
	 */
	public boolean checkEdit(){
		boolean ret=true;
		String str=getEdit();
		if (str!=null && str.length()>Const.COUNT_MAX_VB){
			Toast.makeText(mActivity, "输入信息过长！", Toast.LENGTH_SHORT).show();
			ret=false;
		}
		return ret;
	}


	public String getLbs() {
		return mLbsInfo;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.insert_aita:
		case R.id.insert_topic:
		case R.id.insert_emotion:
			// Hides the soft keyboard so it does not cover the popup.
			InputMethodManager t=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (t!=null)
				t.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The first press creates and shows the popup; later presses of any of the three
			// buttons toggle it, so pressing topic while the emotion popup is open closes it.
			if (mWndPop==null){
				mPopView = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.pop_wnd_select,null);
				mGridView=(GridView)mPopView.findViewById(R.id.grid);
				mWndPop = new PopupWindow(mPopView);
				mWndPop.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
				mWndPop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				mWndPop.showAsDropDown(mEditText,0,0);
			}else{
				if (mWndPop.isShowing())
					mWndPop.dismiss();
				else
					mWndPop.showAsDropDown(mEditText,0,0);
			}
			// Runs even when the popup was just dismissed, so the next show already has this
			// button's content.
			loadData(v.getId());
			break;
		case R.id.insert_location:
			// Three states: a stored fix asks to delete it, a running lookup is cancelled, and
			// otherwise a lookup starts with notify set so a disabled device opens the location
			// settings.
			if (mLbsInfo!=null){
				new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle("确认删除地理信息?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLbsInfo=null;
						mLbsIView.setImageResource(R.drawable.btn_insert_location_);
						Prefers.getPrefers().setValue("5000", 0);
					}
				}).setNegativeButton("取消",null).show();
			}else if (mLbsListener==null)
				openGPSSettings(true);
			else{
				stopLocation();
				mLbsIView.setImageResource(R.drawable.btn_insert_location_);
				Prefers.getPrefers().setValue("5000", 0);
			}
			break;
		case R.id.txt_sel_common:
			{
				// Inserts at the selection start, so any selected text stays in place and the new
				// text goes before it.
				int i=mEditText.getSelectionStart();
				String str=((TextView)v).getText().toString();
				// For the @ popup, an item "abc" is inserted as "@abc ".
				if (mAction==R.id.insert_aita)
					str="@"+str+" ";
				mEditText.getEditableText().insert(i, str);
				if ("##".equals(str)) //put cursor between the two '#'
					Selection.setSelection(mEditText.getEditableText(), i+1);
				mWndPop.dismiss();
				
				InputMethodManager s=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (s!=null)
					s.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT);
			}
			break;
		case R.id.content: //dismiss popup
			dismissPopWnd();
			break;
		case 1000: //emotion icon clicked
			{ //no need to offset cursor
				int i=mEditText.getSelectionStart();
				// The tag holds the drawable resource id set by EmotionAdapter; fromHtml with
				// imageGetter turns it into an image span.
				Spanned txt=Html.fromHtml("<img src='"+v.getTag()+"'/>",imageGetter,null);
				if (i==mEditText.getText().length())
					mEditText.append(txt);
				else
					mEditText.getEditableText().insert(i, txt);
				// The span watcher is attached only on the first image, since useEmotion is true
				// afterwards.
				if (!useEmotion)
					mWatcher.setCareSpan(mEditText.getEditableText());
				useEmotion=true;
			}
			break;
		default:
			break;
		}
	}

	private void openGPSSettings(boolean notify) {
		mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager==null){
			Toast.makeText(mActivity, "获取定位服务失败！", Toast.LENGTH_SHORT).show();
		}else if (isLocationProviderEnable(LocationManager.GPS_PROVIDER) || isLocationProviderEnable(LocationManager.NETWORK_PROVIDER)) {
			if (mLbsListener==null)
				mLbsListener=new LbsListener();
			if (mLbsAnimation==null){
				// Rotates about the icon's centre, one turn per 5 seconds, linear, repeated 100
				// times.
				mLbsAnimation=new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
				mLbsAnimation.setDuration(5000);
				mLbsAnimation.setRepeatCount(100);
				mLbsAnimation.setInterpolator(new LinearInterpolator());
			}
			mLbsIView.setImageResource(R.drawable.progress_circle);
			mLbsIView.clearAnimation();
			mLbsIView.startAnimation(mLbsAnimation);
			// Only enabled providers are returned; each non-passive one is asked for updates with
			// 0 ms and 0 m limits, so the first fix comes as soon as possible.
			List<String> pros=mLocationManager.getProviders(true);
			if (pros!=null){
				for (String s:pros){
					if ("passive".equals(s)) continue;
					mLocationManager.requestLocationUpdates(s, 0, 0,mLbsListener);
				}
			}
			// Removed by stopLocation; if it fires first, LocalHandler reports failure.
			mHandler.sendEmptyMessageDelayed(MSG_LBS_TIMEOUT, LBS_TIME_OUT);
			if (!Helper.isActive(mGoogleMapsThread)){
				mGoogleMapsThread=new GoogleMapsThread();
				mGoogleMapsThread.start();
			}
		} else if (notify) {
			Toast.makeText(mActivity,"GPS定位还没开启呢,可以显示视频位置呦！",Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			AppHelper.startActivity(intent,mActivity);
		}
	}

	/**
	 * A provider that throws on the query is treated as disabled.
	 */
	private boolean isLocationProviderEnable(String provider){
		boolean result=false;
		try{
			result=mLocationManager.isProviderEnabled(provider);
		}catch(Exception e){
			result=false;
			e.printStackTrace();
		}
		return result;
	}

	private void loadData(int action){
		mAction=action;
		ListView lv=(ListView)mPopView.findViewById(android.R.id.list);
		// Emotions show in the grid; @ names and topics share the list view.
		lv.setVisibility(action==R.id.insert_emotion ? View.GONE : View.VISIBLE);
		mGridView.setVisibility(action==R.id.insert_emotion ? View.VISIBLE : View.GONE);
		if (action==R.id.insert_topic){
			TextView tv=(TextView)mPopView.findViewById(R.id.title);
			tv.setText("推荐话题:");
			if (mAdapterTopic==null){
				// Each cached topic "news" becomes "#news#", and "##" is put first so a user can
				// type a new topic.
				List<String> list=new VBlogService().loadTopics(false);
				if (list==null) list=new ArrayList<String>();// none cached yet: fetched in the background
				int j=list.size();
				for (int i=0;i<j;i++)
					list.set(i,"#"+list.get(i)+"#");
				list.add(0,"##"); //first item is '##'
				mAdapterTopic=new TxtSelAdapter(mActivity);
				mAdapterTopic.setClickListener(this);
				mAdapterTopic.setListItems(list);
			}
			if (lv.getAdapter()!=mAdapterTopic)
				lv.setAdapter(mAdapterTopic);
		}else if (action==R.id.insert_emotion){
			TextView tv=(TextView)mPopView.findViewById(R.id.title);
			tv.setText("插入表情:");
			if (mAdapterEmotion==null){
				mAdapterEmotion=new EmotionAdapter();
				ArrayList<Integer> list=new ArrayList<Integer>(Const.EMOTION_RES.length);
				for (int i=0,j=Const.EMOTION_RES.length;i<j;i++)
					list.add(Const.EMOTION_RES[i]);
				mAdapterEmotion.setListItems(list);
			}
			if (mGridView.getAdapter()!=mAdapterEmotion)
				mGridView.setAdapter(mAdapterEmotion);
		}else if (action==R.id.insert_aita){
			TextView tv=(TextView)mPopView.findViewById(R.id.title);
			tv.setText("@一个谁:");
			// First open loads with the first argument true and sets the count to 1, the second
			// reloads with it false, and later opens reuse the adapter unless it is empty.
			if (mAdapterAT==null || mAdapterAT.getCount()==0 || (mCountLoadAT<2)) //reload for the first two times or while empty
			{
				List<String> list=new UserService().loadATObject(mCountLoadAT==0, false);
				mAdapterAT=new TxtSelAdapter(mActivity);
				mAdapterAT.setClickListener(this);
				mAdapterAT.setListItems(list);
				mCountLoadAT++;
			}
			if (lv.getAdapter()!=mAdapterAT)
				lv.setAdapter(mAdapterAT);
		}
	}

	/**
	 * Does nothing unless a lookup is running; it leaves the icon image to the caller, which sets
	 * the on or off image itself.
	 */
	private void stopLocation(){
		if (mLocationManager!=null && mLbsListener!=null){
			mLocationManager.removeUpdates(mLbsListener);
			mLbsListener=null;
			mLbsIView.clearAnimation();
			if (mHandler!=null)
				mHandler.removeMessages(MSG_LBS_TIMEOUT);
		}
	}

	private class LbsListener implements LocationListener {
		public LbsListener() {
		}

		@Override
		public synchronized void onLocationChanged(Location location) {
			if (location!=null){
				mLbsInfo=location.getLatitude()+","+location.getLongitude();
				stopLocation();
				mLbsIView.setImageResource(R.drawable.btn_insert_location);
				Prefers.getPrefers().setValue("5000", 1);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onProviderEnabled(String provider) {}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	private class EmotionAdapter extends ListBaseAdapter<Integer>{

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			ImageView img=null;
			// Cells are reused by the grid; only new cells get padding, id, background and the
			// click listener.
			if (convertView==null){
				img=new ImageView(mActivity);
				convertView=img;
				img.setPadding(0, 20, 0, 20);
				// Id 1000 routes a click on the cell to the emotion case in onClick.
				convertView.setId(1000);
				convertView.setBackgroundResource(R.drawable.bg_unit_words_del_selector);
				convertView.setOnClickListener(PublishViewHelper.this);
			}else
				img=(ImageView)convertView;
			int res=getItem(position);
			img.setImageResource(res);
			img.setTag(res);
			return convertView;
		}
	}
	
	private class LocalHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			// The timeout turns the lookup off, resets the icon and sets the preference to 0 so
			// the next screen does not start a lookup.
			case MSG_LBS_TIMEOUT:
				stopLocation();
				mLbsIView.setImageResource(R.drawable.btn_insert_location_);
				Prefers.getPrefers().setValue("5000", 0);
				Toast.makeText(mActivity, "定位失败!", Toast.LENGTH_SHORT).show();
				break;
			case MSG_LBS_GOOGLE:
				// The fallback fix is applied only if no provider fix or timeout has ended the
				// lookup.
				if (mLbsListener!=null){
					mLbsListener.onLocationChanged((Location)msg.obj);
				}				
				break;
			}
		}
	}
	
	private class GoogleMapsThread extends Thread{
		@Override
		public void run() {
			// Waits 6 seconds so the providers get the first chance, then skips the fallback if
			// the lookup has already ended.
			Helper.threadSleep(6000);
			if (mLbsListener==null) return;
			AppService s=new AppService();
			// The AppService call runs on this background thread; the result goes through the
			// handler so views are only touched on the handler's thread.
			Location loc=s.lbsGoogle(mActivity);
			if (loc!=null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_LBS_GOOGLE, loc));
		}
	}
}
