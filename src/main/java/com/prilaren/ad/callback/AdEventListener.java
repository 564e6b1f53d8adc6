package com.prilaren.ad.callback;

/**
 * A placement that also hears the ad's events; every hook is optional.
 */
public interface AdEventListener extends AdSlot {
}
