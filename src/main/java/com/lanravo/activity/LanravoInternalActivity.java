/*
 * Base for the SDK's screens that hands them the user's preferences from creation onward and a
 * findViewById shortcut whose return type is inferred at the call site.
 */
package com.lanravo.activity;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanravo.storage.LanravoUserPreferences;

/**
 * Base of the SDK's own screens: the user's preferences and typed view lookup.
 */
public abstract class LanravoInternalActivity extends AppCompatActivity {

    /**
     * Set before super.onCreate returns, so subclasses can read it right after.
     */
    protected LanravoUserPreferences mLanravoUserPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLanravoUserPreferences = LanravoUserPreferences.instance(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * If the inferred type is wrong, the ClassCastException is thrown where the result is
     * assigned, not here.
     */
    protected <T extends View> T byId(@IdRes int id) {
        return findViewById(id);
    }
}
