/*
 * Adapts a list of polymorphic BaseListItem rows, where each item decides its own layout, view
 * holder and data binding. getView asks the item at a position to inflate a row and build a holder
 * the first time, stores that holder in the view's tag, and on a recycled row asks the item to
 * read the holder back before binding. A row's view type is the ordinal of the item's
 * BaseListItemType, so a recycled view always came from an item reporting the same type. The
 * nested item classes cover hookup and intro request buttons, settings rows, blocked contacts,
 * hookups and recommendations. Most of them bind title and subtitle text, plus a picture that
 * Picasso loads from the "image" entry of the item's PacketMap.
 */
package com.calbevex.hookup.util;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.Recommendation;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.util.List;

public class BaseListAdapter<T extends BaseListItem> extends BaseAdapter {
    private static final String TAG = "BaseListAdapter";

    /**
     * Reuses HookupButtonItem's layout and holder but reports its own row type, always shows the
     * plain hookup drawable with a clickable image, and words its caption as a reply to someone's
     * request.
     */
    public static class HookupResponseButtonItem extends HookupButtonItem {
        public IBaseListItem.BaseListItemType getItemType() {
            return IBaseListItem.BaseListItemType.HOOKUP_RESPONSE_BUTTON;
        }

        public void prepareViewHolderWithItem(BaseViewHolder holder) {
            Boolean alreadySent = getMap() != null ? getMap().getBoolForKey("sent") : Boolean.FALSE;
            Picasso.with(BeepApplication.applicationContext).load(R.drawable.hookup).into(holder.imageView);

            holder.imageView.setClickable(true);
            // getMap creates an empty map on first use, so this lookup never runs on a null map; a
            // null name falls back to caption text without a name.
            String name = getMap().stringValueForKey("name");
            if (name != null)
                holder.subTitleTextView.setText(Html.fromHtml("Respond to <b>" + name + "</b>'s request"));
            else
                holder.subTitleTextView.setText("Respond to request");
        }
    }

    /**
     * Row type with its own hookup_button_item layout and a holder that fills only the button
     * image and its caption; the "sent" flag in the map chooses between the inactive and active
     * request states.
     */
    public static class HookupButtonItem extends BaseListItem {

        public IBaseListItem.BaseListItemType getItemType() {
            return IBaseListItem.BaseListItemType.HOOKUP_BUTTON;
        }

        public BaseViewHolder inflateViewIntoHolder(View view) {
            HookupButtonViewHolder holder = new HookupButtonViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.hookup_button);
            holder.subTitleTextView = (TextView) view.findViewById(R.id.hookup_button_text);

            return holder;
        }

