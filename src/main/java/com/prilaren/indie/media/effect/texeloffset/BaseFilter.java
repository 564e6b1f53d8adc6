/*
 * Chains two FilterEffects: draw sends the input through the first and the first's output texture
 * through the second, and returns the second's texture. Settings are passed on to both inner
 * effects; this class never builds or draws the outer FilterEffect's own program, but keeps its
 * size and intensity for subclass hooks.
 */
package com.prilaren.indie.media.effect.texeloffset;

import com.prilaren.indie.media.effect.FilterEffect;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A two-pass effect: the first pass (firstVertex + firstFragment) feeds the second (secondVertex + secondFragment).
 */
public class BaseFilter extends FilterEffect {
    protected final List<FilterEffect> filters = new ArrayList<>();

    public BaseFilter(String firstVertex, String firstFragment, String secondVertex, String secondFragment) {
        super(firstVertex, firstFragment);
        filters.add(new FilterEffect(firstVertex, firstFragment));
        filters.add(new FilterEffect(secondVertex, secondFragment));
    }

    @Override
    public void init() {
        // Only the inner effects are initialised; the outer program stays unbuilt.
        for (FilterEffect filter : filters) {
            filter.init();
        }
    }

    @Override
    public void setSize(int width, int height) {
        for (FilterEffect filter : filters) {
            filter.setSize(width, height);
        }
        // The outer size is set too, so a subclass's onSizeChanged sees it.
        super.setSize(width, height);
    }

    @Override
    public void setLoop(boolean loop) {
        for (FilterEffect filter : filters) {
            filter.setLoop(loop);
        }
    }

    @Override
    public void setIntensity(float intensity) {
        super.setIntensity(intensity);
        for (FilterEffect filter : filters) {
            filter.setIntensity(intensity);
        }
    }

    @Override
    public int getProgram() {
        // Returns the first pass's program, so setFloat on this filter sets uniforms of that pass
        // only.
        return filters.get(0).getProgram();
    }

    @Override
    public int draw(int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // onPrepareDraw runs once for the pair, before either pass.
        onPrepareDraw();
        for (FilterEffect filter : filters) {
            texture = filter.draw(texture, vertexBuffer, textureBuffer);
        }
        return texture;
    }

    @Override
    public void release() {
        for (FilterEffect filter : filters) {
            filter.release();
        }
        super.release();
    }
}
