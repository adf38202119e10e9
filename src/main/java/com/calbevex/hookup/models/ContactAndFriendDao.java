/*
 * Maps ContactAndFriend entities to and from the six-column CONTACT_AND_FRIEND SQLite table for
 * greenDAO. createTable defines the columns, bindValues fills the library's insert statement from
 * an entity, readKey and both readEntity forms read a cursor row back, and updateKeyAfterInsert
 * stores the row id SQLite assigned. One column order links them all: the _id key is first at
 * ordinal 0, and every bind index is the ordinal plus one. Unlike ChatSessionDao, it keeps no
 * session and does not override attachEntity.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_AND_FRIEND".
 */
public class ContactAndFriendDao extends AbstractDao<ContactAndFriend, Long> {

    public static final String TABLENAME = "CONTACT_AND_FRIEND";

    /**
     * Properties of entity ContactAndFriend.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The key is at ordinal 0, so readKey reads offset + 0 and bindValues binds it at index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactHashPhone = new Property(1, Long.class, "contactHashPhone", false, "CONTACT_HASH_PHONE");
        public final static Property FriendHashPhone = new Property(2, Long.class, "friendHashPhone", false, "FRIEND_HASH_PHONE");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
        /**
         * Integer properties are bound with bindLong and read back with getInt, so a stored value
         * beyond the int range would not read back unchanged.
         */
        public final static Property Friend_type = new Property(4, Integer.class, "friend_type", false, "FRIEND_TYPE");
        public final static Property Status = new Property(5, Integer.class, "status", false, "STATUS");
    };

    public ContactAndFriendDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes to the base class only; no field here keeps it.
     */
    public ContactAndFriendDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id comes first and, as INTEGER PRIMARY KEY, aliases the SQLite row id.
        db.execSQL("CREATE TABLE " + constraint + "'CONTACT_AND_FRIEND' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CONTACT_HASH_PHONE' INTEGER," + // 1: contactHashPhone
                "'FRIEND_HASH_PHONE' INTEGER," + // 2: friendHashPhone
                "'TIMESTAMP' INTEGER," + // 3: timestamp
                "'FRIEND_TYPE' INTEGER," + // 4: friend_type
                "'STATUS' INTEGER );"); // 5: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT_AND_FRIEND'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContactAndFriend entity) {
        // Clears the previous entity's bindings on the reused statement, so any field that is null
        // below ends up as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns a new row id on insert.
            stmt.bindLong(1, id);
        }
 
        Long contactHashPhone = entity.getContactHashPhone();
        if (contactHashPhone != null) {
            stmt.bindLong(2, contactHashPhone);
        }
 
        Long friendHashPhone = entity.getFriendHashPhone();
        if (friendHashPhone != null) {
            stmt.bindLong(3, friendHashPhone);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
 
        Integer friend_type = entity.getFriend_type();
        if (friend_type != null) {
            stmt.bindLong(5, friend_type);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id in the first column of this entity's block gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContactAndFriend readEntity(Cursor cursor, int offset) {
        // The isNull checks turn NULL columns into null fields instead of 0.
        ContactAndFriend entity = new ContactAndFriend( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // contactHashPhone
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // friendHashPhone
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // timestamp
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // friend_type
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactAndFriend entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactHashPhone(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFriendHashPhone(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFriend_type(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContactAndFriend entity, long rowId) {
        // Copies the assigned row id into the entity so later updates and deletes target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContactAndFriend entity) {
        // Returns null for a null entity or for one not yet inserted.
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
