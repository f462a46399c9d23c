package com.bravatro.weibo.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * 作用:用于对持含表情文字和链接文字的文本进行加工(html),以及对html文本进行处理
 */
public class TextFormater {

	Map<String, Integer> mapDesRes; // 表情描述-<->表情资源ID

	Map<Integer, String> mapResDes; // 表情资源ID-<->表情描述

	char[] mData; // 要进行处理的数据

	TextView mTextView; // 要显示在这个TextView上

	boolean mDataChanged; // 是否对mData进行了修改

	static TextFormater _texTextFormater; // 共用的单例

	String mLinkColor = MyEnvironment.context.getResources().getString(R.color.link_txt);
	/**
	 * The color resource read as text with any "#ff" prefix removed, so an opaque color such as
	 * "#ff3366cc" becomes "#3366cc" for the font tag.
	 */
	String mFontPrefix = "<font color=" + mLinkColor.replace("#ff", "#") + ">";

	HtmlImageGetter imageGetter = new HtmlImageGetter();

	private TextFormater() {
	}

	/**
	 * URL超链接文字改色，点击后处理事件。 ： 表情文字转图片。text可能为null
	 * 
	 * @param textView
	 * @param text
	 * @param urlClick
	 *            text中的url要不要做超链接处理
	 */
	public static void formatOutput(TextView textView, String text, boolean urlClick) {
		// Empty or null text skips the singleton entirely; setText still runs with the value as
		// given.
		if (text == null || text.length() == 0) {
			textView.setText(text);
			return;
		}
		if (_texTextFormater == null)
			_texTextFormater = new TextFormater();

		// Every call overwrites the singleton's mTextView and mData, so each call must finish
		// before the next one starts.
		_texTextFormater.mTextView = textView;
		_texTextFormater.mData = text.toCharArray();
		boolean bChanged = _texTextFormater.output(urlClick); // 改色处理

		// When neither pass rewrote mData, output set no text, so the raw string is shown here.
		if (!bChanged)
			textView.setText(text); // 最低效率也要显示文字
	}

