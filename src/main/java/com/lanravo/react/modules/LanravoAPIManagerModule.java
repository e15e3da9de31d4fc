/*
 * Exposes a React Native bridge module that gives JavaScript a set of constants, shows native
 * error dialogs and returns the stored OAuth access token. React reads getConstants to get two
 * lookup tables, one of error actions and one of environments, plus the device API level and a
 * current environment code. That code is derived from the environment name saved in
 * LanravoPreferences. displayDialogForError maps an exported action code to one of two private
 * dialog builders, and each builder reports the user's button press back through the JavaScript
 * callback.
 */
package com.lanravo.react.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.OAuthApi;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class LanravoAPIManagerModule extends ReactContextBaseJavaModule {

    /**
     * Name JavaScript uses to reach this module; getName returns it.
     */
    public static final String SKZAPIMANAGER = "SKZAPIManager";
    private static final String OS_VERSION = "OSVersion";
    private static final String ENVIRONMENT = "Environment";
    private static final String CURRENT_ENVIRONMENT = "CurrentEnvironment";
    private static final String ON_ERROR = "OnError";
    private static final String FAIL_SILENTLY = "failSilently";
    private static final String PROMPT_RETRY = "promptRetry";
    private static final String MAJOR_ERROR = "majorError";
    private static final String SIMPLE_ERROR = "simpleError";
    private static final String PROMPT_RETRY_WITHOUT_CANCEL = "promptRetryWithoutCancel";

    /**
     * Action codes exported under OnError; JavaScript hands one back as the action argument of
     * displayDialogForError, so these values must match the cases of that switch.
     */
    private static final int kSKZFailSilentlyAction = 0;
    private static final int kSKZRetryPromptAction = 1;
    private static final int kSKZMajorErrorAction = 2;
    private static final int kSKZErrorDialogueAction = 3;
    private static final int kSKZRetryNoCancelAction = 4;

    private static final String QA = "QA";
    private static final String DEVELOPMENT = "Development";
    private static final String PRODUCTION = "Production";
    private static final String STAGING = "Staging";
    private static final String SANDBOX = "Sandbox";
    private static final String CUSTOM = "Custom";
    /**
     * Environment codes exported under Environment and CurrentEnvironment; SKZDevelopmentSDK,
     * SKZLocal and SKZNone are put in neither exported map.
     */
    public static final int SKZDevelopmentQA = 0;
    public static final int SKZDevelopmentSDK = 1;
    public static final int SKZProduction = 2;
    public static final int SKZStaging = 3;
    public static final int SKZSandbox = 4;
    public static final int SKZLocal = 5;
    public static final int SKZCustom = 6;
    public static final int SKZNone = 6;
    /**
     * Key for production in the exported Environment map, whereas the stored environment name is
     * compared against "Production".
     */
    private static final String PROD = "Prod";

    public LanravoAPIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return SKZAPIMANAGER;
    }

    @Override
    public
    Map<String, Object> getConstants() {
        final Map<String, Integer> actions = new HashMap<>();
        actions.put(FAIL_SILENTLY, kSKZFailSilentlyAction);
        actions.put(PROMPT_RETRY, kSKZRetryPromptAction);
        actions.put(MAJOR_ERROR, kSKZMajorErrorAction);
        actions.put(SIMPLE_ERROR, kSKZErrorDialogueAction);
        actions.put(PROMPT_RETRY_WITHOUT_CANCEL, kSKZRetryNoCancelAction);
        // Has no Development entry, although CurrentEnvironment can still report 0 through the
        // fallback below.
        Map<String, Integer> environments = new HashMap<>();
        environments.put(PROD, LanravoAPIManagerModule.SKZProduction);
        environments.put(QA, LanravoAPIManagerModule.SKZDevelopmentQA);
        environments.put(SANDBOX, LanravoAPIManagerModule.SKZSandbox);
        environments.put(STAGING, LanravoAPIManagerModule.SKZStaging);
        environments.put(CUSTOM, LanravoAPIManagerModule.SKZCustom);

        // A string switch throws NullPointerException on a null value, so this name must be
        // non-null.
        String env = LanravoPreferences.instance(getReactApplicationContext()).getEnvironmentName();
        int currentEnv;
        // First pass turns the stored name into an intermediate index; a name outside the five
        // cases, "QA" included, gives -1.
        switch (env) {
            case PRODUCTION:
                currentEnv = 1;
                break;
            case SANDBOX:
                currentEnv = 2;
                break;
            case STAGING:
                currentEnv = 3;
                break;
            case DEVELOPMENT:
                currentEnv = 0;
                break;
            case CUSTOM:
                currentEnv = 4;
                break;
            default:
                currentEnv = -1;
                break;
        }
        int skzEnv;
        // Second pass turns the index into an exported code; "Sandbox" gives 2 and then SKZSandbox
        // (4), while "Development" (0) and an unknown name (-1) both fall to the default and give
        // SKZDevelopmentQA (0).
        switch (currentEnv) {
            case 1:
                skzEnv = LanravoAPIManagerModule.SKZProduction;
                break;
            case 2:
                skzEnv = LanravoAPIManagerModule.SKZSandbox;
                break;
            case 3:
                skzEnv = LanravoAPIManagerModule.SKZStaging;
                break;
            case 4:
                skzEnv = LanravoAPIManagerModule.SKZCustom;
                break;
            default:
                skzEnv = LanravoAPIManagerModule.SKZDevelopmentQA;
                break;
        }
        // OnError and Environment hold nested maps, OSVersion is Build.VERSION.SDK_INT and
        // CurrentEnvironment is a single code.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(ON_ERROR, actions);
        constants.put(ENVIRONMENT, environments);
        constants.put(OS_VERSION, Build.VERSION.SDK_INT);
        constants.put(CURRENT_ENVIRONMENT, skzEnv);
        return constants;
    }

    /**
     * Bridge method JavaScript may call with a click type; the body does nothing.
     */
    @ReactMethod
    public void recordClickWithType(String clickType) {
        // no-op
    }

    @ReactMethod
    public void displayDialogForError(final String errorMessage, int action, final Callback retryCallback) {
        // A null message is replaced by the generic text so the dialog always has something to
        // show.
        String chosenMessage = errorMessage == null ? "Uh oh! Doesn't look like that worked. Please try again." : errorMessage;
        switch (action) {
            case kSKZErrorDialogueAction:
                displayDialogForError(retryCallback, chosenMessage, "Okay", false);
                break;
            case kSKZMajorErrorAction:
                displayDialogForError(retryCallback, chosenMessage, "Okay", false);
                break;
            case kSKZRetryNoCancelAction:
                // Its single button sends true, so pressing it asks JavaScript to retry.
                displayDialogForError(retryCallback, chosenMessage, "Retry", true);
                break;
            case kSKZRetryPromptAction:
                // "Okay" goes on the negative button and sends false. "Retry" goes on the positive
                // button and sends true.
                displayDialogForError(retryCallback, chosenMessage, "Okay", "Retry");
                break;
            case kSKZFailSilentlyAction:
                // No dialog is shown; the callback is invoked at once with false, with no null
                // check on retryCallback on this path.
                retryCallback.invoke(false);
                break;
            default:
                // An unknown action code shows the generic text and ignores errorMessage.
                displayDialogForError(retryCallback, "Uh oh! Doesn't look like that worked. Please try again.", "Okay", false);
                break;
        }
    }

    /**
     * Builds a single-button dialog; pressing the button dismisses it and then sends valueToSend,
     * and a null callback only dismisses.
     */
    private void displayDialogForError(final Callback retryCallback, String errorMessage, String actionText, final boolean valueToSend) {
        // AlertDialog needs an activity context, so the dialog is built on
        // HomeActivity.getHomeActivity() rather than on the application context this module holds.
        AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.getHomeActivity())
                .setMessage(errorMessage)
                .setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (retryCallback != null) {
                            retryCallback.invoke(valueToSend);
                        }
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Builds a two-button dialog; the negative button sends false, the positive sends true, and
     * each dismisses first.
     */
    private void displayDialogForError(final Callback retryCallback, String errorMessage, String cancelMessage, String retryMessage) {
        final AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.getHomeActivity())
                .setMessage(errorMessage)
                .setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (retryCallback != null) {
                            retryCallback.invoke(false);
                        }
                    }
                })
                .setPositiveButton(retryMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (retryCallback != null) {
                            retryCallback.invoke(true);
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Sends the saved grant's access token, or an empty string when no grant is stored, so
     * JavaScript gets one string argument either way.
     */
    @ReactMethod
    public void fetchAuthCredential(Callback callback) {
        final LanravoPreferences preferences = LanravoPreferences.instance(getReactApplicationContext());
        OAuthApi.Grant credential = preferences.getGrant();
        if (credential != null) {
            callback.invoke(credential.accessToken);
        } else {
            callback.invoke("");
        }
    }
}
