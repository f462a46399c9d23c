/*
 * Holds app-wide static settings: a fixed log level, a release check that always returns true,
 * mutable string and boolean flags, and the activity class used as the default intent target.
 */
package a;

import com.bravatro.weibo.SquareAct;

public class Config {

    public static final int LOG_LEVEL = 2;
    public static boolean isRelease() {
    	return true;
    }
	
    public static String CP = "382";
    public static String SUB = "20205";
    public static boolean GALLERY_HELP_EXIST = false;	//是否显示图集详情介绍
    public static String SERVER = "0";
    public static boolean APP_ACCOUNT_LOGIN = false;//应用登录的模式
    public static boolean MELRATO_ACCOUNT_LOGIN = true;

    public static Class<?> DEFAULT_INTENT_CLASS = SquareAct.class;
    public static boolean BAR_CAMERA_WITH_TITLE = false;
}
