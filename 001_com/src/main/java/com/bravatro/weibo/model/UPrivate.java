/*
 * Holds the user's privacy scopes for comments, messages and friends. Each scope converts between
 * its int code and its server string through two parallel arrays.
 */
package com.bravatro.weibo.model;

/**
 * 我的隐私设置
 */
public class UPrivate {
	public static final int SCOPE_ALL = 0;
	public static final int SCOPE_FOLLOW = 1;
	public static final int SCOPE_FANS = 2;
	public static final int SCOPE_FRIEND = 3;
	public static final int SCOPE_NONE = 4;//留坑
	
	public int commentScope = SCOPE_ALL;
	public int msgScope = SCOPE_ALL;
	public int friendScope = SCOPE_ALL;
	
	/**
	 * Both arrays must keep the same order, since the same index links a string to its code.
	 */
	String [] SCOPE_SERV_ARR =  {"all","follow","fans","friend","none"};
	int [] SCOPE_ARR =  {SCOPE_ALL,SCOPE_FOLLOW,SCOPE_FANS,SCOPE_FRIEND,SCOPE_NONE};
	
	public int getScope(String scopeStr)
	{
		for (int i = 0; i < SCOPE_SERV_ARR.length; i++) {
			if(SCOPE_SERV_ARR[i].equals(scopeStr))
			{
				return SCOPE_ARR[i];
			}
		}
		// An unknown or null string yields SCOPE_ALL. For example, "fans" gives 2 and "other"
		// gives 0.
		return SCOPE_ALL;
	}
	
	public String getScope(int scope)
	{
		for (int i = 0; i < SCOPE_ARR.length; i++) {
			if(scope == SCOPE_ARR[i])
			{
				return SCOPE_SERV_ARR[i];
			}
		}
		// An unknown code maps to the first string, "all".
		return SCOPE_SERV_ARR[0];
	}
	
}
