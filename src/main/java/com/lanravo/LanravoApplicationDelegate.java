/*
 * Keeps one process-wide Dagger graph and a weak handle on the activity in front, so SDK code that
 * is not injected can still reach the graph's singletons through static getters. initDagger or
 * initComponent must run before any getter that reads the component. Only the first call builds
 * the graph, from the application context, and later calls leave it unchanged. The current
 * activity is swapped on each registration and read back, unscoped, through the Named("Current")
 * provider. The HTTP client is created lazily outside the graph, and the graph's provider returns
 * that same instance, so injected and static code share one client.
 */
package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.UserApi;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LanravoAssetManager;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;

import java.lang.ref.WeakReference;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Component;
import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

/**
 * Holds the SDK's Dagger graph and the current activity, and hands out the graph's shared objects
 * to code that is not injected.
 */
public final class LanravoApplicationDelegate {

  /**
   * Null until initComponent runs; the getters below that read it throw a NullPointerException
   * before then.
   */
  private static AppComponent sComponent;
  private static OkHttpClient sOkHttpClient;
  private static Context sContext;
  /**
   * Weak, so a finished activity can be collected and the provider then yields null; it starts out
   * holding nothing.
   */
  private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

  /**
   * Builds the graph on the first call and makes the activity the current one.
   */
  public static synchronized void initDagger(Activity activity) {
    initComponent(activity);
    registerDaggerActivity(activity);
  }

  /**
   * Builds the graph on the first call; a file-update service started where no SDK activity has
   * run builds it from its own context.
   */
  public static synchronized void initComponent(Context context) {
    if (sComponent == null) {
      // The application context is kept rather than the passed one, so the singleton graph never
      // holds a short-lived activity.
      sContext = context.getApplicationContext();
      sComponent = DaggerLanravoApplicationDelegate_AppComponent.builder()
          .context(sContext)
          .build();
    }
  }

  public static AppComponent getComponent() {
    return sComponent;
  }

  /**
   * Makes the activity the one that {@code @Named("Current") Activity} provides.
   */
  public static void registerDaggerActivity(Activity activity) {
    // Replaces the previous reference, so only the latest registration is visible.
    sCurrentActivity = new WeakReference<>(activity);
  }

  /**
   * The application context.
   */
  public static Context getContext() {
    return sContext;
  }

  public static ReportScoreManager getReportScoreUtils() {
    return sComponent.reportScoreManager();
  }

  public static DeviceUtils getDeviceUtils() {
    return sComponent.deviceUtils();
  }

  public static ApiClient getApiClient() {
    return sComponent.apiClient();
  }

  public static CognitoTrackManager getCognitoTrackManager() {
    return sComponent.cognitoTrackManager();
  }

  public static PermissionUtils getPermissionUtils() {
    return sComponent.permissionUtils();
  }

  /**
   * The shared HTTP client; works before the graph exists (a file update may run without an
   * activity).
   */
  public static synchronized OkHttpClient getOkHttpClient() {
    if (sOkHttpClient == null) {
      // Created once and reused; synchronized so that concurrent first calls do not make two
      // clients.
      sOkHttpClient = new OkHttpClient();
    }
    return sOkHttpClient;
  }

  public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
    return sComponent.lanravoManager();
  }

  public static LanravoAssetManager getAssetManager() {
    return sComponent.assetManager();
  }

  /**
   * Implemented by classes that build their own subcomponent from the app graph and inject
   * themselves.
   */
  public interface LanravoComponentInitializer<C, T> {
    void inject(C component, T instance);
  }

  /**
   * The app-wide graph.
   */
  @Singleton
  @Component(modules = AppModule.class)
  public interface AppComponent {

    LanravoControlCenter.Component.Builder controlCenterBuilder();

    HomeActivity.Component.Builder homeActivityBuilder();

    ReportScoreManager reportScoreManager();

    DeviceUtils deviceUtils();

    ApiClient apiClient();

    CognitoTrackManager cognitoTrackManager();

    PermissionUtils permissionUtils();

    PreferencesManager.LanravoManager lanravoManager();

    LanravoAssetManager assetManager();

    @Component.Builder
    interface Builder {
      @BindsInstance
      Builder context(Context context);

      AppComponent build();
    }
  }

  /**
   * App-level bindings: the REST services, the preference stores, the current activity and the
   * analytics session owner.
   */
  @Module
  abstract static class AppModule {

    /**
     * The tracking manager serves as the session owner that HomeActivity's graph asks for.
     */
    @Binds
    abstract HomeActivity.CognitoLifecycleOwner cognitoLifecycleOwner(CognitoTrackManager manager);

    /**
     * Unscoped, so each request sees the activity registered last (null when none).
     */
    @Provides
    @Named("Current")
    @Nullable
    static Activity currentActivity() {
      return sCurrentActivity.get();
    }

    @Provides
    @Nullable
    static HomeActivity homeActivity() {
      // Whatever HomeActivity currently publishes, possibly null.
      return HomeActivity.getHomeActivity();
    }

    @Provides
    static OkHttpClient okHttpClient() {
      // Delegates to the lazy static client, so the graph gets the same instance as
      // getOkHttpClient callers.
      return getOkHttpClient();
    }

    @Provides
    static LanravoApi lanravoApi(ApiClient client) {
      // Taken from the singleton ApiClient, so it shares that client's endpoint, HTTP client and
      // auth header.
      return client.lanravo();
    }

    @Provides
    static UserApi userApi(ApiClient client) {
      return client.user();
    }

    @Provides
    static PreferencesManager.LanravoManager lanravoManager(Context context) {
      // Unscoped: each injection calls instance(context) again.
      return LanravoPreferences.instance(context);
    }

    @Provides
    static PreferencesManager.UserManager userManager(Context context) {
      return LanravoUserPreferences.instance(context);
    }
  }
}
