/*
 * Routes incoming deep-link intents to screens and events of the home screen's React Native layer,
 * and sends friend-tournament invites to another game. processDeepLinkIntent(Intent) reads the
 * intent's data string. If setHomeScreenMounted has not marked the home screen ready, it parks the
 * intent in pendingDeepLinkIntent, and the no-argument overload or processPendingDeepLinkIntent
 * replays it later. A ready link is matched against the tournament-template, promo-code and
 * chat-room patterns in that order. Anything else is cut to the text after its last '=' and mapped
 * by mapWebLink to a screen, a preference change or an event. pendingDeepLinkHost is a separate
 * queued value that processPendingDeepLinkHost feeds straight to mapWebLink, and
 * handleWrongGameDeepLink builds an invite intent for another game's scheme, falling back to a web
 * URL.
 */
package com.lanravo.util.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One shared instance holds the parked link and the readiness flag, so every caller works on the
 * same queue.
 */
@Singleton
public class DeepLinkUtil {
    //Link params for deep link navigation
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";
    /**
     * Each of these values is compared with the text after the last '=' of a link, so a link
     * ending in link=showStore opens the Store screen.
     */
    private static final String SKZ_DEEP_LINK_TROPHIES = "showTrophies";
    private static final String SKZ_DEEP_LINK_STORE = "showStore";
    private static final String SKZ_DEEP_LINK_INVITE = "showInviteFriend";
    private static final String SKZ_DEEP_LINK_MATCH_SELECT = "matchSelect";
    private static final String SKZ_DEEP_LINK_LEADERBOARDS = "showLeaderboards";
    private static final String SKZ_DEEP_LINK_CHAT = "showChat";
    private static final String SKZ_DEEP_LINK_CHAT_FRIENDS = "showChatFriends";

    private static final String SKZ_DEEP_LINK_FRIEND_TOURNAMENT = "showFriendTournament";
    //Patterns for promo codes, chat invites and tournament templates
    private static final Pattern PROMO_CODE_PATTERN = Pattern.compile("\\?link=.*\\?code=");
    /**
     * These patterns are searched with find(), so they may match anywhere in the data string, and
     * each needs a second '?' after link= before its own key.
     */
    private static final Pattern CHAT_ROOM_PATTERN = Pattern.compile("\\?link=.*\\?roomName=");
    /**
     * Only a numeric templateId directly followed by &text= matches, which lets
     * highlightTournamentWithDeepLink parse the id as an int. For example
     * ?link=t?templateId=42&text=Hi matches and ?templateId=abc does not.
     */
    private static final Pattern TOURNAMENT_TEMPLATE_PATTERN = Pattern.compile("\\?link=.+?\\?templateId=\\d+\\&text=.*");
    //Deep link intent data
    private static final String TYPE = "type";
    /**
     * These keys and type words are shared by the extras of getDirectIntent, the query of
     * getWebIntent and the extras mapWebLink reads back from a friend-tournament intent.
     */
    public static final String INVITE = "invite";
    public static final String JOIN = "join";
    public static final String INVITED_USER_ID = "user_id";
    public static final String MATCH_ID = "tournament_id";
    private static final String MATCH_CODE = "matchCode";

    /**
     * Written only through setHomeScreenMounted; while it is false, incoming links are parked
     * instead of acted on.
     */
    private boolean isHomeScreenReady = false;

    /**
     * Public and written outside this class; processPendingDeepLinkHost maps it through mapWebLink
     * and then clears it.
     */
    public String pendingDeepLinkHost;
    /**
     * Holds a link that arrived before the home screen was mounted. It is cleared on the ready
     * path, by launchIntent and by the default branch of mapWebLink.
     */
    public Intent pendingDeepLinkIntent;
    private Intent deepLinkIntent;
    private static final String HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK = "HighlightTournamentFromDeepLink";

    @Inject @NonNull Context mContext;
    @Inject @NonNull PreferencesManager.UserManager mUserPreferences;
    @Inject @NonNull PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject @Nullable Provider<HomeActivity> mHomeActivity;

    /**
     * Type codes carried in the type extra; getTypeAsString turns 0 into invite and 1 into join.
     */
    public static final int WRONG_GAME_DEEP_LINK_FT_INVITE = 0;
    public static final int WRONG_GAME_DEEP_LINK_FT_JOIN = 1;

    @Inject
    DeepLinkUtil() {

    }

