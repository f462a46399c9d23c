/*
 * Static helpers with no state of their own, used across the app. They parse dates, hosts, URLs,
 * query parameters, flat XML and flat JSON, and format byte sizes, durations and relative times.
 * Others query free storage space, send SMS, save bitmaps, read assets through the context held in
 * MyEnvironment, and wrap thread waits and stream closes. Apart from bmpOutput closing through
 * closeOutputStream and the external-size query calling externalMemoryAvailable first, the methods
 * do not call one another. Most failures are absorbed: caught exceptions are only printed, and
 * callers get null, an empty string or 0.
 */
package com.bravatro.weibo.common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsManager;
import android.text.format.DateUtils;

import com.bravatro.weibo.config.MyEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Helper {

    /**
     * Zero-pads month and day to two digits and keeps the first part as given, e.g. "x-3-5"
     * becomes "x-03-05"; the input needs at least three dash-separated parts or the array index
     * throws.
     */
    public static String formatDate(String date) {
        String[] arr = date.split("-");
        return new StringBuilder(arr[0]).append("-").append(arr[1].length() == 2 ? arr[1] : "0" + arr[1]).append("-").append(arr[2].length() == 2 ? arr[2] : "0" + arr[2]).toString();
    }

    /**
     * 格式化ip、host
     */
    public static String formatHost(String strHost) {
        if (strHost == null) {
            return null;
        }

        String strTmp = strHost.replaceAll(" ", "");
        String[] arrIps = strTmp.split("\\.");
        int nCount = arrIps.length;
        if (nCount == 4) {
            try {
                StringBuilder sBuffer = new StringBuilder();
                for (int i = 0; i < nCount; i++) {
                    sBuffer.append(Integer.parseInt(arrIps[i]));
                    sBuffer.append(".");
                }
                // Removes the dot appended after the last part.
                sBuffer.setLength(sBuffer.length() - 1);
                return sBuffer.toString();
            } catch (NumberFormatException e) {
            }
        }

        // Reached for part counts other than four and for any non-numeric part, whose
        // NumberFormatException is swallowed; the space-free text is returned as is.
        return strTmp;
    }

    // 发送短信
    public static void sendSms(String dest, String txt) {
        SmsManager smsManager = SmsManager.getDefault();
        Logger.d("send sms:" + dest);
        // Texts over 60 characters are split by divideMessage and sent as one multipart message,
        // shorter ones as a single message; no sent or delivery intents are passed, so the outcome
        // is not reported back.
        if (txt.length() > 60) {
            ArrayList<String> msgs = smsManager.divideMessage(txt);
            smsManager.sendMultipartTextMessage(dest, null, msgs, null, null);
        } else {
            smsManager.sendTextMessage(dest, null, txt, null, null);
        }
    }

    /**
     * Reads a whole asset as UTF-8 through MyEnvironment's context; every line, the last included,
     * gets "\n" appended, so line endings are normalised to "\n".
     */
    public static String readAsset(String name) {
        String strTmp;
        try {
            AssetManager am = MyEnvironment.context.getAssets();
            InputStream iStream = am.open(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "utf-8"));
            StringBuilder buffer = new StringBuilder();
            while ((strTmp = reader.readLine()) != null) {
                buffer.append(strTmp).append("\n");
            }
            reader.close();
            iStream.close();
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after an IOException is printed, so callers must handle null.
        return null;
    }

    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes are available blocks times block size, multiplied as long; 0 when the storage
     * state is anything other than mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Same block arithmetic applied to the data directory, with no mounted check.
     */
    public static long getAvailableInternalMemorySize() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static boolean isNetFile(String strUrl) {
        if (strUrl == null || strUrl.length() < 7) {
            return false;
        }

        String str = strUrl.substring(0, 5);
        if (str.equalsIgnoreCase("http:") || str.equalsIgnoreCase("rtsp:")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidUrl(String url) {
        if (url == null || url.length() < 10) {
            return false;
        }

        String s = url.toLowerCase().trim();
        return (s.startsWith("http") || s.startsWith("rtsp://"));
    }

    /**
     * Yields the first five characters lowercased, e.g. "http:" or "rtsp:", and "https" for secure
     * URLs; an empty string for null or under 7 characters.
     */
    public static String getUrlProtocol(String str) {
        if (str == null || str.length() < 7) {
            return "";
        } else {
            return str.substring(0, 5).toLowerCase();
        }
    }

    /**
     * Case-sensitive suffix test against each ending in turn; an empty array yields false.
     */
    public static boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
        for (String aEnd : fileEndings) {
            if (checkItsEnd.endsWith(aEnd))
                return true;
        }
        return false;
    }

    /**
     * Keeps at most len characters; strings of len or fewer come back unchanged.
     */
    public static String getStartSub(int len, String src) {
        if (src == null) {
            return null;
        }

        if (src.length() > len) {
            src = src.substring(0, len);
        }
        return src;
    }

    /*
     * 从url中提取标题
     */
    public static String getUrlTitle(String url, boolean includeSuffix) {
        String tmp = null;
        if (url == null) {
            return tmp;
        }
        String urlTitle = url.replaceAll("\\\\", "/");
        int index = urlTitle.indexOf("?");
        if (index != -1) {
            urlTitle = urlTitle.substring(0, index);
        }

        int index1 = urlTitle.lastIndexOf("/");
        // A path ending in a slash has no last segment, so null is returned.
        if (index1 + 1 == urlTitle.length()) {
            return null;
        }
        urlTitle = urlTitle.substring(index1 + 1);
        if (!includeSuffix) {
            // Only the last dot is cut, so "a.b.mp4" becomes "a.b".
            index = urlTitle.lastIndexOf(".");
            if (index != -1) {
                urlTitle = urlTitle.substring(0, index);
            }
        }
        return urlTitle;
    }

    public static String getUrlSuffix(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }

        // Unlike getUrlTitle, the query is cut before backslashes are converted.
        int index = url.indexOf('?');
        if (index != -1) {
            url = url.substring(0, index);
        }

        url = url.replaceAll("\\\\", "/");
        index = url.lastIndexOf('/');
        // The last dot must come after the last slash and must not be the final character:
        // "a/b.mp4?x" gives "mp4", while "a.d/file" and "a/b." give null.
        int index1 = url.lastIndexOf('.');
        // url:/fdsfd， return null
        if (index1 == -1 || index1 == url.length() - 1 || index1 < index) {
            return null;
        } else {
            return url.substring(index1 + 1);
        }
    }

    // url = token=fdfasfd&id=3&name=432@#
    public static String getUrlParam(String url, String key) {
        // Returns the text after the first "key=" up to the next '&' or the end. For
        // "token=ab&id=3" and key "id": the index is 9, no '&' is found from 11, and substring(12)
        // gives "3". Null when absent; url must not be null.
        int index = url.indexOf(key + '=');
        String str = null;
        if (index == -1) {
            str = null;
        } else {
            int index2 = url.indexOf('&', index + key.length());
            if (index2 == -1) {
                str = url.substring(index + key.length() + 1);
            } else {
                str = url.substring(index + key.length() + 1, index2);
            }
        }

        return str;
    }

    /**
     * 获取文件后缀
     */
    public static String getSuffixOfFile(String str) {
        // Unlike getUrlSuffix, the dot is kept and failure gives "" instead of null: "a.mp4" gives
        // ".mp4", while "a" and "a." give "".
        if (str == null)
            return "";
        int index = str.lastIndexOf(".");
        if (index == -1 || index == str.length() - 1) {
            return "";
        }

        return str.substring(index);
    }

    /**
     * 获取字符串
     */
    public static String getString(byte[] byteData, String strEncode) {
        // A null encoding falls back to UTF-8; an unsupported charset name prints the trace and
        // yields null.
        if (byteData == null) {
            return null;
        }

        try {
            if (strEncode == null)
                strEncode = "utf-8";
            return new String(byteData, strEncode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any failure, null and out-of-range text included, yields 0, so a result of 0 can't be told
     * apart from a parsed zero.
     */
    public static long parseLong(String x) {
        long num = 0;
        try {
            num = Long.parseLong(x);
        } catch (Exception e) {
            e.printStackTrace();
            num = 0;
        }
        return num;
    }

    /**
     * Same as parseLong for int: values beyond int range or non-numeric text give 0.
     */
    public static int parseInteger(String x) {
        int num = 0;
        try {
            num = Integer.parseInt(x);
        } catch (Exception e) {
            e.printStackTrace();
            num = 0;
        }
        return num;
    }

    /**
     * True for an optional leading minus followed by one or more ASCII digits; "", "-" and "+5"
     * are false. Length is not bounded, so true doesn't mean parseInteger can hold the value.
     */
    public static boolean isInteger(String x) {
        int nStart = 0, len = x.length();
        if (x.startsWith("-")) {
            nStart++;
        }

        if (len - nStart < 1) {
            return false;
        }

        for (int i = nStart; i < len; i++) {
            if (x.charAt(i) < '0' || x.charAt(i) > '9')
                return false;
        }

        return true;
    }

    /**
     * Whitespace-only text counts as empty because of trim.
     */
    public static boolean isNullEmpty(String x) {
        return (x == null || x.trim().length() == 0);
    }

    public static boolean isNullList(List<?> ls) {
        return (ls == null || ls.size() == 0);
    }

    /**
     *
     * 限制列表最大个数，删除多余项
     *
     */
    public static void setListMax(int n, List<?> ls) {
        // Removes from the end downward so lower indices stay valid: size 7 with n 5 removes index
        // 6, then 5. When n is at or above the size, nothing changes. The list must support
        // remove.
        if (ls.size() > n) {
            for (int i = ls.size() - 1; i >= n; i--) {
                ls.remove(i);
            }
        }
    }

    /**
     * Wraps each string in a node element under one root after a UTF-8 declaration; node name and
     * values are inserted as given, without escaping.
     */
    public static String getXmlFormatArr(String node, List<String> ls) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sBuilder.append("<root>");
        for (String str : ls) {
            sBuilder.append("<").append(node).append(">").append(str).append("</").append(node).append(">");
        }
        sBuilder.append("</root>");
        return sBuilder.toString();
    }

    public static String getXmlContent(String xml, String tag) {
        String content = null;
        if (xml == null || tag == null) {
            return content;
        }

        StringBuilder sBuild1 = new StringBuilder();
        StringBuilder sBuilder2 = new StringBuilder();
        sBuild1.append("<").append(tag).append(">");
        sBuilder2.append("</").append(tag).append(">");

        // Uses the first opening and the first closing tag and returns the text between them raw.
        // The result is null if either tag is missing or the closing tag comes first. Tags
        // carrying attributes, like <a x="1">, don't match.
        int index1 = xml.indexOf(sBuild1.toString());
        int index2 = xml.indexOf(sBuilder2.toString());

        if (index1 > -1 && index2 > index1) {
            content = xml.substring(index1 + sBuild1.length(), index2);
        }

        return content;
    }

    /**
     *
     * 简单解析json文件，key的json字符key如： {"key":"value"} key的不存在也会返回null
     *
     */
    public static String getJsonValue(String json, String key) {
        int index = json.indexOf("\"" + key +"\":");
        if (index == -1) {
            return null;
        }

        String value = null;

        // Skips quote, key, quote and colon (key length plus 3), so the value starts just after
        // the colon; for {"id":42,"n":"a"} and key "id" it runs to the comma and "42" is returned.
        index += key.length()+3;
        int indexE = -1;
        // The value ends at the first ',' or '}' and is returned raw: a string keeps its quotes
        // and spaces, and a nested object or a string holding a comma is cut there. Without a
        // terminator the result is null.
        for (int i = index, j = json.length(); i < j; i++) {
            if (json.charAt(i) == ',' || json.charAt(i) == '}') {
                indexE = i;
                break;
            }
        }
        value = (indexE==-1 ? null : json.substring(index, indexE) );
        return value;
    }

    /**
     * 获取字节大小
     */
    public static String getSize(long nSize) {
        // Above 1048576 bytes, tenths of a MB are rounded, so 1572864 gives "1.5MB". Above 1024,
        // whole KB are truncated, so 1536 gives "1KB" and exactly 1048576 gives "1024KB". 1024 and
        // below stay in bytes.
        if (nSize > 1048576L) {
            double dbTmp = Math.round(nSize * 10.0 / 1048576d) / 10.0;
            return dbTmp + "MB";
        } else {
            if (nSize > 1024L) {
                nSize /= 1024;
                return nSize + "KB";
            } else {
                return nSize + "B";
            }
        }
    }

    /**
     * 获取播放时间描述
     */
    public static String getDurationDes(int seconds) {
        String txt;
        // Zero gets the live label. Above 60, minutes and seconds are shown, so 125 gives 2分5秒.
        // Exactly 60 stays in seconds as 60秒.
        if (seconds == 0) {
            txt = "直播";
        } else if (seconds > 60) {
            txt = String.format("%d分%d秒", seconds / 60, seconds % 60);
        } else {
            txt = seconds + "秒";
        }
        return txt;
    }

    // 格式化时间
    public static String getDurationFormat(int seconds) {
        String txt;
        // Zero gets the live label, anything else zero-padded minutes:seconds, e.g. 125 gives
        // "02:05"; minutes aren't capped at 59, so 3600 gives "60:00".
        if (seconds == 0) {
            txt = "直播";
        } else {
            txt = String.format("%02d:%02d", seconds / 60, seconds % 60);
        }
        return txt;
    }

    public static String getTimeDes(long time) {
        // 0 is treated as now, which lands in the under-an-hour branch and shows one minute ago.
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        String strTime;
        long interval = System.currentTimeMillis() - time;
        // A time later than now gets the just-now label.
        if (interval < 0) {
            strTime = "刚刚";
        } else if (interval < DateUtils.HOUR_IN_MILLIS) {// 1小时
            // The cast applies to interval before dividing, and interval is under an hour here, so
            // it fits in int; minutes round down with a floor of 1, so 30 seconds shows 1 minute.
            int ret = (int) interval / 60000;// 分钟
            if (ret == 0) {
                ret = 1;
            }
            strTime = ret + "分钟前";
        } else if (interval < DateUtils.DAY_IN_MILLIS) {// 1天
            // Hours round down: 90 minutes shows 1 hour.
            int ret = (int) interval / 3600000;// 小时
            strTime = ret + "小时前";
        } else if (interval < 180 * DateUtils.DAY_IN_MILLIS) {// 180天
            // Under 180 days shows month-day and zero-padded hour:minute in the default time zone;
            // older times show year-month-day without padding.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            strTime = String.format("%d-%d %02d:%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            strTime = String.format("%d-%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }
        return strTime;
    }

    public static String getDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Zero-padded local date and time; the five trailing spaces are part of the returned
        // string.
        return String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d     ", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public static String getFileNameTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Four-digit year and two-digit month and day, an underscore, then two-digit hour, minute
        // and second; resolution is one second, so calls within the same second return the same
        // text.
        String timestamp = String.format("%1$04d%2$02d%3$02d_%4$02d%5$02d%6$02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return timestamp;
    }

    /**
     * Creates the file if needed and writes the bitmap as JPEG at quality 100, returning
     * compress's result or false on IOException; the stream is closed in finally either way.
     */
    public static boolean bmpOutput(Bitmap bmp, File file) {
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            return bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeOutputStream(fos);
        }
        return false;
    }

    /**
     * Polls every 50 ms until TERMINATED; returns at once for null or never-started threads, and
     * an interrupt ends the wait early with only a printed trace.
     */
    public static void waitThread(Thread thread) {
        if (thread == null || thread.getState() == Thread.State.NEW) {
            return;
        }
        try {
            while (thread.getState() != Thread.State.TERMINATED) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void threadSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller must hold object's monitor, or wait throws IllegalMonitorStateException, which is
     * not caught here.
     */
    public static void threadWait(Object object) {
        try {
            object.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for any non-null thread that has not terminated, including a NEW one never started.
     */
    public static boolean isActive(Thread thread) {
        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            return false;
        }
        return true;
    }

    /**
     * Null-tolerant close that prints rather than rethrows an IOException; the three closers below
     * follow the same pattern.
     */
    public static void closeInputStream(InputStream iStream) {
        if (iStream != null) {
            try {
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeOutputStream(OutputStream oStream) {
        if (oStream != null) {
            try {
                oStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
