package com.prilaren.ad.callback;

/**
 * 广告回调
 */
public interface AdCallback {
}
