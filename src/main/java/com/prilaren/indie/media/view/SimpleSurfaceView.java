/*
 * A SurfaceView with no added behaviour; the two constructors let it be built from code or
 * inflated from layout XML with attributes.
 */
package com.prilaren.indie.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Plain SurfaceView that EffectRenderer draws onto.
 */
public class SimpleSurfaceView extends SurfaceView {

    public SimpleSurfaceView(Context context) {
        super(context);
    }

    public SimpleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
