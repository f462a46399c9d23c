/*
 * Keeps static state for the whole process: the application context, an optional skin package
 * context, device facts, screen size and storage paths. initEnvirment must run once, after context
 * is assigned. It fills the device fields first, then the screen metrics, then the storage paths.
 * Only after that does it hand APP_PATH to the logger and the context to NetManager. getDrawable
 * and getColor read from the skin context when swithTheme has set one, and from the app context
 * otherwise.
 */
package com.bravatro.weibo.config;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.ThemeSkinAct;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.player.CallListener;

import java.io.File;
import java.util.List;

public class MyEnvironment {
    
	/**
	 * Must be set before any method here runs, because every method reads it.
	 */
	public static Context  context = null; 
	//当换肤换肤时themePkg/themeContext中记录该皮肤记录
	public static String themePkg = null;
	public static Context  themeContext = null;  // null 表示使用默认资源
	public static  NetManager netManager = null ;
	public static  CallListener  callListener = null ; 
	
	
	/**
	 * These defaults stay in place when initOS cannot read the platform values.
	 */
	public static int API_LEVEL = 3;
	public static String MANUFACTURER = "generic";
	public static boolean BE_OMS = false; 
	
	public static String APP_PATH = "";
	public static String APP_TMP_PATH ="";
	public static String PATH_PROFILE = "";
	public static String	PATH_VIDEO = "";
	public static String	PATH_CAMERA = "";
	public static String	PATH_XML = "";
	public static String	PATH_OTHER = "";
	
	public static String	PATH_DB;
		
	public static int 	ScreenW = 320; 
	public static int 	ScreenH = 480;
	public static int	StatusBarHeight = 38;
	public static float  	Density = 1;
	public static int	PxDip10 = 0;
	
	public static void initEnvirment(){
		// Runs first because NetManager.setContext, called below, reads BE_OMS.
		MyEnvironment.initOS();
		
		WindowManager wm = 
		(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		ScreenH  = display.getHeight();
		ScreenW = display.getWidth();
		
		// Stores the size in portrait form, so ScreenH is always the longer side whatever the
		// current orientation.
		if(ScreenH  < ScreenW ){
			int tmp = ScreenH;
			ScreenH = ScreenW;
			ScreenW = tmp;
		}
		
	
		// A height below 480 gives 19, below 800 gives 25, and 800 or more keeps the default 38.
		// For example, 320x480 gets 25 and 480x800 keeps 38.
		if(ScreenH < 480)
			StatusBarHeight = 19;
		else if(ScreenH < 800 )
			StatusBarHeight = 25;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Density  = dm.density;
		PxDip10 = AppHelper.dip2px(10);
		SkinDef.init(context);		
		
		MyEnvironment.initStorePath();
		
		// Must come after initStorePath, since it takes APP_PATH, which is empty until that call.
		Logger.getThis().init(MyEnvironment.APP_PATH);
		NetManager.setContext(context);
		SkinDef.onPostInit();
	}
   
	public static void initStorePath(){
		StringBuilder sBuilder = new StringBuilder();  
		// When external storage is mounted, the root is the storage directory plus
		// SkinDef.APP_NAME. Otherwise the root is the parent of the app's internal files
		// directory.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){  
		    APP_PATH = sBuilder  
		            .append(Environment.getExternalStorageDirectory())  
		            .append("/")  
		            .append(SkinDef.APP_NAME)
		            .toString();   
		}else{
		    APP_PATH = context.getFilesDir().getParent();
		}
		
		PATH_PROFILE = APP_PATH + "/profile/";
		PATH_VIDEO = APP_PATH + "/vprofile/";
		PATH_CAMERA = APP_PATH + "/camera/";
		PATH_XML = APP_PATH + "/xml/";
		PATH_OTHER = APP_PATH + "/other/";
		APP_TMP_PATH = APP_PATH + "/tmp/";
		
		// APP_PATH comes first because mkdir creates only a single level, so each subdirectory
		// needs its parent to exist already.
		String [] paths = {APP_PATH,
				PATH_PROFILE,PATH_VIDEO,PATH_CAMERA,PATH_XML,PATH_OTHER,
				APP_TMP_PATH};
		for(String path : paths){
			File file = new File(path);
			if(!file.exists()){
				file.mkdir();
			}
		}

	    PATH_DB = context.getDatabasePath(Define.FUN_DATABASE_NAME).getAbsolutePath();

	}

	public static boolean isFrontApp() {
		boolean ret = false;
		
		ActivityManager am = (ActivityManager) MyEnvironment.context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is fetched. The app counts as in front when that task's top
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.size() > 0 && MyEnvironment.context.getPackageName().equals(tasks.get(0).topActivity.getPackageName())) {
			ret = true;
		}
		return ret;
	}
	
	
	public static ComponentName getFrontActivity(){
		ActivityManager am = (ActivityManager) MyEnvironment.context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.size() > 0 ) 
			return tasks.get(0).topActivity;
		// Returns null when the system reports no task.
		return null;
	}
	
	public static boolean swithTheme(ThemeSkinAct.ThemeSkin theme){
		
		try {
			// The default entry clears both fields, so lookups fall back to the app context. A
			// skin package is accepted only when its versionCode equals THEME_VERSION. On a
			// version mismatch or a missing package, the current skin stays in place and false is
			// returned.
			if(theme.defaultSet){
				themeContext = null;
				themePkg = null;
			}else{
				PackageInfo pkinfo = MyEnvironment.context.getPackageManager().getPackageInfo(theme.pkg, 0);
				if(pkinfo.versionCode != Define.THEME_VERSION)
					return false;
				themeContext = context.createPackageContext(theme.pkg,
						Context.CONTEXT_IGNORE_SECURITY);
				themePkg = theme.pkg;
			}
			
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static Context getThemeContext(){
		return themeContext==null ? context : themeContext;
	}
	
	public static Drawable getDrawable(int res){
		// The same numeric resource id is resolved inside the skin package, so a skin must define
		// its resources under the ids this app uses.
		return themeContext != null ? themeContext.getResources().getDrawable(res)
				: context.getResources().getDrawable(res);
	}
	
	public static int getColor(int color){
		return themeContext != null ? themeContext.getResources().getColor(color)
				: context.getResources().getColor(color);
	}
	
	private static void initOS(){
		if(  Build.BRAND != null )
			MANUFACTURER = Build.BRAND;
		try {

			// Read through reflection. If that fails, API_LEVEL keeps its default of 3.
			API_LEVEL = Build.VERSION.class
					.getField("SDK_INT").getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If this class is present, the device is treated as OMS. When it is absent, BE_OMS
			// stays false.
			Class.forName("oms.home.HomeIntents");
			BE_OMS = true;
		} catch (ClassNotFoundException e) {
		}
}

}
