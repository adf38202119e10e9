/*
 * Sets hashedPhone from extra "id" (0 when absent) and loads that user's stored photos before
 * BaseProfileActivity.onCreate builds the header. It hides the chat, get-lucky and left buttons,
 * fills the header from ContactManager in loadUI, then requests the profile. A 1008 whose first
 * argument equals this hash reruns loadUI on the UI thread through refreshUI. Tapping a pager
 * photo opens PhotoViewActivity at that index; tapping the profile picture opens PhotoActivity
 * with the full picture when a file is known.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

/**
 * Profile of a user who is not a mutual friend, opened from questions, contributions or
 * notifications with the user's hash in extra "id". It shows what is stored about the user and
 * asks the server for the profile, whose arrival (1008) refreshes the screen.
 */
public class UserProfileActivity extends BaseProfileActivity {

    private UserContact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields must be set before super.onCreate, because the base builds the photo pager
        // adapter from photos.
        hashedPhone = getIntent().getLongExtra("id", 0);
        photos = PhotoManager.getInstance().getUserPhotos(hashedPhone);
        super.onCreate(savedInstanceState);

        profileHeaderView.findViewById(R.id.contact_profile_chat).setVisibility(View.GONE);
        profileHeaderView.findViewById(R.id.contact_profile_get_lucky).setVisibility(View.GONE);
        profileHeaderView.findViewById(R.id.contact_profile_left_button).setVisibility(View.GONE);
        // The header shows only once the list has an adapter.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
        setContentView(activityView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Profile");

        NotificationCenter.getInstance().addObserver(this, 1008);
        // Fills the screen from stored data first, so something shows before the server replies.
        loadUI();
        WebSocketManager.getInstance().getUserProfile(hashedPhone);
        afterCreated();
    }

    @Override
    protected void loadUI() {
        // Looked up again on each load so a refresh after 1008 sees the saved profile. An unknown
        // user (null) still gets the photo update and a hidden progress bar, but the header text
        // stays empty.
        contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
        adapter.updateList(PhotoManager.getInstance().getUserPhotos(hashedPhone));
        progressBar.setVisibility(View.GONE);
        if (contact == null) {
            return;
        }
        getSupportActionBar().setTitle(contact.nameOrUsername());
        profileNameTextView.setText(Html.fromHtml(contact.formattedName()));
        profileGenderTextView.setText(Html.fromHtml("<b>" + contact.formattedGender() + "</b>"));
        profileContactsTextView.setText(contact.getContactDisplay());
        notificationText.setText(contact.statusMessageOrEmpty());
        // Loaded at 65 by 65 pixels, center-cropped, then rounded; with no file the image view
        // keeps what the layout set.
        if (contact.getProfileImageFile() != null) {
            Picasso.with(BeepApplication.applicationContext)
                    .load(AppUtilities.profilePictureRoundedUri(contact.getProfileImageFile()))
                    .resize(65, 65)
                    .centerCrop()
                    .placeholder(R.drawable.profile)
                    .transform(new RoundedTransformation())
                    .into(profileImageView);
        }
    }

    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        if (super.didReceivedNotification(id, args)) {
            return true;
        }
        if (id == 1008) {
            // hashedPhone is a Long, so equals matches only a Long argument of the same value;
            // profiles of other users are ignored, but 1008 is still consumed.
            if (args != null && args.length > 0 && hashedPhone.equals(args[0])) {
                refreshUI();
            }
            return true;
        }
        return false;
    }

    @Override
    public void showPhotoSlide(int index) {
        super.showPhotoSlide(index);
        Intent photoView = new Intent(this, PhotoViewActivity.class);
        photoView.putExtra("id", hashedPhone);
        photoView.putExtra("index", index);
        // Uses "Profile" as the label while the contact is not stored.
        photoView.putExtra("from_contact", contact != null ? contact.nameOrUsername() : "Profile");
        startActivity(photoView);
    }

    @Override
    protected void onProfilePictureClick() {
        if (contact != null && contact.getProfileImageFile() != null) {
            Intent photoView = new Intent(this, PhotoActivity.class);
            photoView.setData(AppUtilities.fullProfilePictureUri(contact.getProfileImageFile()));
            startActivity(photoView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up button the way BaseBackActivity does, since this screen extends
        // BaseProfileActivity instead.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
