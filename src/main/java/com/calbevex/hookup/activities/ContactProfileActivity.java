/*
 * Shows the profile of one stored contact, identified by the hashed phone passed in the launching
 * intent, and offers actions on it. onCreate reads the extras, builds the header icons, two list
 * adapters, a scroll listener and pull-to-refresh, then starts loadUI, which runs loadData on a
 * background thread and setProfile on the main thread. setProfile picks the screen's mode from the
 * contact: a mutual friend gets chat and get-lucky icons plus a friends list, and anyone else gets
 * a single introduction-request row. Pull-to-refresh and onCreate ask the server for the contact's
 * friends, notifications 1008 and 1009 trigger refreshUI, and 1014 starts a hookup chat. Menu
 * items, list taps, dialogs and in-app notifications lead to blocking, chats, photos or other
 * profiles.
 */
package com.calbevex.hookup.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.dialogs.GetLuckyDialog;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.ContactFriend;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Receives the get-lucky dialog's ok and cancel callbacks and the list's item taps, besides the
 * profile behaviour it inherits.
 */
public class ContactProfileActivity extends BaseProfileActivity implements GetLuckyDialog.DialogListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ContactProfileActivity";
    private ImageView chatIconImageView;
    private ImageView getLuckyImageView;
    private BaseListAdapter<ContactFriend> friendsListAdapter;
    private BaseListAdapter<BaseListAdapter.IntroRequestButtonItem> introRequestAdapter;
    private UserContact contact;
    private List<ContactFriend> friends;
    private String defaultTitle;
    /**
     * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; only one of the two
     * is added at a time, chosen by the contact's blocked state.
     */
    private final int block_contact = 10;
    private final int unblock_contact = 11;
    private List<BaseListAdapter.IntroRequestButtonItem> introItems;

    /**
     * Boxed so it can be null when the intent has no extras; startChat treats null as false.
     */
    private Boolean fromChat;
    private boolean fromQuestion;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPullToRefreshLayout != null) {
        }
    }

    /**
     * Runs on loadUI's background thread. When hashedPhone is set, contact is replaced by the
     * lookup result, which may be null; friends and photos are replaced only when a contact is
     * found, so a failed lookup leaves the lists from onCreate.
     */
    private void loadData() {
        if (hashedPhone != null) {
            contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
            if (contact != null) {
                friends = contact.getFriends();
                photos = PhotoManager.getInstance().getUserPhotos(hashedPhone);
            }
        }
        if (contact != null) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes items already present, so rebuilding the menu does not add a second options
        // submenu.
        menu.clear();
        if (contact != null) {
            // The submenu item has id 0 and is forced into the action bar through the support
            // cast; it exists only when a contact was loaded.
            SubMenu optionsMenu =
                    menu.addSubMenu(Menu.NONE, 0, 0, LocaleController.getString("Options", R.string.options)).setIcon(R.drawable.options);
            ((SupportMenuItem) optionsMenu.getItem()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // An unblocked contact gets Block and a blocked one gets Unblock, so the submenu
            // always holds exactly one entry.
            if (!contact.isBlocked()) {
                optionsMenu.add(Menu.NONE, block_contact, 0, LocaleController.getString("Block", R.string.block));
            } else {
                optionsMenu.add(Menu.NONE, unblock_contact, 0, LocaleController.getString("Unblock", R.string.unblock));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void showPhotoSlide(int index) {
        super.showPhotoSlide(index);
        // Hands the photo viewer the contact's hash, the tapped index and the contact's display
        // name.
        Intent photoView = new Intent(this, PhotoViewActivity.class);
        photoView.putExtra("id", hashedPhone);
        photoView.putExtra("index", index);
        photoView.putExtra("from_contact", contact.nameOrUsername());
        startActivity(photoView);
    }

    @Override
    protected void loadUI() {
        // loadData touches only stored data and runs off the main thread; every view update waits
        // for onPostExecute, which runs on the main thread. setProfile is called even when no
        // contact was found, so the screen still picks a mode.
        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... args) {
                loadData();
                return null;
            }

            protected void onPostExecute(Void arg0) {
                setProfile();

                // The photo adapter and photo list may both be null; the list is refreshed only
                // when both exist.
                if (adapter != null && photos != null) {
                    adapter.updateList(photos);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // Ends the spinner of a pull started by the refresh listener set up in onCreate.
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }
        };

        loadTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and the lists created before super.onCreate, so these fields hold values
        // whenever the base onCreate runs.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            // Bundle.getLong returns 0 when the key is missing, so hashedPhone is never null after
            // this line when extras exist.
            hashedPhone = b.getLong("id");
            fromChat = b.containsKey("from_chat") ? b.getBoolean("from_chat") : false;
            fromQuestion = b.containsKey("from_question") ? b.getBoolean("from_question") : false;
        }

        friends = new ArrayList<>();
        photos = new ArrayList<>();

        // Call into the base behavior.
        super.onCreate(savedInstanceState);


        // Both icons live in the header view and are reached only after super.onCreate has run.
        chatIconImageView = (ImageView) profileHeaderView.findViewById(R.id.contact_profile_chat);
        getLuckyImageView = (ImageView) profileHeaderView.findViewById(R.id.contact_profile_get_lucky);
        getLuckyImageView.setClickable(true);
        getLuckyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGetLucky();
            }
        });

        // Corner radius 3 here; setProfile swaps in a radius-0 bitmap once the contact turns out
        // to be a mutual friend.
        getLuckyImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.get_lucky, 3));

        chatIconImageView.setClickable(true);
        chatIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat();
            }
        });

        // INVISIBLE rather than GONE keeps the header layout stable while setProfile decides
        // whether to show them.
        getLuckyImageView.setVisibility(View.INVISIBLE);
        chatIconImageView.setVisibility(View.INVISIBLE);

        // The friends adapter below wraps this new list; later loads pass a replacement list
        // through updateList in setProfile.
        friends = new ArrayList<>();
        introItems = new ArrayList<>();
        // One placeholder item makes the intro adapter render exactly one row, the request prompt.
        BaseListAdapter.IntroRequestButtonItem introItem = new BaseListAdapter.IntroRequestButtonItem();
        introItems.add(introItem);

        // The intro row's text names the contact and its image sends the request after a confirm
        // dialog; the text is set only when a contact with a name is loaded.
        introRequestAdapter = new BaseListAdapter<BaseListAdapter.IntroRequestButtonItem>(this, introItems) {
            @Override
            public void postRender(BaseViewHolder holder, BaseListItem item, int position) {
                super.postRender(holder, item, position);
                if (item instanceof BaseListAdapter.IntroRequestButtonItem) {
                    if (contact != null && contact.nameOrUsername() != null) {
                        // formattedName(true) is inserted into HTML, and the <br/> splits the
                        // prompt into two lines.
                        holder.titleTextView.setText(Html.fromHtml("You are not on " + contact.formattedName(true) + "'s Beep contacts.<br/>Request to be added."));
                    }

                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // sendIntro needs the stored contact; a hash matching none sends nothing.
                            if (contact == null) {
                                return;
                            }
                            showConfirmDialog("A request will be sent to " + contact.getFirstName(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    sendIntro();
                                }
                            });
                        }
                    });
                }
            }
        };

        // Rows are customised after the base rendering: the current user's own row reads "You",
        // hides its details and shows the user's own picture.
        friendsListAdapter = new BaseListAdapter<ContactFriend>(this, friends) {
            @Override
            public void postRender(BaseViewHolder holder, BaseListItem item, int position) {
                super.postRender(holder, item, position);

                // Set on every row because row views can be reused; a reused row keeps whatever
                // size it had before.
                holder.subTitleTextView.setTextSize(14);
                if (item instanceof ContactFriend && ((ContactFriend)item).getHashedPhone() != null) {
                    // Both branches set detailsView visibility, so a reused row hidden for "You"
                    // becomes visible again for another friend.
                    if (BeepApplication.isMe(((ContactFriend)item).getHashedPhone())) {
                        holder.titleTextView.setText(Html.fromHtml("<b>You</b>"));
                        holder.detailsView.setVisibility(View.INVISIBLE);

                        // Picture source in order: the saved profile picture, then a temporary
                        // local file, then the default drawable.
                        if (UserSettings.getInstance().getProfilePicture() != null) {
                            Picasso.with(BeepApplication.applicationContext)
                                    .load(AppUtilities.profilePictureUri(UserSettings.getInstance().getProfilePicture()))
                                    .placeholder(R.drawable.profile)
                                    .resize(100, 100)
                                    .centerCrop().transform(new RoundedTransformation()).into(holder.imageView);
                        } else if (UserSettings.getInstance().getTempProfilePic() != null) {
                            Picasso.with(BeepApplication.applicationContext)
                                    .load(Uri.fromFile(new File(UserSettings.getInstance().getTempProfilePic())))
                                    .placeholder(R.drawable.profile)
                                    .resize(100, 100)
                                    .centerCrop().transform(new RoundedTransformation()).into(holder.imageView);
                        } else {
                            Picasso.with(BeepApplication.applicationContext)
                                    .load(R.drawable.profile)
                                    .into(holder.imageView);
                        }
                    } else {
                        holder.detailsView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        listView.setOnItemClickListener(this);
        // onScroll only records the visible range; the title is updated in isScrollCompleted once
        // scrolling settles. Example: stopping with firstVisibleItem 2 on contact Ann sets
        // "Friends of Ann", and returning to 0 restores defaultTitle.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public int currentFirstVisibleItem;
            public int currentScrollState;
            public int currentVisibleItemCount;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            public void isScrollCompleted() {
                // A visible count of 0 means no rows have been laid out yet, so the title is left
                // alone.
                if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
                    if (currentFirstVisibleItem > 0) {
                        if (contact != null)
                            getSupportActionBar().setTitle("Friends of " + contact.getFirstName());
                        else
                            getSupportActionBar().setTitle(defaultTitle);
                    } else {
                        getSupportActionBar().setTitle(defaultTitle);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
            }
        });

        // Create the PullToRefreshLayout
        mPullToRefreshLayout = new PullToRefreshLayout(activityView.getContext());

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                .insertLayoutInto((ViewGroup) activityView)
                .theseChildrenArePullable(listView)
                .options(Options.create()
                        .build()).listener(new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                // A refresh only sends the request; the screen updates later through the
                // notifications handled in didReceivedNotification.
                if (hashedPhone != null) {
                    WebSocketManager.getInstance().requestFriendFriends(hashedPhone);
                }
            }
        }).setup(mPullToRefreshLayout);

        // activityView is set as content only after pull-to-refresh has been inserted into it.
        setContentView(activityView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching screen can pass the previous contact's name, which becomes this screen's
        // title; without it the title is "Contacts".
        String fromContact = getIntent().getExtras().getString("from_contact");

        if (fromContact == null) {
            getSupportActionBar().setTitle("Contacts");
        } else {
            getSupportActionBar().setTitle(fromContact);
        }

        // Captured after the title is set, so the scroll listener can restore it when the list
        // returns to the top.
        defaultTitle = getSupportActionBar().getTitle().toString();

        // The three ids are handled in didReceivedNotification.
        NotificationCenter.getInstance().addObserver(this, 1008);
        NotificationCenter.getInstance().addObserver(this, 1009);
        NotificationCenter.getInstance().addObserver(this, 1014);
        // Stored data is shown first through loadUI, then a server request for the contact's
        // friends is sent.
        loadUI();

        WebSocketManager.getInstance().requestFriendFriends(hashedPhone);

        afterCreated();
    }

    /**
     * Does nothing for a null friend or for the current user. A friend stored as a mutual contact
     * who has not blocked the user opens another instance of this screen, titled with this
     * contact's name; anyone else opens the friend-of-friend profile.
     */
    private void showFriendProfile(ContactFriend friend) {
        if (friend != null) {

            if (!BeepApplication.isMe(friend.getHashedPhone())) {
                UserContact friendAsContact = ContactManager.getInstance().findByHashedPhone(friend.getHashedPhone());

                if (friendAsContact != null && !friendAsContact.hasBlockedMe() && friendAsContact.isMutualFriend()) {
                    Intent intent = new Intent(ContactProfileActivity.this, ContactProfileActivity.class);
                    intent.putExtra("id", friendAsContact.getHashedPhone());
                    intent.putExtra("from_contact", contact.formattedName(false));
                    startActivity(intent);
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                } else {
                    showFriendFriendProfile(friend);
                }
            }
        }
    }

    /**
     * Passes the friend's hash as id and this contact's hash as the contact through whom the
     * friend is known.
     */
    private void showFriendFriendProfile(ContactFriend friend) {
        Intent intent = new Intent(ContactProfileActivity.this, ContactFriendProfileActivity.class);
        intent.putExtra("id", friend.getHashedPhone());
        intent.putExtra("contact", contact.getHashedPhone());
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    /**
     * Called on the main thread after each load. The name is cleared first so a contact who is no
     * longer a mutual friend does not keep a stale name.
     */
    private void setProfile() {
        profileNameTextView.setText("");
        if (contact != null && contact.isMutualFriend()) {
            profileNameTextView.setText(Html.fromHtml(contact.formattedName()));

            notificationText.setText(Html.fromHtml("Friends of <b>" + contact.getFirstName() + "</b>"));
        } else {
            notificationText.setText("");
        }

        // A hash that matches no stored contact leaves these and the picture as they are.
        if (contact != null) {
            profileContactsTextView.setText(Html.fromHtml(contact.getContactDisplay()));
            profileGenderTextView.setText(Html.fromHtml("<b>" + contact.formattedGender() + "</b>"));
        }

        if (contact != null && contact.isMutualFriend()) {
            // Feeling status 1 shows the active image; 3 shows it too and disables the view, so
            // taps no longer reach startGetLucky; any other value, including null, shows the
            // normal image.
            if (contact.getFeelingStatus() != null && contact.getFeelingStatus() == 1) {
                if (getLuckyImageView != null) {
                    getLuckyImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.get_lucky_active, 0));
                }
            } else if (contact.getFeelingStatus() != null && contact.getFeelingStatus() == 3) {
                if (getLuckyImageView != null) {
                    getLuckyImageView.setEnabled(false);
                    getLuckyImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.get_lucky_active, 0));
                }
            } else {
                if (getLuckyImageView != null) {
                    getLuckyImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.get_lucky, 0));
                }
            }

            if (getLuckyImageView != null) {
                getLuckyImageView.setVisibility(View.VISIBLE);
            }

            if (chatIconImageView != null) {
                chatIconImageView.setVisibility(View.VISIBLE);
            }

            // An adapter is attached only while the list has none, so the first setProfile call
            // fixes which adapter is shown; later mutual-branch calls only refresh the friends
            // data.
            if (listView != null && (listView.getAdapter() == null)) {
                listView.setAdapter(friendsListAdapter);
            }
            friendsListAdapter.updateList(friends);
        } else {
            if (getLuckyImageView != null) {
                getLuckyImageView.setVisibility(View.INVISIBLE);
            }
            if (chatIconImageView != null) {
                chatIconImageView.setVisibility(View.INVISIBLE);
            }

            if (listView != null && (listView.getAdapter() == null)) {
                // The single intro row needs no divider or tap highlight, so both are removed.
                listView.setDividerHeight(0);
                listView.setSelector(getResources().getDrawable(R.drawable.transparent));
                listView.setAdapter(introRequestAdapter);
                Log(TAG, "Intro adapter set");
            }
        }

        // 65×65 pixels; without a picture file the header image is left unchanged.
        if (contact != null && contact.getProfileImageFile() != null) {
            Picasso.with(BeepApplication.applicationContext)
                    .load(AppUtilities.profilePictureRoundedUri(contact.getProfileImageFile()))
                    .resize(65, 65)
                    .centerCrop()
                    .placeholder(R.drawable.profile)
                    .transform(new RoundedTransformation())
                    .into(profileImageView);
        }
    }

    private void showGetLuckyDialog() {
        // Yes sends the get-lucky request, tracks it and increments the person counter; Cancel
        // only closes the dialog. The custom view is filled in after show() returns.
        MaterialDialog materialDialog = new MaterialDialog.Builder(this).customView(R.layout.send_beep_request_layout, false).positiveText(R.string.yes).negativeText(R.string.cancel).theme(Theme.LIGHT).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                WebSocketManager.getInstance().requestGetLucky(contact.getHashedPhone(), true);
                JSONObject mixpanelProperties = new JSONObject();
                try {
                    mixpanelProperties.put("Friend Id", contact.getUserId());
                    mixpanelProperties.put("Status", contact.getFeelingStatus());
                } catch (Exception e) {
                    logError(e);
                }
                MixPanelManager.track("Feeling Lucky", mixpanelProperties);
                try {
                    // Kept in its own try so a failing counter update cannot undo or block the
                    // request already sent.
                    MixPanelManager.person().increment("Total Get Lucky Sent", 1);
                } catch (Exception Ex) {
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
        }).show();

        TextView hookUpTo = (TextView) materialDialog.getCustomView().findViewById(R.id.hookup_contact_name);
        ImageView hookupImage = (ImageView) materialDialog.getCustomView().findViewById(R.id.hookup_contact_image);
        TextView hookupText = (TextView) materialDialog.getCustomView().findViewById(R.id.hookup_text);
        hookupText.setText("Get lucky with");
        hookUpTo.setText(Html.fromHtml(contact.getFirstName() + "?"));
        String img = contact.getProfileImageFile();
        // An empty or null file name keeps the layout's default image.
        if (img != null && img.length() > 0) {
            Picasso.with(BeepApplication.applicationContext)
                    .load(AppUtilities.profilePictureUri(img))
                    .placeholder(R.drawable.profile)
                    .resize(100, 100)
                    .centerCrop()
                    .transform(new RoundedTransformation())
                    .into(hookupImage);
        }
    }

    private void startGetLucky() {
        // Only status 1 blocks the dialog; null opens it. Example: status 2 opens the dialog,
        // status 1 does nothing.
        if (contact != null && (contact.getFeelingStatus() == null || contact.getFeelingStatus() != 1)) {
            showGetLuckyDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void refreshList() {

    }

    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        boolean handled = false;
        if (!super.didReceivedNotification(id, args)) {
            switch (id) {
                case 1008:
                    refreshUI();
                    handled = true;
                    break;
                case 1009:
                    refreshUI();
                    handled = true;
                    break;
                case 1014:
                    Log(TAG, "Start chat with hookup");
                    startChatWithHookup((Long) args[0], (Long) args[1]);
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Needs both hashes and a stored through-contact; otherwise nothing happens. The chat session
     * comes first because the hookup message is created in it, and the server request carries that
     * message's reference.
     */
    private void startChatWithHookup(Long contactFriendHash, Long throughContactHash) {
        if (contactFriendHash != null && throughContactHash != null) {
            UserContact throughContact = ContactManager.getInstance().findByHashedPhone(throughContactHash);
            if (throughContact != null) {
                ChatSession chatSession = ChatManager.getInstance().startChat(throughContact);

                ChatMessage chatMessage = chatSession.createHookupMessage(contactFriendHash, throughContactHash);

                // send hookup to server
                WebSocketManager.getInstance().requestHookupFromContact(contactFriendHash, chatMessage.getMessageRef(), false);

                // Each analytics block has its own try, so a failure in one is swallowed and the
                // chat screen still opens.
                try {
                    JSONObject mixpanelProperties = new JSONObject();
                    mixpanelProperties.put("To", "" + contactFriendHash);
                    mixpanelProperties.put("Through", "Beep");
                    mixpanelProperties.put("Type", "Send");

                    MixPanelManager.track("Hookup", mixpanelProperties);
                } catch (Exception ex) {
                }

                try {
                    JSONObject mixpanelProperties = new JSONObject();
                    mixpanelProperties.put("To", "" + contactFriendHash);
                    mixpanelProperties.put("Through", "Beep");
                    mixpanelProperties.put("Type", "Send");

                    MixPanelManager.track("Sent Hookup", mixpanelProperties);
                } catch (Exception ex) {
                }

                try {
                    MixPanelManager.person().increment("Total Hookups Sent", 1);
                    MixPanelManager.flush();
                } catch (Exception Ex) {
                }

                Intent iChat = new Intent(ContactProfileActivity.this, ChatActivity.class);
                // contact_id is passed as a String built from the through-contact's hash, with the
                // chat room id as session_id.
                iChat.putExtra("contact_id", "" + throughContact.getHashedPhone());
                iChat.putExtra("session_id", chatSession.getRoomId());
                startActivity(iChat);
            }
        }
    }


    private void startChat() {
        // Opened from a chat, this screen simply returns to it instead of stacking a second chat
        // screen.
        if (fromChat != null && fromChat) {
            onBackPressed();
        } else {
            // A blocked contact gets an alert instead of a chat session.
            if (!contact.isBlocked()) {
                ChatSession chatSession = ChatManager.getInstance().startChat(contact);
                Log(TAG, "Starting contact chat with session id: " + chatSession.getRoomId());
                Intent iChat = new Intent(ContactProfileActivity.this, ChatActivity.class);
                iChat.putExtra("contact_id", "" + contact.getHashedPhone());
                iChat.putExtra("session_id", chatSession.getRoomId());
                startActivity(iChat);
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
            } else {
                ShowAlertDialog("Unblock user to chat!");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Both ids share one branch, and the choice follows the contact's current blocked
            // state, not the item tapped. Example: an unblocked contact is blocked whichever id
            // arrives.
            case block_contact:
            case unblock_contact:
                if (contact != null && !contact.isBlocked()) {
                    WebSocketManager.getInstance().blockContact(contact.getHashedPhone());
                } else if (contact != null && contact.getHashedPhone() != null) {
                    WebSocketManager.getInstance().unblockContact(contact.getHashedPhone());
                }
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void cancelDialog(Bundle arguments, DialogFragment dialog) {
        // Dismisses only a visible dialog, so a dialog already gone is left alone.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
        }
    }

    @Override
    public void okDialog(Bundle arguments, DialogFragment dialog) {
        // Closes the dialog first, then sends the same request and analytics as the material
        // dialog's Yes button.
        cancelDialog(arguments, dialog);
        WebSocketManager.getInstance().requestGetLucky(contact.getHashedPhone(), true);
        JSONObject mixpanelProperties = new JSONObject();
        try {
            mixpanelProperties.put("Friend Id", contact.getUserId());
            mixpanelProperties.put("Status", contact.getFeelingStatus());
        } catch (Exception e) {
            logError(e);
        }
        MixPanelManager.track("Feeling Lucky", mixpanelProperties);
        try {
            MixPanelManager.person().increment("Total Get Lucky Sent", 1);
        } catch (Exception Ex) {
        }
    }

    private void refreshProfile() {
        refreshUI();
    }

    /**
     * List positions count header views, so the header count is subtracted before indexing the
     * friends shown. With one header, position 1 maps to the first friend.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (contact != null && contact.isMutualFriend() && friends.size() > 0) {
            // The adapter's list is the one shown; a reload may already have replaced friends.
            ContactFriend selectedFriend = (ContactFriend) friendsListAdapter.getItem(position - listView.getHeaderViewsCount());
            showFriendProfile(selectedFriend);
        } else if (contact != null && !contact.isMutualFriend()) {
        }
    }

    /**
     * Sends a request only for a contact who is not a mutual friend; the analytics record both
     * this contact's hash and the user's own hash.
     */
    private void sendIntro() {
        if (contact != null && !contact.isMutualFriend()) {
            WebSocketManager.getInstance().sendIntroRequest(contact);
            try {
                JSONObject mixPanelProperties = new JSONObject();
                mixPanelProperties.put("Contact", "" + contact.getHashedPhone());
                mixPanelProperties.put("From Contact", "" + UserSettings.getInstance().getHashedPhone());

                MixPanelManager.track("Send Introduction", mixPanelProperties);
                MixPanelManager.person().increment("Total Introductions Sent", 1);
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    @Override
    protected synchronized boolean onInAppNotificationClicked(Events.InAppEvent inAppEvent) {
        boolean handled = true;
        if (inAppEvent != null && !super.onInAppNotificationClicked(inAppEvent)) {
            switch (inAppEvent.getInAppEventType()) {
            case CHAT_MESSAGE:
                // A message for the chat this screen was opened from returns to that chat; any
                // other room opens a new chat screen.
                if (fromChat && contact.getHashedPhone().toString().equals(inAppEvent.getStringValueForKey("room"))) {
                    onBackPressed();
                } else {
                    try {
                        Intent iChat = new Intent(ContactProfileActivity.this, ChatActivity.class);

                        // The room string is parsed as the contact id; a parse failure is logged
                        // and no chat opens.
                        iChat.putExtra("contact_id", Long.parseLong(inAppEvent.getStringValueForKey("room")));
                        iChat.putExtra("session_id", inAppEvent.getStringValueForKey("room"));

                        startActivity(iChat);
                    } catch (Exception ex) {
                        logError(ex);
                    }
                }

                break;
            default:
                handled = false;
                break;
            }
        }

        return handled;
    }

    @Override
    protected void onProfilePictureClick() {

        // Opens the full-size picture only when a contact was loaded.
        if (contact != null) {
            Intent photoView = new Intent(this, PhotoActivity.class);
            photoView.setData(AppUtilities.fullProfilePictureUri(contact.getProfileImageFile()));
            startActivity(photoView);
        }

    }
}
