/*
 * Builds the side menu drawer: onCreateView inflates the layout, reads preferences to decide which
 * rows appear, wires row clicks, starts a network fetch that later refreshes badges, and applies
 * theme styling. Most row clicks go through mListener to the host activity via
 * NavigationDrawerCallbacks, along with the current badgeCounts map. The chat and profile rows
 * instead close the drawer and emit an event to the React Native side, and the legal row opens a
 * confirmation dialog. mRootView, the flags and the badge fields are set in onCreateView, so the
 * public update methods must only be called after the view exists.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MenuDrawerFragment extends Fragment {

    public static final String BADGE_COUNTS = "BADGE_COUNTS";
    /**
     * A badge shows the exact count from 1 to MAX_BADGE_COUNT and this string above it; for
     * example, 12 unread messages display as "9+".
     */
    public static final String BADGE_OVERFLOW_STRING = "9+";
    /**
     * TROPHIES, CHAT and HELP are the keys of badgeCounts, which the host receives on each row
     * click.
     */
    public static final String TROPHIES = "TROPHIES";
    public static final String CHAT = "CHAT";
    public static final String HELP = "HELP";
    public static final int MAX_BADGE_COUNT = 9;

    /**
     * Corner radius in density-independent units; themeSingleIcon scales it to pixels.
     */
    private static final float CORNER_RADIUS = 5.0f;
    /**
     * When true, the friends row and its divider are hidden, and the row never gets a click
     * listener.
     */
    private boolean isVCOnly;
    /**
     * Recreated empty on every onCreateView and filled only when the badge updates run, so a click
     * before the network refresh finishes can hand the host a map without some or all keys. The
     * map itself is passed to the host, not a snapshot.
     */
    private HashMap<String, Integer> badgeCounts;
    /**
     * True only when the settings contain "playerChat.enabled" with the exact, case-sensitive
     * value "TRUE"; a missing key or "true" leaves chat off.
     */
    private boolean isChatEnabled;
    private View mRootView;
    private TextView badgeAchievementsCell;
    private TextView badgeHelpCell;
    private TextView badgeChatCell;

    public MenuDrawerFragment() {
    }

    /**
     * Set in onAttach and cleared in onDetach; mListener checks it for null before forwarding a
     * click.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Closes the end-side drawer, asks the React Native side to open the chat lobby through the
     * shared "DisplayOTAFromSideMenu" event, then pops the fragment back stack. It calls
     * getActivity without a null check, so it assumes the fragment is attached.
     */
    protected View.OnClickListener mChatListener = view -> {
        Activity menuActivity = getActivity();
        DrawerLayout drawerLayout = menuActivity.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.END);
        WritableMap otaEventParam = new WritableNativeMap();
        otaEventParam.putString("otaEvent", "LaunchChatLobby");
        HomeActivity.emitRCTDeviceEvent("DisplayOTAFromSideMenu", otaEventParam);
        getFragmentManager().popBackStack();
    };

    /**
     * Records the analytics event first, then follows the same close, emit and pop sequence as the
     * chat listener, with "ShowPlayerProfile" as the requested screen.
     */
    protected View.OnClickListener mProfilePageListener = view -> {
        ContraUtils.log(MenuDrawerFragment.this.getClass().getSimpleName(), "d",
                String.format("trackEventForUser: %s",
                        "MENU_PROFILE"));
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(
                "MENU_PROFILE");
        Activity menuActivity = getActivity();
        DrawerLayout drawerLayout = menuActivity.findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.END);

        WritableMap otaEventParam = new WritableNativeMap();
        otaEventParam.putString("otaEvent", "ShowPlayerProfile");
        HomeActivity.emitRCTDeviceEvent("DisplayOTAFromSideMenu", otaEventParam);
        getFragmentManager().popBackStack();
    };

    protected View.OnClickListener mLegalListener = view -> {
        ContraUtils.log(MenuDrawerFragment.this.getClass().getSimpleName(), "d",
                String.format("trackEventForUser: %s",
                        "MENU_LEGAL"));
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(
                "MENU_LEGAL");


        // The positive button opens the legal URL with ACTION_VIEW; if no installed app can handle
        // it, the ActivityNotFoundException is turned into a long toast instead of a crash. The
        // negative button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.legal_dialog_message).setTitle(R.string.legal_dialog_title)
               .setPositiveButton(R.string.legal_dialog_confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       try {
                           String url = getResources().getString(R.string.legal_dialog_url);
                           Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                           startActivity(browserIntent);
                       } catch (ActivityNotFoundException e) {
                           Toast.makeText(getContext(), getResources().getString(R.string.legal_dialog_error), Toast.LENGTH_LONG).show();
                           e.printStackTrace();
                       }
                   }
               })
               .setNegativeButton(R.string.legal_dialog_cancel, null);
        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    };

    /**
     * The setup order matters: assignGlobalFields must run first because the later steps read
     * isVCOnly, isChatEnabled and the badge cell fields. The badge refresh only starts an
     * asynchronous request, so the view is returned before any counts appear.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ColorDrawable viewColor = new ColorDrawable();
        // An opacity of 1.0 makes the themed primary color fully opaque.
        viewColor.setColor(LanravoStyleManager
                .applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(),
                        1.0));
        mRootView.setBackground(viewColor);

        assignGlobalFields();
        setupStateBasedViews();
        setViewClickListeners();
        updateBadgeCountIfUserExists();
        themeCells();

        return mRootView;
    }

    private void assignGlobalFields() {
        badgeCounts = new HashMap<>();
        isVCOnly = LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
        Map<String, String> settings = LanravoPreferences.instance(getContext()).getSettings();
        // containsKey guards the lookup, so an absent setting counts as disabled rather than being
        // dereferenced.
        isChatEnabled = settings.containsKey("playerChat.enabled") && settings.get("playerChat.enabled")
                                                                              .equals("TRUE");
        badgeAchievementsCell = (TextView) ViewUtils.byId(mRootView, R.id.achievements_badge_text);
        badgeChatCell = (TextView) ViewUtils.byId(mRootView, R.id.chat_badge_text);
        badgeHelpCell = (TextView) ViewUtils.byId(mRootView, R.id.help_badge_text);
    }

    /**
     * Badges start INVISIBLE, which keeps their layout space, while disabled rows use GONE, which
     * removes them and their dividers from the layout.
     */
    private void setupStateBasedViews() {
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

        badgeAchievementsCell.setVisibility(TextView.INVISIBLE);
        badgeChatCell.setVisibility(TextView.INVISIBLE);
        badgeHelpCell.setVisibility(TextView.INVISIBLE);

        // Remove friends and division if vc only
        if (isVCOnly) {
            mRootView.findViewById(R.id.menu_friends).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_friends).setVisibility(View.GONE);
        }

        if (!isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_chat).setVisibility(View.GONE);
        }

        // Remove exit button
        if (!prefs.isExitAllowed()) {
            mRootView.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
        }

        // Hide and Show against flag
        if (!prefs.replayBetaEnabled()) {
            mRootView.findViewById(R.id.menu_replay_beta).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_replay_beta).setVisibility(View.GONE);
        }
    }

    /**
     * Friends and chat get a listener only when their rows are shown. Replay beta always gets one,
     * even when hidden, because updateDrawerView can make it visible later without rewiring.
     */
    private void setViewClickListeners() {
        if (!isVCOnly) {
            mRootView.findViewById(R.id.menu_friends)
                     .setOnClickListener(mListener);
        }
        if (isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat)
                     .setOnClickListener(mChatListener);
        }
        mRootView.findViewById(R.id.menu_legal)
                 .setOnClickListener(mLegalListener);
        mRootView.findViewById(R.id.menu_profile)
                 .setOnClickListener(mProfilePageListener);
        mRootView.findViewById(R.id.menu_achievements)
                 .setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_account)
                 .setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_replay_beta)
                 .setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_help)
                 .setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_exit)
                 .setOnClickListener(mListener);
    }

    /**
     * Fetches the user, stores it, then fetches the profile purely as a trigger for the badge
     * refresh. Either failure is ignored, leaving the badges as they were, and an answer that
     * arrives after the fragment left its activity is dropped.
     */
    private void updateBadgeCountIfUserExists() {
        LanravoApplicationDelegate.getApiClient()
                                 .user()
                                 .getUser(new Callback<User>() {
                                     @Override
                                     public void success(User user,
                                             Response response) {
                                         // getActivity returns null once the fragment is detached,
                                         // so a late response is dropped before the preferences
                                         // lookup.
                                         if (!isAdded()) {
                                             return;
                                         }
                                         LanravoUserPreferences prefs = LanravoUserPreferences
                                                 .instance(getActivity());
                                         prefs.updateUser(user);

                                         // Load user's profile
                                         LanravoApplicationDelegate.getApiClient()
                                                                  .user()
                                                                  .getUserProfile(
                                                                          user.getId(),
                                                                          new Callback<UserProfile>() {
                                                                              @Override
                                                                              public void success(
                                                                                      UserProfile profile,
                                                                                      Response response) {
                                                                                  if (isAdded()) {
                                                                                      // The badge refresh reads its counts from
                                                                                      // LanravoUserPreferences; the profile object itself
                                                                                      // is not used.
                                                                                      updateBadgeCount();
                                                                                  }
                                                                              }

                                                                              @Override
                                                                              public void failure(
                                                                                      RetrofitError error) {
                                                                              }
                                                                          });
                                     }

                                     @Override
                                     public void failure(RetrofitError error) {
                                     }
                                 });
    }

    /**
     * Re-reads the replay beta flag and sets both visibility states explicitly, so it can be
     * called whenever the flag may have changed.
     */
    public void updateDrawerView() {
        // Hide and Show against flag
        if (LanravoPreferences.instance(getActivity()).replayBetaEnabled()) {
            mRootView.findViewById(R.id.menu_replay_beta).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.nav_div_replay_beta).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.menu_replay_beta).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_replay_beta).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the chat badge first, so a count of zero or less, or disabled chat, leaves it hidden.
     * When chat is disabled, CHAT is never put into badgeCounts.
     */
    public void updateChatBadgeCount() {
        TextView badgeChatCell = mRootView.findViewById(R.id.chat_badge_text);
        int chatBadgeNumber;

        badgeChatCell.setVisibility(TextView.INVISIBLE);

        if (isChatEnabled) {
            chatBadgeNumber = LanravoUserPreferences.instance(getContext()).getUnreadChatMessageCount();
            // Only update chat counts if chat enabled
            badgeCounts.put(CHAT, chatBadgeNumber);
            if (chatBadgeNumber > 0) {
                showBadgeCount(badgeChatCell, String.valueOf(chatBadgeNumber));
            }
        }
    }

    /**
     * Resets both badges, reads the unclaimed trophy and unread support counts from user
     * preferences, records them in badgeCounts, shows only positive counts, then refreshes chat.
     * For example, 3 trophies and 0 support messages show "3" on achievements, keep help hidden,
     * and store TROPHIES=3 and HELP=0.
     */
    public void updateBadgeCount() {
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity());
        prefs.getUser();
        int badgeAchievementsNumber, badgeHelpNumber;

        TextView viewAchievements = mRootView.findViewById(R.id.achievements_badge_text);
        TextView viewHelp = mRootView.findViewById(R.id.help_badge_text);

        // Reset the achievements and help badges
        viewAchievements.setVisibility(TextView.INVISIBLE);
        viewHelp.setVisibility(TextView.INVISIBLE);

        badgeAchievementsNumber = LanravoUserPreferences.instance(getContext()).getUnclaimedTrophies();
        badgeHelpNumber = LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages();

        badgeCounts.put(TROPHIES, badgeAchievementsNumber);
        badgeCounts.put(HELP, badgeHelpNumber);

        if (badgeAchievementsNumber > 0) {
            showBadgeCount(viewAchievements, String.valueOf(badgeAchievementsNumber));
        }

        if (badgeHelpNumber > 0) {
            showBadgeCount(viewHelp, String.valueOf(badgeHelpNumber));
        }

        updateChatBadgeCount();
    }

    /**
     * The count arrives as a decimal string and is parsed back to compare with MAX_BADGE_COUNT, so
     * callers must pass a value made with String.valueOf of an int. For example, "10" becomes "9+"
     * and "9" is shown as is.
     */
    private void showBadgeCount(TextView badgeTextView, String number) {
        String badgeNumber = Integer.parseInt(number) > MAX_BADGE_COUNT ? BADGE_OVERFLOW_STRING : number;

        badgeTextView.setVisibility(TextView.VISIBLE);
        badgeTextView.setText(badgeNumber);
    }



    /**
     * Only styles views; visibility set earlier is unchanged, so hidden rows are themed too.
     */
    private void themeCells() {
        themeIcons();
        themeText();
        themeSubtext();
    }

    private void themeIcons() {
        themeSingleIcon(R.id.menu_profile_icon);
        themeSingleIcon(R.id.menu_achievements_icon);
        themeSingleIcon(R.id.menu_legal_icon);
        themeSingleIcon(R.id.menu_chat_icon);
        themeSingleIcon(R.id.menu_friends_icon);
        themeSingleIcon(R.id.menu_account_icon);
        themeSingleIcon(R.id.menu_replay_beta_icon);
        themeSingleIcon(R.id.menu_help_icon);
    }

    /**
     * The radius is scaled by xdpi/160 to convert dp to pixels; for example, at 320 xdpi the
     * radius is 320/160 × 5 = 10 px. The icon is tinted with the button text color and given the
     * gradient as its background.
     */
    private void themeSingleIcon(int iconID) {
        GradientDrawable iconGradientDrawable = ThemeStyleManager.getBtnGradientTwo();
        iconGradientDrawable.setCornerRadius(getContext().getResources().getDisplayMetrics().xdpi/160 * CORNER_RADIUS);
        int iconColor = ThemeStyleManager.getBtnTextColorTwo();
        ImageView icon = mRootView.findViewById(iconID);
        icon.setColorFilter(iconColor);
        icon.setBackground(iconGradientDrawable);
    }

    private void themeText() {
        themeSingleTextView(R.id.nav_drawer_profile_text);
        themeSingleTextView(R.id.nav_drawer_achievements_text);
        themeSingleTextView(R.id.nav_drawer_legal_text);
        themeSingleTextView(R.id.nav_drawer_chat_text);
        themeSingleTextView(R.id.nav_drawer_friends_text);
        themeSingleTextView(R.id.nav_drawer_account_text);
        themeSingleTextView(R.id.nav_drawer_help_text);
        themeSingleTextView(R.id.nav_drawer_replay_beta_text);
    }

    /**
     * TextView.setTextSize with a single argument treats the value as scaled pixels (sp).
     */
    private void themeSingleTextView(int textViewID) {
        Typeface fontSecondary = ThemeStyleManager.getFontSecondary(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH4();
        int fontColor = ThemeStyleManager.getTextColorPrimary();
        TextView textView = (TextView) ViewUtils.byId(mRootView, textViewID);
        textView.setTypeface(fontSecondary);
        textView.setTextSize(fontSize);
        textView.setTextColor(fontColor);
    }

    private void themeSubtext() {
        themeSingleSubTextView(R.id.nav_drawer_profile_subtext);
        themeSingleSubTextView(R.id.nav_drawer_achievements_subtext);
        themeSingleSubTextView(R.id.nav_drawer_legal_subtext);
        themeSingleSubTextView(R.id.nav_drawer_chat_subtext);
        themeSingleSubTextView(R.id.nav_drawer_friends_subtext);
        themeSingleSubTextView(R.id.nav_drawer_account_subtext);
        themeSingleSubTextView(R.id.nav_drawer_help_subtext);
    }

    /**
     * Same as themeSingleTextView, but with the italic primary font and the smaller H5 size for
     * the second line of each row.
     */
    private void themeSingleSubTextView(int textViewID) {
        Typeface fontPrimaryItalic = ThemeStyleManager.getFontPrimaryItalic(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH5();
        int fontColor = ThemeStyleManager.getTextColorPrimary();
        TextView textView = (TextView) ViewUtils.byId(mRootView, textViewID);
        textView.setTypeface(fontPrimaryItalic);
        textView.setTextSize(fontSize);
        textView.setTextColor(fontColor);
    }

    /**
     * Adds the drawer shadow on the end edge, matching the Gravity.END side that the listeners
     * close.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        getActivity().findViewById(fragmentId);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
    }

    /**
     * Casts the host to NavigationDrawerCallbacks and fails on attach with a clear message if the
     * host doesn't implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops clicks from reaching an activity the fragment has left.
        mCallbacks = null;
    }

    /**
     * First tells the React Native side to pop its main navigator to the root, then gives the
     * clicked view's id and the live badgeCounts map to the host, if one is attached.
     */
    protected View.OnClickListener mListener = view -> {
        HomeActivity.emitRCTDeviceEvent("PopMainNavigatorToRoot");
        if (null != mCallbacks) {
            mCallbacks.onNavItemSelected(view.getId(), badgeCounts);
        }
    };

    /**
     * Implemented by the host activity to handle navigation for the rows wired to mListener.
     */
    public interface NavigationDrawerCallbacks {
        void onNavItemSelected(int itemId, HashMap<String, Integer> badgeCounts);
    }
}
