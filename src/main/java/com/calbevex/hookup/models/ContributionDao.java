/*
 * Maps Contribution objects to rows of the CONTRIBUTION table through greenDAO's AbstractDao,
 * which calls the overrides here to turn an entity into statement parameters and a cursor row back
 * into an entity. createTable and dropTable manage the schema, bindValues fills insert and update
 * statements, readKey and the two readEntity methods read rows, and updateKeyAfterInsert copies
 * the new row id onto the entity. Every one of these relies on the single column order fixed by
 * the Properties ordinals, so adding or moving a column means changing each method in step. A
 * lazily built query, cached in a field shared by all threads, lists one question model's
 * contributions by timestamp.
 */
package com.calbevex.hookup.models;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table "CONTRIBUTION".
 */
public class ContributionDao extends AbstractDao<Contribution, Long> {

    /**
     * createTable and dropTable write this same name as a literal, so renaming the table means
     * changing all three places.
     */
    public static final String TABLENAME = "CONTRIBUTION";

    /**
     * Properties of entity Contribution.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is this column's position relative to the cursor offset, and one less than
         * its bind index in bindValues. The true flag marks the primary key, stored in the "_id"
         * column. Every Property below follows the same ordinal rule.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContributionId = new Property(1, String.class, "contributionId", false, "CONTRIBUTION_ID");
        public final static Property ContributionRef = new Property(2, String.class, "contributionRef", false, "CONTRIBUTION_REF");
        public final static Property QuestionId = new Property(3, String.class, "questionId", false, "QUESTION_ID");
        /**
         * _queryQuestion_Contributions filters on this column to gather the contributions of one
         * question model.
         */
        public final static Property QuestionModelId = new Property(4, Long.class, "questionModelId", false, "QUESTION_MODEL_ID");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property ContentType = new Property(6, String.class, "contentType", false, "CONTENT_TYPE");
        public final static Property FileId = new Property(7, String.class, "fileId", false, "FILE_ID");
        public final static Property HashedPhone = new Property(8, Long.class, "hashedPhone", false, "HASHED_PHONE");
        public final static Property Username = new Property(9, String.class, "username", false, "USERNAME");
        public final static Property UserImageFileId = new Property(10, String.class, "userImageFileId", false, "USER_IMAGE_FILE_ID");
        /**
         * Mine, Sent and Out are nullable Integers in INTEGER columns; bindValues widens them with
         * bindLong and the readers narrow them back with getInt.
         */
        public final static Property Mine = new Property(11, Integer.class, "mine", false, "MINE");
        public final static Property Sent = new Property(12, Integer.class, "sent", false, "SENT");
        public final static Property Out = new Property(13, Integer.class, "out", false, "OUT");
        public final static Property Timestamp = new Property(14, Long.class, "timestamp", false, "TIMESTAMP");
    };

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity then passes that null to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call to _queryQuestion_Contributions and reused by every later call.
     */
    private Query<Contribution> question_ContributionsQuery;

    public ContributionDao(DaoConfig config) {
        super(config);
    }
    
    public ContributionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, SQLite reports an error if the table already exists; with true
        // the statement does nothing in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the Properties ordinals, because readEntity reads by
        // position. "_id" is INTEGER PRIMARY KEY, so it is the SQLite row id itself.
        db.execSQL("CREATE TABLE " + constraint + "'CONTRIBUTION' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CONTRIBUTION_ID' TEXT," + // 1: contributionId
                "'CONTRIBUTION_REF' TEXT," + // 2: contributionRef
                "'QUESTION_ID' TEXT," + // 3: questionId
                "'QUESTION_MODEL_ID' INTEGER," + // 4: questionModelId
                "'CONTENT' TEXT," + // 5: content
                "'CONTENT_TYPE' TEXT," + // 6: contentType
                "'FILE_ID' TEXT," + // 7: fileId
                "'HASHED_PHONE' INTEGER," + // 8: hashedPhone
                "'USERNAME' TEXT," + // 9: username
                "'USER_IMAGE_FILE_ID' TEXT," + // 10: userImageFileId
                "'MINE' INTEGER," + // 11: mine
                "'SENT' INTEGER," + // 12: sent
                "'OUT' INTEGER," + // 13: out
                "'TIMESTAMP' INTEGER );"); // 14: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when the table is missing; with true that case is a
        // no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTRIBUTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Contribution entity) {
        // Each field below is bound only when it is non-null. Without this clear, a null field
        // would keep the value bound by an earlier use of the statement instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite assigns a fresh row id, which
        // updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contributionId = entity.getContributionId();
        if (contributionId != null) {
            // Bind indexes start at 1, one above the ordinal. contributionId has ordinal 1, so it
            // binds at 2, and timestamp (ordinal 14) binds at 15.
            stmt.bindString(2, contributionId);
        }
 
        String contributionRef = entity.getContributionRef();
        if (contributionRef != null) {
            stmt.bindString(3, contributionRef);
        }
 
        String questionId = entity.getQuestionId();
        if (questionId != null) {
            stmt.bindString(4, questionId);
        }
 
        Long questionModelId = entity.getQuestionModelId();
        if (questionModelId != null) {
            stmt.bindLong(5, questionModelId);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
 
        String contentType = entity.getContentType();
        if (contentType != null) {
            stmt.bindString(7, contentType);
        }
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(8, fileId);
        }
 
        Long hashedPhone = entity.getHashedPhone();
        if (hashedPhone != null) {
            stmt.bindLong(9, hashedPhone);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(10, username);
        }
 
        String userImageFileId = entity.getUserImageFileId();
        if (userImageFileId != null) {
            stmt.bindString(11, userImageFileId);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            stmt.bindLong(12, mine);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(13, sent);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(14, out);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(15, timestamp);
        }
    }

    @Override
    protected void attachEntity(Contribution entity) {
        // Lets the base class attach the entity first, then gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this table's columns start in the cursor. With offset 0 the key is
        // column 0; with offset 15 it would be column 15.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Contribution readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL becomes a null field rather than a
        // number. With offset 0, contributionId comes from column 1 and timestamp from column 14.
        Contribution entity = new Contribution( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contributionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // contributionRef
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // questionId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // questionModelId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // contentType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // fileId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // hashedPhone
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // username
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // userImageFileId
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // mine
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // sent
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // out
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contribution entity, int offset) {
        // Overwrites each field of an existing object in place, in the same order and with the
        // same null handling as the constructor form, so one instance can be refreshed from a row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContributionId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContributionRef(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setQuestionId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setQuestionModelId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContentType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFileId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setHashedPhone(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setUsername(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUserImageFileId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMine(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setSent(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setOut(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setTimestamp(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Contribution entity, long rowId) {
        // Receives the row id produced by the insert. Storing it on the entity lets getKey find
        // the row again for later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Contribution entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that Contribution rows may be changed and written
        // back.
        return true;
    }
    
    /** Internal query to resolve the "contributions" to-many relationship of Question. */
    public List<Contribution> _queryQuestion_Contributions(Long questionModelId) {
        // Locking on this DAO means that when two threads make the first call at the same time,
        // the shared query is built only once.
        synchronized (this) {
            if (question_ContributionsQuery == null) {
                QueryBuilder<Contribution> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real id is supplied on each call through
                // setParameter.
                queryBuilder.where(Properties.QuestionModelId.eq(null));
                // Sorts oldest first. In ascending order SQLite puts rows with a NULL timestamp
                // before all the others.
                queryBuilder.orderRaw("TIMESTAMP ASC");
                question_ContributionsQuery = queryBuilder.build();
            }
        }
        // Takes a copy of the query tied to the calling thread, so the parameter set next cannot
        // change a call running on another thread with a different id.
        Query<Contribution> query = question_ContributionsQuery.forCurrentThread();
        query.setParameter(0, questionModelId);
        // Loads every matching row as an entity. An id with no contributions gives an empty list.
        return query.list();
    }

}
