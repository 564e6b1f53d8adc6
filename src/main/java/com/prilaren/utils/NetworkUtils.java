package com.prilaren.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Where the device is: the country of its SIM or network, and the language it is set to.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isChinaRegion() {
        if (AppContext.context == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        String country = tm.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = tm.getNetworkCountryIso();
        }
        return "cn".equalsIgnoreCase(country);
    }

    public static boolean isChinaLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
