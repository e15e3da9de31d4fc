/*
 * Stand-in for the ad network's MoPubInterstitial: a full-screen ad. A non-empty ad unit loads a
 * blank ad, an empty one fails with NO_FILL; showing it reports shown, tapping it clicked, and
 * closing it (close button or back) dismissed.
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubInterstitial {
  /** Told what happens to the ad. */
  public interface InterstitialAdListener {
    void onInterstitialLoaded(MoPubInterstitial interstitial);

    void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

    void onInterstitialShown(MoPubInterstitial interstitial);

    void onInterstitialDismissed(MoPubInterstitial interstitial);

    void onInterstitialClicked(MoPubInterstitial interstitial);
  }

  private final Activity mActivity;
  private final String mAdUnitId;
  private InterstitialAdListener mListener;
  private boolean mReady;
  private Dialog mDialog;

  public MoPubInterstitial(Activity activity, String adUnitId) {
    mActivity = activity;
    mAdUnitId = adUnitId;
  }

  public void setInterstitialAdListener(InterstitialAdListener listener) {
    mListener = listener;
  }

  /** Loads the ad; the listener hears the outcome on the main thread afterwards. */
  public void load() {
    new Handler(Looper.getMainLooper()).post(() -> {
      // With no listener set when the post runs, nothing loads and isReady stays false, whereas
      // MoPub's loads whether or not a listener is set.
      if (mListener == null) {
        return;
      }
      // No network request is made here; MoPub's fetches an ad for the unit from its servers.
      if (TextUtils.isEmpty(mAdUnitId)) {
        mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
      } else {
        mReady = true;
        mListener.onInterstitialLoaded(this);
      }
    });
  }

  public boolean isReady() {
    return mReady;
  }

  /** Shows the loaded ad over the activity; false when nothing is loaded. */
  public boolean show() {
    if (!mReady) {
      return false;
    }
    mReady = false;
    FrameLayout ad = new FrameLayout(mActivity);
    ad.setBackgroundColor(Color.BLACK);
    ad.setOnClickListener(v -> {
      if (mListener != null) {
        mListener.onInterstitialClicked(this);
      }
    });
    TextView close = new TextView(mActivity);
    close.setText("\u2715");
    close.setTextColor(Color.WHITE);
    close.setTextSize(24);
    close.setPadding(32, 32, 32, 32);
    ad.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

    mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    mDialog.setContentView(ad);
    close.setOnClickListener(v -> mDialog.dismiss());
    mDialog.setOnDismissListener(d -> {
      mDialog = null;
      if (mListener != null) {
        mListener.onInterstitialDismissed(this);
      }
    });
    mDialog.show();
    if (mListener != null) {
      mListener.onInterstitialShown(this);
    }
    return true;
  }

  /** Drops the ad: closes it without reporting and forgets the listener. */
  public void destroy() {
    mListener = null;
    mReady = false;
    if (mDialog != null) {
      mDialog.dismiss();
    }
  }
}
