package com.prilaren.indie.media.effect.texeloffset;

import com.prilaren.indie.media.effect.FilterEffect;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A two-pass effect: the first pass (vs + fs) feeds the second (fn + fs2).
 */
public class BaseFilter extends FilterEffect {
    protected final List<FilterEffect> filters = new ArrayList<>();

    public BaseFilter(String vs, String fs, String fn, String fs2) {
        super(vs, fs);
        filters.add(new FilterEffect(vs, fs));
        filters.add(new FilterEffect(fn, fs2));
    }

    @Override
    public void init() {
        for (FilterEffect filter : filters) {
            filter.init();
        }
    }

    @Override
    public void setSize(int width, int height) {
        for (FilterEffect filter : filters) {
            filter.setSize(width, height);
        }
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
        return filters.get(0).getProgram();
    }

    @Override
    public int draw(int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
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
