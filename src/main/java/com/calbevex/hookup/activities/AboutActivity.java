/*
 * Fills the about layout: the version line reads "Version " followed by Config.getAppVersion(),
 * the action bar title comes from the about string, and BaseBackActivity supplies the up button
 * that closes the screen.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.Config;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        ((TextView) findViewById(R.id.about_version)).setText("Version " + Config.getAppVersion());
        getSupportActionBar().setTitle(R.string.about);
    }
}
