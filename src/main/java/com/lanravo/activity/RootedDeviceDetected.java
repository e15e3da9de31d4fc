/*
 * Shows a fixed notice screen whose close button only finishes this activity, returning to
 * whatever screen lies below it.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanravo.R;

/**
 * Shown instead of the SDK on a rooted device when the live server is in use.
 */
public class RootedDeviceDetected extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooted_device_detected);
        findViewById(R.id.rooted_device_close).setOnClickListener(view -> finish());
    }
}
