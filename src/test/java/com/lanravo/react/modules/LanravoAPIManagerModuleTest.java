/*
 * Drives the module's constants, error dialogs and credential lookup on a signed-in home screen
 * under Robolectric, and records in answers every value the module passes back to JS. The test
 * signs in and launches home before it fetches the module. press() is the shared step for each
 * dialog case: it clears answers, shows the dialog, checks the message and button label, clicks,
 * idles the looper and returns the single answer.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.facebook.react.bridge.Callback;
import com.lanravo.GameTestBase;
import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LanravoAPIManagerModuleTest extends GameTestBase {

  /**
   * Shown instead of the given message when the message is null or the action is not one of the
   * OnError values.
   */
  private static final String GENERIC = "Uh oh! Doesn't look like that worked. Please try again.";

  private final List<Object> answers = new ArrayList<>();
  /**
   * Keeps only the first argument of each call, so each callback adds exactly one value.
   */
  private final Callback jsCallback = args -> answers.add(args[0]);

  @Test
  public void constantsDialogsAndCredential() {
    signIn("u1");
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    launchHome(game);
    LanravoAPIManagerModule module = module(LanravoAPIManagerModule.class);

    Map<String, Object> constants = module.getConstants();
    assertEquals(Map.of("failSilently", 0, "promptRetry", 1, "majorError", 2, "simpleError", 3,
        "promptRetryWithoutCancel", 4), constants.get("OnError"));
    assertEquals(Map.of("Prod", 2, "QA", 0, "Sandbox", 4, "Staging", 3, "Custom", 6),
        constants.get("Environment"));
    assertEquals(35, constants.get("OSVersion"));
    // With no Unity environment set, the current environment reports the Custom value.
    assertEquals(LanravoAPIManagerModule.SKZCustom, constants.get("CurrentEnvironment"));
    // Development and Local both give 0, the same number as QA.
    String[][] environments = {{"Production", "2"}, {"Sandbox", "4"}, {"Staging", "3"},
        {"Development", "0"}, {"Local", "0"}};
    for (String[] environment : environments) {
      Lanravo.setUnityGameEnvironment(game, environment[0]);
      assertEquals(environment[0], Integer.valueOf(environment[1]),
          module.getConstants().get("CurrentEnvironment"));
    }

    // HomeActivity's resume showed the Play services notice, as this device has none.
    AlertDialog playServices = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // failSilently (0) shows no dialog, so the latest dialog is still the Play services one, and
    // it answers false at once.
    module.displayDialogForError("gone", 0, jsCallback);
    assertSame(playServices, ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(List.of(false), answers);
    // Retry answers true and Okay answers false; promptRetryWithoutCancel (4) still offers Retry
    // on the positive button.
    assertEquals(true, press(module, "Try again?", 1, DialogInterface.BUTTON_POSITIVE, "Retry"));
    assertEquals(false, press(module, "Try again?", 1, DialogInterface.BUTTON_NEGATIVE, "Okay"));
    assertEquals(true, press(module, "Must retry", 4, DialogInterface.BUTTON_POSITIVE, "Retry"));
    assertEquals(false, press(module, "Broken", 2, DialogInterface.BUTTON_POSITIVE, "Okay"));
    assertEquals(false, press(module, null, 3, DialogInterface.BUTTON_POSITIVE, "Okay"));
    assertEquals(GENERIC, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // An unknown action (9) still shows an Okay dialog, with the generic text in place of the
    // given message.
    press(module, "ignored", 9, DialogInterface.BUTTON_POSITIVE, "Okay");
    assertEquals(GENERIC, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    answers.clear();
    module.fetchAuthCredential(jsCallback);
    // Once the grant is cleared, the credential comes back as an empty string instead of the
    // earlier t1.
    LanravoPreferences.instance(app).setGrant(null);
    module.fetchAuthCredential(jsCallback);
    assertEquals(List.of("t1", ""), answers);
  }

  /** Shows the dialog for the error, presses the button and returns what JS was answered. */
  private Object press(LanravoAPIManagerModule module, String message, int action, int which, String label) {
    answers.clear();
    module.displayDialogForError(message, action, jsCallback);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // Both of these cases show the generic text, so the given message is not compared.
    if (message != null && action != 9) {
      assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
    Button button = dialog.getButton(which);
    assertEquals(label, button.getText().toString());
    button.performClick();
    // Idling runs the queued dismissal and callback before the checks below.
    shadowOf(home.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // Exactly one answer per click, so a dialog that answered twice fails here.
    assertEquals(1, answers.size());
    return answers.get(0);
  }
}
