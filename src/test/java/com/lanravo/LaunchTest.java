package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends SdkTestBase {

  @Test
  public void firstLaunchOpensWelcome() {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    Lanravo.launch(game);
    waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
    Intent next = shadowOf(game).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
  }
}
