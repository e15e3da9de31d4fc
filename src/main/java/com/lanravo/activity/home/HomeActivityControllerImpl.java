/*
 * Backs HomeActivity with the work that needs its view tree and the shared React instance:
 * mounting the JS home, setting system bar flags and ordering push messages. Incoming pushes go
 * through a queue guarded by the activity's monitor and are shown one at a time. A showing flag
 * decides whether a new arrival is displayed now or waits. A push opened as a deep link is held as
 * the single pending message until the home screen is mounted and, for chat, the chat client is
 * connected. setActivity must be called first, since nearly every method reads the activity.
 */
package com.lanravo.activity.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.lanravo.R;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.push.PushMessage;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * HomeActivity's controller: the React home view, system UI flags and push messages (shown one at
 * a time as in-app notifications, or navigated once the home screen is mounted).
 */
public class HomeActivityControllerImpl implements HomeActivity.Controller {

    private static final String TAG = "HomeActivityController";
    /** The JS application the home view runs. */
    private static final String HOME_MODULE_NAME = "LanravoHome";

    /** The chat room open on the JS side, or null. */
    private static String sChatRoom;

    private final LanravoReactNativeController mReactController;
    /**
     * Guarded by mActivity's monitor; both arrivals and polls lock on it.
     */
    private final Queue<PushMessage> mNotificationQueue = new ArrayDeque<>();
    private HomeActivity mActivity;
    /**
     * True while a queued notification is on screen; each handlePushNotifications call sets it
     * from whether it polled one.
     */
    private boolean mShowingNotification;
    /**
     * Holds at most one message; a newer deep link replaces an older one that was not yet handled.
     */
    private PushMessage mPendingPushMessage;
    private boolean mChatConnected;

    @Inject
    public HomeActivityControllerImpl(LanravoReactNativeController reactController) {
        mReactController = reactController;
    }

    /**
     * Static, so every controller instance compares chat pushes against the same room.
     */
    public static void setChatRoom(String chatRoomName) {
        sChatRoom = chatRoomName;
    }

    @Override
    public void setActivity(HomeActivity homeActivity) {
        mActivity = homeActivity;
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mReactController.getReactInstanceManager();
    }

    @Override
    public boolean useDeveloperSupport() {
        return getReactInstanceManager().getDevSupportManager().getDevSupportEnabled();
    }

    /**
     * Starts the JS home in its own container (not the one pushed screens replace), with the launch
     * extras as its initial properties, and registers the activity as React instance listener. If
     * the React context already exists the listener would never fire, so it is told at once.
     */
    @Override
    public void setupReactRootView(@Nullable Bundle args) {
        ReactInstanceManager manager = getReactInstanceManager();
        ReactRootView rootView = new ReactRootView(mActivity);
        ViewGroup container = mActivity.findViewById(R.id.react_home_container);
        container.addView(rootView);
        rootView.startReactApplication(manager, HOME_MODULE_NAME, args);

        // Registered before the context is checked, so a context created after the check still
        // reaches the listener.
        manager.addReactInstanceEventListener(mActivity);
        ReactContext context = manager.getCurrentReactContext();
        if (context != null && context.hasActiveCatalystInstance()) {
            mActivity.onReactContextInitialized(context);
        }
    }

    /**
     * Records the device facts HomeActivity publishes, then applies the initial flags.
     */
    @Override
    public void setupSystemUiVisibility(String buildModel) {
        // A null model counts as a different device.
        HomeActivity.mIsGalaxyS8 = buildModel != null
                && buildModel.startsWith(LanravoConstants.SMSG_S8_DEVICE_NAME);
        HomeActivity.mIsLandscape = mActivity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        setInitialUiVisibility(buildModel);
    }

