/*
 * Maps ContactFriend entities, whose fourteen fields range from profile text to integer flags, to
 * and from the CONTACT_FRIEND SQLite table for greenDAO. createTable and dropTable manage the
 * schema, bindValues copies an entity into the library's reused insert statement, and readKey and
 * both readEntity forms rebuild fields from a cursor row starting at a given offset. The
 * Properties ordinals 0 to 13 fix the one column order that all of these use, with the _id key
 * last, and each bind index is the ordinal plus one. updateKeyAfterInsert writes the row id SQLite
 * assigned back into the entity; no session is kept, and attachEntity is not overridden.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_FRIEND".
 */
public class ContactFriendDao extends AbstractDao<ContactFriend, Long> {

    public static final String TABLENAME = "CONTACT_FRIEND";

    /**
     * Properties of entity ContactFriend.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 means column 0 in createTable, cursor offset + 0 in readEntity and bind index
         * 1 in bindValues; the same rule holds for every property below.
         */
        public final static Property ContactsOnBeep = new Property(0, Integer.class, "contactsOnBeep", false, "CONTACTS_ON_BEEP");
        public final static Property Country = new Property(1, String.class, "country", false, "COUNTRY");
        public final static Property Gender = new Property(2, String.class, "gender", false, "GENDER");
        public final static Property Has_hookup = new Property(3, Integer.class, "has_hookup", false, "HAS_HOOKUP");
        /**
         * This Long property is stored as INTEGER, bound with bindLong and read with getLong, so
         * the full 64-bit value round-trips.
         */
        public final static Property HashedPhone = new Property(4, Long.class, "hashedPhone", false, "HASHED_PHONE");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property UserName = new Property(6, String.class, "userName", false, "USER_NAME");
        public final static Property ProfilePicture = new Property(7, String.class, "profilePicture", false, "PROFILE_PICTURE");
        public final static Property StatusMessage = new Property(8, String.class, "statusMessage", false, "STATUS_MESSAGE");
        public final static Property Timestamp = new Property(9, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property UserId = new Property(10, String.class, "userId", false, "USER_ID");
        /**
         * FriendType and AllowHookup, like the other Integer properties, are bound with bindLong
         * and read with getInt, so only values inside the int range read back unchanged.
         */
        public final static Property FriendType = new Property(11, Integer.class, "friendType", false, "FRIEND_TYPE");
        public final static Property AllowHookup = new Property(12, Integer.class, "allowHookup", false, "ALLOW_HOOKUP");
        /**
         * This is the only primary key and is placed last: readKey reads offset + 13 and
         * bindValues binds it at index 14.
         */
        public final static Property Id = new Property(13, Long.class, "id", true, "_id");
    };

    /**
     * With this constructor, no session is given to the base class.
     */
    public ContactFriendDao(DaoConfig config) {
        super(config);
    }
    
    public ContactFriendDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS, so creating an existing table is skipped instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the ordinals in Properties, because reads use
        // positional offsets and inserts use positional bind indices; _id, as INTEGER PRIMARY KEY,
        // aliases the SQLite row id.
        db.execSQL("CREATE TABLE " + constraint + "'CONTACT_FRIEND' (" + //
                "'CONTACTS_ON_BEEP' INTEGER," + // 0: contactsOnBeep
                "'COUNTRY' TEXT," + // 1: country
                "'GENDER' TEXT," + // 2: gender
                "'HAS_HOOKUP' INTEGER," + // 3: has_hookup
                "'HASHED_PHONE' INTEGER," + // 4: hashedPhone
                "'NAME' TEXT," + // 5: name
                "'USER_NAME' TEXT," + // 6: userName
                "'PROFILE_PICTURE' TEXT," + // 7: profilePicture
                "'STATUS_MESSAGE' TEXT," + // 8: statusMessage
                "'TIMESTAMP' INTEGER," + // 9: timestamp
                "'USER_ID' TEXT," + // 10: userId
                "'FRIEND_TYPE' INTEGER," + // 11: friendType
                "'ALLOW_HOOKUP' INTEGER," + // 12: allowHookup
                "'_id' INTEGER PRIMARY KEY );"); // 13: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a missing table does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT_FRIEND'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContactFriend entity) {
        // The insert statement is reused between entities, so bindings are cleared first; a field
        // that is null below then goes in as NULL, not as the last entity's value.
        stmt.clearBindings();
 
        Integer contactsOnBeep = entity.getContactsOnBeep();
        if (contactsOnBeep != null) {
            // Integer values are widened to long for binding, and SQLite keeps them as INTEGER.
            stmt.bindLong(1, contactsOnBeep);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(3, gender);
        }
 
        Integer has_hookup = entity.getHas_hookup();
        if (has_hookup != null) {
            stmt.bindLong(4, has_hookup);
        }
 
        Long hashedPhone = entity.getHashedPhone();
        if (hashedPhone != null) {
            stmt.bindLong(5, hashedPhone);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(7, userName);
        }
 
        String profilePicture = entity.getProfilePicture();
        if (profilePicture != null) {
            stmt.bindString(8, profilePicture);
        }
 
        String statusMessage = entity.getStatusMessage();
        if (statusMessage != null) {
            stmt.bindString(9, statusMessage);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(10, timestamp);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(11, userId);
        }
 
        Integer friendType = entity.getFriendType();
        if (friendType != null) {
            stmt.bindLong(12, friendType);
        }
 
        Integer allowHookup = entity.getAllowHookup();
        if (allowHookup != null) {
            stmt.bindLong(13, allowHookup);
        }
 
        Long id = entity.getId();
        if (id != null) {
            // Index 14 holds ordinal 13; a null id stays unbound so SQLite chooses the row id,
            // which updateKeyAfterInsert later copies back.
            stmt.bindLong(14, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity's block in the row, so the key is 13 columns
        // further on; a NULL _id gives a null key.
        return cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13);
    }    

    /** @inheritdoc */
    @Override
    public ContactFriend readEntity(Cursor cursor, int offset) {
        // The arguments follow ordinal order, and each isNull check turns a NULL column into a
        // null field rather than 0 for numeric columns.
        ContactFriend entity = new ContactFriend( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // contactsOnBeep
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // country
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // gender
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // has_hookup
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // hashedPhone
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // userName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // profilePicture
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // statusMessage
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // timestamp
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // userId
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // friendType
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // allowHookup
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactFriend entity, int offset) {
        // This is the same mapping as the constructor form, written into an existing instance
        // instead of a new one.
        entity.setContactsOnBeep(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setCountry(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGender(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHas_hookup(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setHashedPhone(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setProfilePicture(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatusMessage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTimestamp(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setUserId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFriendType(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setAllowHookup(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContactFriend entity, long rowId) {
        // rowId is the id SQLite assigned; storing it lets later updates and deletes reach the
        // same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContactFriend entity) {
        // Returns null for a null entity and for one whose id is still unset.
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
