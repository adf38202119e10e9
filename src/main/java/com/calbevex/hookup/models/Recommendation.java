/*
 * A stored recommendation that draws itself as a notification row. It holds hashed phones for the
 * common contact, the recommended person and the receiver, and recommenedContact and toContact
 * look the last two up through ContactManager. A to-one link to a ChatMessage goes through
 * messageLongId. getChatMessage loads that message lazily and caches it against the key it used,
 * and setChatMessage keeps the key and the cache in step. delete, update, refresh and
 * getChatMessage need a session attached by __setDaoSession.
 */
package com.calbevex.hookup.models;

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

import de.greenrobot.dao.DaoException;

public class Recommendation extends BaseListItem {

    private Long id;
    private Integer mine;
    private Long commonContactHashedPhone;
    private Long recommendedHashedPhone;
    private String recommendRef;
    private String messageId;
    private Long clientId;
    private Integer out;
    private String status;
    private Long timestamp;
    private Long toHashedPhone;
    /**
     * Foreign key to the ChatMessage row. Changing it through setMessageLongId makes the next
     * getChatMessage load again.
     */
    private Long messageLongId;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient RecommendationDao myDao;

    private ChatMessage chatMessage;
    /**
     * The messageLongId value that chatMessage was loaded or set for. A mismatch tells
     * getChatMessage that the cache is stale.
     */
    private Long chatMessage__resolvedKey;

    public Recommendation() {
    }

    public Recommendation(Long id) {
        this.id = id;
    }

    public Recommendation(Long id, Integer mine, Long commonContactHashedPhone, Long recommendedHashedPhone, String recommendRef, String messageId, Long clientId, Integer out, String status, Long timestamp, Long toHashedPhone, Long messageLongId) {
        this.id = id;
        this.mine = mine;
        this.commonContactHashedPhone = commonContactHashedPhone;
        this.recommendedHashedPhone = recommendedHashedPhone;
        this.recommendRef = recommendRef;
        this.messageId = messageId;
        this.clientId = clientId;
        this.out = out;
        this.status = status;
        this.timestamp = timestamp;
        this.toHashedPhone = toHashedPhone;
        this.messageLongId = messageLongId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so later active operations throw DaoException.
        myDao = daoSession != null ? daoSession.getRecommendationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public Long getCommonContactHashedPhone() {
        return commonContactHashedPhone;
    }

    public void setCommonContactHashedPhone(Long commonContactHashedPhone) {
        this.commonContactHashedPhone = commonContactHashedPhone;
    }

    public Long getRecommendedHashedPhone() {
        return recommendedHashedPhone;
    }

    public void setRecommendedHashedPhone(Long recommendedHashedPhone) {
        this.recommendedHashedPhone = recommendedHashedPhone;
    }

    public String getRecommendRef() {
        return recommendRef;
    }

    public void setRecommendRef(String recommendRef) {
        this.recommendRef = recommendRef;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public Long getMessageLongId() {
        return messageLongId;
    }

    public void setMessageLongId(Long messageLongId) {
        this.messageLongId = messageLongId;
    }

    /** To-one relationship, resolved on first access. */
    public ChatMessage getChatMessage() {
        Long __key = messageLongId;
        // Example: the cache was resolved for key 5 and messageLongId is now 7, so the message is
        // loaded again. While the resolved key is null, every call queries again.
        if (chatMessage__resolvedKey == null || !chatMessage__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatMessageDao targetDao = daoSession.getChatMessageDao();
            // The load runs outside the lock. Only the two assignments below are guarded.
            ChatMessage chatMessageNew = targetDao.load(__key);
            synchronized (this) {
                // Object and key are updated together under the lock, so a concurrent
                // setChatMessage cannot leave one matching and the other not.
                chatMessage = chatMessageNew;
            	chatMessage__resolvedKey = __key;
            }
        }
        return chatMessage;
    }

    /**
     * Sets the foreign key from the message's id and marks it resolved, so the next get returns
     * this object without a query. Passing null clears the key and the resolved key, so the next
     * get queries again.
     */
    public void setChatMessage(ChatMessage chatMessage) {
        synchronized (this) {
            this.chatMessage = chatMessage;
            messageLongId = chatMessage == null ? null : chatMessage.getId();
            chatMessage__resolvedKey = messageLongId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Gets the base view holder instance from the given converted view.
     *
     * @param convertedView
     * @return the view holder instance.
     */
    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
        // Expects a RecommendationViewHolder as the tag. Any other tag makes the cast throw.
        return (BaseListAdapter.RecommendationViewHolder) convertedView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder viewHolder) {
        // Set as plain text with no Html.fromHtml, so any markup in the title or subtitle shows
        // literally.
        viewHolder.titleTextView.setText(getNotificationTitle());
        viewHolder.subTitleTextView.setText(getNotificationSubTitle());

        // The picture comes only from the "image" key of the base item's map. Without that key
        // the image view gets the profile drawable back, as a recycled row may show another one.
        if(getMap()!= null && getMap().stringValueForKey("image") != null) {
            // Unlike Question, Picasso is called here without the application's listener.
            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(getMap().stringValueForKey("image"))).placeholder(R.drawable.profile).resize(100, 100).centerCrop()
                    .transform(new RoundedTransformation()).into(viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.profile);
        }

    }

    /**
     * Gets the inflated view into the passed inflater
     *
     * @return the inflated view.
     */
    @Override
    public View getView(LayoutInflater inflater) {
        // Uses the notification row layout and inflates it without a parent.
        return inflater.inflate(R.layout.notification_recommendation, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.RECOMMENDATION;
    }

    /**
     * Inflates the base view into the given base view holder.
     *
     * @param view
     * @return the base view holder.
     */
    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View view) {
        // Fills only the title, subtitle and image views, which are the only ones
        // prepareViewHolderWithItem uses.
        BaseListAdapter.RecommendationViewHolder viewHolder = new BaseListAdapter.RecommendationViewHolder();
        viewHolder.titleTextView = (TextView) view.findViewById(R.id.contact_username);
        viewHolder.subTitleTextView = (TextView) view.findViewById(R.id.contact_status_message);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.contact_imageview);
        return viewHolder;
    }

    @Override
    public Long getItemTimestamp() {
        // A timestamp set on the base item wins. Otherwise the recommendation's own timestamp is
        // used, which may also be null.
        return super.getItemTimestamp() != null ? super.getItemTimestamp() : getTimestamp();
    }

    public UserContact recommenedContact() {
        // Looked up through ContactManager on every call. Nothing is cached here.
        return ContactManager.getInstance().findByHashedPhone(getRecommendedHashedPhone());
    }

    public UserContact toContact() {
        // Same lookup as recommenedContact, keyed by toHashedPhone.
        return ContactManager.getInstance().findByHashedPhone(getToHashedPhone());
    }


}
