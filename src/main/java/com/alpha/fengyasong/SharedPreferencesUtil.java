package com.alpha.fengyasong;

import android.content.Context;

/**
 * The app's saved settings ("bgm", "font", "rec", "shiyi", "feedback"), kept in one preferences
 * file.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "fys_settings";

    public static void setInt(Context context, String key, int value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
}
