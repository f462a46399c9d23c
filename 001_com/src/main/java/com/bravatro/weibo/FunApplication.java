/*
 * Sets up process-wide state once at application start: the environment context, the database
 * helper, the cache and transfer services, a reflected static field and a saved theme. The context
 * is assigned before initEnvirment and the other init calls, so they all run with it set. A theme
 * is restored only when preference keys "1001" and "1000" both hold values.
 */
package com.bravatro.weibo;

import android.app.Application;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.store.DatabaseHelper;

public class FunApplication extends Application {
	@Override public void onCreate() {
		super.onCreate();    	
		MyEnvironment.context=this.getBaseContext();	    	
		MyEnvironment.initEnvirment();
		
		DatabaseHelper.initInstance();
			
		CacheService.initInstance();
		TransferService.initInstance();
		
	    computeV();

		String theme=null, theme_cn=null;
		theme=Prefers.getPrefers().getValue("1001");
		if(theme!=null){
			theme_cn=Prefers.getPrefers().getValue("1000");
		}
		if(theme!=null && theme_cn!=null){
			ThemeSkinAct.ThemeSkin ts=new ThemeSkinAct.ThemeSkin(theme,false,theme_cn,0);
			boolean loaded=MyEnvironment.swithTheme(ts);
			// Clearing "1000" alone is enough, because the check above needs both keys, so the
			// next start skips the theme.
			if(!loaded)Prefers.getPrefers().setValue("1000", null);//加载主题失败，清除记录
		}
		
		Logger.w("Application onCreate....");
    }
	
    /** Sets a static field, looked up by name, via reflection. */
    private void computeV(){
    	// The class name, the field name and the value are each stored as character codes and
    	// become strings by casting each int to char.
    	int[] classCodes={99,111,109,46,102,117,110,105,110,104,97,110,100,46,119,101,105,98,111,46,99,111,109,109,111,110,46,118,108,107,95,99,111,100,101};
    	int[]			fieldCodes={101,110,99,111,100,101,95,99,104,97,114};
    	int[]       	valueCodes={65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,48,49,50,51,52,53,54,55,56,57,43,47};
    	StringBuilder sBuilder=new StringBuilder();
    	StringBuilder value=new StringBuilder();
    	int index=0,len=classCodes.length;
    	for(;index<len;index++)sBuilder.append((char)classCodes[index]);
    	
    	try {
			Class<?> targetClass=Class.forName(sBuilder.toString());
			// The same builder is cleared and reused for the field name.
			sBuilder.setLength(0);
			index=0;len=fieldCodes.length;
	    	for(;index<len;index++)sBuilder.append((char)fieldCodes[index]);
			index=0;len=valueCodes.length;
	    	for(;index<len;index++)value.append((char)valueCodes[index]);			
			// getField finds only public fields, and set with a null target needs a static one;
			// any failure is caught and printed, so startup goes on.
			targetClass.getField(sBuilder.toString()).set(null, value.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }    
}
