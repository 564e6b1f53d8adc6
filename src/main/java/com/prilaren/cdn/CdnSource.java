/*
 * Fixed set of CDN sources, each with a dispatch host, a resource host and a key. CdnManager
 * builds its URLs from these hosts and persists the key, and fromKey maps a key back to its
 * instance.
 */
package com.prilaren.cdn;

public final class CdnSource {

    public static final CdnSource ALIYUN = new CdnSource(
            "https://resdispatch.cdn-one.example/",
            "https://res.cdn-one.example/",
            "aliyun"
    );

    public static final CdnSource PRIMARY = new CdnSource(
            "https://dispatch.cdn-two.example/",
            "https://src.cdn-two.example/",
            "gzy"
    );

    public static final CdnSource SECONDARY = new CdnSource(
            "https://dispatch.cdn-three.example/",
            "https://src.cdn-three.example/",
            "swb"
    );

    public static final CdnSource TERTIARY = new CdnSource(
            "https://dispatch.cdn-four.example/",
            "https://src.cdn-four.example/",
            "wb"
    );

    public static final CdnSource QUATERNARY = new CdnSource(
            "https://dispatch.cdn-five.example/",
            "https://src.cdn-five.example/",
            "lts"
    );


    public static final CdnSource DEFAULT = PRIMARY;

    /**
     * Used for v.json, cdn.json and timestamped URLs.
     */
    public final String dispatchUrl;
    /**
     * Used for versioned resource URLs.
     */
    public final String resUrl;
    /**
     * fromKey matches these strings; PRIMARY's "gzy" needs no case because it is the fallback.
     */
    public final String key;

    private CdnSource(String dispatchUrl, String resUrl, String key) {
        this.dispatchUrl = dispatchUrl;
        this.resUrl = resUrl;
        this.key = key;
    }

    /**
     * An unknown key returns PRIMARY. For example, "swb" gives SECONDARY and "xyz" gives PRIMARY.
     * A null key throws NullPointerException from the string switch.
     */
    public static CdnSource fromKey(String key) {
        switch (key) {
            case "aliyun":
                return ALIYUN;
            case "swb":
                return SECONDARY;
            case "wb":
                return TERTIARY;
            case "lts":
                return QUATERNARY;
        }

        return PRIMARY;
    }

}
