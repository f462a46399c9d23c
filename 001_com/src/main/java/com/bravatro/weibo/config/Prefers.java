/*
 * Keeps every configuration key/value pair from ConfigDB in an in-memory HashMap and serves all
 * reads from that map. Writes change the map and the database together: a new key is inserted, a
 * changed value is updated, and a null value deletes the key. getPrefers creates one shared
 * instance lazily. Typed getters parse the stored strings and fall back to a default. Helpers
 * built on these handle one-time tips, indicator bit flags, saving and reading the login account,
 * and logout.
 */
package com.bravatro.weibo.config;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.store.ConfigDB;

import java.util.HashMap;

/**
 * 基于 ConfigDB 的配置读写封装类
 */
public class Prefers {
    public static final String KEY_LOCATION = "1";
    public static final String KEY_AUTO_CHECK = "AutoCheck";
    public static final String KEY_NOTICE_SOUND = "SoundNotice";

    public static final String KEY_BLOG_STYLE = "Style";
    public static final String KEY_BLOG_HOT_STYLE = "StyleHot";

    public static final String KEY_LAST_189_SHARE_TELS = "72";
    public static final String KEY_SYNC_ACCOUNT = "SyncAcc";
    public static final String KEY_LAST_BAR_OP = "BAR_OP";
    public static final String KEY_LOGIN_NICK = "Nick";
    public static final String KEY_LOGIN_UID = "Uid";
    public static final String KEY_USER_NAME = "Name";
    public static final String KEY_USER_PASSWORD = "Pass";
    public static final String KEY_USER_GROUP_SUFFIX = "UGM_";
    public static final String KEY_UPGRADE_VER = "UpgradeVer";
    public static final String KEY_UPGRADE_ALERT_TIME = "UpgradeAlertT";

    public static final String KEY_LAST_AD_ID = "70";

    public static final String KEY_LAST_GALLERY_VER = "71";

    public static final String KEY_CHECK_OPTIONS = "Checks";

    public static final String KEY_CHECK_INTERVAL = "CheckInterval";
    public static final String KEY_OWNER_RT_SUFFIX = "Owner_";
    /**
     * 计数指示器显示控制位（按位组合），默认"3"(1+2)表示两位均置位
     */
    public static final String KEY_COUNTS_INDI_NEW = "801";
    /**
     * 存广告展示次数
     */
    public static final String KEY_COUNTS_AD_SHOW = "80";

    /**
     * 引导提示是否显示过
     */
    public static final String KEY_TIPS_PROFILE_TOP = "30";
    public static final String KEY_TIPS_CAMERA_VIDEOS = "31";

    /**
     * 设置界面的配置
     */
    public static final String KEY_SET_UPLOAD = "100";
    public static final String KEY_SET_FULL_PLAY = "101";
    /**
     * 一次性操作的开关变量
     */
    public static final String KEY_ONCE_PREFACE_GALLERY = "51";
    public static final String KEY_ONCE_DEVICE_ACTIVE = "52";
    public static final String KEY_ONCE_INVITED_CHECK = "53";
    public static final String KEY_ONCE_NICK_PRIVATE_CHECK = "54";
    public static final String KEY_ONCE_CAMERA_HD = "5001";
    public static final String KEY_ONCE_LBS_USE = "5000";
    public static final String KEY_ONCE_HELP_CAMERA = "5002";
    public static final String KEY_ONCE_HELP_HOME = "5003";
    /**
     * 皮肤设置
     */
    public static final String KEY_SET_THEME_NAME = "1000";
    public static final String KEY_SET_THEME_PKG = "1001";

    /**
     * (TIME)最后一次触发垃圾影片检测
     */
    public static final String KEY_TIME_RUBBISH_CHECK = "60";
    /**
     * 授权过期时间
     */
    public static final String KEY_TIME_OATH_EXPIRE = "61";
    /**
     * 密信群组定时刷新
     */
    public static final String KEY_TIME_LETTER_GROUP = "6000";

    /**
     * Bit flags combined in the value stored under KEY_COUNTS_INDI_NEW; the default 3 is 0x01 |
     * 0x02, so both are set until cleared.
     */
    public static final int INDICATOR_NEW_MORE = 0x01;
    public static final int INDICATOR_NEW_THEME = 0x02;
    /**
     * Created on the first getPrefers call; the field initializers below run inside that
     * constructor.
     */
    static Prefers prefers;
    ConfigDB configDB = new ConfigDB();
    /**
     * Loaded once when the instance is built, and every getter reads only this map; ConfigDB is
     * not queried again here.
     */
    HashMap<String, String> map = configDB.getConfig();

    private Prefers() {
        // If getConfig returned null, an empty map lets getters return null or their defaults
        // instead of throwing.
        if (map == null)
            map = new HashMap<String, String>();
    }

