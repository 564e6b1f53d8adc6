/*
 * Builds the player only when both a surface and an asset path exist. setVideoAssetsPath opens it
 * at once if the surface is already available; otherwise onSurfaceTextureAvailable opens it. Every
 * open releases the previous player first. Destroying the surface releases both the player and the
 * surface. start and seekTo do nothing while no player exists.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/** Plays a video from the app's assets muted and looping, once its surface is available. */
public class SilentVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "SilentVideoView";

    private String assetsPath;
    private MediaPlayer player;
    private Surface surface;
    /**
     * Handed to the MediaPlayer only inside openPlayer, so it must be set before the player is
     * opened to take effect.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public SilentVideoView(Context context) {
        this(context, null);
    }

    public SilentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoAssetsPath(String assetsPath) {
        this.assetsPath = assetsPath;
        if (surface != null) {
            openPlayer();
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void openPlayer() {
        releasePlayer();
        if (assetsPath == null) {
            return;
        }
        // openFd returns the asset as a region of the app package file, which is why the start
        // offset and length are passed along with the descriptor.
        try (AssetFileDescriptor afd = getContext().getAssets().openFd(assetsPath)) {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setSurface(surface);
            mp.setVolume(0f, 0f);
            mp.setLooping(true);
            mp.setOnPreparedListener(onPreparedListener);
            mp.prepareAsync();
            // player is assigned only after prepareAsync has been queued; if any step throws,
            // player stays null and start and seekTo stay no-ops.
            player = mp;
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + assetsPath, e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture once this callback returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
