/*
 * Fills the digits from the low end into a buffer, right to left.
 */
package com.bravatro.weibo.common;

/**
 * 把数字(uid, vid, 电话号码)写成短的64进制文本,用于分享链接的p=参数.
 * 数字表: 0-9 A-Z a-z - _ ,高位在前,按无符号64位处理.
 */
public class Radix64 {
	static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_"
			.toCharArray();

	public String parse(long value) {
		// Eleven slots are enough: 64 bits at 6 per digit need ceil(64/6) = 11.
		char[] buf = new char[11];
		int pos = buf.length;
		do {
			buf[--pos] = DIGITS[(int) (value & 63)];
			// The shift is unsigned, so negatives end too: -1 gives F followed by ten underscores,
			// and 100 gives 1a.
			value >>>= 6;
		} while (value != 0);
		return new String(buf, pos, buf.length - pos);
	}
}
