/*
 * Checks the format of registration fields: password, email, nickname and phone number. Each check
 * returns null when the input passes, or a message to show the user.
 */
package com.bravatro.weibo.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 作用：对注册各字段进行格式合理性检查
 */
public class ValidateHelper {

	static public String checkPw(String pw) {
		if (pw == null || pw.trim().length() == 0)
			return "请输入密码！";
		// The trimmed password is what gets measured and checked for characters.
		if ((pw = pw.trim()).length() < 6 || pw.length() > 16)
			return "密码应为6-16位的数字,字母";
		if (!checkAlphabetNum(pw))
			return "密码中含有非法字符!";
		return null;
	}

	static public String checkEmali(String email) {
		if (email == null || email.length() == 0)
			return "请输入邮箱";
		if (email.indexOf('@') != -1) {
			// The regex runs only if the input contains '@'. Whitespace at either end of the input
			// is allowed.
			Pattern p = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
			Matcher m = p.matcher(email);
			if (m.matches())
				return null;
		}
		return "邮箱格式不合理";
	}

	/*
	 * 昵称：2~20格，英文、数字、下划线、中文，昵称不可纯数字。
	 */
	static public String chceckNick(String nick) {
		if (nick == null || nick.length() == 0)
			return "请输入昵称";
		// A CJK character counts as two units of the 20-unit limit. So eleven CJK characters pass
		// the length check (11) but fail the width check (22 > 20). Any character in none of the
		// three groups triggers the last message.
		int i, j, k, n, len = nick.length();
		if (len < 2 || len > 20)
			return "昵称长度应在2-20位";
		else if (nick.indexOf("游客") != -1)
			return "您使用了系统禁用字符：游客";

		// j:数字个数 k:字母及下划线个数 n:汉字个数
		for (i = j = k = n = 0; i < len; i++) {
			char c = nick.charAt(i);
			if (c >= '0' && c <= '9')
				j++;
			else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_')
				k++;
			else if (c >= 0x4e00 && c <= 0x9fa5)
				n++;
		}
		if (j == len)
			return "昵称不能全是数字";
		if (k + n * 2 + j > 20)
			return "昵称不能超过20个字母或10个汉字";
		else if (k + j + n < len)
			return "昵称只能含中英文、数字或者\"_\"";

		return null;
	}

	/*
	 * 作用：验证字符串内是否全部字符都是字母或数字
	 */
	static public boolean checkAlphabetNum(String s) {
		if (s == null || s.length() == 0)
			return false;
		char c;
		int i, j;
		for (i = 0, j = s.length(); i < j; i++) {
			c = s.charAt(i);
			// The exclusive bounds give a-z, 0-9 and A-Z; anything else, including '_', fails.
			if ((c > '`' && c < '{') || (c > '/' && c < ':') || (c > '@' && c < '['))
				continue;
			else
				return false;
		}
		return true;
	}

	/*
	 * 作用：验证输入内容是不是合法的手机号码
	 */
	static public String checkTel(String num) {
		if (num == null || num.trim().length() == 0)
			return "请填写手机号码！";
		num = num.trim();
		// The number must be 11 characters long, start with '1' and pass Helper.isInteger.
		if (!(num.charAt(0) == '1' && num.length() == 11 && Helper.isInteger(num)))
			return "非合理手机号码！";
		return null;
	}
}
