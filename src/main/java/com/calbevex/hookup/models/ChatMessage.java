/*
 * Stores one chat message as a greenDAO entity and also renders it as a row in a chat list. The
 * persistence side works once a DaoSession is attached through __setDaoSession, which enables
 * delete, update, refresh and the lazily loaded chat session relation. The display side is driven
 * by messageType and the mine flag. getView inflates a layout, inflateViewIntoHolder finds its
 * child views and keeps them in a holder, getViewHolderFromConvertedView reads that holder back
 * from a recycled row's tag, and prepareViewHolderWithItem fills it. These methods and getItemType
 * must agree on the same type tests; sticker and gift messages, and in most of them
 * recommendations, have no branch and yield null.
 */
package com.calbevex.hookup.models;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.JsonUtil;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.websocket.PacketMap;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso2.Picasso;
import com.squareup.picasso2.RequestCreator;
import com.squareup.picasso2.Transformation;

import de.greenrobot.dao.DaoException;

import java.util.HashMap;

/**
 * Extends BaseListItem, whose overridden hooks below are what a BaseListAdapter calls to inflate,
 * cache, bind and classify this message's row.
 */
public class ChatMessage extends BaseListItem {

    private String content;
    private String contentFileId;
    private String messageId;
    private Long clientId;
    private String messageRef;
    private String messageType;
    /**
     * For hookup rooms this holds a hashed phone number as decimal text, which
     * hookupThroughContact and hookupThroughContactFriend parse with Long.parseLong.
     */
    private String roomId;
    private String roomType;
    private Long senderHashedPhone;
    private String senderId;
    /**
     * Read by getStatusMessage, which treats only the value 1 as delivered; null and any other
     * value count as not delivered.
     */
    private Integer delivered;
    private Integer read;
    /**
     * Checked by getStatusMessage only when delivered is not 1; again only the value 1 counts.
     */
    private Integer sent;
    /**
     * isMe treats only the value 1 as true, and it unboxes this field directly, so it must be set
     * before any row method runs.
     */
    private Integer mine;
    private Integer seen;
    /**
     * Fallback for getItemTimestamp when the base item carries no positive timestamp.
     */
    private Long timestamp;
    private Integer out;
    private Long id;
    private Long chatSessionId;
    /**
     * Transient and filled only by __setDaoSession; while null, getChatSession throws
     * DaoException.
     */
    transient private DaoSession daoSession;
    transient private ChatMessageDao myDao;
    private ChatSession chatSession;
    /**
     * Key for which chatSession was last loaded; getChatSession reloads whenever chatSessionId no
     * longer equals it.
     */
    private Long chatSession__resolvedKey;
    /**
     * Only messageType is set; every other field, mine included, stays null until the caller fills
     * it, so set mine before the message reaches any row method that calls isMe.
     */
    public static ChatMessage createPhotoMessage() {
        return createMessage("photo");
    }

    public static ChatMessage createTextMessage() {
        return createMessage("text");
    }

    /**
     * Shared by the two factories; the type strings match the case-insensitive checks in isPhoto
     * and isText.
     */
    private static ChatMessage createMessage(String type) {
        ChatMessage message = new ChatMessage();
        message.setMessageType(type);
        return message;
    }
    public ChatMessage() {
    }

    public ChatMessage(Long id) {
        this.id = id;
    }

