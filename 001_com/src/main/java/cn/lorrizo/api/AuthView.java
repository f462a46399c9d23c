/*
 * Runs an OAuth token login in a web view: onCreate reads the intent extras, adds
 * response_type=token and loads the authorize URL built from them. The web view client checks each
 * page start, and when a URL begins with the redirect_uri extra, its query is parsed into a Bundle
 * and returned as the activity result before the activity finishes. Other page loads show a
 * progress dialog, which a finished page or a load error hides, and every dialog change goes
 * through one handler.
 */
package cn.lorrizo.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorrizo.api.http.HttpHelper;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AuthView extends Activity {
	private static final String TAG = "AuthView";

	private ProgressDialog progressDialog;
	private String redirectURI;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Case -1 falls through into case 0, so finishing also dismisses the dialog; 0 only
			// hides it, and any other code, such as 1, shows it.
			case -1:
				AuthView.this.finish();
			case 0:
				progressDialog.dismiss();
				break;
			default:
				progressDialog.show();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请求中,请稍候...");

		WebView webview = new WebView(this);
		setContentView(webview);
		WebSettings webSetting = webview.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webview.setWebChromeClient(new AuthWebChromeClient());
		webview.setWebViewClient(new AuthWebViewClient());

		Bundle parameters = getIntent().getExtras();
		// The intent must carry extras that include redirect_uri, since a null value would make
		// the startsWith check in onPageStarted throw.
		redirectURI = parameters.getString("redirect_uri");
		webview.loadUrl(generateURL(parameters));
	}

	private String generateURL(Bundle parameters) {
		parameters.putString("response_type", "token");

		return HttpHelper.generateURIWithQueryString(
				"https://oauth.api.189.cn/emp/oauth2/authorize", parameters)
				.toString();
	}

	private Bundle parseResult(String resultURI) {
		Bundle result = new Bundle();
		try {
			// Only the query part is read: for example, ?access_token=abc&expires_in=3600 gives
			// two string extras, and a malformed URI is rethrown as a RuntimeException.
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(
					resultURI), "UTF-8");
			for (NameValuePair nameValuePair : parameters) {
				result.putString(nameValuePair.getName(),
						nameValuePair.getValue());
			}
			return result;
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			throw new RuntimeException(e);
		}
	}

	private class AuthWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			AuthView.this.setTitle(title);
		}

	}

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, String.format("OpenURL: %s", url));
			if (url.startsWith(redirectURI)) {
				Log.i(TAG, String.format("ResultURL: %s", url));
				// The finish request is queued on the handler, so setResult below runs first and
				// the result is in place when the activity closes.
				handler.sendEmptyMessage(-1);
				Intent result = new Intent();
				result.putExtras(parseResult(url));
				setResult(RESULT_OK, result);
				view.stopLoading();
			} else {
				handler.sendEmptyMessage(1);
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			handler.sendEmptyMessage(0);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			handler.sendEmptyMessage(0);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}
	}

}
