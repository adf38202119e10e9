/*
 * Maps Photo objects to rows of the PHOTO table for greenDAO's AbstractDao, using fifteen columns
 * whose order is fixed by the Properties ordinals. createTable and dropTable manage the schema.
 * bindValues fills insert and update statements, readKey and the two readEntity forms rebuild
 * entities from cursor rows, and updateKeyAfterInsert writes the generated row id back. Unlike the
 * other DAOs, this one keeps no session field and does not override attachEntity, so the session
 * goes only to the superclass.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PHOTO".
 */
public class PhotoDao extends AbstractDao<Photo, Long> {

    /**
     * createTable and dropTable repeat this name as a literal; a rename has to change both places
     * too.
     */
    public static final String TABLENAME = "PHOTO";

    /**
     * Properties of entity Photo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0, offset by the cursor start, is where the key is read; ordinal plus one is its
         * bind index. The true flag marks "_id" as the primary key, and every other Property uses
         * the same mapping.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HashedPhone = new Property(1, Long.class, "hashedPhone", false, "HASHED_PHONE");
        public final static Property ImageFileId = new Property(2, String.class, "imageFileId", false, "IMAGE_FILE_ID");
        public final static Property TempFileName = new Property(3, String.class, "tempFileName", false, "TEMP_FILE_NAME");
        public final static Property UserId = new Property(4, String.class, "userId", false, "USER_ID");
        /**
         * Favorited, the two totals, Sent, Mine, Liked, Deleted and Out are nullable Integers.
         * bindValues stores them with bindLong, and the readers narrow them with getInt.
         */
        public final static Property Favorited = new Property(5, Integer.class, "favorited", false, "FAVORITED");
        public final static Property TotalLikes = new Property(6, Integer.class, "totalLikes", false, "TOTAL_LIKES");
        public final static Property TotalFavs = new Property(7, Integer.class, "totalFavs", false, "TOTAL_FAVS");
        public final static Property Sent = new Property(8, Integer.class, "sent", false, "SENT");
        public final static Property ClientId = new Property(9, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property Timestamp = new Property(10, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Mine = new Property(11, Integer.class, "mine", false, "MINE");
        public final static Property Liked = new Property(12, Integer.class, "liked", false, "LIKED");
        public final static Property Deleted = new Property(13, Integer.class, "deleted", false, "DELETED");
        public final static Property Out = new Property(14, Integer.class, "out", false, "OUT");
    };

    public PhotoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the superclass. With no attachEntity override, Photo entities are
     * not given it.
     */
    public PhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true yields CREATE TABLE IF NOT EXISTS 'PHOTO' (...), which is harmless when the table
        // exists. With false, an existing table makes SQLite report an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order must match the ordinals used by readEntity and bindValues. "_id" as
        // INTEGER PRIMARY KEY is the row id itself.
        db.execSQL("CREATE TABLE " + constraint + "'PHOTO' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'HASHED_PHONE' INTEGER," + // 1: hashedPhone
                "'IMAGE_FILE_ID' TEXT," + // 2: imageFileId
                "'TEMP_FILE_NAME' TEXT," + // 3: tempFileName
                "'USER_ID' TEXT," + // 4: userId
                "'FAVORITED' INTEGER," + // 5: favorited
                "'TOTAL_LIKES' INTEGER," + // 6: totalLikes
                "'TOTAL_FAVS' INTEGER," + // 7: totalFavs
                "'SENT' INTEGER," + // 8: sent
                "'CLIENT_ID' INTEGER," + // 9: clientId
                "'TIMESTAMP' INTEGER," + // 10: timestamp
                "'MINE' INTEGER," + // 11: mine
                "'LIKED' INTEGER," + // 12: liked
                "'DELETED' INTEGER," + // 13: deleted
                "'OUT' INTEGER );"); // 14: out
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing PHOTO table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHOTO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Photo entity) {
        // Because each field binds only when non-null, clearing first turns skipped fields into
        // NULL instead of values left from an earlier binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite allocates the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long hashedPhone = entity.getHashedPhone();
        if (hashedPhone != null) {
            stmt.bindLong(2, hashedPhone);
        }
 
        String imageFileId = entity.getImageFileId();
        if (imageFileId != null) {
            stmt.bindString(3, imageFileId);
        }
 
        String tempFileName = entity.getTempFileName();
        if (tempFileName != null) {
            stmt.bindString(4, tempFileName);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(5, userId);
        }
 
        Integer favorited = entity.getFavorited();
        if (favorited != null) {
            stmt.bindLong(6, favorited);
        }
 
        Integer totalLikes = entity.getTotalLikes();
        if (totalLikes != null) {
            stmt.bindLong(7, totalLikes);
        }
 
        Integer totalFavs = entity.getTotalFavs();
        if (totalFavs != null) {
            stmt.bindLong(8, totalFavs);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(9, sent);
        }
 
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(10, clientId);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            stmt.bindLong(12, mine);
        }
 
        Integer liked = entity.getLiked();
        if (liked != null) {
            stmt.bindLong(13, liked);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(14, deleted);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            // out (ordinal 14) binds last at 15, matching the final column in createTable.
            stmt.bindLong(15, out);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // With offset 0 the key is column 0. When PHOTO's columns start later in the cursor, for
        // example at offset 15, the key is read from column 15.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Photo readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull so NULL stays null. With offset 0, tempFileName comes
        // from column 3 and out from column 14.
        Photo entity = new Photo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // hashedPhone
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // imageFileId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tempFileName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // userId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // favorited
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // totalLikes
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // totalFavs
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // sent
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // clientId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timestamp
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // mine
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // liked
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // deleted
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14) // out
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Photo entity, int offset) {
        // Refreshes an existing instance in place, reading the same positions with the same null
        // checks as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHashedPhone(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setImageFileId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTempFileName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFavorited(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setTotalLikes(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setTotalFavs(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSent(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setClientId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setTimestamp(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setMine(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setLiked(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setDeleted(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setOut(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Photo entity, long rowId) {
        // Copies the row id SQLite assigned on insert onto the entity, so getKey can return it for
        // later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Photo entity) {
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
        // Returning true tells the base class that Photo rows may be changed and written back.
        return true;
    }
    
}
