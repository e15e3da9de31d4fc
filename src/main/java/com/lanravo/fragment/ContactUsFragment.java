/*
 * Opens the contact-us screen and lists the support ticket's metadata map, passed as a
 * Serializable argument, as key: value lines.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanravo.R;

import java.util.HashMap;

/**
 * The support-ticket form, pre-filled from the ticket's metadata (initialFunction, initialText,
 * reportedPlayerId, matchId, reportedMessageId).
 */
public class ContactUsFragment extends TitledHomeFragment {

    private static final String META_DATA = "metaData";

    /**
     * A null map is stored as it is, and getDetails then shows no details.
     */
    public static ContactUsFragment newSupportTicketInstance(@Nullable HashMap<String, String> metaData) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putSerializable(META_DATA, metaData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.contact_us_title);
    }

    @Override
    protected String getDetails() {
        HashMap<?, ?> metaData = (HashMap<?, ?>) getArguments().getSerializable(META_DATA);
        return metaData != null ? describe(metaData) : "";
    }
}
