package com.calbevex.hookup.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.AddressBookManager;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;

/**
 * First screen of a user without an access token. It leads to RegisterActivity; once the server
 * has registered the number (1002) it shows how to verify it and activates the user over HTTP
 * (1025). On success the client asks for its token and logs in; once logged in (1022) the profile
 * setup opens, which leads on to the main screen.
 */
public class IntroActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "IntroActivity";
    private TextView introText;
    private Button smsButton;
    private Button actionButton;
    private Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extra = getIntent().getExtras();
        setContentView(R.layout.intro_layout);
        introText = (TextView) findViewById(R.id.intro_text);
        smsButton = (Button) findViewById(R.id.intro_sms_button);
        actionButton = (Button) findViewById(R.id.intro_button);
        smsButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        getSupportActionBar().hide();

        NotificationCenter.getInstance().addObserver(this, 1002);
        NotificationCenter.getInstance().addObserver(this, 1025);
        NotificationCenter.getInstance().addObserver(this, 1022);
        updateUI();
        afterCreated();
    }

    private boolean isRegistered() {
        return !TextUtils.isEmpty(UserSettings.getInstance().getRegistrationCode());
    }

    /**
     * Before registration the button opens RegisterActivity; after it the screen shows the
     * server's message and short code and the button activates.
     */
    private void updateUI() {
        if (isRegistered()) {
            String message = UserSettings.getInstance().getValue("reg_msg");
            String shortCode = UserSettings.getInstance().getRegistrationShortCode();
            if (TextUtils.isEmpty(shortCode)) {
                introText.setText(getString(R.string.intro_verify_message, message));
                smsButton.setVisibility(View.GONE);
            } else {
                introText.setText(getString(R.string.intro_verify, message, shortCode));
                smsButton.setVisibility(View.VISIBLE);
            }
            actionButton.setText(R.string.intro_activate);
        } else {
            introText.setText(R.string.intro_welcome);
            smsButton.setVisibility(View.GONE);
            actionButton.setText(R.string.intro_start);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.intro_sms_button:
                Intent sms = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + UserSettings.getInstance().getRegistrationShortCode()));
                sms.putExtra("sms_body", UserSettings.getInstance().getValue("reg_msg"));
                try {
                    startActivity(sms);
                } catch (Exception e) {
                    logError(e);
                }
                break;
            case R.id.intro_button:
                if (isRegistered()) {
                    application.activateUser();
                } else {
                    startActivity(new Intent(this, RegisterActivity.class));
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateUI();
    }

    @Override
    public boolean didReceivedNotification(int id, final Object... args) {
        if (super.didReceivedNotification(id, args)) {
            return true;
        }
        switch (id) {
            case 1002:
                // The country code is stored now: the address book is read with its region (the
                // launcher's import ran without one), and synced at login.
                AddressBookManager.getInstance().saveContactsToDb();
                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                        // Back to this screen, closing RegisterActivity above it.
                        Intent intent = new Intent(IntroActivity.this, IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
                return true;
            case 1025:
                final boolean activated = args != null && args.length > 0 && Boolean.TRUE.equals(args[0]);
                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activated) {
                            introText.setText(R.string.intro_logging_in);
                            login();
                        } else {
                            ShowAlertDialog(getString(R.string.intro_activation_failed));
                        }
                    }
                });
                return true;
            case 1022:
                // Also posted when the socket connects; only a stored token means logged in.
                if (UserSettings.getInstance().isActivated()) {
                    Utilities.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            showProfileSetup();
                        }
                    });
                }
                return true;
        }
        return false;
    }

    /**
     * With the registration codes stored, validateOrRegister asks for the access token and then
     * logs in. A closed socket does the same once the server's challenge arrives.
     */
    private void login() {
        Log(TAG, "Activated, logging in");
        if (WebSocketManager.getInstance().isConnected()) {
            BeepApplication.validateOrRegister();
        } else {
            WebSocketManager.getInstance().start();
        }
    }

    private void showProfileSetup() {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ProfileSetupActivity.class);
        if (extra != null) {
            intent.putExtras(extra);
        }
        startActivity(intent);
        finish();
    }
}
