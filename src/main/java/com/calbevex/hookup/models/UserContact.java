/*
 * Holds one contact's profile and relationship data and draws it as a row in a contact list
 * through the BaseListItem hooks. getView inflates the row layout, inflateViewIntoHolder binds its
 * child views into a holder, getViewHolderFromConvertedView expects that holder as a recycled
 * view's tag, and prepareViewHolderWithItem fills it. Display text falls back from name to user
 * name to fixed defaults. formattedName builds an HTML version with the first word in bold and
 * records that word as the first name. The hashed phone number is the key used to ask
 * ContactManager for online state and friends.
 */
package com.calbevex.hookup.models;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

import java.util.List;

/**
 * Uses for contact list  UI
 */
public class UserContact extends BaseListItem {


    private Long id;
    private String telNumber;
    private String formattedTelNumber;
    /**
     * Key passed to ContactManager for both the online check and the friend list lookup.
     */
    private Long hashedPhone;
    private String profileImageFile;
    private String userName;
    private String name;
    private String gender;
    private String statusMessage;
    private String country;
    private String userId;
    private String email;
    private Integer totalContacts;
    private Integer contactsOnBeep;
    private Integer isBeepUser;
    /**
     * Compared against ContactManager.FRIEND_TYPE_MUTUAL and FRIEND_TYPE_BLOCKED by isMutualFriend
     * and hasBlockedMe.
     */
    private Integer friendType;
    /**
     * isBlocked treats only the value 1 as blocked; null or any other value means not blocked.
     */
    private Integer blocked;
    private Integer feelingStatus;
    private Long timestamp;
    private Integer allowHookup;
    private Long contactId;

    private boolean bitmapLoaded;
    private Bitmap bitmap;



    /**
     * Cache filled as a side effect of formattedName; stays null until that runs.
     */
    private String firstName;

    public UserContact() {
    }

    public UserContact(Long id) {
        this.id = id;
    }

    /**
     * Sets every persisted field in declaration order; firstName stays null until getFirstName or
     * formattedName derives it.
     */
    public UserContact(Long id, String telNumber, String formattedTelNumber, Long hashedPhone, String profileImageFile, String userName, String name, String gender, String statusMessage, String country, String userId, String email, Integer totalContacts, Integer contactsOnBeep, Integer isBeepUser, Integer friendType, Integer blocked, Integer feelingStatus, Long timestamp, Integer allowHookup, Long contactId) {
        this.id = id;
        this.telNumber = telNumber;
        this.formattedTelNumber = formattedTelNumber;
        this.hashedPhone = hashedPhone;
        this.profileImageFile = profileImageFile;
        this.userName = userName;
        this.name = name;
        this.gender = gender;
        this.statusMessage = statusMessage;
        this.country = country;
        this.userId = userId;
        this.email = email;
        this.totalContacts = totalContacts;
        this.contactsOnBeep = contactsOnBeep;
        this.isBeepUser = isBeepUser;
        this.friendType = friendType;
        this.blocked = blocked;
        this.feelingStatus = feelingStatus;
        this.timestamp = timestamp;
        this.allowHookup = allowHookup;
        this.contactId = contactId;
    }


    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTelNumber() {
        return this.telNumber;
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

    public String getFormattedTelNumber() {
        return this.formattedTelNumber;
    }

    public void setFormattedTelNumber(String formattedTelNumber) {
        this.formattedTelNumber = formattedTelNumber;
    }

    public Long getHashedPhone() {
        return this.hashedPhone;
    }

    public void setHashedPhone(Long hashedPhone) {
        this.hashedPhone = hashedPhone;
    }

    public String getProfileImageFile() {
        return this.profileImageFile;
    }

    public void setProfileImageFile(String profileImageFile) {
        this.profileImageFile = profileImageFile;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getTotalContacts() {
        return this.totalContacts;
    }

    public void setTotalContacts(Integer totalContacts) {
        this.totalContacts = totalContacts;
    }

    public Integer getContactsOnBeep() {
        return this.contactsOnBeep;
    }

    public void setContactsOnBeep(Integer contactsOnBeep) {
        this.contactsOnBeep = contactsOnBeep;
    }

    public Integer getIsBeepUser() {
        return this.isBeepUser;
    }

    public void setIsBeepUser(Integer isBeepUser) {
        this.isBeepUser = isBeepUser;
    }

    public Integer getFriendType() {
        return this.friendType;
    }

    public void setFriendType(Integer friendType) {
        this.friendType = friendType;
    }

    public Integer getBlocked() {
        return this.blocked;
    }

    public void setBlocked(Integer blocked) {
        this.blocked = blocked;
    }

    public Integer getFeelingStatus() {
        return this.feelingStatus;
    }

    public void setFeelingStatus(Integer feelingStatus) {
        this.feelingStatus = feelingStatus;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getAllowHookup() {
        return this.allowHookup;
    }

    public void setAllowHookup(Integer allowHookup) {
        this.allowHookup = allowHookup;
    }

    public Long getContactId() {
        return this.contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }
    /**
     * Picks the first non-empty of name and userName, else "Unknown", so the result is never null;
     * e.g. name "" and userName "jo" gives "jo". A name of only spaces still counts as non-empty.
     */
    public String nameOrUsername () {
        String nameOrUsername  = "Unknown";
        if (name != null && name.length() > 0) {
            nameOrUsername =  name;
        } else if (userName != null && userName.length() > 0){
            nameOrUsername =  userName;
        }
        return  nameOrUsername;
    }

    public String statusMessageOrEmpty()
    {
        // Only null gets the default phrase; an empty string is returned unchanged.
        return statusMessage == null ? "Keep calm and get lucky" : statusMessage;
    }

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView) {
        // Expects the view's tag to hold a ContactViewHolder; a tag of another type throws
        // ClassCastException, and a view with no tag yields null.
        return (BaseListAdapter.ContactViewHolder) convertView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder baseViewHolder) {

        // Both texts go through Html.fromHtml, so markup in them is rendered, and a literal < or &
        // in a name or status is read as markup.
        baseViewHolder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        baseViewHolder.subTitleTextView.setText(Html.fromHtml(getNotificationSubTitle()));
        // Online state is looked up on every bind by hashed phone; INVISIBLE hides the indicator
        // but keeps its space in the layout.
        boolean isOnline = ContactManager.getInstance().isOnline(getHashedPhone());
        ((BaseListAdapter.ContactViewHolder)baseViewHolder).onlineStatusView.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);

        if (AppUtilities.mediaFileExists(getProfileImageFile()))
        {

        }

        // Picasso shows the placeholder until the image arrives, then center-crops it to 100x100
        // pixels and rounds it; loading into the same ImageView of a recycled row replaces the
        // earlier request.
        Picasso.with(BeepApplication.applicationContext)
                .load(AppUtilities.profilePictureUri(getProfileImageFile()))
                .placeholder(R.drawable.profile)
                .resize(100,100).centerCrop().transform(new RoundedTransformation()).into(baseViewHolder.imageView);
    }

    @Override
    public String getNotificationTitle() {
        // Falls back to nameOrUsername only when the base value is null, so an empty title set on
        // the base class is shown as empty.
        return super.getNotificationTitle() == null ? nameOrUsername() : super.getNotificationTitle();
    }

    @Override
    public String getNotificationSubTitle() {
        // Same pattern as the title: only a null base subtitle is replaced, here by
        // statusMessageOrEmpty.
        return super.getNotificationSubTitle() == null ? statusMessageOrEmpty() : super.getNotificationSubTitle();
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so layout params on the layout's root are not resolved against
        // a container.
        return inflater.inflate(R.layout.contact_list_item, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.CONTACT;
    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View convertView) {
        BaseListAdapter.ContactViewHolder contactViewHolder = new BaseListAdapter.ContactFriendViewHolder();
        contactViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.contact_username);
        contactViewHolder.onlineStatusView   = (ImageView)convertView.findViewById(R.id.contact_online_view);
        contactViewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.contact_status_message);
        contactViewHolder.imageView = (ImageView)convertView.findViewById(R.id.contact_imageview);
        // Starts visible; prepareViewHolderWithItem later hides it when the contact is offline.
        contactViewHolder.onlineStatusView.setVisibility(View.VISIBLE);
        contactViewHolder.detailsView = (ImageView)convertView.findViewById(R.id.contact_details_arrow);
        return contactViewHolder;
    }

