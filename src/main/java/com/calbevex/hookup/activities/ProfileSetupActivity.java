/*
 * Collects the user's name, email and gender for their profile, prefilling the fields from
 * UserSettings, and on Done saves them and moves on to MainActivity. onCreate wires the fields,
 * the two gender rows and the keyboard action. onResume then applies the stored gender through
 * setActiveGender, which keeps the radio visuals and the gender field in step. The Done action
 * view built in onCreateOptionsMenu calls saveProfile, which proceeds only when both trimmed
 * fields are non-empty. showMainApp then starts the websocket and opens MainActivity.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.SettingsItemType;
import com.calbevex.hookup.websocket.WebSocketManager;

public class ProfileSetupActivity extends BaseActivity {
    /**
     * Starts as female and holds the string form of the chosen SettingsItemType, which saveProfile
     * stores; only setActiveGender changes it.
     */
    private String gender = SettingsItemType.GENDER_FEMALE.toString();
    private ImageView femaleIcon;
    private ImageView maleIcon;
    private TextView maleText;
    private TextView femaleText;
    private EditText nameField, emailField;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_setup_layout);

        nameField = (EditText) findViewById(R.id.profile_name);
        nameField.setHint(LocaleController.getString("Name", R.string.Name));

        // A stored name of "None", in any letter case, counts as absent, so the field stays empty
        // and shows its hint.
        if (!TextUtils.isEmpty(UserSettings.getInstance().getUserName()) && !UserSettings.getInstance().getUserName().equalsIgnoreCase("None")) {
            nameField.setText(UserSettings.getInstance().getUserName());
        }

        emailField = (EditText) findViewById(R.id.profile_email);
        emailField.setHint(LocaleController.getString("Email", R.string.Email));

        // The same "None" rule applies to the stored email.
        if (!TextUtils.isEmpty(UserSettings.getInstance().getEmail()) && !UserSettings.getInstance().getEmail().equalsIgnoreCase("None")) {
            emailField.setText(UserSettings.getInstance().getEmail());
        }

        femaleIcon = (ImageView) findViewById(R.id.gender_female_icon);
        maleIcon = (ImageView) findViewById(R.id.gender_male_icon);

        femaleText = (TextView) findViewById(R.id.gender_female_text);
        maleText = (TextView) findViewById(R.id.gender_male_text);

        // Tapping the whole gender row, not only its icon, selects that gender.
        findViewById(R.id.gender_female_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveGender(SettingsItemType.GENDER_FEMALE);
            }
        });

        findViewById(R.id.gender_male_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveGender(SettingsItemType.GENDER_MALE);
            }
        });

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME "next" action moves on to the email field
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    emailField.requestFocus();
                    return true;
                }
                // Returning false for any other action, such as the keyboard's done key, leaves
                // the default editor handling in place.
                return false;
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Profile");

        // These visuals match the female default of gender; onResume runs after onCreate and may
        // switch them to the stored gender.
        femaleText.setVisibility(View.VISIBLE);
        femaleText.setTextColor(BeepApplication.applicationContext.getResources().getColor(R.color.message_text_color));
        femaleIcon.setImageResource(R.drawable.radio_active);

        maleText.setTextColor(BeepApplication.applicationContext.getResources().getColor(R.color.message_status_color));
        maleIcon.setImageResource(R.drawable.radio_inactive);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // Runs on every resume, so the stored gender overrides the default. A non-empty value
        // matching neither gender leaves the current selection and the gender field unchanged. An
        // empty value falls back to female.
        if (!TextUtils.isEmpty(UserSettings.getInstance().getGender()))
        {
            String usergender = UserSettings.getInstance().getGender();

            if (usergender.equalsIgnoreCase(SettingsItemType.GENDER_FEMALE.toString()))
            {
                setActiveGender(SettingsItemType.GENDER_FEMALE);
            }
            else if (usergender.equalsIgnoreCase(SettingsItemType.GENDER_MALE.toString()))
            {
                setActiveGender(SettingsItemType.GENDER_MALE);
            }
        }
        else
        {
            setActiveGender(SettingsItemType.GENDER_FEMALE);
        }
    }

    /**
     * Gives the chosen row the text colour and the active radio and dims the other row. The gender
     * field is assigned after both branches, so it is set to whatever type is passed in.
     */
    private void setActiveGender (SettingsItemType settingsItemType)
    {
        try
        {
            if (settingsItemType == SettingsItemType.GENDER_FEMALE)
            {
                femaleText.setTextColor(BeepApplication.applicationContext.getResources().getColor(R.color.message_text_color));
                femaleIcon.setImageResource(R.drawable.radio_active);

                maleText.setTextColor(BeepApplication.applicationContext.getResources().getColor(R.color.message_status_color));
                maleIcon.setImageResource(R.drawable.radio_inactive);
            }
            else if (settingsItemType == SettingsItemType.GENDER_MALE)
            {
                maleText.setTextColor(BeepApplication.applicationContext.getResources().getColor(R.color.message_text_color));
                maleIcon.setImageResource(R.drawable.radio_active);

                femaleText.setTextColor(BeepApplication.applicationContext.getResources().getColor(R.color.message_status_color));
                femaleIcon.setImageResource(R.drawable.radio_inactive);
            }

            gender = settingsItemType.toString();
        }
        catch (Exception e)
        {
            // Exceptions are printed and swallowed; if one is thrown before the assignment, gender
            // keeps its previous value.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added with no title because the custom action view supplies the visible Done label. The
        // cast to SupportMenuItem is what setShowAsAction and setActionView are called on.
        SupportMenuItem item = (SupportMenuItem) menu.add(0, 0, 0, null);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setActionView(R.layout.group_create_done_layout);

        TextView doneTextView = (TextView) item.getActionView().findViewById(R.id.done_button);
        doneTextView.setText(LocaleController.getString("Done", R.string.done));
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void saveProfile ()
    {
        // Both checks trim first, so whitespace-only input such as "  " counts as empty and raises
        // the alert. The saved values are trimmed as well.
        if (nameField.getText().toString().trim().length() != 0 &&  emailField.getText().toString().trim().length() != 0)
        {
            UserSettings.getInstance().saveName(nameField.getText().toString().trim());
            UserSettings.getInstance().saveGender(gender);
            UserSettings.getInstance().saveEmail(emailField.getText().toString().trim());

            showMainApp();
        }
        else
        {
            ShowAlertDialog("Please enter your name and email.");
        }
    }

    private void showMainApp ()
    {
        MixPanelManager.identify(""+UserSettings.getInstance().getHashedPhone());

        // restart websocket
        WebSocketManager.getInstance().start();

        // start() has already been called once above. If the socket still reports not connected,
        // it is started again; otherwise BeepApplication.validateOrRegister runs.
        if (!WebSocketManager.getInstance().isConnected())
        {
            WebSocketManager.getInstance().start();
        }
        else
        {
            BeepApplication.validateOrRegister();
        }

        Intent intent = new Intent(ProfileSetupActivity.this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the task,
        // and finish() drops this screen so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }
}
