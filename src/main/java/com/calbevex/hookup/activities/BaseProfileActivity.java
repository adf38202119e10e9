package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.util.ProfilePicturePagerAdapter;
import com.calbevex.hookup.util.Utilities;

import java.util.List;

/**
 * Profile screen: a list whose header shows the photos, picture, name, gender, friend count and a
 * notification line. Subclasses set hashedPhone and photos before super.onCreate, then fill the
 * list and call setContentView(activityView) themselves.
 */
public class BaseProfileActivity extends BaseActivity {

    protected Long hashedPhone;
    protected List<Photo> photos;
    protected ProfilePicturePagerAdapter adapter;
    protected ListView listView;
    protected View profileHeaderView;
    protected TextView profileNameTextView;
    protected TextView profileGenderTextView;
    protected TextView profileContactsTextView;
    protected TextView notificationText;
    protected ImageView profileImageView;
    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityView = getLayoutInflater().inflate(R.layout.activity_base_profile, null);
        listView = (ListView) activityView.findViewById(R.id.profile_list_view);

        profileHeaderView = getLayoutInflater().inflate(R.layout.contact_profile_header, listView, false);
        profileNameTextView = (TextView) profileHeaderView.findViewById(R.id.contact_profile_name);
        profileGenderTextView = (TextView) profileHeaderView.findViewById(R.id.contact_profile_gender);
        profileContactsTextView = (TextView) profileHeaderView.findViewById(R.id.contact_profile_contacts);
        notificationText = (TextView) profileHeaderView.findViewById(R.id.contact_profile_notification_text);
        profileImageView = (ImageView) profileHeaderView.findViewById(R.id.contact_profile_image);
        progressBar = (ProgressBar) profileHeaderView.findViewById(R.id.contact_profile_progress);

        adapter = new ProfilePicturePagerAdapter(this, photos);
        ((ViewPager) profileHeaderView.findViewById(R.id.contact_profile_photos)).setAdapter(adapter);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfilePictureClick();
            }
        });
        listView.addHeaderView(profileHeaderView, null, false);
    }

    /**
     * Loads the profile into the views. Subclasses fill it in.
     */
    protected void loadUI() {
    }

    /**
     * Reloads on the UI thread; callable from any thread.
     */
    protected void refreshUI() {
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                loadUI();
            }
        });
    }

    /**
     * Called when a photo of the header pager is tapped.
     */
    public void showPhotoSlide(int index) {
    }

    /**
     * Called when the profile picture is tapped.
     */
    protected void onProfilePictureClick() {
    }
}
