/*
 * Stores chat messages and sessions through the greenDAO DAOs, and keeps two pieces of in-memory
 * state: which rooms are typing, and delivery reports that arrived before their message was
 * stored. A delivery id recorded by addDeliveredMessageId waits in a shared set until addMessage
 * or updateMessage saves a message with that id; applyDelivery then marks the message delivered
 * and removes the id. Sessions are found by room id, so startChat reuses a session on later calls.
 * addRequestMessage depends on the insert filling in the message's row id, which it then copies
 * into the Hookup it saves.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ChatMessageDao;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.ChatSessionDao;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Singleton over the ChatSession and ChatMessage tables, plus the in-memory typing state. A 1:1
 * chat room id is the other user's hashed phone as a String. Every entity handed out is loaded or
 * inserted through the DAOs, so it is attached to the session.
 */
public class ChatManager {

    /** Room of the requests sent through Beep itself rather than through a friend. */
    public static final Long BEEP_ROOM = 0L;

    /**
     * Room types known to the client; CHAT is the only one, used for both messages and sessions.
     */
    public enum ChatSessionType {
        CHAT;

        /** The server's room_type, e.g. "chat". */
        @Override
        public String toString() {
            // A fixed locale keeps the result "chat" whatever language the device is set to.
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Set by init; getInstance builds it on demand.
     */
    private static ChatManager instance;

    /** Ids whose delivery was reported before the message was stored under that id. */
    private static final Set<String> deliveredMessageIds = new HashSet<>();

    /**
     * Maps a room id to its typing flag; every read and write synchronizes on the map itself.
     */
    private final HashMap<String, Boolean> typingRooms = new HashMap<>();
    private final ChatSessionDao sessionDao;
    private final ChatMessageDao messageDao;

    private ChatManager(DaoSession daoSession) {
        sessionDao = daoSession.getChatSessionDao();
        messageDao = daoSession.getChatMessageDao();
    }

    /**
     * Only the first call creates the instance. Later sessions are ignored.
     */
    public static void init(DaoSession daoSession) {
        // A second init with another session keeps the first DAOs.
        if (instance == null) {
            instance = new ChatManager(daoSession);
        }
    }

    public static ChatManager getInstance() {
        if (instance == null) {
            // Without an earlier init, the DatabaseManager's session is used.
            init(DatabaseManager.getInstance().daoSession);
        }
        return instance;
    }

    /**
     * A null id is ignored. A stored id stays until a message with that id is added or updated, or
     * until reset clears it.
     */
    public static void addDeliveredMessageId(String messageId) {
        if (messageId != null) {
            synchronized (deliveredMessageIds) {
                deliveredMessageIds.add(messageId);
            }
        }
    }

    /**
     * Saves an unsent Beep request to the friend of a friend with this hash, sent through
     * BEEP_ROOM, and the Hookup that goes with it. The message's ref is the request's ref.
     */
    public static ChatMessage addRequestMessage(Long hashedPhone) {
        ChatMessage message = new ChatMessage();
        message.setMessageType("hookup");
        message.setSenderHashedPhone(UserSettings.getInstance().getHashedPhone());
        message.setContent("");
        message.setTimestamp(AppUtilities.currentTime());
        message.setRoomId(BEEP_ROOM + "");
        message.setRoomType(ChatSessionType.CHAT.toString());
        message.setMessageId(AppUtilities.getUniqueId());
        // The ref equals the unique id, so getMessageByRef and getMessageByMessageId both find
        // this message.
        message.setMessageRef(message.getMessageId());
        // Sent 0 with Out 1 puts the message in getUnsentMessages until the server acknowledges
        // it.
        message.setSent(0);
        message.setDelivered(0);
        message.setMine(1);
        message.setSeen(0);
        message.setOut(1);
        // The insert must come first: ChatMessageDao.updateKeyAfterInsert writes the new row id
        // into the message, and that id is read again below for setMessageLongId.
        getInstance().addMessage(message);

        Hookup hookup = new Hookup();
        hookup.setStatus("init");
        hookup.setMine(1);
        hookup.setOut(1);
        hookup.setMessageId(message.getMessageId());
        hookup.setHookupRef(message.getMessageRef());
        hookup.setTimestamp(message.getTimestamp());
        // BEEP_ROOM (0) as the common contact marks a request made without a friend in between.
        hookup.setCommonContactHashedPhone(BEEP_ROOM);
        hookup.setToHashedPhone(hashedPhone);
        hookup.setFromHashedPhone(UserSettings.getInstance().getHashedPhone());
        hookup.setMessageLongId(message.getId());
        HookupManager.getInstance().saveHookup(hookup);

        return message;
    }

    /**
     * Clears the typing flags and the waiting delivery ids, then deletes every message and every
     * session row.
     */
    public void reset() {
        resetRoomTyping();
        synchronized (deliveredMessageIds) {
            deliveredMessageIds.clear();
        }
        messageDao.deleteAll();
        sessionDao.deleteAll();
    }

    public ChatMessage getMessageByMessageId(String messageId) {
        return messageByMessageId(messageId);
    }

    public ChatMessage messageByMessageId(String messageId) {
        if (messageId == null) {
            return null;
        }
        // limit(1) keeps only the first row if several share the id; a null id returns null
        // without a query.
        List<ChatMessage> messages = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.MessageId.eq(messageId))
                .limit(1).list();
        return messages.size() > 0 ? messages.get(0) : null;
    }

    public ChatMessage getMessageByRef(String ref) {
        if (ref == null) {
            return null;
        }
        List<ChatMessage> messages = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.MessageRef.eq(ref))
                .limit(1).list();
        return messages.size() > 0 ? messages.get(0) : null;
    }

