/*
 * Application entry point. A static block loads the native media libraries when the class loads
 * and records any failure in nativeLoaded. onCreate publishes the application context, pins font
 * scale to 1.0, installs the crash handler and initialises shader decryption. It then initialises
 * FFmpeg only if native code is still available, and finally starts the exposure tracker. Memory
 * callbacks forward to Glide's cache, and getResources re-pins font scale so layouts ignore the
 * system text size.
 */
package com.prilaren.indie;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.prilaren.tracker.ExposureTracker;
import com.prilaren.indie.util.CrashHandler;
import com.prilaren.utils.EncryptShaderUtil;
import com.prilaren.utils.AppContext;

public class App extends MultiDexApplication {

    public static Context appContext;

    public static boolean isDebug;

    /**
     * Starts true. It becomes false if any library fails to load here or if shader init throws an
     * Error, and either case skips initFFMPEG.
     */
    public static boolean nativeLoaded = true;
    static {
        // Catching Error, such as UnsatisfiedLinkError, lets the app keep starting when a library
        // is missing. Libraries listed after the failing one are not attempted.
        try {
            System.loadLibrary("avcodec-57");
            System.loadLibrary("avfilter-6");
            System.loadLibrary("avutil-55");
            System.loadLibrary("swresample-2");
            System.loadLibrary("avformat-57");
            System.loadLibrary("opencv_java4");
            System.loadLibrary("native-lib");
        } catch (Error e) {
            nativeLoaded = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Library code reads the context through AppContext, so it is set early in onCreate.
        AppContext.context = appContext;
        // DEFAULT is OFF, so isDebug is false here; changing DEFAULT to ON turns debug mode on for
        // the tracker.
        isDebug = Flags.DEFAULT.equals(Flags.ON);

        resetFontScale();

        CrashHandler.install();

        try {
            // An Error from shader init is treated like a failed library load and disables the
            // FFmpeg init below.
            EncryptShaderUtil.instance.init(appContext, true);
        } catch (Error error) {
            nativeLoaded = false;
        }

        if (nativeLoaded) {
            initFFMPEG();
        }

        ExposureTracker.init(isDebug, this);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Lets Glide shrink its caches to match the system's memory pressure level.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    private native void initFFMPEG();


    // reset resources to ignore font scaling.
    private void resetFontScale() {
        Configuration config = new Configuration();
        config.setToDefaults();
        config.fontScale = 1.0F;

        // super.getResources is used so the override below is not involved while the defaults are
        // applied.
        Resources res = super.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // The check runs on every access because a later configuration change can bring back the
        // user's font scale after resetFontScale has run.
        if (config.fontScale != 1.0F) { // non-default font size
            config.fontScale = 1.0F;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

}