    public static Prefers getPrefers() {
        if (prefers == null)
            prefers = new Prefers();
        return prefers;
    }

    /**
     * Results line up by index with keys, with null for each key that is not stored; an empty keys
     * array gives an empty array.
     */
    public String[] getValues(String[] keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = map.get(keys[i]);
        return values;
    }

    public String getValue(String key) {
        return map.get(key);
    }

    public String getValue(String key, String defalutV) {
        String v = map.get(key);
        if (v == null)
            return defalutV;
        return v;
    }

    /**
     * An absent value, or one that Helper.isInteger rejects, yields defaultV; for example "12"
     * gives 12 and "abc" gives defaultV.
     */
    public int getValue(String key, int defaultV) {
        String v = map.get(key);
        if (v != null && Helper.isInteger(v))
            return Integer.parseInt(v);
        return defaultV;
    }

    public long getLongValue(String key, long defaultV) {
        String v = map.get(key);
        if (v != null && Helper.isInteger(v))
            return Long.parseLong(v);
        return defaultV;
    }

    /**
     * The map is changed first, then the matching ConfigDB call runs; synchronized so concurrent
     * writers do not interleave these two steps.
     */
    public synchronized void setValue(String key, String value) {
        if (value != null) {
            String prev = map.get(key);
            // Writing the same value again skips the database entirely.
            if (!value.equals(prev)) {
                if (prev == null) {
                    map.put(key, value);
                    configDB.insertConfig(new String[]{key, value});
                } else {
                    map.put(key, value);
                    configDB.updateConfig(key, value);
                }
            }
        } else {
            // Deleting a key that was never stored does nothing, so delConfig runs only for keys
            // that exist.
            if (map.containsKey(key)) {
                map.remove(key);
                configDB.delConfig(key);
            }
        }
    }

    public void setValue(String key, int v) {
        setValue(key, String.valueOf(v));
    }

    public void setValue(String key, long v) {
        setValue(key, String.valueOf(v));
    }

    /**
     * Increments the integer value stored under the key.
     *
     * @param key
     */
    public void addValue(String key) {
        // A missing or non-numeric value counts as 0, so the first call stores "1".
        setValue(key, getValue(key, 0) + 1);
    }

    /* tips一次性显示机制：首次调用返回true */
    public boolean tipsCompare(String key) {
        boolean once = false;
        // The key holds a counter: the first call sees 0, stores 1 and returns true; every later
        // call sees 1 and returns false.
        if (getValue(key, 0) < 1) {
            setValue(key, getValue(key, 0) + 1);
            once = true;
        }
        return once;
    }

    public boolean exist(String key) {
        return getValue(key) != null;
    }

    public void saveAccount(String name, String pw, String account) {
        setValue(KEY_USER_NAME, name);
        setValue(KEY_USER_PASSWORD, pw);
        setValue(KEY_SYNC_ACCOUNT, account);
    }

    // returns {user, pw, account}
    public String[] getLoginAccount() {
        String[] s = new String[]{getValue(KEY_USER_NAME),
                getValue(KEY_USER_PASSWORD), getValue(KEY_SYNC_ACCOUNT)};
        if (s[1] != null && s[0] != null && s[2] != null) {
            // A missing expiry reads as Long.MAX_VALUE, so the password is kept; an expiry that
            // has already passed also nulls it.
            if ("OAth*User".equals(s[0])) {
                // OAuth 授权在一小时内过期时不返回密码
                if (getLongValue(KEY_TIME_OATH_EXPIRE, Long.MAX_VALUE) < System
                        .currentTimeMillis() + 3600000)
                    s[1] = null;
            }
        }
        return s;
    }

    public boolean isGuestLogin() {
        String key = getValue(KEY_USER_NAME);
        // A missing user name also counts as a guest.
        return key == null || "Visitor*User".equals(key);
    }

    // indicate there are new items for the given sign bit
    // default 3: both bits set
    public boolean indicateNew(int sign) {
        // With the default 3 and sign INDICATOR_NEW_THEME (2), 3 & 2 = 2, which gives true.
        return (getValue(KEY_COUNTS_INDI_NEW, 3) & sign) != 0;
    }

    public void removeIndicateNew(int sign) {
        // Clears only the given bits: 3 & ~1 = 2 switches MORE off and leaves THEME on. Once a
        // value is written, the default 3 no longer applies.
        int x = getValue(KEY_COUNTS_INDI_NEW, 3) & ~sign;
        setValue(KEY_COUNTS_INDI_NEW, x);
    }

    /**
     * The name and account stay, so isGuestLogin stays false afterwards, while getLoginAccount
     * returns a null password.
     */
    public void logout() {
        setValue(KEY_USER_PASSWORD, null);
        setValue(KEY_USER_GROUP_SUFFIX + "1", null);
    }
}
