/*
 * Lists the user's chat sessions and opens a chat when a session row is tapped. A load reads all
 * sessions from ChatManager on an AsyncTask worker thread and puts an invite placeholder in place
 * of a null or empty result. On the main thread it then updates the adapter, the empty-state views
 * and MainActivity's messages badge. While a row is rendered, the session's room id is parsed as a
 * hashed phone to find the contact, and Picasso loads that contact's picture or a default one.
 * Loads start from setUserVisibleHint and refreshList. The options menu adds a collapsible search
 * field whose listeners do not change the list.
 */
package com.calbevex.hookup.ui.Views;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.adapters.InviteContactItem;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.ui.BaseFragment;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MessagesListFragment extends BaseFragment {


    private static final String TAG = "MessagesListFragment";
    /**
     * Replaced by every loadData run on the worker thread. onPostExecute then passes it to the
     * adapter on the main thread.
     */
    List<BaseListItem> sessions;
    android.widget.ListView listView;

    private int divHeight;

    /**
     * Becomes true once setUserVisibleHint has started a load, so a later visibility change
     * reloads only when asked to or when no sessions are held.
     */
    private boolean messagesLoaded;

    private ProgressBar progressBar;

    private BaseListAdapter<BaseListItem> messagesListAdapter;

    private View noMessagesView;

    private TextView noMessagesTextView;

    private SearchView searchView;

    private SupportMenuItem searchItem;

    private static final int messages_list_menu_new_messages = 1;
    private static final int messages_list_menu_new_chat = 2;
    private static final int messages_list_menu_new_secret_chat = 3;
    private static final int messages_list_menu_contacts = 4;
    private static final int messages_list_menu_settings = 5;

    @Override
    public String getTitle() {
        return "Messages";
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The search item uses id 0. Its show-as-action flags keep it in the action bar and let it
        // expand into the SearchView set below.
        searchItem = (SupportMenuItem) menu.add(0,  0, 0, LocaleController.getString("Search", R.string.Search))
                .setIcon(R.drawable.ic_ab_search);
        searchItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A new SearchView is created each time the menu is built. It is stored in the field so
        // that the collapse listener can clear its query.
        searchItem.setActionView(searchView = new SearchView(parentActivity));
        // The query text field is found by its appcompat id. If the layout has no such view, the
        // result is null and the styling is skipped.
        TextView tv = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (tv != null) {
            tv.setTextColor(Color.WHITE);
            // swap the cursor drawable through reflection, there is no public setter
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                // If the field lookup or assignment throws, the error is logged and only the white
                // text color stays in effect.
                f.set(tv, R.drawable.search_carret);
            } catch (Exception e) {
                AppUtilities.logError(e);
            }
        }
        ImageView img = (ImageView)searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);

        // Both callbacks return true, which reports the event as handled. Neither one filters the
        // list or changes it.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });

        searchItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (parentActivity != null) {
                    // While the search field is open, the action bar shows the launcher icon.
                    parentActivity.getSupportActionBar().setIcon(R.drawable.launcher);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the query without submitting it, so the field starts empty the
                // next time it opens.
                searchView.setQuery("", false);
                return true;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadData() {

        // Whatever allChatSessions returns replaces sessions. A null or empty result becomes a new
        // list holding only the invite placeholder.
        sessions = ChatManager.getInstance().allChatSessions();
        if (sessions == null || sessions.size() == 0) {
            sessions = new ArrayList<BaseListItem>();
            sessions.add(new InviteContactItem());
        }


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Because of the grouping, a load starts when the fragment is visible and either no load
        // has started or shouldReloadMessages is set. It also starts whenever sessions is null or
        // empty, visible or not. Example: before any load, sessions is null, so even a call with
        // false starts one.
        if (isVisibleToUser && (!messagesLoaded || BeepApplication.shouldReloadMessages) || (sessions == null || sessions.size() == 0)) {
            loadMessages();
            messagesLoaded = true;
            BeepApplication.shouldReloadMessages = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.messages_list, container, false);
            listView = (android.widget.ListView)fragmentView.findViewById(R.id.messages_list_view);
            progressBar = (ProgressBar)fragmentView.findViewById(R.id.progress);
            noMessagesView = fragmentView.findViewById(R.id.no_messages_view);
            noMessagesTextView = (TextView)fragmentView.findViewById(R.id.no_messages_text);

            divHeight = listView.getDividerHeight();

            // The adapter is built with the application context, not the activity.
            messagesListAdapter = new BaseListAdapter<BaseListItem>(parentActivity.getApplicationContext(), new ArrayList<BaseListItem>()) {

                @Override
                public boolean isEnabled(int position) {
                    // The invite placeholder row cannot be clicked. Rows are read from the adapter,
                    // which changes only on the main thread, not from sessions, which a load
                    // replaces in the background.
                    if (getItem(position) instanceof InviteContactItem) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void postRender(BaseViewHolder viewHolder, BaseListItem item, int position) {
                    super.postRender(viewHolder, item, position);
                    if (item instanceof ChatSession) {
                        Log(TAG, "Room Id: " + ((ChatSession)item).getRoomId());
                        listView.setDividerHeight(divHeight);
                        try {
                            final ChatSession session = (ChatSession)item;
                            // the room id is the other contact's hashed phone
                            final Long chatRoomId = Long.parseLong(session.getRoomId());
                            UserContact contact = ContactManager.getInstance().findByHashedPhone(chatRoomId);
                            if (contact != null) {
                                // The picture is resized to 100 by 100, center-cropped and
                                // rounded. The profile drawable shows while it loads.
                                Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(contact.getProfileImageFile()))
                                        .placeholder(R.drawable.profile).resize(100, 100).centerCrop().transform(new RoundedTransformation())
                                        .into(viewHolder.imageView);
                            } else {
                                Picasso.with(BeepApplication.applicationContext).load(R.drawable.profile).into(viewHolder.imageView);
                            }
                        } catch (Exception e) {
                            Picasso.with(BeepApplication.applicationContext).load(R.drawable.profile).into(viewHolder.imageView);
                        }
                    } else if (item instanceof InviteContactItem) {
                        // Same single divider rule as in the contacts list. An invite row sets the
                        // height to 0, and a session row restores divHeight.
                        listView.setDividerHeight(0);
                        viewHolder.imageView.setImageResource(R.drawable.invitechat);
                        // Hides the title, so the invite row shows only its image.
                        viewHolder.titleTextView.setVisibility(View.GONE); ;
                    }
                }
            };
            listView.setAdapter(messagesListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position goes to the adapter without subtracting header views.
                    // Rows that are not ChatSessions are ignored.
                    if (messagesListAdapter.getItem(position) instanceof ChatSession) {
                        ChatSession chatSession = (ChatSession)messagesListAdapter.getItem(position);
                        if (parentActivity != null && parentActivity instanceof MainActivity) {
                            ((MainActivity)parentActivity).showChat(chatSession.getRoomId());
                        }
                    }

                }
            });


        } else {
            ViewGroup parent = (ViewGroup)fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        Log("MessagesListFragment", "onCreateView");
        return fragmentView;
    }

    public void refreshList() {
        loadMessages();
    }


    /**
     * Each call builds and runs a new AsyncTask. There is no guard against a load that is still
     * running.
     */
    private void loadMessages() {
        AsyncTask<Void, Void, Void> loadMessages = new AsyncTask<Void, Void, Void> () {
            @Override
            protected Void doInBackground(Void... params) {
                loadData();
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            protected void onPostExecute(Void result) {
                if (messagesListAdapter != null) {
                    // Runs on the main thread and copies the current sessions into the adapter.
                    messagesListAdapter.updateList(sessions);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (sessions == null || sessions.size() == 0) {
                    if (noMessagesView != null) {
                        noMessagesView.setVisibility(View.VISIBLE);
                    }
                    if (noMessagesTextView != null) {
                        noMessagesTextView.setText(getString(R.string.no_messages));
                    }
                } else {
                    if (noMessagesView != null) {
                        noMessagesView.setVisibility(View.GONE);
                    }
                    if (noMessagesTextView != null) {
                        noMessagesTextView.setText("");
                    }
                }
                // The messages badge is refreshed after every load, whether or not any sessions
                // were found.
                if (parentActivity instanceof MainActivity) {
                    ((MainActivity)parentActivity).setMessagesBadge();
                }
            }

        };
        loadMessages.execute();
    }

}
