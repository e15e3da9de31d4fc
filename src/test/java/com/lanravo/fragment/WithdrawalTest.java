/*
 * Tests the withdrawal flow from My Account: the cash-out screen's amount rules and fee notice,
 * the personal-info step, the confirmation step, and what the server and app hold afterward. It
 * also covers failed and lost submissions. `openCashOut` opens the screen and waits for balances,
 * `alert` idles the looper and checks the latest alert's message, and `toConfirmation` chains the
 * three screens for amounts that show no fee notice. The last test swaps the app's static OkHttp
 * client for one whose interceptor drops chosen answers.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoUserPreferences;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WithdrawalTest extends FragTestBase {

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Opens the cash-out screen from My Account once it shows the refreshed balances. */
  private WithdrawalCashOutFragment openCashOut(HomeActivity home) {
    tapRow(openAccount(home), "Withdraw Funds");
    WithdrawalCashOutFragment cashOut = shown(home, WithdrawalCashOutFragment.class);
    // The available amount is empty until the balances arrive, so non-empty text means the screen
    // is ready.
    waitFor(() -> !text(cashOut.getView(), R.id.skz_withdrawal_available_withdrawal).isEmpty());
    return cashOut;
  }

  private static AlertDialog alert(String message) {
    shadowOf(Looper.getMainLooper()).idle();
    // The looper is idled first so a posted alert exists; with no alert at all, `shadowOf(null)`
    // fails before the message check.
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(message, shadowOf(alert).getMessage().toString());
    return alert;
  }

  /** Enters an amount of 10 or more and a code, then goes through the personal-info step. */
  private View toConfirmation(HomeActivity home, String amount, String code) {
    View cashOut = openCashOut(home).getView();
    ((EditText) cashOut.findViewById(R.id.skz_withdrawal_withdrawal_amount)).setText(amount);
    ((EditText) cashOut.findViewById(R.id.withdrawal_code)).setText(code);
    cashOut.findViewById(R.id.skz_withdrawal_next).performClick();
    shown(home, WithdrawalPersonalInfoFragment.class).getView()
        .findViewById(R.id.withdrawal_personal_info_next).performClick();
    return shown(home, WithdrawalCompleteFragment.class).getView();
  }

  @Test
  public void amountRulesAndPersonalInfoStep() {
    HomeActivity home = home("u1");
    View cashOut = openCashOut(home).getView();
    // u1 is served with $25.00 in balance, of which $20.00 can be withdrawn.
    assertEquals("$25.00", text(cashOut, R.id.skz_withdrawal_account_balance));
    assertEquals("$20.00", text(cashOut, R.id.skz_withdrawal_available_withdrawal));
    EditText amount = cashOut.findViewById(R.id.skz_withdrawal_withdrawal_amount);
    View next = cashOut.findViewById(R.id.skz_withdrawal_next);
    assertFalse(next.isClickable());
    amount.setText("12.34");
    assertTrue(next.isClickable());
    // The field keeps at most two decimals, so appending "5" to "12.34" is refused.
    amount.append("5");
    assertEquals("12.34", amount.getText().toString());
    amount.setText("");
    assertFalse(next.isClickable());
    amount.setText("25");
    // An amount above the available $20.00 is replaced by "20.00".
    assertEquals("20.00", amount.getText().toString());

    amount.setText("1.50");
    next.performClick();
    // $1.50 is refused outright with an alert.
    alert("You cannot withdraw that amount").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    amount.setText("5");
    ((EditText) cashOut.findViewById(R.id.withdrawal_code)).setText("ABC");
    next.performClick();
    String fee = "A $1.50 processing fee will be charged for withdrawals below $10.00";
    // $5 is under $10, so the fee notice appears; its negative button stays on the cash-out screen
    // and the positive one goes on.
    alert(fee).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shown(home, WithdrawalPersonalInfoFragment.class));
    next.performClick();
    alert(fee).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    View info = shown(home, WithdrawalPersonalInfoFragment.class).getView();
    assertEquals("Account: alice (alice@example.com)", text(info, R.id.withdrawal_personal_info_account));
    assertEquals("Amount: $5", text(info, R.id.withdrawal_personal_info_amount));
    info.findViewById(R.id.withdrawal_personal_info_next).performClick();
    View complete = shown(home, WithdrawalCompleteFragment.class).getView();
    // The confirmation screen shows the amount and does not let it be edited.
    assertEquals("5", text(complete, R.id.skz_withdrawal_withdrawal_amount));
    assertFalse(complete.findViewById(R.id.skz_withdrawal_withdrawal_amount).isEnabled());

    // The success alert takes neither the fee notice's listener nor its Cancel button.
    complete.findViewById(R.id.skz_withdrawal_next).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The $5 withdrawal takes $25 down to $20 both in stored preferences and on the server, and
    // the code ABC is sent with the transaction.
    waitFor(() -> LanravoUserPreferences.instance(app).getUser().getCashBalance() == 20.0);
    JsonObject sent = server.state().getAsJsonArray("transactions").get(0).getAsJsonObject();
    assertEquals("ABC", sent.get("code").getAsString());
    assertEquals(20.0, server.user("u1").get("cash_balance").getAsDouble(), 0);
    AlertDialog done = alert(home.getString(R.string.skz_user_balance_withdrawal_successful));
    // Success pops every screen of the flow off the back stack.
    assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    assertNull(shown(home, WithdrawalCompleteFragment.class));
    assertTrue(jsEvents().containsAll(Arrays.asList("UpdateUser", "UpdateUserSummary")));
    assertEquals(View.GONE, done.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shown(home, WithdrawalPersonalInfoFragment.class));
  }

  @Test
  public void failedSubmissionReenablesConfirm() throws Exception {
    // u2 has $10 and withdraws all of it; another device takes $5 before the confirm tap, so this
    // withdrawal can no longer be booked.
    HomeActivity home = home("u2");
    View confirm = toConfirmation(home, "10", "").findViewById(R.id.skz_withdrawal_next);
    // Meanwhile another device withdraws half the balance.
    Request other = new Request.Builder().url(server.url() + "/v1/users/u2/transactions")
        .header("Idempotency-Key", "other-device")
        .post(RequestBody.create(MediaType.parse("application/json"),
            "{\"type\":\"WITHDRAWAL\",\"amount\":5}"))
        .build();
    try (Response response = new OkHttpClient().newCall(other).execute()) {
      assertTrue(response.isSuccessful());
    }
    confirm.performClick();
    // The button is disabled while the request runs and enabled again when it fails, together with
    // the failure alert.
    assertFalse(confirm.isEnabled());
    waitFor(confirm::isEnabled);
    alert(home.getString(R.string.skz_withdraw_failed));
    // Only the other device's $5 came out, so $5 remains.
    assertEquals(5.0, server.user("u2").get("cash_balance").getAsDouble(), 0);
  }

  @Test
  public void retryAfterALostAnswerBooksOnceAndALostUserStillGoesHome() throws Exception {
    // The server books the first submission but its answer is lost; after the retry the refreshed
    // user is lost too, once the player has left the screen.
    AtomicInteger submissions = new AtomicInteger();
    CompletableFuture<Void> left = new CompletableFuture<>();
    Field client = LanravoApplicationDelegate.class.getDeclaredField("sOkHttpClient");
    client.setAccessible(true);
    // The interceptor replaces the app's static client, so every app request goes through it.
    client.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
      Response response = chain.proceed(chain.request());
      String path = chain.request().url().encodedPath();
      // The first call to a path ending in /transactions is booked by the server but its answer is
      // thrown away. Calls to /v1/user are lost only once a second submission has been made.
      if (path.endsWith("/transactions") ? submissions.incrementAndGet() == 1
          : path.equals("/v1/user") && submissions.get() > 1) {
        response.close();
        if (submissions.get() > 1) {
          // The lost /v1/user call waits here until the test completes `left`, after back is
          // pressed, so it fails only once the player has left the screen.
          left.join();
        }
        throw new SocketTimeoutException("answer lost");
      }
      return response;
    }).build());
    HomeActivity home = home("u1");
    View confirm = toConfirmation(home, "10", "").findViewById(R.id.skz_withdrawal_next);
    String booked = home.getString(R.string.skz_user_balance_withdrawal_successful);
    for (int attempt = 1; attempt <= 2; attempt++) {
      confirm.performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
          .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The first attempt fails, so the test waits for the button to be enabled again; the second
      // ends with the success alert.
      waitFor(attempt == 1 ? confirm::isEnabled : () -> booked.equals(
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
    home.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    left.complete(null);
    // The refreshed user never arrives, so a toast reports it, even after leaving the screen.
    waitFor(() -> ShadowToast.showedToast(home.getString(R.string.skz_update_user_info_failed)));
    // Two submissions reached the server but only one transaction exists, and $25 - $10 leaves
    // $15.
    assertEquals(1, server.state().getAsJsonArray("transactions").size());
    assertEquals(15.0, server.user("u1").get("cash_balance").getAsDouble(), 0);
  }
}
