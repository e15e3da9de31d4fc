/*
 * Has no fragment behaviour of its own: its static methods send device events through
 * HomeActivity.emitRCTDeviceEvent for the JS home screen to act on. Store and match-select
 * navigation emit, in order, a pop of the navigator to root, then the tab switch, and for the
 * store, the page.
 */
package com.lanravo.fragment;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.util.LanravoConstants;

/**
 * Navigation of the JS home screen (rendered in HomeActivity's React root view): its tabs and
 * the store's pages, sent to JS as events.
 */
public final class ReactHomeFragment {

    /** The home screen's tabs; the name is what JS gets with "switchToTab". */
    public enum Tab { HOME, PLAY, LEAGUES, STORE }

    public static void switchToTab(Tab tab) {
        switchToTab(tab, false);
    }

    /**
     * @param popToRoot also resets the main navigator first, for callers that have not done so
     */
    public static void switchToTab(Tab tab, boolean popToRoot) {
        if (popToRoot) {
            HomeActivity.emitRCTDeviceEvent(LanravoConstants.POP_OTA_TO_ROOT);
        }
        // Sends the enum constant's name, for example "STORE", not its ordinal.
        HomeActivity.emitRCTDeviceEvent(LanravoConstants.SWITCH_TO_TAB, tab.name());
    }

    /**
     * Opens the store on a page (numbered from 1, LanravoConstants.STORE_HOME_PAGE).
     */
    public static void gotoStore(int page) {
        switchToTab(Tab.STORE, true);
        WritableMap params = new WritableNativeMap();
        params.putInt("page", page);
        HomeActivity.emitRCTDeviceEvent("SwitchStorePage", params);
    }

    /**
     * Match selection is the PLAY tab.
     */
    public static void goToMatchSelect() {
        switchToTab(Tab.PLAY, true);
    }
}
