/*
 * Maps ChatSession entities to and from the CHAT_SESSION SQLite table for greenDAO. createTable
 * and dropTable manage the schema, bindValues copies an entity into the library's insert
 * statement, and readKey and both readEntity forms rebuild values from a cursor row. All of them
 * share one column order, fixed by the Properties ordinals 0 to 7, with the _id key last. After an
 * insert, updateKeyAfterInsert writes the new row id into the entity, and attachEntity gives each
 * entity this DAO's session so it can reach other DAOs.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CHAT_SESSION".
 */
public class ChatSessionDao extends AbstractDao<ChatSession, Long> {

    public static final String TABLENAME = "CHAT_SESSION";

    /**
     * Properties of entity ChatSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position in createTable and its cursor offset in
         * readEntity, and it is one less than its bind index: roomId is ordinal 0 and bind index
         * 1.
         */
        public final static Property RoomId = new Property(0, String.class, "roomId", false, "ROOM_ID");
        public final static Property RoomType = new Property(1, String.class, "roomType", false, "ROOM_TYPE");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property UnreadCount = new Property(4, Integer.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property LastUpdated = new Property(5, Long.class, "lastUpdated", false, "LAST_UPDATED");
        public final static Property Timestamp = new Property(6, Long.class, "timestamp", false, "TIMESTAMP");
        /**
         * This is the only primary key and the last column, so readKey reads offset + 7 and
         * bindValues binds it at index 8.
         */
        public final static Property Id = new Property(7, Long.class, "id", true, "_id");
    };

    /**
     * Only the two-argument constructor sets this field; after the one-argument constructor,
     * attachEntity hands null to entities.
     */
    private DaoSession daoSession;

    public ChatSessionDao(DaoConfig config) {
        super(config);
    }
    
    public ChatSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which in SQLite aliases the row id, so an insert that leaves
        // it unbound gets a new id from the database.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_SESSION' (" + //
                "'ROOM_ID' TEXT," + // 0: roomId
                "'ROOM_TYPE' TEXT," + // 1: roomType
                "'TITLE' TEXT," + // 2: title
                "'USER_ID' TEXT," + // 3: userId
                "'UNREAD_COUNT' INTEGER," + // 4: unreadCount
                "'LAST_UPDATED' INTEGER," + // 5: lastUpdated
                "'TIMESTAMP' INTEGER," + // 6: timestamp
                "'_id' INTEGER PRIMARY KEY );"); // 7: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatSession entity) {
        // The compiled statement is reused for each entity, so earlier bindings are cleared first;
        // without this, a null field would insert the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        String roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindString(1, roomId);
        }
 
        String roomType = entity.getRoomType();
        if (roomType != null) {
            stmt.bindString(2, roomType);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
 
        Integer unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindLong(5, unreadCount);
        }
 
        Long lastUpdated = entity.getLastUpdated();
        if (lastUpdated != null) {
            stmt.bindLong(6, lastUpdated);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(7, timestamp);
        }
 
        // A null id stays unbound so SQLite assigns one, which updateKeyAfterInsert then copies
        // back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(8, id);
        }
    }

    @Override
    protected void attachEntity(ChatSession entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, and it is nonzero when a query
        // selects other columns first; a NULL _id gives a null key.
        return cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7);
    }    

    /** @inheritdoc */
    @Override
    public ChatSession readEntity(Cursor cursor, int offset) {
        // Every column is tested with isNull, so a NULL becomes a null field rather than 0 for the
        // numeric columns.
        ChatSession entity = new ChatSession( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // roomId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // roomType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // unreadCount
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // lastUpdated
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // timestamp
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatSession entity, int offset) {
        // This is the same mapping, written into an existing instance instead of a new one.
        entity.setRoomId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setRoomType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUnreadCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLastUpdated(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setTimestamp(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatSession entity, long rowId) {
        // rowId is the id SQLite gave the new row; setting it lets later updates and deletes find
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatSession entity) {
        // Returns null for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the library update and refresh existing rows of this table.
        return true;
    }
    
}
