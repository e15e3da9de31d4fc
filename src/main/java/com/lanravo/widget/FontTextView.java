/*
 * TextView that replaces its typeface with the theme's primary font in normal style, right after
 * the superclass has applied the XML attributes.
 */
package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * A TextView in the theme's primary font.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ThemeStyleManager.getFontPrimary(context));
    }
}
