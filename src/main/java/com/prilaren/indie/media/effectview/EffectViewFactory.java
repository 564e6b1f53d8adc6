package com.prilaren.indie.media.effectview;

import android.content.Context;

import com.prilaren.indie.bean.ViewEffect;

/**
 * Builds the overlay view of a view effect: its layerName picks a dated text layer, otherwise the
 * plain decor layer is used.
 */
public class EffectViewFactory {

    /**
     * Null when the effect has neither decors nor a layer name.
     */
    public static EffectLayerView create(Context context, ViewEffect viewEffect) {
        if (viewEffect == null || !viewEffect.haveEffectView()) return null;
        String name = viewEffect.haveViewName() ? viewEffect.layerName.trim() : "";
        switch (name) {
            case "LomoView1":
                return new LomoView1(context);
            case "LomoView2":
                return new LomoView2(context);
            case "QuoteView10":
                return new QuoteView10(context);
            case "QuoteView11":
                return new QuoteView11(context);
            case "QuoteView12":
                return new QuoteView12(context);
            case "TapeView2":
                return new TapeView2(context);
            case "TapeView3":
                return new TapeView3(context);
            default:
                return new EffectLayerView(context);
        }
    }
}
