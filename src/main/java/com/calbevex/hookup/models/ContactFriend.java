/*
 * Holds one contact's profile and draws it as a row of the friends list. nameOrUsername picks the
 * display name, formattedName splits it into words, bolds the first word as HTML and caches that
 * word in firstName, and the row title and getFirstName both depend on that.
 * prepareViewHolderWithItem renders the title and subtitle as HTML and loads the profile picture
 * with Picasso into the holder that inflateViewIntoHolder builds.
 */
package com.calbevex.hookup.models;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

public class ContactFriend extends BaseListItem {

    private Long id;
    private Integer contactsOnBeep;
    private String country;
    private String gender;
    private Integer has_hookup;
    private Long hashedPhone;
    private String name;
    private String userName;
    private String profilePicture;
    private String statusMessage;
    private Long timestamp;
    private String userId;
    private Integer friendType;
    private Integer allowHookup;

    /**
     * Derived cache with no constructor argument; only formattedName writes it.
     */
    private String firstName;

    public ContactFriend() {
    }

    public ContactFriend(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field order except id, which comes last; firstName is left null.
     */
    public ContactFriend(Integer contactsOnBeep, String country, String gender, Integer has_hookup, Long hashedPhone, String name, String userName, String profilePicture, String statusMessage, Long timestamp, String userId, Integer friendType, Integer allowHookup, Long id) {
        this.contactsOnBeep = contactsOnBeep;
        this.country = country;
        this.gender = gender;
        this.has_hookup = has_hookup;
        this.hashedPhone = hashedPhone;
        this.name = name;
        this.userName = userName;
        this.profilePicture = profilePicture;
        this.statusMessage = statusMessage;
        this.timestamp = timestamp;
        this.userId = userId;
        this.friendType = friendType;
        this.allowHookup = allowHookup;
        this.id = id;
    }

    public Integer getContactsOnBeep() {
        return contactsOnBeep;
    }

    public void setContactsOnBeep(Integer contactsOnBeep) {
        this.contactsOnBeep = contactsOnBeep;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Integer getHas_hookup() {
        return has_hookup;
    }

    public void setHas_hookup(Integer has_hookup) {
        this.has_hookup = has_hookup;
    }

    public Long getHashedPhone() {
        return hashedPhone;
    }

    public void setHashedPhone(Long hashedPhone) {
        this.hashedPhone = hashedPhone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getFriendType() {
        return friendType;
    }

    public void setFriendType(Integer friendType) {
        this.friendType = friendType;
    }

    public Integer getAllowHookup() {
        return allowHookup;
    }

    public void setAllowHookup(Integer allowHookup) {
        this.allowHookup = allowHookup;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String nameOrUsername() {

        // TextUtils.isEmpty treats null and "" alike, so a name of "" falls through to the
        // username, and with neither the result is "Unknown", never null.
        return !TextUtils.isEmpty(this.getName()) ? this.getName() :
                !TextUtils.isEmpty(this.getUserName()) ? this.getUserName() :
                        "Unknown";

    }

    @Override
    public String getNotificationTitle() {

        // A title set on the base item wins; otherwise the display name with its first word
        // wrapped in bold tags.
        return super.getNotificationTitle() == null ? formattedName(true) : super.getNotificationTitle();
    }


    /***
     *
     * Functions that provide the item data
     */

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView) {

        return (BaseListAdapter.ContactFriendViewHolder) convertView.getTag();

    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder holder) {


        // Html.fromHtml turns the bold tags from formattedName into styled text; the subtitle goes
        // through the same parsing.
        holder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        holder.subTitleTextView.setText(Html.fromHtml(getNotificationSubTitle()));

        // Both branches resize to 100 by 100, crop and round the image; loading the default
        // drawable in the else branch replaces any picture a reused row still shows.
        if(getProfilePicture() != null)
            Picasso.with(BeepApplication.applicationContext)
                .load(AppUtilities.profilePictureUri(getProfilePicture()))
                .placeholder(R.drawable.profile)
                .resize(100, 100)
                .centerCrop()
                .transform(new RoundedTransformation())
                .into(holder.imageView);
        else
            Picasso.with(BeepApplication.applicationContext)
                    .load(R.drawable.profile)
                    .resize(100, 100)
                    .centerCrop()
                    .transform(new RoundedTransformation())
                    .into(holder.imageView);

    }

    @Override
    public String getNotificationSubTitle() {

        // Without a base subtitle, the contact's status message is shown, or a fixed line when it
        // is null.
        if (super.getNotificationSubTitle() == null)

            return statusMessage != null ? statusMessage : "Keep calm and get lucky";

        else
            return super.getNotificationSubTitle();

    }

    @Override
    public View getView(LayoutInflater inflater) {

        return inflater.inflate(R.layout.notification_friends, null);

    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {

        return IBaseListItem.BaseListItemType.CONTACT_FRIEND;

    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View convertView) {

        // getViewHolderFromConvertedView casts back to ContactFriendViewHolder, so the created
        // type must stay that class; onlineStatusView and detailsView are filled here but
        // prepareViewHolderWithItem does not touch them.
        BaseListAdapter.ContactViewHolder viewHolder = new BaseListAdapter.ContactFriendViewHolder();

        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.contact_username);
        viewHolder.onlineStatusView = (ImageView) convertView.findViewById(R.id.contact_online_view);
        viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.contact_status_message);
        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.contact_imageview);
        viewHolder.detailsView = (ImageView) convertView.findViewById(R.id.contact_details_arrow);

        return viewHolder;

    }

    public String getContactDisplay() {

        // Only 1 gives the singular "friend"; 0 or 3 give "friends", and null gives "".
        return contactsOnBeep != null ?
                contactsOnBeep + " friend" + (contactsOnBeep == 1 ? "" : "s") + " on Beep" :
                "";

    }

    public String formattedName() {

        return formattedName(true);

    }

    public String getFirstName() {
        // Calls formattedName only for its side effect of filling firstName; the formatted string
        // is discarded.
        if (firstName == null)
            formattedName();
        return firstName;
    }

    /**
     * Splits on single spaces: "Ann Lee Smith" gives firstName "Ann" and "<b>Ann</b> Lee Smith",
     * or "Ann Lee Smith" unstyled; a leading space makes the first piece empty, so " Ann" gives
     * firstName "".
     */
    public String formattedName(boolean styleHtml) {

        String displayName = nameOrUsername();

        StringBuilder formatted = new StringBuilder();

        // Reset on every call so firstName follows the current name rather than an earlier one.
        firstName = "";

        if (displayName != null) {

            String[] names = displayName.split(" ");

            if (names.length == 1) {

                firstName = names[0];
                if (styleHtml)
                    formatted.append("<b>").append(names[0]).append("</b>");
                else
                    formatted.append(names[0]);

            } else if (names.length > 1) {

                firstName = names[0];
                if (styleHtml)
                    formatted.append("<b>").append(names[0]).append("</b>");
                else
                    formatted.append(names[0]);

                // Words after the first are appended unstyled, each with one space before it.
                for (int i = 1; i < names.length; i++)
                    formatted.append(" ").append(names[i]);

            }
        }

        return formatted.toString();

    }

    public String formattedGender() {

        // Capitalizes only the first letter, so "mALE" gives "Male". Null or empty gives "None".
        return TextUtils.isEmpty(gender) ? "None" : gender.substring(0, 1).toUpperCase() + gender.substring(1).toLowerCase();

    }

    @Override
    public Long getItemTimestamp() {

        // A base timestamp of 0 or more is used as it is; a negative one, such as -1, falls back
        // to this contact's own timestamp.
        return super.getItemTimestamp().longValue() >= 0 ? super.getItemTimestamp() : getTimestamp();

    }

}
