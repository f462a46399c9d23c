/*
 * Keeps a list of past entries, either login names or search keys, in a semicolon-separated text
 * file and mirrors it in memory. An object reads its file once when built; save puts a new entry
 * first, drops an earlier copy of it, limits the length and rewrites the file; clear empties both
 * the array and the file.
 */
package com.bravatro.weibo.widget;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;

import java.io.File;

public class AutoCompletion {

	public static final int AUTO_TYPE_LOGIN_NAME = 0;
	public static final int AUTO_TYPE_SEARCH_KEY = 1;

	static AutoCompletion mAutoCompletionSearchKey;

	final int MAX_COUNT = 50;
	String[] arrKeys;
	int mAutoType;
	String mPath;

	private AutoCompletion(int type) {
		mAutoType = type;
		init();
	}

	/**
	 * Only AUTO_TYPE_SEARCH_KEY is cached in the static field; any other type value gets a fresh
	 * object that rereads its file.
	 */
	public static AutoCompletion getInstance(int type) {
		if (type == AUTO_TYPE_SEARCH_KEY) {
			if (mAutoCompletionSearchKey == null) {
				mAutoCompletionSearchKey = new AutoCompletion(type);
			}
			return mAutoCompletionSearchKey;
		} else {
			return new AutoCompletion(type);
		}
	}

	private void init() {
		if (mAutoType == AUTO_TYPE_LOGIN_NAME) {
			mPath = MyEnvironment.PATH_XML + "login_name.txt";
		} else {
			mPath = MyEnvironment.PATH_XML + "search_key.txt";
		}
		// When readFile returns null, arrKeys stays null, so getAutos returns null until the first
		// save.
		String xml = FileIO.readFile(mPath, "utf-8");
		if (xml != null) {
			arrKeys = xml.split(";");
		}
	}

	public String[] getAutos() {

		return arrKeys;
	}

	public void save(String newKey) {
		if (newKey == null) {
			return;
		}
		// Semicolons are stripped because they separate entries in the file.
		newKey = newKey.replace(";", "").trim();
		if (newKey.length() == 0) {
			return;
		}
		StringBuilder sBuilder = new StringBuilder(newKey);
		int count = 0;
		if (arrKeys != null) {
			boolean existEqual = false;
			// Only the first entry equal to newKey is skipped; existEqual keeps later equal
			// entries. Copying stops once 51 older entries are appended, so the list holds at most
			// 52 with the new one first.
			for (String key : arrKeys) {
				if (existEqual || !newKey.equals(key)) {
					sBuilder.append(";").append(key);
					count++;
					if (count > MAX_COUNT) {
						break;
					}
				} else {
					existEqual = true;
				}
			}
		}
		arrKeys = sBuilder.toString().split(";");
		FileIO.writeFile(sBuilder.toString(), mPath);
	}

	public void clear() {
		arrKeys = null;
		new File(mPath).delete();
	}

	public static boolean existLoginTrace() {
		return new File(MyEnvironment.PATH_XML, "login_name.txt").exists();
	}

}
