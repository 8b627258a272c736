package com.elsanor.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets (e.g. "fonts/MarkOffcPro.ttf"). Each asset is loaded once
 * and kept for the life of the process.
 */
public final class FontLoader {

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private FontLoader() {
    }

    public static Typeface loadTypeface(Context context, String fontAsset) throws FontLoadException {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontAsset);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
                } catch (RuntimeException e) {
                    throw new FontLoadException(fontAsset, e);
                }
                typefaces.put(fontAsset, typeface);
            }
            return typeface;
        }
    }

    /**
     * The font asset is missing or cannot be read as a font.
     */
    public static class FontLoadException extends Exception {

        public FontLoadException(String fontAsset, Throwable cause) {
            super("Unable to load font asset " + fontAsset, cause);
        }
    }
}
