/*
 * Opens the fys.db SQLite database, whose only table is Favors with a category text column and an
 * integer uid. A version upgrade drops the table and recreates it empty.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FysDBHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "fys.db";
    public static final String TABLE_NAME = "Favors";

    public FysDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + TABLE_NAME + " (cate varchar(10), uid integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored favorite is lost on upgrade, because the table is recreated rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
