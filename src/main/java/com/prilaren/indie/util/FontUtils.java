package com.prilaren.indie.util;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads font files once and keeps them; a file that cannot be read gives the default typeface.
 */
public class FontUtils {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface loadTypeface(String filePath) {
        Typeface typeface = typefaces.get(filePath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromFile(filePath);
                typefaces.put(filePath, typeface);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return Typeface.DEFAULT;
            }
        }
        return typeface;
    }
}