    /**
     * Assigns every persisted field; chatSession itself stays unresolved, so the first
     * getChatSession call loads it from chatSessionId.
     */
    public ChatMessage(String content, String contentFileId, String messageId, Long clientId, String messageRef, String messageType, String roomId, String roomType, Long senderHashedPhone, String senderId, Integer delivered, Integer read, Integer sent, Integer mine, Integer seen, Long timestamp, Integer out, Long id, Long chatSessionId) {
        this.content = content;
        this.contentFileId = contentFileId;
        this.messageId = messageId;
        this.clientId = clientId;
        this.messageRef = messageRef;
        this.messageType = messageType;
        this.roomId = roomId;
        this.roomType = roomType;
        this.senderHashedPhone = senderHashedPhone;
        this.senderId = senderId;
        this.delivered = delivered;
        this.read = read;
        this.sent = sent;
        this.mine = mine;
        this.seen = seen;
        this.timestamp = timestamp;
        this.out = out;
        this.id = id;
        this.chatSessionId = chatSessionId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException
        // instead of reaching a DAO.
        myDao = daoSession != null ? daoSession.getChatMessageDao() : null;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentFileId() {
        return contentFileId;
    }

    public void setContentFileId(String contentFileId) {
        this.contentFileId = contentFileId;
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

    public String getMessageRef() {
        return messageRef;
    }

    public void setMessageRef(String messageRef) {
        this.messageRef = messageRef;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomType() {
        return roomType;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public Long getSenderHashedPhone() {
        return senderHashedPhone;
    }

    public void setSenderHashedPhone(Long senderHashedPhone) {
        this.senderHashedPhone = senderHashedPhone;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public Integer getDelivered() {
        return delivered;
    }

    public void setDelivered(Integer delivered) {
        this.delivered = delivered;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getSent() {
        return sent;
    }

    public void setSent(Integer sent) {
        this.sent = sent;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public Integer getSeen() {
        return seen;
    }

    public void setSeen(Integer seen) {
        this.seen = seen;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(Long chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    /** To-one relationship, resolved on first access. */
    public ChatSession getChatSession() {
        Long __key = this.chatSessionId;
        // Loads only when nothing was resolved yet or chatSessionId changed since; for example,
        // after setChatSessionId(7) following a load for key 5, the next call loads row 7.
        if (chatSession__resolvedKey == null || !chatSession__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock, so two threads may both load, but each writes the
            // entity and its key together.
            ChatSessionDao targetDao = daoSession.getChatSessionDao();
            ChatSession chatSessionNew = targetDao.load(__key);
            // Assigning the entity and its key under one lock keeps them paired, so a reader never
            // sees a new entity with an old key.
            synchronized (this) {
                chatSession = chatSessionNew;
                chatSession__resolvedKey = __key;
            }
        }
        return chatSession;
    }

    public void setChatSession(ChatSession chatSession) {
        synchronized (this) {
            this.chatSession = chatSession;
            // Deriving the id from the entity, and marking it resolved, makes the next
            // getChatSession return this object without a database load.
            chatSessionId = chatSession == null ? null : chatSession.getId();
            chatSession__resolvedKey = chatSessionId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must be attached to an entity context. */
    public void delete() {
        // All three DAO helpers need an attached entity; myDao is set only through
        // __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
    public boolean isMe() {
        // Compares the unboxed mine flag with 1, so a stored 0 or any other number means false.
        return getMine() == 1;
    }
    public boolean isHookupIntro() {
        // All type checks compare case-insensitively and return false for a null type, so "PHOTO"
        // and "photo" both pass isPhoto.
        return messageType != null && messageType.equalsIgnoreCase("hookup_intro");
    }
    public boolean isHookup() {
        return messageType != null && messageType.equalsIgnoreCase("hookup");
    }

    public boolean isPhoto() {
        return messageType != null && messageType.equalsIgnoreCase("photo");
    }

    public boolean isText() {
        return messageType != null && messageType.equalsIgnoreCase("text");
    }

    public boolean isRecommendation() {
        return messageType != null && messageType.equalsIgnoreCase("recommend");
    }
    public boolean isGift() {
        return messageType != null && messageType.equalsIgnoreCase("gift");
    }
    public boolean isSticker() {
        return messageType != null && messageType.equalsIgnoreCase("sticker");
    }

    public boolean isChat() {
        // Compares roomType with the text of the CHAT constant, ignoring case.
        return roomType != null && roomType.equalsIgnoreCase(ChatManager.ChatSessionType.CHAT.toString());
    }

    public UserContact hookupThroughContact() {
        UserContact hUser = null;
        try {
            // roomId is read as a hashed phone; a null or non-numeric roomId makes parseLong
            // throw, and that, like any failure in the lookup, is swallowed and yields null.
            hUser = ContactManager.getInstance().findByHashedPhone(Long.parseLong(getRoomId()));
        } catch (Exception e) {
        }
        return hUser;
    }

    public ContactFriend hookupThroughContactFriend() {
        ContactFriend cFriend = null;
        try {
            // Same parsing as hookupThroughContact, but looks up a ContactFriend; any exception
            // again yields null.
            cFriend = ContactManager.getInstance().findContactFriendByHash(Long.parseLong(getRoomId()));
        } catch (Exception e) {
        }
        return cFriend;
    }

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView) {
        // The cast must match the holder class that inflateViewIntoHolder created for the same
        // type; stickers, gifts and unknown types return null without reading the tag.
        return isPhoto() ? (BaseListAdapter.PhotoMessageViewHolder) convertView.getTag() : isText() ? (BaseListAdapter.TextMessageViewHolder) convertView.getTag() : isHookup() ? (BaseListAdapter.HookupMessageViewHolder) convertView.getTag() : isRecommendation() ? (BaseListAdapter.RecommendationMessageViewHolder) convertView.getTag() : isHookupIntro() ? (BaseListAdapter.BaseMessageViewHolder) convertView.getTag() : null;
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder holder) {
        // Intro rows have no time view in their holder, so they skip the time label.
        if (!isHookupIntro()) {
            // Other users' messages show only the relative time; own messages prefix it with the
            // delivery status, e.g. "Sent  " plus the time text when sent is 1 and delivered is
            // not.
            if (!isMe()) {
                ((BaseListAdapter.BaseMessageViewHolder) holder).timeTextView.setText(AppUtilities.timeAgo(getTimestamp()));
            } else {
                ((BaseListAdapter.BaseMessageViewHolder) holder).timeTextView.setText(getStatusMessage() + "  " + AppUtilities.timeAgo(getTimestamp()));
            }
        }
        if (isPhoto()) {
            // A locally saved copy is loaded at 150 by 150, center-cropped; otherwise the remote
            // thumbnail is requested.
            if (AppUtilities.mediaFileExists(getContentFileId())) {
                Picasso.with(BeepApplication.applicationContext).load(AppUtilities.getMediaFile(getContentFileId())).placeholder(R.drawable.default_image).resize(150, 150).centerCrop().into(((BaseListAdapter.PhotoMessageViewHolder) holder).photoImageView);
            } else {
                // The remote path passes BeepApplication.downloadCallback to Picasso's into call,
                // unlike the local path.
                RequestCreator creator = Picasso.with(BeepApplication.applicationContext).load(AppUtilities.chatPhotoThumbUri(getContentFileId())).placeholder(R.drawable.default_image);
                creator.into(((BaseListAdapter.PhotoMessageViewHolder) holder).photoImageView, BeepApplication.downloadCallback);
            }
        } else if (isText()) {
            // Text rows show the raw content.
            holder.titleTextView.setText(getContent());
        } else if (isRecommendation()) {
            // Recommendations need no extra binding
        } else if (isHookup()) {
            ((BaseListAdapter.HookupMessageViewHolder) holder).hookupContactImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.profile));
            // The hookup is first looked up by the server message id; if that finds nothing, the
            // local row id is tried.
            Hookup h = getHookup();
            if(h == null){
                h = HookupManager.getInstance().findByMessageLongId(getId());
            }
            // Without a hookup the row keeps the default rounded profile image and whatever title
            // the recycled view had.
            if (h != null) {
                ((BaseListAdapter.HookupMessageViewHolder) holder).hookupContactImageView.setTag(R.string.tag_messageid, h.getMessageId());
                // Some hookup layouts have no accept button, hence the null check; once accepted
                // the button shows the checker image and stops taking clicks.
                if (((BaseListAdapter.HookupMessageViewHolder) holder).hookupAcceptImageButtonView != null) {
                    ((BaseListAdapter.HookupMessageViewHolder) holder).hookupAcceptImageButtonView.setImageResource(h.isAccepted() ? R.drawable.checker : R.drawable.popup);
                    ((BaseListAdapter.HookupMessageViewHolder) holder).hookupAcceptImageButtonView.setClickable(!h.isAccepted());
                    ((BaseListAdapter.HookupMessageViewHolder) holder).hookupAcceptImageButtonView.setTag(R.string.tag_messageid, getMessageId());
                }
                ((BaseListAdapter.HookupMessageViewHolder) holder).hookupContactImageView.setBackgroundResource(R.drawable.rounded_hookup_image);
                // Both branches pick the title the same way, from the hookup's target contact;
                // only own messages also change the accept button's visibility.
                if (!isMe()) {
                    UserContact toContact = h.toContact();
                    if (toContact != null) {
                        // formattedName goes through Html.fromHtml, so any markup it carries is
                        // rendered.
                        holder.titleTextView.setText(Html.fromHtml(toContact.formattedName()));
                        if (toContact.getProfileImageFile() != null) {
                            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(toContact.getProfileImageFile())).placeholder(R.drawable.profile).transform(new RoundedTransformation()).into(((BaseListAdapter.HookupMessageViewHolder) holder).hookupContactImageView);
                        }
                    } else {
                        // Used when the hookup has no target contact; no picture is loaded then.
                        holder.titleTextView.setText("A friend");
                    }
                } else {
                    UserContact toContact = h.toContact();
                    if (toContact != null) {
                        holder.titleTextView.setText(Html.fromHtml(toContact.formattedName()));
                        if (toContact.getProfileImageFile() != null) {
                            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(toContact.getProfileImageFile())).placeholder(R.drawable.profile).transform(new RoundedTransformation()).into(((BaseListAdapter.HookupMessageViewHolder) holder).hookupContactImageView);
                        }
                    }else{
                        holder.titleTextView.setText("A friend");
                    }
                    // Visibility uses the hookup found above, also one found through the row-id
                    // fallback.
                    if (h.isAccepted()) {
                        ((BaseListAdapter.HookupMessageViewHolder) holder).hookupAcceptImageButtonView.setVisibility(View.VISIBLE);
                    } else {
                        ((BaseListAdapter.HookupMessageViewHolder) holder).hookupAcceptImageButtonView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if(isHookupIntro()){
            // Any failure while parsing or binding the intro, such as malformed JSON or a missing
            // "to" map, is swallowed and leaves the row partly bound.
            try {
                // Rounded white 2dp border with 50dp corners, applied to both intro profile
                // pictures.
                Transformation trans = new RoundedTransformationBuilder()
                        .borderColor(Color.WHITE)
                        .borderWidthDp(2)
                        .cornerRadiusDp(50)
                        .oval(false)
                        .build();
                BeepApplication.Log("Intro", getContent());

                // content is JSON with "to" and "from" objects, each read for "name", "phone" and
                // "picture".
                HashMap<String, Object> introData = JsonUtil.fromString(getContent());
                PacketMap toMap = new PacketMap((HashMap) introData.get("to"));
                PacketMap fromMap = new PacketMap((HashMap) introData.get("from"));
                String to = toMap.stringValueForKey("name");
                String from = fromMap.stringValueForKey("name");
                Long toPhone = toMap.getLongForKey("phone");
                Long fromPhone = fromMap.getLongForKey("phone");
                String toPicUrl = toMap.stringValueForKey("picture");
                String fromPicUrl = fromMap.stringValueForKey("picture");

                StringBuilder builder = new StringBuilder();
                if (TextUtils.isEmpty(to)) {
                    to = "";
                }
                // The wording depends on which side the current user is on: when the request came
                // from this user, the other party is "to".
                if (BeepApplication.isMe(fromPhone)) {
                    UserContact toContact = ContactManager.getInstance().findByHashedPhone(toPhone);
                    if (toContact != null && toContact.nameOrUsername() != null) {
                        // A known contact with a name or username wins over the name sent in the
                        // packet.
                        to = toContact.getFirstName();
                    } else if(TextUtils.isEmpty(to)) {
                        to = "Somebody";
                    }else{
                        // Only the first word of the packet name is kept, e.g. "Jane Doe" becomes
                        // "Jane".
                        to = to.split(" ")[0];
                    }

                    // With to = "Jane" the title reads "Jane accepted your Beep request" and the
                    // subtitle below becomes "Say Hi to Jane!".
                    builder.append(to.trim()).append(" accepted your Beep request");

                    holder.titleTextView.setText(Html.fromHtml(builder.toString()));

                    builder = new StringBuilder("Say Hi");

                    // "Somebody" is the placeholder chosen above, so it gives the shorter "Say
                    // Hi!".
                    if(!to.equalsIgnoreCase("Somebody")) {
                        builder.append(" to ").append(to).append("!");
                    }else{
                        builder.append("!");
                    }

                    holder.subTitleTextView.setText(builder.toString());
                    // The contact's stored picture is preferred; the packet's picture URL is used
                    // only when it is not empty.
                    if(toContact!=null && toContact.getProfileImageFile()!=null) {
                        Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(toContact.getProfileImageFile())).resize(100, 100).centerCrop().placeholder(R.drawable.profile).transform(trans).into(holder.imageView);
                    }else{
                        if (!TextUtils.isEmpty(toPicUrl)) {
                            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(toPicUrl)).resize(100, 100).centerCrop().placeholder(R.drawable.profile).transform(trans).into(holder.imageView);
                        }
                    }

                } else {
                    // Mirror of the branch above for the other side: the sender is named and
                    // shown.
                    UserContact fromContact = ContactManager.getInstance().findByHashedPhone(fromPhone);
                    if (fromContact != null && fromContact.nameOrUsername() != null) {
                        from = fromContact.getFirstName();
                    }else if(TextUtils.isEmpty(from)){
                        // Lower case because it sits mid-sentence, e.g. "You accepted somebody's
                        // Beep request."; the check below tests the same word.
                        from = "somebody";
                    }else{
                        from = from.split(" ")[0];
                    }
                    builder.append("You accepted ").append(from.trim()).append("'s Beep request.");
                    holder.titleTextView.setText(Html.fromHtml(builder.toString()));

                    builder = new StringBuilder("Say Hi");

                    if(!from.equalsIgnoreCase("somebody")) {
                        builder.append(" to ").append(from).append("!");
                    }else{
                        builder.append("!");
                    }

                    holder.subTitleTextView.setText(builder.toString());
                    if(fromContact!=null && fromContact.getProfileImageFile()!=null) {
                        Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(fromContact.getProfileImageFile())).resize(100, 100).centerCrop().placeholder(R.drawable.profile).transform(trans).into(holder.imageView);
                    }else{
                        // Unlike the "to" side, this picture URL is checked only for null, so an
                        // empty string is still passed to profilePictureUri.
                        if (fromPicUrl != null) {
                            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(fromPicUrl)).resize(100, 100).centerCrop().placeholder(R.drawable.profile).transform(trans).into(holder.imageView);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private String getStatusMessage() {
        // Delivered outranks sent: delivered 1 gives "Delivered" whatever sent is; delivered 0 and
        // sent 1 gives "Sent"; both null gives "Pending".
        return (getDelivered() != null && getDelivered() == 1) ? "Delivered" : (getSent() != null && getSent() == 1) ? "Sent" : "Pending";
    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View rowView) {
        // Recommendations, stickers, gifts and unknown types fall through and return a null
        // holder.
        BaseListAdapter.BaseViewHolder holder = null;
        if (isText()) {
            BaseListAdapter.TextMessageViewHolder viewHolder = new BaseListAdapter.TextMessageViewHolder();
            viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.message_text_view);
            viewHolder.timeTextView = (TextView) rowView.findViewById(R.id.message_time_text_view);
            // The sender image is looked up only for other users' messages; own rows leave
            // imageView null.
            if (!isMe()) {
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.message_sender_image_view);
            }
            holder = viewHolder;
        } else if (isPhoto()) {
            BaseListAdapter.PhotoMessageViewHolder viewHolder = new BaseListAdapter.PhotoMessageViewHolder();
            if (!isMe()) {
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.message_sender_image_view);
            }
            viewHolder.timeTextView = (TextView) rowView.findViewById(R.id.message_time_text_view);
            viewHolder.photoImageView = (ImageView) rowView.findViewById(R.id.message_photo_image_view);
            holder = viewHolder;
        } else if (isHookup()) {
            BaseListAdapter.HookupMessageViewHolder viewHolder = new BaseListAdapter.HookupMessageViewHolder();
            if (!isMe()) {
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.message_sender_image_view);
            }
            viewHolder.timeTextView = (TextView) rowView.findViewById(R.id.message_time_text_view);
            viewHolder.hookupAcceptImageButtonView = (ImageView) rowView.findViewById(R.id.hookup_accept_button);
            viewHolder.hookupContactImageView = (ImageView) rowView.findViewById(R.id.hookup_contact_image);
            viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.hookup_contact_name);
            viewHolder.subTitleTextView = (TextView) rowView.findViewById(R.id.hookup_text);
            holder = viewHolder;
        } else if(isHookupIntro()){
            // Intro rows use the base holder with title, subtitle and image only, matching the
            // fields the intro branch of prepareViewHolderWithItem sets.
            BaseListAdapter.BaseMessageViewHolder viewHolder = new BaseListAdapter.BaseMessageViewHolder();
            viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.intro_text);
            viewHolder.subTitleTextView = (TextView) rowView.findViewById(R.id.intro_text_hi);
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.intro_profile_imageview);
            holder = viewHolder;
        }
        return holder;
    }

    @Override
    public View getView(LayoutInflater layoutInflater) {
        View rView = null;
        if (isText()) {
            // Each type except the intro has separate layouts for own and others' messages; the
            // resource ids here must hold the views inflateViewIntoHolder looks up.
            rView = (isMe() ? layoutInflater.inflate(R.layout.chat_message_layout_me, null) : layoutInflater.inflate(R.layout.chat_message_layout, null));
        } else if (isPhoto()) {
            rView = (isMe() ? layoutInflater.inflate(R.layout.chat_message_layout_photo_me, null) : layoutInflater.inflate(R.layout.chat_message_layout_photo, null));
        } else if (isHookup()) {
            rView = (isMe() ? layoutInflater.inflate(R.layout.chat_message_layout_hookup_me_new, null) : layoutInflater.inflate(R.layout.chat_message_layout_hookup, null));
        } else if (isHookupIntro()) {
            rView = layoutInflater.inflate(R.layout.chat_message_layout_hookup_intro, null);
        }
        return rView;
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        // Returns one item type per layout chosen in getView, e.g. a text message with mine 1
        // gives MESSAGE_TEXT_ME; types without a layout give null.
        return isPhoto() ? (isMe() ? IBaseListItem.BaseListItemType.MESSAGE_PHOTO_ME : IBaseListItem.BaseListItemType.MESSAGE_PHOTO) : isText() ? (isMe() ? IBaseListItem.BaseListItemType.MESSAGE_TEXT_ME : IBaseListItem.BaseListItemType.MESSAGE_TEXT) : isHookup() ? (isMe() ? IBaseListItem.BaseListItemType.MESSAGE_HOOKUP_ME : IBaseListItem.BaseListItemType.MESSAGE_HOOKUP) : isHookupIntro() ? IBaseListItem.BaseListItemType.MESSAGE_HOOKUP_INTRO : null;
    }

    /**
     * Accepts and ignores the title; a message keeps no notification title of its own.
     */
    @Override
    public void setNotificationTitle(String title) {

    }

    /**
     * Accepts and ignores the subtitle as well.
     */
    @Override
    public void setNotificationSubTitle(String subtitle) {
    }

    public Hookup getHookup() {
        // Looks up by the server message id; getHookupById below uses the local row id instead.
        return HookupManager.getInstance().findByMessageId(getMessageId());
    }

    public Hookup getHookupById() {
        // Same lookup that prepareViewHolderWithItem falls back to when the message id finds
        // nothing.
        return HookupManager.getInstance().findByMessageLongId(getId());
    }

    @Override
    public Long getItemTimestamp(){
        // A positive timestamp from the base item wins; for example, null or 0 there returns this
        // message's own timestamp.
        return (super.getItemTimestamp()!=null && super.getItemTimestamp()>0) ? super.getItemTimestamp() : getTimestamp();
    }

    public String getNotificationMessage(){
        // Gifts and unknown types keep this empty string.
        String msg = "";
        if(isText()){
            msg = getContent();
        }else if(isPhoto()){
            msg = "Sent you a photo";
        }else if(isSticker()){
            msg = "Sent you a sticker";
        }else if(isHookup()){
            Hookup h = getHookup();
            // A stored hookup supplies its own wording; without one the generic request text is
            // used.
            msg = (h!=null) ? h.getNotificationMessage() : "Sent you a Beep Request";
        }else if(isRecommendation()){
            msg = "Sent you a recommendation";
        }else if(isHookupIntro()){
            msg = "Say Hi!";
        }
        return msg;
    }

}
