/*
 * Renders each camera frame through an ordered chain of optional OpenGL ES passes, shows the
 * result, and passes the same result on to a recorder and to still capture. initialize creates the
 * camera SurfaceTexture, a ring of four frame buffers, a shared blend shader cache and the muxer.
 * setOutputSize and setPreviewSize fix the viewport and the camera crop. On each frame,
 * updateFrame latches the camera image, then render runs drawPipeline, where each enabled stage
 * reads the previous texture and writes into the next ring buffer before the final texture is
 * drawn to the current surface. updateRecording then sends that texture to the muxer. The setters
 * only store textures, matrices or filters in fields that drawPipeline reads on the next frame.
 * drawPipeline, initialize and release are synchronized, and clearEffects or release must run with
 * the GL context current, which releaseAsync arranges by queueing onto the view.
 */
package com.prilaren.indie.media.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.config.ShaderCache;
import com.prilaren.indie.config.TextureManager;
import com.prilaren.indie.media.decoder.VideoDecoder2;
import com.prilaren.indie.media.effect.EffectFactory;
import com.prilaren.indie.media.effect.FilterEffect;
import com.prilaren.indie.media.effect.shader.base.ShaderEffect;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.record.CameraMuxer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BlendFilter;
import com.prilaren.indie.media.shader.BlurFilter;
import com.prilaren.indie.media.shader.CameraTextureFilter;
import com.prilaren.indie.media.shader.ColorGradeFilter;
import com.prilaren.indie.media.shader.ExternalTextureFilter;
import com.prilaren.indie.media.shader.ImageCropFilter;
import com.prilaren.indie.media.shader.OutputFilter;
import com.prilaren.indie.media.shader.PaintFilter;
import com.prilaren.indie.media.shader.SharpenFilter;
import com.prilaren.indie.media.shader.StickerFilter;
import com.prilaren.indie.media.shader.mask.MaskFilter;
import com.prilaren.indie.media.shader.blend.ImageBlendFilter;
import com.prilaren.indie.media.shader.adjust.LutFilter;
import com.prilaren.indie.media.shader.adjust.TransformFilter;
import com.prilaren.indie.media.shader.prism.PrismFilter;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.util.AspectUtil;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.indie.util.ResultCallback;

import java.lang.ref.SoftReference;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds every pipeline setting as a field, so a change made by a setter shows up on the next
 * render rather than immediately.
 */
public class CameraRenderer {
    private static final String TAG = CameraRenderer.class.getSimpleName();

    /**
     * When true, render returns before drawing anything; volatile so a value written on another
     * thread is seen by the render thread.
     */
    private volatile boolean drawPaused = false;

    /**
     * Soft reference to the owning view, used for its GL core when recording starts and to queue
     * work on its thread; release clears it.
     */
    private SoftReference<CameraView> viewRef;

    private boolean initialized = false;

    private CameraTextureFilter cameraFilter;
    private OutputFilter outputFilter;
    private SharpenFilter sharpenFilter;
    private boolean sharpenEnabled;

    // fbo及其渲染滤镜
    private FrameBuffer[] frameBuffers;
    /**
     * The ring buffer most recently chosen in drawPipeline; drawForShot binds whatever this points
     * to, so callers advance it before calling.
     */
    private FrameBuffer currentBuffer;
    /**
     * Separate target for the LUT pass, created by setLut and bound at 80% of the frame size.
     */
    private FrameBuffer smallBuffer;
    private BlurFilter blurFilter;

    /**
     * Output dimensions from setOutputSize; effects, video and prism crops are sized from the
     * values current when each is set.
     */
    private int outputWidth, outputHeight;
    private Rect outputRect;
    private CameraMuxer recorder;
    private volatile boolean recording = false;
    private CameraMuxer.StateListener recorderCallback;
    private CameraView.RecordListener frameListener;

    private EglSurface frameSource;
    private EglCore frameConfig;

    /**
     * GL texture name backing the camera SurfaceTexture; release sets it to -1.
     */
    private int cameraTexture;
    private SurfaceTexture cameraSurfaceTexture;
    /**
     * Accumulated vertex transform for the camera pass, starting at identity; applyTransform
     * composes onto it and nothing in this class resets it.
     */
    private float[] cameraTransform = GlUtil.identityMatrix();
    /**
     * Filled by updateFrame from the camera SurfaceTexture and passed to the camera pass as its
     * texture matrix.
     */
    private float[] textureMatrix = new float[16];

    /**
     * Scratch result for Matrix.multiplyMM, whose output must not overlap one of its inputs.
     */
    float[] tempMatrix = new float[16];

    // texture coordinates buffer used with camera texture
    private FloatBuffer textureBuffer = GlUtil.TEXTURE_BUFFER;
    /**
     * Preview size from setPreviewSize, combined with outputRect to compute the camera crop.
     */
    private int previewWidth, previewHeight;

    /**
     * Set by requestShot and cleared by captureShot; while true, the next drawPipeline copies its
     * final texture into a ring buffer and reads it back.
     */
    private boolean shotPending = false;
    private boolean blurEnabled = false;
    private ShotCallback shotCallback;
    /**
     * outputRect as it was before requestShot replaced it with the shot size; captureShot puts it
     * back.
     */
    private Rect savedRect;

    /**
     * Final texture of the last full frame, read by updateRecording; pass-through frames leave it
     * unchanged and onRecordingStarted resets it to -1.
     */
    private int outputTexture = -1;
    private FilterEffect filterEffect;
    private ShaderEffect shaderEffect;

    /**
     * When true, drawPipeline shows the frame right after the color stages and skips every later
     * stage, the shot and the outputTexture update.
     */
    private boolean passThrough;

    private int filterTexture = -1;
    private float filterIntensity = 1f;

    /**
     * Overlay state: a View drawn through overlaySurface into overlaySurfaceTexture, giving the
     * external texture overlayTextureId that overlayFilter composites over the frame.
     */
    private int overlayTextureId = -1;
    private SurfaceTexture overlaySurfaceTexture;
    private Surface overlaySurface;
    private View overlayView;
    /**
     * Picks where the overlay is composited: before paint, LUT and effects when true, after the
     * video and image layers when false.
     */
    private boolean overlayFirst;
    private ExternalTextureFilter overlayFilter;

    /**
     * Second view composited like the overlay, but always near the end of the chain, after
     * sharpening.
     */
    protected int secondaryTextureId = -1;
    protected SurfaceTexture secondarySurfaceTexture;
    protected Surface secondarySurface;
    protected View secondaryView;

