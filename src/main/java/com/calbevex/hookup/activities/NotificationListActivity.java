/*
 * Shows one category of notifications, picked by the "mode" intent extra, and lets the user open
 * profiles, start chats or accept requests from the rows. The categories are friendships, hookups
 * in several states, recommendations, intro requests and get-lucky items. onCreate builds the
 * adapter and list, reads "mode" into listItemType and calls reloadNotifications, which runs
 * loadData on a background thread and hands the result to the adapter on the main thread.
 * Accepting a hookup or intro request records its id, reloads the list, sends the confirmation
 * through WebSocketManager and calls onBackPressed when the adapter holds fewer than two rows at
 * that moment. Loading, row rendering and click handling all branch on the same listItemType.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.DatabaseManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.dialogs.ConfirmHookupDialog;
import com.calbevex.hookup.dialogs.ConfirmIntroRequestDialog;
import com.calbevex.hookup.dialogs.GetLuckyDialog;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.IntroRequest;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity to show list of notifications
 */
public class NotificationListActivity extends BaseActivity implements AdapterView.OnItemClickListener, GetLuckyDialog.DialogListener {

    private static final String TAG = "NotificationList";
    private ProgressBar progressBar;
    private BaseListAdapter<BaseListItem> adapter;
    private List<BaseListItem> notifications;
    private ListView notificationListView;
    /**
     * Selected mode. It is null until set by the second constructor or the "mode" extra, and while
     * it is null loadData loads nothing, so the list stays empty.
     */
    IBaseListItem.BaseListItemType listItemType;

    /**
     * Ids of hookups accepted on this screen. In HOOKUP_THROUGH mode a row whose stored hookup
     * still reads as pending gets the checker icon when its id is in this list.
     */
    List<Long> acceptedHookups = new ArrayList<>();
    /**
     * Ids of intro requests accepted through the intro dialog during this activity's life.
     */
    private List<Long> acceptedIntros = new ArrayList<>();
    private ConfirmHookupDialog hookupDialog;
    private ConfirmIntroRequestDialog introRequestDialog;

    /**
     * Attached to the avatar of each Hookup row. The row's hookup id travels in the
     * R.string.tag_messageid view tag, and the hookup is looked up again by that id. It opens the
     * other party's profile: the user profile while the hookup is pending, or the contact profile
     * once it is accepted, and in the accepted case only if that contact is a mutual friend.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.string.tag_messageid);
            // A view with no tag, or a tag that is not a Long, is ignored.
            if (tag != null && tag instanceof Long) {
                Long id = (Long) tag;
                Hookup hookup = HookupManager.getInstance().findById(id);
                if (hookup != null) {
                    if (!hookup.isAccepted()) {
                        // Show user profile
                        if (BeepApplication.isMe(hookup.getFromHashedPhone())) {
                            showUserProfile(hookup.getToHashedPhone(), hookup.getId());
                        } else {
                            showUserProfile(hookup.getFromHashedPhone(), hookup.getId());
                        }
                    } else {
                        // Show contact profile
                        if (BeepApplication.isMe(hookup.getFromHashedPhone())) {
                            UserContact contact = ContactManager.getInstance().findByHashedPhone(hookup.getToHashedPhone());
                            if (contact != null && contact.isMutualFriend()) {
                                showContactProfile(contact.getHashedPhone());
                            }
                        } else {
                            UserContact contact = ContactManager.getInstance().findByHashedPhone(hookup.getFromHashedPhone());
                            if (contact != null && contact.isMutualFriend()) {
                                showContactProfile(contact.getHashedPhone());
                            }
                        }
                    }
                }
            }
        }
    };

    public NotificationListActivity() {
    }

    /**
     * Sets the mode directly; onCreate still replaces it when the launching intent carries a
     * "mode" extra.
     */
    public NotificationListActivity(IBaseListItem.BaseListItemType listItemType) {
        this.listItemType = listItemType;
    }

