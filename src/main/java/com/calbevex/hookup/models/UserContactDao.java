/*
 * Maps UserContact objects to the 21-column USER_CONTACT SQLite table for greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues fills an insert statement, readKey and
 * the two readEntity forms rebuild objects from a cursor row, and updateKeyAfterInsert stores the
 * row id SQLite assigned. Each column has a single position shared by the Properties ordinal, the
 * CREATE TABLE list, the bind index (ordinal plus one) and the cursor offset (the ordinal itself).
 * Unlike StatusMessageDao, the key is the first column, so the id is bound at ?1 and read at
 * offset + 0. Adding, removing or moving a column means changing all of these places together.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER_CONTACT".
 */
public class UserContactDao extends AbstractDao<UserContact, Long> {

    /**
     * This is the unquoted form of the name that createTable and dropTable quote, and the two must
     * stay equal.
     */
    public static final String TABLENAME = "USER_CONTACT";

    /**
     * Properties of entity UserContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * This is the key column, at ordinal 0 and flagged true as primary key. readKey, getKey
         * and updateKeyAfterInsert all work from it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TelNumber = new Property(1, String.class, "telNumber", false, "TEL_NUMBER");
        public final static Property FormattedTelNumber = new Property(2, String.class, "formattedTelNumber", false, "FORMATTED_TEL_NUMBER");
        /**
         * This is held as a Long in an INTEGER column, unlike the two text phone columns before
         * it, so it is bound and read as a long.
         */
        public final static Property HashedPhone = new Property(3, Long.class, "hashedPhone", false, "HASHED_PHONE");
        public final static Property ProfileImageFile = new Property(4, String.class, "profileImageFile", false, "PROFILE_IMAGE_FILE");
        public final static Property UserName = new Property(5, String.class, "userName", false, "USER_NAME");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property Gender = new Property(7, String.class, "gender", false, "GENDER");
        /**
         * This is a TEXT column of this table. Nothing in this DAO links it to the STATUS_MESSAGE
         * table that StatusMessageDao handles.
         */
        public final static Property StatusMessage = new Property(8, String.class, "statusMessage", false, "STATUS_MESSAGE");
        public final static Property Country = new Property(9, String.class, "country", false, "COUNTRY");
        public final static Property UserId = new Property(10, String.class, "userId", false, "USER_ID");
        public final static Property Email = new Property(11, String.class, "email", false, "EMAIL");
        /**
         * Ordinals 12 to 17 and 19 are Integer fields. bindValues widens them with bindLong, and
         * both readEntity forms read them back with getInt.
         */
        public final static Property TotalContacts = new Property(12, Integer.class, "totalContacts", false, "TOTAL_CONTACTS");
        public final static Property ContactsOnBeep = new Property(13, Integer.class, "contactsOnBeep", false, "CONTACTS_ON_BEEP");
        public final static Property IsBeepUser = new Property(14, Integer.class, "isBeepUser", false, "IS_BEEP_USER");
        public final static Property FriendType = new Property(15, Integer.class, "friendType", false, "FRIEND_TYPE");
        public final static Property Blocked = new Property(16, Integer.class, "blocked", false, "BLOCKED");
        public final static Property FeelingStatus = new Property(17, Integer.class, "feelingStatus", false, "FEELING_STATUS");
        /**
         * The timestamp is a Long between Integer fields. This is why the getter type, not the
         * position, picks the bind and read calls.
         */
        public final static Property Timestamp = new Property(18, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property AllowHookup = new Property(19, Integer.class, "allowHookup", false, "ALLOW_HOOKUP");
        /**
         * This is the last column. Its bind index is 21 and its cursor position is offset + 20.
         */
        public final static Property ContactId = new Property(20, Long.class, "contactId", false, "CONTACT_ID");
    };

    public UserContactDao(DaoConfig config) {
        super(config);
    }
    
