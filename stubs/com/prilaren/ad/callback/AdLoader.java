// Stand-in for the ad network behind AdManager: no ad SDK is on this machine, so nothing loads and no ad is ever shown.
package com.prilaren.ad.callback;

import android.util.Log;
import android.view.View;

public class AdLoader {

    private static final AdLoader INSTANCE = new AdLoader();

    public static AdLoader getInstance() {
        return INSTANCE;
    }

    public void load() {
        Log.i("AdLoader", "load: no ad network, nothing loads");
    }

    /**
     * @return false: there is no ad to put into the container
     */
    public boolean show(View container, AdSlot slot, AdCallback callback) {
        Log.i("AdLoader", "show: no ad for " + container.getClass().getSimpleName());
        return false;
    }
}
