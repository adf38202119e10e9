/*
 * Shows the profile of a person known through one of the user's contacts and lets the user send
 * them a request. onCreate reads the friend's hash and the linking contact's hash, hides the
 * header's chat and get-lucky controls, and sets up a one-row list holding the request button.
 * refreshProfile then fills the name, gender, picture, photos, the "Known by" line and the
 * button's sent state from the managers. Tapping the unsent button opens a confirmation dialog
 * whose positive button, like okDialog, calls sendRequest. sendRequest sends a request only when
 * none exists to this friend and then runs refreshProfile again. Notification 1008 triggers a
 * refresh on the UI thread, and 1013 closes the screen after reposting its arguments as 1014.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.dialogs.GetLuckyDialog;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ContactFriend;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also listens to GetLuckyDialog, whose ok path sends the same request as the confirmation dialog.
 */
public class ContactFriendProfileActivity extends BaseProfileActivity implements GetLuckyDialog.DialogListener {
    private static final String TAG = "ContactFriendProfileActivity";
    private UserContact contact;
    private ContactFriend contactFriend;
    /**
     * Person whose profile is shown, read from the extra id; contactHash is the contact who links
     * them, read from the extra contact.
     */
    private Long contactFriendHash;
    private Long contactHash;
    /**
     * Rows of the list below the header; refreshProfile replaces it with a list holding one
     * request button item.
     */
    private ArrayList<BaseListItem> details;
    private List<UserContact> mutualFriends;
    private BaseListAdapter<BaseListItem> notificationsListAdapter;
    private List<Photo> photos;

    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getLong gives 0 for a missing key, so when a bundle exists neither hash is null.
            this.contactFriendHash = bundle.getLong("id");
            this.contactHash = bundle.getLong("contact");
        }
        // Loaded before super.onCreate runs; a null result becomes an empty list.
        this.photos = PhotoManager.getInstance().getUserPhotos(this.contactFriendHash);
        if (this.photos == null) {
            this.photos = new ArrayList();
        }
        super.onCreate(savedInstanceState);
        this.listView.setDividerHeight(0);
        this.listView.setSelector(getResources().getDrawable(R.drawable.transparent));

        this.profileHeaderView.findViewById(R.id.contact_profile_chat).setVisibility(View.GONE);
        this.profileHeaderView.findViewById(R.id.contact_profile_get_lucky).setVisibility(View.GONE);
        this.profileHeaderView.findViewById(R.id.contact_profile_left_button).setVisibility(View.GONE);
        this.details = new ArrayList();
        // postRender adds behaviour only to request button rows, driven by the item's sent flag.
        this.notificationsListAdapter = new BaseListAdapter<BaseListItem>(this, this.details) {
            public void postRender(BaseViewHolder holder, BaseListItem item, int index) {
                super.postRender(holder, item, index);
                if (holder.imageView != null && (item instanceof HookupButtonItem)) {
                    Boolean sent = false;
                    if (item.getMap() != null) {
                        sent = item.getMap().getBoolForKey("sent");
                    }
                    // A null or false sent flag makes the row clickable and offers to send; true
                    // shows that the request was already sent and adds no click listener.
                    if (sent == null || !sent) {
                        holder.imageView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ContactFriendProfileActivity.this.onHookupButtonClicked();
                            }
                        });
                    }
                    if (sent != null && sent) {
                        holder.subTitleTextView.setText("Request already sent");
                    } else {
                        holder.subTitleTextView.setText("Send Beep Request");
                    }
                }
            }
        };
        this.listView.setAdapter(this.notificationsListAdapter);
        setContentView(this.activityView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (this.contact != null) {
            getSupportActionBar().setTitle(this.contact.nameOrUsername());
        } else {
            getSupportActionBar().setTitle("Contacts");
        }
        // Fills the header, photos and request button before the observers are registered.
        refreshProfile();
        // Notifications 1008 and 1013 are handled in didReceivedNotification.
        NotificationCenter.getInstance().addObserver(this, 1008);
        NotificationCenter.getInstance().addObserver(this, 1013);
        afterCreated();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Consumed without any action.
            case R.id.action_contact:
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Asks for confirmation before sending: Yes calls sendRequest, and Cancel only closes the
     * dialog.
     */
    private void showSendRequestDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this).customView(R.layout.send_beep_request_layout, false).positiveText(R.string.yes).negativeText(R.string.cancel).theme(Theme.LIGHT).callback(new MaterialDialog.ButtonCallback() {
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                ContactFriendProfileActivity.this.sendRequest();
            }

            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
        }).show();
        TextView nameTextView = (TextView) dialog.getCustomView().findViewById(R.id.hookup_contact_name);
        ImageView imageView = (ImageView) dialog.getCustomView().findViewById(R.id.hookup_contact_image);
        TextView hookupTextView = (TextView) dialog.getCustomView().findViewById(R.id.hookup_text);
        // Without the friend's record the dialog keeps the layout's name and image.
        if (this.contactFriend == null) {
            return;
        }
        // Shows the first name followed by a question mark, rendered through Html.fromHtml.
        nameTextView.setText(Html.fromHtml(this.contactFriend.getFirstName() + "?"));
        String img = this.contactFriend.getProfilePicture();
        if (img != null && img.length() > 0) {
            // Picture shown at 100 by 100, centre-cropped and rounded, with the default profile
            // image until it loads.
            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(img)).placeholder(R.drawable.profile).resize(100, 100).centerCrop().transform(new RoundedTransformation()).into(imageView);
        }
    }

    private void onHookupButtonClicked() {
        showSendRequestDialog();
    }

    /**
     * Dismisses the dialog only while it is still visible.
     */
    public void cancelDialog(Bundle arguments, DialogFragment dialog) {
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
        }
    }

    /**
     * Dismisses the dialog, then sends the request.
     */
    public void okDialog(Bundle arguments, DialogFragment dialog) {
        cancelDialog(arguments, dialog);
        sendRequest();
    }

    /**
     * Does nothing without a friend hash. When HookupManager already holds a request to this
     * friend, nothing is sent and only the profile is refreshed. Otherwise a request message is
     * added to the chat, and its reference goes to the server with the request over the web
     * socket.
     */
    private void sendRequest() {
        if (this.contactFriendHash != null) {
            ChatMessage message;
            JSONObject json;
            Hookup sentHookup = HookupManager.getInstance().getHookupToFriend(this.contactFriendHash);
            if (sentHookup == null) {
                message = ChatManager.addRequestMessage(this.contactFriendHash);
                WebSocketManager.getInstance().requestHookupToContact(this.contactFriendHash, message.getMessageRef(), false);
                // Each analytics step has its own try, so a failure in one stops neither the
                // others nor the refresh below.
                try {
                    json = new JSONObject();
                    json.put("To", "" + this.contactFriendHash);
                    json.put("Through", "Beep");
                    json.put("Type", "Send");
                    MixPanelManager.track("Hookup", json);
                } catch (Exception e) {
                }
                try {
                    json = new JSONObject();
                    json.put("To", "" + this.contactFriendHash);
                    json.put("Through", "Beep");
                    json.put("Type", "Send");
                    MixPanelManager.track("Sent Beep Request", json);
                } catch (Exception e2) {
                }
                try {
                    MixPanelManager.person().increment("Total Beep Requests", 1.0);
                    MixPanelManager.flush();
                } catch (Exception e3) {
                }
            }
            // Rebuilds the button from HookupManager's current record for this friend.
            refreshProfile();
        }
    }

    /**
     * The base class gets the first chance, and anything it handles counts as processed.
     */
    public boolean didReceivedNotification(int id, Object... args) {
        boolean processed = true;
        if (!super.didReceivedNotification(id, args)) {
            switch (id) {
                case 1008:
                    // Refreshing touches views, so it is posted to the UI thread.
                    Utilities.RunOnUIThread(new Runnable() {
                        public void run() {
                            ContactFriendProfileActivity.this.refreshProfile();
                        }
                    });
                    processed = true;
                    break;
                case 1013:
                    // Passes the same arguments on as 1014, closes this screen and reports the
                    // notification as not processed.
                    NotificationCenter.getInstance().postNotificationName(1014, args);
                    finish();
                    processed = false;
                    break;
                default:
                    processed = false;
                    break;
            }
        }
        return processed;
    }

    /**
     * Contact lookups and the "Known by" line need both hashes, and the name, photo and picture
     * views need the friend's record. The request button row is rebuilt in every case.
     */
    private void refreshProfile() {
        if (!(this.contactFriendHash == null || this.contactHash == null)) {
            this.contactFriend = ContactManager.getInstance().findContactFriendByHash(this.contactFriendHash);
            this.contact = ContactManager.getInstance().findByHashedPhone(this.contactHash);
            this.mutualFriends = ContactManager.getInstance().getConnectedThroughContacts(this.contactFriendHash);
            Log(TAG, "mutual friends: " + this.mutualFriends);
            // A hash that matches no stored contact (a request sent through the Beep room keeps 0)
            // leaves no one to name.
            if (this.contact == null) {
                this.notificationText.setText("");
            } else if (this.mutualFriends == null || this.mutualFriends.size() <= 0) {
                this.notificationText.setText(Html.fromHtml("Known by <b>" + this.contact.nameOrUsername() + "</b>"));
            } else if (this.mutualFriends.size() == 1) {
                this.notificationText.setText(Html.fromHtml("Known by <b>" + this.contact.getFirstName() + "</b>"));
            } else {
                // Counts the others beyond the named contact: 2 mutual friends give "+ 1 other",
                // and 3 give 3 - 1 = 2 and a plural, "+ 2 others".
                this.notificationText.setText(Html.fromHtml("Known by <b>" + this.contact.getFirstName() + "</b> + " + (this.mutualFriends.size() - 1) + " other" + (this.mutualFriends.size() == 2 ? "" : "s")));
            }
        }
        if (this.contactFriend != null) {
            this.photos = PhotoManager.getInstance().getUserPhotos(this.contactFriendHash);
            if (this.photos == null) {
                this.photos = new ArrayList();
            }
            this.profileNameTextView.setText(Html.fromHtml(this.contactFriend.formattedName()));
            this.profileContactsTextView.setText(Html.fromHtml(this.contactFriend.getContactDisplay()));
            String gender = this.contactFriend.formattedGender();
            if (gender != null) {
                // Gender is shown in bold, and null clears the text.
                this.profileGenderTextView.setText(Html.fromHtml("<b>" + gender + "</b>"));
            } else {
                this.profileGenderTextView.setText("");
            }
            if (this.contactFriend.getProfilePicture() != null) {
                // Picture shown at 65 by 65, centre-cropped and rounded, with the default profile
                // image as placeholder.
                Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(this.contactFriend.getProfilePicture())).placeholder(R.drawable.profile).resize(65, 65).centerCrop().transform(new RoundedTransformation()).into(this.profileImageView);
            }
            // Hands the reloaded photos to the base class's photo adapter.
            this.adapter.updateList(this.photos);
        }
        // A stored record means a request was already sent, which sets the button's sent flag to
        // true.
        Hookup sentHookup = HookupManager.getInstance().getHookupToFriend(this.contactFriendHash);
        this.details = new ArrayList();
        BaseListAdapter.HookupButtonItem hookupButtonItem;
        if (sentHookup == null) {
            hookupButtonItem = new BaseListAdapter.HookupButtonItem();
            // An unknown friend or a missing name is stored as an empty name.
            if (this.contactFriend == null || this.contactFriend.nameOrUsername() == null) {
                hookupButtonItem.put("name", "");
            } else {
                hookupButtonItem.put("name", this.contactFriend.nameOrUsername());
            }
            hookupButtonItem.put("sent", false);
            this.details.add(hookupButtonItem);
        } else {
            hookupButtonItem = new BaseListAdapter.HookupButtonItem();
            hookupButtonItem.put("sent", true);
            if (this.contactFriend == null || this.contactFriend.nameOrUsername() == null) {
                hookupButtonItem.put("name", "");
            } else {
                hookupButtonItem.put("name", this.contactFriend.nameOrUsername());
            }
            this.details.add(hookupButtonItem);
        }
        // Skipped while the list adapter does not exist yet.
        if (this.notificationsListAdapter != null) {
            this.notificationsListAdapter.updateList(this.details);
        }
        // Runs at the end of every refresh, whichever branches ran.
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The base class handles events first; here only chat message events open ChatActivity, and
     * any other type is reported as not processed.
     */
    protected synchronized boolean onInAppNotificationClicked(Events.InAppEvent event) {
        boolean processed = true;
        if (!super.onInAppNotificationClicked(event)) {
            switch (event.getInAppEventType()) {
                case CHAT_MESSAGE:
                    try {
                        Intent chatIntent = new Intent(this, ChatActivity.class);
                        // The room string is parsed as a number for contact_id and passed
                        // unchanged as session_id; a parse or start failure is logged and still
                        // counts as processed.
                        chatIntent.putExtra("contact_id", Long.parseLong(event.getStringValueForKey("room")));
                        chatIntent.putExtra("session_id", event.getStringValueForKey("room"));
                        startActivity(chatIntent);
                        processed = true;
                        break;
                    } catch (Exception e) {
                        logError(e);
                        processed = true;
                        break;
                    }
                default:
                    processed = false;
                    break;
            }
        }
        return processed;
    }

    /**
     * Opens the full photo viewer at the tapped index for this friend, passing the friend's
     * display name, or null when the record is missing.
     */
    public void showPhotoSlide(int index) {
        super.showPhotoSlide(index);
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.putExtra("id", this.contactFriendHash);
        intent.putExtra("index", index);
        intent.putExtra("from_contact", this.contactFriend == null ? null : this.contactFriend.nameOrUsername());
        startActivity(intent);
    }

    /**
     * Opens the full-size profile picture only when the friend's record is loaded.
     */
    protected void onProfilePictureClick() {
        super.onProfilePictureClick();
        if (this.contactFriend != null) {
            Intent i = new Intent(this, PhotoActivity.class);
            i.setData(AppUtilities.fullProfilePictureUri(this.contactFriend.getProfilePicture()));
            startActivity(i);
        }
    }
}
