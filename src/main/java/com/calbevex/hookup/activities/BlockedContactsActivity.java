/*
 * Lists the contacts ContactManager marks as blocked, reusing the contact picker layout with its
 * progress view hidden. loadContacts builds each row from the contact's name, status message,
 * picture file and hashed phone. A tap asks for confirmation and then sends an unblock request
 * with that hash over the WebSocket. The list is never edited locally: it is rebuilt only when
 * 1012 arrives, on the UI thread, and BaseActivity.onDestroy removes the 1012 observer.
 */
package com.calbevex.hookup.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked contacts. Tapping one asks to unblock it; the server's reply updates the contact and
 * posts 1012, which reloads the list.
 */
public class BlockedContactsActivity extends BaseBackActivity {

    /**
     * The click handler reads the tapped row from this list by its position.
     */
    private final List<BaseListAdapter.BlockedContactListItem> items = new ArrayList<BaseListAdapter.BlockedContactListItem>();
    private BaseListAdapter<BaseListAdapter.BlockedContactListItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityView = getLayoutInflater().inflate(R.layout.activity_select_contact, null);
        activityView.findViewById(R.id.progress).setVisibility(View.GONE);
        ListView listView = (ListView) activityView.findViewById(R.id.contacts_list_view);
        adapter = new BaseListAdapter<BaseListAdapter.BlockedContactListItem>(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BaseListAdapter.BlockedContactListItem item = items.get(position);
                showConfirmDialog("Unblock " + item.getNotificationTitle() + "?", getString(R.string.unblock),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The hash is the contact's hashed phone stored in loadContacts;
                                // the row stays until the server's reply triggers 1012.
                                WebSocketManager.getInstance().unblockContact(item.getMap().getLongForKey("hash"));
                            }
                        });
            }
        });
        setContentView(activityView);
        getSupportActionBar().setTitle("Blocked Contacts");
        // Registered after the adapter exists, since handling 1012 reloads through it.
        NotificationCenter.getInstance().addObserver(this, 1012);
        loadContacts();
    }

    private void loadContacts() {
        // A fresh list on each load, so contacts no longer blocked drop out; an empty result
        // empties the screen.
        List<BaseListAdapter.BlockedContactListItem> rows = new ArrayList<BaseListAdapter.BlockedContactListItem>();
        for (UserContact contact : ContactManager.getInstance().blockedContacts()) {
            BaseListAdapter.BlockedContactListItem item = new BaseListAdapter.BlockedContactListItem();
            item.setNotificationTitle(contact.nameOrUsername());
            item.setNotificationSubTitle(contact.statusMessageOrEmpty());
            item.put("image", contact.getProfileImageFile());
            item.put("hash", contact.getHashedPhone());
            rows.add(item);
        }
        adapter.updateList(rows);
    }

    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        // BaseActivity's ids are handled first; only ids it leaves unhandled reach the 1012 check.
        if (super.didReceivedNotification(id, args)) {
            return true;
        }
        if (id == 1012) {
            // Posted to the UI thread because loadContacts updates the adapter and the
            // notification may come from another thread.
            Utilities.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    loadContacts();
                }
            });
            return true;
        }
        return false;
    }
}
