/*
 * Decodes one media item into an external video texture and composes every frame on a dedicated GL
 * thread. Each frame is built in two frame buffers that passes alternate between: the background,
 * the fitted and transformed frame, the LUT passes, the camera-style effect filters, and finally
 * the overlay layers. The result goes to the window surface for preview, into a bitmap for
 * captureFrame, or into RGBA rows for an export FrameSink. Setters run on other threads and only
 * store requested state, then usually post refreshFrame. On the GL thread, drawFrame compares the
 * requested state with what is loaded and rebuilds textures and filters lazily. prepare must come
 * first, and a non-null frameSink diverts the decoder callbacks from the preview to the export.
 */
package com.prilaren.indie.media.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.config.ShaderCache;
import com.prilaren.indie.media.audio.AudioTrackWrapper;
import com.prilaren.indie.media.decoder.VideoDecoder2;
import com.prilaren.indie.media.decoder.VideoDecoder3;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.model.VideoSize;
import com.prilaren.indie.media.effect.EffectFactory;
import com.prilaren.indie.media.effect.shader.base.ShaderEffect;
import com.prilaren.indie.media.shader.BaseShader;
import com.prilaren.indie.media.shader.BlurFilter;
import com.prilaren.indie.media.shader.CameraTextureFilter;
import com.prilaren.indie.media.shader.PaintFilter;
import com.prilaren.indie.media.shader.StickerFilter;
import com.prilaren.indie.media.shader.adjust.LutFilter;
import com.prilaren.indie.media.shader.adjust.TransformFilter;
import com.prilaren.indie.media.shader.blend.ImageBlendFilter;
import com.prilaren.indie.media.shader.mask.MaskFilter;
import com.prilaren.indie.media.shader.prism.PrismFilter;
import com.prilaren.indie.media.view.SimpleSurfaceView;
import com.prilaren.indie.media.vision.FeatureTracker;
import com.prilaren.indie.util.ResultCallback;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays one MediaInfo through VideoDecoder3 into an external texture and draws it with the crop,
 * background, LUT and overlay state onto the preview surface, into a captured bitmap, or into
 * the frames VideoExporter encodes. Star, kira, prism, effect-video, hazy, grain and two-LUT
 * effects are drawn with the camera path's filters, in CameraRenderer's order.
 */
public class EffectRenderer implements EffectRenderTarget, VideoDecoder3.DecodeCallback, SurfaceHolder.Callback {

    /**
     * Shared by both programs: uMVP places the unit quad in clip space, and uTexMatrix maps its
     * texture coordinates, so the same vertex stage serves the video frame (SurfaceTexture
     * transform times formatMatrix) and plain 2D textures (identity, or FLIP_TEXTURE for layers).
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVP;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTex;\n" +
            "void main() {\n" +
            "  gl_Position = uMVP * aPosition;\n" +
            "  vTex = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * The video frame; uBlur > 0 averages a 5x5 neighbourhood for the blurred background.
     */
    private static final String OES_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTex;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float uBlur;\n" +
            "void main() {\n" +
            "  if (uBlur <= 0.0) { gl_FragColor = texture2D(sTexture, vTex); return; }\n" +
            "  vec4 sum = vec4(0.0);\n" +
            "  for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++)\n" +
            "    sum += texture2D(sTexture, vTex + vec2(float(x), float(y)) * uBlur * 0.012);\n" +
            "  gl_FragColor = sum / 25.0;\n" +
            "}\n";

    /**
     * A 2D texture with an optional 512x512 (8x8 tiles of 64) colour lookup table mixed in by
     * uIntensity, an alpha for overlays and a brightness factor.
     */
    private static final String LUT_FRAGMENT =
            "precision mediump float;\n" +
            "varying vec2 vTex;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sLut;\n" +
            "uniform float uIntensity;\n" +
            "uniform float uAlpha;\n" +
            "uniform float uBrightness;\n" +
            "vec4 lut(vec4 c) {\n" +
            "  float b = c.b * 63.0;\n" +
            "  vec2 q1; q1.y = floor(floor(b) / 8.0); q1.x = floor(b) - q1.y * 8.0;\n" +
            "  vec2 q2; q2.y = floor(ceil(b) / 8.0); q2.x = ceil(b) - q2.y * 8.0;\n" +
            "  vec2 t = vec2(0.125 * c.r * 63.0 / 64.0 + 0.5 / 512.0, 0.125 * c.g * 63.0 / 64.0 + 0.5 / 512.0);\n" +
            "  vec4 n1 = texture2D(sLut, q1 * 0.125 + t);\n" +
            "  vec4 n2 = texture2D(sLut, q2 * 0.125 + t);\n" +
            "  return vec4(mix(n1, n2, fract(b)).rgb, c.a);\n" +
            "}\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(sTexture, vTex);\n" +
            "  if (uIntensity > 0.0) c = mix(c, lut(c), uIntensity);\n" +
            "  gl_FragColor = vec4(c.rgb * uBrightness, c.a) * uAlpha;\n" +
            "}\n";

    /**
     * Only drawLayer uses this matrix; after the static block it maps a texture coordinate v to 1
     * - v, so v = 0.25 samples 0.75.
     */
    private static final float[] FLIP_TEXTURE = GlUtil.identityMatrix();

    static {
        // Bitmaps are uploaded top row first: flip them upright.
        Matrix.translateM(FLIP_TEXTURE, 0, 0f, 1f, 0f);
        // translateM and scaleM post-multiply, so a coordinate is scaled first and moved second: v
        // = 0 becomes -0 + 1 = 1 and v = 1 becomes -1 + 1 = 0.
        Matrix.scaleM(FLIP_TEXTURE, 0, 1f, -1f, 1f);
    }

    /**
     * Listener callbacks, the deferred dispatchReady and the view captures for export all run on
     * the main looper through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both are created in prepare and stay null before it, so refreshFrame, runOnGl and
     * Output.setSurface return without doing anything until then.
     */
    private HandlerThread glThread;
    private Handler glHandler;

    private MediaInfo mediaInfo;
    private VideoDecoder3 decoder;
    private volatile PlaybackListener listener;
    /**
     * Set when dispatchReady runs before a listener exists; setPlaybackListener then posts
     * dispatchReady again so onPrepared and onPlayerReady are not lost.
     */
    private boolean pendingReady;
    private boolean autoPlay;
    /**
     * Written from decoder callbacks (onComplete, onStop) as well as from the main thread, hence
     * volatile.
     */
    private volatile boolean playing;
    private volatile boolean released;
    /**
     * Created on the first preview audio chunk in onAudio and released in release; export audio
     * bypasses it and goes to the sink.
     */
    private AudioTrackWrapper audioTrack;

    /**
     * Segment bounds in microseconds of the media timeline; play and startExport re-apply them to
     * the decoder, and setMusic offsets the music start by segmentStartUs.
     */
    private long segmentStartUs;
    private long segmentEndUs;

    // GL state, touched on the GL thread only
    private EglCore eglCore;
    /**
     * An EGL surface over a 1x1 SurfaceTexture keeps the context current when no window surface
     * exists; every draw targets a frame buffer, so its size does not matter.
     */
    private EglSurface offscreenSurface;
    private EglSurface windowSurface;
    private SurfaceTexture offscreenTexture;
    /**
     * The external texture the decoder renders into, bound in setupGl and sampled by drawOes.
     */
    private int oesTexture;
    private SurfaceTexture frameTexture;
    /**
     * The SurfaceTexture transform from the latest updateTexImage; it stays identity until the
     * first frame arrives.
     */
    private final float[] stMatrix = GlUtil.identityMatrix();
    private int oesProgram, lutProgram;
    /**
     * The pair that bindPass alternates between through passSource and passTarget, so each pass
     * reads one buffer and writes the other.
     */
    private final FrameBuffer frameBufferA = new FrameBuffer();
    private final FrameBuffer frameBufferB = new FrameBuffer();
    /**
     * The final copy for a capture or an export goes here rather than into A or B, so that copy
     * never writes into the texture it is reading.
     */
    private final FrameBuffer captureBuffer = new FrameBuffer();

    // output
    private int outputWidth, outputHeight;
    /**
     * Its holder callback is registered in setSurface and removed in release; its size is also a
     * fallback in outputAspect and getVideoSize.
     */
    private SimpleSurfaceView surfaceView;
    private final Output output = new Output();

