/*
 * Runs a token-in-redirect OAuth login for a SyncAccount inside a WebView. onCreate reads the
 * account that the chooser cached under "SyncAccount", picks the authorize URL by account id and
 * loads it. MyWebClient watches each page start for the redirect host and pulls access_token from
 * the URL. It then hands the token to AsyncOathLogin, or shows a failure toast and closes.
 * MyChromeClient feeds load progress to setWebProgress, which drives the progress bar and title.
 * onDestroy stops any running login, clears cookies and destroys the WebView.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpUrl;
import com.bravatro.weibo.model.SyncAccount;

/**
 * Oath方式登录:
 */
public class LoginOathWebAct extends Activity implements View.OnClickListener {
	SyncAccount mSyncAccount;
	/**
	 * Passed unchanged to AsyncOathLogin.
	 */
	boolean mAsUser;
	WebView mWebView;
	ProgressBar mProgressBar;
	AsyncOathLogin mAsyncLogin;
	String mUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Precondition: the cache must already hold the account, since accountName is read from it
		// on the next line.
		mSyncAccount = (SyncAccount) CacheService.get("SyncAccount", true);
		mAsUser = intent.getBooleanExtra("AsUser", false);
		
		new BaseFrameHead(this, R.layout.ad_webview, false, 10, mSyncAccount.accountName + "登录");
		loadControls();
		
		startLoad();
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
		if(mAsyncLogin!=null&&mAsyncLogin.isActive())
			AsyncOathLogin.wishStopPrev();
		// Clears every cookie in the app-wide CookieManager, not just this page's, so the next
		// authorization starts with no stored session.
		CookieManager.getInstance().removeAllCookie();
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			if(Helper.isValidUrl(mUrl)) mWebView.loadUrl(mUrl);
			break;
		}
	}
	
	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); //支持js:
        mWebView.setWebViewClient(new MyWebClient());
        mWebView.setWebChromeClient(new MyChromeClient());
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
	}
	
	private void startLoad() {
		// Only ID_sina and ID_douban get a URL. Any other id leaves mUrl null, which fails
		// isValidUrl and closes the screen. Both URLs ask for response_type=token.
		if(mSyncAccount.accoutId == SyncAccount.ID_sina) {
			mUrl = "https://api.weibo.com/oauth2/authorize?client_id=YOUR_WEIBO_CLIENT_ID&redirect_uri=http://www.melrato.example/&response_type=token&display=mobile";
		} else if(mSyncAccount.accoutId == SyncAccount.ID_douban) {
			mUrl = "https://www.douban.com/service/auth2/auth?client_id=YOUR_DOUBAN_CLIENT_ID&redirect_uri=http://www.melrato.example/&response_type=token";
		}
		if(Helper.isValidUrl(mUrl)) mWebView.loadUrl(mUrl);
		else finish();
	}
	
	private void loginOk(String token) {
		mAsyncLogin = new AsyncOathLogin(mAsUser, this, token, mSyncAccount);
		mAsyncLogin.execute();
	}
	private class MyWebClient extends WebViewClient {
		long pageOathTime;

		//在本WebView内打开有效链接:
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every valid navigation is loaded in this WebView, and true is returned so no
			// external browser handles it. Invalid URLs are dropped.
			if(Helper.isValidUrl(url)) view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The one-second window keeps a repeated start of the redirect page from handling the
			// token twice. pageOathTime starts at 0, so the first match passes.
			if(url!=null&&System.currentTimeMillis()-pageOathTime>1000) {
				if(url.startsWith("http://www.melrato.example")) { //截取授权的access token:
					pageOathTime = System.currentTimeMillis();
					mWebView.stopLoading();
					// '#' is given as the separator because a token response carries its
					// parameters in the URL fragment.
					HttpUrl httpUrl = new HttpUrl(url, '#');
					String token = httpUrl.getParam("access_token");
					// A token of one character or less counts as failure.
					if(token!=null&&token.length()>1) { //成功取得token
						loginOk(token);
					} else {
						Toast.makeText(LoginOathWebAct.this, mSyncAccount.accountName+"-授权失败...", Toast.LENGTH_SHORT).show();
						finish();
					}
					return;
				}
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load instead of proceeding.
			handler.cancel();
		}
	}
	
	private class MyChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			setWebProgress(newProgress);
	     }
	};

	public void setWebProgress(int nProgress) {
		// Progress is raised to at least 10. Reaching 100 hides the bar and, if the page has a
		// non-empty title, shows it in the header.
		if(nProgress<10) nProgress=10;
		if(nProgress<100) {
			if(mProgressBar.getVisibility()!=View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(nProgress);		
		} else {
			mProgressBar.setVisibility(View.GONE); //加载完毕时的处理:
			//显示加载后的标题：
			String title = mWebView.getTitle();
			if(title!=null&&title.length()>0) {
				TextView tvTitle = (TextView) findViewById(R.id.title);
				tvTitle.setText(title);
			}
		}
	}	
}
