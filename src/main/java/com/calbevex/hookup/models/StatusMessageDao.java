/*
 * Maps StatusMessage objects to rows of the STATUS_MESSAGE SQLite table for greenDAO's
 * AbstractDao. The base class calls bindValues to fill an insert statement, uses readKey and the
 * two readEntity forms to rebuild objects from a cursor row, and calls updateKeyAfterInsert to
 * store the new row id. Each column has one position that the Properties ordinal, the CREATE TABLE
 * list, the bind index (ordinal plus one) and the cursor offset (the ordinal itself) all share.
 * The id comes last, at ordinal 5.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "STATUS_MESSAGE".
 */
public class StatusMessageDao extends AbstractDao<StatusMessage, Long> {

    public static final String TABLENAME = "STATUS_MESSAGE";

    /**
     * Properties of entity StatusMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property StatusId = new Property(0, String.class, "statusId", false, "STATUS_ID");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Out = new Property(3, Integer.class, "out", false, "OUT");
        public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
        /**
         * This is the key column, flagged true as primary key. Its ordinal of 5 is why readKey
         * reads offset + 5.
         */
        public final static Property Id = new Property(5, Long.class, "id", true, "_id");
    };

    public StatusMessageDao(DaoConfig config) {
        super(config);
    }
    
    public StatusMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true the statement becomes CREATE TABLE IF NOT EXISTS 'STATUS_MESSAGE' (...), which
        // leaves an existing table alone. With false, an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so a row inserted
        // with a NULL id gets a new one.
        db.execSQL("CREATE TABLE " + constraint + "'STATUS_MESSAGE' (" + //
                "'STATUS_ID' TEXT," + // 0: statusId
                "'CONTENT' TEXT," + // 1: content
                "'TIMESTAMP' INTEGER," + // 2: timestamp
                "'OUT' INTEGER," + // 3: out
                "'STATUS' INTEGER," + // 4: status
                "'_id' INTEGER PRIMARY KEY );"); // 5: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STATUS_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StatusMessage entity) {
        // The statement can be reused, so clearing sets every parameter back to NULL. A field
        // skipped below as null is then stored as NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        String statusId = entity.getStatusId();
        if (statusId != null) {
            // SQLite parameters count from 1, so statusId, at ordinal 0, goes to ?1.
            stmt.bindString(1, statusId);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            // Integer fields are widened by bindLong and read back with getInt.
            stmt.bindLong(4, out);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves ?6 as NULL, and that is how an insert gets a generated key.
            stmt.bindLong(6, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The id sits 5 columns after the block's start: at offset 0 it is column 5, at offset 3
        // column 8. A NULL column gives null, not 0.
        return cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5);
    }    

    /** @inheritdoc */
    @Override
    public StatusMessage readEntity(Cursor cursor, int offset) {
        // The argument order must follow the constructor's parameters, which here match the column
        // order.
        StatusMessage entity = new StatusMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // statusId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // timestamp
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // out
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StatusMessage entity, int offset) {
        // This form overwrites every field of an existing object, the id included, from the same
        // positions.
        entity.setStatusId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOut(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StatusMessage entity, long rowId) {
        // rowId is the key that SQLite gave the inserted row. Writing it into the entity lets
        // getKey return it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StatusMessage entity) {
        if(entity != null) {
            // This is null for an entity whose id was never set.
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // StatusMessage is changed in place here, as updateKeyAfterInsert and the in-place
        // readEntity do.
        return true;
    }
    
}
