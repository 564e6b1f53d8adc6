/*
 * Caches one BlendFilter per integer type and creates it on the first request. Every method locks
 * on the instance, so the map is never used by two threads at once.
 */
package com.prilaren.indie.config;

import com.prilaren.indie.media.shader.BlendFilter;

import java.util.HashMap;

public class ShaderCache {

    private HashMap<Integer, BlendFilter> shaderMap;

    public ShaderCache() {
        shaderMap = new HashMap<>();
    }

    public synchronized void warmUp() {
    }

    public synchronized BlendFilter getShader(int type) {
        BlendFilter BlendFilter = shaderMap.get(type);
        if (BlendFilter == null) {
            BlendFilter = new BlendFilter(type);
            shaderMap.put(type, BlendFilter);
        }
        return BlendFilter;
    }

    /**
     * After releasing and clearing, a later getShader call builds a fresh filter.
     */
    public synchronized void releaseAll() {
        for (BlendFilter BlendFilter : shaderMap.values()) {
            BlendFilter.release();
        }
        shaderMap.clear();
    }
}
