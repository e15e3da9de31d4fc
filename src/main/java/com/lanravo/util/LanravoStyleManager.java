/*
 * Picks a screen background from the active theme and adjusts packed ARGB colors. getBackground
 * tries a drawable resource named by the theme's background image entry, then a Uri built from a
 * stored base URL and that same name, then a top-to-bottom gradient, else null. Theme values come
 * from ReactStyleManagerModule. The color helpers split a color into channels through its
 * eight-digit hex text and rebuild it with Color.argb.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;

/**
 * Style manager to retrieve active theme colors and images assets
 */
public class LanravoStyleManager {
    private static final String BACKGROUND_IMAGE = "backgroundImage";
    /**
     * Same value as LanravoConstants.BACKGROUND_VIEW_GRADIENT. The two must stay equal for the
     * theme lookup to match.
     */
    private static final String BACKGROUND_VIEW_GRADIENT = "backgroundViewGradient";
    private static final String DRAWABLE = "drawable";
    private static final int RADIX = 16;
    /**
     * Amount added to or subtracted from each of red, green and blue by lightenColor and
     * darkenColor.
     */
    private static final int DEFAULT_COLOR_CHANGE = 26;

        /**
         * Replaces the alpha channel with opacity times 255, truncated; for 0xFF336699 and 0.5
         * that is 127, giving 0x7F336699. An opacity whose result falls outside 0 to 255 keeps the
         * original alpha.
         */
        public static int applyOpacityToHexColor(int color, double opacity) {
            // %08x prints a negative int as unsigned hex, so a full-alpha color such as 0xFF000000
            // still yields eight digits, ff000000.
            String hexColor = String.format("%08x", color);
            int a = Integer.parseInt(hexColor.substring(0,2), RADIX);
            int r = Integer.parseInt(hexColor.substring(2,4), RADIX);
            int g = Integer.parseInt(hexColor.substring(4,6), RADIX);
            int b = Integer.parseInt(hexColor.substring(6,8), RADIX);
            int opacityInt = (int) (opacity * 255.0);
            if (opacityInt < 0 || opacityInt > 255) {
                return Color.argb(a, r, g, b);
            }
            return Color.argb(opacityInt, r, g, b);
        }

    public static int lightenColor(int color) {
        String hexColor = String.format("%08x", color);
        int a = Integer.parseInt(hexColor.substring(0, 2), RADIX);
        int r = Integer.parseInt(hexColor.substring(2, 4), RADIX);
        int g = Integer.parseInt(hexColor.substring(4, 6), RADIX);
        int b = Integer.parseInt(hexColor.substring(6, 8), RADIX);

        // Each channel is capped at 255: for 0xFF10F0E0, red 16 becomes 42, green 240 becomes 255
        // and blue 224 becomes 250, while alpha is left alone.
        r = Math.min(255, r + DEFAULT_COLOR_CHANGE);
        g = Math.min(255, g + DEFAULT_COLOR_CHANGE);
        b = Math.min(255, b + DEFAULT_COLOR_CHANGE);

        return Color.argb(a, r, g, b);
    }

    public static int darkenColor(int color) {
        String hexColor = String.format("%08x", color);
        int a = Integer.parseInt(hexColor.substring(0, 2), RADIX);
        int r = Integer.parseInt(hexColor.substring(2, 4), RADIX);
        int g = Integer.parseInt(hexColor.substring(4, 6), RADIX);
        int b = Integer.parseInt(hexColor.substring(6, 8), RADIX);

        // Each channel stops at 0, so a red of 10 becomes 0 rather than wrapping.
        r = Math.max(0, r - DEFAULT_COLOR_CHANGE);
        g = Math.max(0, g - DEFAULT_COLOR_CHANGE);
        b = Math.max(0, b - DEFAULT_COLOR_CHANGE);

        return Color.argb(a, r, g, b);
    }

