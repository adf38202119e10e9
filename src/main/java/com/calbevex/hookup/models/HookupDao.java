/*
 * Maps Hookup objects to rows of the HOOKUP table for greenDAO's AbstractDao, with thirteen
 * columns whose order is set by the Properties ordinals. createTable and dropTable manage the
 * schema. bindValues turns an entity into statement parameters, readKey and the two readEntity
 * forms rebuild entities from cursor rows, and updateKeyAfterInsert writes the row id SQLite
 * assigned back onto the entity. Entities are handed the DAO session when attached. All of these
 * methods depend on the same column positions, so a schema change must touch each of them.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "HOOKUP".
 */
public class HookupDao extends AbstractDao<Hookup, Long> {

    /**
     * createTable and dropTable spell the table name literally, so renaming it means changing
     * those two methods as well.
     */
    public static final String TABLENAME = "HOOKUP";

    /**
     * Properties of entity Hookup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 plus the cursor offset locates the key column, and ordinal plus one is its
         * bind index. The true flag marks "_id" as the primary key. The same mapping holds for
         * each Property below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        /**
         * The three hashed-phone fields are nullable Longs in INTEGER columns and go through
         * bindLong and getLong.
         */
        public final static Property CommonContactHashedPhone = new Property(2, Long.class, "commonContactHashedPhone", false, "COMMON_CONTACT_HASHED_PHONE");
        public final static Property FromHashedPhone = new Property(3, Long.class, "fromHashedPhone", false, "FROM_HASHED_PHONE");
        /**
         * Mine and Out are Integers stored as INTEGER; they are bound as longs and read back with
         * getInt.
         */
        public final static Property Mine = new Property(4, Integer.class, "mine", false, "MINE");
        public final static Property PersonalMessage = new Property(5, String.class, "personalMessage", false, "PERSONAL_MESSAGE");
        public final static Property HookupRef = new Property(6, String.class, "hookupRef", false, "HOOKUP_REF");
        public final static Property ClientId = new Property(7, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property Out = new Property(8, Integer.class, "out", false, "OUT");
        public final static Property Timestamp = new Property(9, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property ToHashedPhone = new Property(10, Long.class, "toHashedPhone", false, "TO_HASHED_PHONE");
        public final static Property Status = new Property(11, String.class, "status", false, "STATUS");
        public final static Property MessageLongId = new Property(12, Long.class, "messageLongId", false, "MESSAGE_LONG_ID");
    };

    /**
     * Assigned only by the two-argument constructor and otherwise null. attachEntity passes
     * whatever it holds to each entity.
     */
    private DaoSession daoSession;

    public HookupDao(DaoConfig config) {
        super(config);
    }
    
    public HookupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, true produces CREATE TABLE IF NOT EXISTS 'HOOKUP' (...), which leaves an
        // existing table untouched. With false, an existing table makes the statement fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // readEntity and bindValues assume exactly this column order. Because "_id" is INTEGER
        // PRIMARY KEY, it aliases the SQLite row id.
        db.execSQL("CREATE TABLE " + constraint + "'HOOKUP' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'MESSAGE_ID' TEXT," + // 1: messageId
                "'COMMON_CONTACT_HASHED_PHONE' INTEGER," + // 2: commonContactHashedPhone
                "'FROM_HASHED_PHONE' INTEGER," + // 3: fromHashedPhone
                "'MINE' INTEGER," + // 4: mine
                "'PERSONAL_MESSAGE' TEXT," + // 5: personalMessage
                "'HOOKUP_REF' TEXT," + // 6: hookupRef
                "'CLIENT_ID' INTEGER," + // 7: clientId
                "'OUT' INTEGER," + // 8: out
                "'TIMESTAMP' INTEGER," + // 9: timestamp
                "'TO_HASHED_PHONE' INTEGER," + // 10: toHashedPhone
                "'STATUS' TEXT," + // 11: status
                "'MESSAGE_LONG_ID' INTEGER );"); // 12: messageLongId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when HOOKUP does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'HOOKUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Hookup entity) {
        // Fields are bound only when non-null. Clearing first ensures a skipped field becomes NULL
        // rather than keeping a value bound on an earlier run of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite picks the row id on insert and
        // updateKeyAfterInsert stores it.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            // Bind index equals ordinal plus one: messageId has ordinal 1 and binds at 2.
            stmt.bindString(2, messageId);
        }
 
        Long commonContactHashedPhone = entity.getCommonContactHashedPhone();
        if (commonContactHashedPhone != null) {
            stmt.bindLong(3, commonContactHashedPhone);
        }
 
        Long fromHashedPhone = entity.getFromHashedPhone();
        if (fromHashedPhone != null) {
            stmt.bindLong(4, fromHashedPhone);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            stmt.bindLong(5, mine);
        }
 
        String personalMessage = entity.getPersonalMessage();
        if (personalMessage != null) {
            stmt.bindString(6, personalMessage);
        }
 
        String hookupRef = entity.getHookupRef();
        if (hookupRef != null) {
            stmt.bindString(7, hookupRef);
        }
 
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(8, clientId);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(9, out);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(10, timestamp);
        }
 
        Long toHashedPhone = entity.getToHashedPhone();
        if (toHashedPhone != null) {
            stmt.bindLong(11, toHashedPhone);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(12, status);
        }
 
        Long messageLongId = entity.getMessageLongId();
        if (messageLongId != null) {
            // messageLongId (ordinal 12) is the last column and binds at 13.
            stmt.bindLong(13, messageLongId);
        }
    }

    @Override
    protected void attachEntity(Hookup entity) {
        // The base class attaches the entity first; then the entity is given this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. offset is where HOOKUP's columns begin in the cursor, so with
        // offset 0 the key is column 0, and with offset 13 it would be column 13.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Hookup readEntity(Cursor cursor, int offset) {
        // isNull guards each read so a NULL column becomes a null field. With offset 0, status
        // comes from column 11 and messageLongId from column 12.
        Hookup entity = new Hookup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // commonContactHashedPhone
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // fromHashedPhone
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // mine
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // personalMessage
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // hookupRef
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // clientId
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // out
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // timestamp
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // toHashedPhone
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // status
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // messageLongId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Hookup entity, int offset) {
        // Fills an existing instance from the row in place, using the same positions and null
        // checks as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCommonContactHashedPhone(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFromHashedPhone(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setMine(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setPersonalMessage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHookupRef(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setClientId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setOut(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTimestamp(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setToHashedPhone(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setStatus(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMessageLongId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Hookup entity, long rowId) {
        // rowId is the id SQLite gave the new row. Storing it lets getKey return it for later
        // updates and deletes of the same object.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Hookup entity) {
        // A null entity gives a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True, so the base class treats Hookup rows as changeable.
        return true;
    }
    
}