	/**
	 * 将输入框中的文字转成 html 实体已还原、表情图片已转成描述的文字
	 * 
	 * @param editText
	 */
	public static String fromatInput(EditText editText) {
		if (_texTextFormater == null)
			_texTextFormater = new TextFormater();

		// Html.toHtml writes non-ASCII characters as numeric entities and emotion images as img
		// tags, which the two passes below reverse.
		String content = Html.toHtml(editText.getText());

		try {
			content = _texTextFormater.unicodeToGBK(content);
			content = _texTextFormater.imgTagToEmotion(content);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the text between the first paragraph's opening tag and the first "</p>" is kept;
		// anything after that closing tag is dropped.
		int index0 = content.indexOf("<p"); // 把开头结尾<p>去掉
		int index1 = content.indexOf("</p>");
		if (index0 != -1 && index1 > index0) {
			index0 = content.indexOf('>', index0 + 1);
			if (index0 != -1 && index1 > index0)
				content = content.substring(index0 + 1, index1).replace("<br>", " "); // 还原空行
		}
		return content;
	}

	/**
	 * Scans for "&#", skips ahead, and on a ';' no more than six characters after the digits
	 * start, parses the decimal digits as a code point. For example, "&#20320;" becomes the
	 * character U+4F60. Other text is copied through unchanged.
	 */
	private String unicodeToGBK(String s) {
		// 去除 &nbsp; 空白字符
		s = s.replace("&nbsp;", " ");

		char[] chars = s.toCharArray();
		StringBuilder sbBuilder = new StringBuilder();
		int i, j, indexL, indexS;

		i = indexL = 0;
		indexS = -1;
		for (j = chars.length; i < j; i++) {
			if (chars[i] == '&' && i + 4 < j && chars[i + 1] == '#') {
				if (i > indexL)
					sbBuilder.append(chars, indexL, i - indexL);
				indexL = i;
				indexS = i + 2;
				i += 4;
			} else if (chars[i] == ';' && indexS != -1 && i - indexS < 7) {
				sbBuilder.appendCodePoint(Integer.parseInt(String.copyValueOf(chars, indexS, i - indexS)));
				indexL = i + 1;
				indexS = -1;
			}
		}
		if (j > indexL)
			sbBuilder.append(chars, indexL, j - indexL);

		return sbBuilder.toString();
	}

	/**
	 * Matches only a 22-character tag: '<' at i, quotes at i+9 and i+20, '>' at i+21. The ten
	 * characters between the quotes are parsed as a resource ID and looked up in mapResDes, and
	 * the whole tag is replaced by "[" + description + "]".
	 */
	private String imgTagToEmotion(String s) {
		if (mapResDes == null)
			initMapResDes();

		char[] cs = s.toCharArray();
		int i, j, indexH;
		StringBuilder sbBuilder;

		sbBuilder = new StringBuilder();
		indexH = 0;
		for (i = 0, j = cs.length; i < j; i++)
			if (cs[i] == '<' && i + 21 < j && cs[i + 9] == '"' && cs[i + 20] == '"' && cs[i + 21] == '>') {
				if (i > indexH) // [后字符
					sbBuilder.append(cs, indexH, i - indexH);

				sbBuilder.append("[").append(mapResDes.get(Integer.parseInt(String.copyValueOf(cs, i + 10, 10)))).append("]");
				indexH = i + 22;
			}
		if (j > indexH)
			sbBuilder.append(cs, indexH, j - indexH);

		return sbBuilder.toString();
	}

	/*
	 * 作用：处理原始文本mData 包括将超链接上色，表情转成图片字节串
	 */
	private boolean output(boolean hrefMode) {
		mDataChanged = false;
		toDoLink(hrefMode); // 超链接处理
		// Link markup is inserted first, so the emotion scan then runs over text that already
		// holds the anchor or font tags.
		emotionToImg();

		// If neither pass changed mData, the TextView is left untouched here.
		if (mDataChanged) {
			// 主目的是把html中的表情转成图，并更新TextView
			if (hrefMode)
				addClickUrlSpan(); // 超链接html+ 表情转图文混排
			else
				mTextView.setText(Html.fromHtml(String.valueOf(mData), imageGetter, null));
		}

		return mDataChanged;
	}

	// 让所有超链接都能响应点击,添加默认颜色,点击的下级/上级链接
	/*
	 * 必须要对emotion 做完处理，因为findspan 是根据位置判断的，因此对emotion做过处理后位置变了要重做
	 */
	private void addClickUrlSpan() {
		CharSequence sp;

		sp = Html.fromHtml(String.valueOf(mData), imageGetter, null);
		// Without LinkMovementMethod, the TextView would not send touches to the clickable spans.
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		int j = sp.length();
		// The cast holds because Html.fromHtml returns a Spannable. The span positions are read
		// from this parsed copy, after emotion tags have become images.
		Spannable s = (Spannable) sp;
		URLSpan[] urls = s.getSpans(0, j, URLSpan.class);
		SpannableStringBuilder style = new SpannableStringBuilder(sp);
		MyURLSpan prevURLSpan, newURLSpan;

		prevURLSpan = null;
		// Each link learns the URL of its neighbour on either side, so MyURLSpan can join a
		// mention with a following account suffix.
		for (URLSpan span : urls) {
			newURLSpan = new MyURLSpan(span.getURL());
			if (prevURLSpan != null) {
				prevURLSpan.setNextUrl(span.getURL());
				newURLSpan.setPrevUrl(prevURLSpan.mUrl);
			}
			prevURLSpan = newURLSpan;
			style.removeSpan(span);
			// The replacement keeps the original span's start and end, so the same text range
			// becomes clickable with the custom click and color.
			style.setSpan(newURLSpan, s.getSpanStart(span), s.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mTextView.setText(style);
	}

	// 将mData 中的[1~5字的文字]emotion转成图片
	private void emotionToImg() {
		// The bracket holds one to five characters. A known description maps to its image
		// resource; an unknown one still becomes face_lvye. For example, "hi[abc]" becomes "hi<img
		// src='ID'/>".
		Integer res;
		char[] chArray;
		int i, j, indexL, indexH;
		StringBuilder sbBuilder;

		if (mapDesRes == null)
			initMapDesRes();

		indexH = -1;
		sbBuilder = null;
		indexL = 0;
		chArray = mData;
		for (i = 0, j = chArray.length; i < j; i++)
			if (chArray[i] == '[') {
				indexH = i;
			} else if (chArray[i] == ']' && i > indexH + 1 && indexH != -1) {
				// More than five characters between '[' and ']' cancels the candidate, and the
				// text stays as it was.
				if (i - indexH > 6) {
					indexH = -1;
					continue;
				}
				if (sbBuilder == null)
					sbBuilder = new StringBuilder(); // 准备处理表情字符

				if (indexH > indexL) // [后字符
					sbBuilder.append(chArray, indexL, indexH - indexL);

				res = mapDesRes.get(String.valueOf(chArray, indexH + 1, i - indexH - 1));
				if (res == null)
					res = R.drawable.face_lvye;
				sbBuilder.append("<img src='").append(res).append("'/>");
				indexL = i + 1;
			}

		// indexL is at least 1 after any match, so 0 means nothing was replaced and sbBuilder is
		// still null.
		if (j > indexL && indexL != 0) // indexL=0表示没做任何修改，不需要处理了
			sbBuilder.append(chArray, indexL, j - indexL);

		if (sbBuilder != null) {
			mData = sbBuilder.toString().toCharArray();
			mDataChanged = true;
		}
	}

	private void toDoLink(boolean useHref) {
		char c;
		char[] chArray = mData;
		int i, j, indexL, indexA, indexS;
		StringBuilder sbBuilder = null;
		boolean isTailInclue = false;

		indexA = -1;
		indexS = -1;
		indexL = 0;

		for (i = 0, j = chArray.length; i < j; i++) {
			c = chArray[i];
			// '#' also sets indexS, which switches the end search to "next '#'" mode.
			if (indexA == -1) { // 找到@# 开始点
				if (c == '@' || c == '#') {
					indexA = i;
					if (c == '#')
						indexS = i;
				}
				continue;
			}

			////////////////// [!!!]已经找到@或#,再找 结束点,//////////////////
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || (c >= 0x4e00 && c <= 0x9fa5)) {
				// A word character that is the last one in @ mode ends the mention with that
				// character included.
				if (i != j - 1 || indexS != -1)
					continue; // 注:如果是结尾了，而且没查找到看结束# 就认为是合法字，这样的好处是搜到##来叫频道的
				isTailInclue = true;
			}
			if (indexS != -1 && c != '#') {
				continue;
			}

			// The gap from the start to the end character must be 3 to 31. So "@a " is rejected,
			// while an @ name at the very end needs 3 characters, e.g. "@abc". A rejected end
			// character is not scanned again as a new start.
			if (i - indexA < 3 || i - indexA > 31) { // 非法的@/# 字符
				indexA = indexS = -1;
				continue;
			}

			if (sbBuilder == null)
				sbBuilder = new StringBuilder(); // 准备处理链接字符
			if (indexA > indexL) // indexL处理
				sbBuilder.append(chArray, indexL, indexA - indexL);

			// Stepping back means the loop's increment revisits the end character, so an '@' that
			// ended one mention can start the next one.
			if (!isTailInclue && indexS == -1)
				--i; // 结束符不合，得减

			// The href is the mention or topic text itself; MyURLSpan branches on its first
			// character.
			if (useHref)
				// 把i -> indexA 之间字符加入
				sbBuilder.append("<a  href=\"").append(chArray, indexA, i - indexA + 1).append("\">").append(chArray, indexA, i - indexA + 1)
						.append("</a>");
			else
				sbBuilder.append(mFontPrefix).append(chArray, indexA, i - indexA + 1).append("</font>");

			indexL = i + 1;
			indexA = indexS = -1;
		}

		// indexL is 0 only when no link was built, and in that case sbBuilder is null.
		if (j > indexL && indexL != 0) { // indexL=0表示没做任何修改，不需要处理了
			sbBuilder.append(chArray, indexL, j - indexL);
		}

		if (sbBuilder != null) {
			mData = sbBuilder.toString().toCharArray();
			mDataChanged = true;
		}
	}

	/**
	 * Both maps pair EMOTION_DES[i] with EMOTION_RES[i] by index, so the two arrays must line up.
	 */
	private void initMapDesRes() {
		mapDesRes = new HashMap<String, Integer>(Const.EMOTION_DES.length);
		for (int i = 0, j = Const.EMOTION_DES.length; i < j; i++)
			mapDesRes.put(Const.EMOTION_DES[i], Const.EMOTION_RES[i]);
	}

	private void initMapResDes() {
		mapResDes = new HashMap<Integer, String>(Const.EMOTION_DES.length);
		for (int i = 0, j = Const.EMOTION_DES.length; i < j; i++)
			mapResDes.put(Const.EMOTION_RES[i], Const.EMOTION_DES[i]);
	}

	//////////////////////////////////////////////
	public static class HtmlImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String src) {
			// src is a resource ID in decimal, as emotionToImg writes it. A parse or lookup
			// failure falls back to the transparent color drawable.
			Drawable d;
			try {
				d = MyEnvironment.context.getResources().getDrawable(Integer.parseInt(src));
				// 按图片原始尺寸显示
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			} catch (Exception e) {
				e.printStackTrace();
				d = MyEnvironment.context.getResources().getDrawable(R.color.transparent);
			}
			return d;
		}
	}

