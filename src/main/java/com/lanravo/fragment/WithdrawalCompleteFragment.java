/*
 * Final review step of a withdrawal. It shows the balances, and the amount and code from its
 * arguments as read-only fields, then submits the withdrawal. Confirm opens a
 * WithdrawConfirmationDialog when the bonus balance is not zero, and its onWithdrawConfirmed
 * callback submits; otherwise Confirm submits directly. On success the submission shows an alert,
 * refreshes the user, clears fragments and goes home. On failure it shows an error and enables
 * Confirm again.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.WithdrawConfirmationDialog;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

public class WithdrawalCompleteFragment extends BaseHomeFragment implements WithdrawConfirmationDialog.WithdrawConfirmationListener {

    /**
     * Keys under which newInstance stores the amount and code and onCreate reads them back.
     */
    private static final String ARG_AMOUNT = ".amount";
    private static final String ARG_CODE = ".code";
    private EditText amountInput;
    private EditText codeInput;
    private double availableFunds;
    private String amount;
    private String code;
    private User user;
    /**
     * Checked before a direct submit and set to false when the user refresh fails.
     */
    private boolean submitted = false;
    /**
     * Generated when this instance is constructed, so a new fragment instance gets a new id.
     */
    private final String requestId = UUID.randomUUID().toString();
    /**
     * Disabled while a submission is in flight and enabled again when it fails.
     */
    Button confirmButton;

    public static WithdrawalCompleteFragment newInstance(String withdrawAmount, String withdrawCode) {
        WithdrawalCompleteFragment fragment = new WithdrawalCompleteFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(ARG_AMOUNT, withdrawAmount);
        fragment.getArguments().putString(ARG_CODE, withdrawCode);

        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        amount = getArguments().getString(ARG_AMOUNT);
        code = getArguments().getString(ARG_CODE);
        // Balances on this screen come from the stored user, not from a fresh fetch.
        user = LanravoUserPreferences.instance(getActivity()).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reuses the cash-out layout; its inputs are disabled and the Next button is relabelled
        // below.
        View view = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);

        TextView accountBalance = (TextView) byId(view, R.id.skz_withdrawal_account_balance);
        Double cashBalance = user.getCashBalance();
        accountBalance.setText(getString(R.string.skz_withdrawal_format, cashBalance));

        TextView availableWithdrawal = (TextView) byId(view, R.id.skz_withdrawal_available_withdrawal);
        // Same rule as the cash-out step: cash balance minus bonus balance.
        availableFunds = cashBalance - user.getBonusBalance();
        availableWithdrawal.setText(getString(R.string.skz_withdrawal_format, availableFunds));

        // Entered values, shown read-only
        amountInput = (EditText) byId(view, R.id.skz_withdrawal_withdrawal_amount);
        amountInput.setText(amount);
        amountInput.setEnabled(false);

        codeInput = (EditText) byId(view, R.id.withdrawal_code);
        codeInput.setText(code);
        codeInput.setEnabled(false);

        byIdWithClick(view, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(amountInput);
                // Pops the entire back stack, not just this step.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        confirmButton = (Button) byIdWithClick(view, R.id.skz_withdrawal_next, confirmationListener);
        confirmButton.setText(R.string.skz_confirmation);

        return view;
    }

    /**
     * Compares the bonus balance's string form with "0.0". A bonus of 5.0 gives "5.0", which opens
     * the confirmation dialog; 0.0 submits at once when submitted is false.
     */
    private View.OnClickListener confirmationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!String.valueOf(user.getBonusBalance()).equals("0.0")) {
                WithdrawConfirmationDialog confirmationDialog = WithdrawConfirmationDialog.newInstance(amount);
                // Setting the target fragment gives the dialog a route back to this fragment,
                // which implements the confirmation listener.
                confirmationDialog.setTargetFragment(WithdrawalCompleteFragment.this, 0);
                showDialog(confirmationDialog);
            } else {
                if (!submitted) {
                    submitWithdrawal();
                }
            }

        }
    };

    @Override
    public void onWithdrawConfirmed() {
        submitWithdrawal();
    }

    private void submitWithdrawal() {
        // Disabled first so repeat taps cannot start a second request while this one runs.
        confirmButton.setEnabled(false);

        // Parses the amount argument again; for example, "12.50" becomes 12.5.
        Transaction withdrawalTransaction = Transaction.createWithdrawalTransaction(
                Double.parseDouble(getArguments().getString(ARG_AMOUNT)), code);

        // Captured before the call so the callbacks can still use them if the fragment detaches
        // meanwhile.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        ProgressModalDialog.show(fragmentManager);

        // The request id is made once for this screen, so a submit after a failure sends the same
        // value and the server books a withdrawal that it already took only once.
        LanravoApplicationDelegate.getApiClient().transactions().payment().createNewTransaction(user.getId(), requestId,
                withdrawalTransaction, new LanravoCallback<Transaction[]>(activity) {
                    @Override
                    public void success(Transaction[] transactions) {
                        // If the fragment is no longer attached, only the progress modal is
                        // dismissed.
                        if (activity == null || !isAdded()) {
                            ProgressModalDialog.dismiss(fragmentManager);
                            return;
                        } else {
                            GeneralAlertDialog alert = GeneralAlertDialog.newInstance(R.string.skz_user_balance_withdrawal_successful, false, true, false);
                            alert.show(fragmentManager);
                            LanravoModule.updateUser();
                            ((HomeActivity)activity).clearFragments();

                            // Refreshes the user after the withdrawal. The save, the pop, the
                            // event and the navigation home run only while the fragment is still
                            // added; the modal is dismissed either way.
                            LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    if (isAdded()) {
                                        LanravoUserPreferences.instance(activity).updateUser(user);
                                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        if (activity instanceof HomeActivity) {
                                            HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
                                            ((HomeActivity) activity).navigateHome();
                                        }
                                    }
                                    ProgressModalDialog.dismiss(fragmentManager);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // The withdrawal has already succeeded, so only a toast
                                    // reports the failed refresh before going home.
                                    ProgressModalDialog.dismiss(fragmentManager);
                                    Toast.makeText(activity, R.string.skz_update_user_info_failed, Toast.LENGTH_SHORT).show();
                                    submitted = false;
                                    if (activity instanceof HomeActivity) {
                                        ((HomeActivity) activity).navigateHome();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(SkillzError error) {
                        // Enabling Confirm again allows a retry, which sends the same requestId.
                        ProgressModalDialog.dismiss(fragmentManager);
                        GeneralAlertDialog alert = GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed, false, true);
                        alert.show(fragmentManager);
                        confirmButton.setEnabled(true);
                    }
                });
    }

}
