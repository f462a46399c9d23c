/*
 * Holds app-wide constants: user-facing messages, keys for session and cache entries and for
 * intent extras, time and size units, message codes, upload setting values, and the emoticon
 * drawable and caption tables. There is no logic here; other classes read these values.
 */
package com.bravatro.weibo;

public class Const{
	
	public static final String STR_ERR_OP="请求失败!";
	public static final String STR_NET_ERR="呀，网络好像有问题，再试试吧";

	/**
	 * Key strings for values kept in session storage. They only need to be unique among the keys
	 * used with the same store.
	 */
	public static final String SESSION_REFRESH = "Refresh";

	public static final String SESSION_CAMERA_TOPIC = "CameraTopic";	//话题关键字
	public static final String SESSION_LETTER_CAMERA = "LetterCamera";
	public static final String SESSION_PREV_ADAPTER = "PrevAdapter";

	public static final String STR_IS_FINISH = "IsFinish";
	public static final String STR_NEXT_INTENT = "NextIntent";
	
	public static final String STR_REDIRECT_INTENT = "RedirectIntent";	//重定向
    /**
     * Name strings that mark an authorized user and a visitor.
     */
    public static final String STR_OATH_USER="OAth*User";	//授权用户名
    public static final String STR_VISITOR_USER="Visitor*User";

	public static final String STR_TOKEN_UNKNOWN="token_unknow";

	//匿名用户注册推荐提示 
    public static final String SESSION_GUEST_REIGST_NOTICE="GuestRegist";

	
	public static final String VIEW_REFRESH="ViewRefresh";
	/**
	 * Products of int literals: 24*3600*1000 = 86,400,000, which fits in an int before being
	 * widened to long. A larger factor could overflow before the widening.
	 */
	public static final long DAY_MS=24*3600*1000;
	public static final long HOUR_MS=3600*1000;
	public static final long MIN_MS=60*1000;
	
	/**
	 * 1024*1024 = 1,048,576 bytes.
	 */
	public static final long MB_BYTE=1024*1024;

	public static final int PAGE_SIZE=24;
	
	/**
	 * Unlike the final fields, these two are mutable statics, so any class can change the limits
	 * at runtime.
	 */
	public static int DURATION_MAX_NORMAL=5;	//记录默认语音最长时间（秒） 
	public static int DURATION_MAX_CHECK=305000;		//记录编辑语音最长时间
	
	public static final String RECORD_FILE_SUFFIX=".3gp";
	
	public static final int COUNTS_AD_SHOW=3;	//显示多次后广告退出
	public static final int TIPS_COUNT=1;
	
	
    public static final String FILE_LOGIN="login_name.txt";
	public static final String FILE_SEARCH_KEY="search_key.txt";

	/**
	 * Three values for the upload setting, 0 to 2. Code storing or comparing the setting must use
	 * these numbers.
	 */
	public static final int SET_UPLOAD_STYLE_WIFI=0;
	public static final int SET_UPLOAD_STYLE_ON=1;
	public static final int SET_UPLOAD_STYLE_CLOSE=2;
	
	/**
	 * Separator used between entries of the special-user list when it is kept as a single string.
	 */
	public static final String SEP_SPECIAL_USER=",";

	//---------msg--------
	public static final int WHAT_IMAGE_LOAD_OK=200;
	/**
	 * Message "what" codes, numbered consecutively from 200, so each handler case can tell them
	 * apart.
	 */
	public static final int MSG_WHAT_REFRESH=201;
	public static final int MSG_WHAT_UNREAD_TOAST_SHOW=202;
	public static final int MSG_WHAT_TIMER=203;
	public static final int MSG_WHAT_AD_SWITCH=204;

	//-----------emotion------------------
	public static final int COUNT_MAX_VB=140;	//VB发送发布最多140字
    /**
     * Emoticon drawables. This table and EMOTION_DES both hold 45 entries, so one index can
     * address an image and its caption together; adding to one table means adding to the other at
     * the same position.
     */
    public static final int[] EMOTION_RES={
    	R.drawable.face_bizui,
    	R.drawable.face_bulini,
    	R.drawable.face_chanzui,
    	R.drawable.face_clock,
    	R.drawable.face_coffe,
    	R.drawable.face_cool,
    	R.drawable.face_dangao,
    	R.drawable.face_ding,
    	R.drawable.face_ganbei,
    	R.drawable.face_guzhang,
    	R.drawable.face_haixiu,
    	R.drawable.face_han,
    	R.drawable.face_hanxiao,
    	R.drawable.face_haose,
    	R.drawable.face_haqian,
    	R.drawable.face_heihei,
    	R.drawable.face_hezhuo,
    	R.drawable.face_jingya,
    	R.drawable.face_koubi,
    	R.drawable.face_kuangtu,
    	R.drawable.face_lvye,
    	R.drawable.face_meiyan,
    	R.drawable.face_money,
    	R.drawable.face_niu,
    	R.drawable.face_no,
    	R.drawable.face_ohye,
    	R.drawable.face_ruo,
    	R.drawable.face_shengbing,
    	R.drawable.face_shengqi,
    	R.drawable.face_shiwang,
    	R.drawable.face_shuijiao,
    	R.drawable.face_sui,
    	R.drawable.face_taiyang,
    	R.drawable.face_taoyan,
    	R.drawable.face_tianzhen,
    	R.drawable.face_weiqu,
    	R.drawable.face_weixiao,
    	R.drawable.face_xiao,
    	R.drawable.face_xin,
    	R.drawable.face_xinsui,
    	R.drawable.face_xu,
    	R.drawable.face_yanjiang,
    	R.drawable.face_yewan,
    	R.drawable.face_zhuakuang,
    	R.drawable.face_zhutou,
    };
    
    /**
     * Captions for the emoticons, in the same order as EMOTION_RES.
     */
    public static final String[] EMOTION_DES={
    	"闭嘴","懒得理你","馋嘴","闹钟","咖啡","很酷","蛋糕","顶","啤酒","鼓掌","害羞","汗","憨笑",
    	"好色","大哈气","嘿嘿","合作愉快","吃惊!","扣鼻屎","狂吐","绿叶","媚眼","金钱","强","NO",
    	"哦耶","差劲","生病了","生气","失望","睡觉","哀","太阳","讨厌","天真","委屈","微笑","呲牙坏笑",
    	"心","心碎了","嘘","演讲","夜晚","抓狂","猪头"
    };
}