	// 文字点击事件。
	private class MyURLSpan extends ClickableSpan {

		private String mUrl, mPrevUrl, mNextUrl;
		/**
		 * A following link counts as an account suffix when its text appears inside this string.
		 */
		final String accountSuffix = "@sina@qq@sohu@douban@kaixin@163@renren";

		MyURLSpan(String url) {
			mUrl = url;
		}

		public void setNextUrl(String nextUrl) {
			mNextUrl = nextUrl;
		}

		public void setPrevUrl(String prevUrl) {
			mPrevUrl = prevUrl;
		}

		@Override
		public void onClick(View widget) {
			String nick;
			Intent intent;

			// Links shorter than three characters are ignored.
			if (mUrl == null || mUrl.length() < 3)
				return;

			if (mUrl.charAt(0) == '@') { // @
				intent = new Intent(MyEnvironment.context, HomePageAct.class);
				nick = mUrl.substring(1, mUrl.length());
				// For "@alice@sina", clicking "@alice" sends "alice@sina", and clicking "@sina"
				// also sends "alice@sina" built from the previous link.
				if (mNextUrl != null && accountSuffix.indexOf(mNextUrl) != -1)
					nick += mNextUrl;
				else if (mPrevUrl != null && accountSuffix.indexOf(mUrl) != -1 && mPrevUrl.length() >= 3 && mPrevUrl.charAt(0) == '@')
					nick = mPrevUrl.substring(1) + mUrl;
				intent.putExtra("Nick", nick);

				BaseFrameUser.startActivity(intent);
			} else if (mUrl.charAt(0) == '#') { // #
				// Only a topic closed by '#' opens the topic list; "#abc#" gives the key "abc".
				char c = mUrl.charAt(mUrl.length() - 1);
				if (c == '#') {
					intent = new Intent(MyEnvironment.context, PublicVideosAct.class).putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_TOPIC)
							.putExtra("Title", mUrl).putExtra("TopicKey", mUrl.substring(1, mUrl.length() - 1));
					BaseFrameUser.startActivity(intent);
				}

			}

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(true);
			ds.setColor(Color.parseColor(mLinkColor));
		}

	}
}