    public UserContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true the statement becomes CREATE TABLE IF NOT EXISTS 'USER_CONTACT' (...), which
        // is a no-op if the table exists. With false, an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column list follows ordinal order, and the trailing numbers match the Properties
        // entries. '_id' INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert with a NULL id
        // gets a new key.
        db.execSQL("CREATE TABLE " + constraint + "'USER_CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'TEL_NUMBER' TEXT," + // 1: telNumber
                "'FORMATTED_TEL_NUMBER' TEXT," + // 2: formattedTelNumber
                "'HASHED_PHONE' INTEGER," + // 3: hashedPhone
                "'PROFILE_IMAGE_FILE' TEXT," + // 4: profileImageFile
                "'USER_NAME' TEXT," + // 5: userName
                "'NAME' TEXT," + // 6: name
                "'GENDER' TEXT," + // 7: gender
                "'STATUS_MESSAGE' TEXT," + // 8: statusMessage
                "'COUNTRY' TEXT," + // 9: country
                "'USER_ID' TEXT," + // 10: userId
                "'EMAIL' TEXT," + // 11: email
                "'TOTAL_CONTACTS' INTEGER," + // 12: totalContacts
                "'CONTACTS_ON_BEEP' INTEGER," + // 13: contactsOnBeep
                "'IS_BEEP_USER' INTEGER," + // 14: isBeepUser
                "'FRIEND_TYPE' INTEGER," + // 15: friendType
                "'BLOCKED' INTEGER," + // 16: blocked
                "'FEELING_STATUS' INTEGER," + // 17: feelingStatus
                "'TIMESTAMP' INTEGER," + // 18: timestamp
                "'ALLOW_HOOKUP' INTEGER," + // 19: allowHookup
                "'CONTACT_ID' INTEGER );"); // 20: contactId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With true, dropping a table that is not there does nothing instead of making execSQL
        // throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_CONTACT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserContact entity) {
        // The statement can be reused across entities. Clearing resets every parameter to NULL, so
        // each null field skipped below is stored as NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // The id goes to ?1 because it is ordinal 0. It stays NULL when unset, so SQLite picks
            // the key.
            stmt.bindLong(1, id);
        }
 
        String telNumber = entity.getTelNumber();
        if (telNumber != null) {
            // Text fields use bindString, and each index is the ordinal plus one: telNumber, at
            // ordinal 1, is ?2.
            stmt.bindString(2, telNumber);
        }
 
        String formattedTelNumber = entity.getFormattedTelNumber();
        if (formattedTelNumber != null) {
            stmt.bindString(3, formattedTelNumber);
        }
 
        Long hashedPhone = entity.getHashedPhone();
        if (hashedPhone != null) {
            // hashedPhone is a Long, so it is bound with bindLong at ?4 even though it sits among
            // text fields.
            stmt.bindLong(4, hashedPhone);
        }
 
        String profileImageFile = entity.getProfileImageFile();
        if (profileImageFile != null) {
            stmt.bindString(5, profileImageFile);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(6, userName);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(8, gender);
        }
 
        String statusMessage = entity.getStatusMessage();
        if (statusMessage != null) {
            // statusMessage is plain text at ?9, stored in this row like the other strings.
            stmt.bindString(9, statusMessage);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(10, country);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(11, userId);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(12, email);
        }
 
        Integer totalContacts = entity.getTotalContacts();
        if (totalContacts != null) {
            // From here to ?18 the Integer fields are widened to long by bindLong. SQLite keeps
            // them as INTEGER.
            stmt.bindLong(13, totalContacts);
        }
 
        Integer contactsOnBeep = entity.getContactsOnBeep();
        if (contactsOnBeep != null) {
            stmt.bindLong(14, contactsOnBeep);
        }
 
        Integer isBeepUser = entity.getIsBeepUser();
        if (isBeepUser != null) {
            stmt.bindLong(15, isBeepUser);
        }
 
        Integer friendType = entity.getFriendType();
        if (friendType != null) {
            stmt.bindLong(16, friendType);
        }
 
        Integer blocked = entity.getBlocked();
        if (blocked != null) {
            stmt.bindLong(17, blocked);
        }
 
        Integer feelingStatus = entity.getFeelingStatus();
        if (feelingStatus != null) {
            stmt.bindLong(18, feelingStatus);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // The timestamp is ordinal 18, so it binds at ?19. It is followed by allowHookup at
            // ?20 and contactId at ?21.
            stmt.bindLong(19, timestamp);
        }
 
        Integer allowHookup = entity.getAllowHookup();
        if (allowHookup != null) {
            stmt.bindLong(20, allowHookup);
        }
 
        Long contactId = entity.getContactId();
        if (contactId != null) {
            // contactId is the last of the 21 columns and binds to ?21.
            stmt.bindLong(21, contactId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so it is read at the offset itself:
        // offset 0 reads column 0, offset 4 reads column 4. A NULL column gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserContact readEntity(Cursor cursor, int offset) {
        // The arguments must follow UserContact's constructor parameter order, which here is the
        // column order. Each column is null-checked, so an absent value becomes null rather than 0
        // or an empty string.
        UserContact entity = new UserContact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // telNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // formattedTelNumber
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // hashedPhone
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // profileImageFile
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // userName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // gender
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // statusMessage
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // country
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // userId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // email
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // totalContacts
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // contactsOnBeep
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // isBeepUser
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // friendType
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // blocked
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // feelingStatus
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // timestamp
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // allowHookup
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserContact entity, int offset) {
        // This fills an existing object in place from the same offsets as the constructor form. It
        // overwrites every field, starting with the id, and a NULL column sets that field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTelNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFormattedTelNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHashedPhone(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setProfileImageFile(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUserName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGender(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatusMessage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCountry(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUserId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setEmail(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTotalContacts(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setContactsOnBeep(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setIsBeepUser(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setFriendType(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setBlocked(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setFeelingStatus(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setTimestamp(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setAllowHookup(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setContactId(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserContact entity, long rowId) {
        // rowId is the key SQLite gave the inserted row. Writing it into the entity lets getKey
        // return it for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserContact entity) {
        // A null entity gives null instead of throwing. An entity whose id was never set also
        // gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // UserContact's fields, the id included, are set after construction here, by
        // updateKeyAfterInsert and the in-place readEntity.
        return true;
    }
    
}
