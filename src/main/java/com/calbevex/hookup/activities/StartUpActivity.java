/*
 * Shows a splash screen, initializes the app's managers, settings, sounds and play service, then
 * routes the user onward. Users who are not activated go to IntroActivity. Activated users are
 * identified to the analytics manager, the web socket is started, and MainActivity opens. Any
 * extras from the launching intent are logged and forwarded to whichever activity is started. This
 * activity then finishes itself. Loader holds the same sequence, split between a background thread
 * and the UI thread.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.AddressBookManager;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.DatabaseManager;
import com.calbevex.hookup.websocket.WebSocketManager;

public class StartUpActivity extends BaseActivity {
	
	private static final String TAG = "StartupActivity";
	/**
	 * Extras of the launching intent, kept so each navigation method can forward them; stays null
	 * when the intent carried none.
	 */
	private Bundle extra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras returns null when the intent has no extras, so both checks are needed before
		// iterating.
		if (getIntent() != null && getIntent().getExtras() != null) {
			extra = getIntent().getExtras();
			for (String key : extra.keySet()) {
				Log(TAG, "Extra key: " + key + " value: " + extra.get(key));
			}
		}
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
		setContentView(R.layout.activity_splash);
		getSupportActionBar().hide();
		// Runs the whole start-up sequence synchronously on the main thread, after the splash
		// layout is set.
		init();
	}

	/**
	 * The settings initialization runs before the UserSettings checks below read country code and
	 * activation state.
	 */
	private void init() {
		DatabaseManager.init();
		WebSocketManager.init();
		MixPanelManager.init();
		AddressBookManager.init();

		BeepApplication.initSettings();
		BeepApplication.initSounds();
		BeepApplication.startPlayService();

		// Contacts are copied into the database only once a country code has been stored.
		if (UserSettings.getInstance().getCountryCode() != null) {
			AddressBookManager.getInstance().saveContactsToDb();
		}

		if (!UserSettings.getInstance().isActivated()) {
			startApp();
		}
		else {
			showMainApp();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * finish() removes the splash from the back stack, so Back from the intro screen does not
	 * return here.
	 */
	private void startApp() {
		Log(TAG, "User not activated");
		Intent intent = new Intent(this, IntroActivity.class);
		if (extra != null) {
			intent.putExtras(extra);
		}
		startActivity(intent);
		finish();
	}

	private void showMainApp() {
		Log(TAG, "User activated");

		Log(TAG, "Starting main activity");

		// Concatenating with "" turns the hashed phone into a String; a null value becomes "null".
		MixPanelManager.identify("" + UserSettings.getInstance().getHashedPhone());

		// start web socket
		WebSocketManager.getInstance().start();

		Intent intent = new Intent(this, MainActivity.class);
		if (extra != null) {
			intent.putExtras(extra);
		}
		// CLEAR_TOP clears any activities above an existing MainActivity in the task instead of
		// stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void showProfileSetup() {
		Intent intent = new Intent(this, ProfileSetupActivity.class);
		if (extra != null) {
			intent.putExtras(extra);
		}
		startActivity(intent);
		finish();
	}

	
	/**
	 * Runs the same initialization in doInBackground, off the UI thread, and does the routing in
	 * onPostExecute on the UI thread; it only runs when execute() is called on an instance.
	 */
	private class Loader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (UserSettings.getInstance().getCountryCode() != null) {
				AddressBookManager.getInstance().saveContactsToDb();
			}

			if (!UserSettings.getInstance().isActivated()) {
				startApp();
			}
			else {
				showMainApp();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseManager.init();
			WebSocketManager.init();
			MixPanelManager.init();
			AddressBookManager.init();

			BeepApplication.initSettings();
			BeepApplication.initSounds();
			BeepApplication.startPlayService();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