    /**
     * Source of video request ids; each setVideoEffect takes a new id so decoder callbacks can be
     * matched to the current decoder.
     */
    private AtomicInteger requestCounter;
    /**
     * Id of the active video request, -1 when none; onVideoFrame ignores callbacks carrying any
     * other id.
     */
    private int requestId = -1;
    private int videoTexture = -1;
    private FloatBuffer videoTexBuffer = GlUtil.TEXTURE_BUFFER;
    private VideoDecoder2 videoDecoder;
    private BlendFilter videoBlendFilter;
    private boolean videoCrop;
    /**
     * The video layer is blended at videoOpacity times videoScale, e.g. 0.8 × 0.5 = 0.4.
     */
    private float videoOpacity = 1f, videoScale = 1;
    /**
     * Default video size kept until a decoder reports its own.
     */
    private int videoWidth = 720, videoHeight = 1280;
    /**
     * Set by the first matching decoder callback; the video pass runs only while this is true.
     */
    private volatile boolean videoReady;

    private int effectTexture = -1;
    private int secondEffectTexture = -1;
    private float effectStrength = 1f;
    private float effectScale = 1f;

    private MaskFilter maskFilter;
    private boolean maskEnabled;

    /**
     * volatile so the -1 written while releasing is seen by the render thread.
     */
    private volatile int stickerTexture = -1;
    private StickerFilter stickerFilter;
    /**
     * pointCount is how many points the sticker pass draws; wayCount is how many six-vertex quads
     * the point and coordinate buffers hold.
     */
    private int pointCount, wayCount;
    private float[] pointArray;
    private FloatBuffer pointBuffer;
    private FloatBuffer texCoordBuffer;
    private float stickerScale = 1f;

    /**
     * Rotation passed to the sticker pass; setRotated rebuilds it.
     */
    private float[] stickerMatrix = new float[16];
    /**
     * Blend shader 0 from the cache, used to lay the sticker layer over the frame at full opacity.
     */
    private BlendFilter normalBlendFilter;

    private LutFilter lutFilter;
    /**
     * A non-null value turns the LUT pass on and is handed to it unchanged; releaseLut sets it
     * back to null.
     */
    private float[] lutMatrix;

    private PaintFilter paintFilter;
    /**
     * A non-null value turns the paint pass on; releasePaint sets it back to null.
     */
    private float[] paintMatrix;

    private PrismFilter prismFilter;
    /**
     * Textures fed by the background and foreground prism video decoders, -1 when that video is
     * absent.
     */
    private int bgTexture = -1, fgTexture = -1;
    private VideoDecoder2 bgVideoDecoder, fgVideoDecoder;
    /**
     * Crop texture coordinates shared by both prism videos, derived from the first video size that
     * is known.
     */
    private FloatBuffer prismBuffer;
    private float prismStrength = 1f;
    private boolean prismEnabled;

    private ColorGradeFilter colorGradeFilter;

    /**
     * Image layers blended in list order after the video pass; each carries its own texture, blend
     * mode, opacity and crop flag.
     */
    private List<BlendImage> blendImages;
    /**
     * Blend shaders looked up by blend mode; created and warmed up once in initialize and shared
     * by the sticker, video, prism and image layers.
     */
    private ShaderCache blendFilterFactory;
    private ImageCropFilter cropFilter;
    /**
     * Crop coordinates shared by every image layer marked crop, derived from the first image's
     * size.
     */
    private FloatBuffer cropTexBuffer;
    private float blendScale = 1f;
    /**
     * Blend shader of the image layer being drawn; reassigned for each layer.
     */
    private BlendFilter currentBlendFilter;

    /**
     * Only stores the view; no GL work happens until initialize runs on a thread with a current GL
     * context.
     */
    public CameraRenderer(CameraView view) {
        viewRef = new SoftReference<>(view);
    }

    /**
     * Creates the GL objects the pipeline always needs; a second call returns early, so nothing
     * changes until release resets the flag.
     */
    public synchronized void initialize(EglCore core, EglSurface surface) {
        if (initialized) {
            return;
        }

        frameSource = surface;
        frameConfig = core;

        requestCounter = new AtomicInteger();

        // Four targets used round-robin by drawPipeline; with four, a pass writes into a buffer
        // other than the ones holding the one or two inputs it reads.
        frameBuffers = new FrameBuffer[4];
        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = new FrameBuffer();
        }

        blendFilterFactory = new ShaderCache();
        blendFilterFactory.warmUp();

        // camera texture
        cameraTexture = GlUtil.createTexture();
        // The camera producer renders into this SurfaceTexture, and its frames land in
        // cameraTexture as an external texture.
        cameraSurfaceTexture = new SurfaceTexture(cameraTexture);
        cameraFilter = new CameraTextureFilter();
        outputFilter = new OutputFilter();
        normalBlendFilter = blendFilterFactory.getShader(0);
        cropFilter = new ImageCropFilter();

        recorder = new CameraMuxer();
        // Passes on any callback that setRecorderCallback stored before the recorder existed.
        recorder.setListener(recorderCallback);

        // Sizes the sticker buffers for 100 quads: 100 × 6 vertices × 2 floats = 1200 floats each.
        allocateBuffers(100);