    /**
     * applyDelivery runs before the insert, so an early delivery report is saved with the new row.
     * Example: a report for "m1" arrives, and later addMessage of "m1" stores it with delivered 1,
     * leaving "m1" no longer waiting.
     */
    public void addMessage(ChatMessage message) {
        applyDelivery(message);
        messageDao.insert(message);
    }

    public void updateMessage(ChatMessage message) {
        applyDelivery(message);
        messageDao.update(message);
    }

    public void deleteMessage(ChatMessage message) {
        messageDao.delete(message);
    }

    private void applyDelivery(ChatMessage message) {
        synchronized (deliveredMessageIds) {
            // remove both tests for the id and consumes it, so one report marks at most one save.
            if (message.getMessageId() != null && deliveredMessageIds.remove(message.getMessageId())) {
                message.setDelivered(1);
            }
        }
    }

    public ChatSession sessionByRoomId(String roomId) {
        if (roomId == null) {
            return null;
        }
        List<ChatSession> sessions = sessionDao.queryBuilder()
                .where(ChatSessionDao.Properties.RoomId.eq(roomId))
                .limit(1).list();
        return sessions.size() > 0 ? sessions.get(0) : null;
    }

    public ChatSession createChatSession(UserContact contact) {
        ChatSession session = new ChatSession();
        // The room id is the contact's hashed phone as text; startChat checks that the hash is
        // present before calling here.
        session.setRoomId(String.valueOf(contact.getHashedPhone()));
        session.setRoomType(ChatSessionType.CHAT.toString());
        session.setTitle(contact.nameOrUsername());
        session.setUserId(contact.getUserId());
        session.setUnreadCount(0);
        session.setTimestamp(AppUtilities.currentTime());
        // A new session starts with lastUpdated equal to its creation time and no unread messages.
        session.setLastUpdated(session.getTimestamp());
        sessionDao.insert(session);
        return session;
    }

    /**
     * The contact's chat session, created on first use. Null without a contact.
     */
    public ChatSession startChat(UserContact contact) {
        if (contact == null || contact.getHashedPhone() == null) {
            return null;
        }
        // The same String form is used as in createChatSession. Example: hash 12345 gives room
        // "12345", so a second call finds the stored session instead of inserting another.
        ChatSession session = sessionByRoomId(String.valueOf(contact.getHashedPhone()));
        return session != null ? session : createChatSession(contact);
    }

    public void updateSession(ChatSession session) {
        sessionDao.update(session);
    }

    public void setRoomTyping(String roomId, Boolean typing) {
        if (roomId != null) {
            synchronized (typingRooms) {
                // A null flag is stored as false; a null room id is ignored.
                typingRooms.put(roomId, typing != null && typing);
            }
        }
    }

    public void resetRoomTyping() {
        synchronized (typingRooms) {
            typingRooms.clear();
        }
    }

    public boolean isTyping(String roomId) {
        synchronized (typingRooms) {
            Boolean typing = typingRooms.get(roomId);
            // A room that was never reported counts as not typing.
            return typing != null && typing;
        }
    }

    /**
     * Outgoing messages not yet acknowledged by the server, oldest first.
     */
    public List<ChatMessage> getUnsentMessages() {
        // The whereOr group is ANDed with the Out condition: outgoing and (sent is NULL or 0).
        return messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.Out.eq(1))
                .whereOr(ChatMessageDao.Properties.Sent.isNull(), ChatMessageDao.Properties.Sent.eq(0))
                .orderAsc(ChatMessageDao.Properties.Timestamp).list();
    }

    public List<ChatMessage> getIntroMessage(String roomId) {
        return roomMessages(roomId, "hookup_intro");
    }

    public List<ChatMessage> getRoomPhotoMessages(String roomId) {
        return roomMessages(roomId, "photo");
    }

    private List<ChatMessage> roomMessages(String roomId, String messageType) {
        if (roomId == null) {
            // A null room gives a new empty list without querying.
            return new ArrayList<ChatMessage>();
        }
        return messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.RoomId.eq(roomId))
                .where(ChatMessageDao.Properties.MessageType.eq(messageType))
                .orderAsc(ChatMessageDao.Properties.Timestamp).list();
    }

    /**
     * All sessions, the one with the latest message first.
     */
    public List<BaseListItem> allChatSessions() {
        List<ChatSession> sessions = sessionDao.queryBuilder().list();
        // Each session's time is read once and kept for the sort; a null time counts as 0 and
        // sorts last.
        final HashMap<ChatSession, Long> recency = new HashMap<>();
        for (ChatSession session : sessions) {
            Long time = session.getItemTimestamp();
            recency.put(session, time != null ? time : 0L);
        }
        Collections.sort(sessions, new Comparator<ChatSession>() {
            @Override
            public int compare(ChatSession a, ChatSession b) {
                // b before a gives newest first. Example: times 5, null, 9 sort as 9, 5, then the
                // null one.
                return recency.get(b).compareTo(recency.get(a));
            }
        });
        // ChatSession is a BaseListItem, so the sorted list is copied as is.
        return new ArrayList<BaseListItem>(sessions);
    }

    /**
     * Number of sessions with unread messages.
     */
    public Long getUnreadSessionsCounts() {
        // SQL NULL > 0 is not true, so sessions whose unread count is NULL are not counted.
        return sessionDao.queryBuilder().where(ChatSessionDao.Properties.UnreadCount.gt(0)).count();
    }
}
