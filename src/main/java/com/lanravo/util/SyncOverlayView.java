/*
 * Shows one white label on a translucent black background, centred at the top of a container
 * during a sync match. A static field holds it, so repeated calls reuse it until clearInstance
 * removes it.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanravo.R;

/**
 * The label shown over the game during a synchronous match. One instance at a time.
 */
public class SyncOverlayView extends TextView {

    private static SyncOverlayView sInstance;

    private SyncOverlayView(Context context) {
        super(context);
        setText(R.string.skz_sync_overlay);
        setTextColor(Color.WHITE);
        // Alpha 0x99 is 153 of 255, about 60% opacity.
        setBackgroundColor(0x99000000);
        // 8 dp in pixels; at density 2.0 that is 16 px per side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Creates the overlay and adds it to the top of the container, or returns the current one.
     */
    public static synchronized SyncOverlayView getInstance(Context context, ViewGroup container) {
        if (sInstance == null) {
            sInstance = new SyncOverlayView(context);
            container.addView(sInstance, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        return sInstance;
    }

    /**
     * Removes the overlay from its container and drops it.
     */
    public static synchronized void clearInstance() {
        if (sInstance != null && sInstance.getParent() != null) {
            ((ViewGroup) sInstance.getParent()).removeView(sInstance);
        }
        // Dropped even when it had no parent, so the next getInstance builds a new one.
        sInstance = null;
    }
}
