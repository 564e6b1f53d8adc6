/*
 * Keeps the app's unlock state in static volatile flags and updates them from billing results sent
 * to one shared BillingListener. A successful purchase or an owned-purchase query maps each SKU to
 * flags and records it in the unlocked_skus preference string. A query with no results clears that
 * record and locks everything unless a VIP trial is still running. One pending callback gets a
 * purchase result and is cleared after reporting it. Trial state and a per-install random number
 * are also read from preferences, with fixed fallbacks when prefs is null.
 */
package com.prilaren.indie.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prilaren.billing.core.BillingListener;
import com.prilaren.indie.App;
import com.prilaren.indie.util.RandomUtil;

import java.util.Collection;
import java.util.Map;

import org.litepal.R;

public class PurchaseManager {

    private static SharedPreferences prefs;

    public static volatile boolean unlocked;
    public static volatile boolean proUnlocked;
    public static volatile boolean paidPlan;
    /**
     * Read by the effect and filter panels; set together with proUnlocked.
     */
    public static volatile boolean isVip;

    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr4umz3FQCZKO8peIcatAJ7TzCwKq1qTWshSfel+W57GxSZIY6LaqLpooVp/TKnN6i6Gwanm0YGlhJdr8oakXsdW3mWxMn/J4XXsEd8XP+24TuVrtf0sxkv21DOdi4LSokg+wil3i0YRuvBsjNADaHqx74vnYJuq26LWWLvGrlU+OYHRQfwC6fC7g6z4mnzHqxVQgeU3k9HPC0+UOuMpg0qybf/RrOi/7UBPnPoeJUXwfNKewlG2RIVUd/HTFVDPaQlskocy/52m7ZYIrbqiPK8oZV17veElkHBs62YTVtzRYGsQwYxCxTH/0CNyIOX1kT/kFMdlcigEtSYxPoc1+twIDAQAB";

    /**
     * Holds at most one waiting caller; every report or cancel sets it to null, so each callback
     * fires once at most.
     */
    private static PurchaseCallback pendingCallback;
    public interface PurchaseCallback {
        void onResult(boolean success, String message);
    }

    private static BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchaseSuccess(Purchase p, String data) {
            // update for successful purchases
            if (p != null) {
                applyPurchasedSku(p.getSku());
                saveUnlockedSkus(p.getSku(), true);
            }

            if (pendingCallback != null) {
                pendingCallback.onResult(true, "");
                pendingCallback = null;
            }
        }

        @Override
        public void onPurchaseFailed(String sku, String error, boolean restore) {
            if (pendingCallback != null) {
                // just report fail
                pendingCallback.onResult( false, "fail");
                pendingCallback = null;
            }
        }

        @Override
        public void onQueryPurchasesFinished(Map<String, Purchase> map) {
            // update from the query of all owned purchases

            if (map != null && !map.isEmpty()) {
                Collection<Purchase> purchases = map.values();
                // The record is reset first and then rebuilt from the owned SKUs, so two purchases
                // end up stored as ",sku1,sku2". In this branch the flags are only ever turned on,
                // never off.
                saveUnlockedSkus("", false);
                for (Purchase p : purchases) {
                    applyPurchasedSku(p.getSku());
                    saveUnlockedSkus(p.getSku(), true);
                }

            } else {
                // With nothing owned, the record is cleared. The flags are locked only when no VIP
                // trial is valid, so a running trial keeps the flags it already has.
                saveUnlockedSkus("", false);
                if (isVipTrialValid()) {
                    return;
                }
                lockAll();
            }
        }

        @Override
        public void onCancel() {
            pendingCallback = null;
        }
    };

    /**
     * Adding puts a comma before the SKU, so adding a and then b to an empty value stores ",a,b".
     * With add false, the whole value is replaced by sku. Nothing is saved when prefs is null.
     */
    private static void saveUnlockedSkus(String sku, boolean add) {
        if (prefs == null) return;
        String str = prefs.getString("unlocked_skus", "");
        if (add) {
            str = str + "," + sku;
        } else {
            str = sku;
        }
        prefs.edit().putString("unlocked_skus", str).apply();
    }

    /**
     * Each of the three plan SKUs sets paidPlan and unlocks every flag. The watermark SKU sets
     * only unlocked. Any other or empty SKU changes nothing.
     */
    private static void applyPurchasedSku(String sku) {
        if (TextUtils.isEmpty(sku)) return;
        if (sku.equals("com.ryzenrise.indie.monthly")) {
            paidPlan = true;
            unlockAll();
        } else if (sku.equals("com.ryzenrise.indie.yearly")) {
            paidPlan = true;
            unlockAll();
        } else if (sku.equals("com.ryzenrise.indie.onetimepurchase")) {
            paidPlan = true;
            unlockAll();
        } else if (sku.equals("com.ryzenrise.indie.removewatermark")) {
            unlocked = true;
        }

    }

    public static void unlockAll() {
        unlocked = true;
        proUnlocked = true;
        isVip = true;
    }

    public static void lockAll() {
        unlocked = false;
        proUnlocked = false;
        isVip = false;
    }

    /**
     * Returns true when prefs is null. Otherwise it first copies a positive free_trial value from
     * the preferences file named by the app_name string into prefs. It then reports whether the
     * stored value is exactly 1.
     */
    public static boolean isFreeTrialActive() {
        if (prefs == null) return true;

        // 从旧的 SharedPreferences 文件中沿用 free_trial 标记
        SharedPreferences oldPrefs = App.appContext.getSharedPreferences(App.appContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        int freeTrial = oldPrefs.getInt("free_trial", 0);
        if (freeTrial > 0) {
            prefs.edit().putInt("free_trial", freeTrial).apply();
        }

        int freeTrialInt = prefs.getInt("free_trial", 0);
        return freeTrialInt == 1;
    }

    /**
     * VIP 试用是否有效
     * 1是 0否 ：试用返回 1 ,
     * 试用的开始时间：free_trial_time
     * 试用的天数 :vip_free_days
     */
    public static boolean isVipTrialValid() {
        if (prefs == null) return false;
        int free_trial = prefs.getInt("free_trial", 0);
        // 试用开始时间
        long free_trial_time = prefs.getLong("free_trial_time", 0L);
        // 试用的天数
        int vip_free_days = prefs.getInt("vip_free_days", 0);

        // Integer division turns elapsed time into whole days, so 36 hours counts as 1 day and is
        // still valid while vip_free_days is above 1. With no stored start time, the elapsed span
        // runs from the epoch.
        return free_trial == 1 && ((System.currentTimeMillis() - free_trial_time) / 1000 / 3600 / 24) < vip_free_days;
    }

    /**
     * Draws a number once with RandomUtil.randomInt(1, 100), stores it under luckyNum and returns
     * that stored value on every later call; the -1 default marks that no number has been drawn
     * yet. Without prefs it returns 100 and stores nothing.
     */
    public static int getLuckyNum() {
        if (prefs == null) return 100;
        int num = prefs.getInt("luckyNum", -1);
        if (num < 0) {
            num = RandomUtil.randomInt(1, 100);
            prefs.edit().putInt("luckyNum", num).apply();
        }
        return num;
    }

}
