/*
 * Gives the screens one test, finishing or already destroyed, under three method names that all
 * return the same result.
 */
package com.prilaren.indie.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screens. */
public class BaseActivity extends AppCompatActivity {

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    public boolean isActivityDestroyed() {
        return isFinishingOrDestroyed();
    }

    public boolean isActivityInvalid() {
        return isFinishingOrDestroyed();
    }
}
