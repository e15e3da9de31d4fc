/*
 * Reads the stored user from LanravoUserPreferences when the view is built and shows its cash and
 * bonus balances. Each amount is first formatted with skz_withdrawal_format and then placed into
 * its own balance label.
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
 * The account balance screen: the stored user's cash and bonus balances.
 */
public class UserTransactionsFragment extends BaseHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.skz_my_account_balance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_transactions, container, false);
        ((TextView) byId(view, R.id.user_transactions_title)).setText(getTitle());
        // Needs a stored user. The balances are read only here, so they stay as shown until the
        // view is built again.
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        ((TextView) byId(view, R.id.user_transactions_cash)).setText(getString(R.string.skz_cash_balance_format,
                getString(R.string.skz_withdrawal_format, user.getCashBalance())));
        ((TextView) byId(view, R.id.user_transactions_bonus)).setText(getString(R.string.skz_bonus_balance_format,
                getString(R.string.skz_withdrawal_format, user.getBonusBalance())));
        return view;
    }
}
