/*
 * Keeps string name-value pairs in a single SQLite table named registry, with name as the primary
 * key. getValue and putValue each open the database, run one statement and close it again, so
 * callers handle no database lifecycle.
 */
package com.renlalin.vpnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RegistryDbHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "registry.db";

    /**
     * onUpgrade runs index i for each step from version i, so upgrading from 1 to 2 runs
     * upgradeStatements[1]. The array needs an entry at each index from the old version up to the
     * new version minus one.
     */
    private static final String[] upgradeStatements = {

    };

    public RegistryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + "registry" + " ("
                + "name TEXT PRIMARY KEY, "
                + "value TEXT)";
        db.execSQL(CREATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for(int i = oldVersion; i < newVersion; i++)
        {
            db.execSQL(upgradeStatements[i]);
        }
    }

    public String getValue(String name)
    {
        SQLiteDatabase db = getReadableDatabase();
        String value = null;
        Cursor cursor = db.rawQuery("SELECT value FROM registry WHERE name = ?", new String[] {name});

        // A name with no row yields null.
        if(cursor.moveToFirst())
        {
            value = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return value;
    }

    public void putValue(String name, String value)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("value", value);

        // replace inserts a row or overwrites the row with the same primary key, so each name
        // holds one value.
        db.replace("registry", null, values);
        db.close();
    }
}
