/*
 * Splits a URL at the given separator character into a body and key=value pairs that getParam
 * looks up. Pairs that don't split into exactly two parts stay as empty entries and never match.
 */
package com.bravatro.weibo.common;

public class HttpUrl {
	String params; // 参数字符串
	String body; // url内容
	String[][] keyValues;
	public HttpUrl(String url,char omit){
		int pos=url.indexOf(omit);
		body=url.substring(0, pos==-1?url.length():pos);
		// E.g. "p?a" has only one character after the separator, so no parameters are parsed.
		if(pos==-1 || pos>=url.length()-2) // 没有参数时只保留body
			return;
		String[] pkv=url.substring(pos+1).split("&");
		String[] kv;
		keyValues=new String[pkv.length][0];
		for(int i=0,j=pkv.length;i<j;i++){
			kv=pkv[i].split("=");
			if(kv.length!=2) continue;
			keyValues[i]=kv;
		}
	}
	
	public String getBody(){
		return body;
	}
	
	public String getParam(String key){
		if(keyValues!=null){
			for(int i=0,j=keyValues.length;i<j;i++){
				if(keyValues[i].length==2 && key.equals(keyValues[i][0]))
					return keyValues[i][1];
			}
		}
		return null;
	}
	
	
}
