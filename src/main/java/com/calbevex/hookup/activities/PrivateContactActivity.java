/*
 * Lists the contacts stored as private and lets the user add more. refreshList loads them from
 * ContactManager on a worker thread, then fills the list adapter and shows an info text when there
 * are none. The add menu item opens a multi-select contact picker. Notification 1026 brings a
 * selection mode and a map of chosen contacts, and a non-empty PRIVATE_CONTACTS selection is sent
 * to the server; notification 1006 reloads the list.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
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
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.SettingsItemType;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivateContactActivity  extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView contactsListView;
    private ProgressBar progressBar;
    private TextView infoView;
    private List<UserContact> privateContacts;
    private BaseListAdapter<UserContact> adapter;
    /**
     * Menu id of the add action, created in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int add_contacts = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        activityView = getLayoutInflater().inflate(R.layout.private_contacts_activity, null);
        contactsListView = (ListView)activityView.findViewById(R.id.contacts_listview);
        progressBar = (ProgressBar)activityView.findViewById(R.id.progress);
        contactsListView.setOnItemClickListener(this);
        infoView = (TextView)activityView.findViewById(R.id.private_info);
        privateContacts = new ArrayList<UserContact>();


        adapter = new BaseListAdapter<UserContact>(this,privateContacts){
            @Override
            public void postRender(BaseListAdapter.BaseViewHolder holder, BaseListItem item, int position) {
                super.postRender(holder, item, position);
            }
        };
        contactsListView.setAdapter(adapter);
        setContentView(activityView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Private Contacts");
        // Registers for ids 1006 and 1026, which didReceivedNotification handles.
        NotificationCenter.getInstance().addObserver(this, 1006);
        NotificationCenter.getInstance().addObserver(this, 1026);
        refreshList();

    }


    /**
     * Runs on the worker thread. A null result becomes an empty list, so the size check and the
     * adapter never see null.
     */
    private void loadData() {
        privateContacts = ContactManager.getInstance().getPrivateContacts();
        if(privateContacts==null) privateContacts = new ArrayList<UserContact>();
        Log("Private", "count: " + privateContacts.size());
    }

    private void refreshList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loadData();
                return null;
            }
            // The progress bar is shown before the load starts, and any error while showing it is
            // swallowed.
            @Override
            protected void onPreExecute() {
                try {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) { }
            }
            @Override
            protected void onPostExecute(Void aVoid) {

                // The info text is visible only when there is nothing to list.
                if (privateContacts == null || privateContacts.size() == 0) {
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.INVISIBLE);
                }
                if(adapter!=null)
                    adapter.updateList(privateContacts);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // Ends the pull-to-refresh spinner from the base activity when there is one.
                if (mPullToRefreshLayout != null)
                    mPullToRefreshLayout.setRefreshComplete();
            }
        }.execute();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case add_contacts:
                addContacts();
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        // The item has a null title, so it shows only its icon and is always on the action bar.
        SupportMenuItem item = (SupportMenuItem)menu.add(0,add_contacts,0,null);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.add);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The mode extra carries the enum name, "PRIVATE_CONTACTS", which is the same mode the 1026
     * handler checks for.
     */
    private void addContacts(){
        Intent intent = new Intent(this,SelectContactActivity.class);
        intent.putExtra("multi",true);
        intent.putExtra("mode", SettingsItemType.PRIVATE_CONTACTS.name());
        startActivity(intent);
    }


    @Override
    public boolean didReceivedNotification(int id, Object... args) {

        // Handles these ids only when the base class did not, and always reports the notification
        // as handled.
        if(!super.didReceivedNotification(id, args)) {
            switch (id){
                case 1006:
                    refreshList();
                    break;
                case 1026:
                    try{
                        // args[0] is the selection mode, and args[1] maps a Long key to a String
                        // for each selected contact; only the String values are sent. A bad cast
                        // or too few args is caught and printed.
                        SettingsItemType mode = (SettingsItemType) args[0];
                        HashMap<Long, String> selectedHashes = (HashMap<Long,String>)args[1];
                        ArrayList<String>hashes = new ArrayList<String>(selectedHashes.values());
                        Log("Priv", "Contacts" + hashes);
                        if (mode == SettingsItemType.PRIVATE_CONTACTS && selectedHashes!=null && selectedHashes.size()>0) {
                            WebSocketManager.getInstance().addNoHookupContacts(hashes);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }

        return true;
    }
}
