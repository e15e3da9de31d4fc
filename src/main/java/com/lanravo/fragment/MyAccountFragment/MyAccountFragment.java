/*
 * Shows the account menu and carries out the menu actions: saving or logging in, personal info,
 * balance, withdrawal, username and password changes, switching accounts, notification settings
 * and logging out. The menu is a list of (string id, icon id) pairs built from flags read off the
 * stored user, and a tap looks up the pair at its position and dispatches on the string id. The
 * notifications item expands an inline dropdown of radio buttons whose state lives in a synced
 * "user.preferences" dataset: a change is written into the dataset, the dataset is synchronized,
 * and the buttons are then set from the synced values. A username change goes through a REST call,
 * after which the menu is rebuilt and the fragment reattached.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.ThemeableFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WithdrawalCashOutFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.UsernameInfoUpdateListener;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the verify-email listener so the verify dialog, which gets this fragment as its
 * target, can call onEmailVerified and resume the withdrawal.
 */
public class MyAccountFragment extends ThemeableFragment implements VerifyEmailDialog.VerifyEmailListener {
    /**
     * Settings key read when the dropdown opens; the chat rows stay visible only when the settings
     * map holds exactly "TRUE" under it.
     */
    public static final String PLAYER_CHAT_ENABLED = "playerChat.enabled";

    /**
     * Event names tracked when the chat notification choice is written as "NONE" (off) or
     * "INDIVIDUAL" (on).
     */
    public static final String PLAYER_CHAT_NOTIFICATIONS_OFF = "PLAYER_CHAT_NOTIFICATIONS_OFF";
    public static final String PLAYER_CHAT_NOTIFICATIONS_ON = "PLAYER_CHAT_NOTIFICATIONS_ON";
    public static final String TRUE = "TRUE";

