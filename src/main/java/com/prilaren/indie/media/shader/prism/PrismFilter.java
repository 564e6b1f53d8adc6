/*
 * Chains full-screen passes through three rotating frame buffers. The scene is blurred first. For
 * each shape, a shape pass draws the scene and baseBlendFilter merges it over the running result
 * at opacity 1. Then the background and foreground layers are blended in at strength. The blur and
 * blend filters must be set before draw, and each step reads the previous buffer's texture and
 * writes the next one, so the returned texture stays valid only until that buffer is reused.
 */
package com.prilaren.indie.media.shader.prism;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.shader.BlendFilter;
import com.prilaren.indie.media.shader.BlurFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Prism: the shapes cut refracted copies of the scene over its blurred self, then the
 * background and foreground videos blend on top at strength. Works in its own frame buffers and
 * returns the result texture.
 */
public class PrismFilter {
    private BlurFilter blurFilter;
    private BlendFilter baseBlendFilter, backgroundBlendFilter, foregroundBlendFilter;
    private final List<ShapeFilter> shapeFilters = new ArrayList<>();
    /**
     * Three buffers let a blend read the running result and the fresh shape texture from two
     * buffers while writing into the third.
     */
    private final FrameBuffer[] buffers = {new FrameBuffer(), new FrameBuffer(), new FrameBuffer()};
    private int width, height;

    public void setBlurFilter(BlurFilter blurFilter) {
        this.blurFilter = blurFilter;
    }

    public void setBaseBlendFilter(BlendFilter baseBlendFilter) {
        this.baseBlendFilter = baseBlendFilter;
    }

    public void setBackgroundBlendFilter(BlendFilter backgroundBlendFilter) {
        this.backgroundBlendFilter = backgroundBlendFilter;
    }

    public void setForegroundBlendFilter(BlendFilter foregroundBlendFilter) {
        this.foregroundBlendFilter = foregroundBlendFilter;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        for (ShapeFilter shapeFilter : shapeFilters) {
            shapeFilter.setResolution(width, height);
        }
    }

    public void setShapes(List<PrismShape> shapes) {
        // Old shape passes are released before the new list is built, so passing null just removes
        // all shapes.
        releaseShapes();
        if (shapes == null) {
            return;
        }
        for (PrismShape shape : shapes) {
            ShapeFilter shapeFilter = new ShapeFilter(shape.shapeName);
            // Each new shape gets the current size; a later setSize updates it again.
            shapeFilter.setResolution(width, height);
            shapeFilters.add(shapeFilter);
        }
    }

    public int draw(int scene, int background, int foreground, float strength) {
        int index = 0;
        // index cycles modulo 3. With one shape, the blur writes buffer 0, the shape 1 and its
        // blend 2, then background goes into 0 and foreground into 1.
        FrameBuffer buffer = buffers[index++ % buffers.length];
        buffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        // blurFilter must already be set; the blurred scene starts the result, so with no shapes
        // the layers blend over the plain blur.
        blurFilter.draw(scene, width, height);
        buffer.unbind();
        int result = buffer.getTexture();

        for (ShapeFilter shapeFilter : shapeFilters) {
            buffer = buffers[index++ % buffers.length];
            buffer.bind(width, height);
            GLES20.glViewport(0, 0, width, height);
            shapeFilter.draw(scene);
            buffer.unbind();
            int shape = buffer.getTexture();

            buffer = buffers[index++ % buffers.length];
            // No viewport call is needed here; the one set for the shape pass already covers width
            // x height.
            buffer.bind(width, height);
            baseBlendFilter.draw(result, shape, 1f);
            buffer.unbind();
            result = buffer.getTexture();
        }

        // index still advances when the background is skipped, so the foreground buffer choice
        // does not depend on it.
        result = blend(backgroundBlendFilter, result, background, strength, index++);
        return blend(foregroundBlendFilter, result, foreground, strength, index);
    }

    private int blend(BlendFilter filter, int base, int layer, float strength, int index) {
        // A layer of -1 or a missing filter returns base untouched and writes no buffer.
        if (layer == -1 || filter == null) {
            return base;
        }
        FrameBuffer buffer = buffers[index % buffers.length];
        buffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        filter.draw(base, layer, strength);
        buffer.unbind();
        return buffer.getTexture();
    }

    private void releaseShapes() {
        for (ShapeFilter shapeFilter : shapeFilters) {
            shapeFilter.release();
        }
        shapeFilters.clear();
    }

    /**
     * The blur and blend filters are shared (renderer and shader cache own them) and stay.
     */
    public void release() {
        // Only the shape passes and frame buffers created here are freed; shapes must be set again
        // before another draw uses them.
        releaseShapes();
        for (FrameBuffer buffer : buffers) {
            buffer.release();
        }
    }
}
