/*
 * Shows the user's friends in a list and keeps it current. A load reads the friends from
 * ContactManager on an AsyncTask worker thread and puts an invite placeholder in place of an empty
 * result. It then hands the list to the adapter on the main thread, hides the progress bar and
 * ends any pull-to-refresh. Loads start when the fragment becomes visible for the first time, when
 * BeepApplication asks for a reload, when notification 1006 arrives, or through refreshList.
 * Pull-to-refresh and the refresh button in the empty view ask WebSocketManager for friends
 * instead of reading the local list. The options menu opens a submenu whose two entries call
 * MainActivity to invite friends or sync contacts.
 */
package com.calbevex.hookup.ui.Views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.adapters.InviteContactItem;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.ui.BaseFragment;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ContactsListFragment extends BaseFragment {

    /**
     * Item ids of the two submenu entries. onOptionsItemSelected switches on these values; they do
     * not clash with id 1, which is the id of the submenu's own item.
     */
    private static final int INVITE_MENU = 100;
    private static final int SYNC_MENU = 101;

    List<BaseListItem> contacts;
    View noFriendsView;
    android.widget.ListView listView;
    Integer[] icons = null;

    /**
     * Becomes true once setUserVisibleHint has started the first load, so later visibility changes
     * reload only when asked to or when the list is empty.
     */
    private boolean contactsLoaded;
    private TextView noFriendsTextView;

    final String items[] = new String[] {"Chat", "Get Lucky", "Recommend", "Block"};


    private BaseListAdapter<BaseListItem> contactsListAdapter;

    /**
     * Set while loadData builds the list. A loadData call that finds it set returns at once and
     * leaves contacts as it is.
     */
    private boolean loadingData;

    private ProgressBar progressBar;

    /**
     * The list's own divider height, read once when the view is built. postRender sets it back for
     * contact rows after an invite row has set it to zero.
     */
    private int divHeight;


    private ViewGroup contactsHeader;

    private ImageButton showUsersButton;

    private ImageButton showFriendsButton;

    private SupportMenuItem searchItem;

    private SearchView searchView;

    @Override
    public String getTitle() {
        return "Contacts";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids report true even when the host is not a MainActivity and nothing happens.
        // Any other id goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case INVITE_MENU:
                if (parentActivity instanceof MainActivity) {
                    ((MainActivity)parentActivity).doInviteFriends();
                }
                break;
            case SYNC_MENU:
                if (parentActivity instanceof MainActivity) {
                    ((MainActivity)parentActivity).syncContacts();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The submenu's own item is always shown in the action bar with the options icon, and
        // tapping it opens the Invite and Sync Contacts entries added below.
        SubMenu menuItem = menu.addSubMenu(Menu.NONE, 1, 0, LocaleController.getString("Invite", R.string.invite)).setIcon(R.drawable.options);
        ((SupportMenuItem) menuItem.getItem()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.add(Menu.NONE, INVITE_MENU, 0, LocaleController.getString("Invite", R.string.invite)).setIcon(R.drawable.add_profile_pic);
        menuItem.add(Menu.NONE, SYNC_MENU, 0, LocaleController.getString("Sync Contacts", R.string.sync_contacts)).setIcon(R.drawable.contacts);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs on the AsyncTask worker thread. loadingData is cleared here once the list is built, so a
     * reload requested while one is running loads again after it. Afterwards the list always holds
     * at least one item: either the friends or the invite placeholder.
     */
    private void loadData() {
        if (!loadingData) {
            loadingData = true;
            // Builds a new ArrayList from the manager's friends each time, so contacts points to a
            // new list object after every load. onPostExecute hands that list to the adapter.
            contacts = new ArrayList<BaseListItem>(ContactManager.getInstance().getFriends());
            if (contacts.size() == 0) {
                contacts = new ArrayList<BaseListItem>();
                contacts.add(new InviteContactItem());
            }
            loadingData = false;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in fragmentView and built only on the first call. Later calls
        // reuse it, and the else branch first detaches it from its old parent, because a view can
        // have only one parent.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.contacts_list, container, false);
            listView = (android.widget.ListView)fragmentView.findViewById(R.id.contacts_list_view);

            progressBar = (ProgressBar)fragmentView.findViewById(R.id.progress);

            noFriendsView = fragmentView.findViewById(R.id.no_friends_view);

            noFriendsTextView = (TextView)fragmentView.findViewById(R.id.no_friends_text);
            // Cleared until a load finishes, so no message shows before the result is known.
            noFriendsTextView.setText("");
            // A load started before the view was created may have filled contacts already.
            if (contacts == null) {
                contacts = new ArrayList<BaseListItem>();
            }

            noFriendsView.findViewById(R.id.refresh_contacts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays disabled until a later onPostExecute enables it again,
                    // which stops repeated requests while one is pending.
                    v.setEnabled(false);
                    WebSocketManager.getInstance().requestFriends();
                }
            });

            OnRefreshListener onRefreshListener = new OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    WebSocketManager.getInstance().requestFriends();
                }
            };

            // The pull-to-refresh layout is inserted into the fragment's root view, and only the
            // list view can be pulled. Every load's onPostExecute calls setRefreshComplete to stop
            // the indicator.
            mPullToRefreshLayout = new PullToRefreshLayout(fragmentView.getContext());

            ActionBarPullToRefresh.from(getActivity())
                    .insertLayoutInto((ViewGroup) fragmentView)
                    .theseChildrenArePullable(listView)
                    .options(Options.create()
                            .build())
                    .listener(onRefreshListener)
                    .setup(mPullToRefreshLayout);

            // Read before any row is rendered, because postRender changes the divider height
            // later.
            divHeight = listView.getDividerHeight();

            // The adapter keeps its own list, which onPostExecute refills from contacts.
            contactsListAdapter = new BaseListAdapter<BaseListItem>(parentActivity, new ArrayList<BaseListItem>()) {

                @Override
                public boolean isEnabled(int position) {
                    // The invite placeholder row cannot be clicked. If getItem throws, the row is
                    // treated as enabled.
                    try {
                        if (getItem(position) instanceof InviteContactItem) {
                            return false;
                        }
                    } catch (Exception e) {}
                    return true;
                }

                @Override
                public void postRender(BaseViewHolder viewHolder, BaseListItem item, int position) {
                    super.postRender(viewHolder, item, position);
                    if (item instanceof InviteContactItem) {
                        // A ListView has one divider height for all rows, so the last row rendered
                        // decides it. An invite row sets it to 0 and any other row restores
                        // divHeight.
                        listView.setDividerHeight(0);
                        viewHolder.imageView.setImageResource(R.drawable.invitecontact);
                        viewHolder.titleTextView.setText("Invite");
                        // Only the title text of the invite row responds to taps, and it starts
                        // sharing through MainActivity. The row itself stays disabled by
                        // isEnabled.
                        viewHolder.titleTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (parentActivity instanceof MainActivity) {
                                    ((MainActivity)parentActivity).shareWhatsApp();
                                }
                            }
                        });
                    } else {
                        listView.setDividerHeight(divHeight);
                    }
                }
            };
            listView.setAdapter(contactsListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        if (parentActivity == null || !(parentActivity instanceof MainActivity)) {
                            return ;
                        }
                        // ListView positions count header views, so headers are subtracted to
                        // index into the adapter's rows as shown. A non-contact item fails the
                        // cast and is caught below.
                        UserContact uc = (UserContact) contactsListAdapter.getItem(position - listView.getHeaderViewsCount());
                        ((MainActivity)parentActivity).showContactProfile(uc.getHashedPhone());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Long press on a row that is not a UserContact fails the cast, and the
                        // empty catch ignores it. The handler returns true either way, which
                        // consumes the long press so that no normal click follows.
                        UserContact uc = (UserContact) contactsListAdapter.getItem(position - listView.getHeaderViewsCount());
                        if (parentActivity != null && parentActivity instanceof MainActivity) {
                            ((MainActivity)parentActivity).showContactMenuDialog(uc.getHashedPhone(), uc.nameOrUsername(), uc.getFeelingStatus(), uc.getProfileImageFile());
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        } else {
            // Detaching before returning lets the fragment manager attach the reused view to the
            // new container.
            ViewGroup parent = (ViewGroup)fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while visible, and then only if no load has started yet,
        // BeepApplication.shouldReloadContacts is set, or contacts is null or empty. Example: on
        // first display contactsLoaded is false, so a load starts and the flag becomes true.
        if (isVisibleToUser && (!contactsLoaded ||  BeepApplication.shouldReloadContacts ||
                contacts == null || contacts.size() == 0)) {
            loadContacts();
            contactsLoaded = true;
            // The flag is a static field on BeepApplication. Clearing it here uses up the reload
            // request, so later visibility changes skip the load.
            BeepApplication.shouldReloadContacts = false;
        }
    }

    private void loadContacts() {
        // A new AsyncTask is built on each call, since a task instance can run only once. Several
        // loads can therefore overlap.
        AsyncTask<Void, Void, Void> loadContacts = new AsyncTask<Void, Void, Void> () {
            @Override
            protected Void doInBackground(Void... params) {
                loadData();
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress bar is null if a load starts before onCreateView has run, so each
                // view access is checked.
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            protected void onPostExecute(Void result) {
                if (contactsListAdapter != null) {
                    // Runs on the main thread, after doInBackground has replaced contacts, and
                    // copies the current list into the adapter.
                    contactsListAdapter.updateList(contacts);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (contacts == null || contacts.size() == 0) {
                    if (noFriendsView != null) {
                        noFriendsView.setVisibility(View.VISIBLE);
                    }
                    if (noFriendsTextView != null) {
                        noFriendsTextView.setText(getString(R.string.no_contacts));
                    }
                } else {
                    if (noFriendsView != null) {
                        noFriendsView.setVisibility(View.GONE);
                    }
                    if (noFriendsTextView != null) {
                        noFriendsTextView.setText("");
                    }
                }
                if (noFriendsView != null) {
                    // Lets the user ask again once this answer is shown.
                    noFriendsView.findViewById(R.id.refresh_contacts).setEnabled(true);
                }
                if (listView != null) {

                }
                if (mPullToRefreshLayout != null) {
                    // Ends the pull-to-refresh indicator after every load, whether the load came
                    // from a pull or not.
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }

        };
        loadContacts.execute();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
        public boolean didReceivedNotification(int id, Object... args) {
        // The superclass gets the notification first. The id is checked here only when the
        // superclass reports that it did not handle it.
        boolean result = super.didReceivedNotification(id, args);
        if (!result) {
            switch (id) {
                // friends list changed
                case 1006:
                    refreshList();
                    break;
            }
        }
        return false;
    }

    /**
     * Public way to reload the list. It takes the same path as notification 1006.
     */
    public void refreshList() {
        loadContacts();
    }
}
