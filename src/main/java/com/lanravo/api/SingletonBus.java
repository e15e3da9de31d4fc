package com.lanravo.api;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's event bus. While paused, posted events wait and are delivered on resume.
 */
public enum SingletonBus {
  INSTANCE;

  private final Bus mBus = new Bus();
  private final List<Object> mPending = new ArrayList<>();
  private boolean mPaused;

  public void register(Object subscriber) {
    mBus.register(subscriber);
  }

  public void unregister(Object subscriber) {
    mBus.unregister(subscriber);
  }

  public void post(Object event) {
    if (mPaused) {
      mPending.add(event);
    } else {
      mBus.post(event);
    }
  }

  public void setPaused(boolean paused) {
    mPaused = paused;
    if (!paused) {
      List<Object> pending = new ArrayList<>(mPending);
      mPending.clear();
      for (Object event : pending) {
        mBus.post(event);
      }
    }
  }
}
