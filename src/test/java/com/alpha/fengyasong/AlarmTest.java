/*
 * Robolectric tests that drive the alarm features through the real screens: the hourly switches,
 * recommended and random poems, the clock editor, own clocks with clash checks and deletion, the
 * ring and its repeats, re-arming after boot or on a cold process, and the permission guide. Most
 * checks read back both the application's clock arrays and the files in its files directory.
 * Alarms are found in ShadowAlarmManager by request code and trigger time. Results depend on the
 * wall clock, so the expected values are computed from the current hour, minute and weekday.
 */
package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Hourly and own poem alarms are set, ring with the time and a poem, and stop. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private PoemApplication app;
    private MainActivity main;
    private final int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    /**
     * At 23:xx this wraps to 0, whose alarm is set for the coming midnight; several asserts
     * special-case that.
     */
    private final int laterHour = (nowHour + 1) % 24;          // an hour whose alarm is still to come

    private void launch() throws Exception {
        main = AppHost.launch();
        app = (PoemApplication) main.getApplication();
    }

    /** Whether an alarm with this request code is set for the given time (ms since midnight, or since now). */
    private boolean hasAlarm(int code, long at, boolean fromNow) {
        Calendar day = Calendar.getInstance();
        long base = fromNow ? System.currentTimeMillis() : day.getTimeInMillis()
                - ((day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE)) * 60 + day.get(Calendar.SECOND)) * 1000L;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms())
            if (Shadows.shadowOf(a.operation).getRequestCode() == code && Math.abs(a.getTriggerAtMs() - base - at) < 90000)
                return true;
        return false;
    }

    /** The hourly alarm of hour h: today, or for hour 0 the coming midnight. */
    private boolean hasHourAlarm(int h) {
        // An hour alarm's request code is hour × 60; hour 0 is looked for 24 hours after today's
        // midnight.
        return hasAlarm(h * 60, (h == 0 ? 24 : h) * 3600000L, false);
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static void clickSpan(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Clicks only the first clickable span, then idles the main looper so the dialog or
        // activity it opens can be seen.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View alarmPage() {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(5);
        ShadowLooper.idleMainLooper();
        // Returns the root view so the page's other views can be found.
        return main.findViewById(R.id.zdian_clock_view).getRootView();
    }

    private CheckBox hourBox(int hour) {
        RecyclerView rv = main.findViewById(R.id.zdian_clock_view);
        // For example, hour 6 → position 0, hour 5 → 23, hour 0 → 18.
        int pos = (hour + 18) % 24;                              // the list starts at 6:00
        rv.scrollToPosition(pos);
        // A row that has not been laid out has no view holder, and
        // findViewHolderForAdapterPosition would return null.
        AppHost.laidOut(rv);
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.zdianCheck);
    }

    @Test
    public void anHourEnabledOnTheAlarmPageIsScheduledAndItsRecommendedPoemsLoad() throws Exception {
        launch();
        View page = alarmPage();
        hourBox(laterHour).setChecked(true);
        assertTrue(hasHourAlarm(laterHour));
        // The first line of clock_def.conf holds 24 on/off flags separated by ";" and indexed by
        // hour. The second line, checked later, holds each hour's poem.
        assertEquals("1", file("clock_def.conf").split("\n")[0].split(";")[laterHour]);
        hourBox(laterHour).setChecked(false);
        assertEquals("0", file("clock_def.conf").split("\n")[0].split(";")[laterHour]);
        assertEquals(laterHour == 0, hasHourAlarm(laterHour));    // midnight stays armed for the next day

        clickSpan(page.findViewById(R.id.alarm_poem_recs));
        Dialog recs = ShadowDialog.getLatestDialog();
        // The recommendation dialog lists eight poems. Loading them, once confirmed, fills the
        // even hours 6 to 20.
        assertEquals(8, ((RecyclerView) recs.findViewById(R.id.poem_rec_view)).getAdapter().getItemCount());
        recs.findViewById(R.id.rec_load).performClick();
        confirm();
        assertEquals("qzw,1", app.clock_zdian_poem[6]);
        assertEquals("tsci,323", app.clock_zdian_poem[14]);
        // The last seven ";" values of a config are weekday flags, Monday first; the same string
        // is saved as the hour's line in zdian_def.conf.
        assertEquals("2,et,3,1,1;1;1;1;1;1;1", app.clock_zdian_conf[6]);
        assertEquals("2,et,3,1,1;1;1;1;1;1;1", file("zdian_def.conf").split("\n")[6]);
        for (int h : new int[]{6, 8, 10, 12, 14, 16, 18, 20})
            assertEquals(h > nowHour, hasHourAlarm(h));

        android.widget.SeekBar volume = page.findViewById(R.id.alarm_volume);
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // setProgress does not raise the touch callbacks, so the fragment's onStopTrackingTouch is
        // called by hand; full progress must set the alarm stream to its maximum.
        volume.setProgress(100);                                               // dragged to the end and let go
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ZdianFragment) ((ZdianFragment) f).onStopTrackingTouch(volume);
        assertEquals(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM), audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM));

        clickSpan(page.findViewById(R.id.alarm_permission_set));
        assertEquals(PermissSet.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickSpan(page.findViewById(R.id.alarm_list_used));
        assertEquals(ClocksActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void randomPoemsForTheEnabledHoursDownloadTheirVoiceAndLyrics() throws Exception {
        launch();
        View page = alarmPage();
        hourBox(laterHour).setChecked(true);
        page.findViewById(R.id.randSetPoem).performClick();
        confirm();
        // The random pick completes asynchronously; "0" is the value of an hour without a poem.
        AppHost.waitFor(() -> !app.clock_zdian_poem[laterHour].equals("0"));
        String[] poem = app.clock_zdian_poem[laterHour].split(",");
        // Files are named cate + uid + "-" + voice code, e.g. "qzw1-et".
        String name = poem[0] + poem[1] + "-et";
        assertTrue(new File(app.getFilesDir(), name + ".m3en").exists());
        assertTrue(new File(app.getFilesDir(), name + ".lrcbin").exists());
        // The ready flags for a cate and voice hold one entry per poem, at index uid − 1.
        assertEquals(1, app.poem_file_ready.get(poem[0] + "-et")[Integer.parseInt(poem[1]) - 1]);
        assertTrue(file("poem_et.ready").contains(poem[0] + ":"));
    }

    private ZdianClockSet addClock(int hour, int minute) {
        alarmPage().findViewById(R.id.addfab).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.poem_user_def_time);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.poem_set_ok).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // No started editor means the time clashed; the second addClock call relies on this.
        if (intent == null) return null;
        assertEquals(ZdianClockSet.class.getName(), intent.getComponent().getClassName());
        // Started activities are not run by Robolectric, so the editor is built from the captured
        // intent.
        return Robolectric.buildActivity(ZdianClockSet.class, intent).setup().get();
    }

    private ZdianClockSet hourEditor(int hour) throws Exception {
        alarmPage();
        CheckBox box = hourBox(hour);
        box.setChecked(true);
        ((View) box.getParent()).findViewById(R.id.zdianSetImg).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ZdianClockSet.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ZdianClockSet.class, intent).setup().get();
    }

    /** Runs the list screen the editor opened for a pick, taps its first row and hands the pick back. */
    private void pickFirst(ZdianClockSet set, Class<? extends android.app.Activity> screen, int listId) throws Exception {
        // The list screen must be started for a result with "isClock", must finish on the first
        // row's tap, and its result intent is handed back to the editor as RESULT_OK.
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = Shadows.shadowOf(set).getNextStartedActivityForResult();
        assertEquals(screen.getName(), sent.intent.getComponent().getClassName());
        assertTrue(sent.intent.hasExtra("isClock"));
        android.app.Activity list = Robolectric.buildActivity(screen, sent.intent).setup().get();
        RecyclerView rv = AppHost.findRecycler(list.findViewById(listId));
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() > 0);
        View row = AppHost.laidOut(rv).getChildAt(0);
        // The 古文 list and the search results use different ids for the row's tappable text.
        row.findViewById(listId == R.id.guwen_list_view ? R.id.guwenName : R.id.poem_title_se).performClick();
        assertTrue(list.isFinishing());
        Shadows.shadowOf(set).receiveResult(sent.intent, android.app.Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
    }

    @Test
    public void theClockEditorPicksAPoemBySearchOrByNavigationAndPreviewsIt() throws Exception {
        launch();
        ZdianClockSet set = hourEditor(laterHour);
        TextView info = set.findViewById(R.id.zdian_gushi_info);
        set.findViewById(R.id.zdian_gushi_se).performClick();
        ((android.widget.EditText) set.findViewById(R.id.zdian_se_gushi_kw)).setText("静夜思");
        set.findViewById(R.id.zdian_gushi_set).performClick();
        pickFirst(set, GushiSearchAct.class, R.id.gushi_seach_res_view);
        AppHost.waitFor(() -> info.getText().toString().contains("静夜思"));

        set.findViewById(R.id.zdian_gushi_cate).performClick();
        set.findViewById(R.id.zdian_gushi_set).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView nav = ShadowDialog.getLatestDialog().findViewById(R.id.cate_nav_view);
        // Child 6 of the category grid is 千字文, cate "qzw", as the asserts below rely on.
        AppHost.laidOut(nav).getChildAt(6).findViewById(R.id.cateName).performClick();   // 千字文
        pickFirst(set, GuwenListActivity.class, R.id.guwen_list_view);
        AppHost.waitFor(() -> info.getText().toString().contains(PoemConst.guwenCateInfo.get("qzw").chapters[0]));
        // Picking a chapter also fetches its voice file.
        assertTrue(new File(app.getFilesDir(), "qzw1-et.m3en").exists());

        set.findViewById(R.id.zdian_gushi_play).performClick();                   // 试听, at the alarm's volume
        Intent preview = Shadows.shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(PoemPlay.class.getName(), preview.getComponent().getClassName());
        assertEquals("qzw", preview.getStringExtra("cate"));
        assertTrue(preview.hasExtra("isClock"));

        set.findViewById(R.id.zdian_set_ok).performClick();
        AppHost.waitFor(set::isFinishing);
        // Saving updates the hour's poem both in memory and on the second line of clock_def.conf.
        assertEquals("qzw,1", app.clock_zdian_poem[laterHour]);
        assertEquals("qzw,1", file("clock_def.conf").split("\n")[1].split(";")[laterHour]);
    }

    @Test
    public void anOwnClockIsAddedWithARandomPoemSavedScheduledListedAndDeleted() throws Exception {
        launch();
        // Capped at 23, so at 23:xx the clock is 23:30, which may already have passed; stillToCome
        // covers that.
        int hour = Math.min(nowHour + 1, 23);
        boolean stillToCome = hour * 60 + 30 > nowHour * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        ZdianClockSet set = addClock(hour, 30);
        ((CheckBox) set.findViewById(R.id.zd_zhou7)).setChecked(false);
        set.findViewById(R.id.zdian_yuying_qv).performClick();
        set.findViewById(R.id.zdian_gushi_set).performClick();                 // a random poem
        TextView info = set.findViewById(R.id.zdian_gushi_info);
        String before = info.getText().toString();
        AppHost.waitFor(() -> !info.getText().toString().equals(before));
        set.findViewById(R.id.zdian_set_ok).performClick();
        AppHost.waitFor(set::isFinishing);

        String line = file("user_clock.conf").trim();
        // The fields used here: 0 hour, 1 minute, 2 poem as "cate;uid", 4 voice code, 7 weekday
        // flags from Monday.
        String[] f = line.split(",");
        assertEquals(hour + "", f[0]);
        assertEquals("30", f[1]);
        assertEquals("qv", f[4]);
        assertEquals("1;1;1;1;1;1;0", f[7]);
        String[] poem = f[2].split(";");
        assertTrue(new File(app.getFilesDir(), poem[0] + poem[1] + "-qv.m3en").exists());
        Calendar cal = Calendar.getInstance();
        boolean sunday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // Armed only if 30 past is still ahead today and today is not Sunday, because the Sunday
        // box was cleared.
        assertEquals(stillToCome && !sunday, hasAlarm(hour * 60 + 30, (hour * 60 + 30) * 60000L, false));

        // 35 past is within ten minutes of 30 past, so no editor opens and the clash dialog shows.
        assertEquals(null, addClock(hour, 35));                                // within 10 minutes: a clash
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ClocksActivity clocks = Robolectric.buildActivity(ClocksActivity.class).setup().get();
        RecyclerView list = clocks.findViewById(R.id.clocks_view);
        AppHost.laidOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        row.findViewById(R.id.clockPoem).performClick();                       // edit
        Intent edit = Shadows.shadowOf(clocks).getNextStartedActivity();
        assertEquals(ZdianClockSet.class.getName(), edit.getComponent().getClassName());
        assertEquals(30, edit.getIntExtra("minute", -1));
        // Tapping clocks_edit, checking the row, tapping again and confirming deletes the clock,
        // its alarm and its line in the file.
        clocks.findViewById(R.id.clocks_edit).performClick();
        ((CheckBox) row.findViewById(R.id.clockCheck)).setChecked(true);
        clocks.findViewById(R.id.clocks_edit).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(hasAlarm(hour * 60 + 30, (hour * 60 + 30) * 60000L, false));
        assertEquals("", file("user_clock.conf").trim());
    }

    @Test
    public void theRingSpeaksTheTimeThenPlaysThePoemAndItsRepeatsStop() throws Exception {
        launch();
        int h = laterHour;
        // The hour's state is set directly and armed with setSpecAlarm before the receiver gets
        // the ring intent.
        app.clock_zdian[h] = "1";
        app.clock_zdian_poem[h] = "shijing,1";
        app.clock_zdian_conf[h] = "2,et,3,2,1;1;1;1;1;1;1";
        app.setSpecAlarm(h);
        new GsgxReceiver().onReceive(app, new Intent("com.alpha.CLOCK_ALARM").putExtra("hour", h).putExtra("key", h));
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getNotification(1);   // PoemService's one slot
        assertEquals(R.layout.clock_notification, n.contentView.getLayoutId());
        // Repeat request codes are the hour code plus the minutes from now: h × 60 + 2 and h × 60
        // + 4.
        assertTrue(hasAlarm(h * 60 + 2, 120000, true) && hasAlarm(h * 60 + 4, 240000, true));   // two repeats, 2 minutes apart

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));   // the spoken time ends
        AppHost.waitFor(() -> PoemApplication.playIndex == 1 && "shijing".equals(PoemApplication.playCate)
                && PoemApplication.mediaPlayer != null && PoemApplication.mediaPlayer.isPlaying());
        app.sendBroadcast(new Intent("com.alpha.CLOCK_CLOSE").putExtra("restore", ""));  // a tap on the notification
        ShadowLooper.idleMainLooper();
        assertEquals(PoemPlay.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.alpha.CLOCK_CLOSE").putExtra("repeat", ""));   // 关闭重响
        ShadowLooper.idleMainLooper();
        // Closing the repeats cancels both pending repeats and stops playback.
        assertFalse(hasAlarm(h * 60 + 2, 120000, true));
        assertFalse(hasAlarm(h * 60 + 4, 240000, true));
        assertFalse(PoemApplication.mediaPlayer != null && PoemApplication.mediaPlayer.isPlaying());
    }

    private int userHour;

    /** A fresh install's state on a cold process, with clock files as the app writes them. */
    private void coldProcessWithClockFiles() throws Exception {
        // The files are written in the app's own formats before any code reads them, so start-up
        // has to load them.
        AppHost.prepare();
        app = (PoemApplication) org.robolectric.RuntimeEnvironment.getApplication();
        String[] on = new String[24], poems = new String[24], confs = new String[24];
        for (int i = 0; i < 24; i++) { on[i] = "0"; poems[i] = "0"; confs[i] = "0,et,3,1,1;1;1;1;1;1;1"; }
        on[laterHour] = "1";
        confs[laterHour] = "0,qn,2,5,1;1;1;1;1;1;1";
        Files.write(new File(app.getFilesDir(), "clock_def.conf").toPath(), (String.join(";", on) + "\n" + String.join(";", poems)).getBytes());
        Files.write(new File(app.getFilesDir(), "zdian_def.conf").toPath(), String.join("\n", confs).getBytes());
        userHour = Math.min(nowHour + 1, 23);
        // Own-clock fields: hour, 45 minutes, poem "sanbai;3", then the remaining settings ending
        // in seven weekday flags.
        Files.write(new File(app.getFilesDir(), "user_clock.conf").toPath(), (userHour + ",45,sanbai;3,2,et,2,2,1;1;1;1;1;1;1").getBytes());
    }

    @Test
    public void bootReArmsTheClocksTheFilesHold() throws Exception {
        coldProcessWithClockFiles();
        new GsgxBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The boot receiver loaded both files into the application's arrays and list.
        assertEquals("0,qn,2,5,1;1;1;1;1;1;1", app.clock_zdian_conf[laterHour]);
        assertEquals(userHour + ",45,sanbai;3,2,et,2,2,1;1;1;1;1;1;1", app.user_clock_list.get(0));
        assertTrue(hasHourAlarm(laterHour));
        boolean userLater = userHour * 60 + 45 > nowHour * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        assertEquals(userLater, hasAlarm(userHour * 60 + 45, (userHour * 60 + 45) * 60000L, false));

        Intent started = Shadows.shadowOf(app).getNextStartedService();      // the service it starts goes foreground
        assertEquals(PoemService.class.getName(), started.getComponent().getClassName());
        // Started services are not run, so onStartCommand is called by hand on AppHost's service.
        AppHost.service.onStartCommand(started, 0, 1);
        assertTrue(Shadows.shadowOf(AppHost.service).getLastForegroundNotification() != null);
    }

    @Test
    public void theMidnightAlarmOnAColdProcessReadsTheClockFilesFirst() throws Exception {
        coldProcessWithClockFiles();
        new GsgxReceiver().onReceive(app, new Intent("com.alpha.CLOCK_ALARM").putExtra("hour", 0).putExtra("key", 0));
        // The receiver performs the app's start-up itself before handling the midnight ring.
        assertTrue(app.appInited);
        assertTrue(hasHourAlarm(laterHour));
    }

    @Test
    public void clashesAndWeekDaysFollowTheClockRules() throws Exception {
        launch();
        app.clock_zdian[7] = "1";
        app.clock_zdian_conf[7] = "0,et,3,5,1;1;1;1;1;1;1";
        // A clash returns the hour whose alarm lies within ten minutes either side; 7:11 is eleven
        // minutes away.
        assertEquals(7, app.isZhengClash(7, 10));           // within ten minutes after the hour
        assertEquals(7, app.isZhengClash(6, 50));           // or before it
        assertEquals(-1, app.isZhengClash(7, 11));
        app.clock_zdian_conf[7] = "0,et,3,20,1;1;1;1;1;1;1";
        // 7:40 falls on the 20-minute repeat schedule of 7:00, so the clash is reported as 10703
        // rather than 7.
        assertEquals(10703, app.isZhengClash(7, 40));        // the third ring of 7:00, every 20 minutes
        app.user_clock_list.add("9,30,0,0,et,2,5,1;1;1;1;1;1;1");
        // An own-clock clash returns the list index: 9:38 is eight minutes from 9:30, while 9:41
        // is eleven minutes away.
        assertEquals(0, app.isUserDefClash(9, 38));
        assertEquals(-1, app.isUserDefClash(9, 41));

        int h = laterHour;
        String[] week = {"1", "1", "1", "1", "1", "1", "1"};
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so + 5 mod 7 maps Monday (2) to 0 and
        // Sunday (1) to 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;   // 0 is Monday
        week[today] = "0";
        app.clock_zdian[h] = "1";
        app.clock_zdian_conf[h] = "0,et,3,1," + String.join(";", week);
        app.setSpecAlarm(h);
        assertEquals(h == 0, hasHourAlarm(h));           // off today: only midnight is armed, for tomorrow
    }

    @Test
    public void thePermissionGuideOpensTheSettingsPages() throws Exception {
        AppHost.prepare();
        PermissSet guide = Robolectric.buildActivity(PermissSet.class).setup().get();
        // Each button must open its matching system settings action, in this order: overlay, app
        // notifications, app details, battery optimisation.
        guide.findViewById(R.id.setXuanFu).performClick();
        Intent next = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        guide.findViewById(R.id.setNotifyPermiss).performClick();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", Shadows.shadowOf(guide).getNextStartedActivity().getAction());
        guide.findViewById(R.id.setMorePermiss).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(guide).getNextStartedActivity().getAction());
        guide.findViewById(R.id.setBattery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Shadows.shadowOf(guide).getNextStartedActivity().getAction());
    }
}
