/*
 * Keeps the last style map JS sent in one static field shared by all instances, so native screens
 * read it through the static getters without holding the module. setStyles swaps in a whole new
 * map, and each getter reads that map once per call.
 */
package com.lanravo.react.modules;

import android.graphics.Color;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the theme styles JS sends, for the native screens to read. Until JS sends them every
 * lookup finds nothing.
 */
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {

    private static final String NAME = "ReactStyleManager";

    /**
     * volatile and replaced as a whole, never edited in place, so a reader on another thread sees
     * either the whole old map or the whole new one.
     */
    private static volatile Map<String, Object> sStyles = new HashMap<>();

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * JS hands over the current theme's styles, replacing the earlier ones.
     */
    @ReactMethod
    public void setStyles(ReadableMap styles) {
        // toHashMap turns nested JS arrays into Java lists and nested objects into maps;
        // getGradientsByKey relies on the lists.
        sStyles = styles.toHashMap();
    }

    /**
     * The gradient stops stored under the key as a list of colour strings such as "#FF336699", or
     * null when the key is absent.
     */
    @Nullable
    public static int[] getGradientsByKey(String key) {
        Object value = sStyles.get(key);
        // A missing key, or a value that is not a list, gives null. An empty list gives an empty
        // array.
        if (!(value instanceof List)) {
            return null;
        }
        List<?> stops = (List<?>) value;
        int[] colors = new int[stops.size()];
        for (int i = 0; i < colors.length; i++) {
            // Each stop is turned into text first. Color.parseColor throws
            // IllegalArgumentException for text it cannot read, such as a number JS sent instead
            // of a colour string.
            colors[i] = Color.parseColor(String.valueOf(stops.get(i)));
        }
        return colors;
    }

    /**
     * The image name or URL stored under the key, or null.
     */
    @Nullable
    public static String getImageUrlByKey(String key) {
        Object value = sStyles.get(key);
        // Any non-string value, such as a nested map, also gives null.
        return value instanceof String ? (String) value : null;
    }

    /**
     * The raw style value stored under the key, of whatever type JS sent, or null.
     */
    @Nullable
    public static Object getStyleForKey(String key) {
        return sStyles.get(key);
    }
}
