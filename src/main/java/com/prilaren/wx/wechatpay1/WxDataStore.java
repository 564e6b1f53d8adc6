/*
 * Keeps WeChat account data in a private SharedPreferences file through one shared instance. The
 * union id, access token and user info JSON are written with apply and read back with an
 * empty-string default. Each accessor opens the preferences from AppContext.context if init has
 * not yet run. The user id comes from FeedbackUser, not from this file.
 */
package com.prilaren.wx.wechatpay1;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaren.feedback.message.FeedbackUser;
import com.prilaren.utils.AppContext;

public class WxDataStore {

    private static WxDataStore instance;
    private android.content.Context context;
    private static String prefsName;
    private SharedPreferences prefs;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads from each creating one.
     */
    public static WxDataStore getInstance() {
        if (instance == null) {
            synchronized (WxDataStore.class) {
                if (instance == null) {
                    instance = new WxDataStore();
                }
            }
        }
        return instance;
    }

    private WxDataStore() {
    }

    public void init(Context context) {
        this.context = context;
        prefsName = "indie_wx_data";
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        if (prefs == null) {
            init(AppContext.context);
        }
        return FeedbackUser.getUserId();
    }

    public void setUnionId(String unionId) {
        if (prefs == null) {
            // prefsName is assigned only in init, so this lazy path reuses the file name set by an
            // earlier init call.
            prefs = AppContext.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        prefs.edit().putString("weixinunionid", unionId).apply();
    }

    public String getUnionId() {
        if (prefs == null) {
            prefs = AppContext.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs.getString("weixinunionid", "");
    }

    public void setAccessToken(String token) {
        if (prefs == null) {
            prefs = AppContext.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        prefs.edit().putString("UserAccessToken", token).apply();
    }

    public void setUserInfo(String json) {
        if (prefs == null) {
            prefs = AppContext.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        prefs.edit().putString("UserWinxinInfo", json).apply();
    }

    public String getUserInfo() {
        if (prefs == null) {
            prefs = AppContext.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs.getString("UserWinxinInfo", "");
    }
}
