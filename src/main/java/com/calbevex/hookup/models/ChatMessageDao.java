/*
 * Maps ChatMessage objects to rows of the CHAT_MESSAGE table for greenDAO. A column's place is
 * shared by four pieces of code: its Properties ordinal, its position in createTable, its bind
 * index in bindValues (ordinal + 1), and its cursor offset in both readEntity methods. Changing
 * the column order means changing all four together. The key is _id at ordinal 17, not the first
 * column. attachEntity passes the DAO session to each loaded or inserted entity, and
 * _queryChatSession_Messages answers a ChatSession's messages relation through a cached query
 * built with a parameter.
 */
package com.calbevex.hookup.models;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table "CHAT_MESSAGE".
 */
public class ChatMessageDao extends AbstractDao<ChatMessage, Long> {

    /**
     * The same table name is written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "CHAT_MESSAGE";

    /**
     * Properties of entity ChatMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property arguments are ordinal, Java type, field name, primary-key flag and column name;
         * the ordinal is the column's position in every SQL statement and cursor.
         */
        public final static Property Content = new Property(0, String.class, "content", false, "CONTENT");
        public final static Property ContentFileId = new Property(1, String.class, "contentFileId", false, "CONTENT_FILE_ID");
        public final static Property MessageId = new Property(2, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property ClientId = new Property(3, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property MessageRef = new Property(4, String.class, "messageRef", false, "MESSAGE_REF");
        public final static Property MessageType = new Property(5, String.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property RoomId = new Property(6, String.class, "roomId", false, "ROOM_ID");
        public final static Property RoomType = new Property(7, String.class, "roomType", false, "ROOM_TYPE");
        public final static Property SenderHashedPhone = new Property(8, Long.class, "senderHashedPhone", false, "SENDER_HASHED_PHONE");
        public final static Property SenderId = new Property(9, String.class, "senderId", false, "SENDER_ID");
        public final static Property Delivered = new Property(10, Integer.class, "delivered", false, "DELIVERED");
        public final static Property Read = new Property(11, Integer.class, "read", false, "READ");
        public final static Property Sent = new Property(12, Integer.class, "sent", false, "SENT");
        public final static Property Mine = new Property(13, Integer.class, "mine", false, "MINE");
        public final static Property Seen = new Property(14, Integer.class, "seen", false, "SEEN");
        public final static Property Timestamp = new Property(15, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Out = new Property(16, Integer.class, "out", false, "OUT");
        /**
         * The only property marked as primary key; it maps to the column "_id".
         */
        public final static Property Id = new Property(17, Long.class, "id", true, "_id");
        /**
         * Links a message to its ChatSession row; _queryChatSession_Messages filters on it.
         */
        public final static Property ChatSessionId = new Property(18, Long.class, "chatSessionId", false, "CHAT_SESSION_ID");
    };

    /**
     * Null when the one-argument constructor is used, and attachEntity then passes null on.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and shared by every later call.
     */
    private Query<ChatMessage> chatSession_MessagesQuery;

    public ChatMessageDao(DaoConfig config) {
        super(config);
    }
    
    public ChatMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, running this on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, "INTEGER PRIMARY KEY" makes _id an alias of the rowid, so an insert without
        // an id gets a new key.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_MESSAGE' (" + //
                "'CONTENT' TEXT," + // 0: content
                "'CONTENT_FILE_ID' TEXT," + // 1: contentFileId
                "'MESSAGE_ID' TEXT," + // 2: messageId
                "'CLIENT_ID' INTEGER," + // 3: clientId
                "'MESSAGE_REF' TEXT," + // 4: messageRef
                "'MESSAGE_TYPE' TEXT," + // 5: messageType
                "'ROOM_ID' TEXT," + // 6: roomId
                "'ROOM_TYPE' TEXT," + // 7: roomType
                "'SENDER_HASHED_PHONE' INTEGER," + // 8: senderHashedPhone
                "'SENDER_ID' TEXT," + // 9: senderId
                "'DELIVERED' INTEGER," + // 10: delivered
                "'READ' INTEGER," + // 11: read
                "'SENT' INTEGER," + // 12: sent
                "'MINE' INTEGER," + // 13: mine
                "'SEEN' INTEGER," + // 14: seen
                "'TIMESTAMP' INTEGER," + // 15: timestamp
                "'OUT' INTEGER," + // 16: out
                "'_id' INTEGER PRIMARY KEY," + // 17: id
                "'CHAT_SESSION_ID' INTEGER );"); // 18: chatSessionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        // The statement is reused between entities. Null fields are never bound, so clearing first
        // stops a value left from the previous entity from being written; unbound parameters are
        // NULL.
        stmt.clearBindings();
 
        String content = entity.getContent();
        if (content != null) {
            // Bind indexes are 1-based: ordinal 0 (content) binds at 1, and ordinal 18
            // (chatSessionId) binds at 19.
            stmt.bindString(1, content);
        }
 
        String contentFileId = entity.getContentFileId();
        if (contentFileId != null) {
            stmt.bindString(2, contentFileId);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(3, messageId);
        }
 
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(4, clientId);
        }
 
        String messageRef = entity.getMessageRef();
        if (messageRef != null) {
            stmt.bindString(5, messageRef);
        }
 
        String messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindString(6, messageType);
        }
 
        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(7, roomId);
        }
 
        String roomType = entity.getRoomType();
        if (roomType != null) {
            stmt.bindString(8, roomType);
        }
 
        Long senderHashedPhone = entity.getSenderHashedPhone();
        if (senderHashedPhone != null) {
            stmt.bindLong(9, senderHashedPhone);
        }
 
        String senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindString(10, senderId);
        }
 
        Integer delivered = entity.getDelivered();
        if (delivered != null) {
            stmt.bindLong(11, delivered);
        }
 
        Integer read = entity.getRead();
        if (read != null) {
            stmt.bindLong(12, read);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(13, sent);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            stmt.bindLong(14, mine);
        }
 
        Integer seen = entity.getSeen();
        if (seen != null) {
            stmt.bindLong(15, seen);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(16, timestamp);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(17, out);
        }
 
        Long id = entity.getId();
        if (id != null) {
            // With a null id, _id stays NULL and SQLite assigns the next rowid on insert.
            stmt.bindLong(18, id);
        }
 
        Long chatSessionId = entity.getChatSessionId();
        if (chatSessionId != null) {
            stmt.bindLong(19, chatSessionId);
        }
    }

    @Override
    protected void attachEntity(ChatMessage entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs to load related data.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from column offset + 17, the position of _id.
        return cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17);
    }    

    /** @inheritdoc */
    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        // The constructor takes its arguments in ordinal order. Integer fields are read with
        // getInt and Long fields with getLong, and a NULL column becomes a null field.
        ChatMessage entity = new ChatMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // content
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contentFileId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // messageId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // clientId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // messageRef
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // messageType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // roomId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // roomType
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // senderHashedPhone
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // senderId
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // delivered
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // read
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // sent
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // mine
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // seen
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // timestamp
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // out
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // id
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18) // chatSessionId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        // Refreshes an existing instance in place with the same offsets as the constructor form
        // above.
        entity.setContent(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setContentFileId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessageId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClientId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setMessageRef(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessageType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRoomId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRoomType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSenderHashedPhone(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setSenderId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDelivered(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setRead(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setSent(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setMine(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setSeen(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setTimestamp(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setOut(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setChatSessionId(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        // Writes the SQLite row id back into the entity, which lets a caller such as
        // ChatManager.addRequestMessage read getId right after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatMessage entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // The table has a primary key, so rows can be updated by id.
        return true;
    }
    
    /** Internal query to resolve the "messages" to-many relationship of ChatSession. */
    public List<ChatMessage> _queryChatSession_Messages(Long chatSessionId) {
        // The lock keeps two threads from building the cached query at the same time.
        synchronized (this) {
            if (chatSession_MessagesQuery == null) {
                QueryBuilder<ChatMessage> queryBuilder = queryBuilder();
                // The null here is only a placeholder for parameter 0, which is set on each call
                // below.
                queryBuilder.where(Properties.ChatSessionId.eq(null));
                // Messages come back oldest first.
                queryBuilder.orderRaw("TIMESTAMP ASC");
                chatSession_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // here does not change another thread's query.
        Query<ChatMessage> query = chatSession_MessagesQuery.forCurrentThread();
        query.setParameter(0, chatSessionId);
        return query.list();
    }

}
