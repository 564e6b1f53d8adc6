package com.prilaren.ad.callback;

/**
 * The placement an ad is shown for, handed to AdManager.showAd with the container view.
 */
public interface AdSlot {
}
