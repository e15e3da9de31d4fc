/*
 * Stores saved accounts in a private SharedPreferences file. Every key is a username and its value
 * is the credential, so the key set is the account list. One lazily built instance per process
 * serves all callers. Writes use apply, which updates memory at once and the file later.
 */
package com.lanravo.sso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.sso.LanravoAccount.LanravoAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The accounts saved on this device for switching, each a username and its sign-in credential.
 */
public class AccountAuthController {

    private static final String PREFS_NAME = "lanravo_saved_accounts";

    /**
     * The instance keeps only a SharedPreferences object taken from the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccountAuthController sInstance;

    private final SharedPreferences mPrefs;

    private AccountAuthController(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two threads cannot both build an instance. Only the first call's context is
     * used.
     */
    public static synchronized AccountAuthController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountAuthController(context);
        }
        return sInstance;
    }

    public int getAccountCount() {
        // Counts every entry in the file, one per account.
        return mPrefs.getAll().size();
    }

    /** The saved accounts, sorted by name. */
    public List<LanravoAccount> getAccounts() {
        List<LanravoAccount> accounts = new ArrayList<>();
        // The TreeSet sorts names in natural String order, which is case-sensitive: "Zed" comes
        // before "amy".
        for (String name : new TreeSet<>(mPrefs.getAll().keySet())) {
            accounts.add(new LanravoAccount(name));
        }
        return accounts;
    }

    /** The credential saved for userName, or null when that account is not saved. */
    public String getUserCredential(String userName) {
        return mPrefs.getString(userName, null);
    }

    /** Saves the account, or replaces its credential. */
    public void saveAccount(String userName, String credential) {
        // Saving an existing username overwrites its credential, so each name appears once.
        mPrefs.edit().putString(userName, credential).apply();
    }

    /** Moves a saved account to its new username; nothing happens when oldName is not saved. */
    public void updateUserName(String oldName, String newName) {
        String credential = getUserCredential(oldName);
        if (credential != null) {
            // Remove and put go in one edit, so in memory the old name and the new name are never
            // both present and never both missing.
            mPrefs.edit().remove(oldName).putString(newName, credential).apply();
        }
    }
}
