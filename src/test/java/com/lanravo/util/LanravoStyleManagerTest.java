/*
 * Checks LanravoStyleManager's colour arithmetic on packed ARGB ints. It then checks that a style
 * map with a gradient and no image gives a GradientDrawable background through
 * ReactStyleManagerModule.setStyles.
 */
package com.lanravo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.react.modules.ReactStyleManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanravoStyleManagerTest {

  @Test
  public void colourRules() {
    // The alpha byte is replaced, not scaled: 0.5 gives 0x7F (255 × 0.5 = 127.5, cut to 127), and
    // 1.0 turns 0x00 into 0xFF.
    assertEquals(0x7F336699, LanravoStyleManager.applyOpacityToHexColor(0xFF336699, 0.5));
    assertEquals(0xFF336699, LanravoStyleManager.applyOpacityToHexColor(0x00336699, 1.0));
    // Opacities above 1 or below 0 give full alpha, while NaN gives alpha 0.
    assertEquals(0xFF336699, LanravoStyleManager.applyOpacityToHexColor(0xFF336699, 1.5));
    assertEquals(0xFF336699, LanravoStyleManager.applyOpacityToHexColor(0xFF336699, -0.1));
    assertEquals(0x00336699, LanravoStyleManager.applyOpacityToHexColor(0xFF336699, Double.NaN));

    // Each channel rises by 0x1A and alpha is kept: 0x33 → 0x4D, 0x66 → 0x80, 0x99 → 0xB3, and
    // 0xF0 clamps at 0xFF.
    assertEquals(0xFF4D80B3, LanravoStyleManager.lightenColor(0xFF336699));
    assertEquals(0x80FFFFFF, LanravoStyleManager.lightenColor(0x80F0F0F0));
    // Darkening subtracts 0x1A per channel (0x33 → 0x19), and 0x0A clamps at 0.
    assertEquals(0xFF194C7F, LanravoStyleManager.darkenColor(0xFF336699));
    assertEquals(0x80000000, LanravoStyleManager.darkenColor(0x800A0A0A));

    // Only the first two stops are kept, so three stops come back as two.
    assertArrayEquals(new int[] {0xFF194C7F, 0xFF000000},
        LanravoStyleManager.darkenGradient(new int[] {0xFF336699, 0xFF0A0A0A, 0xFFFFFFFF}));
    assertArrayEquals(new int[] {0xFF4D80B3, 0xFFFFFFFF},
        LanravoStyleManager.lightenGradient(new int[] {0xFF336699, 0xFFF0F0F0}));
    int[] single = {0xFF336699};
    // A one-stop gradient is returned as the very same array.
    assertSame(single, LanravoStyleManager.darkenGradient(single));
    assertSame(single, LanravoStyleManager.lightenGradient(single));
  }

  @Test
  public void themeWithoutImageGetsItsGradientAsBackground() {
    Application app = RuntimeEnvironment.getApplication();
    ReactStyleManagerModule module = new ReactStyleManagerModule(new ReactApplicationContext(app));
    WritableNativeArray stops = new WritableNativeArray();
    stops.pushString("#FF336699");
    stops.pushString("#FF000000");
    WritableNativeMap styles = new WritableNativeMap();
    styles.putArray("backgroundViewGradient", stops);
    module.setStyles(styles);
    try {
      assertTrue(LanravoStyleManager.getBackground(app) instanceof GradientDrawable);
    } finally {
      // Clearing the styles keeps this gradient out of later tests.
      module.setStyles(new WritableNativeMap());
    }
  }
}
