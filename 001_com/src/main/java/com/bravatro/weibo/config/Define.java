/*
 * Holds constants that the rest of the app shares: the version number and its label, the skin
 * compatibility number, the database name, the network and APN codes, and a table of file
 * extensions paired with an array of mimetypes. Nothing here changes at runtime.
 */
package com.bravatro.weibo.config;

public class Define {

	public static final int APP_MAIN_VERSION = 2;
	public static final int APP_MINOR_VERSION = 5;
	public static final int  APP_BUILD_VERSION = 3;
	
	/**
	 * Packs the three parts into one number: 2*100 + 5*10 + 3 = 253. The parts stay readable as
	 * separate digits only while the minor and build numbers are single digits.
	 */
	public static final int APP_VER_CODE = 
			APP_MAIN_VERSION * 100 + //主版本号>2<位 
			APP_MINOR_VERSION  * 10  +  //次要版本号>1<位 
			APP_BUILD_VERSION;  //build 版本号>>0<位
	
	/**
	 * Builds "V2.5.3" from the same three parts, so the label and the code always change together.
	 */
	public static final String APP_VER = "V"+
			APP_MAIN_VERSION + "." +  //>2<位
			APP_MINOR_VERSION + "." +  //>1<位 
			APP_BUILD_VERSION; //>0<位
	
	//Gallery配置版本
	public static final int GALLERY_VERSION = 2;
	//Theme适配版本，只有当皮肤包的版本号与这个版本号一致时才允许切换
	public static final int THEME_VERSION = 104;

	public static final String FUN_DATABASE_NAME = "Fun_DB";

	public static final int NET_CARRIER_WIFI = 0;
	public static final int NET_CARRIER_MOBILE = 1;

	public static final int NET_INTERNET = 0;
	public static final int NET_PROXY = 1;
	//网络和APN定义
	public  static final int APN_ANY = 0;
	public  static final int APN_WAP = 1;
	public  static final int APN_NET = 2;
	// 文件扣展名及对应的mimetype识别
	public static final String MEDIA_SUPPORTED_EXT = //对这些多媒体类型进行内嵌播放处理
			"fun;" + "mp4;" + "3gp;" + "mp3;";

	/**
	 * Each extension fills a five-character slot, padded with spaces and ended by ';', for 26
	 * slots in all. Slot n pairs with index n of FILE_ENDING_MIMETYPE. For example, "jpeg" starts
	 * at character 15, which is slot 3, and index 3 holds "image/jpeg".
	 */
	public static final StringBuilder FILE_ENDING = new StringBuilder()
			.append("png ;gif ;jpg ;jpeg;bmp ;")
			.append("fsx ;fun ;3gp ;mp4 ;")
			.append("mp3 ;wav ;ogg ;mid ;midi;amr ;m4a ;") // 音频文件
			.append("jar ;zip ;rar ;gz  ;")
			.append("txt ;xml ;ini ;").append("htm ;html;") // 文本文件
			.append("apk ;")
		;
	// 扣展名对应的mimetype
	public static final String[] FILE_ENDING_MIMETYPE = {
			 "image/png"  //"png ;gif ;jpg ;jpeg;bmp "
			 ,"image/gif" 
			 ,"image/jpg" 
			 ,"image/jpeg"
			 ,"image/bmp"
			
			 ,"video/fsx" //"fsx ;fun ;3gp ;"
			 ,"video/fun"
			 ,"video/3gpp"
			 ,"video/mpeg" //"mp4 "
			
			 ,"audio/mpeg" //"mp3 ;wav ;ogg ;mid ;midi;amr ;"
			 ,"audio/wav"
			 ,"audio/x-ogg"
			 ,"audio/mid"
			 ,"audio/midi"
			 ,"audio/amr"
			 ,"video/fun" //"m4a"
			
			 ,"application/java-archive"//"jar "
			 ,"application/zip"//"zip ;"
			 ,"application/x-rar-compressed"//"rar ;"
			 ,"application/gzip"//"gz "
			
			 ,"text/plain" //"txt ;xml ;ini ;htm ;html"
			 ,"text/html"
			 ,"text/plain" 
			 ,"text/html" 
			 ,"text/html" 
			 ,"application/vnd.android.package-archive"
			};
}
