package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FysDBHelperTest {
    @Test
    public void favorsTableStoresCateAndUidPairs() {
        SQLiteDatabase db = new FysDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("cate", "shijing");
        row.put("uid", 1);
        db.insert(FysDBHelper.TABLE_NAME, null, row);
        Cursor c = db.rawQuery("select cate, uid from Favors", null);
        c.moveToFirst();
        assertEquals("shijing", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }
}