    /**
     * Low-profile system bars; on the Galaxy S8's tall screen the navigation bar is also hidden
     * (sticky immersive) so the home fills the display.
     */
    @Override
    public void setInitialUiVisibility(String buildModel) {
        // Example: a matching model yields LOW_PROFILE | HIDE_NAVIGATION | IMMERSIVE_STICKY; any
        // other model, or null, yields only LOW_PROFILE.
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (buildModel != null && buildModel.startsWith(LanravoConstants.SMSG_S8_DEVICE_NAME)) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Tells JS whether its over-the-air screens stay pushed; onStop sends false.
     */
    @Override
    public void updateOTAPackage(boolean isPushed) {
        mReactController.emit("UpdateOTAPackage", isPushed);
    }

    /**
     * No PayPal SDK is part of this build, so there is no context to refresh.
     */
    @Override
    public void updatePayPalContext() {
    }

    /**
     * Only logged: no PayPal SDK is part of this build to consume the result.
     */
    @Override
    public void handlePayPalActivityResult(int requestCode, int resultCode, Intent data) {
        ContraUtils.log(TAG, "d", "PayPal result " + resultCode + " for request " + requestCode);
    }

    /**
     * Only logged: a purchase counts when the server confirms it, never from this result.
     */
    @Override
    public void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data) {
        ContraUtils.log(TAG, "d", "Billing result " + resultCode + " for request " + requestCode);
    }

    /**
     * Queues a push that arrived while the activity is resumed. A chat message for the room that is
     * already open is not announced.
     */
    @Override
    public void onPushAvailable(PushMessage message) {
        // If the push names no room, getChatRoom yields null, the comparison fails and the message
        // is queued.
        if ("chat".equals(message.navigation) && sChatRoom != null
                && sChatRoom.equals(getChatRoom(message))) {
            return;
        }
        synchronized (mActivity) {
            mNotificationQueue.add(message);
        }
        // While one notification is on screen, the new message only waits in the queue.
        if (!mShowingNotification) {
            handlePushNotifications();
        }
    }

    /**
     * Shows the next queued notification, if any.
     */
    @Override
    public void handlePushNotifications() {
        PushMessage next;
        synchronized (mActivity) {
            next = mNotificationQueue.poll();
        }
        // An empty queue clears the flag, so the next arrival shows at once.
        mShowingNotification = next != null;
        if (next != null) {
            mActivity.showInAppNotification(InAppNotification.newInstance(next));
        }
    }

    /**
     * On resume: shows what was queued while the activity was paused.
     */
    @Override
    public void handleStoredNotifications() {
        if (!mShowingNotification) {
            handlePushNotifications();
        }
    }

    /**
     * Called under the activity's lock from onDestroy.
     */
    @Override
    public void clearPushNotifications() {
        mNotificationQueue.clear();
        mShowingNotification = false;
        mPendingPushMessage = null;
    }

    @Override
    public void handlePushMessageDeepLink(PushMessage pushMessage) {
        mPendingPushMessage = pushMessage;
        // Tries right away; if the conditions are not met, the message stays pending for a later
        // call.
        handlePendingPushMessageDeepLink();
    }

    /**
     * Navigates the pending push once the home screen is mounted; a chat push also waits for the
     * chat connection.
     */
    @Override
    public void handlePendingPushMessageDeepLink() {
        PushMessage message = mPendingPushMessage;
        if (message == null || mActivity == null || !mActivity.isHomeScreenMounted()) {
            return;
        }
        if ("chat".equals(message.navigation) && !mChatConnected) {
            return;
        }
        // Cleared before navigating, so a repeated call during navigation cannot navigate the same
        // message twice.
        mPendingPushMessage = null;
        mActivity.navigatePushMessage(message);
    }

    @Override
    public void onChatClientConnectionChanged(boolean isConnected) {
        // Only recorded here; a waiting chat push is tried again when
        // handlePendingPushMessageDeepLink next runs.
        mChatConnected = isConnected;
    }

    /**
     * The room named by the deep link's "roomName" query parameter, or null.
     */
    @Override
    public String getChatRoom(PushMessage msg) {
        return Uri.parse(msg.deepLinkUrl).getQueryParameter(LanravoConstants.ROOM_NAME);
    }
}
