/*
 * Holds shared, mutable static settings: the server base URL, the XML header, element names read
 * from responses, and result codes, where "ok" means success and the numeric strings are server
 * error codes.
 */
package com.bravatro.weibo.service;

public class ConstService
{
	static public String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	static public String SER_URL = "http://service.example:8080/bravatro-api-1.0/";
	
	static public String ELE_RET_VALUE = "value",
		ELE_RET_DES = "des";

	static public String ELE_USER_TOKEN = "user_tocken",
		ELE_USER_ID = "user_id",
		ELE_USER_NAME = "screen_name",
		ELE_USER_PROFILE = "user_image";

	static public String 
		RET_SUCCESS = "ok",
		RET_NOT_LOGIN = "40024",
		RET_USER_PASS = "40022",
		RET_ERR_VIDEO_PUBLISH = "40098",
		RET_ERR_LIKED = "40065";

}