    // geometry and background
    private volatile int rotation;
    /**
     * Toggled by flipHorizontal and flipVertical and folded, with rotation, into formatMatrix by
     * rebuildFormatMatrix.
     */
    private volatile boolean flipHorizontal, flipVertical;
    /**
     * The user's move and scale, applied after the fit scale in drawFrame; setters replace the
     * whole array with a clone, so the GL thread reads one complete matrix.
     */
    private volatile float[] vertexMatrix = GlUtil.identityMatrix();
    /**
     * A texture-space turn and mirror about (0.5, 0.5), multiplied after the SurfaceTexture
     * transform in drawFrame.
     */
    private volatile float[] formatMatrix = GlUtil.identityMatrix();
    private volatile int backgroundColor = Color.BLACK;
    /**
     * drawFrame uses backgroundColor only when this is 1, and the blurred background only when it
     * is not 1 and useBackgroundBlur is set.
     */
    private volatile int backgroundMode;
    private volatile boolean useBackgroundBlur;
    /**
     * Passed as uBlur, so 0.5 gives a tap step of 0.5 * 0.012 = 0.006 texture units and a 5x5 span
     * of ±0.012.
     */
    private volatile float blurStrength = 0.5f;

    // colour
    private final Lut filterLut = new Lut();
    /**
     * The first two LUTs hold an effect's colour tables; they also feed TransformFilter as its two
     * lookups when hazy parameters are set.
     */
    private final Lut effectLut = new Lut();
    private final Lut secondEffectLut = new Lut();
    private volatile float filterIntensity = 1f;
    /**
     * For both effect LUTs (and the two-LUT shader) the strength is effectLutIntensity *
     * effectLutOpacity, so 0.8 and 0.5 give 0.4.
     */
    private volatile float effectLutIntensity = 1f;
    private volatile float effectLutOpacity = 1f;

    // layers drawn over the frame
    private final Layer overlayLayer = new Layer();
    /**
     * The text and watermark layers are captured from their views only on export frames;
     * captureFrame captures only overlayLayer.
     */
    private final Layer textLayer = new Layer();
    private final Layer watermarkLayer = new Layer();
    private volatile boolean overlayAffected;
    /**
     * Guarded by synchronizing on the list itself, because setEffectBlendImages and clearEffects
     * change it on the caller's thread while drawFrame iterates on the GL thread.
     */
    private final List<Layer> blendLayers = new ArrayList<>();
    private volatile float blendOpacity = 1f;

    // effect parameters for the effect filters
    private String shaderFile;
    private LutFilter.LayerParams shaderParamsType;
    /**
     * shaderFile is the requested name and loadedShader the one shaderEffect was built for;
     * updateShaderEffect compares the two on each frame.
     */
    private ShaderEffect shaderEffect;
    private String loadedShader;
    private LutFilter layerFilter;
    private float[] shaderParams, hazyParams, grainParams;
    /**
     * The requested two-LUT shader name and the one imageBlendFilter was built for, compared in
     * updateImageBlend.
     */
    private String multiLutShader, loadedMultiLut;
    private final Lut multiLut1 = new Lut();
    private final Lut multiLut2 = new Lut();
    private ImageBlendFilter imageBlendFilter;
    // frameUs -1 plays the effect video in a loop, otherwise it is a still frame
    private VideoEffect videoEffect, loadedVideoEffect;
    /**
     * The requested frame time and the one effectVideo was opened with; a change of either reopens
     * the video in updateVideoEffect.
     */
    private long videoEffectFrameUs = -1, loadedVideoFrameUs = -1;
    private float videoEffectOpacity = 1f;
    private final EffectVideo effectVideo = new EffectVideo();
    /**
     * The star sprite image, loaded through the same lazy loader as the LUTs; a texture above 0
     * enables star detection in drawFrame.
     */
    private final Lut starTexture = new Lut();
    private float starTextureFactor = 1f;
    private int starSize, starQuantity;
    /**
     * A non-null colour selects the MaskFilter sparkle path and also skips findStars, so the kira
     * and star effects do not draw together.
     */
    private float[] kiraColor;
    private boolean kiraColour;
    private float kiraQuantity;
    /**
     * prismEffect is requested and loadedPrism is built; updatePrism compares them by reference.
     */
    private PrismEffect prismEffect, loadedPrism;
    private float prismOpacity = 1f;
    private PrismFilter prismFilter;
    /**
     * The prism's background and foreground videos, each with its own frame buffer so drawing one
     * does not overwrite the other.
     */
    private final EffectVideo prismBackground = new EffectVideo();
    private final EffectVideo prismForeground = new EffectVideo();

    // the camera path's filters (GL thread)
    private final ShaderCache blendFilters = new ShaderCache();
    /**
     * The star sprites are drawn into this buffer before blend shader 0 combines them with the
     * frame.
     */
    private final FrameBuffer layerBuffer = new FrameBuffer();
    /**
     * The current read and write buffers of the pass chain; drawFrame resets them to A and B, and
     * bindPass swaps them.
     */
    private FrameBuffer passSource, passTarget;
    /**
     * Created by the first EffectVideo.draw and shared by all three EffectVideo instances.
     */
    private CameraTextureFilter videoFilter;
    private BlurFilter blurFilter;
    private StickerFilter stickerFilter;
    /**
     * Reused by every findStars call and released in releaseGl.
     */
    private MatOfKeyPoint keyPoints;
    /**
     * Twelve floats per star, six vertices of two coordinates each, which is two triangles per
     * sprite.
     */
    private float[] starPoints;
    private FloatBuffer starPointBuffer, starTexCoords;
    /**
     * starWays starts at -1, which differs from any quantity set, so the first findStars call
     * builds the buffers; starVertices is 6 per placed star.
     */
    private int starWays = -1, starVertices;
    private MaskFilter maskFilter;
    private PaintFilter paintFilter;
    private TransformFilter transformFilter;

    // export
    private volatile FrameSink frameSink;
    /**
     * A colour multiplier applied by drawTexture on plain full copies; startExport sets it and
     * reset puts it back to 1.
     */
    private volatile float brightness = 1f;

    // ---------------------------------------------------------------------------------------
    // lifecycle

