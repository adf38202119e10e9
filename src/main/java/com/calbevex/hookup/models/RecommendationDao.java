/*
 * Maps Recommendation objects to rows of the RECOMMENDATION table for greenDAO's AbstractDao,
 * which calls these hooks when saving, loading and refreshing. Unlike a layout with the key last,
 * here the _id key is the first of 12 columns, at position 0, so binding starts with id at index 1
 * and readKey reads the first cursor column. bindValues writes the fields into a prepared
 * statement, readEntity builds or refreshes objects by cursor position, and updateKeyAfterInsert
 * stores the row id SQLite used. The DaoSession given to the two-argument constructor is kept and
 * passed to each attached entity.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "RECOMMENDATION".
 */
public class RecommendationDao extends AbstractDao<Recommendation, Long> {

    /**
     * The literal 'RECOMMENDATION' in createTable and dropTable does not use this constant, so the
     * three must be renamed together.
     */
    public static final String TABLENAME = "RECOMMENDATION";

    /**
     * Properties of entity Recommendation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is ordinal 0 and the only primary-key Property; every other ordinal is its position
         * after _id in both the table and the cursor.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mine = new Property(1, Integer.class, "mine", false, "MINE");
        public final static Property CommonContactHashedPhone = new Property(2, Long.class, "commonContactHashedPhone", false, "COMMON_CONTACT_HASHED_PHONE");
        public final static Property RecommendedHashedPhone = new Property(3, Long.class, "recommendedHashedPhone", false, "RECOMMENDED_HASHED_PHONE");
        public final static Property RecommendRef = new Property(4, String.class, "recommendRef", false, "RECOMMEND_REF");
        public final static Property MessageId = new Property(5, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property ClientId = new Property(6, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property Out = new Property(7, Integer.class, "out", false, "OUT");
        public final static Property Status = new Property(8, String.class, "status", false, "STATUS");
        public final static Property Timestamp = new Property(9, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property ToHashedPhone = new Property(10, Long.class, "toHashedPhone", false, "TO_HASHED_PHONE");
        /**
         * MessageLongId, ordinal 11, is the last column, so it binds at index 12 and is read at
         * offset + 11.
         */
        public final static Property MessageLongId = new Property(11, Long.class, "messageLongId", false, "MESSAGE_LONG_ID");
    };

    /**
     * Assigned only by the two-argument constructor; after the config-only one it stays null and
     * attachEntity passes that null on.
     */
    private DaoSession daoSession;

    public RecommendationDao(DaoConfig config) {
        super(config);
    }
    
    public RecommendationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS so that running this against an existing table does
        // nothing; '_id' INTEGER PRIMARY KEY makes the first column SQLite's rowid alias.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'RECOMMENDATION' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'MINE' INTEGER," + // 1: mine
                "'COMMON_CONTACT_HASHED_PHONE' INTEGER," + // 2: commonContactHashedPhone
                "'RECOMMENDED_HASHED_PHONE' INTEGER," + // 3: recommendedHashedPhone
                "'RECOMMEND_REF' TEXT," + // 4: recommendRef
                "'MESSAGE_ID' TEXT," + // 5: messageId
                "'CLIENT_ID' INTEGER," + // 6: clientId
                "'OUT' INTEGER," + // 7: out
                "'STATUS' TEXT," + // 8: status
                "'TIMESTAMP' INTEGER," + // 9: timestamp
                "'TO_HASHED_PHONE' INTEGER," + // 10: toHashedPhone
                "'MESSAGE_LONG_ID' INTEGER );"); // 11: messageLongId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a missing table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RECOMMENDATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Recommendation entity) {
        // Clearing first makes every null field below bind as NULL instead of reusing a value left
        // on the shared statement by the previous entity.
        stmt.clearBindings();
 
        // With the key first, id binds at index 1; a null id leaves _id NULL so SQLite assigns a
        // new rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            // Integer values are unboxed and widened for bindLong; the index is the ordinal plus
            // one, so mine, ordinal 1, binds at 2.
            stmt.bindLong(2, mine);
        }
 
        Long commonContactHashedPhone = entity.getCommonContactHashedPhone();
        if (commonContactHashedPhone != null) {
            stmt.bindLong(3, commonContactHashedPhone);
        }
 
        Long recommendedHashedPhone = entity.getRecommendedHashedPhone();
        if (recommendedHashedPhone != null) {
            stmt.bindLong(4, recommendedHashedPhone);
        }
 
        String recommendRef = entity.getRecommendRef();
        if (recommendRef != null) {
            stmt.bindString(5, recommendRef);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(6, messageId);
        }
 
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(7, clientId);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(8, out);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            // status is the only String field after recommendRef and messageId, ordinal 8, bound
            // at index 9 with bindString.
            stmt.bindString(9, status);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(10, timestamp);
        }
 
        Long toHashedPhone = entity.getToHashedPhone();
        if (toHashedPhone != null) {
            stmt.bindLong(11, toHashedPhone);
        }
 
        Long messageLongId = entity.getMessageLongId();
        if (messageLongId != null) {
            stmt.bindLong(12, messageLongId);
        }
    }

    @Override
    protected void attachEntity(Recommendation entity) {
        super.attachEntity(entity);
        // Runs the base attach step, then gives the entity this DAO's session so both share one
        // session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns start in the cursor row; the key is the first
        // of them. getLong cannot return null, so isNull decides whether the key is null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Recommendation readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order, id first. The isNull checks keep SQL NULL as Java
        // null, which getInt and getLong cannot return themselves.
        Recommendation entity = new Recommendation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // mine
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // commonContactHashedPhone
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // recommendedHashedPhone
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // recommendRef
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // messageId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // clientId
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // out
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // status
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // timestamp
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // toHashedPhone
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // messageLongId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Recommendation entity, int offset) {
        // Refreshes the given object field by field from the same positions, setting fields to
        // null where the cursor holds NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMine(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCommonContactHashedPhone(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRecommendedHashedPhone(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRecommendRef(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessageId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setClientId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setOut(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTimestamp(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setToHashedPhone(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setMessageLongId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Recommendation entity, long rowId) {
        // Since _id is the rowid alias, rowId is the stored key; putting it into id lets later
        // updates and deletes match the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Recommendation entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Signals that Recommendation has setters, which the in-place readEntity above uses.
        return true;
    }
    
}
