/*
 * Feeds two chained filter passes the per-texel step they sample along: the first pass gets a step
 * along x only, the second along y only. The steps are recomputed before every draw and after
 * every size change, from the ratio hooks divided by the current width and height.
 */
package com.prilaren.indie.media.effect.texeloffset;

import android.opengl.GLES20;

import com.prilaren.indie.media.effect.FilterEffect;

public class TexelOffsetFilter extends BaseFilter {


    public TexelOffsetFilter(String vs, String fs, String fn, String fs2) {
        super(vs, fs, fn, fs2);
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        updateTexelOffsets();
    }

    /**
     * Looks up each uniform by name in each pass's program on every call, then writes the steps;
     * filters must hold at least two passes for the two get calls to succeed.
     */
    protected void updateTexelOffsets() {
        float widthRatio = getWidthRatio();
        FilterEffect horizontalPass = filters.get(0);

        int widthLocation = GLES20.glGetUniformLocation(horizontalPass.getProgram(), "texelWidthOffset");
        int heightLocation = GLES20.glGetUniformLocation(horizontalPass.getProgram(), "texelHeightOffset");
        // With a ratio of 1.0 and width 720 the step is 1/720, about 0.00139, exactly one texel; a
        // width of 0 gives an infinite step under float division.
        horizontalPass.setFloat(widthLocation, widthRatio / width);
        horizontalPass.setFloat(heightLocation, 0.0f);
        float heightRatio = getHeightRatio();
        FilterEffect verticalPass = filters.get(1);

        int verticalWidthLocation = GLES20.glGetUniformLocation(verticalPass.getProgram(), "texelWidthOffset");
        int verticalHeightLocation = GLES20.glGetUniformLocation(verticalPass.getProgram(), "texelHeightOffset");
        verticalPass.setFloat(verticalWidthLocation, 0.0f);
        verticalPass.setFloat(verticalHeightLocation, heightRatio / height);
    }

    public float getWidthRatio() {
        return 1.0f;
    }

    public float getHeightRatio() {
        return 1.0f;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        updateTexelOffsets();
    }


    @Override
    public void setIntensity(float intensity) {
        super.setIntensity(intensity);
    }
}
