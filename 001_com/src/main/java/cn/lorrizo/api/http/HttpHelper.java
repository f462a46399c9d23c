/*
 * Both methods flatten a Bundle into name/value pairs through toPairs, reading each value with
 * getString, so a non-string entry becomes a null value. generateURIWithQueryString builds a URI
 * with the pairs in the query string. doPost sends them as a UTF-8 form body from a new thread and
 * gives the reply text, or any exception, to an AccessTokenRequestListener.
 */
package cn.lorrizo.api.http;

import android.os.Bundle;

import cn.lorrizo.api.http.requestlistener.AccessTokenRequestListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 189开放平台的请求工具：带参数的授权地址，以及后台线程里的表单POST
 */
public final class HttpHelper {
	private HttpHelper() {
	}

	public static URI generateURIWithQueryString(String baseUrl, Bundle params) {
		// URLEncodedUtils form-encodes each name and value as UTF-8 and joins the pairs with '&'.
		// For example, {a=1, b="x y"} gives base?a=1&b=x+y. An empty Bundle still leaves a
		// trailing '?'.
		return URI.create(baseUrl + "?" + URLEncodedUtils.format(toPairs(params), "UTF-8"));
	}

	/**
	 * Posts params as a form on a new thread; headers may be null. The reply text, or the
	 * exception, goes to the listener on that thread.
	 */
	public static void doPost(final String url, final Bundle headers, final Bundle params,
			final AccessTokenRequestListener listener) {
		// Each call starts its own thread, so concurrent posts run in parallel, and every listener
		// callback runs off the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					if (headers != null) {
						for (String key : headers.keySet())
							post.addHeader(key, headers.getString(key));
					}
					post.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						HttpResponse response = client.execute(post);
						// The body is read as text whatever the HTTP status, so an error page also
						// reaches onComplete.
						listener.onComplete(EntityUtils.toString(response.getEntity(), "UTF-8"));
					} finally {
						// The one-off client's connections are released whether or not execute or
						// reading the body threw.
						client.getConnectionManager().shutdown();
					}
				} catch (Exception e) {
					// Failures while building, sending or reading end up here, and so does an
					// exception thrown by onComplete itself.
					listener.onException(e);
				}
			}
		}.start();
	}

	private static List<NameValuePair> toPairs(Bundle params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : params.keySet())
			pairs.add(new BasicNameValuePair(key, params.getString(key)));
		return pairs;
	}
}