    /**
     * Opens the media and sets up the GL pipeline; onPrepared and onPlayerReady follow on the main
     * thread. Throws when the media cannot be opened.
     */
    public void prepare(MediaInfo info, boolean muteAudio) throws Exception {
        // Keeps the item so its times serve as the first segment.
        mediaInfo = info;
        segmentStartUs = info.startTimeUs;
        // An end after the start bounds the segment; otherwise it runs to the media's duration, so
        // start 2,000,000 with end 0 ends at durationUs.
        segmentEndUs = info.endTimeUs > info.startTimeUs ? info.endTimeUs : info.durationUs;
        // The decoder exists before the GL setup because setupGl binds its output texture.
        decoder = new VideoDecoder3();
        decoder.setMedia(info, muteAudio);
        decoder.setCallback(this);

        // Every GL call runs on this thread, since the EGL context is current on one thread at a
        // time.
        glThread = new HandlerThread("EffectRenderer");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        // A one-element array lets the lambda hand its exception back to this thread.
        final Exception[] failure = new Exception[1];
        // runOnGl waits at most 5 s; if setup takes longer, the check below still reads null and
        // prepare goes on.
        runOnGl(() -> {
            try {
                setupGl();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, 5000);
        // On failure, everything started so far is torn down before the exception reaches the
        // caller.
        if (failure[0] != null) {
            release();
            throw failure[0];
        }
        // Posted, so onPrepared and onPlayerReady arrive on the main thread after prepare has
        // returned.
        mainHandler.post(this::dispatchReady);
    }

    /**
     * Runs on the GL thread: creates a fresh context with no shared context, makes the offscreen
     * surface current, builds both programs and hands the decoder its output texture.
     */
    private void setupGl() throws Exception {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        // The SurfaceTexture only provides a Surface for an offscreen window surface; its texture
        // name 0 is never sampled.
        offscreenTexture = new SurfaceTexture(0);
        offscreenTexture.setDefaultBufferSize(1, 1);
        offscreenSurface = new EglSurface(eglCore, new Surface(offscreenTexture), true);
        // The context must be current before programs and textures can be created below.
        offscreenSurface.makeCurrent();
        oesProgram = createProgram(VERTEX_SHADER, OES_FRAGMENT);
        lutProgram = createProgram(VERTEX_SHADER, LUT_FRAGMENT);
        oesTexture = GlUtil.createTexture();
        decoder.bindOutputTexture(oesTexture);
    }

    /**
     * Runs on the main thread; the ready callbacks go out once, to a listener, after which play()
     * follows if autoPlay was requested.
     */
    private void dispatchReady() {
        if (released) return;
        PlaybackListener l = listener;
        // Without a listener the ready state is kept for setPlaybackListener to deliver.
        if (l == null) {
            pendingReady = true;
            return;
        }
        pendingReady = false;
        l.onPrepared();
        l.onPlayerReady();
        if (autoPlay) play();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Setting a listener after the ready post has run delivers the two ready callbacks then,
     * through the same main-thread path.
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
        if (pendingReady) mainHandler.post(this::dispatchReady);
    }

    /**
     * Safe to call more than once because of the released flag; prepare also calls it when GL
     * setup fails.
     */
    public void release() {
        if (released) return;
        released = true;
        playing = false;
        // Stops the view from reattaching surfaces after release.
        if (surfaceView != null) surfaceView.getHolder().removeCallback(this);
        if (decoder != null) {
            // Decoding is stopped before the decoder itself is released.
            decoder.stopDecoding();
            decoder.release();
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        // releaseGl is queued before quitSafely, which still runs messages already queued, so the
        // GL objects are freed on the GL thread before its looper ends.
        if (glHandler != null) {
            glHandler.post(this::releaseGl);
            glThread.quitSafely();
        }
    }

    /**
     * Runs on the GL thread with the last context still current; textures, buffers and filters are
     * deleted first and eglCore last, since deleting GL objects needs the context.
     */
    private void releaseGl() {
        frameBufferA.release();
        frameBufferB.release();
        captureBuffer.release();
        filterLut.release();
        effectLut.release();
        secondEffectLut.release();
        overlayLayer.release();
        textLayer.release();
        watermarkLayer.release();
        for (Layer layer : blendLayers) layer.release();
        if (shaderEffect != null) shaderEffect.release();
        if (layerFilter != null) layerFilter.release();
        multiLut1.release();
        multiLut2.release();
        starTexture.release();
        layerBuffer.release();
        effectVideo.release();
        prismBackground.release();
        prismForeground.release();
        blendFilters.releaseAll();
        BaseShader[] filters = {imageBlendFilter, videoFilter, blurFilter, stickerFilter, paintFilter, transformFilter};
        for (BaseShader filter : filters) {
            if (filter != null) filter.release();
        }
        if (prismFilter != null) prismFilter.release();
        if (maskFilter != null) maskFilter.release();
        if (keyPoints != null) keyPoints.release();
        if (windowSurface != null) windowSurface.release();
        if (offscreenSurface != null) offscreenSurface.release();
        if (offscreenTexture != null) offscreenTexture.release();
        if (eglCore != null) eglCore.release();
        // Nulled so later drawToWindow calls and Output.setSurface find no surface or context and
        // return.
        windowSurface = null;
        offscreenSurface = null;
        eglCore = null;
    }

    // ---------------------------------------------------------------------------------------
    // output

    public void setSurface(SimpleSurfaceView view) {
        // The callback covers later surface changes; a callback added after creation gets no
        // surfaceCreated for the current surface, so a valid one is attached here directly.
        surfaceView = view;
        view.getHolder().addCallback(this);
        Surface surface = view.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            output.setSurface(surface);
            setSurfaceSize(view.getWidth(), view.getHeight(), 1);
        }
    }

    /**
     * The Output that wraps the window surface; surfaceCreated and surfaceDestroyed go through it
     * too.
     */
    public Output getOutput() {
        return output;
    }

    /**
     * The size frames are drawn at for the preview and for captures.
     */
    public void setSurfaceSize(int width, int height, float scale) {
        // For example width 1080 at scale 0.5 gives 540; the redraw below uses the new size.
        outputWidth = Math.round(width * scale);
        outputHeight = Math.round(height * scale);
        refreshFrame();
    }

    /**
     * Back to preview after an export.
     */
    public void reset() {
        // Clearing frameSink returns the decoder callbacks to the preview, and the brightness goes
        // back to the neutral 1.
        frameSink = null;
        brightness = 1f;
        setMusic(null);
    }

    /**
     * Mixes the music into the decoded audio (null: none). The preview plays music apart
     * (MusicPanel), so an export sets it and reset clears it.
     */
    public void setMusic(Music music) {
        // Without a decoder (before prepare) nothing is kept.
        if (decoder == null) return;
        // Earlier sounds are cleared first, so at most one music track is mixed.
        decoder.clearSounds();
        if (music != null) {
            // The music's start inside the segment becomes a media time, for example a segment
            // from 3,000,000 µs with music from 500,000 µs into it starts at 3,500,000 µs.
            decoder.addSound(music.path, segmentStartUs + music.startInVideoUs, music.starTimeUs, music.durationInVideo, music.volume);
        }
    }

    /**
     * Attaches the new surface on the GL thread and waits up to 1 s for it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        output.setSurface(holder.getSurface());
    }

    /**
     * Only the size changes here; setSurfaceSize posts a redraw at the new size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setSurfaceSize(width, height, 1);
    }

    /**
     * Detaching the surface releases its EGL surface, so drawToWindow stops drawing until a new
     * one arrives.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        output.setSurface(null);
    }

    /**
     * The window surface frames are shown on.
     */
    public class Output {
        /**
         * Blocks the caller for up to 1 s while the GL thread swaps the window surface; before
         * prepare it does nothing.
         */
        public void setSurface(Surface surface) {
            if (glHandler == null) return;
            runOnGl(() -> {
                if (windowSurface != null) {
                    // Passing the surface already in use keeps it rather than rebuilding it.
                    if (windowSurface.getSurface() == surface) return;
                    windowSurface.release();
                    windowSurface = null;
                }
                // A null or invalid surface, or a released context, leaves windowSurface null, so
                // the preview draws nothing.
                if (surface != null && surface.isValid() && eglCore != null) {
                    try {
                        windowSurface = new EglSurface(eglCore, surface, false);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    // ---------------------------------------------------------------------------------------
    // playback

    public void setSegment(long startUs, long endUs) {
        // The bounds are kept for play and startExport, which set them again on the decoder.
        segmentStartUs = startUs;
        segmentEndUs = endUs;
        if (decoder != null) decoder.setRange(startUs, endUs);
    }

    /**
     * Plays [segment start, segment end] once from the current position; onLoopRestart at the end.
     */
    public void play() {
        // Does nothing before prepare, after release, or while already playing.
        if (decoder == null || released || playing) return;
        playing = true;
        // Clearing frameSink makes the decoder callbacks feed the preview rather than an export.
        frameSink = null;
        // The range is re-applied because an export or setSegment may have changed it since the
        // last play.
        decoder.setRange(segmentStartUs, segmentEndUs);
        decoder.startDecoding(1.0f, false, false);
    }

    /**
     * Clears playing before stopping, so seekPreview and stopSeeking work again.
     */
    public void pause() {
        if (decoder == null) return;
        playing = false;
        decoder.stopDecoding();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The listener hears onSeekStart before the decoder seeks, so it can react to the jump.
     */
    public void seekTo(long us) {
        if (decoder == null) return;
        if (listener != null) listener.onSeekStart();
        decoder.seekTo(us);
    }

    /**
     * Before prepare the position, duration and video size all read as 0.
     */
    public long getCurrentTimeUs() {
        return decoder != null ? decoder.getCurrentPosition() : 0;
    }

    public long getDurationUs() {
        return decoder != null ? decoder.getDuration() : 0;
    }

    public int getVideoWidth() {
        return decoder != null ? decoder.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return decoder != null ? decoder.getVideoHeight() : 0;
    }

    public void previewStartTime(long us) {
        seekPreview(us);
    }

    public void previewEndTime(long us) {
        seekPreview(us);
    }

    /**
     * Shows the frame at us without playing.
     */
    public void seekPreview(long us) {
        // Ignored while playing, since the decoder then delivers frames itself.
        if (decoder == null || playing) return;
        decoder.seekFrame(us, false);
        // Redraws with the current state; the frame the seek latches arrives through onTexture.
        refreshFrame();
    }

    /**
     * Re-seeks the current position with the second flag true; while playing it does nothing.
     */
    public void stopSeeking() {
        if (decoder != null && !playing) decoder.seekFrame(getCurrentTimeUs(), true);
    }

    /**
     * Draws the last frame again with the current state.
     */
    public void refreshFrame() {
        // Posts a redraw of the frame already in the external texture with the current stMatrix
        // and state; before prepare or after release it does nothing.
        if (glHandler == null || released) return;
        glHandler.post(() -> drawToWindow(-1));
    }

    /**
     * Changes only the decoder's own sound; preview music plays elsewhere.
     */
    public void setVolume(float volume) {
        if (decoder != null) decoder.setSoundVolume(volume);
    }

    /**
     * No effect drawn here follows the finger, so touches on the surface pass through.
     */
    public boolean isInteractive() {
        // drawFrame has no finger-driven effect, so this is constant false.
        return false;
    }

    /**
     * Nothing drawn follows the finger, so the touch is not kept.
     */
    public void setTouching(boolean touching) {
    }

    // ---------------------------------------------------------------------------------------
    // decoder callbacks (decoder threads)

    @Override
    public void onLoopStart() {
        // Only the preview reports render starts; during an export frameSink is set and the
        // listener is not told.
        PlaybackListener l = listener;
        if (l != null && frameSink == null) l.onRenderStarted();
    }

    /**
     * Compressed buffers are not used here; frames arrive through onTexture and audio through
     * onAudio.
     */
    @Override
    public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
    }

    /**
     * Called on a decoder thread; updateTexImage must run where the GL context is current, so the
     * latch and the redraw are posted to the GL thread.
     */
    @Override
    public void onTexture(SurfaceTexture surfaceTexture, long timestamp) {
        if (glHandler == null) return;
        glHandler.post(() -> {
            frameTexture = surfaceTexture;
            try {
                // Latching the frame also refreshes the transform that drawFrame multiplies with
                // formatMatrix.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // During an export the window is not drawn; drawToSink draws each frame from
            // onProgress instead.
            if (frameSink == null) drawToWindow(-1);
        });
    }

    @Override
    public void onAudio(byte[] data, long timestampUs) {
        // frameSink is read once into a local so a change of it midway does not split this
        // decision between export and preview.
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onAudio(data, timestampUs);
            return;
        }
        // The audio track is created on the first preview chunk and then reused for each later
        // one.
        if (audioTrack == null) {
            audioTrack = new AudioTrackWrapper();
            audioTrack.play();
        }
        audioTrack.write(data);
    }

    @Override
    public void onProgress(long currentTimeUs, long durationUs, long startTime, long endTime) {
        // The sink is read once, as in onAudio, so one frame is handled wholly by export or wholly
        // by preview.
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onProgress(currentTimeUs, durationUs, startTime, endTime);
            // the frame is drawn after the listener had the chance to move the overlays
            captureLayersForExport();
            // The calling decoder thread waits up to 5 s for the frame to be drawn and read back,
            // which paces decoding to the rate the sink takes frames.
            runOnGl(() -> drawToSink(sink, currentTimeUs), 5000);
            return;
        }
        // In preview the progress goes to the listener only; nothing is drawn from here.
        PlaybackListener l = listener;
        if (l != null) l.onPlaybackProgress(currentTimeUs, durationUs, startTime, endTime);
    }

    /**
     * In an export the end is reported with stopped false; in preview playing is cleared and the
     * listener hears onVideoEnd and then onLoopRestart.
     */
    @Override
    public void onComplete() {
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onEnd(false);
            return;
        }
        playing = false;
        PlaybackListener l = listener;
        if (l != null) {
            l.onVideoEnd();
            l.onLoopRestart();
        }
    }

    /**
     * A loop restart reaches the listener only in preview.
     */
    @Override
    public void onLoop() {
        PlaybackListener l = listener;
        if (l != null && frameSink == null) l.onLoopRestart();
    }

    /**
     * A stop ends an export with stopped true; in preview it clears playing and tells the
     * listener.
     */
    @Override
    public void onStop() {
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.onEnd(true);
            return;
        }
        playing = false;
        PlaybackListener l = listener;
        if (l != null) l.onPlaybackStopped();
    }

    // ---------------------------------------------------------------------------------------
    // export and capture

    /**
     * Receives the frames of an export, drawn at the export size, as RGBA rows bottom-up.
     */
    interface FrameSink {
        /**
         * Called on the decoder thread before the frame for currentUs is drawn.
         */
        void onProgress(long currentUs, long durationUs, long startUs, long endUs);

        /**
         * rgba holds width * height * 4 bytes in a direct buffer allocated for this frame,
         * positioned at 0; it is called on the GL thread.
         */
        void onFrame(ByteBuffer rgba, int width, int height, long ptsUs);

        /**
         * The decoded PCM chunks of an export, passed on as they come from the decoder.
         */
        void onAudio(byte[] pcm, long ptsUs);

        /**
         * stopped is true when decoding was stopped and false when it ran to the end of the range.
         */
        void onEnd(boolean stopped);
    }

    /**
     * Pausing first stops the preview decoding, so the export can restart it in its own mode.
     */
    public void prepareForExport() {
        pause();
    }

    /**
     * The view is drawn into a bitmap at this size on each export frame; a width or height of 0
     * uses the view's own size.
     */
    public void setTextLayer(View view, int width, int height) {
        textLayer.set(view, width, height);
    }

    public void setWatermarkLayer(View view, int width, int height) {
        watermarkLayer.set(view, width, height);
    }

    /**
     * Decodes [start, end] as fast as frames are consumed and hands each drawn frame to sink.
     */
    void startExport(FrameSink sink, long waitFrameMs, float brightness) {
        // Pausing stops the preview decoding and clears playing before export mode starts.
        pause();
        // A negative value means neutral, so -1 becomes 1 while 1.2 stays 1.2.
        this.brightness = brightness < 0 ? 1f : brightness;
        // frameSink is set before decoding starts, so the first callbacks already go to the sink.
        frameSink = sink;
        decoder.setRange(segmentStartUs, segmentEndUs);
        // Seeking to the segment start makes the export cover the whole segment whatever the
        // preview position was.
        decoder.seekTo(segmentStartUs);
        // The first argument is 1 when a per-frame wait is given and 0 otherwise; the delay itself
        // is waitFrameMs.
        decoder.startDecodingWithDelay(waitFrameMs > 0 ? 1f : 0f, waitFrameMs, false, true);
    }

    /**
     * Only stops decoding; frameSink stays set until reset or play clears it.
     */
    void stopExport() {
        if (decoder != null) decoder.stopDecoding();
    }

    boolean hasAudio() {
        return decoder != null && decoder.hasAudio();
    }

    /**
     * Draws the current frame width wide at the output's aspect and hands it to callback, on the
     * GL thread.
     */
    public void captureFrame(int width, ResultCallback<Bitmap> callback) {
        // The overlay is captured on the calling thread before posting; the text and watermark
        // layers are not captured here.
        overlayLayer.capture();
        float aspect = outputAspect();
        // The height follows the output aspect with a floor of 2, so width 1080 at an aspect of
        // 0.5625 gives 1920.
        int height = Math.max(2, Math.round(width / aspect));
        // Before prepare the callback gets null at once, on the calling thread.
        if (glHandler == null) {
            callback.result(null);
            return;
        }
        glHandler.post(() -> {
            Bitmap bitmap = null;
            try {
                // drawFrame composes into the A/B pair; the result is then copied into
                // captureBuffer and read back as a bitmap.
                int texture = drawFrame(width, height);
                captureBuffer.bind(width, height);
                GLES20.glViewport(0, 0, width, height);
                drawTexture(texture, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, null, 0, 1f);
                bitmap = GlUtil.captureBitmap(width, height);
                captureBuffer.unbind();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            callback.result(bitmap);
        });
    }

    /**
     * The output size wins, then the view's size, then the video's own aspect: 1080 x 1920 gives
     * 0.5625.
     */
    private float outputAspect() {
        if (outputWidth > 0 && outputHeight > 0) return outputWidth * 1f / outputHeight;
        if (surfaceView != null && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
            return surfaceView.getWidth() * 1f / surfaceView.getHeight();
        }
        return videoAspect();
    }

    /**
     * An unknown video size gives 1; a rotation of 0 or 180 keeps width over height and any other
     * angle swaps them, so 1920 x 1080 at 90 gives 1080 / 1920 = 0.5625.
     */
    private float videoAspect() {
        int w = getVideoWidth(), h = getVideoHeight();
        if (w <= 0 || h <= 0) return 1f;
        return rotation % 180 == 0 ? w * 1f / h : h * 1f / w;
    }

    private void captureLayersForExport() {
        // With no view in any layer there is nothing to draw, so the main thread is not involved.
        if (!overlayLayer.hasView() && !textLayer.hasView() && !watermarkLayer.hasView()) return;
        CountDownLatch latch = new CountDownLatch(1);
        // The views are drawn on the main thread while the decoder thread waits at most 500 ms; if
        // that runs out, the frame uses the bitmaps from the previous capture.
        mainHandler.post(() -> {
            overlayLayer.capture();
            textLayer.capture();
            watermarkLayer.capture();
            latch.countDown();
        });
        try {
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the decoder thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    private void drawToSink(FrameSink sink, long ptsUs) {
        // The cast requires the sink to be a VideoExporter; its output size sets both the frame
        // and the read-back size.
        int width = ((VideoExporter) sink).getOutputWidth();
        int height = ((VideoExporter) sink).getOutputHeight();
        int texture = drawFrame(width, height);
        captureBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        // drawFrame already applied the brightness
        float frameBrightness = brightness;
        brightness = 1f;
        drawTexture(texture, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, null, 0, 1f);
        brightness = frameBrightness;
        // glReadPixels fills this direct buffer from captureBuffer while it is still bound; the
        // rows come out bottom first.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        captureBuffer.unbind();
        // The position is set back to 0 so the sink reads the frame from its start.
        pixels.rewind();
        sink.onFrame(pixels, width, height, ptsUs);
    }

    /**
     * The argument is not read; it skips when there is no window surface, no context or no output
     * size yet.
     */
    private void drawToWindow(long ignored) {
        if (windowSurface == null || eglCore == null || outputWidth <= 0 || outputHeight <= 0) return;
        try {
            // drawFrame renders into frame buffers with whichever surface is current; then the
            // window surface is made current for the final copy.
            int texture = drawFrame(outputWidth, outputHeight);
            windowSurface.makeCurrent();
            // Frame buffer 0 is the window surface's own buffer, which swapBuffers then shows.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            drawTexture(texture, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, null, 0, 1f);
            windowSurface.swapBuffers();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The offscreen surface is made current again even on failure, so later GL work still
            // has a surface when the window goes away.
            if (offscreenSurface != null) offscreenSurface.makeCurrent();
        }
    }

    // ---------------------------------------------------------------------------------------
    // drawing (GL thread)

    /**
     * Background, the placed frame, the LUTs and the layers, into an off-screen texture.
     */
    private int drawFrame(int width, int height) {
        // With a window surface any current surface works, since every pass targets a frame
        // buffer; without one, the offscreen surface has to be current.
        if (offscreenSurface != null && windowSurface == null) offscreenSurface.makeCurrent();
        frameBufferA.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        // The clear fills the parts of the output the frame does not cover, in the chosen colour
        // in mode 1 and black otherwise.
        int bg = backgroundMode == 1 ? backgroundColor : Color.BLACK;
        GLES20.glClearColor(Color.red(bg) / 255f, Color.green(bg) / 255f, Color.blue(bg) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        float[] texMatrix = new float[16];
        // formatMatrix is applied to the coordinates first and the decoder's transform second, so
        // turning and mirroring happen in upright frame space.
        Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, formatMatrix, 0);
        float outAspect = width * 1f / height;
        float aspect = videoAspect();
        if (backgroundMode != 1 && useBackgroundBlur) {
            // cover the whole frame with a blurred copy
            float[] cover = GlUtil.identityMatrix();
            // The cover scale makes the quad overflow one side: a 1.778 video on a 0.5625 output
            // gives s = max(0.316, 3.16) = 3.16, and since the video is wider its x is scaled by
            // 3.16.
            float s = Math.max(outAspect / aspect, aspect / outAspect);
            Matrix.scaleM(cover, 0, aspect > outAspect ? s : 1f, aspect > outAspect ? 1f : s, 1f);
            drawOes(cover, texMatrix, blurStrength);
        }
        // fit the frame inside, then the user's move and scale
        float[] fit = GlUtil.identityMatrix();
        // The fit shrinks one side to letterbox: with the same 1.778 video on a 0.5625 output, y
        // is scaled by 0.5625 / 1.778 = 0.316 and x stays full width.
        if (aspect > outAspect) {
            Matrix.scaleM(fit, 0, 1f, outAspect / aspect, 1f);
        } else {
            Matrix.scaleM(fit, 0, aspect / outAspect, 1f, 1f);
        }
        float[] mvp = new float[16];
        // vertexMatrix times fit means the fit is applied first and the user's matrix then moves
        // and scales the fitted quad.
        Matrix.multiplyMM(mvp, 0, vertexMatrix, 0, fit, 0);
        drawOes(mvp, texMatrix, 0f);
        // findStars reads frameBufferA, which is still bound, so the stars are placed on the frame
        // before any LUT or effect changes it.
        if (kiraColor == null && starTexture.texture() > 0) findStars(width, height);

        int texture = frameBufferA.getTexture();
        // The chain starts from A holding the frame, with B free for the first pass.
        passSource = frameBufferA;
        passTarget = frameBufferB;
        // The passes run in this order, effect LUT, second effect LUT, filter LUT; the two effect
        // LUTs share one strength.
        Lut[] luts = {effectLut, secondEffectLut, filterLut};
        float[] strengths = {effectLutIntensity * effectLutOpacity, effectLutIntensity * effectLutOpacity, filterIntensity};
        for (int i = 0; i < luts.length; i++) {
            int lutTexture = luts[i].texture();
            // A LUT is skipped only when it has neither a texture nor a path; a path that fails to
            // load still takes a pass, in which drawTexture forces the intensity to 0, so it is a
            // plain copy.
            if (lutTexture <= 0 && luts[i].path == null) continue;
            FrameBuffer pass = bindPass(width, height);
            // Each pass reads the previous result and writes the buffer bindPass just bound.
            drawTexture(texture, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, luts[i], strengths[i], 1f);
            texture = pass.getTexture();
        }

        // then the camera pipeline's passes in its order: kira or stars, prism, grain, layer
        // params, hazy, the effect's shader or two-LUT shader, the effect video
        if (kiraColor != null) {
            // The mask filter is created and initialised once, on the first kira frame.
            if (maskFilter == null) {
                maskFilter = new MaskFilter();
                maskFilter.init();
            }
            // The mask works at half size, for example 540 x 960 for a 1080 x 1920 output; a
            // stroke is added on every frame drawn.
            maskFilter.setSize(width / 2, height / 2);
            maskFilter.addStroke(kiraColor, kiraColour);
            maskFilter.setStrength(kiraQuantity);
            // MaskFilter returns its own texture, so passSource does not hold the result; the
            // check before the layers handles that.
            texture = maskFilter.draw(width, height, texture);
        } else if (starVertices > 0 && starTexture.texture() > 0) {
            if (stickerFilter == null) stickerFilter = new StickerFilter();
            layerBuffer.bind(width, height);
            GLES20.glViewport(0, 0, width, height);
            // The sprites are drawn into layerBuffer at the points findStars placed; blend shader
            // 0 then combines frame and sprites into the next pass buffer.
            stickerFilter.draw(starTextureFactor, starTexture.texture(), starPointBuffer, starTexCoords,
                    starVertices, GlUtil.IDENTITY_MATRIX);
            FrameBuffer pass = bindPass(width, height);
            blendFilters.getShader(0).draw(texture, layerBuffer.getTexture(), 1f);
            texture = pass.getTexture();
        }
        // updatePrism returns null when there is no prism effect with shapes, which skips this
        // step.
        if (updatePrism(width, height) != null) {
            // Both prism videos are drawn cropped to cover the output, and the filter returns its
            // own texture.
            texture = prismFilter.draw(texture, prismBackground.draw(width, height, true),
                    prismForeground.draw(width, height, true), prismOpacity);
        }
        if (grainParams != null) {
            // The grain filter is created on first use and draws grainParams over the current
            // texture into the next pass buffer.
            if (paintFilter == null) paintFilter = new PaintFilter();
            FrameBuffer pass = bindPass(width, height);
            paintFilter.draw(texture, GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER, grainParams);
            texture = pass.getTexture();
        }
        // Runs only when both a parameter type and its values are set.
        if (updateLayerFilter() != null) {
            FrameBuffer pass = bindPass(width, height);
            layerFilter.draw(texture, width, height, shaderParams);
            texture = pass.getTexture();
        }
        if (hazyParams != null) {
            if (transformFilter == null) transformFilter = new TransformFilter();
            // with no second effect LUT the first fills both slots
            int lut = effectLut.texture(), secondLut = secondEffectLut.texture();
            // TransformFilter returns its own texture rather than writing the pass chain.
            texture = transformFilter.draw(texture, lut, secondLut != -1 ? secondLut : lut, width, height, hazyParams);
        }
        // A per-file shader effect takes precedence; the two-LUT shader runs only when no shader
        // effect is loaded.
        if (updateShaderEffect() != null) {
            FrameBuffer pass = bindPass(width, height);
            shaderEffect.setSize(width, height);
            shaderEffect.setInputTexture(0, texture);
            shaderEffect.draw();
            texture = pass.getTexture();
        } else if (updateImageBlend() != null) {
            // Its LUT strength is the same effect product as the LUT passes above, and it returns
            // its own texture.
            texture = imageBlendFilter.draw(texture, multiLut1.texture(), multiLut2.texture(),
                    effectLutIntensity * effectLutOpacity, width, height);
        }
        // The video is reopened when the effect or its frame time changes; ready turns true only
        // after its decoder has latched a frame, so the first frames after a change draw without
        // it.
        VideoEffect video = updateVideoEffect();
        if (effectVideo.ready) {
            int layer = effectVideo.draw(width, height, video.crop);
            FrameBuffer pass = bindPass(width, height);
            // The effect's blend mode picks the shader, and its opacity is scaled by the user's
            // videoEffectOpacity, so 0.8 and 0.5 give 0.4.
            blendFilters.getShader(video.blendMode).draw(texture, layer, video.opacity * videoEffectOpacity);
            texture = pass.getTexture();
        }

        // layers are blended over the result; a filter's own buffer or the brightness takes one
        // more pass first
        if (texture != passSource.getTexture() || brightness != 1f) {
            // This copy runs through drawTexture with no LUT and alpha 1, which applies the
            // brightness; after bindPass, passSource is the copy's target.
            bindPass(width, height);
            drawTexture(texture, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, null, 0, 1f);
        } else {
            // Otherwise the last pass buffer already holds the result and is bound again for the
            // layers.
            passSource.bind(width, height);
            GLES20.glViewport(0, 0, width, height);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied blending: the LUT shader multiplies all four channels by uAlpha, so a
        // layer at alpha 0.5 adds half its colour and keeps half the frame below.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Blend images go first and the watermark last, so later layers lie on top.
        synchronized (blendLayers) {
            for (Layer layer : blendLayers) drawLayer(layer, blendOpacity);
        }
        drawLayer(overlayLayer, 1f);
        drawLayer(textLayer, 1f);
        drawLayer(watermarkLayer, 1f);
        GLES20.glDisable(GLES20.GL_BLEND);
        // passSource holds the frame with every layer on it.
        return passSource.getTexture();
    }

    /**
     * Binds the other frame buffer of the two that passes alternate between, for one more pass.
     */
    private FrameBuffer bindPass(int width, int height) {
        // Swaps the pair and binds the new source: from source A and target B it returns B, with B
        // then the source and A the target.
        FrameBuffer pass = passTarget;
        passTarget = passSource;
        passSource = pass;
        pass.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        return pass;
    }

    /**
     * Places the stars on the features of the frame in the bound frame buffer, as CameraView does
     * on each camera frame: up to starQuantity of them, sized by starSize.
     */
    private void findStars(int width, int height) {
        // The sprite buffers are rebuilt only when the quantity changes; the texture coordinates
        // are the camera path's own.
        if (starWays != starQuantity) {
            starWays = starQuantity;
            starTexCoords = GlUtil.toFloatBuffer(CameraRenderer.starTexCoords(starWays));
            starPoints = new float[starWays * 12];
            starPointBuffer = GlUtil.toFloatBuffer(starPoints);
        }
        // Reads the frame buffer bound at the call, which in drawFrame is frameBufferA just after
        // the frame was drawn.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        byte[] bytes = new byte[width * height * 4];
        pixels.get(bytes);
        // The bytes become a Mat of height rows and width columns with four channels, matching
        // glReadPixels' RGBA layout.
        Mat rgba = new Mat(height, width, CvType.CV_8UC4);
        rgba.put(0, 0, bytes);
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        // GL rows come bottom-up
        Core.flip(gray, gray, 0);
        if (keyPoints == null) keyPoints = new MatOfKeyPoint();
        // placeStars writes the sprite vertices into starPoints and returns how many stars it
        // placed, at most starWays.
        int count = FeatureTracker.placeStars(gray, keyPoints, starWays, width, height,
                FeatureTracker.starCoords(width, height, starSize), starPoints);
        starPointBuffer.put(starPoints).position(0);
        // Six vertices per star, so 5 stars give 30; a count of 0 turns the sprite pass off for
        // this frame.
        starVertices = count * 6;
        // The native Mats are released on every call, since each frame makes new ones.
        rgba.release();
        gray.release();
    }

    /**
     * The prism filter for the prism effect, set up as CameraRenderer sets up its own, with the
     * effect's background and foreground videos.
     */
    private PrismFilter updatePrism(int width, int height) {
        // The filter and the videos are rebuilt only when the effect reference changes; the size
        // is set on every call.
        PrismEffect effect = prismEffect;
        if (effect != loadedPrism) {
            loadedPrism = effect;
            if (prismFilter != null) prismFilter.release();
            prismFilter = null;
            // An effect without shapes, like a null one, closes both videos and leaves the filter
            // null, so drawFrame skips the prism.
            boolean shapes = effect != null && effect.hasShapes();
            // -1 opens the prism videos in a loop.
            prismBackground.open(shapes ? effect.getBgVideoSDPath() : null, -1);
            prismForeground.open(shapes ? effect.getFgVideoSDPath() : null, -1);
            if (shapes) {
                if (blurFilter == null) blurFilter = new BlurFilter();
                prismFilter = new PrismFilter();
                prismFilter.setBlurFilter(blurFilter);
                // Blend shader 0 combines the base and shader 2 the background and foreground,
                // matching the camera path's setup.
                prismFilter.setBaseBlendFilter(blendFilters.getShader(0));
                prismFilter.setBackgroundBlendFilter(blendFilters.getShader(2));
                prismFilter.setForegroundBlendFilter(blendFilters.getShader(2));
                prismFilter.setShapes(effect.prismShapes);
            }
        }
        if (prismFilter != null) prismFilter.setSize(width, height);
        return prismFilter;
    }

    /**
     * A null effect closes the video; the loaded effect is returned even while its first frame is
     * not ready yet.
     */
    private VideoEffect updateVideoEffect() {
        VideoEffect effect = videoEffect;
        long frameUs = videoEffectFrameUs;
        if (effect != loadedVideoEffect || frameUs != loadedVideoFrameUs) {
            loadedVideoEffect = effect;
            loadedVideoFrameUs = frameUs;
            effectVideo.open(effect != null ? effect.getVideoSDPath() : null, frameUs);
        }
        return loadedVideoEffect;
    }

    /**
     * The comparison is null-safe; a name that BaseShader.exists rejects is still recorded, so it
     * is not tried again until the name changes.
     */
    private ImageBlendFilter updateImageBlend() {
        String name = multiLutShader;
        if (name == null ? loadedMultiLut != null : !name.equals(loadedMultiLut)) {
            if (imageBlendFilter != null) imageBlendFilter.release();
            imageBlendFilter = null;
            loadedMultiLut = name;
            if (name != null && BaseShader.exists(name)) imageBlendFilter = new ImageBlendFilter(name);
        }
        return imageBlendFilter;
    }

    /**
     * Built once per name change; a name the factory cannot build is recorded too, leaving
     * shaderEffect null until a different name is set.
     */
    private ShaderEffect updateShaderEffect() {
        String name = shaderFile;
        if (name == null ? loadedShader != null : !name.equals(loadedShader)) {
            if (shaderEffect != null) shaderEffect.release();
            shaderEffect = null;
            loadedShader = name;
            if (name != null) {
                try {
                    shaderEffect = EffectFactory.createShaderEffect(name);
                    if (shaderEffect != null) shaderEffect.init();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return shaderEffect;
    }

    /**
     * Both a type and values are needed; the filter is recreated only when the type differs from
     * the one it was made for.
     */
    private LutFilter updateLayerFilter() {
        LutFilter.LayerParams type = shaderParamsType;
        if (type == null || shaderParams == null) return null;
        if (layerFilter == null || layerFilter.getLayerParams() != type) {
            if (layerFilter != null) layerFilter.release();
            layerFilter = LutFilter.create(type);
        }
        return layerFilter;
    }

    /**
     * A layer without a bitmap has texture -1 and is skipped; the flip turns the top-first bitmap
     * upright.
     */
    private void drawLayer(Layer layer, float alpha) {
        int texture = layer.texture();
        if (texture <= 0) return;
        drawTexture(texture, GlUtil.IDENTITY_MATRIX, FLIP_TEXTURE, null, 0, alpha);
    }

    /**
     * The external texture goes on unit 0, and uBlur 0 makes the shader return the plain sample.
     */
    private void drawOes(float[] mvp, float[] texMatrix, float blur) {
        GLES20.glUseProgram(oesProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "sTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(oesProgram, "uBlur"), blur);
        drawQuad(oesProgram, mvp, texMatrix);
    }

    /**
     * The image goes on unit 0 and the LUT on unit 1; without a LUT texture, texture 0 is bound
     * and the intensity forced to 0, so the shader skips the lookup.
     */
    private void drawTexture(int texture, float[] mvp, float[] texMatrix, Lut lut, float intensity, float alpha) {
        GLES20.glUseProgram(lutProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(lutProgram, "sTexture"), 0);
        int lutTexture = lut != null ? lut.texture() : 0;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(lutProgram, "sLut"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(lutProgram, "uIntensity"), lutTexture > 0 ? intensity : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(lutProgram, "uAlpha"), alpha);
        // Brightness applies only when there is no LUT and the alpha is 1: plain full copies, and
        // also layers drawn at alpha 1.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(lutProgram, "uBrightness"), lut == null && alpha == 1f ? brightness : 1f);
        drawQuad(lutProgram, mvp, texMatrix);
    }

    /**
     * The quad is the shared four-vertex strip with two floats per vertex (stride 8 bytes); the
     * attributes are disabled afterwards so the other filters start from a clean attribute state.
     */
    private void drawQuad(int program, float[] mvp, float[] texMatrix) {
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, GlUtil.VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, GlUtil.TEXTURE_BUFFER);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * A link failure throws with the program log; compile throws the same way for a shader, so
     * setupGl fails and prepare rethrows.
     */
    private static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Without a handler the runnable is dropped; on the GL thread itself it runs inline, because
     * waiting for its own queue would only time out.
     */
    private void runOnGl(Runnable runnable, long timeoutMs) {
        if (glHandler == null) return;
        if (Looper.myLooper() == glHandler.getLooper()) {
            runnable.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is counted down in finally, so a runnable that throws does not keep the caller
        // waiting for the full timeout.
        boolean posted = glHandler.post(() -> {
            try {
                runnable.run();
            } finally {
                latch.countDown();
            }
        });
        // A handler whose looper is quitting refuses the post, and the caller returns without
        // waiting.
        if (!posted) return;
        try {
            // After the timeout the caller goes on while the runnable may still run later.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A lookup-table image loaded into a texture on first use.
     */
    private static class Lut {
        /**
         * path and bitmap are set from any thread; texture() and release() run on the GL thread.
         */
        volatile String path;
        volatile Bitmap bitmap;
        private int texture = -1;
        /**
         * The source object last uploaded, compared by identity, so a new String with the same
         * text still counts as a change and reloads.
         */
        private Object loaded;

        void set(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
        }

        int texture() {
            // A bitmap takes precedence over a path when both are set.
            Object source = bitmap != null ? bitmap : path;
            if (source != loaded) {
                release();
                loaded = source;
                // A path that fails to decode leaves the texture at -1, and the same source is not
                // tried again until it changes.
                Bitmap image = bitmap != null ? bitmap : (path != null ? BitmapFactory.decodeFile(path) : null);
                if (image != null) texture = GlUtil.createImageTexture(image);
            }
            return texture;
        }

        void release() {
            if (texture > 0) GlUtil.deleteTexture(texture);
            texture = -1;
            loaded = null;
        }
    }

    /**
     * An effect video (VideoDecoder2) in an external texture, drawn covering the output as
     * CameraRenderer draws its video layers; ready once its decoder latched a frame.
     */
    private class EffectVideo {
        /**
         * requestId rises on each release, so a frame callback from an earlier decoder cannot mark
         * the new one ready.
         */
        private VideoDecoder2 decoder;
        private int texture = -1;
        private volatile int requestId;
        volatile boolean ready;
        private final FrameBuffer buffer = new FrameBuffer();
        private FloatBuffer crop;
        private int cropWidth, cropHeight;

        /**
         * path null: none; frameUs -1 loops the video, otherwise it shows the frame at frameUs.
         */
        void open(String path, long frameUs) {
            // Opening releases the previous video first; a null path just leaves it closed.
            release();
            if (path == null) return;
            int id = requestId;
            // a callback of an earlier decoder carries an old id and is ignored
            ResultCallback<Integer> onFrame = result -> ready = result == requestId;
            try {
                texture = GlUtil.createTexture();
                decoder = new VideoDecoder2(path, texture);
                if (frameUs < 0) {
                    // A negative frame time starts the looping playback, otherwise only the frame
                    // at frameUs is decoded.
                    decoder.start(id, onFrame);
                } else {
                    decoder.startFrame(frameUs, id, onFrame);
                }
            } catch (Exception e) {
                // A failed open is reported and fully released, so draw returns -1 and ready stays
                // false.
                e.printStackTrace();
                release();
            }
        }

        /**
         * The current frame drawn width x height (cropped to cover it, or stretched) into its own
         * frame buffer; -1 without a video.
         */
        int draw(int width, int height, boolean cropped) {
            // The crop coordinates are recomputed only when the output size changes, from the
            // video's own size.
            if (texture == -1) return -1;
            if (videoFilter == null) videoFilter = new CameraTextureFilter();
            if (cropWidth != width || cropHeight != height) {
                cropWidth = width;
                cropHeight = height;
                crop = GlUtil.createAspectBuffer(width, height, decoder.getWidth(), decoder.getHeight());
            }
            buffer.bind(width, height);
            GLES20.glViewport(0, 0, width, height);
            // cropped takes the aspect crop that covers the output, otherwise the whole texture is
            // stretched over it.
            videoFilter.draw(texture, GlUtil.FLIP_Y_MATRIX, GlUtil.SCALED_MATRIX, cropped ? crop : GlUtil.TEXTURE_BUFFER);
            return buffer.getTexture();
        }

        /**
         * Clears ready and raises requestId before freeing the decoder, so a callback still in
         * flight is ignored.
         */
        void release() {
            ready = false;
            requestId++;
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            GlUtil.deleteTexture(texture);
            texture = -1;
            buffer.release();
            // Resetting the crop size forces the crop to be recomputed for the next video.
            cropWidth = cropHeight = 0;
        }
    }

    /**
     * A view or an image drawn over the frame; a view is captured into a bitmap on the main thread.
     */
    private static class Layer {
        private View view;
        private int width, height;
        private volatile Bitmap bitmap;
        private Bitmap uploaded;
        private int texture = -1;

        /**
         * Setting a null view also drops the captured bitmap, so the layer stops drawing on the
         * next frame.
         */
        void set(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
            if (view == null) bitmap = null;
        }

        /**
         * Blend images use this path; a null image leaves the layer empty.
         */
        void setImage(Bitmap image) {
            bitmap = image;
        }

        boolean hasView() {
            return view != null;
        }

        /**
         * The size given to set wins, otherwise the view's; a zero size keeps the previous bitmap,
         * and each capture makes a new bitmap.
         */
        void capture() {
            View v = view;
            if (v == null) return;
            int w = width > 0 ? width : v.getWidth();
            int h = height > 0 ? height : v.getHeight();
            if (w <= 0 || h <= 0) return;
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            bitmap = b;
        }

        /**
         * Runs on the GL thread and uploads again only when the bitmap reference has changed since
         * the last upload.
         */
        int texture() {
            Bitmap b = bitmap;
            if (b != uploaded) {
                release();
                uploaded = b;
                if (b != null) texture = GlUtil.createImageTexture(b);
            }
            return texture;
        }

        /**
         * Frees the texture and forgets the upload, so the next texture() call uploads the current
         * bitmap again.
         */
        void release() {
            if (texture > 0) GlUtil.deleteTexture(texture);
            texture = -1;
            uploaded = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // geometry and background (CropPanel)

    public void setRotation(int degrees) {
        // The angle is normalised to 0 to 359, for example -90 becomes 270.
        rotation = ((degrees % 360) + 360) % 360;
        rebuildFormatMatrix();
    }

    public void flipHorizontal() {
        flipHorizontal = !flipHorizontal;
        rebuildFormatMatrix();
    }

    public void flipVertical() {
        flipVertical = !flipVertical;
        rebuildFormatMatrix();
    }

    /**
     * The format matrix turns and mirrors the frame's texture about its centre.
     */
    private void rebuildFormatMatrix() {
        // Applied to a coordinate, the steps run bottom to top: move the centre to the origin,
        // mirror, turn, move back, so with a horizontal flip u = 0.2 becomes -0.3, then 0.3, then
        // 0.8.
        float[] m = GlUtil.identityMatrix();
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(m, 0, rotation, 0f, 0f, 1f);
        Matrix.scaleM(m, 0, flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f, 1f);
        Matrix.translateM(m, 0, -0.5f, -0.5f, 0f);
        formatMatrix = m;
        refreshFrame();
    }

    public void setTransformMatrix(float[] matrix) {
        // The matrix is cloned so later changes by the caller do not reach the GL thread.
        vertexMatrix = matrix.clone();
        refreshFrame();
    }

    /**
     * A copy is returned, so the caller cannot change the live matrix.
     */
    public float[] getVertexMatrix() {
        return vertexMatrix.clone();
    }

    public void setVertexMatrix(float[] matrix) {
        vertexMatrix = matrix != null ? matrix.clone() : GlUtil.identityMatrix();
        refreshFrame();
    }

    public float[] getFormatMatrix() {
        return formatMatrix.clone();
    }

    public void setFormatMatrix(float[] matrix) {
        // A null matrix resets the format to identity; the given matrix is kept as it is, and
        // rotation and flags are derived from it.
        formatMatrix = matrix != null ? matrix.clone() : GlUtil.identityMatrix();
        // a mirror turned by 180 degrees is the other mirror, so one flag and the angle tell it
        float[] m = formatMatrix;
        // The upper-left 2x2 determinant (column-major) is negative for a mirror: a horizontal
        // flip has m[0] = -1 and m[5] = 1, giving -1.
        boolean mirrored = m[0] * m[5] - m[1] * m[4] < 0;
        // The angle comes from the first column, negated for a mirror: a 90 degree turn has m[0] =
        // 0 and m[1] = 1, giving 90; a vertical flip (m[0] = 1, m[5] = -1) gives 180 with the
        // horizontal flag set.
        double angle = mirrored ? Math.atan2(-m[1], -m[0]) : Math.atan2(m[1], m[0]);
        rotation = (int) ((Math.round(Math.toDegrees(angle)) % 360 + 360) % 360);
        flipHorizontal = mirrored;
        flipVertical = false;
        refreshFrame();
    }

    /**
     * The frame's size on the output, or null before the output has a size.
     */
    public VideoSize getVideoSize() {
        // This is the drawing size, not the video's pixel size; the view's size is the fallback
        // before setSurfaceSize.
        int w = outputWidth, h = outputHeight;
        if ((w <= 0 || h <= 0) && surfaceView != null) {
            w = surfaceView.getWidth();
            h = surfaceView.getHeight();
        }
        if (w <= 0 || h <= 0) return null;
        return new VideoSize(w, h);
    }

    /**
     * mode 1: a solid colour behind the frame; 0: none.
     */
    public void setBackgroundColor(int color, int mode) {
        // Any mode other than 1 leaves the clear black and allows the blurred background.
        backgroundColor = color;
        backgroundMode = mode;
        refreshFrame();
    }

    /**
     * The blurred copy is drawn only while backgroundMode is not 1.
     */
    public void setUseBackgroundBlur(boolean use) {
        useBackgroundBlur = use;
        refreshFrame();
    }

    public void setBlurStrength(float strength) {
        blurStrength = strength;
        refreshFrame();
    }

    // ---------------------------------------------------------------------------------------
    // effects and filters

    public void clearEffects() {
        // Only the requested state is reset here; drawFrame releases or rebuilds the filters and
        // videos on the GL thread when it finds them differing from what is loaded.
        shaderFile = null;
        shaderParamsType = null;
        shaderParams = hazyParams = grainParams = null;
        multiLutShader = null;
        multiLut1.set(null, null);
        multiLut2.set(null, null);
        videoEffect = null;
        videoEffectFrameUs = -1;
        starTexture.set(null, null);
        kiraColor = null;
        prismEffect = null;
        effectLut.set(null, null);
        secondEffectLut.set(null, null);
        effectLutIntensity = 1f;
        effectLutOpacity = 1f;
        // The overlay view is dropped; the filter LUT, its intensity and the geometry are kept.
        overlayLayer.set(null, 0, 0);
        overlayAffected = false;
        synchronized (blendLayers) {
            clearBlendLayers();
        }
        refreshFrame();
    }

    /**
     * Redraws when an update ends; setters that do not redraw themselves, such as setStaticShader
     * and setShaderParams, rely on this.
     */
    @Override
    public void setEffectUpdating(boolean updating) {
        if (!updating) refreshFrame();
    }

    /**
     * The name is only stored; updateShaderEffect builds it on the next frame.
     */
    @Override
    public void setStaticShader(String shaderFile) {
        this.shaderFile = shaderFile;
    }

    /**
     * The effect shaders take no audio or value input, so the file is all that is kept.
     */
    @Override
    public void setShader(String shaderFile, boolean hasAudio, float value) {
        this.shaderFile = shaderFile;
    }

    /**
     * The array is stored without copying, so later changes to it by the caller show on the next
     * draw.
     */
    @Override
    public void setShaderParams(LutFilter.LayerParams type, float[] params) {
        shaderParamsType = type;
        shaderParams = params;
    }

    /**
     * The LUT paths load lazily on the GL thread; the shader is built by updateImageBlend on the
     * next frame.
     */
    @Override
    public void setMultiLutShader(String shader, String lut1Path, String lut2Path) {
        multiLutShader = shader;
        multiLut1.set(lut1Path, null);
        multiLut2.set(lut2Path, null);
    }

    /**
     * Non-null parameters switch on the TransformFilter pass, which uses the effect LUTs as its
     * lookups.
     */
    @Override
    public void setHazyParams(float[] params) {
        hazyParams = params;
        refreshFrame();
    }

    @Override
    public void setGrainParams(float[] params) {
        grainParams = params;
    }

    /**
     * -1 makes the effect video loop.
     */
    @Override
    public void setVideoEffect(VideoEffect effect) {
        videoEffect = effect;
        videoEffectFrameUs = -1;
    }

    /**
     * A negative time is clamped to 0 so it shows a still frame and does not loop, so -5 becomes
     * 0.
     */
    @Override
    public void setVideoEffectFrame(VideoEffect effect, long frameUs) {
        videoEffect = effect;
        videoEffectFrameUs = Math.max(0, frameUs);
    }

    @Override
    public void setVideoEffectOpacity(float opacity) {
        videoEffectOpacity = opacity;
        refreshFrame();
    }

    /**
     * A null path with no bitmap skips this LUT's pass in drawFrame.
     */
    @Override
    public void setEffectLut(String path) {
        effectLut.set(path, null);
        refreshFrame();
    }

    @Override
    public void setSecondEffectLut(String path) {
        secondEffectLut.set(path, null);
        refreshFrame();
    }

    /**
     * Scales both effect LUTs and the two-LUT shader together with the intensity.
     */
    @Override
    public void setEffectLutOpacity(float opacity) {
        effectLutOpacity = opacity;
        refreshFrame();
    }

    @Override
    public void setEffectLutIntensity(float intensity) {
        effectLutIntensity = intensity;
        refreshFrame();
    }

    /**
     * A null path drops the star texture, which turns star detection and the sprite pass off.
     */
    @Override
    public void setStarEffect(String starImagePath, boolean isImage) {
        // the stars follow each frame's features, on a still image as on a video (as the camera's)
        starTexture.set(starImagePath, null);
    }

    @Override
    public void setStarTextureFactor(float factor) {
        starTextureFactor = factor;
        refreshFrame();
    }

    /**
     * The size goes to FeatureTracker.starCoords on the next findStars.
     */
    @Override
    public void setStarSize(int size) {
        starSize = size;
        refreshFrame();
    }

    /**
     * A new quantity makes findStars rebuild its sprite buffers on the next frame.
     */
    @Override
    public void setStarQuantity(int quantity) {
        starQuantity = quantity;
        refreshFrame();
    }

    /**
     * A non-null colour takes precedence over the stars in drawFrame; colour is the flag handed on
     * to MaskFilter.addStroke.
     */
    @Override
    public void setKiraColor(float[] rgb, boolean colour) {
        kiraColor = rgb;
        kiraColour = colour;
    }

    /**
     * The camera's sparkle (MaskFilter) has no animation, so there is nothing to switch.
     */
    @Override
    public void setKiraAnimated(boolean animated) {
    }

    /**
     * Passed to MaskFilter.setStrength on each kira frame.
     */
    @Override
    public void setKiraQuantity(float quantity) {
        kiraQuantity = quantity;
        refreshFrame();
    }

    /**
     * The overlay is captured by captureFrame and on each export frame; the preview draws the
     * bitmap from the last capture.
     */
    @Override
    public void setOverlayView(RelativeLayout overlay, int width, int height) {
        overlayLayer.set(overlay, width, height);
    }

    @Override
    public void setOverlayAffected(boolean affected) {
        overlayAffected = affected;
    }

    /**
     * The images are decoded on the calling thread; one that fails to decode gives an empty layer,
     * which drawLayer skips.
     */
    @Override
    public void setEffectBlendImages(List<BlendImage> images) {
        synchronized (blendLayers) {
            clearBlendLayers();
            if (images != null) {
                for (BlendImage image : images) {
                    Layer layer = new Layer();
                    layer.setImage(BitmapFactory.decodeFile(image.getImagePath()));
                    blendLayers.add(layer);
                }
            }
        }
        refreshFrame();
    }

    /** Empties blendLayers and frees the dropped layers' textures on the GL thread. */
    private void clearBlendLayers() {
        // The layers are copied before clearing so their textures can be freed on the GL thread,
        // where they were made; callers hold the blendLayers lock.
        List<Layer> dropped = new ArrayList<>(blendLayers);
        blendLayers.clear();
        if (dropped.isEmpty() || glHandler == null) return;
        glHandler.post(() -> {
            for (Layer layer : dropped) layer.release();
        });
    }

    @Override
    public void setEffectBlendOpacity(float opacity) {
        blendOpacity = opacity;
        refreshFrame();
    }

    /**
     * The effect is only stored; updatePrism builds the filter and opens the videos on the next
     * frame.
     */
    @Override
    public void setPrismEffect(PrismEffect effect, boolean isImage) {
        // the prism videos play behind a still image as behind a video
        prismEffect = effect;
    }

    @Override
    public void setPrismOpacity(float opacity) {
        prismOpacity = opacity;
        refreshFrame();
    }

    /**
     * A path replaces any bitmap LUT, since set clears the bitmap.
     */
    @Override
    public void setFilterLut(String path) {
        filterLut.set(path, null);
        refreshFrame();
    }

    /**
     * A bitmap replaces any path LUT and is uploaded as it is, without decoding a file.
     */
    public void setFilterLut(Bitmap lut) {
        filterLut.set(null, lut);
        refreshFrame();
    }

    /**
     * The filter LUT's strength alone, not scaled by the effect opacity.
     */
    @Override
    public void setFilterIntensity(float intensity) {
        filterIntensity = intensity;
        refreshFrame();
    }
}
