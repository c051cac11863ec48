/*
 * Handles alarm broadcasts that carry an hour, an optional minute, a notification key and an
 * optional repeat marker. It wakes the screen for up to 30 seconds and posts the notification
 * through the application's ClockAlarm. When the application is not yet initialized, it first
 * loads the clock setup and, when no binding is recorded, starts and binds PoemService. A
 * notification sent right after such a start waits 5 seconds and is skipped if the service
 * reference is still null. For keys below 100, an hour whose clock_zdian entry is "0" gets no
 * notification.
 */
package com.alpha.fengyasong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

public class GsgxReceiver extends BroadcastReceiver {
    private static class WakeLockUtil {

        /**
         * Returns null when there is no PowerManager. The lock is acquired with a timeout, so the
         * system releases it on its own after that time.
         */
        public static PowerManager.WakeLock acquireWakeLock(Context ctx, long timeout) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return null;
            } else {
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, ctx.getClass().getName());
                wakeLock.acquire(timeout);
                return wakeLock;
            }
        }

        public static void release(PowerManager.WakeLock wakeLock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int hour = intent.getIntExtra("hour",  -1);
        // hour indexes clock_zdian below, so it must be 0–23. A missing extra reads as -1 and ends
        // here.
        if (hour < 0 || hour > 23)
            return;
        int min = intent.getIntExtra("minute",  -1);
        WakeLockUtil.acquireWakeLock(context.getApplicationContext(), 30 * 1000);

        PoemApplication curApp;
        String repeat = intent.getStringExtra("repeat");
        // Any "repeat" string, whatever its value, marks the alarm as repeating.
        boolean isRepeat = (repeat != null);
        int key = intent.getIntExtra("key",  -1);// 要发通知的key
        if (key < 0)
            return;
        curApp = (PoemApplication) context.getApplicationContext();
        curApp.mAlarmKey = key;

        if (curApp.appInited) {
            // Hour 0 with no minute extra resets the clock alarms through setClockAlarm before the
            // notification step.
            if (hour == 0 && min < 0)
                curApp.setClockAlarm();
            if (key < 100) {
                if (curApp.clock_zdian[hour].equals("0"))
                    return;
            }
            if (curApp.mClockAlarm != null)
                curApp.mClockAlarm.createNotify(hour, min, key, isRepeat);
            return;
        }
        curApp.appInited = true;
        curApp.doInitClock(false);
        // On a cold process the clock files are read before the day's alarms are set again.
        if (hour == 0 && min < 0)
            curApp.setClockAlarm();
        boolean startService = false;
        // 启动后台服务
        if (!PoemApplication.servBind) {
            Intent pintent = new Intent(context, PoemService.class);
            pintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startForegroundService(pintent);
            PoemApplication.servBind = true;
            context.getApplicationContext().bindService(pintent, curApp.serviceConnection, Context.BIND_AUTO_CREATE);
            AppSec.initSec();
            startService = true;
        }
        if (curApp.mClockAlarm == null)
            curApp.mClockAlarm = new ClockAlarm(context.getApplicationContext());
        if (key < 100) {
            if (curApp.clock_zdian[hour].equals("0"))
                return;
        }
        if (startService) {
            final int alarmHour = hour;
            final int alarmMinute = min;
            final int alarmKey = key;
            final boolean isRepeat2 = isRepeat;
            // 服务刚启动，延迟5s再发通知
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if (PoemApplication.poemService != null)
                        curApp.mClockAlarm.createNotify(alarmHour, alarmMinute, alarmKey, isRepeat2);
                }
            }, 5000);
        }
        else if (PoemApplication.poemService != null)
            curApp.mClockAlarm.createNotify(hour, min, key, isRepeat);
    }
}