    /**
     * Does nothing for a null hash. Otherwise it logs a "View Profile" analytics event and bumps
     * the person's "Total Profile View" counter, then opens ContactProfileActivity with the hash
     * as "id". The event carries the contact's id, gender, country and friend type, using an empty
     * string or 0 when the contact is unknown or the field is empty.
     */
    private void showContactProfile(Long hash) {
        if (hash != null) {
            UserContact contact = ContactManager.getInstance().findByHashedPhone(hash);
            // An analytics failure is logged and does not stop the navigation below.
            try {
                JSONObject profileViewObject = new JSONObject();
                profileViewObject.put("Profile Hash", hash);
                profileViewObject.put("Profile Id", (contact != null && !TextUtils.isEmpty(contact.getUserId())) ? contact.getUserId() : "");
                profileViewObject.put("Source", "Questions Screen");
                profileViewObject.put("Profile Gender", (contact != null && !TextUtils.isEmpty(contact.getGender())) ? contact.formattedGender() : "");
                profileViewObject.put("Profile Country", (contact != null && !TextUtils.isEmpty(contact.getCountry())) ? contact.getCountry() : "");
                profileViewObject.put("Friend Type", (contact != null && contact.getFriendType() != null) ? contact.getFriendType() : 0);
                MixPanelManager.track("View Profile", profileViewObject);
            } catch (Exception e) {
                logError(e);
            }
            // The counter increment has its own try, so its failure is dropped silently and the
            // profile still opens.
            try {
                MixPanelManager.person().increment("Total Profile View", 1.0);
            } catch (Exception e2) {
                // Ignore
            }

            Intent profileIntent = new Intent(NotificationListActivity.this, ContactProfileActivity.class);
            profileIntent.putExtra("from_contact", "21 Questions");
            profileIntent.putExtra("id", hash);
            startActivity(profileIntent);
        }
    }

