/*
 * Stands in for a game: on creation it stores the server URL from its launch intent, then starts
 * the SDK from itself.
 */
package com.lanravo.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoPreferences;

/**
 * A game's activity: it tells the SDK which server to use and launches it.
 */
public class ExampleGameActivity extends AppCompatActivity {

  public static final String EXTRA_SERVER_URL = "serverUrl";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stored before launch so it is in place when the SDK starts; without the extra, null is
    // stored.
    LanravoPreferences.instance(this).setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));
    Lanravo.launch(this);
  }
}
