/*
 * Opens the page from the "Url" extra in a WebView with JavaScript enabled, and turns links
 * carrying "?cmd=" into app screens. MyWebClient keeps all navigation inside this WebView, first
 * passing a link's query part to callCmd, which opens CameraAct, a topic video list, a blog or a
 * user's home page. MyChromeClient feeds page titles and load progress to the header and to
 * setWebProgress. MyDownloadLis hands download URLs to the system. The header title comes from
 * "Title", falls back to "Topic", and otherwise comes from the page title.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.weibo.blog.AsyncTaskBlog;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.video.CameraAct;

public class WebviewAct extends Activity implements View.OnClickListener {
	WebView mWebView;
	ProgressBar mProgressBar;
	String mUrl;
	String webTitle;
	String mTopicID;
	String mTopicTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("Url");
		mTopicID = intent.getStringExtra("TopicID");
		mTopicTitle = intent.getStringExtra("Topic");
		webTitle = intent.getStringExtra("Title");
		if(webTitle==null) webTitle = mTopicTitle;
		
		new BaseFrameHead(this, R.layout.ad_webview, false,10,webTitle);		
		loadControls();

		if(Helper.isValidUrl(mUrl)){
			mWebView.loadUrl(mUrl);
		}else{
			// An invalid URL closes the screen, but onCreate carries on, so the debug log below
			// still runs.
			finish();
		}
		if(Logger.isDebug()){
			Logger.d("webview url="+mUrl+","+mTopicID);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();		
		WebView.disablePlatformNotifications();
	}
	@Override
	protected void onResume() {
		super.onResume();
		WebView.enablePlatformNotifications();
	}
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy and must not be touched afterwards.
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			// After a failed or missing load, getUrl may not pass isValidUrl; in that case the
			// original mUrl is loaded again instead of reloading.
			String urlString = mWebView.getUrl();
			if(Helper.isValidUrl(urlString)){
				mWebView.reload();
			}else{
				mWebView.loadUrl(mUrl);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键处理
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {  
			// Back walks the page history first, and leaves the activity only when there is no
			// history left.
			if (mWebView.canGoBack()) { 
				mWebView.goBack();
				return true;
			}  
		} 
		return super.onKeyDown(keyCode, event);
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(this.new MyWebClient());
		mWebView.setWebChromeClient(this.new MyChromeClient());
		mWebView.setDownloadListener(this.new MyDownloadLis());
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
	}
	
	/**显示进度条*/
	public void setWebProgress(int nProgress){
		// Example: progress 3 is shown as 10 so the bar visibly starts, and 100 or more hides the
		// bar.
		if(nProgress<10) nProgress = 10;
		if(nProgress >=100 ){
			mProgressBar.setVisibility(View.GONE);
		}else{
			if(mProgressBar.getVisibility() != View.VISIBLE){
				mProgressBar.setVisibility(View.VISIBLE);
			}
			mProgressBar.setProgress(nProgress);
		}
	}
	
	/**页面回调调用的指定Activity的方法*/
	private boolean callCmd(String toParse){
		//---------话题拍摄
		if(toParse.indexOf("cmd=1")!= -1){
			if(mTopicTitle!=null){
				// The topic is stored in CacheService under "CameraTopic", wrapped in '#', before
				// CameraAct starts.
				CacheService.set("CameraTopic", "#"+mTopicTitle+"#");
				startActivity(new Intent(this, CameraAct.class));
				return true;
			}
			
		}else if(toParse.indexOf("cmd=2")!= -1){
			if(mTopicID!=null){
				Intent intent = new Intent(this, PublicVideosAct.class).putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_TOPIC);
				intent.putExtra("Param", mTopicID).putExtra("Title", "#"+mTopicTitle+"#");
				startActivity(intent);
				return true;
			}
			
		}else if(toParse.indexOf("cmd=7")!= -1){
			String blog_id = Helper.getUrlParam(toParse, "blog_id");
			if(blog_id!=null && blog_id.length()>0){
				// The blog id is parsed with Helper.parseLong and handed to AsyncTaskBlog along
				// with this activity.
				new AsyncTaskBlog(Helper.parseLong(blog_id), this).execute();
			}
			// cmd=7 and cmd=8 consume the link even when blog_id or user_id is empty, so nothing
			// else loads for it.
			return true;
		}else if(toParse.indexOf("cmd=8")!= -1){
			String uid = Helper.getUrlParam(toParse, "user_id");
			if(uid!=null && uid.length()>0){
				startActivity(new Intent(this, HomePageAct.class).putExtra("UId", Helper.parseLong(uid)));
			}
			return true;
		}
		// Reached for cmd=1 or cmd=2 without the topic extras, or for no known cmd; the caller
		// then loads the URL as a normal page.
		return false;
	}

	public class MyWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url!=null){
				// Example: a link ending in ?cmd=8&user_id=5 gives callCmd the text
				// cmd=8&user_id=5.
				int nIdx = url.indexOf("?cmd=");
				if(nIdx!=-1){
					if(callCmd(url.substring(nIdx+1))) return true;//只有cmd符合规则,才阻止Url页面跳转
				}
			}
			
			if(Helper.isValidUrl(url)){
				view.loadUrl(url);
			}
			
			// Always returns true. Every navigation is loaded by this view itself, and a URL that
			// fails isValidUrl is simply not loaded.
			return true;
		}
	}

	public class MyChromeClient extends WebChromeClient{
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// A page title replaces the header only when no title came from the intent extras.
			if(webTitle==null){
				TextView txtView = (TextView)findViewById(R.id.title);
				txtView.setText(title);
			}
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setWebProgress(newProgress);
		}
	}

	/**
	 * 关于文件下载，也可以重载WebViewClient中的onLoadResource（）函数，根据contentType来判断是否是下载文件，
	 * 根据下载文件的url来下载
	 */
	public class MyDownloadLis implements DownloadListener{
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download URL goes to whichever app handles ACTION_VIEW; nothing is saved by this
			// screen.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}}

}
