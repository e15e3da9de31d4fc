/*
 * Converts entries of ReactStyleManagerModule's style map into Android types. Colour strings
 * become colour ints, numbers become doubles or int text sizes, and font family names become
 * Typefaces. The two-colour button gradient becomes a fresh left-to-right GradientDrawable, either
 * as is or darkened through LanravoStyleManager. Every public getter goes through getString,
 * getNumber or the gradient lookup, and each of these falls back to a fixed default when the
 * stored value is missing or of the wrong type. This class keeps no copy of the styles, so each
 * call reads whatever the module returns at that moment.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.util.LanravoStyleManager;

/**
 * The current theme's colours, gradients, fonts, sizes and opacities for the native screens, read
 * from the styles JS sent, with a default for each one the theme leaves out.
 */
public class ThemeStyleManager {

    /**
     * Keys looked up in the style map; each getter pairs one of them with its own fallback.
     */
    private static final String VIEW_PRIMARY_COLOR = "viewPrimaryColor";
    private static final String TEXT_COLOR_PRIMARY = "textColorPrimary";
    private static final String BTN_TEXT_COLOR_TWO = "btnTextColorTwo";
    private static final String BTN_GRADIENT_TWO = "btnGradientTwo";
    private static final String OPACITY_TERTIARY = "opacityTertiary";
    private static final String FONT_PRIMARY = "fontPrimary";
    private static final String FONT_SECONDARY = "fontSecondary";
    private static final String FONT_SIZE_H4 = "fontSizeH4";
    private static final String FONT_SIZE_H5 = "fontSizeH5";

    /**
     * Two-stop fallback for the button gradient, used whenever the theme's entry is missing or too
     * short.
     */
    private static final int[] DEFAULT_BTN_GRADIENT_TWO = {Color.parseColor("#FF3FA9F5"), Color.parseColor("#FF1D6FD1")};

    public static int getViewPrimaryColor() {
        return getColor(VIEW_PRIMARY_COLOR, "#FF1E2A47");
    }

    public static int getTextColorPrimary() {
        return getColor(TEXT_COLOR_PRIMARY, "#FFFFFFFF");
    }

    public static int getBtnTextColorTwo() {
        return getColor(BTN_TEXT_COLOR_TWO, "#FFFFFFFF");
    }

    /** Opacity in 0..1. */
    public static double getOpacityTertiary() {
        return getNumber(OPACITY_TERTIARY, 0.8);
    }

    /** A new drawable on each call, so callers may change it. */
    public static GradientDrawable getBtnGradientTwo() {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, getBtnGradientTwoColors());
    }

    /** The pressed form of getBtnGradientTwo. */
    public static GradientDrawable getDarkenedBtnGradientTwo() {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                LanravoStyleManager.darkenGradient(getBtnGradientTwoColors()));
    }

    public static Typeface getFontPrimary(Context context) {
        return Typeface.create(getString(FONT_PRIMARY, "sans-serif"), Typeface.NORMAL);
    }

    public static Typeface getFontPrimaryItalic(Context context) {
        return Typeface.create(getString(FONT_PRIMARY, "sans-serif"), Typeface.ITALIC);
    }

    public static Typeface getFontSecondary(Context context) {
        return Typeface.create(getString(FONT_SECONDARY, "sans-serif-medium"), Typeface.NORMAL);
    }

    /** Text size in sp. */
    public static int getFontSizeH4() {
        // Number styles come back as doubles and the cast truncates, so a stored 15.9 gives a text
        // size of 15.
        return (int) getNumber(FONT_SIZE_H4, 16);
    }

    /** Text size in sp. */
    public static int getFontSizeH5() {
        return (int) getNumber(FONT_SIZE_H5, 12);
    }

    private static int[] getBtnGradientTwoColors() {
        int[] colors = ReactStyleManagerModule.getGradientsByKey(BTN_GRADIENT_TWO);
        // A gradient needs at least two colours, so null or a one-element array falls back to the
        // default pair.
        return colors != null && colors.length >= 2 ? colors : DEFAULT_BTN_GRADIENT_TWO;
    }

    private static int getColor(String key, String defaultColor) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
        // malformed theme colour throws here instead of falling back.
        return Color.parseColor(getString(key, defaultColor));
    }

    private static String getString(String key, String defaultValue) {
        Object value = ReactStyleManagerModule.getStyleForKey(key);
        // Any value that is not a String, null included, yields the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    private static double getNumber(String key, double defaultValue) {
        Object value = ReactStyleManagerModule.getStyleForKey(key);
        // Any Number subtype is accepted; a numeric string such as "12" is not parsed and gives
        // the default.
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }
}
