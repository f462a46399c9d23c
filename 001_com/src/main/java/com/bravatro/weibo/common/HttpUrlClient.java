/*
 * Downloads a URL to a file with a plain HttpURLConnection GET, overwriting any existing file, and
 * returns false on any exception.
 */
package com.bravatro.weibo.common;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlClient {
	public HttpUrlClient(){
	
	}
	
	public boolean download(String urlStr,String fileStr){
		long lStart=System.currentTimeMillis();
		HttpURLConnection httpURLConnection = null;
		FileOutputStream fileOutputStream = null;// 文件输出流
		InputStream is = null;
		try {
			URL url = new URL(urlStr);

			// 通过HTTP请求获取流
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// Both connect and read time out after 30 seconds; a timeout throws, so download
			// returns false.
			httpURLConnection.setConnectTimeout(30 * 1000);// 设置超时
			httpURLConnection.setReadTimeout(30 * 1000);// 读取超时
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.connect();

			// 得到连接的输入流
			is = httpURLConnection.getInputStream();

			// The file is opened only after the input stream is obtained, so a failed connection
			// leaves an existing file untouched, while a failure mid-copy leaves a partial file.
			fileOutputStream = new FileOutputStream(fileStr,false);
			byte[] by = new byte[5 * 1024];
			int len = -1;
			while ((len = is.read(by)) > -1) {
				fileOutputStream.write(by, 0, len); // 把buffer中的数据写入输出流
			}
			// Prints the milliseconds elapsed since the call began.
			System.out.println("hello.....ok...." + (System.currentTimeMillis() - lStart));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// 关闭流并释放连接
			Helper.closeInputStream(is);
			Helper.closeOutputStream(fileOutputStream);
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		return true;
	}
	
	

}
