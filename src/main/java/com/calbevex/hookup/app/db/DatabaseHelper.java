package com.calbevex.hookup.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.calbevex.hookup.models.DaoMaster;

/**
 * Open helper that either steps through per-version migration helpers or calls onCreate.
 */
public class DatabaseHelper extends DaoMaster.OpenHelper {
    private static final int DATABASE_VERSION = 3;
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * From oldVersion 6 up, runs DBMigrationHelper<N> for N = old through new-1; going from 6 to 8
     * runs helpers 6 and 7. On the first lookup failure it logs and throws, so later steps do not
     * run and the upgrade is rolled back with the old version kept. Below 6 it calls onCreate instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= 6) {
            // Run one migration helper per schema step, looked up by class name
            int version = oldVersion;
            while (version < newVersion) {
                try {
                    AbstractMigratorHelper dbUpgradeHelper = (AbstractMigratorHelper)Class.forName(DatabaseHelper.class.getName() + "$DBMigrationHelper" + version).newInstance();
                    if (dbUpgradeHelper != null) {
                        dbUpgradeHelper.onUpgrade(db);
                    }
                    version++;
                } catch (ClassNotFoundException | ClassCastException | IllegalAccessException	| InstantiationException e) {
                    Log.e(getClass().getSimpleName(), "Could not migrate from schema from schema: "+version+" to "+(version+1));
                    throw new SQLiteException("Could not migrate schema " + version + " to " + (version + 1), e);
                }
            }
            return;
        }

        onCreate(db);
    }

    private static void from6to7(SQLiteDatabase db) {
    }

    /**
     * Each helper applies exactly one schema step.
     */
    public static abstract class AbstractMigratorHelper {
        public abstract void onUpgrade(final SQLiteDatabase pDB);
    }

    public static class DBMigrationHelper6 extends AbstractMigratorHelper {

        public void onUpgrade(final SQLiteDatabase db) {
            db.execSQL("ALTER TABLE user ADD COLUMN USERNAME TEXT");
        }
    }
}
