/*
 * On any broadcast it receives, marks the application as initialized and loads its clock setup. It
 * then starts PoemService in the foreground, binds to it through the application's connection,
 * records the binding in the static servBind flag, runs AppSec.initSec and schedules alarms.
 */
package com.alpha.fengyasong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GsgxBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PoemApplication curApp = (PoemApplication) context.getApplicationContext();

        curApp.appInited = true;
        curApp.doInitClock(false);

        Intent pintent = new Intent(context, PoemService.class);
        pintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startForegroundService(pintent);
        PoemApplication.servBind = true;
        context.getApplicationContext().bindService(pintent, curApp.serviceConnection, Context.BIND_AUTO_CREATE);
        AppSec.initSec();

        curApp.doInitAlarm();
    }
}
