/*
 * Maps Question objects to rows of the QUESTION table for greenDAO's AbstractDao, which drives the
 * overridden methods. bindValues copies the 23 fields into a prepared statement in column order.
 * readEntity and readKey rebuild or refresh objects from a cursor by the same positions, and
 * updateKeyAfterInsert writes the SQLite row id back into the object. This DAO also keeps the
 * DaoSession it was built with and, in attachEntity, passes it to each Question the base class
 * attaches. The _id key is the last of the 23 columns, at position 22, and the Properties
 * ordinals, the CREATE TABLE order, the bind indexes and the cursor offsets must all stay in step.
 */
package com.calbevex.hookup.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "QUESTION".
 */
public class QuestionDao extends AbstractDao<Question, Long> {

    /**
     * createTable and dropTable spell out 'QUESTION' themselves rather than reading this constant,
     * so a rename must touch all three.
     */
    public static final String TABLENAME = "QUESTION";

    /**
     * Properties of entity Question.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds an ordinal, the Java type, the field name, a primary-key flag and
         * the column name; the ordinal fixes both the table column position and the cursor offset,
         * and only Id is marked as primary key.
         */
        public final static Property ClientId = new Property(0, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property ContentType = new Property(1, String.class, "contentType", false, "CONTENT_TYPE");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property FileId = new Property(3, String.class, "fileId", false, "FILE_ID");
        public final static Property HashedPhone = new Property(4, Long.class, "hashedPhone", false, "HASHED_PHONE");
        public final static Property QuestionId = new Property(5, String.class, "questionId", false, "QUESTION_ID");
        public final static Property QuestionRef = new Property(6, String.class, "questionRef", false, "QUESTION_REF");
        public final static Property UserId = new Property(7, String.class, "userId", false, "USER_ID");
        public final static Property Username = new Property(8, String.class, "username", false, "USERNAME");
        public final static Property UserImageFile = new Property(9, String.class, "userImageFile", false, "USER_IMAGE_FILE");
        /**
         * Deleted, Sent, Mine, Favorited, Flagged and Unread are Integer rather than Boolean, so
         * any whole number is stored and read back as it is, and null stays NULL.
         */
        public final static Property Deleted = new Property(10, Integer.class, "deleted", false, "DELETED");
        public final static Property Sent = new Property(11, Integer.class, "sent", false, "SENT");
        public final static Property Mine = new Property(12, Integer.class, "mine", false, "MINE");
        public final static Property TotalAnswers = new Property(13, Long.class, "totalAnswers", false, "TOTAL_ANSWERS");
        public final static Property TotalLikes = new Property(14, Long.class, "totalLikes", false, "TOTAL_LIKES");
        public final static Property TotalViews = new Property(15, Long.class, "totalViews", false, "TOTAL_VIEWS");
        public final static Property Favorited = new Property(16, Integer.class, "favorited", false, "FAVORITED");
        public final static Property Flagged = new Property(17, Integer.class, "flagged", false, "FLAGGED");
        /**
         * The underscore in the field name carries into the accessors, so bindValues and
         * readEntity call getFlags_count and setFlags_count.
         */
        public final static Property Flags_count = new Property(18, Integer.class, "flags_count", false, "FLAGS_COUNT");
        public final static Property Timestamp = new Property(19, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Unread = new Property(20, Integer.class, "unread", false, "UNREAD");
        public final static Property Out = new Property(21, Integer.class, "out", false, "OUT");
        /**
         * Id is ordinal 22, the last column, so readKey reads offset + 22 and bindValues binds
         * index 23.
         */
        public final static Property Id = new Property(22, Long.class, "id", true, "_id");
    };

    /**
     * Filled only by the two-argument constructor; after the config-only constructor it stays
     * null, and attachEntity then gives each entity a null session.
     */
    private DaoSession daoSession;

    public QuestionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes both to the base class and into the field that attachEntity later hands to
     * each entity.
     */
    public QuestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS 'QUESTION', which does
        // nothing if the table already exists. Declaring '_id' INTEGER PRIMARY KEY makes it
        // SQLite's rowid alias, which updateKeyAfterInsert relies on.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'QUESTION' (" + //
                "'CLIENT_ID' INTEGER," + // 0: clientId
                "'CONTENT_TYPE' TEXT," + // 1: contentType
                "'CONTENT' TEXT," + // 2: content
                "'FILE_ID' TEXT," + // 3: fileId
                "'HASHED_PHONE' INTEGER," + // 4: hashedPhone
                "'QUESTION_ID' TEXT," + // 5: questionId
                "'QUESTION_REF' TEXT," + // 6: questionRef
                "'USER_ID' TEXT," + // 7: userId
                "'USERNAME' TEXT," + // 8: username
                "'USER_IMAGE_FILE' TEXT," + // 9: userImageFile
                "'DELETED' INTEGER," + // 10: deleted
                "'SENT' INTEGER," + // 11: sent
                "'MINE' INTEGER," + // 12: mine
                "'TOTAL_ANSWERS' INTEGER," + // 13: totalAnswers
                "'TOTAL_LIKES' INTEGER," + // 14: totalLikes
                "'TOTAL_VIEWS' INTEGER," + // 15: totalViews
                "'FAVORITED' INTEGER," + // 16: favorited
                "'FLAGGED' INTEGER," + // 17: flagged
                "'FLAGS_COUNT' INTEGER," + // 18: flags_count
                "'TIMESTAMP' INTEGER," + // 19: timestamp
                "'UNREAD' INTEGER," + // 20: unread
                "'OUT' INTEGER," + // 21: out
                "'_id' INTEGER PRIMARY KEY );"); // 22: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists the DROP fails if the table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'QUESTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Question entity) {
        // The prepared statement is shared between calls; clearing all bindings first means any
        // null field below stays NULL instead of inheriting the previous Question's value.
        stmt.clearBindings();
 
