/*
 * Opens one process-wide SQLite database through a lazily built singleton and keeps one table per
 * registered model class, with an id primary key and a json text column. Tables are made with
 * CREATE TABLE IF NOT EXISTS both on create and on every open, so running this again is harmless.
 * clearDB empties every registered table but keeps the tables themselves.
 */
package com.lanravo.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The SDK's local database: one table per registered model class (id, json).
 */
public class LanravoDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lanravo.db";
    private static final int DB_VERSION = 1;

    /**
     * LinkedHashSet drops duplicate registrations and keeps registration order for both table
     * creation and clearing.
     */
    private static final Set<Class<?>> sModels = new LinkedHashSet<>();

    @SuppressLint("StaticFieldLeak")
    private static LanravoDBHelper sInstance;

    private LanravoDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Registers model classes to keep in the database.
     */
    public static synchronized void register(Class<?>... modelClasses) {
        Collections.addAll(sModels, modelClasses);
    }

    public static synchronized LanravoDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton never holds on to an Activity.
            sInstance = new LanravoDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Classes registered after the database was first made get their tables here.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes every stored model, as on log out.
     */
    public synchronized void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        for (Class<?> model : sModels) {
            db.delete(tableName(model), null, null);
        }
    }

    /**
     * Synchronized on the class, like register, so the set cannot change while it is being
     * iterated.
     */
    private static synchronized void createTables(SQLiteDatabase db) {
        for (Class<?> model : sModels) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName(model) + " (id TEXT PRIMARY KEY, json TEXT)");
        }
    }

    private static String tableName(Class<?> model) {
        return model.getSimpleName();
    }
}
