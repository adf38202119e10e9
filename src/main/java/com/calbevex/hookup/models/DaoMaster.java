/*
 * Defines schema version 6 and the thirteen tables behind it. It creates or drops those tables in
 * one fixed order and registers each DAO class into the config map that sessions are built from.
 * OpenHelper hands the version to SQLiteOpenHelper, which calls onCreate for a database that does
 * not exist yet. DevOpenHelper answers any version change by dropping every table and recreating
 * it. A DaoMaster is built on an open SQLiteDatabase and then produces DaoSession objects, which
 * use the Session identity scope unless another scope is passed.
 */
package com.calbevex.hookup.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbevex.hookup.app.BeepApplication;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file. Raising
     * it makes existing installs go through onUpgrade, which under DevOpenHelper wipes every
     * table.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each table is created independently of the others, so the order only decides which table
        // is created first. The drop list below runs in the same order.
        UserContactDao.createTable(db, ifNotExists);
        PhotoDao.createTable(db, ifNotExists);
        StatusMessageDao.createTable(db, ifNotExists);
        ChatMessageDao.createTable(db, ifNotExists);
        ChatSessionDao.createTable(db, ifNotExists);
        QuestionDao.createTable(db, ifNotExists);
        ContributionDao.createTable(db, ifNotExists);
        ContactFriendDao.createTable(db, ifNotExists);
        ContactAndFriendDao.createTable(db, ifNotExists);
        PhotoLikeDao.createTable(db, ifNotExists);
        IntroRequestDao.createTable(db, ifNotExists);
        HookupDao.createTable(db, ifNotExists);
        RecommendationDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        UserContactDao.dropTable(db, ifExists);
        PhotoDao.dropTable(db, ifExists);
        StatusMessageDao.dropTable(db, ifExists);
        ChatMessageDao.dropTable(db, ifExists);
        ChatSessionDao.dropTable(db, ifExists);
        QuestionDao.dropTable(db, ifExists);
        ContributionDao.dropTable(db, ifExists);
        ContactFriendDao.dropTable(db, ifExists);
        ContactAndFriendDao.dropTable(db, ifExists);
        PhotoLikeDao.dropTable(db, ifExists);
        IntroRequestDao.dropTable(db, ifExists);
        HookupDao.dropTable(db, ifExists);
        RecommendationDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it implements onCreate but not onUpgrade, so every concrete helper has
     * to decide how a version change is handled.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            BeepApplication.Log("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false is enough here because SQLiteOpenHelper calls onCreate only for a
            // database with no stored version. A plain CREATE TABLE would fail on a table that
            // already exists.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BeepApplication.Log("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Reuses the create path, so after an upgrade the tables match this schema version but
            // hold no rows.
            onCreate(db);
        }
    }

    /**
     * Registration fills daoConfigMap, which both newSession overloads hand to DaoSession. A DAO
     * class missing from this list would have no entry for DaoSession to look up.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserContactDao.class);
        registerDaoClass(PhotoDao.class);
        registerDaoClass(StatusMessageDao.class);
        registerDaoClass(ChatMessageDao.class);
        registerDaoClass(ChatSessionDao.class);
        registerDaoClass(QuestionDao.class);
        registerDaoClass(ContributionDao.class);
        registerDaoClass(ContactFriendDao.class);
        registerDaoClass(ContactAndFriendDao.class);
        registerDaoClass(PhotoLikeDao.class);
        registerDaoClass(IntroRequestDao.class);
        registerDaoClass(HookupDao.class);
        registerDaoClass(RecommendationDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope gives the new session its own entity cache, so loading the same key twice
        // inside one session yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