        // Bind indexes are the Property ordinal plus one, because SQLite counts parameters from 1:
        // clientId, ordinal 0, binds at 1, and contentType, ordinal 1, at 2.
        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(1, clientId);
        }
 
        String contentType = entity.getContentType();
        if (contentType != null) {
            stmt.bindString(2, contentType);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(4, fileId);
        }
 
        Long hashedPhone = entity.getHashedPhone();
        if (hashedPhone != null) {
            stmt.bindLong(5, hashedPhone);
        }
 
        String questionId = entity.getQuestionId();
        if (questionId != null) {
            stmt.bindString(6, questionId);
        }
 
        String questionRef = entity.getQuestionRef();
        if (questionRef != null) {
            stmt.bindString(7, questionRef);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(9, username);
        }
 
        String userImageFile = entity.getUserImageFile();
        if (userImageFile != null) {
            stmt.bindString(10, userImageFile);
        }
 
        // Integer values are unboxed and widened to long for bindLong, ending up as INTEGER the
        // same as the Long fields.
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(11, deleted);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(12, sent);
        }
 
        Integer mine = entity.getMine();
        if (mine != null) {
            stmt.bindLong(13, mine);
        }
 
        Long totalAnswers = entity.getTotalAnswers();
        if (totalAnswers != null) {
            stmt.bindLong(14, totalAnswers);
        }
 
        Long totalLikes = entity.getTotalLikes();
        if (totalLikes != null) {
            stmt.bindLong(15, totalLikes);
        }
 
        Long totalViews = entity.getTotalViews();
        if (totalViews != null) {
            stmt.bindLong(16, totalViews);
        }
 
        Integer favorited = entity.getFavorited();
        if (favorited != null) {
            stmt.bindLong(17, favorited);
        }
 
        Integer flagged = entity.getFlagged();
        if (flagged != null) {
            stmt.bindLong(18, flagged);
        }
 
        // flags_count is ordinal 18, so it binds at index 19, matching the FLAGS_COUNT position in
        // createTable.
        Integer flags_count = entity.getFlags_count();
        if (flags_count != null) {
            stmt.bindLong(19, flags_count);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(20, timestamp);
        }
 
        Integer unread = entity.getUnread();
        if (unread != null) {
            stmt.bindLong(21, unread);
        }
 
        Integer out = entity.getOut();
        if (out != null) {
            stmt.bindLong(22, out);
        }
 
        Long id = entity.getId();
        // When id is null, _id is left NULL and SQLite assigns a fresh rowid, which then returns
        // through updateKeyAfterInsert.
        if (id != null) {
            stmt.bindLong(23, id);
        }
    }

    @Override
    protected void attachEntity(Question entity) {
        // The base attach step runs first, then the entity gets this DAO's session, so it ends up
        // holding the same session the DAO belongs to.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, so the key is at
        // offset + 22. getLong returns a primitive, so the isNull check is what returns null for a
        // missing key.
        return cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22);
    }    

    /** @inheritdoc */
    @Override
    public Question readEntity(Cursor cursor, int offset) {
        // Arguments must stay in column order, 0 through 22. Each isNull check keeps SQL NULL as
        // null, since getInt and getLong alone cannot produce null.
        Question entity = new Question( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // clientId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contentType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fileId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // hashedPhone
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // questionId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // questionRef
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // username
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userImageFile
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // deleted
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // sent
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // mine
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // totalAnswers
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // totalLikes
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // totalViews
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // favorited
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // flagged
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // flags_count
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // timestamp
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // unread
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // out
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Question entity, int offset) {
        // Overwrites every field of an existing Question from the cursor in the same order,
        // setting fields to null where the columns are NULL.
        entity.setClientId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContentType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFileId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHashedPhone(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setQuestionId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setQuestionRef(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUsername(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserImageFile(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeleted(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setSent(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setMine(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setTotalAnswers(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setTotalLikes(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setTotalViews(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setFavorited(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setFlagged(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setFlags_count(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setTimestamp(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setUnread(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setOut(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setId(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Question entity, long rowId) {
        // rowId is the rowid SQLite used for the insert; since _id aliases it, storing it in id
        // gives the object the key later updates and deletes use.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Question entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the base class that Question can be changed through setters, which the in-place
        // readEntity relies on.
        return true;
    }
    
}
