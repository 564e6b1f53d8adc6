package com.prilaren.indie.util;

/**
 * Small URL rewrites: http to https, and a time parameter that keeps CDN caches from answering.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    public static String ensureHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    public static String addCacheBuster(String url) {
        return url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
    }
}
