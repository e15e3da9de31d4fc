package com.lanravo;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoBaseActivity;

/**
 * Activity base for games. Call setContentView as you would with a normal activity; unless
 * pass-through is set, the content view is handed to the Lanravo delegate after it is attached.
 */
public class LanravoActivity extends LanravoBaseActivity {

  /**
   * Intent extra set when the match is ready to begin.
   */
  public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";

  /**
   * Intent extra for match replay recording.
   */
  public static final String RECORD_REPLAY_INTENT_EXTRA = "com.lanravo.sdk.RECORD_REPLAY";

  private View mContentView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both preference singletons are created from the application context before the base class
    // runs its onCreate.
    LanravoPreferences.instance(getApplicationContext());
    LanravoUserPreferences.instance(getApplicationContext());
    super.onCreate(savedInstanceState);
  }

  private void postSetContentView(){
    if (!mPassThrough) {
      ((ViewGroup) mContentView.getParent()).removeView(mContentView);
      setContentViewDelegate(mContentView);
    }
  }

  /**
   * Looks up the view in the activity first and, unless pass-through is set, falls back
   * to the game's content view.
   */
  @Override
  public View findViewById(int id) {
    View view = super.findViewById(id);
    if (!mPassThrough && view == null) {
      // Depends on mContentView, which stays null until setContentView runs.
      return mContentView.findViewById(id);
    } else {
      return view;
    }
  }

  @Override
  public void setContentView(View view) {
    if (mPassThrough) {
      super.setContentView(view);
    } else {
      mContentView = view;
      super.setContentView(mContentView);
      mContentView.invalidate();
      // A zero-delay post runs after the current message, once the view is attached and has a
      // parent.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          postSetContentView();
        }
      }, 0);
    }
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    if (mPassThrough) {
      super.setContentView(view, params);
    } else {
      // In delegate mode the layout params are dropped.
      setContentView(view);
    }
  }

  @Override
  public void setContentView(int layoutId) {
    if (mPassThrough) {
      super.setContentView(layoutId);
    } else {
      LayoutInflater inflater = getLayoutInflater();
      // With a null parent, the root's XML layout params are not applied.
      View view = inflater.inflate(layoutId, null);
      setContentView(view);
    }
  }

  /**
   * These internal methods skip the redirection and reach the real activity.
   */
  @Override
  public View findViewByIdInternal(int id) {
    return super.findViewById(id);
  }

  @Override
  public void setContentViewInternal(View view) {
    super.setContentView(view);
  }
}
