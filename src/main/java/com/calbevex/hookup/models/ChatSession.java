/*
 * Represents one chat room as a greenDAO entity that also draws itself as a row of the chat list.
 * delete, update, refresh and the lazy message list need the DaoSession set through
 * __setDaoSession, and each throws DaoException while the entity is detached. getLastMessage
 * re-reads the row and re-queries its messages on every call, and the row's subtitle, time label,
 * sort timestamp and updateLastUpdated all go through it, so each touches the database. The create
 * methods build outgoing ChatMessage rows tagged with this session's room and id and pass them to
 * ChatManager; the hookup variant also saves a linked Hookup record.
 */
package com.calbevex.hookup.models;

import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class ChatSession extends BaseListItem {

    /**
     * Row key: getMessages queries messages by it, and each created message copies it as its
     * chatSessionId.
     */
    private Long id;
    /**
     * Key passed to ChatManager for typing state and intro messages; for CHAT sessions getContact
     * also parses it as a Long hashed phone.
     */
    private String roomId;
    private String roomType;
    private String title;
    private String userId;
    /**
     * May be null; increaseUnread and prepareViewHolderWithItem both treat null as 0.
     */
    private Integer unreadCount;
    /**
     * Set from the last message's timestamp by updateLastUpdated and used by getItemTimestamp when
     * there is no message timestamp.
     */
    private Long lastUpdated;
    private Long timestamp;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ChatSessionDao myDao;

    /**
     * Cached result of the message query; null means not loaded yet, so the next getMessages call
     * queries again.
     */
    private List<ChatMessage> messages;

    public ChatSession() {
    }

    public ChatSession(Long id) {
        this.id = id;
    }

    /**
     * Unlike the field order, id comes last here.
     */
    public ChatSession(String roomId, String roomType, String title, String userId, Integer unreadCount, Long lastUpdated, Long timestamp, Long id) {
        this.roomId = roomId;
        this.roomType = roomType;
        this.title = title;
        this.userId = userId;
        this.unreadCount = unreadCount;
        this.lastUpdated = lastUpdated;
        this.timestamp = timestamp;
        this.id = id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null, which is what delete, update and refresh test to
        // detect a detached entity.
        myDao = daoSession != null ? daoSession.getChatSessionDao() : null;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        // getLastMessage calls this on every use so it never reads a stale list.
        messages = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ChatMessage> getMessages() {
        // The query runs outside the lock, which only guards the assignment: if two threads load
        // at once, the first list stored is kept and the other is dropped.
        if (messages == null) {
            // Tests daoSession, not myDao, because the message DAO is taken from the session.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatMessageDao targetDao = daoSession.getChatMessageDao();
            List<ChatMessage> messagesNew = targetDao._queryChatSession_Messages(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    public void increaseUnread() {

        // A null count counts as 0, so null becomes 1 and 4 becomes 5. The new count is saved at
        // once, so a refresh (getLastMessage) before the caller saves does not drop it.
        setUnreadCount((getUnreadCount() == null ? 0 : getUnreadCount()) + 1);
        ChatManager.getInstance().updateSession(this);

    }


    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView) {

        // The cast throws ClassCastException if the view's tag holds any other holder type.
        return (BaseListAdapter.ChatSessionViewHolder) convertView.getTag();

    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder holder) {

        holder.titleTextView.setText(getNotificationTitle());
        holder.subTitleTextView.setText(getNotificationSubTitle());

        // The NORMAL branch is needed because row views are reused, so a bold italic style left by
        // an earlier typing row would otherwise stay.
        if(ChatManager.getInstance().isTyping(getRoomId())){

            holder.subTitleTextView.setTypeface(null, Typeface.BOLD_ITALIC);

        }else

            holder.subTitleTextView.setTypeface(null, Typeface.NORMAL);

        // This is a second getLastMessage call for the same row, since the subtitle above may
        // already have made one; each call refreshes the entity and re-runs the query.
        ChatMessage message = getLastMessage();

        if(message != null)
            ((BaseListAdapter.ChatSessionViewHolder)holder).lastUpdatedTextView.setText(AppUtilities.timeAgo(message.getTimestamp()));
        else
            ((BaseListAdapter.ChatSessionViewHolder)holder).lastUpdatedTextView.setText("");

        // Null counts as 0: a count of 3 shows "3" with a bold title, while 0 or null clears the
        // label and sets the title back to normal.
        Integer unread = getUnreadCount();
        if(unread == null) unread = 0;
        if(unread > 0) {

            ((BaseListAdapter.ChatSessionViewHolder)holder).unreadCountTextView.setText("" + unread);
            holder.titleTextView.setTypeface(null, Typeface.BOLD);

        }else {
            ((BaseListAdapter.ChatSessionViewHolder)holder).unreadCountTextView.setText("");
            holder.titleTextView.setTypeface(null, Typeface.NORMAL);

        }

    }

    public ChatMessage getLastMessage() {
        // refresh reloads every field from the stored row, dropping unsaved changes, and throws
        // DaoException on a detached entity; resetMessages then forces a new message query.
        refresh();
        resetMessages();

        ChatMessage msg;

        // The last element of the queried list is taken as the latest message.
        if(getMessages() != null && getMessages().size() > 0)
            msg = getMessages().get(getMessages().size()-1);
        else{

            // With no messages, the room's first intro message is used, or null if there is none;
            // the returned list must not be null.
            List<ChatMessage> introMessage = ChatManager.getInstance().getIntroMessage(getRoomId());
            msg = introMessage.size() > 0 ? introMessage.get(0) : null;

        }

        return msg;

    }

    @Override
    public String getNotificationSubTitle() {

        // A subtitle set on the base item wins; otherwise "Typing..." shows while the room is
        // typing, else a label for the last message.
        if (super.getNotificationSubTitle() == null)
            //check for typing
            return ChatManager.getInstance().isTyping(getRoomId()) ? "Typing..." : getLastMessageText();
        else
            return super.getNotificationSubTitle();
    }

    @Override
    public String getNotificationTitle() {

        // A title set on the base item wins; otherwise a CHAT session with a known contact shows
        // that contact's name or username, and any other session falls back to the stored title,
        // which may be null.
        if (super.getNotificationTitle() == null) {

            //check for type of chat here if its a CHAT/ROOM
            UserContact contact = getContact();

            return contact != null ? contact.nameOrUsername() : getTitle();

        }
        else
            return super.getNotificationTitle();
    }

    /*
     * Gets the last element in the message to display and formats it appropriately
     */
    private String getLastMessageText() {

        // The checks run in order and the first match wins; text shows its content, other kinds
        // show a fixed label, and no message or an unknown kind gives "".
        ChatMessage lastMessage = getLastMessage();

        return lastMessage == null ? "" :
                lastMessage.isText() ? lastMessage.getContent() :
                lastMessage.isPhoto() ? "photo" :
                lastMessage.isHookup() ? "Beep Request" :
                lastMessage.isRecommendation() ? "recommendation" :
                lastMessage.isSticker() ? "sticker" :
                lastMessage.isGift() ? "gift" :
                lastMessage.isHookupIntro() ? "Say Hi!" :
                "";

    }


    /***
     *
     * Functions that provide the item data
     */

    @Override
    public View getView(LayoutInflater inflater) {

        return inflater.inflate(R.layout.message_list_item, null);

    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View convertView) {

        // Only the fields filled here are set on the holder; prepareViewHolderWithItem writes
        // every one of them except imageView.
        BaseListAdapter.ChatSessionViewHolder viewHolder = new BaseListAdapter.ChatSessionViewHolder();

        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.message_username);
        viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.message_last_message);
        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.message_imageview);
        viewHolder.lastUpdatedTextView = (TextView) convertView.findViewById(R.id.message_last_updated);
        viewHolder.unreadCountTextView = (TextView) convertView.findViewById(R.id.message_unread_count);

        return viewHolder;

    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {

        return IBaseListItem.BaseListItemType.CHAT_SESSION;

    }


    /*
    * Creates a new text message to be inserted in the current session
     */

    public ChatMessage createTextMessage(String text, String fromHashPhone){

        // New messages start unsent, undelivered and unseen, marked as mine and outgoing, with
        // messageRef equal to their own messageId.
        ChatMessage newMessage = new ChatMessage();

        newMessage.setContent(text);
        newMessage.setMessageType("text");
        newMessage.setTimestamp(AppUtilities.currentTime());
        newMessage.setRoomId(getRoomId());
        newMessage.setRoomType(getRoomType());
        newMessage.setMessageId(AppUtilities.getUniqueId());
        newMessage.setMessageRef(newMessage.getMessageId());
        newMessage.setSent(0);
        newMessage.setDelivered(0);
        newMessage.setMine(1);
        newMessage.setSeen(0);
        newMessage.setOut(1);
        newMessage.setSenderHashedPhone(UserSettings.getInstance().getHashedPhone());
        // Links the message to this session; it stays null if the session has no id yet.
        newMessage.setChatSessionId(getId());

        ChatManager.getInstance().addMessage(newMessage);

        // Reloads this session from its stored row, so it throws DaoException when detached; the
        // photo and hookup variants skip this step.
        this.refresh();

        return newMessage;

    }


    public UserContact getContact() {

        UserContact userContact = null;

        if(isChat()){

            try{

                // A non-numeric roomId throws NumberFormatException, and that or any lookup
                // failure is caught so the method returns null.
                Long contactHashedPhone = Long.parseLong(getRoomId());

                userContact = ContactManager.getInstance().findByHashedPhone(contactHashedPhone);

            }catch (Exception e){

                userContact = null;

            }

        }

        return userContact;

    }

    private boolean isChat() {

        boolean chat = false;

        // Compares case-insensitively with the CHAT constant's name, so "chat" and "CHAT" both
        // match; a null type is not a chat.
        if(getRoomType() != null && getRoomType().equalsIgnoreCase(ChatManager.ChatSessionType.CHAT.toString()))
            chat = true;

        return chat;

    }

    /**
     * The message is added first so that the Hookup saved afterwards can copy its messageId,
     * messageRef and timestamp.
     */
    public ChatMessage createHookupMessage(Long toContactHashedPhone, Long commonContactHashedPhone) {

        ChatMessage hookupChatMessage = new ChatMessage();

        hookupChatMessage.setMessageType("hookup");

        hookupChatMessage.setSenderHashedPhone(UserSettings.getInstance().getHashedPhone());
        hookupChatMessage.setContent("");
        hookupChatMessage.setContentFileId("");
        hookupChatMessage.setTimestamp(AppUtilities.currentTime());
        hookupChatMessage.setRoomId(getRoomId());
        hookupChatMessage.setRoomType(getRoomType());
        hookupChatMessage.setMessageId(AppUtilities.getUniqueId());
        hookupChatMessage.setMessageRef(hookupChatMessage.getMessageId());
        hookupChatMessage.setSent(0);
        hookupChatMessage.setDelivered(0);
        hookupChatMessage.setMine(1);
        hookupChatMessage.setSeen(0);
        hookupChatMessage.setOut(1);
        hookupChatMessage.setChatSessionId(getId());

        ChatManager.getInstance().addMessage(hookupChatMessage);

        Hookup hookup = new Hookup();

        hookup.setStatus("init");
        hookup.setMine(1);
        hookup.setOut(1);
        hookup.setMessageId(hookupChatMessage.getMessageId());
        hookup.setHookupRef(hookupChatMessage.getMessageRef());
        hookup.setTimestamp(hookupChatMessage.getTimestamp());
        hookup.setCommonContactHashedPhone(commonContactHashedPhone);
        // The contact passed in is stored as the recipient. The local user is stored as the sender.
        hookup.setToHashedPhone(toContactHashedPhone);
        hookup.setFromHashedPhone(UserSettings.getInstance().getHashedPhone());

        // Reads the message's id after addMessage; it is null unless that call set it.
        hookup.setMessageLongId(hookupChatMessage.getId());

        HookupManager.getInstance().saveHookup(hookup);

        return hookupChatMessage;

    }

    public ChatMessage createPhotoMessage(String actualPath) {

        // Only the last path segment is stored as contentFileId, so "/pics/a.jpg" gives "a.jpg".
        Uri uri = Uri.parse(actualPath);

        ChatMessage photoMessage = new ChatMessage();

        photoMessage.setMessageType("photo");

        photoMessage.setSenderHashedPhone(UserSettings.getInstance().getHashedPhone());
        photoMessage.setContent("");
        photoMessage.setContentFileId(uri.getLastPathSegment());
        photoMessage.setTimestamp(AppUtilities.currentTime());

        photoMessage.setRoomId(getRoomId());
        photoMessage.setRoomType(getRoomType());
        photoMessage.setMessageId(AppUtilities.getUniqueId());
        photoMessage.setMessageRef(photoMessage.getMessageId());

        photoMessage.setSent(0);
        photoMessage.setDelivered(0);

        photoMessage.setMine(1);
        photoMessage.setSeen(0);
        photoMessage.setOut(1);
        photoMessage.setChatSessionId(getId());

        ChatManager.getInstance().addMessage(photoMessage);

        return photoMessage;

    }

    public void resetUnread() {

        setUnreadCount(0);
        // Persists the zeroed count through ChatManager, as increaseUnread does.
        ChatManager.getInstance().updateSession(this);


    }

    public void updateLastUpdated() {

        // With no message, lastUpdated keeps its value but the session is still saved.
        ChatMessage lastMessage = getLastMessage();

        if(lastMessage != null)
            setLastUpdated(lastMessage.getTimestamp());

        ChatManager.getInstance().updateSession(this);

    }

    @Override
    public Long getItemTimestamp() {

        // Order of choice: last message's item timestamp, then lastUpdated, then the creation
        // timestamp; with no messages, lastUpdated null and timestamp 1000, the result is 1000.
        // This refreshes the entity, so ordering rows this way hits the database.
        ChatMessage lastMessage = getLastMessage();

        Long lastMessageTimeStamp = null;

        if(lastMessage != null && lastMessage.getItemTimestamp() != null)
            lastMessageTimeStamp = lastMessage.getItemTimestamp();
        else if(getLastUpdated() != null)
            lastMessageTimeStamp = getLastUpdated();
        else
            lastMessageTimeStamp = getTimestamp();

        return lastMessageTimeStamp;

    }

}
