package com.prilaren.ad.admob.banner;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the screens that carry a banner: its BannerAdHandler shows the banner while the screen is
 * in front, hides it behind and releases it with the screen.
 */
public class BannerAdActivity extends Activity {

    private BannerAdHandler bannerAdHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerAdHandler = new BannerAdHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerAdHandler.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bannerAdHandler.hide();
    }

    @Override
    protected void onDestroy() {
        bannerAdHandler.destroy();
        super.onDestroy();
    }
}
