package com.lanravo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoBaseNativeActivity;

/**
 * Activity used to host a native game.
 */
public class LanravoNativeActivity extends LanravoBaseNativeActivity {
  public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";

  private View mContentView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Initialize the preferences before the base activity is created
    LanravoPreferences.instance(getApplicationContext());
    LanravoUserPreferences.instance(getApplicationContext());
    super.onCreate(savedInstanceState);
  }

  /**
   * Performs requisite setup after the mContentView has been set
   */
  private void postSetContentView() {
    ((ViewGroup)mContentView.getParent()).removeView(mContentView);
    super.setContentView(mContentView);
  }

  @Override
  public View findViewById(int viewID) {
    // Falls back to the content view when the view isn't found in the window
    View v = super.findViewById(viewID);
    if (v == null && mContentView != null) {
      v = mContentView.findViewById(viewID);
    }
    return v;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void setContentViewInternal(int layoutResID) {
    super.setContentView(layoutResID);
  }

  @Override
  public View findViewByIdInternal(int viewID) {
    return super.findViewById(viewID);
  }

  @Override
  public void setContentViewInternal(View view) {
    super.setContentView(view);
  }

}
