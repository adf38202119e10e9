/*
 * Holds one hookup record that can be attached to a DaoSession, and also acts as a list item that
 * renders as a hookup notification row. A session attached through __setDaoSession enables delete,
 * update and refresh against HookupDao. It also allows lazy loading of the linked ChatMessage,
 * keyed by messageLongId. The list-item overrides build a HookupViewHolder from the notification
 * layout and fill its title and subtitle as HTML. The message builders look up the sender and
 * recipient contacts by hashed phone through ContactManager and fall back to "A friend" when a
 * contact or its name is unknown.
 */
package com.calbevex.hookup.models;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;

import de.greenrobot.dao.DaoException;

/**
 * Row views must carry a HookupViewHolder as their tag, because getViewHolderFromConvertedView
 * casts to that type.
 */
public class Hookup extends BaseListItem {

    private Long id;
    private String messageId;
    private Long commonContactHashedPhone;
    private Long fromHashedPhone;
    private Integer mine;
    private String personalMessage;
    private String hookupRef;
    private Long clientId;
    private Integer out;
    private Long timestamp;
    private Long toHashedPhone;
    private String status;
    /**
     * Foreign key of the linked ChatMessage. getChatMessage loads by this value, and
     * setChatMessage overwrites it.
     */
    private Long messageLongId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient HookupDao myDao;

    /**
     * Cached result of the last getChatMessage load or setChatMessage call.
     */
    private ChatMessage chatMessage;
    /**
     * Key the cached chatMessage belongs to. A mismatch with messageLongId forces a reload.
     */
    private Long chatMessage__resolvedKey;


    public Hookup() {
    }

    public Hookup(Long id) {
        this.id = id;
    }

    /**
     * Takes the columns in the same order as the fields are declared. Only this argument order
     * ties each value to its field.
     */
    public Hookup(Long id, String messageId, Long commonContactHashedPhone, Long fromHashedPhone, Integer mine, String personalMessage, String hookupRef, Long clientId, Integer out, Long timestamp, Long toHashedPhone, String status, Long messageLongId) {
        this.id = id;
        this.messageId = messageId;
        this.commonContactHashedPhone = commonContactHashedPhone;
        this.fromHashedPhone = fromHashedPhone;
        this.mine = mine;
        this.personalMessage = personalMessage;
        this.hookupRef = hookupRef;
        this.clientId = clientId;
        this.out = out;
        this.timestamp = timestamp;
        this.toHashedPhone = toHashedPhone;
        this.status = status;
        this.messageLongId = messageLongId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session clears myDao as well, so delete, update, refresh and lazy loading all
        // throw until a session is attached again.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getHookupDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Long getCommonContactHashedPhone() {
        return commonContactHashedPhone;
    }

    public void setCommonContactHashedPhone(Long commonContactHashedPhone) {
        this.commonContactHashedPhone = commonContactHashedPhone;
    }

    public Long getFromHashedPhone() {
        return fromHashedPhone;
    }

