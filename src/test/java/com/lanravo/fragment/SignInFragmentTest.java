/*
 * Checks that the SignIn destination shows a form that signs in with username and password, after
 * which stored user and current user id switch to bob (u2). Home then restarts after a delay.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.time.Duration;

import org.junit.Test;

public class SignInFragmentTest extends FragTestBase {

  @Test
  public void signInDestinationSignsInWithUsernameAndPassword() {
    HomeActivity home = home("u1");
    // The two null arguments are passed as they stand; the destination is picked by name alone.
    home.gotoDestination("SignIn", null, null);
    shadowOf(Looper.getMainLooper()).idle();
    View form = shown(home, SignInFragment.class).getView();
    ((TextView) form.findViewById(R.id.account_form_field_one)).setText("bob");
    ((TextView) form.findViewById(R.id.account_form_field_two)).setText("bob-pw");
    form.findViewById(R.id.account_form_submit).performClick();
    // Sign-in finishes asynchronously; the stored user changing to bob is the signal that it is
    // done.
    waitFor(() -> "bob".equals(LanravoUserPreferences.instance(app).getUser().getUsername()));
    // Idling 300 ms runs the delayed restart of HomeActivity that follows sign-in.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(HomeActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    assertEquals("u2", LanravoPreferences.instance(app).getCurrentUserId());
  }
}
