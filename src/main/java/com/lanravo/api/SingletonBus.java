/*
 * Wraps one Otto Bus in an enum singleton, so every register and unregister call in the process
 * reaches the same bus instance.
 */
package com.lanravo.api;

import com.squareup.otto.Bus;

/**
 * The SDK's event bus.
 */
public enum SingletonBus {
    INSTANCE;

    private final Bus mBus = new Bus();

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    /**
     * Nothing posts on this bus, so there are no events to hold back while paused.
     */
    public void setPaused(boolean paused) {
    }
}
