/*
 * Shows the splash layout, then appends text to its text view as connection events and websocket
 * packets arrive, each handler on its own. The helper that reads UserSettings values does not use
 * what it reads.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.websocket.WebSocketManager;

public class SplashActivity extends BaseActivity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        textView = (TextView) findViewById(R.id.textView);
    }

    private void checkUser() {
        UserSettings.getInstance().getTelNumber();
        UserSettings.getInstance().getAccessToken();
        UserSettings.getInstance().getCountryCode();
        UserSettings.getInstance().getRegistrationRequestCode();
        UserSettings.getInstance().getUserName();
        UserSettings.getInstance().getGender();
        UserSettings.getInstance().getRegistrationStatus();
        UserSettings.getInstance().getProfilePicture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onEventMainThread(Events.ConnectionEvent event) {
        // Entries are appended with no separator. CLOSE adds "Closed " plus the extra, OPENED adds
        // a fixed word, ERROR adds only the extra, and any other status adds nothing.
        if (event.status == WebSocketManager.ConnectionStatus.CLOSE) {
            textView.append("Closed " + event.extra);
        } else if (event.status == WebSocketManager.ConnectionStatus.OPENED) {
            textView.append("Opened");
        } else if (event.status == WebSocketManager.ConnectionStatus.ERROR) {
            textView.append(event.extra);
        }
    }

    public void onEventMainThread(Events.WSMessageEvent event) {
        // Each packet is written as its JSON form, straight after whatever text is already shown.
        textView.append(event.packet.toJson());
    }

}
