/*
 * Reads the default locale's language and the app's own version code through the application
 * context.
 */
package com.prilaren.indie.util;

import android.content.pm.PackageInfo;

import com.prilaren.utils.AppContext;

import java.util.Locale;

public class LocaleUtil {

    /**
     * 0 for English, 1 for Chinese: the language the library texts are shown in.
     */
    public static int getLanguageType() {
        // Only the language part is compared, so zh_CN and zh_TW both give 1, and every other
        // language gives 0.
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? 1 : 0;
    }

    public static int getVersionCode() {
        try {
            PackageInfo info = AppContext.context.getPackageManager().getPackageInfo(AppContext.context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