    public static int[] darkenGradient(int[] colors) {
        // Only the first two colors are adjusted and returned in a new array; a shorter array is
        // returned as the same object, unchanged.
        if (colors.length >= 2){
            int[] updatedArray = {darkenColor(colors[0]), darkenColor(colors[1])};
            return updatedArray;
        }
        return colors;
    }

    public static int[] lightenGradient(int[] colors) {
        if (colors.length >= 2){
            int[] updatedArray = {lightenColor(colors[0]), lightenColor(colors[1])};
            return updatedArray;
        }
        return colors;
    }

    /*
     Prefers the theme's background drawable, then the theme image URI, then the background gradient.
     */
    public static Object getBackground(Context context){
        Object backgroundObject = getBackgroundImageDrawable(context);
        // getImageUri never answers null, so it is asked only when the theme names an image.
        if (backgroundObject == null && !getImageResName(BACKGROUND_IMAGE, true).equals("")) {
            backgroundObject = getImageUri(BACKGROUND_IMAGE, context, true);
        }
        // With no gradient either, null is returned, so callers must handle a Drawable, a Uri or
        // null.
        if (backgroundObject == null) {
            backgroundObject = getBackgroundGradientDrawable(context);
        }
        return backgroundObject;
    }

    @Nullable
    private static Drawable getBackgroundGradientDrawable(Context context) {
        final int[] gradients = getBackgroundViewGradients();
        if (gradients != null) {
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
        }
        return null;
    }

    @Nullable
    private static int[] getBackgroundViewGradients() {
        try {
            return ReactStyleManagerModule.getGradientsByKey(BACKGROUND_VIEW_GRADIENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    private static Drawable getBackgroundImageDrawable(Context context) {
        String imageKey;
        imageKey = getImageResName(BACKGROUND_IMAGE, true);
        if (imageKey.equals("")) {
            return null;
        } else {
            // Resolves the theme name as a drawable in the app's own package; 0 means no such
            // resource, so getBackground moves on to the image Uri.
            final int resourceIdentifier = context.getResources().getIdentifier(
                    imageKey, DRAWABLE, context.getPackageName());
            if (resourceIdentifier == 0) {
                return null;
            }
            return context.getResources().getDrawable(resourceIdentifier);
        }
    }

    @NonNull
    public static Uri getImageUri(String imageKey, Context context, boolean shouldQueryTheme) {
        // When the theme lacks the key the name is empty, so the Uri ends at the theme_images
        // folder itself.
        String image = getImageResName(imageKey, shouldQueryTheme);
        String customThemeUrl = getCustomThemeUrl(context);
        return getCompletedUri(image, customThemeUrl);
    }

    @NonNull
    private static Uri getCompletedUri(@NonNull String image, @NonNull String customThemeUrl) {
        // For base B and image name bg.png this yields B/assets/theme_images/bg.png, with no slash
        // added or trimmed.
        return Uri.parse(customThemeUrl + "/assets/theme_images/" + image);
    }

    @NonNull
    private static String getImageResName(String imageKey, boolean shouldQueryTheme) {
        String imageKeyValue = null;
        // With shouldQueryTheme the key is read as an image URL; otherwise the raw style value is
        // cast to String, and a non-String value throws ClassCastException.
        if (shouldQueryTheme) {
            imageKeyValue = ReactStyleManagerModule.getImageUrlByKey(imageKey);
        } else {
            imageKeyValue = (String) ReactStyleManagerModule.getStyleForKey(imageKey);
        }
        // Null becomes empty so callers can test with equals("") without a null check.
        if (imageKeyValue == null) {
            imageKeyValue = "";
        }
        return imageKeyValue;
    }

    @NonNull
    public static String getCustomThemeUrl(Context context) {
        final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
        String customThemeUrl = lanravoPreferences.getSetting(GameSetting.CUSTOM_THEME_URL);
        // An empty or missing custom theme URL falls back to the OTA base package URL setting.
        if (customThemeUrl == null || customThemeUrl.length() == 0) {
            customThemeUrl = lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        }
        AppUtils.isEmulator();
        return customThemeUrl;
    }
}
