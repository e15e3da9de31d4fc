/*
 * Lets the user pick a cash amount to withdraw, capped at the cash balance minus the bonus
 * balance, and passes it to the personal-info step. Each resume fetches the user from the API and
 * then rebuilds the fields on the UI thread through updateFields. If the fetch fails, the stored
 * user is used instead. updateFields reattaches the focus, layout, text and editor listeners. A
 * DecimalInputTextWatcher rejects input with too many decimals by restoring the earlier text,
 * clamps amounts above the available funds, and turns the Next button on or off. The Next listener
 * checks the amount against fixed thresholds before going on.
 */
package com.lanravo.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WithdrawalCashOutFragment extends BaseHomeFragment {

    /**
     * Cash balance minus bonus balance, set in updateFields and read by the watcher as the clamp
     * ceiling; for example, cash 25.00 with bonus 5.00 gives 20.00.
     */
    private double mAvailableFunds;
    private Button mNextButton;
    private EditText mAmountInput;
    private EditText mWithdrawCode;
    private User mUser;
    /**
     * Text put back into an empty amount field when the field loses focus or the keyboard is
     * judged closed.
     */
    private String WITHDRAW_RESET = "0.00";
    private View mView;
    /**
     * Kept in a field so a later updateFields can detach the previous watcher, and so the watcher
     * can detach itself while it writes the clamped value.
     */
    private DecimalInputTextWatcher textWatcher;
    /**
     * Kept so the next updateFields can remove this listener before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    /**
     * The withdrawal format applied to zero; continueWithdrawal writes it into the amount field.
     */
    private String withdrawalFormat;

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the stored user so that mUser is set before the fetch started in onResume returns.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from a later step reloads the balances.
        updateUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);

        return mView;
    }

    /**
     * Shows the progress modal and requests the current user. Both callbacks post updateFields to
     * mView's queue, so it runs on the UI thread against the inflated view. On success the fetched
     * user is also saved to preferences; on failure the stored copy is used.
     */
    private void updateUserInfo() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateFields();
            }
        };

        // Update the user information
        showProgressModal();

        LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                mUser = user;
                mView.post(runnable);
                hideProgressModal();
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
                mUser = LanravoUserPreferences.instance(getActivity()).getUser();
                mView.post(runnable);
                hideProgressModal();
            }
        });
    }

    /**
     * Fills the balances from mUser and wires every listener on the amount field. It needs mView
     * inflated and mUser set, and it always returns true.
     */
    private boolean updateFields() {
        TextView accountBalance = (TextView) byId(mView, R.id.skz_withdrawal_account_balance);
        Double cashBalance = mUser.getCashBalance();
        accountBalance.setText(getString(R.string.skz_withdrawal_format, cashBalance));

        TextView availableWithdrawal = (TextView) byId(mView, R.id.skz_withdrawal_available_withdrawal);
        // Only non-bonus cash can be withdrawn; for example, cash 30.00 with bonus 12.50 gives
        // 17.50.
        mAvailableFunds = cashBalance - mUser.getBonusBalance();

        withdrawalFormat = getString(R.string.skz_withdrawal_format, 0.00f);
        availableWithdrawal.setText(getString(R.string.skz_withdrawal_format, mAvailableFunds));

        mAmountInput = (EditText) byId(mView, R.id.skz_withdrawal_withdrawal_amount);
        // This setText passes through the text watcher; "0.00" is valid input and parses to zero,
        // so Next is disabled.
        mAmountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mAmountInput.getText().toString().length() == 0) {
                    mAmountInput.setText(WITHDRAW_RESET);
                }
            }
        });

        // Each fetch replaces the listener of the one before, so listeners do not pile up.
        mView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        // Judges whether the soft keyboard is open from how far the visible frame's bottom sits
        // above the root view's height. While the keyboard is judged closed, an empty amount field
        // is refilled with WITHDRAW_RESET.
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                mView.getWindowVisibleDisplayFrame(r);

                int screenHeight = mView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: with a root height of 1920, r.bottom 1100 gives 820, which is above
                // 288, so the keyboard counts as open and nothing changes; r.bottom 1920 gives 0,
                // which takes the reset branch.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                } else if (mAmountInput.getText().toString().length() == 0) {
                    mAmountInput.setText(WITHDRAW_RESET);
                }

            }
        };
        mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        // This initial value is set while no watcher is attached (an earlier fetch's is taken off
        // first), so it is not checked against available funds. On first run getWithdrawalAmount
        // returns 0.0.
        mAmountInput.removeTextChangedListener(textWatcher);
        mAmountInput.setText(getString(R.string.skz_withdrawal_format2, getWithdrawalAmount()));
        // Two decimals are allowed, matching cents.
        textWatcher = new DecimalInputTextWatcher(mAmountInput, 2);
        mAmountInput.addTextChangedListener(textWatcher);

        // The DONE action is only logged; returning false leaves the event unconsumed, so the
        // default handling still runs.
        mAmountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                            ContraUtils.log(getClass().getSimpleName(), "d", "DONE");
                    }

                return false;
            }
        });

        byIdWithClick(mView, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(mAmountInput);
                // Hides the keyboard before leaving, so it does not stay open over the previous
                // screen.
                getActivity().onBackPressed();
            }
        });

        // Next starts unclickable and dimmed whatever the initial text is; only the watcher
        // enables it, after a valid nonzero edit.
        mNextButton = (Button) byIdWithClick(mView, R.id.skz_withdrawal_next, mNextListener);
        mNextButton.setClickable(false);
        mNextButton.setAlpha(0.5f);

        // Hides the progress modal again 500 ms later, in addition to the hide in the fetch
        // callback.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideProgressModal();
            }
        }, 500L);

        mWithdrawCode = (EditText) byId(mView, R.id.withdrawal_code);

        // pan the window so the focused field stays visible above the keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return true;
    }

    /**
     * Logs the amount read before the field is overwritten with withdrawalFormat, then passes the
     * field's text to the next step.
     */
    private void continueWithdrawal() {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Withdrawal Amount: $%.2f", getWithdrawalAmount()));
        mAmountInput.setText(withdrawalFormat);

        // An empty code field picks the one-argument factory; otherwise the code is passed as
        // well.
        if (mWithdrawCode.getText().toString().equals("")) {
            navigateTo(WithdrawalPersonalInfoFragment.newInstance(mAmountInput.getText().toString()));
        }
        else {
            navigateTo(WithdrawalPersonalInfoFragment.newInstance(mAmountInput.getText().toString(), mWithdrawCode.getText().toString()));
        }
    }

    /**
     * Returns 0.0 when the field is not yet bound or holds no text, which lets updateFields call
     * this on the first run. Otherwise the text is parsed as a Double.
     */
    private Double getWithdrawalAmount() {
        if (mAmountInput == null || mAmountInput.getText() == null || mAmountInput.getText().length() <= 0 || mAmountInput.getText().toString().length() <= 0) {
            return 0.0;
        } else {
            return Double.valueOf(mAmountInput.getText().toString());
        }
    }

    /**
     * Amounts of 1.50 or less get an alert that does not go on. Amounts above 1.50 and below 10
     * get a fee alert, whose positive button goes on. Amounts of 10 or more go on directly. For
     * example, 1.50 is refused, 5.00 shows the fee alert, and 10.00 continues.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(mAmountInput);
            if (getWithdrawalAmount() <= 1.50) {
                GeneralAlertDialog alert = GeneralAlertDialog.newInstance("Invalid Amount","You cannot withdraw that amount", "Okay");
                // The cancel option and listener are set on the dialog class itself, between
                // newInstance and show.
                GeneralAlertDialog.setShowCancelButton(false);
                // Both callbacks are empty, so this alert only informs the user.
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {

                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {

                    }
                });
                alert.show(getFragmentManager());
            } else if (getWithdrawalAmount() < 10) {
                GeneralAlertDialog alert = GeneralAlertDialog.newInstance("Withdrawal Fee","A $1.50 processing fee will be charged " +
                        "for withdrawals below $10.00", "Okay");
                GeneralAlertDialog.setShowCancelButton(true);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        continueWithdrawal();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                });
                alert.show(getFragmentManager());
            } else {
                continueWithdrawal();
            }
        }
    };

    /**
     * Snapshots the text and cursor in beforeTextChanged and restores them in afterTextChanged
     * when the new text fails isValid. Valid text decides whether Next is enabled and clamps
     * values above mAvailableFunds.
     */
    public class DecimalInputTextWatcher implements TextWatcher {

        /**
         * Set just before a restore and cleared by the afterTextChanged call that the restore
         * itself triggers. That one pass skips both the snapshot and validation.
         */
        private boolean mRestoringPreviousValueFlag;
        private int mDigitsAfterDot;
        private int mCursorPosition;
        private String mPreviousValue;

        private EditText mEditText;

        public DecimalInputTextWatcher(EditText editText, int digitsAfterDot) {
            mDigitsAfterDot = digitsAfterDot;
            mEditText = editText;
            mPreviousValue = "";

            mRestoringPreviousValueFlag = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Skipping the snapshot during a restore keeps the rejected text from replacing the
            // saved value.
            if(!mRestoringPreviousValueFlag){
                mPreviousValue = s.toString();
                mCursorPosition = mEditText.getSelectionStart();
            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!mRestoringPreviousValueFlag){

                // Example: with two digits allowed, typing a third decimal to make "12.345" fails
                // the pattern, so "12.34" comes back with its earlier cursor.
                if(!isValid(s.toString())){
                    mRestoringPreviousValueFlag = true;
                    restorePreviousValue();
                } else {
                    // Reads mAmountInput rather than s; this watcher is only attached to that
                    // field.
                    if (mAmountInput.getText().toString().length() == 0) {
                        mNextButton.setClickable(false);
                        mNextButton.setAlpha(0.5f);
                    } else if (mAmountInput.getText().charAt(0)=='.' && !mAmountInput.getText().toString().equals("")) {
                        mNextButton.setClickable(false);
                        mNextButton.setAlpha(0.5f);
                    } else {
                        Double currentValue = Double.parseDouble(mAmountInput.getText().toString());
                        // Zero, such as "0" or "0.00", leaves Next disabled.
                        if (currentValue != 0) {
                            // The watcher is taken off while the capped value is written, so the
                            // new text is not checked again. The cursor is placed three characters
                            // from the end; with "20.00" it lands after "20".
                            if (currentValue > mAvailableFunds) {
                                mAmountInput.removeTextChangedListener(textWatcher);
                                mAmountInput.setText(getString(R.string.skz_withdrawal_format2, mAvailableFunds));
                                String dollarAmount = mAmountInput.getText().toString();
                                mAmountInput.setSelection(dollarAmount.length()-3);
                                mAmountInput.addTextChangedListener(textWatcher);
                                mNextButton.setClickable(true);
                                mNextButton.setAlpha(1.0f);
                            } else {
                                mNextButton.setClickable(true);
                                mNextButton.setAlpha(1.0f);
                            }

                        } else {
                            mNextButton.setClickable(false);
                            mNextButton.setAlpha(0.5f);
                        }
                    }
                }
            } else {
                mRestoringPreviousValueFlag = false;
            }
        }

        /**
         * setText fires the watcher once more; that call sees the flag set and only clears it.
         */
        private void restorePreviousValue() {
            mEditText.setText(mPreviousValue);
            mEditText.setSelection(mCursorPosition);
        }

        /**
         * Compiles the pattern on every call, using the digit count. With 2 it accepts digits
         * optionally followed by a dot and up to two digits ("12", "12.", "12.3", "12.34"), a lone
         * ".", and empty text. matches() requires the whole string to fit.
         */
        private boolean isValid(String s) {
            Pattern p = Pattern.compile("[0-9]*((\\.[0-9]{0," + mDigitsAfterDot + "})?)||(\\.)?");
            Matcher m = p.matcher(s);
            return m.matches();
        }
    }

}