    private View rootView;
    /**
     * True when the stored user's email is null or empty; it swaps the whole menu to the
     * save/login/notifications set.
     */
    private boolean notSaved;
    /**
     * True unless the game is virtual-currency only; only then does the withdraw item appear.
     */
    private boolean isCashGame;
    /**
     * Read from the stored user when the view is built, and set to false after a successful
     * username change so the rebuilt menu drops the username item.
     */
    private boolean canUpdateUsername;
    /**
     * Debounce flag for menu taps: set on a tap and cleared by a background thread about 500 ms
     * later.
     */
    private boolean mIsLoading;
    /**
     * The five radio buttons are rebound from the newly inflated dropdown on each expand and are
     * null until the first expand.
     */
    private RadioButton mMatchAutoButton;
    private RadioButton mMatchNotifyButton;
    private RadioButton mMatchNeverButton;
    private RadioButton mChatNotifyButton;
    private RadioButton mChatNeverButton;
    private AccountAuthController authController;
    private LanravoUserPreferences userPreferences;
    /**
     * Kept so the menu list can be swapped later and so the notifications row's holder can be
     * found for the dropdown.
     */
    private AccountMenuRecyclerAdapter recyclerAdapter;
    private Fragment accountFragment;
    private UpdateUsernameDialog mUpdateUsernameDialog;
    /**
     * Preferences dataset, reopened on each expand and shared by the sync callback and the write
     * paths.
     */
    private Dataset mDataset;

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_account);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authController = AccountAuthController.getInstance(getContext());
        // Held so onUsernameUpdated can detach and reattach this same fragment.
        accountFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        setFragmentOverlayBackground();
        // Must run before the recycler setup, since the menu list is built from the flags it sets.
        assignFields();
        setupAccountMenuRecycler();
        return rootView;
    }

    private void setFragmentOverlayBackground() {
        setupBackground(rootView, R.id.skz_fragment_account_background);
    }

    private void assignFields() {
        userPreferences = LanravoUserPreferences.instance(getActivity());
        notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());

        // A game that is not virtual-currency only adds the withdraw item to the menu.
        isCashGame = !LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();

        canUpdateUsername = userPreferences.getUser().getCanUpdateUsername();
    }

    private void setupAccountMenuRecycler() {
        // The recycler background uses the theme's primary view color at the tertiary opacity.
        RecyclerView recyclerView = (RecyclerView) byId(rootView, R.id.account_menu_recycler);
        recyclerView.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(), ThemeStyleManager.getOpacityTertiary()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The list is captured here so the click listener can map a tapped position back to the
        // string id that picks the action.
        final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();
        recyclerAdapter = new AccountMenuRecyclerAdapter(getContext(), menuItemsList);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.BaseItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The click restores the normal gradient that touch-down darkened.
                        onAccountItemSelected(menuItemsList.get(position).first);
                        setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo());
                    }

                    @Override
                    public void onTouchDown(View view, int position) {
                        // Darkened gradient while pressed; a swipe out of the row or a click puts
                        // the normal one back.
                        setButtonGradient(view, ThemeStyleManager.getDarkenedBtnGradientTwo());
                    }

                    @Override
                    public void isSwipeOutside(View view, int position) {
                        setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo());
                    }
                })
        );
    }

    /**
     * Rereads the email flag and gives the adapter a rebuilt list, so menu changes show without
     * recreating the view.
     */
    private void updateAdapterList() {
        notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
        recyclerAdapter.swapCampaignsData(getMenuItemsList());
    }

    /**
     * Builds the menu in display order as (label string id, icon drawable id) pairs. An unsaved
     * account gets 3 items. A saved one gets 5 fixed items plus withdraw when isCashGame and
     * username when canUpdateUsername. For example, a cash game whose user may still change their
     * username gets 8 items: info, balance, withdraw, username, password, switch, notifications,
     * logout.
     */
    private List<Pair<Integer, Integer>> getMenuItemsList() {
        List<Pair<Integer, Integer>> menuItems = new ArrayList<>();

        if (notSaved) {
            menuItems.add(new Pair(R.string.skz_my_account_save, R.drawable.ic_account_change_password_2x));
            menuItems.add(new Pair(R.string.skz_my_account_login, R.drawable.ic_account_login_2x));
            menuItems.add(new Pair(R.string.skz_my_account_notifications, R.drawable.ic_account_match_notifications_2x));
        } else {
            menuItems.add(new Pair(R.string.skz_my_account_info, R.drawable.ic_account_profile_2x));
            menuItems.add(new Pair(R.string.skz_my_account_balance, R.drawable.ic_account_balance_2x));

            if (isCashGame) {
                menuItems.add(new Pair(R.string.skz_my_account_withdraw, R.drawable.ic_account_withdraw_2x));
            }

            if (canUpdateUsername) {
                menuItems.add(new Pair(R.string.skz_my_account_username, R.drawable.ic_account_change_username_2x));
            }

            menuItems.add(new Pair(R.string.skz_my_account_password, R.drawable.ic_account_change_password_2x));
            menuItems.add(new Pair(R.string.skz_my_account_switch, R.drawable.ic_account_switch_accounts_2x));
            menuItems.add(new Pair(R.string.skz_my_account_notifications, R.drawable.ic_account_match_notifications_2x));
            menuItems.add(new Pair(R.string.skz_my_account_logout, R.drawable.ic_account_logout_2x));
        }

        return menuItems;
    }

    /**
     * A null gradient from the theme leaves the row's background as it is.
     */
    private void setButtonGradient(View view, GradientDrawable primaryGradient) {
        if (primaryGradient == null) {
            return;
        }
        // The gradient goes on the row's inner container, not on the row view itself.
        LinearLayout buttonLayout = (LinearLayout) byId(view, R.id.account_item_background_container);
        buttonLayout.setBackground(primaryGradient);
    }

    /**
     * Dispatches a menu tap by its label string id. A tap that comes while mIsLoading is still set
     * is dropped, so two taps within about 500 ms run only the first action.
     */
    private void onAccountItemSelected(int stringId) {
        if (mIsLoading) {
            return;
        }

        // ignore further selections for a short time
        mIsLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is cleared from this worker thread after the sleep; an interrupt
                    // skips the clear.
                    Thread.sleep(500);
                    mIsLoading = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if (stringId == R.string.skz_my_account_save) {

            // Options passed to the save-account flow: a minimum age of 13 and the date-of-birth
            // prompt title.
            WritableMap dateOfBirthOptions = Arguments.createMap();
            dateOfBirthOptions.putInt("minimumAge", 13);
            dateOfBirthOptions.putString("titleText", "Enter Your Date of Birth");

            // Navigation flags for the save flow: show navigation and the nav bar and check the
            // email, with no deposit and outside the virtual-currency purchase flow.
            WritableMap navigationInfo = Arguments.createMap();
            navigationInfo.putBoolean("shouldShowNavigation", true);
            navigationInfo.putBoolean("shouldShowOTANavBar", true);
            navigationInfo.putBoolean("shouldCheckEmail", true);
            navigationInfo.putBoolean("userDeposit", false);
            navigationInfo.putBoolean("inPurchaseVCFlow", false);

            WritableMap verifyOptions = Arguments.createMap();
            verifyOptions.putBoolean("shouldCheckEmailVerify", false);
            // pop off this fragment before launching save account flow
            getActivity().getSupportFragmentManager().popBackStack();
            LanravoModule.displaySaveAccountFlow(dateOfBirthOptions, navigationInfo, verifyOptions, null);
        } else if (stringId == R.string.skz_my_account_info) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_ACCOUNT_PERSONAL_INFO"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_ACCOUNT_PERSONAL_INFO");
            getActivity().onBackPressed();
            HomeActivity.getHomeActivity().navigateHome();
            HomeActivity.emitRCTDeviceEvent("ShowPersonalInfo");
        } else if (stringId == R.string.skz_my_account_username) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_CHANGE_USERNAME"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_CHANGE_USERNAME");
            // Kept in a field so the update listener can stop its progress and dismiss it when the
            // request returns.
            mUpdateUsernameDialog = new UpdateUsernameDialog();
            mUpdateUsernameDialog.setUpdateListener(updateListener);
            showDialog(mUpdateUsernameDialog);
        } else if (stringId == R.string.skz_my_account_password) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_CHANGE_PASSWORD"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_CHANGE_PASSWORD");
            UpdatePasswordDialog updatePasswordDialog = new UpdatePasswordDialog();
            showDialog(updatePasswordDialog);
        } else if (stringId == R.string.skz_my_account_withdraw) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_ACCOUNT_WITHDRAW"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_ACCOUNT_WITHDRAW");
            // Either opens the withdrawal screen or first asks for email verification.
            withdrawalFunds();
        } else if (stringId == R.string.skz_my_account_balance) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_ACCOUNT_BALANCE"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_ACCOUNT_BALANCE");
            navigateTo(new UserTransactionsFragment());
        } else if (stringId == R.string.skz_my_account_logout) {
            // Logging out happens only after the user confirms in the dialog.
            showLogOutDialog();
        } else if (stringId == R.string.skz_my_account_switch || stringId == R.string.skz_my_account_login) {
            // show the account picker when saved accounts exist, otherwise the switch accounts dialog
            if (authController.getAccountCount() > 0) {
                LanravoAccountPicker.displayAccountPicker(getContext(), new LanravoAccountPicker.AccountPickerHandler() {
                    @Override
                    public void completion(LanravoAccount pickedAccount) {
                        // The picker may hand back null; handleSelectedAccount then falls back to
                        // the switch-accounts dialog.
                        handleSelectedAccount(pickedAccount);
                    }
                });
            } else {
                showDialog(new SwitchAccounts());
            }
        } else if (stringId == R.string.skz_my_account_notifications) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_NOTIFICATIONS"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_NOTIFICATIONS");
            // Expands the dropdown when it is closed and collapses it when it is open.
            toggleNotificationsDropDown();
        } else if (stringId == R.string.skz_my_account_settings) {
            showDialog(new AccountSettingsDialog());
        }
    }

    /**
     * Opens the withdrawal screen, or asks the user to verify their email first
     */
    private void withdrawalFunds() {
        // The user is reread from preferences on each call, so a second call after onEmailVerified
        // sees the verified state.
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("User: %s", user));
        if (user.isEmailVerified()) {
            navigateTo(new WithdrawalCashOutFragment());
        } else {
            // verify email
            VerifyEmailDialog verifyEmail = new VerifyEmailDialog();
            // The target fragment lets the dialog call back onEmailVerified, which reruns this
            // method.
            verifyEmail.setTargetFragment(this, 0);
            showDialog(verifyEmail);
        }
    }

    private void showLogOutDialog() {
        // A confirm dialog whose positive button runs logOut and whose negative button only closes
        // it.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(R.string.skz_logout_dialog_message).setTitle(R.string.skz_logout_dialog_title)
                .setPositiveButton(R.string.skz_logout_dialog_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logOut();
                    }
                }).setNegativeButton(R.string.skz_logout_dialog_cancel, null);

        final android.support.v7.app.AlertDialog dialog = builder.create();
        // Touches outside do not close it, so it ends only through one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Tells the JS side to cancel matchmaking, sends the logout event and disconnects chat, shows
     * progress, and then, 1000 ms later, wipes local state and exits the app.
     */
    private void logOut() {
        LanravoModule.sendUserLogOutCancelSyncMatchmaking();
        ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        LanravoModule.sendUserLogOutEvent();
        LanravoModule.disconnectChat();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears the local database before the preferences so no stored user data survives
                // the exit.
                LanravoDBHelper.getInstance(getActivity()).clearDB();
                LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(getActivity());
                LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
                try {
                    // A failure to delete the push instance ID is only logged, so the clearing
                    // still goes on.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch(Exception e) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Cannot delete instance ID");
                }
                preferences.clearPrefs();
                // These tutorial flags are set after the wipe, so they read as seen on the next
                // start.
                userPreferences.setSeenFTUE(true);
                userPreferences.setSeenStoreTutorial(true);
                userPreferences.setSeenMainTutorial(true);
                userPreferences.setSeenCashTutorial(true);
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                GameUtils.exitLanravo(getActivity());
            }
        },1000);
    }

    /**
     * Logs in as the picked account with the credential stored for its name. On success, chat is
     * disconnected, the old session's logout events are sent, and home is relaunched 300 ms later.
     * A null pick or a failed login opens the switch-accounts dialog instead.
     */
    private void handleSelectedAccount(final LanravoAccount pickedAccount) {
        if (pickedAccount != null) {
            String userName = pickedAccount.getName();
            final FragmentActivity activity = getActivity();
            final LoginUtil util = LoginUtil.getInstance(activity);
            // Progress is shown here and dismissed in both the success and failure paths.
            ProgressModalDialog.show(getFragmentManager());
            util.login(
                    userName, authController.getUserCredential(userName),
                    new Runnable() {
                        @Override
                        public void run() {
                            LanravoModule.disconnectChat();
                            LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                            LanravoModule.sendUserLogOutEvent();
                            // The 300 ms delay puts the relaunch after the logout events have been
                            // posted.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressModalDialog.dismiss(getFragmentManager());
                                    LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, true);
                                }
                            }, 300);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // On failure
                            ProgressModalDialog.dismiss(getFragmentManager());
                            showDialog(new SwitchAccounts());
                        }
                    },
                    true);
        } else {
            showDialog(new SwitchAccounts());
        }
    }

    /**
     * Treats the notifications row as closed when its item view has only its own content, a child
     * count of 1. Expanding inflates the dropdown, hides the chat rows unless chat is enabled,
     * binds the buttons and dataset, starts a sync, then wires clicks and applies the theme.
     * Collapsing removes the last child, the dropdown appended on expand.
     */
    final void toggleNotificationsDropDown() {
        RecyclerView.ViewHolder holder = recyclerAdapter.getHolderForItem(R.string.skz_my_account_notifications);
        LinearLayout notificationsLayout = (LinearLayout) holder.itemView;

        boolean expand = notificationsLayout.getChildCount() == 1;
        if (expand) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout notificationsDropdownMenu = (LinearLayout) inflater.inflate(R.layout.notifications_dropdown_menu, notificationsLayout, false);
            // Appended as the last child, which is what the collapse branch removes.
            notificationsLayout.addView(notificationsDropdownMenu, notificationsLayout.getChildCount());
            Map<String, String> prefs = LanravoPreferences.instance(getContext()).getSettings();
            boolean chatEnabled = false;
            // Chat counts as enabled only for the exact value "TRUE"; a missing key or any other
            // value hides both chat rows.
            if (prefs.containsKey(PLAYER_CHAT_ENABLED) && prefs.get(PLAYER_CHAT_ENABLED).equals(TRUE)) {
                chatEnabled = true;
            }
            if (!chatEnabled) {
                // Hide the chat header and row if chat is not enabled
                FontTextView chatHeader = notificationsDropdownMenu.findViewById(R.id.notifications_chat_header);
                if (chatHeader != null)
                    chatHeader.setVisibility(View.GONE);
                LinearLayout chatRow = notificationsDropdownMenu.findViewById(R.id.chat_notif_cell);
                if (chatRow != null)
                    chatRow.setVisibility(View.GONE);
            }
            // Buttons and dataset must be bound before the sync, because its success callback sets
            // and writes these fields.
            assignDropdownFields(notificationsDropdownMenu);

            syncWithCognito();

            setDropdownClickListeners(notificationsDropdownMenu);
            themeDropDownMenu(notificationsDropdownMenu);
        } else {
            notificationsLayout.removeViewAt(notificationsLayout.getChildCount() - 1);
        }
    }

    private void assignDropdownFields(LinearLayout notificationsDropdownMenu) {
        mMatchAutoButton = (RadioButton) byId(notificationsDropdownMenu, R.id.match_item_auto_radio_button);
        mMatchNotifyButton = (RadioButton) byId(notificationsDropdownMenu, R.id.match_item_notify_radio_button);
        mMatchNeverButton = (RadioButton) byId(notificationsDropdownMenu, R.id.match_item_never_radio_button);
        mChatNotifyButton = (RadioButton) byId(notificationsDropdownMenu, R.id.chat_item_notify_radio_button);
        mChatNeverButton = (RadioButton) byId(notificationsDropdownMenu, R.id.chat_item_never_radio_button);
        mDataset = getCognitoDatasetReference();
    }

    /**
     * Builds an identity provider and a caching credentials provider for the pool and region in
     * the game settings, then a sync manager in the application context, and opens the preferences
     * dataset through it.
     */
    private Dataset getCognitoDatasetReference() {
        LanravoPreferences preferences = LanravoPreferences.instance(getContext());
        Regions regions = Regions.fromName(preferences.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider provider = new LanravoIdentityProvider(
                getContext(),
                null,
                preferences.getSetting(GameSetting.COGNITO_POOL_ID),
                regions
        );
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getContext(),
                provider,
                regions
        );
        CognitoSyncManager syncManager = new CognitoSyncManager(getContext().getApplicationContext(),
                regions,
                credentialsProvider);
        // Opens the local copy of the dataset, creating it when absent; values from the service
        // arrive only through synchronize.
        return syncManager.openOrCreateDataset("user.preferences");
    }

    /**
     * Synchronizes the preferences dataset. If a preference is missing from it, the default
     * buttons are written to the dataset; otherwise the radio buttons reflect the stored values.
     */
    private void syncWithCognito() {
        // synchronize Dataset with CognitoSyncManager
        ProgressModalDialog.show(getFragmentManager());
        // The callbacks switch to the UI thread before touching the progress dialog, the views or
        // toasts.
        mDataset.synchronize(new Dataset.SyncCallback() {

            @Override
            public void onSuccess(final Dataset dataset, List<Record> newRecords) {
                // delete the progress dialog
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        // Both keys may be null when the dataset has never held them.
                        String matchPreference = dataset.get("notifications.batch.match.conclude");
                        String chatPreference = dataset.get("notifications.batch.chat.message");
                        // If a value was missing, defaults are written and another sync started,
                        // and that sync sets the buttons; so this run stops here.
                        if (updateCognitoToDefaultRadioButtonsIfNotSet(matchPreference, chatPreference)) {
                            return;
                        }
                        setRadioButtonsFromCognito(matchPreference, chatPreference);
                    }
                });
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                // The dropdown is expanded here, so the toggle collapses it, leaving no buttons
                // showing unsynced choices.
                getActivity().runOnUiThread(() -> {
                    ProgressModalDialog.dismiss(getFragmentManager());
                    toggleNotificationsDropDown();
                    Toast.makeText(getContext(), "Preference Update Unsuccessful", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Checks one button per group from the stored values. A null value falls back to the default:
     * automatic for match and notify for chat. An unknown value maps to null and leaves that group
     * unchecked. For example, match "NONE" with chat null checks match-never and chat-notify.
     */
    final void setRadioButtonsFromCognito(String matchPreference, String chatPreference) {
        RadioButton matchRadioButton = mMatchAutoButton;
        RadioButton chatRadioButton = mChatNotifyButton;
        if (matchPreference != null) {
            matchRadioButton = getMatchRadioButtonForValue(matchPreference);
        }
        if (chatPreference != null) {
            chatRadioButton = getChatRadioButtonForValue(chatPreference);
        }
        // All buttons are cleared first, since the groups' checked state is set only here.
        resetRadioButtons();
        if (matchRadioButton != null)
            matchRadioButton.setChecked(true);
        if (chatRadioButton != null)
            chatRadioButton.setChecked(true);
    }

    /**
     * Match values map to automatic, notify and never; any other string gives null.
     */
    private RadioButton getMatchRadioButtonForValue(String matchPreference) {
        switch (matchPreference) {
            case "AUTOMATIC":
                return mMatchAutoButton;
            case "INDIVIDUAL":
                return mMatchNotifyButton;
            case "NONE":
                return mMatchNeverButton;
            default:
                return null;
        }
    }

    /**
     * Chat has no automatic option, so "AUTOMATIC" or any other unknown value gives null.
     */
    private RadioButton getChatRadioButtonForValue(String chatPreference) {
        switch (chatPreference) {
            case "INDIVIDUAL":
                return mChatNotifyButton;
            case "NONE":
                return mChatNeverButton;
            default:
                return null;
        }
    }

    private void resetRadioButtons() {
        mMatchAutoButton.setChecked(false);
        mMatchNotifyButton.setChecked(false);
        mMatchNeverButton.setChecked(false);
        mChatNotifyButton.setChecked(false);
        mChatNeverButton.setChecked(false);
    }

    /**
     * Returns true when it wrote defaults and started a sync. Both values null writes both
     * defaults. One null writes only that group's default, automatic for match and notify for
     * chat. Returns false when both are set, and writes nothing.
     */
    final boolean updateCognitoToDefaultRadioButtonsIfNotSet(String matchPreference, String chatPreference) {
        if (matchPreference == null && chatPreference == null) {
            updateCognitoPreferences();
            return true;
        }
        if (matchPreference == null) {
            updateCognitoPreferences(mMatchAutoButton);
            return true;
        }
        if (chatPreference == null) {
            updateCognitoPreferences(mChatNotifyButton);
            return true;
        }
        return false;
    }

    /**
     * Shared by each option cell and its radio button. A tap resolves to the button, unchecks it,
     * then writes and syncs its value; the checked state comes back only from
     * setRadioButtonsFromCognito after the sync succeeds.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton button;
            if (v instanceof LinearLayout) {
                // A tapped cell's first child is its radio button; a tap on the button itself
                // gives the button directly.
                button = (RadioButton) ((LinearLayout) v).getChildAt(0);
            } else {
                button = (RadioButton) v;
            }
            button.setChecked(false);
            updateCognitoPreferences(button);
        }
    };

    /**
     * Wires all five option cells, three for match and two for chat, to the shared listener.
     */
    private void setDropdownClickListeners(LinearLayout notificationsDropdownMenu) {
        LinearLayout matchAuto = (LinearLayout) byId(notificationsDropdownMenu, R.id.match_item_auto_cell);
        setLayoutAndButtonClickListener(matchAuto);
        LinearLayout matchNotify = (LinearLayout) byId(notificationsDropdownMenu, R.id.match_item_notify_cell);
        setLayoutAndButtonClickListener(matchNotify);
        LinearLayout matchNever = (LinearLayout) byId(notificationsDropdownMenu, R.id.match_item_never_cell);
        setLayoutAndButtonClickListener(matchNever);
        LinearLayout chatNotify = (LinearLayout) byId(notificationsDropdownMenu, R.id.chat_item_notify_cell);
        setLayoutAndButtonClickListener(chatNotify);
        LinearLayout chatNever = (LinearLayout) byId(notificationsDropdownMenu, R.id.chat_item_never_cell);
        setLayoutAndButtonClickListener(chatNever);
    }

    private void setLayoutAndButtonClickListener(LinearLayout layout) {
        layout.setOnClickListener(mClickListener);
        ((RadioButton) layout.getChildAt(0)).setOnClickListener(mClickListener);
    }

    /**
     * Writes one group's choice and then syncs; the sync result redraws the buttons.
     */
    private void updateCognitoPreferences(RadioButton button) {
        putPreferenceInDataset(button);
        syncWithCognito();
    }

    /**
     * Writes both defaults, automatic for match and notify for chat, before a single sync.
     */
    private void updateCognitoPreferences() {
        putPreferenceInDataset(mMatchAutoButton);
        putPreferenceInDataset(mChatNotifyButton);
        syncWithCognito();
    }

    /**
     * The button id picks both the value and the dataset key. An id from neither group writes
     * nothing.
     */
    private void putPreferenceInDataset(RadioButton button) {
        int id = button.getId();
        String preference = getCognitoValueForButton(id);
        if (isMatchButtonClick(id)) {
            mDataset.put("notifications.batch.match.conclude", preference);
        } else if (isChatButtonClick(id)) {

            CognitoTrackManager tracker = LanravoApplicationDelegate.getCognitoTrackManager();
            // Only chat writes are tracked: "NONE" as off and "INDIVIDUAL" as on.
            if ("NONE".equals(preference)) {
                tracker.trackEvent(PLAYER_CHAT_NOTIFICATIONS_OFF);
            } else if("INDIVIDUAL".equals(preference)) {
                tracker.trackEvent(PLAYER_CHAT_NOTIFICATIONS_ON);
            }

            mDataset.put("notifications.batch.chat.message", preference);
        }
    }

    private boolean isMatchButtonClick(int id) {
        return id == R.id.match_item_auto_radio_button
                || id == R.id.match_item_notify_radio_button
                || id == R.id.match_item_never_radio_button;
    }

    private boolean isChatButtonClick(int id) {
        return id == R.id.chat_item_notify_radio_button
                || id == R.id.chat_item_never_radio_button;
    }

    /**
     * Match ids map to "AUTOMATIC", "INDIVIDUAL" or "NONE", chat ids to "INDIVIDUAL" or "NONE",
     * and any other id to null.
     */
    private String getCognitoValueForButton(int id) {
        /*
        Cognito preferences can be either "AUTOMATIC", "NONE", or "INDIVIDUAL"
        */
        if (id == R.id.match_item_auto_radio_button) {
            return "AUTOMATIC";
        } else if (id == R.id.match_item_notify_radio_button) {
            return "INDIVIDUAL";
        } else if (id == R.id.match_item_never_radio_button) {
            return "NONE";
        } else if (id == R.id.chat_item_notify_radio_button) {
            return "INDIVIDUAL";
        } else if (id == R.id.chat_item_never_radio_button) {
            return "NONE";
        }
        return null;
    }

    /**
     * Both section headers get the themed translucent background, and headers and option labels
     * get the primary text style.
     */
    private void themeDropDownMenu(LinearLayout notificationsDropdownMenu) {
        FontTextView matchNotifications = notificationsDropdownMenu.findViewById(R.id.notifications_match_header);
        FontTextView chatNotifications = notificationsDropdownMenu.findViewById(R.id.notifications_chat_header);
        applyViewPrimaryColor(matchNotifications);
        applyViewPrimaryColor(chatNotifications);
        themeDropDownText(matchNotifications);
        themeDropDownText(chatNotifications);
        themeDropDownText(notificationsDropdownMenu.findViewById(R.id.match_item_auto_text));
        themeDropDownText(notificationsDropdownMenu.findViewById(R.id.match_item_notify_text));
        themeDropDownText(notificationsDropdownMenu.findViewById(R.id.match_item_never_text));
        themeDropDownText(notificationsDropdownMenu.findViewById(R.id.chat_item_notify_text));
        themeDropDownText(notificationsDropdownMenu.findViewById(R.id.chat_item_never_text));
    }

    private void applyViewPrimaryColor(View view) {
        view.setBackgroundColor(
                LanravoStyleManager.applyOpacityToHexColor(
                        ThemeStyleManager.getViewPrimaryColor(),
                        ThemeStyleManager.getOpacityTertiary()
                )
        );
    }

    private void themeDropDownText(final FontTextView textView) {
        textView.setTextColor(ThemeStyleManager.getTextColorPrimary());
        // Adds a black shadow 2 px below the text with a blur radius of 2.
        textView.setShadowLayer(2, 0, 2, Color.parseColor("#000000"));
        // Line count is known only after layout, so the check is posted to run after the view has
        // been measured.
        textView.post(new Runnable() {
            @Override
            public void run() {
                // textView has rendered
                if (textView.getLineCount() > 1) {
                    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                    // Text that wraps onto more than one line gets the fixed taller height from
                    // resources.
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.notifications_item_text_small_device_height);
                    textView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Sends a user patch carrying only the new username for the stored user id, and the dialog's
     * progress is stopped when the request returns. On success the stored user, the saved account
     * name and the menu are all updated. On failure an "already exists" alert is shown and the
     * dialog stays open.
     */
    private UsernameInfoUpdateListener updateListener = new UsernameInfoUpdateListener() {
        @Override
        public void updateUsername(final String username) {
            final FragmentActivity activity = getActivity();

            UserApi.UserPatch user = new UserApi.UserPatch();
            // The old name is read before the request, because the success path replaces the
            // stored user and the account controller needs the old name to rename the account.
            final String oldName = LanravoUserPreferences.instance(activity).getUser().getUsername();
            user.username = username;
            String userId = LanravoUserPreferences.instance(activity).getUser().getId();
            LanravoApplicationDelegate.getApiClient().user().updateUser(userId, user, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    LanravoModule.disconnectChat();
                    HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
                    // Stores the user returned by the server, so later reads of the stored user
                    // see the new name.
                    LanravoUserPreferences.instance(activity).updateUser(user);
                    mUpdateUsernameDialog.killProgress();
                    mUpdateUsernameDialog.dismiss();
                    // Renames the account held by the account controller, so switching accounts
                    // later finds it under the new name.
                    authController.updateUserName(oldName, username);
                    GeneralAlertDialog.newInstance(R.string.skz_username_update_successful, false, true).show(activity.getSupportFragmentManager());
                    // Cleared before updateAdapterList so the rebuilt menu leaves out the username
                    // item.
                    canUpdateUsername = false; //set to false at the end of the user update process
                    updateAdapterList();
                    onUsernameUpdated();
                }

                @Override
                public void failure(RetrofitError error) {
                    mUpdateUsernameDialog.killProgress();
                    GeneralAlertDialog gAlert = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
                    // The alert's button flags are set through static setters before it is shown,
                    // with OK only.
                    GeneralAlertDialog.setShowCancelButton(false);
                    GeneralAlertDialog.setShowOkButton(true);
                    gAlert.show(activity.getSupportFragmentManager());
                }
            });
        }
    };

    /**
     * Detaching and reattaching recreates the view, so onCreateView runs again and rereads the
     * user flags; a null fragment manager skips it.
     */
    private void onUsernameUpdated() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction().detach(accountFragment).attach(accountFragment).commit();
        }


    }

    @Override
    public void onEmailVerified() {
        // Reruns the withdrawal check, which now opens the withdrawal screen if the stored user
        // reads as verified.
        withdrawalFunds();
    }

    public void onAccountSaved() {
        // Pops the top back-stack entry of the activity's fragment manager.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void updateCognitoPreferences(boolean value) {}
}
