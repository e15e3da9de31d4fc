/*
 * Holds shared constants: int codes for results and store pages, string keys for bundles,
 * preferences, events and theme lookups, a device model prefix, swipe limits, a reload cap and one
 * full-sentence message.
 */
package com.lanravo.util;

public class LanravoConstants {

    /**
     * SUBMIT_SCORE and CANCEL_MATCH, like SHOW_REPLAY and SHOW_CUSTOM_REPLAY below, are int codes,
     * and the four values all differ, so a receiver can tell them apart by comparison alone.
     */
    public static final int SUBMIT_SCORE = 123;
    public static final int CANCEL_MATCH = 321;

    // Show ReactNative View
    public static final String SHOW_PERSONAL_INFO = "ShowPersonalInfo";
    /**
     * The string value is what gets matched, not the field name, and here the two differ, so any
     * lookup must use the value exactly as written.
     */
    public static final String POP_OTA_TO_ROOT = "PopMainNavigatorToRoot";
    public static final String MATCH_STREAM_FLING_LISTENER = "MatchStreamFlingListener";
    public static final String SHOW_PLAYER_PROFILE = "ShowPlayerProfile";
    public static final String SHOW_CHAT_MENU = "ShowChatMenu";

    /**
     * Both values end in SKZ while their field names do not, so readers of these keys must use the
     * exact strings.
     */
    public static final String UNREAD_SUPPORT_MESSAGES_COUNT = "unreadSupportMessagesCountSKZ";
    public static final String UNCLAIMED_TROPHIES_COUNT = "trophiesAwardedAmountSKZ";

    public static final String INITIAL_USER_FLAG = "initialUser"; // key for initial user bundle

    public static final String IS_NOTIFICATION = "isNotification";
    public static final String SWITCH_TO_TAB = "switchToTab";
    public static final String DISPLAY_MATCH_RESULTS = "DisplayMatchResults";
    public static final String DISPLAY_MATCH_RESULTS_FROM_DEEPLINK = "DisplayMatchResultsFromDeepLink";
    public static final String DISPLAY_OTA_FROM_SIDE_MENU = "DisplayOTAFromSideMenu";
    public static final String DISPLAY_WELCOME_BACK = "DisplayWelcomeBack";
    /**
     * Unlike most keys around it, this value is upper case with underscores and equals its field
     * name.
     */
    public static final String SHOULD_CHECK_WELCOME_BACK = "SHOULD_CHECK_WELCOME_BACK";
    public static final String IS_LAUNCH_STORE = "isLaunchStore";

    public static final String RELOAD_COUNT = "reloadCount";
    public static final String SHOW_RELOAD_DIALOG = "showReloadDialog";
    /**
     * A whole sentence rather than a key, unlike the strings around it.
     */
    public static final String RELOAD_DIALOG_MESSAGE = "Uh oh! Doesn't look like that worked. Please try again.";

    // Theme Keys
    public static final String BACKGROUND_VIEW_GRADIENT = "backgroundViewGradient";
    public static final String LAUNCH_CHAT_LOBBY = "LaunchChatLobby";

    /**
     * Minimum swipe distance of 160; the next line sets the speed threshold of 300, both plain
     * ints with no unit conversion in this class.
     */
    public static final int SWIPE_MIN_DISTANCE = 160;
    public static final int SWIPE_THRESHOLD_VELOCITY = 300; // Swipe speed
    /**
     * An int limit of 16, kept beside the swipe limits though it counts attempts rather than
     * distance or speed.
     */
    public static final int MAX_RELOAD_ATTEMPTS = 16;

    // Preference Keys
    public static final String SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED = "SKZFTUEMatchStreamTutorialViewed";
    public static final String SKZ_FTUE_PLAY_TAB_TUTORIAL_VIEWED = "SKZFTUETabTutorialViewed";
    public static final String BEGIN_FTUE_MATCH = "BEGIN_FTUE_MATCH";

    /**
     * Samsung Galaxy S8 model name prefix
     */
    public static final String SMSG_S8_DEVICE_NAME = "SM-G95";

    /**
     ***TAG/KEY CONSTANTS*****
     */
    public static final String USER_DID_LOGIN = "USER_DID_LOGIN";
    public static final String HOME_SCREEN_DID_APPEAR = "HomeScreenDidAppear";
    public static final String UPDATE_USER_SUMMARY = "UpdateUserSummary";
    public static final String ERROR = "Error";
    public static final String LANRAVO_LOCAL_NOTIFICATION = "LANRAVO_LOCAL_NOTIFICATION";
    public static final String HOME_ACTIVITY = "HOME_ACTIVITY";
    public static final String SYNC_LOCAL_NOTIFICATION = "SYNC_LOCAL_NOTIFICATION";
    public static final String FTUE_TOURNAMENT = "FTUE_TOURNAMENT";

    // LaunchedChat Bundle Keys
    public static final String ROOM_NAME = "roomName";
    public static final String CHAT_ROOM_NAME = "chatRoomName";

    // OTA Event bundle keys
    public static final String OTA_EVENT = "otaEvent";
    /**
     * These three keys share the plow_ prefix and snake case, unlike the camel-case keys above
     * them.
     */
    public static final String PLOW_MATCH = "plow_match";
    public static final String PLOW_PLAYERS = "plow_players";
    public static final String PLOW_TYPE = "plow_type";

    public static final String LAUNCH_SSO = "LAUNCH_SSO";

    public static final String HOME = "home";
    public static final String SCORE = "score";
    public static final String REDEEM_PROMO_CODE = "redeemPromoCode";
    public static final String PLAY = "PLAY";
    public static final String SHOULD_ALLOW_EXIT = "shouldAllowExit";

    /**
     * Store navigation
     */
    public static final int STORE_HOME_PAGE = 1;
    /**
     * Store page numbers start at 1, with 2 for the cash page.
     */
    public static final int STORE_CASH_PAGE = 2;

    // Replay constants
    public static final int SHOW_REPLAY = 323;
    public static final int SHOW_CUSTOM_REPLAY = 322;
}