        initialized = true;
    }


    /**
     * Takes effect on the next render, which draws at outputRect's size. Also resizes the mask to
     * half the output and recomputes the camera and image crops, but effects, video and prism keep
     * the sizes they were created with.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;

        outputRect = new Rect(0, 0, outputWidth, outputHeight);

        // The mask works at half resolution, e.g. 1080×1920 gives 540×960, truncated to ints.
        if (maskFilter != null) {
            maskFilter.setSize((int) (outputWidth / 2f), (int) (outputHeight / 2f));
        }

        updateCropMatrix();
        updateBlendCrop();
    }

    /**
     * Together with the output size this gives the camera crop; either call recomputes it once
     * both are known.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        updateCropMatrix();
    }

    /**
     * The result is transform × cameraTransform, so a vertex gets the earlier transforms first and
     * the new one last; every call accumulates.
     */
    public void applyTransform(float[] transform) {
        Matrix.multiplyMM(tempMatrix, 0, transform, 0, cameraTransform, 0);
        System.arraycopy(tempMatrix, 0, cameraTransform, 0, 16);
    }

    /**
     * Crops the camera image so it fills the output without stretching: the preview aspect is
     * expanded to a rect covering the output, and the part of that rect outside the output becomes
     * the crop fraction on each axis. E.g. a cover rect 1200 wide over a 1080-wide output gives
     * (1200 − 1080) / 1200 = 0.1 horizontally.
     */
    private void updateCropMatrix() {
        // Waits until both sizes are known and keeps the previous crop buffer until then.
        if (outputRect == null || previewWidth * previewHeight <= 0) {
            return;
        }

        float previewAspect = (1f * previewWidth) / (1f * previewHeight);
        Rect rect = AspectUtil.getCoverRect(outputRect.width(), outputRect.height(), previewAspect);
        textureBuffer = GlUtil.createCropBuffer(
                (rect.width() - outputRect.width()) * 1f / rect.width(),
                (rect.height() - outputRect.height()) * 1f / rect.height());
    }

    /**
     * Copies the whole pointArray, which callers fill through getPointArray, into the GL buffer
     * from position 0, then rewinds it for drawing; pointCount sets how many points the sticker
     * pass draws.
     */
    public void updatePointBuffer(int pointCount) {
        try {
            this.pointCount = pointCount;
            ((Buffer) pointBuffer).position(0);
            pointBuffer.put(pointArray);
            ((Buffer) pointBuffer).position(0);
        } catch (BufferOverflowException e) {
            e.printStackTrace();
        }
    }

    /**
     * One quad's texture coordinates as six vertices forming two triangles; starTexCoords repeats
     * these 12 floats for every quad.
     */
    private static float[] TEX_COORDS = new float[]{
            0.0f, 0.0f,     // 0 bottom left
            1.0f, 0.0f,     // 1 bottom right
            0.0f, 1.0f,     // 2 top left
            1.0f, 1.0f,     // 3 top right

            0.0f, 1.0f,     // 2 top left
            1.0f, 0.0f      // 1 bottom right
    };

    // two triangles (six vertices) per way point
    public void allocateBuffers(int wayCount) {
        // Replaces both buffers, so point data written earlier is lost and updatePointBuffer must
        // run again; only this method reassigns them.
        this.wayCount = wayCount;
        float[] texCoords = starTexCoords(wayCount);

        texCoordBuffer = GlUtil.toFloatBuffer(texCoords);
        pointArray = new float[texCoords.length];
        pointBuffer = GlUtil.toFloatBuffer(pointArray);
    }

    /**
     * The texture coordinates of wayCount star quads (the editor's stars use them too).
     */
    static float[] starTexCoords(int wayCount) {
        // wayCount quads × 6 vertices × 2 floats; j wraps every 12 floats so each quad gets the
        // same pattern, e.g. wayCount 2 gives 24 floats and index 13 reads TEX_COORDS[1].
        float[] texCoords = new float[wayCount * 6 * 2];
        for (int i = 0, j = 0; i < texCoords.length; i++, j++) {
            texCoords[i] = TEX_COORDS[j % TEX_COORDS.length];
        }
        return texCoords;
    }

    public int getWayCount() {
        return wayCount;
    }

    public float[] getPointArray() {
        return pointArray;
    }

    // rotates the sticker matrix by +90 or -90 degrees around the z axis
    public void setRotated(boolean rotated) {
        // Both branches start from identity, so the result is absolute: true gives a +90 degree z
        // rotation and false gives −90.
        int delta = rotated ? 90 : -90;
        Matrix.setIdentityM(stickerMatrix, 0);
        Matrix.rotateM(stickerMatrix, 0, delta, 0f, 0f, 1f);
    }

    public SurfaceTexture getSurfaceTexture() {
        return cameraSurfaceTexture;
    }

    public int getCameraTexture() {
        return cameraTexture;
    }

    /**
     * Run on the GL thread before render: latches the newest camera image into cameraTexture and
     * refreshes textureMatrix to match it; exceptions are printed.
     */
    public void updateFrame() {
        if (cameraSurfaceTexture == null) {
            return;
        }

        try {
            cameraSurfaceTexture.updateTexImage();
            cameraSurfaceTexture.getTransformMatrix(textureMatrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one frame into the viewport given by outputRect; any exception, including a null
     * outputRect before setOutputSize, is printed and the frame is dropped.
     */
    public void render() {
        try {
            if (drawPaused) {
                return;
            }

            drawPipeline(outputRect.left, outputRect.top, outputRect.width(), outputRect.height());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the enabled stages in this fixed order: camera, color grade, filter texture,
     * pass-through exit, mask or sticker, effect texture, prism, early overlay, paint, LUT,
     * transform, one of filter effect, shader effect or image blend, video, image layers, late
     * overlay, blur shot, sharpen, secondary view, shot, then the final draw to the current
     * surface.
     */
    private synchronized void drawPipeline(int x, int y, int width, int height) {
        // Counts the ring buffers used this frame; level % 4 picks the next one.
        int level = 0;

        currentBuffer = frameBuffers[level % frameBuffers.length];
        level++;

        currentBuffer.bind(width, height);

        GLES20.glViewport(x, y, width, height);

        // The camera pass applies cameraTransform to the vertices and the SurfaceTexture matrix to
        // the coordinates, while textureBuffer holds the aspect crop.
        cameraFilter.draw(cameraTexture, cameraTransform,
                textureMatrix, textureBuffer);
        currentBuffer.unbind();

        int texture = currentBuffer.getTexture();

        // The color grade pass runs whenever a filter texture or an effect texture is loaded,
        // before either one is applied.
        if (filterTexture != -1 || effectTexture != -1) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);

            colorGradeFilter.draw(texture);
            currentBuffer.unbind();
            texture = currentBuffer.getTexture();
        }

        // Applies the filter texture at filterIntensity through outputFilter into the next ring
        // buffer.
        if (filterTexture != -1) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);

            outputFilter.draw(null, null, null, texture, filterTexture,
                    filterIntensity, true);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // Draws straight to the current surface and leaves outputTexture unchanged, so recording
        // keeps the last full frame and no shot is taken on these frames.
        if (passThrough) {
            GLES20.glViewport(x, y, width, height);
            outputFilter.draw(null, null, null, texture, -1, 0, true);
            return;
        }

        // Mask and sticker exclude each other: with the mask on, the sticker is not drawn. The
        // mask filter returns its own result texture without using the ring.
        if (maskEnabled) {
            texture = maskFilter.draw(width, height, texture);
        } else if (stickerTexture != -1 && pointCount > 0) {
            // The sticker is drawn alone into one buffer, then blended over the frame at full
            // opacity into the next buffer.
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            stickerFilter.draw(stickerScale, stickerTexture, pointBuffer, texCoordBuffer, pointCount, stickerMatrix);
            currentBuffer.unbind();

            int stickerTexture = currentBuffer.getTexture();

            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            normalBlendFilter.draw(texture, stickerTexture, 1f);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // The effect texture is mixed at effectStrength × effectScale, e.g. 0.5 × 2 = 1.
        if (effectTexture != -1) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            outputFilter.draw(null, null, null, texture, effectTexture,
                    effectStrength * effectScale, true);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // Each prism video that is present is drawn flipped and cropped with prismBuffer into its
        // own buffer; a missing one is passed as -1. The prism filter returns its own result
        // texture.
        if (prismEnabled) {
            int bg = -1;

            if (bgTexture != -1) {
                currentBuffer = frameBuffers[level % frameBuffers.length];
                level++;

                currentBuffer.bind(width, height);

                GLES20.glViewport(x, y, width, height);

                cameraFilter.draw(bgTexture, GlUtil.FLIP_Y_MATRIX,
                        GlUtil.IDENTITY_MATRIX, prismBuffer);
                currentBuffer.unbind();

                bg = currentBuffer.getTexture();
            }

            int fg = -1;

            if (fgTexture != -1) {
                currentBuffer = frameBuffers[level % frameBuffers.length];
                level++;

                currentBuffer.bind(width, height);
                GLES20.glViewport(x, y, width, height);

                cameraFilter.draw(fgTexture, GlUtil.FLIP_Y_MATRIX,
                        GlUtil.IDENTITY_MATRIX, prismBuffer);
                currentBuffer.unbind();

                fg = currentBuffer.getTexture();
            }

            texture = prismFilter.draw(texture, bg, fg, prismStrength);
        }

        // The view is redrawn onto its Surface every frame: the canvas is cleared to transparent,
        // the view draws, and updateTexImage latches the result into overlayTextureId before
        // compositing. If the canvas can't be locked, the overlay is fully released and the frame
        // ends without being shown.
        if (overlayFirst && overlayView != null) {
            Canvas canvas;
            try {
                canvas = overlaySurface.lockCanvas(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                releaseOverlay(true);
                return;
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            overlayView.draw(canvas);
            overlaySurface.unlockCanvasAndPost(canvas);
            overlaySurfaceTexture.updateTexImage();

            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            overlayFilter.draw(texture, overlayTextureId);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        if (paintMatrix != null) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            paintFilter.draw(texture, GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER, paintMatrix);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // Runs at 80% of the frame in smallBuffer, e.g. 1080×1920 becomes 864×1536; later passes
        // read this smaller texture.
        if (lutMatrix != null) {
            int dstW = (int) (width * 0.8f);
            int dstH = (int) (height * 0.8f);
            smallBuffer.bind(dstW, dstH);

            GLES20.glViewport(x, y, dstW, dstH);
            lutFilter.draw(texture, dstW, dstH, lutMatrix);
            smallBuffer.unbind();

            texture = smallBuffer.getTexture();
        }

        if (transformMatrix != null) {
            // With no second effect texture set, effectTexture fills both slots.
            int secondTexture = secondEffectTexture == -1 ? effectTexture : secondEffectTexture;
            // The transform filter returns its own output texture instead of using a ring buffer.
            texture = transformFilter.draw(texture, effectTexture,
                    secondTexture, width, height, transformMatrix);
        }

        // Only one of these three effects runs per frame, in this order of priority.
        if (filterEffect != null) {
            GLES20.glViewport(x, y, width, height);

            // The filter effect draws with its own targets and returns its result.
            texture = filterEffect.draw(texture,
                    GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        } else if (shaderEffect != null) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            // The shader effect reads its input from slot 0 and draws into the bound ring buffer.
            shaderEffect.setInputTexture(0, texture);
            shaderEffect.draw();

            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        } else if (imageBlendFilter != null) {
            // Mix weight is effectScale × effectStrength, the same product the effect texture pass
            // uses.
            texture = imageBlendFilter.draw(texture, blendTextureA, blendTextureB,
                    effectScale * effectStrength, width, height);
        }

        // The first pass draws the decoded frame flipped into a buffer, cropped to the output
        // aspect when videoCrop is set; the second blends it over the frame with the shader chosen
        // for the effect's blend mode.
        if (videoReady) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            cameraFilter.draw(videoTexture, GlUtil.FLIP_Y_MATRIX,
                    GlUtil.SCALED_MATRIX, videoCrop ? videoTexBuffer : GlUtil.TEXTURE_BUFFER);
            currentBuffer.unbind();

            int videoLayer = currentBuffer.getTexture();

            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            videoBlendFilter.draw(texture, videoLayer, videoOpacity * videoScale);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // A layer's opacity is scaled by blendScale only when canAdjust is set, e.g. 0.8 × 0.5 =
        // 0.4; otherwise its own opacity is used.
        if (blendImages != null) {
            for (BlendImage blendImage : blendImages) {
                int layer = blendImage.textureId;

                // Cropped layers are first drawn through cropTexBuffer into a buffer so they match
                // the output aspect.
                if (blendImage.crop) {
                    currentBuffer = frameBuffers[level % frameBuffers.length];
                    level++;
                    currentBlendFilter = blendFilterFactory.getShader(blendImage.blendMode);

                    currentBuffer.bind(width, height);

                    GLES20.glViewport(x, y, width, height);
                    cropFilter.draw(blendImage.textureId, null, null, cropTexBuffer);
                    currentBuffer.unbind();

                    layer = currentBuffer.getTexture();
                }

                currentBuffer = frameBuffers[level % frameBuffers.length];
                level++;
                currentBlendFilter = blendFilterFactory.getShader(blendImage.blendMode);

                currentBuffer.bind(width, height);

                GLES20.glViewport(x, y, width, height);
                currentBlendFilter.draw(texture, layer,
                        blendImage.canAdjust ? blendImage.opacity * blendScale : blendImage.opacity);
                currentBuffer.unbind();

                texture = currentBuffer.getTexture();
            }
        }

        // Same redraw and lock-failure handling as the early overlay, but composited after the
        // video and image layers.
        if (!overlayFirst && overlayView != null) {
            Canvas canvas;
            try {
                canvas = overlaySurface.lockCanvas(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                releaseOverlay(true);
                return;
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            overlayView.draw(canvas);
            overlaySurface.unlockCanvasAndPost(canvas);
            overlaySurfaceTexture.updateTexImage();

            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            overlayFilter.draw(texture, overlayTextureId);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // Renders a 40% copy, e.g. 1080×1920 becomes 432×768, blurs it and captures that as the
        // shot. captureShot clears shotPending, so the full-size shot step below is skipped on
        // that frame.
        if (blurEnabled) {
            int bw = (int) (width * 0.4f);
            int bh = (int) (height * 0.4f);
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(bw, bh);

            GLES20.glViewport(x, y, bw, bh);
            blurFilter.draw(texture, bw, bh);
            currentBuffer.unbind();

            int blurTexture = currentBuffer.getTexture();

            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            // drawForShot binds currentBuffer, so the ring is advanced first.
            drawForShot(blurTexture, x, y, bw, bh);
        }

        // 锐化
        if (sharpenEnabled) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            // Sharpen strength is fixed at 0.6; no setter changes it.
            sharpenFilter.draw(texture, 0.6f, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // Redrawn each frame like the overlay and composited with overlayFilter, which
        // setSecondaryView creates when it is needed.
        if (secondaryView != null) {
            Canvas canvas = secondarySurface.lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            secondaryView.draw(canvas);
            secondarySurface.unlockCanvasAndPost(canvas);
            secondarySurfaceTexture.updateTexImage();

            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            currentBuffer.bind(width, height);

            GLES20.glViewport(x, y, width, height);
            overlayFilter.draw(texture, secondaryTextureId);
            currentBuffer.unbind();

            texture = currentBuffer.getTexture();
        }

        // Copies the final texture into the next ring buffer at the current outputRect size, which
        // requestShot may have changed, and reads it back before the on-screen draw.
        if (shotPending) {
            currentBuffer = frameBuffers[level % frameBuffers.length];
            level++;

            drawForShot(texture, x, y, width, height);
        }

        // Stored for updateRecording, which runs after render.
        outputTexture = texture;

        GLES20.glViewport(x, y, width, height);
        // This last draw goes to the current surface, after every pass has unbound its ring
        // buffer.
        outputFilter.draw(null, null, null, texture, -1, 0f, true);
    }

    /**
     * Binds the target, draws the texture into it and reads the pixels back while it is still
     * bound; captureShot then resets the shot state.
     */
    private void drawForShot(int texture, int x, int y, int w, int h) {
        currentBuffer.bind(w, h);
        GLES20.glViewport(x, y, w, h);
        outputFilter.draw(null, null, null, texture, -1, 0f, true);

        captureShot(w, h);

        currentBuffer.unbind();
    }

    /**
     * Run on the GL thread after render: sends the last final texture to the muxer and reports its
     * timestamp; it does nothing until a frame has been rendered after recording started.
     */
    public void updateRecording() {
        if (recording && outputTexture != -1 && recorder != null) {
            recorder.drawFrame(outputTexture);
            if (frameListener != null) {
                frameListener.onRecordProgress(recorder.getTimestamp());
            }
        }
    }

    /**
     * Returns true once prepare succeeds, but frames only flow after the muxer calls
     * onRecordingStarted; any exception, including a view that is already gone, returns false.
     */
    public boolean startRecording(String path, int width, int height) {
        try {
            recorder.prepare(width, height, path,
                    viewRef.get().getGLCore(), this::onRecordingStarted);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
        }

        return false;
    }

    private void onRecordingStarted() {
        if (recorder == null) {
            return;
        }

        recorder.setListener(recorderCallback);
        // Resetting this makes updateRecording wait for a frame rendered after this point.
        outputTexture = -1;
        recording = true;
    }

    /**
     * Stops sending frames at once; the frame listener hears onRecordStopped only when the muxer
     * reports that it has stopped.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }

        if (recorder == null) {
            return;
        }

        recording = false;

        recorder.stop(this::onRecordingStopped);
    }

    private void onRecordingStopped() {
        if (frameListener != null) {
            frameListener.onRecordStopped();
        }
    }

    /**
     * Takes effect on the next render. A positive width rescales the output rect for that frame
     * and keeps its aspect, e.g. 1080×1920 with width 540 gives 540×960. With no output rect the
     * callback gets null at once.
     */
    public void requestShot(int width, ShotCallback callback) {
        if (outputRect == null) {
            callback.onShot(null);
            return;
        }

        savedRect = outputRect;
        if (width > 0) {
            int newHeight = (int) (outputRect.height() * width * 1f / (1f * outputRect.width()));
            outputRect = new Rect(0, 0, width, newHeight);
        }
        shotPending = true;
        shotCallback = callback;
    }

    /**
     * Reads back the bound w×h pixels, hands the bitmap to the callback and restores the saved
     * output size; blur is also turned off after one shot.
     */
    private void captureShot(int w, int h) {
        Bitmap bitmap = GlUtil.captureBitmap(w, h);
        if (shotCallback != null) {
            shotCallback.onShot(bitmap);
        }

        outputRect = savedRect;
        shotPending = false;
        blurEnabled = false;
    }

    /**
     * Drops all effect state. recycle also frees the filter objects that are otherwise kept for
     * reuse; the filter texture and the core filters stay.
     */
    public void clearEffects(boolean recycle) {
        clearFilterEffect();
        clearShaderEffect();
        releaseVideo();
        releaseSticker(recycle);
        releaseEffectTexture();
        releaseBlendImages();
        releaseOverlay(recycle);
        releaseSecondaryView();
        releaseTransform(recycle);
        releaseLut(recycle);
        disableMask(recycle);
        releasePaint();
        releasePrism();
        releaseImageBlend();
        overlayFirst = false;
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    /**
     * With fullRelease false only the view and its Surface go, so setOverlayView can reuse the
     * texture and SurfaceTexture; true also deletes those.
     */
    private void releaseOverlay(boolean fullRelease) {
        overlayView = null;
        if (overlaySurface != null) {
            overlaySurface.release();
            overlaySurface = null;
        }

        if (!fullRelease) {
            return;
        }

        if (overlaySurfaceTexture != null) {
            overlaySurfaceTexture.release();
            overlaySurfaceTexture = null;
        }
        if (overlayTextureId != -1) {
            GlUtil.deleteTexture(overlayTextureId);
            overlayTextureId = -1;
        }
    }

    /**
     * Reuses any existing texture and SurfaceTexture, only resizing the buffer to width × height
     * and making a new Surface; a null view just removes the overlay.
     */
    public void setOverlayView(View overlayView, int width, int height) {
        releaseOverlay(false);

        if (overlayView == null) {
            return;
        }

        if (overlayFilter == null) {
            overlayFilter = new ExternalTextureFilter();
        }

        if (overlayTextureId == -1) {
            overlayTextureId = GlUtil.createTexture();
        }

        if (overlaySurfaceTexture == null) {
            overlaySurfaceTexture = new SurfaceTexture(overlayTextureId);
        }
        overlaySurfaceTexture.setDefaultBufferSize(width, height);
        overlaySurface = new Surface(overlaySurfaceTexture);
        this.overlayView = overlayView;
    }

    public void setOverlayFirst(boolean overlayFirst) {
        this.overlayFirst = overlayFirst;
    }

    /**
     * Frees the secondary resources only when a view is set; setSecondaryView makes fresh ones
     * each time.
     */
    private void releaseSecondaryView() {
        if (secondaryView == null) {
            return;
        }

        secondaryView = null;

        if (secondarySurface != null) {
            secondarySurface.release();
            secondarySurface = null;
        }

        if (secondaryTextureId != -1) {
            GlUtil.deleteTexture(secondaryTextureId);
            secondaryTextureId = -1;
        }

        if (secondarySurface != null) {
            secondarySurface.release();
            secondarySurface = null;
        }

        if (secondarySurfaceTexture != null) {
            secondarySurfaceTexture.release();
            secondarySurfaceTexture = null;
        }
    }

    /**
     * Sizes the surface from the view's current width and height, so the view should already be
     * laid out when this is called.
     */
    public void setSecondaryView(View secondaryView) {
        releaseSecondaryView();

        if (secondaryView == null) {
            return;
        }

        if (overlayFilter == null) {
            overlayFilter = new ExternalTextureFilter();
        }

        secondaryTextureId = GlUtil.createTexture();
        secondarySurfaceTexture = new SurfaceTexture(secondaryTextureId);
        secondarySurfaceTexture.setDefaultBufferSize(secondaryView.getWidth(), secondaryView.getHeight());
        secondarySurface = new Surface(secondarySurfaceTexture);
        this.secondaryView = secondaryView;
    }

    /**
     * The filter is created on first enable and kept when disabled; release frees it.
     */
    public void setSharpenEnabled(boolean enabled) {
        if (enabled && sharpenFilter == null) {
            sharpenFilter = new SharpenFilter();
        }
        sharpenEnabled = enabled;
    }

    /**
     * Replaces any current filter effect; a null or unknown name leaves none. The effect is sized
     * from the output size at call time and is not resized later.
     */
    public void setFilterEffect(String effectName, boolean loop) {
        clearFilterEffect();

        if (effectName == null) {
            return;
        }

        FilterEffect filterEffect = EffectFactory.createFilterEffect(effectName);
        if (filterEffect == null) {
            return;
        }

        filterEffect.init();
        filterEffect.setSize(outputWidth, outputHeight);
        filterEffect.setLoop(loop);
        this.filterEffect = filterEffect;
    }

    /**
     * Creation errors are printed and leave no shader effect; otherwise it is initialized and
     * sized like the filter effect.
     */
    public void setShaderEffect(String effectName) {
        clearShaderEffect();

        ShaderEffect shaderEffect = null;
        try {
            shaderEffect = EffectFactory.createShaderEffect(effectName);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (shaderEffect == null) {
            return;
        }

        shaderEffect.init();
        shaderEffect.setSize(outputWidth, outputHeight);

        this.shaderEffect = shaderEffect;
    }

    /**
     * Clears the field before releasing, so the render path no longer sees the effect once its
     * release begins.
     */
    public void clearShaderEffect() {
        ShaderEffect shaderEffect = this.shaderEffect;
        this.shaderEffect = null;
        if (shaderEffect != null) {
            shaderEffect.release();
        }
    }

    public void clearFilterEffect() {
        FilterEffect filterEffect = this.filterEffect;
        this.filterEffect = null;
        if (filterEffect != null) {
            filterEffect.release();
        }
    }

    private ImageBlendFilter imageBlendFilter;
    private int blendTextureA, blendTextureB;

    /**
     * Always builds a new filter from fsh, because releaseImageBlend leaves none, and loads both
     * textures through TextureManager.
     */
    public void setImageBlend(String fsh, String assetPath1, String assetPath2) {
        releaseImageBlend();
        if (imageBlendFilter == null) {
            imageBlendFilter = new ImageBlendFilter(fsh);
        }
        blendTextureA = TextureManager.getInstance().loadTexture(assetPath1);
        blendTextureB = TextureManager.getInstance().loadTexture(assetPath2);
    }

    private void releaseImageBlend() {
        if (imageBlendFilter != null) {
            imageBlendFilter.release();
            imageBlendFilter = null;
        }
        if (blendTextureA != -1) {
            TextureManager.getInstance().releaseTexture(blendTextureA);
            blendTextureA = -1;
        }
        if (blendTextureB != -1) {
            TextureManager.getInstance().releaseTexture(blendTextureB);
            blendTextureB = -1;
        }
    }


    /**
     * A null path only clears. The color grade filter is created on first use, since its pass runs
     * whenever a filter texture exists.
     */
    public void setFilterTexture(String modelPath) {
        clearFilterTexture();

        if (modelPath == null) {
            return;
        }

        if (colorGradeFilter == null) {
            colorGradeFilter = new ColorGradeFilter();
        }

        filterTexture = TextureManager.getInstance().loadTexture(modelPath);
    }

    /**
     * Sets the field to -1 before deleting, so the render path stops using the texture first.
     */
    public void clearFilterTexture() {
        if (filterTexture == -1) {
            return;
        }

        int filterTexture = this.filterTexture;
        this.filterTexture = -1;
        GlUtil.deleteTexture(filterTexture);
    }

    public void setFilterIntensity(float intensity) {
        filterIntensity = intensity;
    }

    /**
     * Loads a new sticker texture and deletes any previous one, but keeps the filter.
     */
    public void setStickerTexture(String asset) {
        releaseSticker(false);
        if (stickerFilter == null) {
            stickerFilter = new StickerFilter();
        }
        stickerTexture = TextureManager.getInstance().loadTexture(asset);
    }

    public boolean hasSticker() {
        return stickerTexture != -1;
    }

    /**
     * Copies the texture to a local and sets the volatile field to -1 before deleting, so the
     * field does not name a deleted texture.
     */
    private void releaseSticker(boolean recycle) {
        if (stickerTexture != -1) {
            int texture = stickerTexture;
            stickerTexture = -1;
            GlUtil.deleteTexture(texture);
        }

        if (recycle && stickerFilter != null) {
            stickerFilter.release();
            stickerFilter = null;
        }
    }

    /**
     * Builds the mask on first use at half the output size; if that fails, the partly built filter
     * is released and the mask stays off.
     */
    public void enableMask() {
        if (maskFilter == null) {
            try {
                maskFilter = new MaskFilter();
                maskFilter.init();
                maskFilter.setSize((int) (outputWidth / 2f), (int) (outputHeight / 2f));
            } catch (Exception e) {
                e.printStackTrace();
                disableMask(true);
                releaseMask();
                return;
            }
        }

        maskEnabled = true;
    }

    /**
     * Adds a stroke, erasing when erase is true; builds the mask like enableMask when needed but
     * does not turn the mask pass on.
     */
    public void setMask(float[] strokePath, boolean erase) {
        if (maskFilter == null) {
            try {
                maskFilter = new MaskFilter();
                maskFilter.init();
                maskFilter.setSize((int) (outputWidth / 2f), (int) (outputHeight / 2f));
            } catch (Exception e) {
                e.printStackTrace();
                disableMask(true);
                releaseMask();
                return;
            }
        }

        maskFilter.addStroke(strokePath, erase);
    }

    /**
     * Has no effect before the mask exists.
     */
    public void setMaskStrength(float strength) {
        if (maskFilter == null) {
            return;
        }

        maskFilter.setStrength(strength);
    }

    /**
     * Only turns the mask pass off; the filter and its strokes stay until release.
     */
    private void disableMask(boolean recycle) {
        maskEnabled = false;
    }

    private void releaseMask() {
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
    }

    /**
     * Also deletes the second effect texture.
     */
    private void releaseEffectTexture() {
        if (effectTexture != -1) {
            int effectTexture = this.effectTexture;
            this.effectTexture = -1;
            GlUtil.deleteTexture(effectTexture);
        }
        releaseSecondEffectTexture();
    }

    private void releaseSecondEffectTexture() {
        if (secondEffectTexture != -1) {
            int secondEffectTexture = this.secondEffectTexture;
            this.secondEffectTexture = -1;
            GlUtil.deleteTexture(secondEffectTexture);
        }
    }

    /**
     * A null or blank path leaves no effect texture; loading one also turns on the color grade
     * pass.
     */
    public void setEffectTexture(String path) {
        releaseEffectTexture();

        if (path != null && path.trim().length() != 0) {
            if (colorGradeFilter == null) {
                colorGradeFilter = new ColorGradeFilter();
            }
            effectTexture = TextureManager.getInstance().loadTexture(path);
        }
    }

    public void setSecondEffectTexture(String path) {
        releaseSecondEffectTexture();

        if (path != null && path.trim().length() != 0) {
            if (colorGradeFilter == null) {
                colorGradeFilter = new ColorGradeFilter();
            }
            secondEffectTexture = TextureManager.getInstance().loadTexture(path);
        }
    }

    private TransformFilter transformFilter;
    private float[] transformMatrix;

    /**
     * Passing a matrix turns the transform pass on; the filter is created once and is given the
     * matrix as well.
     */
    public void setTransform(float[] matrix) {
        if (transformFilter == null) {
            transformFilter = new TransformFilter();
        }
        transformFilter.setMatrix(matrix);
        transformMatrix = matrix;
    }

    /**
     * recycle true frees the filter; false keeps it for the next setTransform.
     */
    public void releaseTransform(boolean recycle) {
        transformMatrix = null;
        if (recycle && transformFilter != null) {
            transformFilter.release();
            transformFilter = null;
        }
    }

    /**
     * A non-null array turns the paint pass on; releasePaint turns it off and always frees the
     * filter.
     */
    public void setPaint(float[] points) {
        if (paintFilter == null) {
            paintFilter = new PaintFilter();
        }
        paintMatrix = points;
    }

    private void releasePaint() {
        paintMatrix = null;
        if (paintFilter != null) {
            paintFilter.release();
            paintFilter = null;
        }
    }

    private void releaseLut(boolean recycle) {
        lutMatrix = null;
        if (recycle && lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
    }

    /**
     * smallBuffer is created once for the LUT pass. The filter is rebuilt whenever layers is a
     * different object, compared by reference, from the one it holds; otherwise only the matrix
     * changes.
     */
    public void setLut(LutFilter.LayerParams layers, float[] matrix) {
        if (smallBuffer == null) {
            smallBuffer = new FrameBuffer();
        }

        if (lutFilter == null || lutFilter.getLayerParams() != layers) {
            releaseLut(true);

            lutFilter = LutFilter.create(layers);
        }

        this.lutMatrix = matrix;
    }

    public void setEffectStrength(float strength) {
        effectStrength = strength;
    }

    public void setEffectScale(float effectScale) {
        this.effectScale = effectScale;
    }

    public void setStickerScale(float stickerScale) {
        this.stickerScale = stickerScale;
    }

    /**
     * Replaces any video layer; a null effect or empty file name leaves none. The decoder fills
     * videoTexture and reports frames to onVideoFrame under a fresh request id, and the video pass
     * waits for that. Any failure releases what was set up, and the call blocks for 100 ms at the
     * end.
     */
    public void setVideoEffect(VideoEffect effect) {
        releaseVideo();

        if (effect == null || TextUtils.isEmpty(effect.fileName)) {
            return;
        }

        try {
            videoBlendFilter = blendFilterFactory.getShader(effect.blendMode);
            videoOpacity = effect.opacity;
            requestId = requestCounter.getAndIncrement();
            videoTexture = GlUtil.createTexture();
            videoDecoder = new VideoDecoder2(effect.getVideoSDPath(), videoTexture);
            videoDecoder.start(requestId, this::onVideoFrame);
            videoWidth = videoDecoder.getWidth();
            videoHeight = videoDecoder.getHeight();
            // Uses the decoder's size; the crop is computed even when the effect doesn't ask for
            // it.
            updateVideoCrop();
            videoCrop = effect.crop;
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
            releaseVideo();
        }
    }

    /**
     * Called from the decoder; a callback with a stale id, or one arriving after releaseVideo set
     * -1, is ignored.
     */
    private void onVideoFrame(Integer result) {
        if (requestId != result) {
            return;
        }

        videoReady = true;
    }

    public void setVideoScale(float scale) {
        videoScale = scale;
    }

    /**
     * Turns the video pass off first, then frees the decoder and its texture.
     */
    private void releaseVideo() {
        videoReady = false;
        requestId = -1;
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }

        if (videoTexture != -1) {
            GlUtil.deleteTexture(videoTexture);
            videoTexture = -1;
        }
    }

    /**
     * Same cover-crop rule as the camera, using the video aspect; skipped while the output size is
     * unknown.
     */
    private void updateVideoCrop() {
        if (outputWidth * outputHeight <= 0) {
            return;
        }

        float aspect = (1f * videoWidth) / (1f * videoHeight);
        Rect rect = AspectUtil.getCoverRect(outputWidth, outputHeight, aspect);
        videoTexBuffer = GlUtil.createCropBuffer(
                (rect.width() - outputWidth) * 1f / rect.width(),
                (rect.height() - outputHeight) * 1f / rect.height());
    }

    /**
     * Replaces any prism; a null effect or one without shapes leaves none. The filter is always
     * new here because releasePrism dropped the old one. It shares blurFilter with the blur shot
     * and takes shader 0 as base and shader 2 for both layers. The pass is enabled only after the
     * decoders start, and any failure undoes everything.
     */
    public void setPrismEffect(PrismEffect prismEffect) {
        releasePrism();

        if (prismEffect == null || !prismEffect.hasShapes()) {
            return;
        }

        if (prismFilter == null) {
            prismFilter = new PrismFilter();
            if (blurFilter == null) {
                blurFilter = new BlurFilter();
            }
            prismFilter.setBlurFilter(blurFilter);
            prismFilter.setBaseBlendFilter(blendFilterFactory.getShader(0));
            prismFilter.setBackgroundBlendFilter(blendFilterFactory.getShader(2));
            prismFilter.setForegroundBlendFilter(blendFilterFactory.getShader(2));
            prismFilter.setSize(outputWidth, outputHeight);
        }
        prismFilter.setShapes(prismEffect.prismShapes);

        try {
            int width = 0;
            int height = 0;

            if (prismEffect.bgVideo != null) {
                bgTexture = GlUtil.createTexture();
                bgVideoDecoder = new VideoDecoder2(prismEffect.getBgVideoSDPath(), bgTexture);
                bgVideoDecoder.start(-1, (ResultCallback<Integer>) null);
                width = bgVideoDecoder.getWidth();
                height = bgVideoDecoder.getHeight();
            }

            if (prismEffect.fgVideo != null) {
                fgTexture = GlUtil.createTexture();
                fgVideoDecoder = new VideoDecoder2(prismEffect.getFgVideoSDPath(), fgTexture);
                fgVideoDecoder.start(-1, (ResultCallback<Integer>) null);

                // The aspect comes from the background video and falls back to the foreground only
                // when the background gave no size.
                if (width * height == 0) {
                    width = fgVideoDecoder.getWidth();
                    height = fgVideoDecoder.getHeight();
                }
            }

            // prismBuffer is rebuilt only when both the output and a video size are known;
            // otherwise the previous buffer stays.
            if (outputWidth * outputHeight > 0
                    && (width * height > 0)) {
                float aspect = width * 1f / (height * 1f);
                Rect rect = AspectUtil.getCoverRect(outputWidth, outputHeight, aspect);
                prismBuffer = GlUtil.createCropBuffer(
                        (rect.width() - outputWidth) * 1f / rect.width(),
                        (rect.height() - outputHeight) * 1f / rect.height());
            }

            // Blocks the caller for 100 ms before the prism pass is enabled.
            Thread.sleep(100);
            prismEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
            releasePrism();
        }
    }

    public void setPrismStrength(float prismStrength) {
        this.prismStrength = prismStrength;
    }

    /**
     * Resets the strength to 1 and frees the textures, filter and decoders; blurFilter is kept.
     */
    private void releasePrism() {
        prismEnabled = false;
        prismStrength = 1f;

        if (fgTexture != -1) {
            GlUtil.deleteTexture(fgTexture);
            fgTexture = -1;
        }

        if (bgTexture != -1) {
            GlUtil.deleteTexture(bgTexture);
            bgTexture = -1;
        }

        if (prismFilter != null) {
            prismFilter.release();
            prismFilter = null;
        }

        if (fgVideoDecoder != null) {
            fgVideoDecoder.release();
            fgVideoDecoder = null;
        }

        if (bgVideoDecoder != null) {
            bgVideoDecoder.release();
            bgVideoDecoder = null;
        }
    }

    /**
     * Loads each image scaled to the output size along with its blend shader, then computes the
     * shared crop. On failure the textures loaded so far are deleted and the list is emptied. A
     * null or empty list, or no shader cache yet, leaves no layers.
     */
    public void setBlendImages(List<BlendImage> list) {
        releaseBlendImages();

        if (list == null || list.size() <= 0) {
            return;
        }

        if (blendFilterFactory == null) {
            return;
        }

        try {
            for (BlendImage blendImage : list) {
                blendImage.textureId = TextureManager.getInstance()
                        .loadScaledTexture(blendImage.getImagePath(), outputWidth, outputHeight);
                blendImage.blendFilter = blendFilterFactory.getShader(blendImage.blendMode);
            }
            blendImages = list;

            updateBlendCrop();
        } catch (Exception e) {
            e.printStackTrace();
            recycleBlendImages(list);
        }
    }

    private void releaseBlendImages() {
        List<BlendImage> list = blendImages;
        blendImages = null;
        recycleBlendImages(list);
    }

    /**
     * Deletes each layer's texture and then clears the list object itself, which also empties the
     * list the caller passed in.
     */
    private void recycleBlendImages(List<BlendImage> list) {
        if (list == null) {
            return;
        }
        for (BlendImage blendImage : list) {
            if (blendImage.textureId != -1) {
                GlUtil.deleteTexture(blendImage.textureId);
            }
        }

        list.clear();
    }

    /**
     * Scales the opacity of layers marked canAdjust.
     */
    public void setBlendOpacity(float opacity) {
        this.blendScale = opacity;
    }

    /**
     * The first image's size is used for all cropped layers; errors reading it are printed and the
     * previous buffer stays.
     */
    private void updateBlendCrop() {
        if (blendImages == null || blendImages.size() <= 0 || outputRect == null) {
            return;
        }

        try {
            BitmapUtil.ImageSize imageSize = BitmapUtil.getImageSize(blendImages.get(0).getImagePath());
            cropTexBuffer = GlUtil.createAspectBuffer(outputRect.width(), outputRect.height(),
                    imageSize.width, imageSize.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Does nothing before initialize or after release.
     */
    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        if (cameraSurfaceTexture == null) {
            return;
        }

        cameraSurfaceTexture.setOnFrameAvailableListener(listener);
    }

    public void setFrameListener(CameraView.RecordListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Kept for the recorder that initialize creates, and passed on now if the recorder already
     * exists.
     */
    public void setRecorderCallback(CameraMuxer.StateListener recorderCallback) {
        this.recorderCallback = recorderCallback;
        if (recorder != null) {
            recorder.setListener(recorderCallback);
        }
    }

    /**
     * Queues the runnable on the view's GL event queue; it is dropped when the view is gone or
     * after release.
     */
    public void postToView(Runnable runnable) {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }

        viewRef.get().queueEvent(runnable);
    }

    private void releaseFromView() {
        release();
    }

    /**
     * release runs through the view's queueEvent, not on the calling thread.
     */
    public void releaseAsync() {
        postToView(this::releaseFromView);
    }

    /**
     * Frees every GL object and effect and must run on the GL thread. It is synchronized with
     * drawPipeline, so it can't run in the middle of a frame. initialize can run again afterward,
     * but postToView does nothing once viewRef is cleared.
     */
    public synchronized void release() {
        frameListener = null;
        initialized = false;
        if (cameraSurfaceTexture != null) {
            cameraSurfaceTexture.release();
            cameraSurfaceTexture = null;
        }

        if (recorder != null) {
            recorder.clearShader();
            recorder.release();
            recorder = null;
        }

        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }

        if (cameraFilter != null) {
            cameraFilter.release();
            cameraFilter = null;
        }

        if (outputFilter != null) {
            outputFilter.release();
            outputFilter = null;
        }

        sharpenEnabled = false;
        if (sharpenFilter != null) {
            sharpenFilter.release();
            sharpenFilter = null;
        }

        if (cameraTexture != -1) {
            GlUtil.deleteTexture(cameraTexture);
            cameraTexture = -1;
        }

        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }

        if (blendFilterFactory != null) {
            blendFilterFactory.releaseAll();
            blendFilterFactory = null;
        }

        if (frameBuffers != null) {
            for (FrameBuffer buffer : frameBuffers) {
                if (buffer != null) {
                    buffer.release();
                }
            }
            frameBuffers = null;
        }

        if (smallBuffer != null) {
            smallBuffer.release();
            smallBuffer = null;
        }

        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }

        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }

        if (colorGradeFilter != null) {
            colorGradeFilter.release();
            colorGradeFilter = null;
        }

        if (cropFilter != null) {
            cropFilter.release();
            cropFilter = null;
        }

        overlayFirst = false;

        // Effect teardown runs last; these helpers check for -1 or null, so anything already freed
        // above is skipped.
        clearFilterEffect();
        clearShaderEffect();
        releaseVideo();
        releaseSticker(true);
        releaseEffectTexture();
        releaseBlendImages();
        releaseOverlay(true);
        releaseSecondaryView();
        releaseTransform(true);
        releasePaint();
        releaseLut(true);
        disableMask(true);
        releasePrism();
        clearFilterTexture();
        releaseImageBlend();
        // Also empties the shared TextureManager.
        TextureManager.getInstance().clear();
    }
}