        public BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
            // The tag was set by getView from inflateViewIntoHolder above, which builds a
            // HookupButtonViewHolder, so the cast matches rows of this type.
            return (HookupButtonViewHolder) convertedView.getTag();
        }

        public void prepareViewHolderWithItem(BaseViewHolder holder) {
            // The value is a Boolean, so the null test below guards the unboxing when the map
            // yields null.
            Boolean alreadySent = getMap() != null ? getMap().getBoolForKey("sent") : Boolean.FALSE;
            if (alreadySent != null && alreadySent) {
                Picasso.with(BeepApplication.applicationContext).load(R.drawable.hookup_request_inactive).into(holder.imageView);
                holder.subTitleTextView.setText(Html.fromHtml("Request already sent"));
                holder.subTitleTextView.setText(Html.fromHtml("Request already sent"));
            } else {
                Picasso.with(BeepApplication.applicationContext).load(R.drawable.hookup_request_active).into(holder.imageView);
                holder.imageView.setClickable(true);

                String name = getMap().stringValueForKey("name");
                if (name != null)
                    holder.subTitleTextView.setText(Html.fromHtml("Get to know <b>" + name + "</b>"));
                else
                    holder.subTitleTextView.setText("Get to know this person");
            }


        }

        public View getView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.hookup_button_item, null);
        }
    }

    /**
     * Settings row on settings_list_item with a title, a detail line, an optional icon and a
     * SettingsItemType exposed through getSettingsItemType.
     */
    public static class SettingsBaseListItem extends BaseListItemObject {
        /**
         * Drawable for the icon; any value not above zero, such as the -1 passed by createNoImage,
         * hides the icon.
         */
        private int imageRes;
        private SettingsItemType settingsItemType;

        public SettingsBaseListItem(int imageRes) {
            super(R.layout.settings_list_item);
            this.imageRes = imageRes;
        }

        public SettingsBaseListItem() {
            this(R.drawable.forward);
        }

        public SettingsItemType getSettingsItemType() {
            return settingsItemType;
        }

        public IBaseListItem.BaseListItemType getItemType() {
            return IBaseListItem.BaseListItemType.SETTINGS_ITEM;
        }

        public void prepareViewHolderWithItem(BaseViewHolder holder) {
            holder.titleTextView.setText(getNotificationTitle());
            holder.subTitleTextView.setText(getNotificationSubTitle());
            // VISIBLE is set explicitly because a recycled row may have been hidden by an earlier
            // item; INVISIBLE in the other branch keeps the icon's space in the layout.
            if (imageRes > 0) {
                holder.imageView.setVisibility(View.VISIBLE);
                Picasso.with(BeepApplication.applicationContext).load(imageRes).into(holder.imageView);
            } else {
                holder.imageView.setVisibility(View.INVISIBLE);
            }
        }

        public BaseViewHolder inflateViewIntoHolder(View view) {
            BaseViewHolder holder = new BaseViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.settings_imageview);
            holder.titleTextView = (TextView) view.findViewById(R.id.settings_title);
            holder.subTitleTextView = (TextView) view.findViewById(R.id.settings_details);

            return holder;
        }

        public BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
            return (BaseViewHolder) convertedView.getTag();
        }

        /**
         * Default factory, using the forward arrow as the icon.
         */
        public static SettingsBaseListItem create(String title, String body, SettingsItemType settingsItemType) {
            return create(title, body, R.drawable.forward, settingsItemType);
        }

        public static SettingsBaseListItem createNoImage(String title, String body, SettingsItemType settingsItemType) {
            return create(title, body, -1, settingsItemType);
        }

        /**
         * Every factory ends here: the constructor fixes the icon, then the title, body and
         * settings type are set on the new item.
         */
        public static SettingsBaseListItem create(String title, String body, int imageRes, SettingsItemType settingsItemType) {
            SettingsBaseListItem _item = new SettingsBaseListItem(imageRes);
            _item.setNotificationSubTitle(body);
            _item.setNotificationTitle(title);
            _item.settingsItemType = settingsItemType;
            return _item;

        }

        /**
         * Same row, with the checker drawable as its icon.
         */
        public static SettingsBaseListItem createChecked(String title, String body, SettingsItemType settingsItemType) {
            return SettingsBaseListItem.create(title, body, R.drawable.checker, settingsItemType);
        }
    }

    /**
     * Intro request button row; it keeps BaseListItemObject's layout field but replaces view
     * creation with intro_request_button_item and its own id lookups.
     */
    public static class IntroRequestButtonItem extends BaseListItemObject {
        public IBaseListItem.BaseListItemType getItemType() {
            return IBaseListItem.BaseListItemType.INTRO_REQUEST_BUTTON;
        }

        @Override
        public BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
            return (HookupButtonViewHolder) convertedView.getTag();
        }

        @Override
        public void prepareViewHolderWithItem(BaseViewHolder holder) {
            // Starts false, so an item without a map counts as not sent; the null check below
            // still covers a null Boolean read from the map.
            Boolean alreadySent = false;
            if (getMap() != null) {
                alreadySent = getMap().getBoolForKey("sent");
            }

            if (alreadySent != null && alreadySent) {
                // Both branches load the same send drawable; only the sent state changes the
                // caption, and only the unsent state makes the image clickable.
                Picasso.with(BeepApplication.applicationContext).load(R.drawable.send).into(holder.imageView);
                holder.subTitleTextView.setText(Html.fromHtml("Intro already sent"));
            } else {
                Picasso.with(BeepApplication.applicationContext).load(R.drawable.send).into(holder.imageView);
                holder.imageView.setClickable(true);
            }
        }

        /**
         * Unlike the base lookup this also fills titleTextView from intro_text, although
         * prepareViewHolderWithItem here sets only the image and the caption.
         */
        public BaseViewHolder inflateViewIntoHolder(View view) {
            HookupButtonViewHolder holder = new HookupButtonViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.intro_button);
            holder.subTitleTextView = (TextView) view.findViewById(R.id.intro_button_text);
            holder.titleTextView = (TextView) view.findViewById(R.id.intro_text);
            return holder;
        }

        public View getView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.intro_request_button_item, null);
        }
    }

    /**
     * BaseListItemObject.inflateViewIntoHolder also creates this type, so the casts to it in
     * getViewHolderFromConvertedView hold for rows built by that method as well.
     */
    public static class HookupButtonViewHolder extends BaseViewHolder {
    }

    public static class GetLuckyViewHolder extends BaseViewHolder {
    }

    /**
     * Uses the notification_getlucky layout together with the inherited contact-style id lookup
     * and binding.
     */
    public static class GetLuckyBaseListItem extends BaseListItemObject {
        public GetLuckyBaseListItem() {
            super(R.layout.notification_getlucky);
        }

        public IBaseListItem.BaseListItemType getItemType() {
            return IBaseListItem.BaseListItemType.GET_LUCKY;
        }
    }

    /**
     * Contact-style row that binds like its parent, then replaces the details arrow with the block
     * icon and loads the contact picture from the image entry again.
     */
    public static class BlockedContactListItem extends BaseListItemObject {
        public IBaseListItem.BaseListItemType getItemType() {
            return IBaseListItem.BaseListItemType.BLOCKED_CONTACT;
        }

        public void prepareViewHolderWithItem(BaseViewHolder holder) {
            super.prepareViewHolderWithItem(holder);
            holder.detailsView.setImageResource(R.drawable.block);

            // The image value alone decides between a rounded 100x100 profile photo and the
            // default profile drawable; setting the drawable in the else branch clears a picture
            // left behind by a recycled row.
            String imageUrl = getMap() != null ? getMap().stringValueForKey("image") : null;
            if (imageUrl != null) {
                Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(imageUrl)).placeholder(R.drawable.profile).resize(100, 100)
                        .centerCrop().transform(new RoundedTransformation()).into(holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.profile);
            }
        }
    }

    /**
     * Row for one Hookup; the item type given at construction (sent, received, or accepted in
     * either direction) chooses the wording of the generated title.
     */
    public static class HookupBaseListItem extends BaseListItemObject {
        private Hookup hookup;
        private IBaseListItem.BaseListItemType itemType;

        public IBaseListItem.BaseListItemType getItemType() {
            return this.itemType;
        }

        public HookupBaseListItem(IBaseListItem.BaseListItemType itemType, Hookup hookup) {
            this.itemType = itemType;
            this.hookup = hookup;
        }

        /**
         * Reads the hookup's own timestamp instead of the base item_timestamp, so setItemTimestamp
         * has no effect on this class.
         */
        public Long getItemTimestamp() {
            return hookup.getTimestamp();
        }

        public Hookup getHookup() {
            return hookup;
        }

        /**
         * A title set through setNotificationTitle wins; otherwise the text is rebuilt on every
         * call from the hookup's contacts.
         */
        public String getNotificationTitle() {
            String s = null;
            if (super.getNotificationTitle() != null)
                s = super.getNotificationTitle();
            else {
                StringBuilder sb = new StringBuilder();
                // count is how many requests the row stands for: 3 appends " +2 more" after the
                // sentence, while 0 or 1 appends nothing.
                int count = getMap() != null ? getMap().getIntForKey("count") : 0;

                // With a null hookup, or an item type outside the four cases below, the title is
                // empty apart from the count suffix.
                if (hookup != null) {
                    UserContact f = hookup.fromContact();
                    UserContact t = hookup.toContact();

                    // Besides the text, each case stores the contact's profile image file under
                    // "image"; the binder calls getNotificationTitle before it reads that key, so
                    // the picture stored here is the one shown in the same bind.
                    switch (this.itemType) {
                        case HOOKUP_SENT:

                            if (t != null) {
                                sb.append("You sent  Beep request to ").append(t.formattedName(true));
                                put("image", t.getProfileImageFile());
                            } else {
                                sb.append("You sent Beep request to somebody");
                                // When the recipient contact is unknown, a profile request for
                                // their hashed phone goes through WebSocketManager; this happens
                                // on every call that finds no contact, including each rebind of
                                // the row.
                                WebSocketManager.getInstance().getUserProfileForUpdate(hookup.getToHashedPhone());
                            }
                            break;
                        // Here a contact without nameOrUsername is also treated as unknown and
                        // triggers the request, but its image is still stored whenever the contact
                        // object exists.
                        case HOOKUP_TO_ME:
                            if (f != null && f.nameOrUsername() != null)
                                sb.append(f.formattedName()).append(" sent you a Beep request");
                            else {
                                WebSocketManager.getInstance().getUserProfileForUpdate(hookup.getFromHashedPhone());
                                sb.append("Somebody sent you a Beep request");
                            }

                            if (f != null)
                                put("image", f.getProfileImageFile());
                            break;
                        case HOOKUP_SENT_ACCEPTED:
                            if (t != null) {
                                sb.append(t.formattedName(true)).append(" accepted your Beep request");
                            } else {
                                WebSocketManager.getInstance().getUserProfileForUpdate(hookup.getToHashedPhone());
                                sb.append("Somebody accepted your Beep request");
                            }

                            if (t != null) {
                                put("image", t.getProfileImageFile());
                            }

                            break;
                        case HOOKUP_TO_ME_ACCEPTED:
                            if (f != null && f.nameOrUsername() != null)
                                sb.append("You accepted ").append(f.formattedName(true).trim()).append("'s Beep request");
                            else {
                                WebSocketManager.getInstance().getUserProfileForUpdate(hookup.getFromHashedPhone());
                                sb.append("You accepted somebody's Beep request");
                            }

                            // This is the only case that also skips storing a null image file.
                            if (f != null && f.getProfileImageFile() != null)
                                put("image", f.getProfileImageFile());

                            break;
                    }
                }
                if (count > 1) {
                    sb.append(" +").append(count - 1);
                    if (count == 2) {
                    }
                    sb.append(" more");
                }
                s = sb.toString();
            }
            return s;
        }

        /**
         * Falls back to a relative time from AppUtilities.timeAgo, or to an empty string when
         * there is no hookup or no timestamp.
         */
        public String getNotificationSubTitle() {
            if (super.getNotificationSubTitle() != null)
                return super.getNotificationSubTitle();
            else {
                return (hookup != null && hookup.getTimestamp() != null) ? AppUtilities.timeAgo(hookup.getTimestamp()) : "";
            }

        }
    }

    public static class QuestionViewHolder extends BaseViewHolder {
        public TextView anwersCountTextView;
    }

    public static class RecommendationViewHolder extends BaseViewHolder {
    }

    /**
     * Row for a Recommendation whose type is given by the caller; the generated title is fixed
     * text and the subtitle is the recommendation's relative time.
     */
    public static class RecommendationBaseListItem extends BaseListItemObject {

        private IBaseListItem.BaseListItemType itemType;
        private Recommendation recommendation;

        public IBaseListItem.BaseListItemType getItemType() {
            return itemType;
        }

        public RecommendationBaseListItem(Recommendation recommendation, IBaseListItem.BaseListItemType itemType) {
            this.recommendation = recommendation;
            this.itemType = itemType;
        }

        public String getNotificationTitle() {
            String s = null;
            if (super.getNotificationTitle() != null)
                s = super.getNotificationTitle();
            else {
                s = "Recommendation title";
            }
            return s;
        }

        public String getNotificationSubTitle() {
            if (super.getNotificationSubTitle() != null)
                return super.getNotificationSubTitle();
            else {
                return (recommendation != null) ? AppUtilities.timeAgo(recommendation.getTimestamp()) : "";
            }
        }

        @Override
        public Long getItemTimestamp() {
            // Takes the time from the recommendation rather than from the base field.
            return recommendation.getItemTimestamp();
        }
    }

    public static class HookupViewHolder extends BaseViewHolder {
    }

    public static class ChatSessionViewHolder extends BaseViewHolder {
        public TextView unreadCountTextView;
        public TextView lastUpdatedTextView;
    }

    public static class PhotoLikeViewHolder extends BaseViewHolder {
        public ImageView likedPhotoImageView;
    }

    public static class RecommendationMessageViewHolder extends HookupMessageViewHolder {
    }

    public static class ContactFriendViewHolder extends ContactViewHolder {
    }

    public static class HookupMessageViewHolder extends BaseMessageViewHolder {
        public ImageView hookupContactImageView;
        public ImageView hookupAcceptImageButtonView;
    }

    public static class TextMessageViewHolder extends BaseMessageViewHolder {
    }

    public static class PhotoMessageViewHolder extends BaseMessageViewHolder {
        public ImageView photoImageView;
    }

    /**
     * Default item base: rows inflate layoutRes and bind the title, the subtitle and a profile
     * image into the contact_* views, so a subclass only has to supply an item type, plus any
     * other layout or text it needs.
     */
    public abstract static class BaseListItemObject extends BaseListItem {

        int layoutRes;
        Object attachedObject;

        public BaseListItemObject(int layoutRes, Object attachedObject) {
            this.layoutRes = layoutRes;
            this.attachedObject = attachedObject;
        }

        public BaseListItemObject(int layoutRes) {
            this(layoutRes, null);
        }

        /**
         * Items built without arguments use the notification_friends layout.
         */
        public BaseListItemObject() {
            this(R.layout.notification_friends);
        }

        public View getView(LayoutInflater inflater) {
            return inflater.inflate(this.layoutRes, null);
        }

        /**
         * The layout must contain contact_username, contact_status_message and contact_imageview
         * for the binder below to fill them; contact_details_arrow is used only by rows such as
         * BlockedContactListItem.
         */
        public BaseViewHolder inflateViewIntoHolder(View view) {
            BaseViewHolder holder = new HookupButtonViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.contact_username);
            holder.subTitleTextView = (TextView) view.findViewById(R.id.contact_status_message);
            holder.imageView = (ImageView) view.findViewById(R.id.contact_imageview);
            try {
                holder.detailsView = (ImageView) view.findViewById(R.id.contact_details_arrow);
            } catch (Exception e) {
            }

            return holder;
        }

        public BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
            return (BaseViewHolder) convertedView.getTag();
        }

        public void prepareViewHolderWithItem(BaseViewHolder holder) {
            // Title and subtitle pass through Html.fromHtml, so tags such as the <b> around names
            // render as formatting.
            holder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
            holder.subTitleTextView.setText(Html.fromHtml(getNotificationSubTitle()));

            // When the map has no image the ImageView gets the profile drawable back, so a reused
            // row does not keep another item's picture.
            if (getMap() != null && getMap().stringValueForKey("image") != null) {
                Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(getMap().stringValueForKey("image"))).placeholder(R.drawable.profile).resize(100, 100)
                        .centerCrop().transform(new RoundedTransformation()).into(holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.profile);
            }
        }
    }

    public static class BaseMessageViewHolder extends BaseViewHolder {
        public TextView timeTextView;
    }

    public static class ContactViewHolder extends BaseViewHolder {
        public ImageView onlineStatusView;
    }

    public static class IntroRequestViewHolder extends BaseViewHolder {
    }

    /**
     * Fields shared by all row holders; each inflateViewIntoHolder fills only the views its layout
     * has, so for example detailsView and titleTextView stay null on hookup button rows.
     */
    public static class BaseViewHolder {
        public ImageView detailsView;
        public ImageView imageView;
        public TextView subTitleTextView;
        public TextView titleTextView;
    }

    public static final int ITEMS_COUNT = 5;

    public static final int ITEM_TYPE_CONTACTS = 0;
    public static final int ITEM_TYPE_LIKES = 1;
    public static final int ITEM_TYPE_HOOKUP_BUTTON = 2;
    public static final int ITEM_TYPE_INTRO_REQUEST = 3;
    private static final int ITEM_TYPE_MESSAGE = 4;

    protected List<T> items;

    private LayoutInflater mInflater;

    /**
     * Keeps the caller's list object itself, so updateList later changes that same list.
     */
    public BaseListAdapter(Context context, List<T> _items) {
        this.items = _items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * One view type per BaseListItemType constant, so the ordinal returned by getItemViewType
     * always falls within 0 to count-1, as BaseAdapter requires; adding a constant raises the
     * count by itself.
     */
    @Override
    public int getViewTypeCount() {
        return IBaseListItem.BaseListItemType.values().length;
    }

    /**
     * Positions double as ids, so an id does not stay with an item after updateList.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseListItem item = items.get(position);
        int viewType = getItemViewType(position);

        BeepApplication.Log(TAG, "Item type: " + item.getItemType().name());

        BaseViewHolder viewHolder;
        // New row: the item inflates its layout and builds its holder, and the holder goes into
        // the view tag, which is where getViewHolderFromConvertedView reads it on reuse; without
        // setTag, recycled rows would have no holder.
        if (convertView == null) {
            convertView = item.getView(mInflater);
            viewHolder = item.inflateViewIntoHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view is only handed back for the same view type, that is the same item
            // type, so the item's cast of the tag matches its own holder class.
            viewHolder = item.getViewHolderFromConvertedView(convertView);
        }

        // Binding runs on every call, whether the row is new or recycled, so each item must
        // overwrite every view it uses.
        item.prepareViewHolderWithItem(viewHolder);


        postRender(viewHolder, item, position);


        return convertView;
    }

    /**
     * Runs after the item has bound its holder; it does nothing here and lets a subclass adjust a
     * row knowing its position.
     */
    public void postRender(BaseViewHolder holder, BaseListItem item, int position) {

    }

    /**
     * Replaces the contents in place; a null argument leaves the list empty, and
     * notifyDataSetChanged makes the list view rebind its rows.
     */
    public void updateList(List<T> newItems) {
        items.clear();
        if (newItems != null)
            items.addAll(newItems);

        notifyDataSetChanged();
    }

}
