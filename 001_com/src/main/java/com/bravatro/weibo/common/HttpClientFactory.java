/*
 * Hands out one shared Apache HttpClient from a lazily created singleton, rebuilding it whenever
 * NetManager's network type differs from the type the current client was built for. getInstance
 * and getHttpClient are synchronized, so the rebuild and the idle-connection sweep run under the
 * lock. Every few calls the sweep closes connections idle over 10 seconds. release shuts the
 * connection manager down.
 */
package com.bravatro.weibo.common;

import com.bravatro.weibo.config.NetManager;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory{
		static HttpClientFactory _instance;

		HttpClient mHttpClient;
		/**
		 * Socket read timeout of 30 s and connect timeout of 8 s, both in milliseconds.
		 */
		final int TIME_OUT = 1000* 30;
		final int TIME_OUT_CONNECT = 1000 * 8;
		/**
		 * Network type the current client was built for; -1 before the first build.
		 */
		int mNetType = -1;
		int mCheckInterval = 0;

		private HttpClientFactory(){}

		public static synchronized HttpClientFactory getInstance(){
			if(_instance == null){
				_instance = new HttpClientFactory();
			}
			return _instance;
		}

		public synchronized HttpClient getHttpClient(){
			if(mNetType != NetManager.mNetType){
				generateClient();
			}
			// The counter rises once per call and checkExpire resets it, so the first sweep comes
			// on the sixth call and then every fifth.
			if(mCheckInterval > 4){
				checkExpire();
			}
			mCheckInterval++;
			return mHttpClient;
		}

        public void release(){
            if(mHttpClient!=null && mHttpClient.getConnectionManager()!=null){
                mHttpClient.getConnectionManager().shutdown();
            }
        }

		// 释放过期的连接
		private void checkExpire(){

			ThreadSafeClientConnManager manager = (ThreadSafeClientConnManager)mHttpClient.getConnectionManager();
			if (manager!=null) {
				manager.closeIdleConnections(10, TimeUnit.SECONDS);
			}
			mCheckInterval = 0;
		}

		private void generateClient(){
			mNetType = NetManager.mNetType;
			HttpParams httpParams = new BasicHttpParams();

			// 设置代理ip，端口
			if (NetManager.mNetType == 1 && NetManager.mProxyHost != null) {
				// The proxy is set only when the type is 1 and a proxy host is known.
				HttpHost proxy = new HttpHost(NetManager.mProxyHost, NetManager.mProxyPort);
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, TIME_OUT);
			httpParams.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT_CONNECT);

			SchemeRegistry schReg = new SchemeRegistry();
			// Only plain http on port 80 is registered with the connection manager.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams,schReg);

			mHttpClient = new DefaultHttpClient(conMgr, httpParams);
		}
	};
