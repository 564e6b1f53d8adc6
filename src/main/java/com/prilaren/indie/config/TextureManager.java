package com.prilaren.indie.config;

import android.graphics.Bitmap;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.utils.EncryptShaderUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads effect images (read through EncryptShaderUtil) into 2D textures on the calling GL thread.
 * Each load makes a new texture; the ids still held are deleted by clear.
 */
public class TextureManager {
    private static final TextureManager instance = new TextureManager();

    private final Set<Integer> textures = new HashSet<>();

    public static TextureManager getInstance() {
        return instance;
    }

    /**
     * -1 when the image cannot be read.
     */
    public int loadTexture(String path) {
        return loadScaledTexture(path, 0, 0);
    }

    /**
     * The image scaled to width x height (its own size when either is 0); -1 when it cannot be
     * read.
     */
    public synchronized int loadScaledTexture(String path, int width, int height) {
        if (path == null) {
            return -1;
        }
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path, width, height);
        int texture = GlUtil.createImageTexture(bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (texture != -1) {
            textures.add(texture);
        }
        return texture;
    }

    public synchronized void releaseTexture(int texture) {
        if (textures.remove(texture)) {
            GlUtil.deleteTexture(texture);
        }
    }

    public synchronized void clear() {
        for (int texture : textures) {
            GlUtil.deleteTexture(texture);
        }
        textures.clear();
    }
}
