/*
 * Lets the user pick contacts from a list and reports the picks through NotificationCenter.
 * onCreate reads the mode and title from the intent extras, builds the list with an adapter that
 * draws a check mark beside each selected contact, and starts refreshList. refreshList runs
 * loadData on a background thread, which fills contacts only for the PRIVATE_CONTACTS mode, then
 * hands the list to the adapter on the UI thread. Each tap toggles a contact's hashed phone in
 * selectedIds and refreshes again, and the Done item posts notification 1026 with the mode and
 * selectedIds before closing the screen.
 */
package com.calbevex.hookup.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.SettingsItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Stays null when the "mode" extra is missing or names no SettingsItemType constant, in which
     * case loadData loads nothing and the list stays empty.
     */
    private SettingsItemType mode;
    private Boolean isMultiSelect = false;

    protected List<UserContact> contacts;
    protected BaseListAdapter<UserContact> adapter;
    protected ListView contactsListView;

    /**
     * Selected contacts keyed by hashed phone, with the same number as a string for the value;
     * this map is the payload of the Done notification.
     */
    private HashMap<Long, String> selectedIds = new HashMap<Long, String>();
    private ProgressBar progressBar;

    /**
     * Menu item id for the Done action, matched in onOptionsItemSelected.
     */
    private static final int done = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();

        if (data != null) {
            if (data.containsKey("mode")) {
                // valueOf throws IllegalArgumentException for an unknown name; catching it leaves
                // mode null rather than crashing the screen.
                try {
                    mode = SettingsItemType.valueOf(data.getString("mode"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (data.containsKey("multi")) {
                isMultiSelect = data.getBoolean("multi");
            }
        }

        activityView = getLayoutInflater().inflate(R.layout.activity_select_contact, null);

        contactsListView = (ListView) activityView.findViewById(R.id.contacts_list_view);
        contactsListView.setOnItemClickListener(this);

        progressBar = (ProgressBar) activityView.findViewById(R.id.progress);

        contacts = new ArrayList<UserContact>();
        adapter = new BaseListAdapter<UserContact>(this, contacts) {
            @Override
            public void postRender(BaseViewHolder holder, BaseListItem item, int position) {
                super.postRender(holder, item, position);

                if (holder instanceof ContactViewHolder) {
                    ContactViewHolder contactHolder = (ContactViewHolder)holder;
                    // hide the online status indicator
                    contactHolder.onlineStatusView.setVisibility(View.INVISIBLE);
                }

                // Every render re-checks selectedIds, so a check mark appears or disappears once
                // the list is redrawn after a tap.
                if (item instanceof UserContact) {
                    if (selectedIds != null) {
                        if (selectedIds.containsKey((((UserContact) item).getHashedPhone()))) {
                            holder.detailsView.setImageResource(R.drawable.checker);
                            holder.detailsView.setVisibility(View.VISIBLE);
                        } else {
                            holder.detailsView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };
        contactsListView.setAdapter(adapter);

        setContentView(activityView);

        if (data != null && data.containsKey("title")) {
            getSupportActionBar().setTitle(data.getString("title"));
        } else {
            getSupportActionBar().setTitle("Select Contacts");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshList(true);
    }

    private void loadData() {
        // no mode given or an unknown one: nothing to load
        if (mode == null) {
            return;
        }

        switch (mode) {
            case PRIVATE_CONTACTS:
                // Replaces the contacts reference rather than filling the existing list, so the
                // adapter only sees the new data when onPostExecute calls updateList.
                contacts = ContactManager.getInstance().getNonPrivateFriends();
                break;

            default:

                break;
        }
    }

    /**
     * Every call reloads the data from ContactManager; showProgress is false for tap refreshes so
     * the spinner does not flash on each selection.
     */
    private void refreshList(final boolean showProgress) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadData();
                return null;
            }

            protected void onPreExecute() {
                if (showProgress && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPostExecute(Void o) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Runs on the UI thread, after loadData has finished in the background, so the
                // adapter is only touched from the main thread.
                adapter.updateList(contacts);
            }

        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The item has no title; its action view supplies the visible Done text, and clicks on
        // that view go to the listener below, not to onOptionsItemSelected.
        SupportMenuItem doneItem = (SupportMenuItem) menu.add(0, done, 0, null);
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        doneItem.setActionView(R.layout.group_create_done_layout);
        TextView doneTextView = (TextView) doneItem.getActionView().findViewById(R.id.done_button);
        doneTextView.setText(LocaleController.getString("Done", R.string.done));
        doneTextView.setClickable(true);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the mode together with the live selectedIds map, then leaves the screen;
                // the same two steps run when the done id reaches onOptionsItemSelected.
                NotificationCenter.getInstance().postNotificationName(1026, mode, selectedIds);
                onBackPressed();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /*
     Triggered when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // perform this action if the home/back button is pressed
            case android.R.id.home:
                this.onBackPressed();
                break;

            case done:
                NotificationCenter.getInstance().postNotificationName(1026, mode, selectedIds);
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (position < contacts.size()) {
            // The header count is subtracted so the index matches contacts; for example with no
            // headers, tapping row 2 picks contacts.get(2).
            UserContact selectedContact = contacts.get(position - contactsListView.getHeaderViewsCount());

            // A tap toggles selection: a contact already in the map is removed, otherwise it is
            // added.
            if (selectedIds.containsKey(selectedContact.getHashedPhone())) {
                selectedIds.remove(selectedContact.getHashedPhone()) ;
            } else {
                selectedIds.put(selectedContact.getHashedPhone(), "" + selectedContact.getHashedPhone());
            }

            // Refreshes without the spinner so the adapter redraws and the check marks match
            // selectedIds.
            refreshList(false);
        }
    }
}
