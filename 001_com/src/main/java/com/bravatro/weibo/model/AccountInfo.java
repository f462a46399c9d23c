/*
 * Holds a user's full profile on top of Base: verification, sex and location codes, plus an age
 * derived from the birthday string. doBirthDay must run after birthDay is set for age to reflect
 * it; until then age keeps its default of 22. drawVerify is a static helper that shows or hides a
 * verification marker on an ImageView according to a verifyType code.
 */
package com.bravatro.weibo.model;

import android.view.View;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;

import java.util.Calendar;
import java.util.List;

public class AccountInfo extends Base {
	public static final int VERIFY_NO = -1;
	public static final int VERIFY_PERSON = 0;
	public static final int VERIFY_GOV = 1;
	public static final int VERIFY_GROUP = 7;
	public static final int VERIFY_DAREN_ING = 200;
	public static final int VERIFY_DAREN_ED = 220;
	private static final long serialVersionUID = -4356865885907616645L;
	
	public static final int SEX_ALL = 0;
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 2;

	public int sex;
	public String birthDay = "1990-06-01";// yyyy-MM-dd
	public String province;
	public String city;
	public String province2;
	public String city2;
	public String tag;
	public String corp;//公司
	public String content;
	public String school;
	
	/*
	 * 从birthday推倒
	 */
	public int age = 22;
	public void doBirthDay(){
		// Only the first dash-separated part is read, as the year. A string that does not split
		// into exactly three parts is replaced by the default before parsing.
		String[] temp = birthDay.split("-");
		if(temp.length != 3) {
			birthDay = "1990-06-01";
			temp = birthDay.split("-");
		}
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		age = now.get(Calendar.YEAR) - Helper.parseInteger(temp[0]);
		// An age above 100 or below 0 falls back to 22. For example, a year part that gives 150 or
		// -3 ends as 22.
		if(age > 100 || age < 0)
			age = 22;
	}
	
	public List<VerifyPlatform> lsVerifyPlatform;
	
	public String verifyDes;
	public static class VerifyPlatform
	{
		public int accountId;
		public String name;
		public String verifyDes;
	}
	/**
	 * 按认证类型显示或隐藏认证标记
	 */
	public static void drawVerify(ImageView imgVerify,int verifyType) 
	{
		// Codes from VERIFY_PERSON to VERIFY_GROUP, and any negative code other than VERIFY_NO,
		// all show the same drawable. Codes above VERIFY_GROUP, such as VERIFY_DAREN_ING and
		// VERIFY_DAREN_ED, leave the view unchanged.
		if(verifyType == VERIFY_NO )
		{
			if(imgVerify.getVisibility() != View.GONE)
				imgVerify.setVisibility(View.GONE);
		}else if(verifyType == VERIFY_PERSON)
		{
			imgVerify.setImageResource(R.drawable.v_start);
			imgVerify.setVisibility(View.VISIBLE);
		}else if(verifyType <= VERIFY_GROUP)
		{
			imgVerify.setImageResource(R.drawable.v_start);
			imgVerify.setVisibility(View.VISIBLE);
		}
	}
	
	public long creat_at;//注册日期

	public String bindedPhone;

}