    /**
     * Does nothing for a null hash or for the current user's own hash. Mutual friends are routed
     * to showContactProfile; everyone else gets the same analytics event and UserProfileActivity
     * with both the hash and the hookup id.
     */
    private void showUserProfile(Long hash, Long hookupId) {
        if (hash != null && !BeepApplication.isMe(hash)) {

            // Check whether it is a friend
            UserContact contact = ContactManager.getInstance().findByHashedPhone(hash);
            if (contact != null && contact.isMutualFriend()) {
                showContactProfile(hash);
                // Returning here keeps a second analytics event and a second activity from being
                // started for the same tap.
                return;
            }

            try {
                JSONObject profileViewObject = new JSONObject();
                profileViewObject.put("Profile Hash", hash);
                profileViewObject.put("Profile Id", (contact != null && !TextUtils.isEmpty(contact.getUserId())) ? contact.getUserId() : "");
                profileViewObject.put("Source", "Questions Screen");
                profileViewObject.put("Profile Gender", (contact != null && !TextUtils.isEmpty(contact.getGender())) ? contact.formattedGender() : "");
                profileViewObject.put("Profile Country", (contact != null && !TextUtils.isEmpty(contact.getCountry())) ? contact.getCountry() : "");
                profileViewObject.put("Friend Type", (contact != null && contact.getFriendType() != null) ? contact.getFriendType() : 0);
                MixPanelManager.track("View Profile", profileViewObject);
            } catch (Exception e) {
                logError(e);
            }
            try {
                MixPanelManager.person().increment("Total Profile View", 1.0);
            } catch (Exception e2) {
                // Ignore
            }

            Intent profileIntent = new Intent(NotificationListActivity.this, UserProfileActivity.class);
            profileIntent.putExtra("id", hash);
            profileIntent.putExtra("hookup_id", hookupId);

            startActivity(profileIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The contact-picker layout is reused; its contacts_list_view hosts the notifications.
        activityView = getLayoutInflater().inflate(R.layout.activity_select_contact, null);

        progressBar = (ProgressBar) activityView.findViewById(R.id.progress);
        notificationListView = (ListView) activityView.findViewById(R.id.contacts_list_view);
        notifications = new ArrayList<>();

        if (adapter == null) {
            // postRender adds per-type decoration after the base adapter has rendered a row.
            adapter = new BaseListAdapter<BaseListItem>(this, notifications) {

                @Override
                public void postRender(BaseListAdapter.BaseViewHolder holder, BaseListItem object, int position) {

                    super.postRender(holder, object, position);

                    Log(TAG, "Rendering item: " + object.getNotificationTitle());

                    // Hookup rows get a clickable avatar that carries the hookup id. Tapping the
                    // image goes through onClickListener, while tapping elsewhere on the row goes
                    // to onItemClick.
                    if (object instanceof Hookup) {

                        String imageName = null;

                        // Also include image
                        if (object.getMap() != null) {
                            // The image name comes from the item's map; it stays null when there
                            // is no map, and profilePictureUri then receives null.
                            imageName = object.getMap().stringValueForKey("image");
                        }

                        holder.imageView.setClickable(true);
                        holder.imageView.setTag(R.string.tag_messageid, ((Hookup) object).getId());
                        holder.imageView.setOnClickListener(onClickListener);

                        // The avatar is fetched at 100x100, centre-cropped and rounded, with the
                        // profile drawable shown until the load finishes.
                        Picasso.with(BeepApplication.applicationContext)
                                .load(AppUtilities.profilePictureUri(imageName))
                                .placeholder(R.drawable.profile)
                                .resize(100, 100).centerCrop().transform(new RoundedTransformation())
                                .into(holder.imageView);

                        // Mark accepted hookups; a pending pass-through row gets the layout's icon back
                        if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_SENT || listItemType == IBaseListItem.BaseListItemType.HOOKUP_TO_ME) {
                            // Pending sent and received hookups show no detail icon.
                            holder.detailsView.setVisibility(View.GONE);
                        } else if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_THROUGH) {
                            // Example: in HOOKUP_THROUGH mode, a hookup with id 7 whose stored
                            // record is still pending shows the checker icon if 7 is in
                            // acceptedHookups, and the popup icon otherwise. A row accepted here
                            // is therefore marked even while its record still reads as pending.
                            if (((Hookup) object).isAccepted()) {
                                holder.detailsView.setImageResource(R.drawable.checker);
                            } else if (acceptedHookups.contains(((Hookup) object).getId())) {
                                holder.detailsView.setImageResource(R.drawable.checker);
                            } else {
                                holder.detailsView.setImageResource(R.drawable.popup);
                            }
                        } else if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_THROUGH_ACCEPTED || listItemType == IBaseListItem.BaseListItemType.HOOKUP_SENT_ACCEPTED || listItemType == IBaseListItem.BaseListItemType.HOOKUP_TO_ME_ACCEPTED) {
                            // Every accepted-hookup mode shows the checker icon.
                            holder.detailsView.setImageResource(R.drawable.checker);
                        }

                    } else if (object instanceof BaseListAdapter.GetLuckyBaseListItem) {

                        String imageName = null;

                        // Also include image
                        if (object.getMap() != null) {
                            imageName = object.getMap().stringValueForKey("image");
                        }

                        Picasso.with(BeepApplication.applicationContext)
                                .load(AppUtilities.profilePictureUri(imageName))
                                .placeholder(R.drawable.profile)
                                .resize(100, 100).centerCrop().transform(new RoundedTransformation())
                                .into(holder.imageView);

                    } else if (object instanceof IntroRequest) {

                    }
                }
            };
        }

        notificationListView.setAdapter(adapter);
        notificationListView.setOnItemClickListener(this);

