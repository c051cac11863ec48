/*
 * Stand-in for the Umeng analytics SDK (com.umeng.commonsdk.UMConfigure), which no registry here
 * serves. Analytics is not rebuilt: the one call the app makes does nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void preInit(Context context, String appkey, String channel) {
    }
}
