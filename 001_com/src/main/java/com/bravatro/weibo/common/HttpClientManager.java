/*
 * Performs one HTTP request per call through the client from HttpClientFactory, either buffering
 * the body in memory for text results or streaming it to a file for downloads. requestUrl,
 * requestUrlOnce and downloadUrl set the URL and target path, then call execute. execute resets
 * per-request state, builds a GET or POST from any post data and adds default and caller headers.
 * It then checks status, entity and content type and unwraps gzip or deflate bodies. The result,
 * error code, headers and byte counts stay in fields that the getters read afterward, so each call
 * overwrites the previous request's state.
 */
package com.bravatro.weibo.common;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.config.NetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class HttpClientManager{

		public final static int ERR_OK=0;
		public final static int ERR_SPACE=1;
		public final static int ERR_CONTENT_TYPE=2;
		public final static int ERR_RESPONSE=3;
		public final static int ERR_RESPONSE_ENTITY=4;
		public final static int ERR_STOPED=5;
		public final static int ERR_UNKNOW=10;
	
	
	
		/**
		 * requestUrl tries up to TRY_COUNT times and downloadUrl up to TRY_COUNT_DOWN times before
		 * giving up.
		 */
		final int TRY_COUNT=2;
		final int TRY_COUNT_DOWN=4;

		Header[] m_responseHeaders;
		Header m_headerContentType;
		String mUrl,mStorePath;
		
		boolean mResumeFromBreak;
		/**
		 * Polled between reads of the response body. reset clears it when execute starts, so
		 * requestStop only ends a transfer already underway. The flag then stays true, so the
		 * retry loops stop as well.
		 */
		volatile boolean m_bRequestStop;

		/**
		 * Set from the entity length, which is -1 when the server sends none. m_lRecevLen only
		 * grows in the file branch of execute, so in-memory requests report zero received bytes.
		 */
		long m_lConetnLen;
		long m_lRecevLen;
		
		/**
		 * reset does not clear the post data, so it carries over to later requests until
		 * setPostData replaces it. When both are set, getRequestBase uses the string.
		 */
		String mStrPost; //post data
		byte[]  mBytePost;
		ByteArrayOutputStream mByteArrayOutputStream;
		/**
		 * Extra request headers as Name: value lines joined by CRLF; addHead applies them after
		 * the defaults.
		 */
		String m_strHeads;
		int m_nErr=ERR_OK;

		public HttpClientManager(){
			
		}
		
		public void setPostData(String strPostData,byte[] byteData){
			mStrPost=strPostData;
			mBytePost=byteData;
		}
		
		public void set(String url,String heads)
		{
			mUrl=url;
			m_strHeads=heads;
		}
		
	
		/**
		 * 请求url页面，失败时重试，返回内容
		 * @param url
		 * @return
		 */
		public String requestUrl(String url){
			mUrl=url;
			mStorePath=null;
			String content=null;
			for(int i=0;i<TRY_COUNT&&!m_bRequestStop;i++){
				if(execute()){//成功返回
					content=getStrContent();
					return content;
				}
				else{
					Logger.d("requet errCode:"+getErr()+" "+url);
				}
			}			
			return null;
		}
		
		/**
		 * 请求一次url，返回response内容
		 * @param url
		 * @return
		 */
		public String requestUrlOnce(String url){
			mUrl=url;
			mStorePath=null;
			String content=null;
			if(execute()){//成功返回
				content=getStrContent();
				return content;
			}
			else{
				Logger.d("requet err:"+getErr()+" "+url);
			}		
			return null;
		}
		
		public boolean downloadUrl(String url,String storePath,boolean resumeFromBreak){
			mUrl=url;
			mStorePath=storePath;
			mResumeFromBreak=resumeFromBreak;
			// With resume on, addHead reads the file length again on each attempt, so a retry asks
			// only for the bytes after what earlier attempts wrote.
			for(int i=0;i<TRY_COUNT_DOWN && !m_bRequestStop;i++){
				if(execute()){//成功返回
					return true;
				}
			}
			Logger.d("download:"+m_nErr+" "+url);
			return false;
		}
		
		
		public boolean execute(){
			reset();
			HttpClient httpclient=HttpClientFactory.getInstance().getHttpClient();
			InputStream iStream=null;
			FileOutputStream oStream=null;
			HttpResponse httpResponse=null;
			HttpEntity entity;
			HttpRequestBase httpRequestBase;
			if(Logger.isDebug()){
				Logger.d(mUrl);
				if(mStrPost!=null){
					Logger.d("post data="+mStrPost);
				}
			}
			try{
				
				httpRequestBase=getRequestBase();
				addHead(httpRequestBase);
				httpResponse= httpclient.execute(httpRequestBase);
				// A missing response, a missing status line or any status of 400 or above fails
				// with ERR_RESPONSE; lower codes go on to body reading.
				if(httpResponse==null || httpResponse.getStatusLine()==null || httpResponse.getStatusLine().getStatusCode()>=400){
					if(httpResponse!=null && httpResponse.getStatusLine()!=null)
						Logger.d("response statuscode:"+httpResponse.getStatusLine().getStatusCode());
					m_nErr=ERR_RESPONSE;
					return false;
				}
				m_responseHeaders=httpResponse.getAllHeaders();
				entity = httpResponse.getEntity();
				if(entity==null){
					m_nErr=ERR_RESPONSE_ENTITY;
					return false;
				}
				m_headerContentType=entity.getContentType();
				// The content type is checked before the body is read, so a rejected page is never
				// buffered.
				if(!checkRespContentType()){
					m_nErr=ERR_CONTENT_TYPE;
					return false;
				}
				// The last Content-Encoding header picks the decoder by case-insensitive
				// substring: a value containing gzip wraps the stream in GZIPInputStream, deflate
				// in InflaterInputStream, and anything else reads the raw entity.
				Header contentEncodingHeader = httpResponse.getLastHeader("Content-Encoding");
				//处理gzip网络数据
			    if (contentEncodingHeader!=null && contentEncodingHeader.getValue().toLowerCase().indexOf("gzip") != -1) {
					iStream=new GZIPInputStream(entity.getContent());				
			    } else if (contentEncodingHeader!=null && contentEncodingHeader.getValue().toLowerCase().indexOf("deflate") != -1) {
					iStream=new InflaterInputStream(entity.getContent());
			    } else {
			    	iStream=entity.getContent();
			    
			    }
			    
			    if(iStream==null){
					m_nErr=ERR_RESPONSE_ENTITY;
					return false;		    	
			    }
			    
				int nLen;
				// The long length is cast to int. A length of -1 (unknown) gives a default-sized
				// buffer, while a known length of 1000 presizes it to 1010 bytes.
				nLen=(int) entity.getContentLength();
				byte[] data=new byte[5*1024];
				m_lConetnLen=nLen;
				// A null store path means an in-memory request, read back later by getStrContent
				// or getByteContent; otherwise the body goes to the file.
				if(mStorePath==null){
					if(m_lConetnLen>0)
						mByteArrayOutputStream=new ByteArrayOutputStream(nLen+10);
					else
						mByteArrayOutputStream=new ByteArrayOutputStream();
					
					while((nLen=iStream.read(data))>-1 && !m_bRequestStop){
						mByteArrayOutputStream.write(data, 0, nLen); // 把buffer中的数据写入输出流
					}
				}
				else{
					File destFile=new File(mStorePath);
					if(!destFile.exists())destFile.createNewFile();
					// Append mode on resume when the server answers 206, so the ranged body continues
					// the existing file; otherwise the file is truncated.
					oStream=new FileOutputStream(destFile,mResumeFromBreak && httpResponse.getStatusLine().getStatusCode()==206);
					while((nLen=iStream.read(data))>-1 && !m_bRequestStop){
						oStream.write(data,0,nLen);
						m_lRecevLen+=nLen;
					}
				}
				// A stop during reading leaves partial data, so the call still fails, with
				// ERR_STOPED.
				if(m_bRequestStop){
					Logger.d("httpclient request stop!");
					m_nErr=ERR_STOPED;
					return false;
				}
				return true;
			}
			catch(Exception e){
				System.err.println("excepion url="+mUrl);
				e.printStackTrace();
				// Any exception, including I/O and decompression errors, becomes ERR_UNKNOW. The
				// finally block closes both streams and drains the response on every path, early
				// returns included.
				m_nErr=ERR_UNKNOW;
			}//end try-catch
			finally{
				Helper.closeInputStream(iStream);
				Helper.closeOutputStream(oStream);
				closeResponse(httpResponse);
			}
			return false;
		}

	
		
		/**
		 * Consumes whatever remains of the entity so the connection can be released; errors are
		 * printed and ignored.
		 */
		private void closeResponse(HttpResponse response){
			if(null!=response){
                try{
						HttpEntity entity = response.getEntity();
						if(null!=entity){
							entity.consumeContent();
						}
				}
                catch(Exception e){
                     e.printStackTrace();
				} 
             }
           
		}


		/**
		 * Returns text only after a successful in-memory request. After a download to file or a
		 * failure the buffer is null, so the result is null.
		 */
		public String getStrContent(){
			if(m_nErr==ERR_OK && mByteArrayOutputStream!=null){
				try{
					if(Logger.isDebug()){
						Logger.println();
						Logger.d(mByteArrayOutputStream.toString("UTF-8"));
					}
					// Bodies whose content type contains application/x-vdata are passed as bytes
					// to vlk_code.decode; all others are decoded as UTF-8.
					if(getContentType().indexOf("application/x-vdata")!=-1){
						return new vlk_code().decode(mByteArrayOutputStream.toByteArray());
					}
					return mByteArrayOutputStream.toString("UTF-8");
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			Logger.d("request err:="+m_nErr);
			return null;
		}
		
		public byte[] getByteContent(){
			if(m_nErr==ERR_OK && mByteArrayOutputStream!=null){
				return mByteArrayOutputStream.toByteArray();
			}
			return null;
		}
		
		public void requestStop(){
			m_bRequestStop=true;
		}
		
		// 获取内容长度，注意-1的情况
		public long getContentLenth(){
			// A negative length is clamped to 0 and stored, so callers dividing by it must still
			// check for zero.
			if(m_lConetnLen<0) m_lConetnLen=0;
			return m_lConetnLen;
		}
		
		// 有可能大于 contentlength 
		public long getRevDataSize(){
			return m_lRecevLen;
		}
		
		// 数据接收进度, contentLenth 未知时返回10
		public int getProgress(){
			// Percentage of received over total bytes, e.g. 512 of 2048 gives 25; with no known
			// length it returns a fixed 10.
			if(m_lConetnLen>0)
				return (int) (m_lRecevLen*100/m_lConetnLen);
			return 10;
		}
		
		public int getErr(){
			return m_nErr;
		}
		
		public String getContentType(){
			String ctp=null;
			if(m_headerContentType!=null){
				ctp=m_headerContentType.getValue();
			}
			// Falls back to text/html when the entity had no Content-Type, and that fallback also
			// decides the x-vdata check in getStrContent.
			if(ctp==null)ctp="text/html";
			return ctp;
		}
		
		public String getResponseHeader(){
			if(m_responseHeaders!=null){
				StringBuilder sBuilder=new StringBuilder();
				// The status line is always written as 200 OK, whatever the real status was.
				// Headers follow one per CRLF line, and the final CRLF is trimmed.
				sBuilder.append("HTTP/1.1 200 OK").append("\r\n");
				for(int i=0,j=m_responseHeaders.length;i<j;i++){
					sBuilder.append(m_responseHeaders[i].getName())
					.append(": ").append(m_responseHeaders[i].getValue()).append("\r\n");
				}
				sBuilder.setLength(sBuilder.length()-2);
				return sBuilder.toString();
			}
			return null;
		}
		
		private void reset(){
			m_nErr=ERR_OK;
			m_bRequestStop=false;
			m_lConetnLen=0;
			m_lRecevLen=0;
			mByteArrayOutputStream=null;
			m_headerContentType=null;
			m_responseHeaders=null;
		}
		
		
		/**
		 * String post data takes priority over byte post data, and with neither a GET is built. If
		 * the string entity cannot be created, the POST is sent without a body.
		 */
		private  HttpRequestBase getRequestBase(){
			HttpRequestBase httpRequestBase;
			if(mStrPost!=null){
				HttpPost httpPost=new HttpPost(mUrl);
				httpRequestBase=httpPost;
				try {
					StringEntity entity=new StringEntity(mStrPost,"UTF-8");
					entity.setContentType("text/plain; charset=UTF-8");
					httpPost.setEntity(entity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(mBytePost!=null){
				HttpPost httpPost=new HttpPost(mUrl);
				httpRequestBase=httpPost;
				ByteArrayEntity byteArrayEntity=new ByteArrayEntity(mBytePost);
				httpPost.setEntity(byteArrayEntity);
			}
			else{
				httpRequestBase=new HttpGet(mUrl);
			}
			return httpRequestBase;
		}

		private void addHead(HttpRequestBase httpRequestBase)
		{	
			httpRequestBase.addHeader("Accept", "*/*");
			httpRequestBase.addHeader("Accept-Language", "zh-ch, zh");
			httpRequestBase.addHeader("Accept-Charset", "iso-8859-1, us-ascii, utf-8");
			// Compression is requested only for in-memory GETs; downloads and POSTs receive the
			// body uncompressed unless the server compresses anyway.
			if(mStorePath==null && mStrPost==null && mBytePost==null)
				httpRequestBase.addHeader("Accept-Encoding", "gzip,deflate");
			httpRequestBase.addHeader("User-Agent","Mozilla/5.0 (Linux; U; Android "+SkinDef.ANDROID_VERSION+"; V2.5.3)");
			// Defaults are added first and caller headers go through setHeader, so a caller line
			// such as Accept: text/html replaces the default Accept. Lines with no colon or with
			// an empty name are skipped.
			if(m_strHeads!=null && m_strHeads.length()>0)//若果用户有设置http请求头则，先添加最好的，以便于用户可以override
			{
				String[] heads=m_strHeads.split("\r\n");
				int pos;
				String hName,hValue;
				for(int i=0,j=heads.length;i<j;i++){
					if((pos=heads[i].indexOf(":"))==-1) continue;
					hName=heads[i].substring(0, pos).trim();
					if(hName.length()==0) continue;
					hValue=heads[i].substring(pos+1).trim();
					httpRequestBase.setHeader(hName, hValue);
				}
			}
			// With resume on and an existing file of 1000 bytes, this sends Range: bytes=1000-. A
			// missing or empty file sends no Range, so the full body is fetched.
			if(mResumeFromBreak && mStorePath!=null){
				File destFile=new File(mStorePath);
				long lFrom=0;
				if(destFile.exists()) lFrom=destFile.length();
				if(lFrom>0){
					StringBuilder sBuilder=new StringBuilder();
					sBuilder.append("bytes=").append(lFrom).append("-");
					httpRequestBase.addHeader("Range", sBuilder.toString());
				}
			}
		}
		
		
		private boolean checkRespContentType(){
			// 网络类型为1时, wap.wml 类型的响应视为无效
			if(m_headerContentType!=null ){
				// When NetManager.mNetType is 1, a content type containing wap.wml is rejected;
				// any other network type accepts every content type.
				if(NetManager.mNetType==1){
					String contType=m_headerContentType.getValue();
					if(!Helper.isNullEmpty(contType) &&
							contType.indexOf("wap.wml")!=-1)
						return false;
				}
			}
			return true;
		}
}
