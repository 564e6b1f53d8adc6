package com.prilaren.indie.util;

import com.prilaren.utils.AppContext;

/**
 * Resource lookups that need no activity.
 */
public class ResourceUtils {

    public static String getString(int resId) {
        return AppContext.context.getString(resId);
    }
}
