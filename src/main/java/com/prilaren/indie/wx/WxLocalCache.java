/*
 * Singleton store backed by the "wx_user_cache" SharedPreferences file, holding the login flag,
 * agreement acceptance, the user info and two VipState values (subscription and rate VIP) as JSON
 * strings. Some values are mirrored in memory: loggedIn is loaded in init, userInfo is read from
 * memory before prefs, and agreementAccepted is loaded lazily. The instance is built on the first
 * getInstance call and reads App.appContext then, so that context must already be set.
 */
package com.prilaren.indie.wx;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.indie.App;
import com.prilaren.indie.wx.bean.VipState;
import com.prilaren.utils.JsonUtils;
import com.prilaren.wx.wechatpay1.bean.UserInfo;

public class WxLocalCache {

    private volatile boolean agreementAccepted;
    private volatile boolean loggedIn;
    private SharedPreferences prefs;
    /**
     * One editor is reused; each write calls apply, which updates the in-memory prefs at once and
     * writes to disk asynchronously.
     */
    private SharedPreferences.Editor editor;

    private VipState vipState;
    private UserInfo userInfo;

    private WxLocalCache() {
        init();
    }

    public static WxLocalCache getInstance() {
        return CacheHolder.INSTANCE;
    }

    /**
     * Public, so calling it again reloads the login flag and the cached values from prefs.
     */
    public void init() {
        prefs = App.appContext.getSharedPreferences("wx_user_cache", Context.MODE_PRIVATE);
        editor = prefs.edit();
        loggedIn = prefs.getBoolean("is_login", false);
        vipState = getVipState();
        userInfo = getUserInfo();
    }

    private static class CacheHolder {
        public static final WxLocalCache INSTANCE = new WxLocalCache();
    }

    public void saveUserInfo(UserInfo info) {
        // A null value stores null, which SharedPreferences treats as removing the key; if
        // serialization throws, neither the pref nor the field changes.
        try {
            String json = null;
            if (info != null) {
                json = JsonUtils.toJson(info);
            }
            editor.putString("user_info", json).apply();
            this.userInfo = info;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UserInfo getUserInfo() {
        // The memory copy wins; a value parsed from prefs is not stored back, so each cache miss
        // parses again, and missing or unparseable JSON gives null.
        if (this.userInfo != null) {
            return this.userInfo;
        }
        String json = prefs.getString("user_info", null);
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.fromJson(json, new TypeReference<UserInfo>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 缓存订阅状态
    public void saveVipState(VipState vipState) {
        try {
            String json = null;
            if (vipState != null) {
                json = JsonUtils.toJson(vipState);
            }
            editor.putString("vip_state", json).apply();
            this.vipState = vipState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearVipState() {
        vipState = null;
        editor.putString("vip_state", null).apply();
    }

    public VipState getVipState() {
        // Always reads prefs and ignores the in-memory field.
        String json = prefs.getString("vip_state", null);
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.fromJson(json, new TypeReference<VipState>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public VipState getRateVipState() {
        // Uses a separate key, so the rate VIP and the subscription are stored independently.
        String json = prefs.getString("rate_vip_state", null);
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.fromJson(json, new TypeReference<VipState>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void saveRateVipState(VipState vipState) {
        try {
            String json = null;
            if (vipState != null) {
                json = JsonUtils.toJson(vipState);
            }
            editor.putString("rate_vip_state", json).apply();
            this.vipState = vipState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        editor.putBoolean("is_login", loggedIn).apply();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isAgreementAccepted() {
        // Only a true result is kept; while false, each call reads prefs again.
        if (agreementAccepted) {
            return true;
        }
        agreementAccepted = prefs.getBoolean("agreement_policies", false);
        return agreementAccepted;
    }

    public void acceptAgreement() {
        this.agreementAccepted = true;
        editor.putBoolean("agreement_policies", true).apply();
    }


}