        setContentView(activityView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the "title" extra and defaults to "Notifications".
        if (getIntent().hasExtra("title")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        } else {
            getSupportActionBar().setTitle("Notifications");
        }

        if (getIntent().hasExtra("mode")) {
            Log(TAG, "Notification Mode: " + getIntent().getStringExtra("mode"));
            // Enum.valueOf throws IllegalArgumentException if "mode" is not the exact name of a
            // BaseListItemType constant.
            listItemType = IBaseListItem.BaseListItemType.valueOf(getIntent().getStringExtra("mode"));
        }

        // The load starts last, so the mode from the intent is already set when loadData runs.
        reloadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // The contact action is consumed here and does nothing.
            case R.id.action_contact:
                break;

            default:
                status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    /**
     * Runs on the AsyncTask's background thread and replaces the notifications field with a fresh
     * list from DatabaseManager for the current mode. Both friendship modes read the same list,
     * and the six hookup modes pass the mode through to the query. With no mode, or a mode that
     * has no case here, the field keeps its previous value.
     */
    private void loadData() {

        if (listItemType != null) {
            switch (listItemType) {

                case CONTACT:
                    notifications = DatabaseManager.getInstance().getFrienshipNotifications();
                    break;

                case CONTACT_FRIEND:
                    notifications = DatabaseManager.getInstance().getFrienshipNotifications();
                    break;

                case HOOKUP_SENT:
                    notifications = DatabaseManager.getInstance().getHookupNotifications(listItemType);
                    break;

                case HOOKUP_THROUGH:
                    notifications = DatabaseManager.getInstance().getHookupNotifications(listItemType);
                    break;

                case HOOKUP_SENT_ACCEPTED:
                    notifications = DatabaseManager.getInstance().getHookupNotifications(listItemType);
                    break;

                case HOOKUP_THROUGH_ACCEPTED:
                    notifications = DatabaseManager.getInstance().getHookupNotifications(listItemType);
                    break;

                case HOOKUP_TO_ME:
                    notifications = DatabaseManager.getInstance().getHookupNotifications(listItemType);
                    break;

                case HOOKUP_TO_ME_ACCEPTED:
                    notifications = DatabaseManager.getInstance().getHookupNotifications(listItemType);
                    break;

                case RECOMMENDATION_RECEIVED:
                    notifications = DatabaseManager.getInstance().getRecommendationsReceivedNotifications();
                    break;

                case RECOMMENDATION_SENT:
                    notifications = DatabaseManager.getInstance().getRecommendationsSentNotifications();
                    break;

                case INTRO_REQUEST:
                    notifications = DatabaseManager.getInstance().getIntroRequestNotifications();
                    break;

                case GET_LUCKY:
                    notifications = DatabaseManager.getInstance().getLuckyNotification();
                    break;
            }
        }
    }

    /**
     * Each call runs its own task, and every task writes the shared notifications field before
     * handing it to the adapter. It is called from onCreate and again after each acceptance.
     */
    public void reloadNotifications() {

        /*
         * Reload notifications
         */
        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Only the database read happens off the main thread; the view changes are left to
                // onPreExecute and onPostExecute.
                loadData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // A null result is turned into an empty list, so neither the size log nor
                // updateList sees null.
                if (notifications == null) {
                    notifications = new ArrayList<>();
                }

                if (adapter != null) {
                    AppUtilities.Log(TAG, "Updating notification list: " + notifications.size());
                    adapter.updateList(notifications);
                }

                // Hide progress
                if (progressBar != null) {
                    // INVISIBLE hides the spinner but keeps its space in the layout.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        };

        //Execute task
        loadTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position counts list headers and the adapter's list does not, so the header count is
        // subtracted first. The adapter's list is the one shown; a reload may already have
        // replaced notifications.
        BaseListItem item = (BaseListItem) adapter.getItem(position - notificationListView.getHeaderViewsCount());
        // Friendship rows open the contact profile by hashed phone. Get-lucky rows take the hash
        // from their map's "hash" key.
        if (item instanceof UserContact) {
            Intent profileIntent = new Intent(NotificationListActivity.this, ContactProfileActivity.class);
            profileIntent.putExtra("id", ((UserContact) item).getHashedPhone());
            startActivity(profileIntent);
        } else if (item instanceof BaseListAdapter.GetLuckyBaseListItem) {
            Intent profileIntent = new Intent(NotificationListActivity.this, ContactProfileActivity.class);
            profileIntent.putExtra("id", item.getMap().getLongForKey("hash"));
            startActivity(profileIntent);
        } else if (item instanceof Hookup) {
            // HOOKUP_THROUGH rows ignore item clicks. An accepted received hookup chats with the
            // sender, an accepted sent hookup chats with the recipient, and a pending received
            // hookup opens the accept dialog.
            if (listItemType != IBaseListItem.BaseListItemType.HOOKUP_THROUGH) {
                if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_TO_ME_ACCEPTED) {
                    startChat(((Hookup) item).getFromHashedPhone());
                } else if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_SENT) {

                } else if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_TO_ME) {
                    confirmHookup((Hookup) item);
                } else if (listItemType == IBaseListItem.BaseListItemType.HOOKUP_SENT_ACCEPTED) {
                    startChat(((Hookup) item).getToHashedPhone());
                }
            }
        } else if (item instanceof IntroRequest) {
            // Intro requests open the confirm dialog in any mode.
            confirmBeepRequest((IntroRequest) item);
        }
    }

    /**
     * Looks up the contact for the hash and asks ChatManager for a session. ChatActivity opens
     * with the session's room id only when a session comes back, and a null hash does nothing.
     */
    void startChat(Long hash) {
        if (hash != null) {
            UserContact userContact = ContactManager.getInstance().findByHashedPhone(hash);
            ChatSession messageSession = ChatManager.getInstance().startChat(userContact);
            if (messageSession != null) {
                Intent chatActivityIntent = new Intent(NotificationListActivity.this, ChatActivity.class);
                chatActivityIntent.putExtra("session_id", messageSession.getRoomId());
                startActivity(chatActivityIntent);
            }
        }
    }

    /**
     * Shows an Accept/Cancel MaterialDialog with the send_beep_request_layout view; a hookup with
     * no id gets no dialog. Accept reads the hookup again by id, so a hookup that has disappeared
     * in the meantime is only logged.
     */
    private void showAcceptRequestDialog(final Hookup hookup) {
        final Long hookupId = hookup.getId();
        if (hookupId != null) {
            MaterialDialog dialog = new MaterialDialog.Builder(NotificationListActivity.this)
                    .customView(R.layout.send_beep_request_layout, false)
                    .positiveText(R.string.accept)
                    .negativeText(R.string.cancel)
                    .theme(Theme.LIGHT)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            if (hookupId != null) {
                                Log(TAG, "Still trying to confirm hookup");
                                final Hookup hookup = HookupManager.getInstance().findById(hookupId);
                                if (hookup != null) {
                                    // The id is added before reloading so postRender can mark the
                                    // row even if the reloaded record is still pending. The count
                                    // check below runs before the async reload has finished, so it
                                    // reads the list as shown at the tap: with one row left,
                                    // getCount is 1 and the screen closes.
                                    acceptedHookups.add(hookupId);
                                    reloadNotifications();
                                    WebSocketManager.getInstance().confirmHookup(hookup.getFromHashedPhone(), hookup.getMessageId(), true);
                                    if (adapter.getCount() < 2) {
                                        onBackPressed();
                                    }
                                } else {
                                    Log(TAG, "Hookup is null");
                                }
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    }).show();

            hookup.getNotificationTitle();
            String image = null;

            if (hookup.getMap() != null && hookup.getMap().containsKey("image")) {
                image = hookup.getMap().stringValueForKey("image");
            }

            // The custom view's fields are filled in after show(), from the layout the dialog
            // inflated.
            TextView nameTextView = (TextView) dialog.getCustomView().findViewById(R.id.hookup_contact_name);
            ImageView imageView = (ImageView) dialog.getCustomView().findViewById(R.id.hookup_contact_image);
            TextView source = (TextView) dialog.getCustomView().findViewById(R.id.hookup_text);

            source.setText("Accept Beep request from ");

            UserContact contact = hookup.fromContact();
            // The first name is shown only when the contact has both a name and a user name.
            // Otherwise "Somebody" is shown and, if the hash is known, a profile refresh is
            // requested over the socket.
            if (contact != null && contact.getName() != null && contact.getUserName() != null) {
                nameTextView.setText(Html.fromHtml(contact.getFirstName() + "?"));
            } else {
                nameTextView.setText("Somebody");

                if (contact != null && contact.getHashedPhone() != null) {
                    WebSocketManager.getInstance().getUserProfileForUpdate(contact.getHashedPhone());
                }
            }

            // Without an image name the layout's default image stays in place.
            if (image != null && image.length() > 0) {
                // Load image
                Picasso.with(BeepApplication.applicationContext)
                        .load(AppUtilities.profilePictureUri(image))
                        .placeholder(R.drawable.profile)
                        .resize(100, 100).centerCrop().transform(new RoundedTransformation())
                        .into(imageView);
            }
        }
    }

    /**
     * At most one ConfirmIntroRequestDialog is open at a time: while introRequestDialog is
     * non-null, further taps are ignored. The dialog gets the title, image name and id as
     * arguments, and its listener receives them back.
     */
    private void confirmBeepRequest(final IntroRequest request) {
        if (request != null && introRequestDialog == null) {
            introRequestDialog = ConfirmIntroRequestDialog.instance(new GetLuckyDialog.DialogListener() {
                @Override
                public void cancelDialog(Bundle arguments, DialogFragment dialog) {
                    if (introRequestDialog != null && introRequestDialog.isVisible()) {
                        introRequestDialog.dismiss();
                    }
                    // Lets the next tap open a dialog again.
                    introRequestDialog = null;
                }

                @Override
                public void okDialog(Bundle arguments, DialogFragment dialog) {

                    final Long id = arguments.getLong("id");

                    // The dialog is dismissed and released before the confirmation is sent.
                    cancelDialog(arguments, dialog);

                    Log(TAG, "Trying to confirm intro request");

                    if (id != null) {
                        Log(TAG, "Still trying to confirm intro request");

                        IntroRequest request = ContactManager.getInstance().findIntroById(id);

                        if (request != null) {
                            // Same order as for hookups: record the id, reload, confirm over the
                            // socket, then compare the row count from before the reload.
                            acceptedIntros.add(id);
                            reloadNotifications();
                            WebSocketManager.getInstance().confirmIntroduction(request.getFromUserHashedPhone(), true);

                            if (adapter.getCount() < 2) {
                                onBackPressed();
                            }
                        } else {
                            Log(TAG, "Intro request from dialog is null");
                        }
                    }
                }
            });

            Bundle bundle = new Bundle();
            bundle.putString("title", request.getNotificationTitle());
            bundle.putString("image", request.getMap().stringValueForKey("image"));
            bundle.putLong("id", request.getId());

            introRequestDialog.setArguments(bundle);

            introRequestDialog.show(getSupportFragmentManager(), "ConfirmIntroRequestDialog");
        }
    }

    /**
     * Pending received hookups are confirmed through the dialog built by showAcceptRequestDialog.
     */
    private void confirmHookup(Hookup hookup) {
        showAcceptRequestDialog(hookup);
    }

    /**
     * GetLuckyDialog.DialogListener callback for hookupDialog; it dismisses the dialog only while
     * it is visible.
     */
    @Override
    public void cancelDialog(Bundle arguments, DialogFragment dialog) {
        if (hookupDialog != null && hookupDialog.isVisible()) {
            hookupDialog.dismiss();
        }
    }

    @Override
    public void okDialog(Bundle arguments, DialogFragment dialog) {

        final Long id = arguments.getLong("id");

        cancelDialog(arguments, dialog);

        Log(TAG, "Trying to confirm hookup");

        if (id != null) {
            Log(TAG, "Still trying to confirm hookup");

            final Hookup hookup = HookupManager.getInstance().findById(id);
            if (hookup != null) {
                acceptedHookups.add(id);
                reloadNotifications();
                WebSocketManager.getInstance().confirmHookup(hookup.getFromHashedPhone(), hookup.getMessageId(), true);

                if (adapter.getCount() < 2) {
                    onBackPressed();
                }
            } else {
                Log(TAG, "Hookup is null");
            }
        }
    }
}