    public void setFromHashedPhone(Long fromHashedPhone) {
        this.fromHashedPhone = fromHashedPhone;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    public void setPersonalMessage(String personalMessage) {
        this.personalMessage = personalMessage;
    }

    public String getHookupRef() {
        return hookupRef;
    }

    public void setHookupRef(String hookupRef) {
        this.hookupRef = hookupRef;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getToHashedPhone() {
        return toHashedPhone;
    }

    public void setToHashedPhone(Long toHashedPhone) {
        this.toHashedPhone = toHashedPhone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getMessageLongId() {
        return messageLongId;
    }

    public void setMessageLongId(Long messageLongId) {
        this.messageLongId = messageLongId;
    }

    /** To-one relationship, resolved on first access. */
    public ChatMessage getChatMessage() {
        // The current key is read once, so the load and the cache update use the same value. If
        // messageLongId was 5 and resolved, and setMessageLongId(7) is then called, the next call
        // sees 5 != 7 and loads 7. A null key never counts as resolved, because the null check on
        // the resolved key comes first, so each call with a null key goes back to the DAO.
        Long __key = this.messageLongId;
        if (chatMessage__resolvedKey == null || !chatMessage__resolvedKey.equals(__key)) {
            // The detached check is reached only when a reload is needed. An entity whose cache
            // already matches its key returns the cached message even without a session.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatMessageDao targetDao = daoSession.getChatMessageDao();
            ChatMessage chatMessageNew = targetDao.load(__key);
            // The load runs outside the lock. Only the pair of cache fields is written under the
            // lock, so readers never see a message paired with another message's key.
            synchronized (this) {
                chatMessage = chatMessageNew;
                chatMessage__resolvedKey = __key;
            }
        }
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        synchronized (this) {
            this.chatMessage = chatMessage;
            // The key is taken from the message's id, so a message without an id (or a null
            // message) leaves messageLongId null, and the relation no longer points at any row.
            messageLongId = chatMessage == null ? null : chatMessage.getId();
            chatMessage__resolvedKey = messageLongId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity created with new and never attached
        // throws here instead of writing.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View view) {
        // Throws ClassCastException if the row was inflated for another item type and tagged with
        // a different holder class.
        return (BaseListAdapter.HookupViewHolder) view.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder viewHolder) {
        // Both texts go through Html.fromHtml, so markup in them is rendered, not shown literally.
        viewHolder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        viewHolder.subTitleTextView.setText(Html.fromHtml(getNotificationSubtitle()));
    }

    private String getNotificationSubtitle() {
        // An inherited subtitle takes priority. Otherwise the timestamp builds "<time ago>,
        // Accepted" when status is, for example, "ACCEPTED" (the match ignores case) and "<time
        // ago>, Waiting" for any other or null status. Without a timestamp the result is the empty
        // string.
        return (super.getNotificationSubTitle() != null) ? super.getNotificationSubTitle() :
                (this.getTimestamp() != null) ?
                        AppUtilities.timeAgo(this.getTimestamp()) + ", " + (this.isAccepted() ? "Accepted" : "Waiting") : "";
    }

    @Override
    public String getNotificationTitle() {
        // Falls back to the empty string, so Html.fromHtml always receives a non-null title.
        return (super.getNotificationTitle() != null) ? super.getNotificationTitle() : "";
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so layout parameters tied to a parent are not applied.
        return inflater.inflate(R.layout.notification_hookup, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.HOOKUP_NOTIFICATION;
    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View rowView) {
        BaseListAdapter.HookupViewHolder viewHolder = new BaseListAdapter.HookupViewHolder();
        viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.contact_username);
        viewHolder.subTitleTextView = (TextView) rowView.findViewById(R.id.contact_status_message);
        viewHolder.imageView = (ImageView) rowView.findViewById(R.id.contact_imageview);
        // The accept button is stored as the holder's details view.
        viewHolder.detailsView = (ImageView) rowView.findViewById(R.id.hookup_accept_button);
        return viewHolder;
    }

    /**
     * Goes through HookupManager rather than myDao, so unlike update() it does not need an
     * attached session.
     */
    public void save() {
        HookupManager.getInstance().saveHookup(this);
    }

    public boolean isAccepted() {
        // A null status counts as not accepted.
        return (status != null && status.equalsIgnoreCase("accepted"));
    }

    public UserContact fromContact() {
        // Either lookup may return null; the message builders check for that.
        return ContactManager.getInstance().findByHashedPhone(getFromHashedPhone());
    }

    public UserContact toContact() {
        return ContactManager.getInstance().findByHashedPhone(getToHashedPhone());
    }

    public void doUpdate() {
        HookupManager.getInstance().updateHookup(this);
    }

    public String getNotificationMessage() {
        UserContact fromContact = fromContact();

        StringBuilder builder = new StringBuilder();
        // The name check uses nameOrUsername, but formattedName(true) supplies the text. With a
        // known sender and an unknown recipient the result is "<sender> wants to get to know a
        // friend". With both unknown it is "A friend wants to get to know a friend".
        if (fromContact != null && fromContact.nameOrUsername() != null)
            builder.append(fromContact.formattedName(true));
        else
            builder.append("A friend");
        builder.append(" wants to get to know");
        UserContact toContact = toContact();
        if (toContact != null && toContact.nameOrUsername() != null) {
            builder.append(" ").append(toContact.formattedName(true));
        } else
            builder.append(" a friend");
        return builder.toString();
    }

    /**
     * Builds the same text as getNotificationMessage but, as a side effect, also stores the
     * recipient's profile image file on this item.
     */
    public String getConfirmMessage() {
        StringBuilder builder = new StringBuilder();
        UserContact fromContact = fromContact();
        UserContact toContact = toContact();

        if (fromContact != null && fromContact.nameOrUsername() != null)
            builder.append(fromContact.formattedName(true));
        else
            builder.append("A friend");
        builder.append(" wants to get to know");
        if (toContact != null && toContact.nameOrUsername() != null)
            builder.append(" ").append(toContact.formattedName(true));
        else
            builder.append(" a friend");

        // Stored through the inherited put under the key "image" only when the recipient and its
        // image file exist. Otherwise any earlier value under that key is left unchanged.
        if (toContact != null && toContact.getProfileImageFile() != null)
            put("image", toContact.getProfileImageFile());

        return builder.toString();
    }

    public boolean sentByMe() {
        // Compares the sender's hashed phone, not the recipient's, with the current user.
        return BeepApplication.isMe(fromHashedPhone);
    }

}