    public void processDeepLinkIntent(Intent intent) {
        deepLinkIntent = intent;
        // The data string is expected to be non-null, since every branch below slices or matches
        // it.
        String dataString = deepLinkIntent.getDataString();
        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link intent data: " + dataString);

        // The skip-FTUE link is applied before the readiness check, so the preference is set even
        // when the rest of the link has to wait. On the ready path the same string may reach
        // mapWebLink again and set the same flag.
        if (SKZ_DEEP_LINK_SKIP_FTUE.equals(parseParam(dataString))) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link skip ftue check");
            mapWebLink(parseParam(dataString), intent);
        }

        if (!isHomeScreenReady) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link home screen isn't ready");
            // This stored intent is what the no-argument processDeepLinkIntent replays once the
            // home screen is mounted.
            pendingDeepLinkIntent = intent;
        } else {
            pendingDeepLinkIntent = null;
            // Open modals and the side menu are closed before any routing event is emitted.
            HomeActivity.emitRCTDeviceEvent("closeOpenModals");
            HomeActivity homeActivity = mHomeActivity.get();
            if (homeActivity != null) {
                homeActivity.toggleSideMenuDrawer("close");
            }

            // The order of these checks decides which handler wins when a link fits more than one
            // pattern, with the template check first.
            if (TOURNAMENT_TEMPLATE_PATTERN.matcher(dataString).find()) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link tournament template pattern");
                highlightTournamentWithDeepLink(dataString);
            } else if (PROMO_CODE_PATTERN.matcher(dataString).find()) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link promo code pattern");
                // The text between ?link= and /?code= names the event and the code is its payload,
                // so ...?link=welcome/?code=SAVE10 emits welcome with SAVE10.
                HomeActivity.emitRCTDeviceEvent(parsePromoCodeData(dataString)[0], parsePromoCodeData(dataString)[1]);
            } else if (CHAT_ROOM_PATTERN.matcher(dataString).find()) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link chat room pattern");
                showChatMenuWithRoom(dataString);
            } else {
                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link other pattern");
                // Any other link is cut to its text after the last '=', so ...?link=showStore maps
                // to the Store screen.
                mapWebLink(parseParam(dataString), intent);
            }
        }
    }

    private void showChatMenuWithRoom(String dataString) {
        // The room name is everything after the last '=', so ...?link=chat?roomName=lobby opens
        // the chat menu on lobby, and a '=' inside the name cuts it short.
        String roomName = dataString.substring(dataString.lastIndexOf("=") + 1);
        WritableMap chatRoomParam = new WritableNativeMap();
        chatRoomParam.putString("chatRoomName", roomName);
        HomeActivity.emitRCTDeviceEvent("ShowChatMenu", chatRoomParam);
    }

    private String[] parsePromoCodeData(String dataString) {
        String promoCodeKey = "";
        String promoCodeValue;
        // The lazy group stops at the first /?code= after each ?link=, and the loop keeps the last
        // match; with no match the key stays empty.
        Pattern pattern = Pattern.compile(Pattern.quote("?link=") + "(.*?)" +
                Pattern.quote("/?code="));
        Matcher matcher = pattern.matcher(dataString);
        while (matcher.find()) {
            promoCodeKey = matcher.group(1);
        }
        // The code is taken after the last '=' in the whole string, independent of the regex
        // above.
        promoCodeValue = dataString.substring(dataString.lastIndexOf("=") + 1);

        String[] promoCodeData = {promoCodeKey, promoCodeValue};
        return promoCodeData;
    }

    private void highlightTournamentWithDeepLink(String dataString) {
        // Fragments on the home activity are cleared before the highlight event is sent.
        HomeActivity homeActivity = mHomeActivity.get();
        if (homeActivity != null){
            homeActivity.clearFragments();
        }

        String templateIdKey = "";
        String text;
        // Captures the digits between ?templateId= and &text=; if the string holds several
        // matches, the last one wins.
        Pattern pattern = Pattern.compile(Pattern.quote("?templateId=") + "(.*?)" +
                Pattern.quote("&text="));
        Matcher matcher = pattern.matcher(dataString);
        while (matcher.find()) {
            templateIdKey = matcher.group(1);
        }
        // Text is everything after the last '=', so a literal '=' in it cuts it short; an encoded
        // %3D survives and is decoded below. "...templateId=42&text=Hi%20there" gives id 42 and
        // text "Hi there"; text that does not decode, such as a bare "%", is kept as it came.
        text = dataString.substring(dataString.lastIndexOf("=") + 1);

        try {
            text = URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        WritableMap highlightTournamentParams = new WritableNativeMap();
        // TOURNAMENT_TEMPLATE_PATTERN let only a numeric id through to here.
        highlightTournamentParams.putInt("id", Integer.parseInt(templateIdKey));
        highlightTournamentParams.putString("text", text);
        HomeActivity.emitRCTDeviceEvent(HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK, highlightTournamentParams);
    }

    /**
     * Replays the stored intent only once the home screen is mounted. pendingDeepLinkIntent is
     * cleared as soon as the link runs, so it runs once.
     */
    public void processDeepLinkIntent() {
        if (isHomeScreenReady && pendingDeepLinkIntent != null) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Process pending deep link, home screen is ready and we have an intent");
            processDeepLinkIntent(pendingDeepLinkIntent);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "Process pending deep link, home screen not ready: " + String.valueOf(isHomeScreenReady));
            ContraUtils.log(getClass().getSimpleName(), "d", "Process pending deep link, pending intent is null: " + String.valueOf(pendingDeepLinkIntent == null));
        }
    }

    /**
     * With no '=' in the string the whole string comes back, because lastIndexOf gives -1 and
     * substring then starts at 0.
     */
    private static String parseParam(String dataString) {
        return dataString.substring(dataString.lastIndexOf("=") + 1);
    }

    /**
     * The pending-host path passes a null intent, so the friend-tournament case checks for it
     * before reading extras.
     */
    private void mapWebLink(String param, @Nullable Intent intent) {
        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link map web link with param: " + param);
        switch (param) {
            case SKZ_DEEP_LINK_SKIP_FTUE:
                mUserPreferences.setSeenFTUE(true);
                break;
            case SKZ_DEEP_LINK_TROPHIES:
                launchIntent("Trophies");
                break;
            case SKZ_DEEP_LINK_STORE:
                launchIntent("Store");
                break;
            case SKZ_DEEP_LINK_INVITE:
                launchIntent("Friends");
                break;
            case SKZ_DEEP_LINK_MATCH_SELECT:
                launchIntent("Play");
                break;
            case SKZ_DEEP_LINK_LEADERBOARDS:
                launchIntent("Leagues");
                break;
            case SKZ_DEEP_LINK_FRIEND_TOURNAMENT:
                if (intent == null) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Deep link friend tournament intent is null");
                    break;
                }
                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link friend tournament");
                // A missing type extra yields -1, which getTypeAsString maps to an empty string,
                // so the screen name becomes just FT; valid types give FTinvite or FTjoin.
                int type = intent.getIntExtra(TYPE, -1);
                // Absent extras become empty strings, so all three keys are always present in the
                // params map.
                String userId = intent.hasExtra(INVITED_USER_ID) ? intent.getStringExtra(INVITED_USER_ID) : "";
                String matchId = intent.hasExtra(MATCH_ID) ? intent.getStringExtra(MATCH_ID) : "";
                String matchCode = intent.hasExtra(MATCH_CODE) ? intent.getStringExtra(MATCH_CODE) : "";
                WritableMap params = new WritableNativeMap();
                params.putString("invitedUserId", userId);
                params.putString("matchId", matchId);
                params.putString("matchCode", matchCode);
                launchIntent("FT" + getTypeAsString(type), null, params);
                break;
            case SKZ_DEEP_LINK_CHAT:
                // Both chat cases send an empty map as the event payload.
                WritableMap chatMenuParam = new WritableNativeMap();
                HomeActivity.emitRCTDeviceEvent("ShowChatMenu", chatMenuParam);
                break;
            case SKZ_DEEP_LINK_CHAT_FRIENDS:
                WritableMap chatFriendsParam = new WritableNativeMap();
                HomeActivity.emitRCTDeviceEvent("ShowChatFriends", chatFriendsParam);
                break;
            // An unrecognised parameter, including an empty one, sends the user home and drops the
            // parked link.
            default:
                HomeActivity homeActivity = mHomeActivity.get();
                if (homeActivity != null) {
                    homeActivity.gotoHome();
                }
                pendingDeepLinkIntent = null;
                break;
        }
    }

    private void launchIntent(String screen) {
        launchIntent(screen, null, null);
    }

    /**
     * Navigation happens only when a live, non-finishing home activity exists. The parked and
     * current intents are cleared either way, so a link dropped here is not retried.
     */
    private void launchIntent(String screen, ReadableMap screenParams, ReadableMap navigateParams) {
        if (HomeActivity.getHomeActivity() != null && !HomeActivity.getHomeActivity().isFinishing()) {
            HomeActivity.emitRCTDeviceEvent("popToHome");
            HomeActivity.getHomeActivity().gotoDestination(screen, screenParams, navigateParams);
        }
        pendingDeepLinkIntent = null;
        deepLinkIntent = null;
    }

    /**
     * Must be set to true before any of the process methods will act on a parked intent.
     */
    public void setHomeScreenMounted(boolean isMounted) {
        isHomeScreenReady = isMounted;
    }

    /**
     * From the splash screen, a parked intent is replayed after a fixed 3000 ms delay behind a
     * progress dialog; otherwise it is replayed at once. With nothing parked, the splash path does
     * nothing.
     */
    public void processPendingDeepLinkIntent(boolean isFromSplashScreen) {
        if (isFromSplashScreen) {
            if (pendingDeepLinkIntent != null) {
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());

                // new Handler() binds to the calling thread's Looper, so this path needs a thread
                // that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        // The delayed replay still passes the readiness check, so if the home
                        // screen was unmounted during the delay, the link stays parked.
                        processDeepLinkIntent();
                    }
                }, 3000);
            }
        } else {
            processDeepLinkIntent();
        }
    }

    public boolean hasPendingDeepLinkHost() {
        return pendingDeepLinkHost != null;
    }

    /**
     * Follows the shape of processPendingDeepLinkIntent for the host value, but skips the
     * readiness check and clears the host after mapping it.
     */
    public void processPendingDeepLinkHost(boolean isAppStarting) {
        if (isAppStarting) {
            if (pendingDeepLinkHost != null) {
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        // Checked again inside the delayed run because a call without the delay
                        // may have consumed and cleared the host in the meantime.
                        if (pendingDeepLinkHost != null) {
                            mapWebLink(pendingDeepLinkHost, null);
                            pendingDeepLinkHost = null;
                        }
                    }
                }, 3000);
            }
        } else {
            if (pendingDeepLinkHost != null) {
                mapWebLink(pendingDeepLinkHost, null);
                pendingDeepLinkHost = null;
            }
        }
    }

    /**
     * Tries the target game's custom scheme first and switches to the web invite only when no
     * installed activity can handle it.
     */
    public void handleWrongGameDeepLink(String gameName, String matchId, String matchCode, int type) {
        Intent directIntent = getDirectIntent(gameName, matchId, matchCode, type);
        if (!isAppInstalled(directIntent)) {
            directIntent = getWebIntent(matchId, matchCode, type);
        }
        // Started from a non-activity context
        directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(directIntent);
    }

    @NonNull
    public Intent getDirectIntent(String gameName, String matchId, String matchCode, int type) {
        // The game name becomes part of the scheme, so foo yields lanravo.gamelinks.foo. The link
        // ends in ?link=showFriendTournament, the value this class's mapWebLink treats as a
        // friend-tournament link.
        String link = String.format(Locale.getDefault(), "lanravo.gamelinks.%s://deeplinks.example/?link=%s", gameName, SKZ_DEEP_LINK_FRIEND_TOURNAMENT);
        // The sender's own user id goes into the user_id extra, with the match id, match code and
        // numeric type beside it.
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)).putExtra(TYPE, type)
                .putExtra(INVITED_USER_ID, mUserPreferences.getUser().getId()).putExtra(MATCH_ID, matchId)
                .putExtra(MATCH_CODE, matchCode);
    }

    private boolean isAppInstalled(Intent intent) {
        // resolveActivity returns null when no installed activity handles the intent, and that
        // null is what triggers the web fallback.
        return intent.resolveActivity(mContext.getPackageManager()) != null;
    }

    @NonNull
    private Intent getWebIntent(String matchId, String matchCode, int type) {
        // The game id fills the path through %d and the type is sent as its word. Game 7 with type
        // 1 gives a path ending in invite/7 and a query of user_id, tournament_id, matchCode, then
        // type=join.
        String url = String.format(Locale.getDefault(), "http://dl.deeplinks.example/invite/%d?%s=%s&%s=%s&%s=%s&%s=%s",
                mLanravoPreferences.getGameId(), INVITED_USER_ID, mUserPreferences.getUser().getId(),
                MATCH_ID, matchId, MATCH_CODE, matchCode, TYPE, getTypeAsString(type));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @NonNull
    private String getTypeAsString(int type) {
        // Unknown codes, including the -1 default from mapWebLink, fall through to the empty
        // string.
        String typeAsString = "";
        switch (type) {
            case WRONG_GAME_DEEP_LINK_FT_INVITE:
                typeAsString = INVITE;
                break;
            case WRONG_GAME_DEEP_LINK_FT_JOIN:
                typeAsString = JOIN;
                break;
        }
        return typeAsString;
    }
}
