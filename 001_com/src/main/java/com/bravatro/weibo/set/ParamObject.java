package com.bravatro.weibo.set;

/**
 * One settings row. value is used by STYLE_CHECK, valueIndex by STYLE_INTO_SINGLE and checkItems
 * by STYLE_INTO_MULTI. valueArr and items are parallel arrays.
 */
public class ParamObject {
	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_CHECK = 1;
	public static final int STYLE_INTO_SINGLE = 2;
	public static final int STYLE_INTO_MULTI = 3;
	public static final int STYLE_CLICK = 4;
	
	public String title, key;
	String des;
	public int style;
	public int value, valueIndex;
	public boolean[] checkItems;
	public int[] valueArr;
	public String[] items;
	public int flag;
	public ParamObject() {}

	public ParamObject(String _title, int _style, String _des, String _key) {
		title = _title;
		style = _style;
		des = _des;
		key = _key;
	}
	
	public void setValueArr(int[] _valueArr, String[] _titleArr, int _curValue) {
		valueArr = _valueArr; items = _titleArr;
		valueIndex = getValueArrPos(_curValue, valueArr);
	}
	
	public void setValueArrMulti(int[] _valueArr, String[] _titleArr, int _curValue) {
		valueArr = _valueArr; items = _titleArr; 
		// Sized by items but indexed by valueArr, so valueArr must not be longer than items.
		checkItems = new boolean[items.length];
		for (int z = valueArr.length -1; z > -1; z--) {
			if ((valueArr[z] & _curValue) != 0)
				checkItems[z] = true;
		}
	}
	
	private int getValueArrPos(int value, int[] arr) {
		for (int i = 0, j = arr.length; i < j; i++) {
			if (arr[i] == value)
				return i;
		}
		// No match selects the first entry rather than failing.
		return 0;
	}

}
