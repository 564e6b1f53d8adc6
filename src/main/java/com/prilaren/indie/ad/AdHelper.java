/*
 * Shows an ad into the given view through the shared AdManager, passing it empty event and result
 * callbacks. It calls back false when the view is null or showAd returns false.
 */
package com.prilaren.indie.ad;

import android.view.View;

import com.prilaren.ad.AdManager;
import com.prilaren.ad.callback.AdCallback;
import com.prilaren.ad.callback.AdEventListener;

public class AdHelper {

    private static int failCount;

    private static int shownCount;

    public interface ResultCallback {
        void onCallback(boolean result);
    }

    public static void show(View adView, ResultCallback callback) {
        // The callback must be non-null; it is invoked before AdManager is touched.
        if (adView == null) {
            callback.onCallback(false);
            return;
        }

        boolean adLoaded = AdManager.getInstance().showAd(adView, new AdEventListener() {
        }, new AdCallback() {
        });

        // Only a false return from showAd triggers the callback here.
        if (!adLoaded) {
            callback.onCallback(false);
        }
    }
}
