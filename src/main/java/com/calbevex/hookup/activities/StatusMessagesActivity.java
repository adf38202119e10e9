/*
 * Lists the stored status messages under a header showing the active one. Tapping a message saves
 * its id in UserSettings, sends it over the web socket, and then reloads. A reload reads
 * StatusMessageManager on a background thread into the statusMessages and activeStatus fields. It
 * then pushes them to the adapter and header on the UI thread. The same reload runs when
 * NotificationCenter posts id 1012, which this activity registers for at the end of onCreate. An
 * always-visible menu item opens NewStatusMessageActivity.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.StatusMessageManager;
import com.calbevex.hookup.models.StatusMessage;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

public class StatusMessagesActivity extends BaseActivity {

	ListView listView;
	BaseListAdapter<StatusMessage> listAdapter;
	/**
	 * Replaced, not modified, by loadData; the adapter only sees the new list through updateList.
	 */
	List<StatusMessage> statusMessages;
	/**
	 * Null means no status is active; a reload then shows an empty header.
	 */
	StatusMessage activeStatus;
	TextView selectedStatusTextView;
	View headerView;

	/**
	 * Menu item id, used both when the item is added and when matching the selected item.
	 */
	private int add_new_status = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityView = getLayoutInflater().inflate(R.layout.activity_status_messages, null);
		listView = (ListView) activityView.findViewById(R.id.status_list_view);

		headerView = getLayoutInflater().inflate(R.layout.status_message_list_header, null);
		selectedStatusTextView = (TextView) headerView.findViewById(R.id.status_message_selected_text);

		// The header is added before setAdapter, an order older Android versions require.
		listView.addHeaderView(headerView);

		// A null result becomes an empty list, so the adapter never receives null.
		statusMessages = StatusMessageManager.getInstance().getStatusMessages();
		if (statusMessages == null) {
			statusMessages = new ArrayList<StatusMessage>();
		}

		activeStatus = StatusMessageManager.getInstance().getActiveStatusMessage();
		if (activeStatus != null) {
			selectedStatusTextView.setText(activeStatus.getContent());
		}

		listAdapter = new BaseListAdapter<StatusMessage>(this, statusMessages) {};
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				try {
					// Positions count the header rows. With one header, the first message is
					// position 1, which maps to index 0. Tapping the header gives -1, which throws
					// and is swallowed. The adapter's list is the one shown; a reload may already
					// have replaced statusMessages.
					StatusMessage statusMessage = (StatusMessage) listAdapter.getItem(position - listView.getHeaderViewsCount());
					//activate
					UserSettings.getInstance().saveStatusId(statusMessage.getStatusId());
					WebSocketManager.getInstance().activateStatusMessage(statusMessage.getStatusId(), statusMessage.getContent());
				}
				catch (Exception e) {

				}

				// Reloads even when activation threw, so the header reflects whatever the manager
				// now reports.
				reloadStatusMessages();
			}
		});

		setContentView(activityView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Registers for id 1012, which didReceivedNotification turns into a reload.
		NotificationCenter.getInstance().addObserver(this, 1012);
	}
	
	/**
	 * loadData writes the fields on a worker thread; onPostExecute reads them afterwards on the UI
	 * thread.
	 */
	private void reloadStatusMessages() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... voids) {
				loadData();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if (listAdapter != null) {
					listAdapter.updateList(statusMessages);
				}

				if (selectedStatusTextView != null) {
					if (activeStatus != null) {
						selectedStatusTextView.setText(activeStatus.getContent());
					}
					else {
						selectedStatusTextView.setText("");
					}
				}
			}
		}.execute();
	}

	private void loadData() {
		statusMessages = StatusMessageManager.getInstance().getStatusMessages();

		if (statusMessages == null) {
			statusMessages = new ArrayList<StatusMessage>();
		}

		activeStatus = StatusMessageManager.getInstance().getActiveStatusMessage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps the compose item from being added twice when the menu is recreated.
		menu.clear();
		SubMenu subMenu = menu.addSubMenu(0, add_new_status, 0, LocaleController.getString("New Status Message", R.string.new_status_message))
				.setIcon(R.drawable.compose_new);

		// always show as action
		((SupportMenuItem) subMenu.getItem()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result;
		// The action bar's Up button behaves like Back.
		if (id == android.R.id.home) {
			onBackPressed();
			result = true;
		}
		else {
			// Opens the composer, then still lets the superclass decide the returned value.
			if (id == add_new_status) {
				addNewStatusMessage();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void addNewStatusMessage() {
		Intent intent = new Intent(this, NewStatusMessageActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.open_next, R.anim.close_main);
	}
	
	@Override
	public boolean didReceivedNotification(int id, Object... args) {
		boolean result = true;
		if (!super.didReceivedNotification(id, args)) {
			switch (id) {
				case 1012: {
					//reload
					reloadStatusMessages();
				}
				break;
				default:
					result = false;
					break;
			}
		}
		return result;
	}
}