    public List<ContactFriend> getFriends() {
        // Queries ContactManager on every call; nothing is cached on this object.
        return ContactManager.getInstance().getContactFriends(this.getHashedPhone());
    }

    public String getContactDisplay()
    {
        // e.g. null gives "0 friends on Beep" and 5 gives "5 friends on Beep".
        return this.contactsOnBeep == null ? "0 friends on Beep" : this.contactsOnBeep + " friends on Beep";
    }
    public  String formattedGender ()
    {
        // Null or empty gives "None". Otherwise the first letter is uppercased and the rest
        // lowercased, e.g. "mALE" becomes "Male".
        if (this.gender == null || this.gender.isEmpty()) return "None";

        return this.gender.substring(0,1).toUpperCase() + this.gender.substring(1).toLowerCase();
    }
    /**
     * Runs formattedName only for its side effect of setting firstName. After name or userName
     * changes, the cached value refreshes only when formattedName is called again.
     */
    public String getFirstName()
    {
        if (firstName == null )
            formattedName();
        return firstName;
    }
    public String formattedName()
    {
        return formattedName(true);
    }
    /**
     * Resets firstName to "" and splits the display name on single spaces: "Ann Marie Lee" gives
     * firstName "Ann" and "<b>Ann</b> Marie Lee", or plain text when htmlFormatted is false.
     * Double spaces yield empty parts that rejoin unchanged, so "Ann  Lee" keeps its gap. A
     * leading space makes firstName empty, and trailing spaces are dropped. A name of only spaces
     * splits into no parts, leaving both results empty.
     */
    public String formattedName(boolean htmlFormatted) {

        String nameOrUsername =   nameOrUsername();
        StringBuilder formattedName = new StringBuilder();
        firstName = "";
        if (nameOrUsername != null)
        {
            String[] names = nameOrUsername.split(" ");
            if (names.length == 1)
            {
                firstName = names[0];
                if (htmlFormatted) formattedName.append("<b>").append(names[0]).append("</b>");
                else formattedName.append(names[0]);
            } else if (names.length >1 )
            {
                firstName = names[0];
                if (htmlFormatted) formattedName.append("<b>").append(names[0]).append("</b>");
                else formattedName.append(names[0]);

                for (int i = 1; i < names.length; i ++)
                {
                    formattedName.append(" ").append(names[i]);
                }
            }
        }
        return  formattedName.toString();
    }
    public boolean isMutualFriend() {
        // The null check keeps a null friendType from being unboxed.
        return (this.friendType != null && this.friendType == ContactManager.FRIEND_TYPE_MUTUAL);
    }
    /**
     * Reads the blocked field, while hasBlockedMe reads friendType; the two are checked
     * independently.
     */
    public boolean isBlocked() { return (this.getBlocked() != null && this.getBlocked() == 1); }
    public boolean hasBlockedMe() { return (this.getFriendType() != null && this.getFriendType() == ContactManager.FRIEND_TYPE_BLOCKED); }

}
