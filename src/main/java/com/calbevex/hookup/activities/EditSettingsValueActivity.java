/*
 * Lets the user edit one settings value, either the username or the email, chosen by the "mode"
 * extra and pre-filled from the "value" extra. onCreate reads the extras, sets the field's hint
 * and input type for the chosen kind, and takes the action bar title from the "title" extra or
 * falls back to "Settings". The Done action view added in onCreateOptionsMenu calls saveSettings.
 * saveSettings rejects empty text and invalid emails, stores the value through UserSettings and
 * the analytics profile, pushes the profile over the web socket, posts notification 1012 and
 * closes the screen.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.SettingsItemType;
import com.calbevex.hookup.websocket.WebSocketManager;

public class EditSettingsValueActivity extends BaseActivity
{
	/**
	 * Ordinal of the SettingsItemType being edited. Without a "mode" extra it stays -1, which
	 * matches no ordinal, so the layout's own hint and input type are kept.
	 */
	Integer settingsItemType = -1;
	/**
	 * Starting text for the field; it stays empty when no "value" extra is passed.
	 */
	String settingsDefaultValue = "";
	EditText settingsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

	    if(extras != null && extras.containsKey("mode"))
	    {
		    settingsItemType = extras.getInt("mode");
	    }
	    if(extras != null && extras.containsKey("value"))
	    {
		    settingsDefaultValue = extras.getString("value");
	    }

	    activityView = getLayoutInflater().inflate(R.layout.activity_edit_settings_value, null);

	    settingsTextView = (EditText) activityView.findViewById(R.id.settings_value);

	    // The mode extra carries an enum ordinal, so the caller and SettingsItemType must agree on
	    // constant order. Reordering the enum changes which mode picks which branch.
	    if(settingsItemType == SettingsItemType.USERNAME.ordinal())
	    {
		    settingsTextView.setHint("Enter username");
	    }
	    else if(settingsItemType == SettingsItemType.EMAIL.ordinal())
	    {
		    settingsTextView.setHint("Enter email");
		    // Only email mode switches to email-address input; username mode keeps the layout's
		    // input type.
		    settingsTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    }
	    settingsTextView.setText(settingsDefaultValue);


        setContentView(activityView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(extras != null && extras.containsKey("title"))
        {
	        String title = extras.getString("title");
			getSupportActionBar().setTitle(title);
        }
		else
		{
			getSupportActionBar().setTitle("Settings");
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A single untitled item whose action view holds the Done button. Taps reach the button's
		// listener, not onOptionsItemSelected.
		SupportMenuItem item = (SupportMenuItem) menu.add(0, 0, 0, null);
		item.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		item.setActionView(R.layout.group_create_done_layout);
		TextView doneButton = (TextView) item.getActionView().findViewById(R.id.done_button);
		doneButton.setText(LocaleController.getString("Done", R.string.done));
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveSettings();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private void saveSettings()
	{
		// Empty text shows an alert and leaves the screen open with nothing saved.
		if(TextUtils.isEmpty(settingsTextView.getText().toString()))
		{
			ShowAlertDialog("Settings value cannot be empty");
		}
		else if(!TextUtils.isEmpty(settingsTextView.getText().toString()))
		{
			if(settingsItemType == SettingsItemType.USERNAME.ordinal())
			{
				// A username edit writes the same text as both username and name, and copies it
				// into the analytics profile's $name.
				UserSettings.getInstance().saveUsername(settingsTextView.getText().toString());
                UserSettings.getInstance().saveName(settingsTextView.getText().toString());
				AppUtilities.setMixPanelProfile("$name",settingsTextView.getText().toString());
			}
			else if(settingsItemType == SettingsItemType.EMAIL.ordinal())
			{
				// An invalid email returns before anything is stored or sent, so the user stays on
				// this screen to correct it.
				if(!AppUtilities.isValidEmail(settingsTextView.getText().toString()))
				{
					ShowAlertDialog("Valid email address required.");
					return;
				}

				UserSettings.getInstance().saveEmail(settingsTextView.getText().toString());
				AppUtilities.setMixPanelProfile("$email",settingsTextView.getText().toString());
			}

			// Reached for every non-empty value whatever the mode, so the profile push,
			// notification 1012 and closing the screen follow any save.
			WebSocketManager.getInstance().updateUserProfile();
			NotificationCenter.getInstance().postNotificationName(1012);
			onBackPressed();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    boolean result = false;

        // Up/home goes back like the back key; other items go to the base class.
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
	            result = true;
	            break;
            default:
	            result =super.onOptionsItemSelected(item);
        }

	    return result;
    }
}
