/*
 * Builds new instances holding preset progress values. getEffectAdjustCache fills the
 * effect-related fields and leaves filterProgress at 0. getFilterAdjustCache sets only
 * filterProgress to 80, so every other field keeps the int default 0. Each call returns a new
 * object, so a caller may change it without affecting later presets.
 */
package com.prilaren.indie.bean;

public class AdjustCache {
    public int filterProgress;
    public int effectFilterProgress;
    public int effectVideoProgress;
    public int effectTextOpacityProgress;
    public int starSizeProgress;
    public int starQuantityProgress;
    public int hazyProgress;

    public static AdjustCache getEffectAdjustCache(){
        AdjustCache adjustCache = new AdjustCache();

        adjustCache.effectTextOpacityProgress = 100;
        adjustCache.effectFilterProgress = 80;
        adjustCache.starSizeProgress = 20;
        adjustCache.starQuantityProgress = 100;
        adjustCache.hazyProgress = 100;
        adjustCache.effectVideoProgress = 0;
        return adjustCache;
    }

    public static AdjustCache getFilterAdjustCache(){
        AdjustCache adjustCache = new AdjustCache();
        adjustCache.filterProgress = 80;
        return adjustCache;
    }
}
