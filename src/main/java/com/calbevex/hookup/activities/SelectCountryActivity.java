/*
 * Shows every entry of Country.COUNTRIES, in array order, as a row of a plain list, reusing the
 * contact picker layout with its progress view hidden. Row positions equal array indexes, so a tap
 * maps straight back to its Country. The pick is handed to the application and the screen closes.
 * With from_settings true, the title and call prefix are also stored in UserSettings and the
 * profile update is sent over the WebSocket.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.Country;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

/**
 * List of countries. The picked one becomes the app's current country; opened from the settings
 * (extra from_settings) it is also saved as the user's country and sent with the profile.
 */
public class SelectCountryActivity extends BaseBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so then only the current country changes and nothing is
        // saved or sent.
        final boolean fromSettings = getIntent().getBooleanExtra("from_settings", false);

        activityView = getLayoutInflater().inflate(R.layout.activity_select_contact, null);
        activityView.findViewById(R.id.progress).setVisibility(View.GONE);
        ListView listView = (ListView) activityView.findViewById(R.id.contacts_list_view);

        List<String> rows = new ArrayList<String>();
        for (Country country : Country.COUNTRIES) {
            // For example, a country titled X with prefix 44 shows as "X (+44)".
            rows.add(country.getTitle() + " (+" + country.getCallPrefix() + ")");
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = Country.COUNTRIES[position];
                application.setCurrentCountry(country);
                if (fromSettings) {
                    UserSettings.getInstance().saveCountry(country.getTitle());
                    // The prefix is stored as text, so 44 is saved as "44".
                    UserSettings.getInstance().saveCountryCode("" + country.getCallPrefix());
                    WebSocketManager.getInstance().updateUserProfile();
                }
                finish();
            }
        });
        setContentView(activityView);
        getSupportActionBar().setTitle(R.string.select_country);
    }
}
