package com.bravatro.weibo.model;

public class SquareItem  implements Comparable<SquareItem> {
	public static String TYPE_CATEGORY = "category";
	public static String TYPE_VIDEO = "videos";
	public static String TYPE_ADS = "ads";
	public static String TYPE_TOPIC = "trend";
	public static String TYPE_WEB = "web";
	public static String TYPE_USER = "users";

	public short cols;	
	public String title;
	public String type;//  "category" "trend" "ads" "users" "videos" "web"

	public String location; 
	public boolean showTile = true;	

	public int logoIndex;
	public String logos[]; 

	public String param; //url ==> URL topic ==> 话题ID ads ==>广告URL

	public int[] locationInt = new int[4];
	public float whScale = 1;
	
	public void increseIndex(){
		logoIndex++;
		// The index wraps through logos. With null logos it just keeps growing, and an empty array
		// makes the modulo throw ArithmeticException.
		if(logos != null)
			logoIndex %= logos.length;
	}
	
	@Override
	public int compareTo(SquareItem another) {
		if(another == null)
			return 0;
		// Orders by locationInt[1] only. Equal values return 0, and a null argument returns 0.
		return locationInt[1] < another.locationInt[1] ? -1 : (locationInt[1] == another.locationInt[1] ? 0 : 1);
	}
	
}
