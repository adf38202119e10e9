/*
 * Maps IntroRequest objects to and from rows of the INTRO_REQUEST SQLite table for greenDAO's
 * AbstractDao, keyed by the Long id stored in the _id column. createTable and dropTable manage the
 * schema, and bindValues writes an entity into an insert or update statement. readEntity and
 * readKey read a cursor row back, and updateKeyAfterInsert copies the generated row id into the
 * entity. Column order is shared by the Properties indices, the CREATE TABLE column list, the bind
 * positions (index plus one) and the cursor offsets, so a column that is added or moved must
 * change in all four.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "INTRO_REQUEST".
 */
public class IntroRequestDao extends AbstractDao<IntroRequest, Long> {

    /**
     * Table name handed to greenDAO; createTable and dropTable spell the same name out in their
     * SQL.
     */
    public static final String TABLENAME = "INTRO_REQUEST";

    /**
     * Properties of entity IntroRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the column index, Java type, field name, a primary-key flag and the
         * column name. The index must match the column's position in createTable and its cursor
         * offset in readEntity.
         */
        public final static Property FromUserHashedPhone = new Property(0, Long.class, "fromUserHashedPhone", false, "FROM_USER_HASHED_PHONE");
        public final static Property FromUserId = new Property(1, String.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property FromUsername = new Property(2, String.class, "fromUsername", false, "FROM_USERNAME");
        public final static Property Mine = new Property(3, Integer.class, "mine", false, "MINE");
        public final static Property Sent = new Property(4, Integer.class, "sent", false, "SENT");
        public final static Property ClientId = new Property(5, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property ToUserHashedPhone = new Property(6, Long.class, "toUserHashedPhone", false, "TO_USER_HASHED_PHONE");
        public final static Property ToUserId = new Property(7, String.class, "toUserId", false, "TO_USER_ID");
        public final static Property CustomMessage = new Property(8, String.class, "customMessage", false, "CUSTOM_MESSAGE");
        public final static Property FromUserImage = new Property(9, String.class, "fromUserImage", false, "FROM_USER_IMAGE");
        public final static Property Timestamp = new Property(10, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Status = new Property(11, Integer.class, "status", false, "STATUS");
        public final static Property Out = new Property(12, Integer.class, "out", false, "OUT");
        /**
         * Only Id is flagged as primary key, and it maps to _id, the column name Android's
         * CursorAdapter requires.
         */
        public final static Property Id = new Property(13, Long.class, "id", true, "_id");
    };


    public IntroRequestDao(DaoConfig config) {
        super(config);
    }
    
    public IntroRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's row id, so a row inserted with a
        // NULL _id gets a fresh id assigned.
        db.execSQL("CREATE TABLE " + constraint + "'INTRO_REQUEST' (" + //
                "'FROM_USER_HASHED_PHONE' INTEGER," + // 0: fromUserHashedPhone
                "'FROM_USER_ID' TEXT," + // 1: fromUserId
                "'FROM_USERNAME' TEXT," + // 2: fromUsername
                "'MINE' INTEGER," + // 3: mine
                "'SENT' INTEGER," + // 4: sent
                "'CLIENT_ID' INTEGER," + // 5: clientId
                "'TO_USER_HASHED_PHONE' INTEGER," + // 6: toUserHashedPhone
                "'TO_USER_ID' TEXT," + // 7: toUserId
                "'CUSTOM_MESSAGE' TEXT," + // 8: customMessage
                "'FROM_USER_IMAGE' TEXT," + // 9: fromUserImage
                "'TIMESTAMP' INTEGER," + // 10: timestamp
                "'STATUS' INTEGER," + // 11: status
                "'OUT' INTEGER," + // 12: out
                "'_id' INTEGER PRIMARY KEY );"); // 13: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INTRO_REQUEST'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override    
    protected void bindValues(SQLiteStatement stmt, IntroRequest entity) {
        // Clearing first matters because the statement is reused: a field that is null on this
        // entity is skipped below, and its parameter must fall back to NULL rather than keep the
        // previous entity's value.
        stmt.clearBindings();
 
        Long fromUserHashedPhone = entity.getFromUserHashedPhone();
        if (fromUserHashedPhone != null) {
            // Bind positions are one-based, so each is the Property index plus one:
            // fromUserHashedPhone at index 0 binds at 1, and id at index 13 binds at 14.
            stmt.bindLong(1, fromUserHashedPhone);
        }
 
        String fromUserId = entity.getFromUserId();
        if (fromUserId != null) {
            stmt.bindString(2, fromUserId);
        }
 
        String fromUsername = entity.getFromUsername();
        if (fromUsername != null) {
            stmt.bindString(3, fromUsername);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            // Integer fields are widened to long for bindLong; the column is declared INTEGER
            // either way.
            stmt.bindLong(4, mine);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(5, sent);
        }
 
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(6, clientId);
        }
 
        Long toUserHashedPhone = entity.getToUserHashedPhone();
        if (toUserHashedPhone != null) {
            stmt.bindLong(7, toUserHashedPhone);
        }
 
        String toUserId = entity.getToUserId();
        if (toUserId != null) {
            stmt.bindString(8, toUserId);
        }
 
        String customMessage = entity.getCustomMessage();
        if (customMessage != null) {
            stmt.bindString(9, customMessage);
        }
 
        String fromUserImage = entity.getFromUserImage();
        if (fromUserImage != null) {
            stmt.bindString(10, fromUserImage);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(12, status);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(13, out);
        }
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, parameter 14 stays NULL and SQLite assigns a new row id on insert,
            // which updateKeyAfterInsert then copies back.
            stmt.bindLong(14, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the fourteenth column of the entity's block, so it is read at offset plus 13.
        // The offset lets the entity's columns start anywhere in a wider row, such as a join.
        return cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13);
    }    

    /** @inheritdoc */
    @Override
    public IntroRequest readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because the cursor getters would not give null
        // for a NULL column.
        IntroRequest entity = new IntroRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // fromUserHashedPhone
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fromUserId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fromUsername
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // mine
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sent
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // clientId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // toUserHashedPhone
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // toUserId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // customMessage
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // fromUserImage
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timestamp
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // status
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // out
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, IntroRequest entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructor path;
        // every field is overwritten, with null where the column is NULL.
        entity.setFromUserHashedPhone(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFromUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFromUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMine(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSent(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setClientId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setToUserHashedPhone(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setToUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCustomMessage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFromUserImage(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTimestamp(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setOut(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(IntroRequest entity, long rowId) {
        // Example: an entity inserted with id null that SQLite stores as row 42 leaves here with
        // id 42, and 42 is also returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(IntroRequest entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write into entities, such as the key set after
        // insert.
        return true;
    }
    
}
