/*
 * Lists the contacts through whom the user is connected to a given contact and lets one be picked.
 * onCreate loads that list from ContactManager using the "id" extra and binds it to a list view.
 * Each row hides its details view and loads a rounded, 100x100 center-cropped profile picture.
 * Tapping a row passes that contact's hashed phone to startHookup, which posts notification 1013
 * with both hashes and finishes the activity.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HookupThroughActivity extends BaseBackActivity
{
	/**
	 * Key of the contact whose connections are listed, read from the "id" extra.
	 */
	private Long contactFriendHash;
	private Long contactHash;
	private BaseListAdapter<UserContact> adapter;
	private ListView contactsListView;
	private List<UserContact> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		if(extras != null)
		{
			// Bundle.getLong returns 0 for a missing key, so once extras exist this field is
			// non-null, though it may be 0.
			this.contactFriendHash = extras.getLong("id");
			this.contactHash = extras.getLong("contact");
		}

		if(this.contactFriendHash != null)
		{
			this.contacts = ContactManager.getInstance().getConnectedThroughContacts(this.contactFriendHash);
		}

		this.activityView = getLayoutInflater().inflate(R.layout.activity_select_contact, null);

		this.contactsListView = (ListView) this.activityView.findViewById(R.id.contacts_list_view);
		// An empty list stands in for a null result, so the adapter and the click handler always
		// get a list.
		if(this.contacts == null)
		{
			this.contacts = new ArrayList<>();
		}

		if(this.adapter == null)
		{
			this.adapter = new BaseListAdapter<UserContact>(this, this.contacts) {
				@Override
				public void postRender(BaseViewHolder holder, BaseListItem item, int position)
				{
					super.postRender(holder, item, position);

					if(holder instanceof ContactViewHolder)
					{
						// Rows of this list show no details text; INVISIBLE keeps the row layout
						// unchanged.
						holder.detailsView.setVisibility(View.INVISIBLE);
					}

					if(item instanceof UserContact)
					{
						Picasso picasso = Picasso.with(BeepApplication.applicationContext);
						// The placeholder shows until the file loads; resize and centerCrop come
						// before the rounded transform, so it rounds the 100x100 image.
						picasso.load(AppUtilities.profilePictureUri(((UserContact)item).getProfileImageFile())).placeholder(R.drawable.profile).resize(100, 100).centerCrop().transform(new RoundedTransformation()).into(holder.imageView);
					}
				}
			};
		}

		this.contactsListView.setAdapter(this.adapter);
		this.contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The position indexes the same list the adapter was built from, so it selects the
				// tapped contact.
				UserContact contact = HookupThroughActivity.this.contacts.get(position);
				HookupThroughActivity.this.startHookup(contact.getHashedPhone());
			}
		});

		setContentView(this.activityView);
		getSupportActionBar().setTitle("Get to know through");
	}

	private void startHookup(Long hashedPhone)
	{
		// Observers of 1013 receive the listed contact's key first, then the picked go-between's
		// hashed phone.
		NotificationCenter.getInstance().postNotificationName(1013, this.contactFriendHash, hashedPhone);
		this.finish();
	}
}
