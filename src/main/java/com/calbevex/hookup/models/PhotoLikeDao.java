/*
 * Maps PhotoLike objects to rows of the PHOTO_LIKE SQLite table through greenDAO's AbstractDao,
 * which calls the overridden hooks here. Writes go through bindValues, which fills a prepared
 * statement from the entity's getters. Reads go through readEntity and readKey, which pull the
 * same columns back out of a cursor by position, and after an insert the library hands the new row
 * id to updateKeyAfterInsert. All of them rely on one fixed column order, set by the Properties
 * ordinals and the CREATE TABLE text, with the _id key last at position 11. createTable and
 * dropTable are static, so the schema can be built or removed before any DAO instance exists.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PHOTO_LIKE".
 */
public class PhotoLikeDao extends AbstractDao<PhotoLike, Long> {

    /**
     * createTable and dropTable write this same name literally into their SQL, so a rename has to
     * change all three places.
     */
    public static final String TABLENAME = "PHOTO_LIKE";

    /**
     * Properties of entity PhotoLike.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes an ordinal, the Java type, the field name, a primary-key flag and
         * the column name; the ordinal is the column's position in the table and in the cursor,
         * and only Id sets the flag to true.
         */
        public final static Property HashedPhone = new Property(0, Long.class, "hashedPhone", false, "HASHED_PHONE");
        public final static Property Liked = new Property(1, Integer.class, "liked", false, "LIKED");
        public final static Property Mine = new Property(2, Integer.class, "mine", false, "MINE");
        public final static Property Sent = new Property(3, Integer.class, "sent", false, "SENT");
        public final static Property ClientId = new Property(4, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property PhotoFileId = new Property(5, String.class, "photoFileId", false, "PHOTO_FILE_ID");
        public final static Property UserId = new Property(6, String.class, "userId", false, "USER_ID");
        public final static Property Username = new Property(7, String.class, "username", false, "USERNAME");
        public final static Property Timestamp = new Property(8, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property UserImage = new Property(9, String.class, "userImage", false, "USER_IMAGE");
        public final static Property Out = new Property(10, Integer.class, "out", false, "OUT");
        /**
         * Id is ordinal 11, the last column, so the cursor reads it at offset + 11 and bindValues
         * binds it at index 12.
         */
        public final static Property Id = new Property(11, Long.class, "id", true, "_id");
    };

    public PhotoLikeDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is only handed to the base class; unlike DAOs that keep a session field, this
     * one does not pass it on to its entities.
     */
    public PhotoLikeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL starts CREATE TABLE IF NOT EXISTS 'PHOTO_LIKE', so running
        // it against an existing table does nothing instead of failing. '_id' INTEGER PRIMARY KEY
        // makes the key SQLite's rowid alias.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PHOTO_LIKE' (" + //
                "'HASHED_PHONE' INTEGER," + // 0: hashedPhone
                "'LIKED' INTEGER," + // 1: liked
                "'MINE' INTEGER," + // 2: mine
                "'SENT' INTEGER," + // 3: sent
                "'CLIENT_ID' INTEGER," + // 4: clientId
                "'PHOTO_FILE_ID' TEXT," + // 5: photoFileId
                "'USER_ID' TEXT," + // 6: userId
                "'USERNAME' TEXT," + // 7: username
                "'TIMESTAMP' INTEGER," + // 8: timestamp
                "'USER_IMAGE' TEXT," + // 9: userImage
                "'OUT' INTEGER," + // 10: out
                "'_id' INTEGER PRIMARY KEY );"); // 11: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, SQLite raises an error if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO_LIKE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhotoLike entity) {
        // The statement is reused across entities; clearing first means a null field is left bound
        // as SQL NULL rather than keeping the previous entity's value.
        stmt.clearBindings();
 
        // SQLite bind indexes start at 1, so each field binds at its Property ordinal plus one:
        // hashedPhone, ordinal 0, goes to index 1.
        Long hashedPhone = entity.getHashedPhone();
        if (hashedPhone != null) {
            stmt.bindLong(1, hashedPhone);
        }
 
        Integer liked = entity.getLiked();
        // Integer fields are unboxed and widened to long for bindLong and land in INTEGER columns
        // like the Long fields.
        if (liked != null) {
            stmt.bindLong(2, liked);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            stmt.bindLong(3, mine);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(4, sent);
        }
 
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(5, clientId);
        }
 
        String photoFileId = entity.getPhotoFileId();
        if (photoFileId != null) {
            stmt.bindString(6, photoFileId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(7, userId);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(8, username);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(9, timestamp);
        }
 
        String userImage = entity.getUserImage();
        if (userImage != null) {
            stmt.bindString(10, userImage);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(11, out);
        }
 
        Long id = entity.getId();
        // A null id leaves _id as NULL, so SQLite picks a new rowid on insert, which comes back
        // through updateKeyAfterInsert.
        if (id != null) {
            stmt.bindLong(12, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so it can be nonzero when
        // other columns come first. getLong cannot return null, so the isNull check is what lets a
        // missing key come back as null.
        return cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11);
    }    

    /** @inheritdoc */
    @Override
    public PhotoLike readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order exactly. Each isNull check turns SQL NULL
        // into a Java null, because getLong and getInt return primitives.
        PhotoLike entity = new PhotoLike( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // hashedPhone
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // liked
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // mine
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sent
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // clientId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // photoFileId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // userId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // username
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // timestamp
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userImage
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // out
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhotoLike entity, int offset) {
        // Refreshes an existing object in place from the same positions, overwriting every field,
        // including setting a field to null when its column is NULL.
        entity.setHashedPhone(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLiked(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setMine(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSent(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setClientId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setPhotoFileId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUsername(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setUserImage(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setOut(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhotoLike entity, long rowId) {
        // Because _id is the rowid alias, rowId equals the stored key; writing it into the entity
        // lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhotoLike entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the base class that PhotoLike has setters, which the in-place readEntity above
        // depends on.
        return true;
    }
    
}
