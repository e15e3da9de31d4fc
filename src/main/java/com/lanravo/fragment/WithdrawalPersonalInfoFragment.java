/*
 * Takes the withdrawal amount and an optional code as string arguments, and reads the stored user
 * for the account line. Cancel goes back through the activity. Next pushes
 * WithdrawalCompleteFragment with the same amount and code through navigateTo, so that screen sits
 * on the back stack above this one.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * The withdrawal step between cash-out and confirmation: shows the account the withdrawal is for,
 * the amount and the optional code, and Next opens WithdrawalCompleteFragment with them.
 */
public class WithdrawalPersonalInfoFragment extends BaseHomeFragment {

    private static final String ARG_AMOUNT = ".amount";
    private static final String ARG_CODE = ".code";

    public static WithdrawalPersonalInfoFragment newInstance(String amount) {
        // The one-argument form stores a null code, which the code TextView shows as empty text.
        return newInstance(amount, null);
    }

    public static WithdrawalPersonalInfoFragment newInstance(String amount, String code) {
        WithdrawalPersonalInfoFragment fragment = new WithdrawalPersonalInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AMOUNT, amount);
        args.putString(ARG_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in final locals so the Next click lambda passes the values read when the view was
        // built.
        final String amount = getArguments().getString(ARG_AMOUNT);
        final String code = getArguments().getString(ARG_CODE);
        // Needs a stored user; its username and email fill the account line.
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        View view = inflater.inflate(R.layout.skz_fragment_withdrawal_personal_info, container, false);
        ((TextView) byId(view, R.id.withdrawal_personal_info_title)).setText(getTitle());
        ((TextView) byId(view, R.id.withdrawal_personal_info_account)).setText(
                getString(R.string.skz_withdrawal_account_format, user.getUsername(), user.getEmail()));
        ((TextView) byId(view, R.id.withdrawal_personal_info_amount)).setText(getString(R.string.skz_withdrawal_amount_format, amount));
        ((TextView) byId(view, R.id.withdrawal_personal_info_code)).setText(code);
        // onBackPressed pops this screen just as the system back button would.
        byIdWithClick(view, R.id.withdrawal_personal_info_cancel, v -> getActivity().onBackPressed());
        byIdWithClick(view, R.id.withdrawal_personal_info_next,
                v -> navigateTo(WithdrawalCompleteFragment.newInstance(amount, code)));
        return view;
    }
}
