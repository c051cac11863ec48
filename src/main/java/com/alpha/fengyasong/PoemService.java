/*
 * Runs the audio playback and clock-alarm notifications as a foreground service. onCreate builds
 * the playback notification with pending intents for its close, previous, next and play/pause
 * buttons, and registers three receivers for those broadcasts. The receivers toggle the shared
 * MediaPlayer, step to the neighbouring poem through AudioUtil, or close the clock notification
 * and cancel its repeat alarms. Bound clients reach the instance through PoemBinder and call
 * setPoemInfo, setClockNotify and stopClockNotify. The playback and clock notifications share one
 * id, so each post replaces whichever one is shown.
 */
package com.alpha.fengyasong;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class PoemService extends Service {
    /**
     * Returned from onBind so bound clients can reach this service instance through getService.
     */
    private final IBinder poemBinder = new PoemBinder();
    /**
     * Playback notification built once in onCreate from mBuilder and re-posted by
     * updateNotification.
     */
    private Notification notification;
    private static NotificationManager manager;
    private Notification.Builder mBuilder;
    /**
     * Static so other classes can read them; set by setPoemInfo and, when isSelf is true, by
     * setClockNotify.
     */
    public static String curTitle;
    public static String curAuthor;
    public static String curWenku;
    /**
     * Zero means the next play tap starts from the beginning; any other value is the position to
     * seek to, in milliseconds as returned by getCurrentPosition.
     */
    private int currentTime = 0;//记录播放位置
    private PoemPlayReceiver poemPlayReceiver;
    private PoemSwitchReceiver poemSwitchReceiver;
    private ClockCloseReceiver mClockCloseReceiver;
    private RemoteViews remoteViews;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Separate request codes keep the PendingIntents apart, because intents that differ only in
     * their extras count as the same PendingIntent.
     */
    private static final int NOTIFICATION_NEXT = 2;
    private static final int NOTIFICATION_PRE = 3;
    private static final int NOTIFICATION_PLAY = 4;
    private static final int NOTIFICATION_TOUCH = 5;
    private static final int NOTIFICATION_DELETE = 6;
    /**
     * Both the playback and clock notifications are posted under this id.
     */
    private static final int NOTIF_CLOCK_ID = 1;
    private static final int NOTIF_CLOSE_CLOCK = 7;
    private static final int NOTIF_CLOSE_REPEAT = 8;
    private static final int NOTIF_TOUCH_CLOCK = 9;
    private static final int NOTIF_TOUCH_START = 11;
    /**
     * Decides in updateNotification whether to call startForeground or only re-post.
     */
    private boolean isRunning ;  // 播放通知已显示
    private boolean isClockRunning ;  //闹钟提醒
    private boolean isFrontRunning = false ;
    private String channelId ;
    /**
     * PendingIntents created once in onCreate and reused whenever a clock notification is built
     * later.
     */
    private PendingIntent delPendingIntent ;
    private PendingIntent touchContentIntent ;
    private PendingIntent closeClockIntent ;
    private PendingIntent closeRepeatIntent ;
    public class PoemBinder extends Binder {
        public PoemService getService(){
            return PoemService.this;
        }
    }

    public PoemService() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        remoteViews = new RemoteViews(getPackageName(),
                R.layout.remote_notification);

        // Tapping the playback notification opens PoemPlay with a "restore" extra.
        Intent resultIntent = new Intent(this,PoemPlay.class);
        resultIntent.putExtra("restore", "");
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        NOTIFICATION_TOUCH,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // The "close" extra lets PoemSwitchReceiver handle this broadcast before it looks at NEXT
        // or PRE. The same intent fires from the close button and when the notification is
        // dismissed.
        Intent deleteintent = new Intent();
        deleteintent.setAction("com.alpha.MUSIC_SWITCH");
        deleteintent.putExtra("NEXT", "");
        deleteintent.putExtra("PRE", "");
        deleteintent.putExtra("close", "");
        PendingIntent deletePendingIntent =
                PendingIntent.getBroadcast(
                        this,
                        NOTIFICATION_DELETE,
                        deleteintent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        delPendingIntent = deletePendingIntent ;
        remoteViews.setOnClickPendingIntent(R.id.remoteViewClose1,
                deletePendingIntent);
        // Next and previous share the switch action and differ only in which extra equals its own
        // name; the receiver checks NEXT first, then PRE.
        Intent i = new Intent();
        i.setAction("com.alpha.MUSIC_SWITCH");
        i.putExtra("NEXT", "NEXT");
        i.putExtra("PRE", "");
        PendingIntent nextpi = PendingIntent.getBroadcast(this,
                NOTIFICATION_NEXT, i, PendingIntent.FLAG_CANCEL_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.remoteViewNextBtn1, nextpi);
        Intent i2 = new Intent();
        i2.setAction("com.alpha.MUSIC_SWITCH");
        i2.putExtra("NEXT", "");
        i2.putExtra("PRE", "PRE");
        PendingIntent prepi = PendingIntent.getBroadcast(this,
                NOTIFICATION_PRE, i2, PendingIntent.FLAG_CANCEL_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.remoteViewPreBtn1, prepi);

        // The play button broadcasts without an "AudioControl" extra, which PoemPlayReceiver
        // treats as a user toggle.
        Intent intent = new Intent("com.alpha.MUSICPLAY_BROADCAST");
        PendingIntent playpi = PendingIntent.getBroadcast(this,
                NOTIFICATION_PLAY, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.remoteViewPlayBtn1, playpi); // 播放/暂停

        // manager must be assigned before createNotificationChannel, which uses it.
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String id = "poemPlay";
        String name= "古诗词播放";
        channelId = createNotificationChannel(id,name);
        mBuilder = new Notification.Builder(this,channelId);
        mBuilder.setSmallIcon(R.mipmap.ic_fysh2_round)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fysh2_round))
                .setCustomContentView(remoteViews) ;
        mBuilder.setContentTitle("风雅诵");
        mBuilder.setContentText("古典诗词");
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(true); //静默更新
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDeleteIntent(deletePendingIntent);
        notification = mBuilder.build();
        isRunning = false;
        isClockRunning = false;
        //注册广播
        poemPlayReceiver = new PoemPlayReceiver();
        IntentFilter playIntentFilter = new IntentFilter(
                "com.alpha.MUSICPLAY_BROADCAST");
        registerReceiver(poemPlayReceiver, playIntentFilter);

        poemSwitchReceiver = new PoemSwitchReceiver();
        IntentFilter switchIntentFilter = new IntentFilter(
                "com.alpha.MUSIC_SWITCH");
        registerReceiver(poemSwitchReceiver, switchIntentFilter);

        mClockCloseReceiver = new ClockCloseReceiver();
        IntentFilter close_ift = new IntentFilter("com.alpha.CLOCK_CLOSE");
        registerReceiver(mClockCloseReceiver, close_ift);
        // 通知动作(闹钟)
        Intent touchIntent = new Intent();
        touchIntent.setAction("com.alpha.CLOCK_CLOSE");
        touchIntent.putExtra("restore", "");
        PendingIntent touchpi = PendingIntent.getBroadcast(this,
                NOTIF_TOUCH_CLOCK, touchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        touchContentIntent = touchpi ;
        Intent closeIntent = new Intent();
        closeIntent.setAction("com.alpha.CLOCK_CLOSE");
        PendingIntent closepi = PendingIntent.getBroadcast(this,
                NOTIF_CLOSE_CLOCK, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        closeClockIntent = closepi ;
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.alpha.CLOCK_CLOSE");
        stopIntent.putExtra("repeat", "");
        closepi = PendingIntent.getBroadcast(this,
                NOTIF_CLOSE_REPEAT, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        closeRepeatIntent = closepi ;
    }

    /**
     * Creates a channel with default importance and no sound, so updates stay silent, and returns
     * the id for the builders.
     */
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setSound(null,null);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    private String createClockChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setSound(null,null);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(chan);
        return channelId;
    }
    /**
     * Every start request puts the service in the foreground with the idle clock-layout
     * notification.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        startClockForeground(true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return poemBinder;
    }

    /**
     * Shows curAuthor, or curWenku when the author is empty; curAuthor must not be null here. The
     * first call after isRunning is cleared promotes the service with startForeground, and later
     * calls only re-post.
     */
    private void updateNotification(){
        remoteViews.setTextViewText(R.id.remoteViewTitle1, curTitle);
        if( !curAuthor.equals("")) {
            remoteViews.setTextViewText(R.id.remoteViewAuthor1, curAuthor);
        }
        else
        {
            remoteViews.setTextViewText(R.id.remoteViewAuthor1, curWenku);
        }
        if( !isRunning ) {
            isRunning = true;
            startForeground(NOTIF_CLOCK_ID, notification);
        }else
            manager.notify(NOTIF_CLOCK_ID, notification);
    }

    @Override
    public void onDestroy(){
        // Tells the application that the binding is gone before the service is torn down.
        PoemApplication.servBind = false ;
        stopForeground(true);
        stopSelf();
        unregisterReceiver(poemPlayReceiver);
        unregisterReceiver(poemSwitchReceiver);
        unregisterReceiver(mClockCloseReceiver) ;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Stores the poem info shown in the notification and sets the play button icon from
     * PoemApplication.autoPlay, where a positive value shows pause. It clears the clock flag
     * because the playback notification replaces the clock one under the shared id. playChanged is
     * raised only after the notification is updated.
     */
    public void setPoemInfo( String tl , String author , String wk )
    {
        curTitle = tl ;
        curAuthor = author ;
        curWenku = wk ;
        if( PoemApplication.autoPlay>0 )
            remoteViews.setImageViewResource(R.id.remoteViewPlayBtn1, R.drawable.ic_pause_poem);
        else
            remoteViews.setImageViewResource(R.id.remoteViewPlayBtn1, R.drawable.ic_play_poem);
        if( isClockRunning ) {
            isClockRunning = false;
        }
        updateNotification();
        PoemApplication.playChanged = true ;
    }

    /**
     * Builds the idle clock-layout notification: fixed title, hidden stop button, blank repeat
     * label, and a tap that opens MainActivity. With isForeground true it enters the foreground
     * state; otherwise it only re-posts under the shared id, replacing whatever is shown.
     */
    private void startClockForeground(boolean isForeground ) {
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        NOTIF_TOUCH_START,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        RemoteViews	remoteView2 = new RemoteViews(this.getPackageName(),
                R.layout.clock_notification);
        remoteView2.setTextViewText(R.id.clockViewTitle1, "古诗词诵读"  );
        remoteView2.setViewVisibility(R.id.clockViewStopBtn1, View.GONE);
        remoteView2.setTextViewText(R.id.clockCloseRepeat1, "");

        Notification.Builder builder = new Notification.Builder(this,channelId);
        builder.setSmallIcon(R.mipmap.ic_fysh2_round)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fysh2_round))
                .setCustomContentView(remoteView2);

        builder.setContentIntent(resultPendingIntent);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setAutoCancel(false);
        Notification notif = builder.build();
        isClockRunning = true ;
        if( !isForeground) manager.notify(NOTIF_CLOCK_ID, notif);
        else {
            startForeground(NOTIF_CLOCK_ID, notif);
            isFrontRunning = true ;
        }
    }
    /**
     * Posts the alarm notification with visible stop and close-repeat buttons wired to
     * closeClockIntent and closeRepeatIntent. Only when isSelf is true does tapping the body send
     * the restore broadcast, and only then is the poem info stored.
     */
    public void setClockNotify( String poemTitle , boolean isSelf , String author , String wk )
    {
        RemoteViews clockViews = new RemoteViews(getPackageName(),
                R.layout.clock_notification);
        clockViews.setViewVisibility(R.id.clockViewStopBtn1, View.VISIBLE);
        clockViews.setTextViewText(R.id.clockCloseRepeat1, "关闭重响"  );
        clockViews.setOnClickPendingIntent(R.id.clockCloseRepeat1, closeRepeatIntent);
        clockViews.setOnClickPendingIntent(R.id.clockViewStopBtn1, closeClockIntent);

        Notification.Builder builder = new Notification.Builder(this,channelId);
        builder.setSmallIcon(R.mipmap.ic_fysh2_round)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_fysh2_round))
                .setCustomContentView(clockViews);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setAutoCancel(false);
        if(isSelf) {
            builder.setContentIntent(touchContentIntent);
            // keep poem information
            curTitle = poemTitle;
            curAuthor = author;
            curWenku = wk;
        }

        Notification notif = builder.build();
        clockViews.setTextViewText(R.id.clockViewTitle1, poemTitle);
        if( !isClockRunning ) {
            isClockRunning = true;
            manager.notify(NOTIF_CLOCK_ID, notif);
        } else {
            manager.notify(NOTIF_CLOCK_ID, notif);
        }
    }
    /**
     * Returns the notification to the idle clock layout without calling startForeground again.
     */
    public void stopClockNotify() {
        isClockRunning = false ;
        startClockForeground(false) ;
    }

    /**
     * Only clears the flag, so the next updateNotification calls startForeground again.
     */
    public void stopPoemNotify()
    {
       if( isRunning ) {
           isRunning = false ;
       }
    }
    /**
     * Without an "AudioControl" extra, the broadcast is a play-button tap and toggles playback.
     * With that extra, another component is reporting the current state, and only the icon is
     * synced, plus the saved position when paused.
     */
    private class PoemPlayReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if( intent.getStringExtra("AudioControl")==null) {
                MediaPlayer mp = PoemApplication.mediaPlayer ;
                if( mp==null ) return ;
                PoemApplication poemApp = (PoemApplication)getApplication() ;
                // Pausing stores the position so a later resume can seek back to it, and the
                // background music player pauses too.
                if (mp.isPlaying()) {
                    mp.pause();
                    poemApp.isMpRun = false ;
                    if( PoemApplication.bgmPlayer!=null && PoemApplication.bgmPlayer.isPlaying())
                        PoemApplication.bgmPlayer.pause();
                    remoteViews.setImageViewResource(R.id.remoteViewPlayBtn1, R.drawable.ic_play_poem);
                    AudioControl.isPause = true ;
                    currentTime = mp.getCurrentPosition() ;
                } else {
                    poemApp.isMpRun = true ;
                    // A zero position starts from the beginning and, in playMode 1, resets playCnt
                    // to 10.
                    if( currentTime==0 ) {
                        mp.start();
                        if( AudioControl.playMode==1 )
                            AudioControl.playCnt = 10 ;
                    }
                    else {
                        // seekTo after start resumes at the position saved by the last pause.
                        mp.start();
                        mp.seekTo(currentTime);
                    }
                    // Background music resumes only when bgmReady is set and the player is not
                    // already playing.
                    if( PoemApplication.bgmPlayer!=null && poemApp.bgmReady && !PoemApplication.bgmPlayer.isPlaying())
                        PoemApplication.bgmPlayer.start();
                    AudioControl.isPause = false ;
                    remoteViews.setImageViewResource(R.id.remoteViewPlayBtn1, R.drawable.ic_pause_poem);
                }
            } else {
                if( AudioControl.isPause ) {
                    remoteViews.setImageViewResource(R.id.remoteViewPlayBtn1, R.drawable.ic_play_poem);
                    currentTime = intent.getIntExtra("currentTime", 0);
                } else {
                    remoteViews.setImageViewResource(R.id.remoteViewPlayBtn1, R.drawable.ic_pause_poem);
                }
            }
            // Both branches end by re-posting, so the icon change becomes visible.
            updateNotification() ;
        }
    }

    private class PoemSwitchReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The close broadcast clears the playback flag and replaces the notification with the
            // idle clock layout under the same id.
            if( intent.getStringExtra("close") != null ) { // close button clicked
                isRunning = false ;
                startClockForeground(false) ;
                return ;
            }
            // The broadcast is ignored while playReady is set and playAct is non-null.
            if( PoemApplication.playReady && PoemApplication.playAct!=null ) return ;
            PoemApplication poemApp = (PoemApplication)getApplication() ;
            MediaPlayer mp = PoemApplication.mediaPlayer ;
            int	index = PoemApplication.playIndex ;
            String sCate = PoemApplication.playCate ;
            GuwenCate gCate = PoemApplication.playGuwen ;
            if( mp==null || poemApp.client==null ) return ;
            AudioUtil apu = new AudioUtil(poemApp, poemApp.client ) ;
            String title = "" ;
            String author = "" ;
            int nx = 0 ;
            // Indices are 1-based and wrap at the end; with a table of 10 titles, index 10 steps
            // to 1.
            if( !intent.getStringExtra("NEXT").isEmpty() && intent.getStringExtra("NEXT").equals("NEXT") ) {
                if( mp.isPlaying())
                    mp.stop();
                nx = index+1 ;
                if( sCate.equals("shijing")) { // shijing
                    if( nx>PoemConst.shijing_title.length ) nx = 1 ;
                    title = PoemConst.shijing_title[nx-1] ;
                } else if( sCate.equals("sanbai")) { // sanbai
                    if( nx>PoemConst.sanbai_title.length ) nx = 1 ;
                    title = PoemConst.sanbai_title[nx-1] ;
                    author = PoemConst.sanbai_author[nx-1] ;
                } else if( sCate.equals("tsci") ) {
                    if( nx>MingCiConst.tsci_title.length ) nx = 1 ;
                    title = MingCiConst.tsci_title[nx-1] ;
                    author = MingCiConst.tsci_author[nx-1] ;
                } else if( gCate!=null ) {
                    if( nx>gCate.chaptNum ) nx = 1 ;
                    title = gCate.chapters[nx-1] ;
                    author = gCate.chaptAuthors[nx-1] ;
                } else return ;
                // In playMode 1, an exhausted playCnt is refilled to 10 before the new poem is
                // loaded.
                if( AudioControl.playMode==1 && AudioControl.playCnt<=0 )
                   AudioControl.playCnt = 10 ;
                // Marks the player as not ready and paused before handing the new poem to
                // AudioUtil.init.
                AudioControl.isMpOK = false;
                AudioControl.isPause = true ;
                apu.init( sCate , nx, gCate, title, author);
            }
            else if( intent.getStringExtra("PRE").equals("PRE") ) {
                if( mp.isPlaying())
                    mp.stop();
                nx = index-1 ;
                if( sCate.equals("shijing")) { // shijing
                    nx = nx>0 ? nx : PoemConst.shijing_title.length ;
                    title = PoemConst.shijing_title[nx-1] ;
                } else if( sCate.equals("sanbai")) { // sanbai
                    nx = nx>0 ? nx : PoemConst.sanbai_title.length ;
                    title = PoemConst.sanbai_title[nx-1] ;
                    author = PoemConst.sanbai_author[nx-1] ;
                } else if( sCate.equals("tsci") ) {
                    nx = nx>0 ? nx : MingCiConst.tsci_title.length ;
                    title = MingCiConst.tsci_title[nx-1] ;
                    author = MingCiConst.tsci_author[nx-1] ;
                } else if( gCate!=null ) {
                    nx = nx>0 ? nx : gCate.chaptNum ;
                    title = gCate.chapters[nx-1] ;
                    author = gCate.chaptAuthors[nx-1] ;
                } else return ;
                if( AudioControl.playMode==1 && AudioControl.playCnt<=0 )
                    AudioControl.playCnt = 10 ;
                AudioControl.isMpOK = false;
                AudioControl.isPause = true ;
                apu.init( sCate , nx , gCate, title, author);
            }
        }
    }

    private class ClockCloseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // "restore" comes from tapping a clock notification posted with isSelf true, and it
            // opens PoemPlay only while clockRun is set.
            if( intent.getStringExtra("restore")!= null ){
                 if( !PoemApplication.clockRun ) return ;
                 Intent ii = new Intent(context, PoemPlay.class) ;
                 ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     // started from the service
                 ii.putExtra("restore", "");
                 ii.putExtra("isClock", "");
                 context.startActivity(ii) ;
                return ;
            }
            PoemApplication gsgxApp = (PoemApplication)context.getApplicationContext() ;
            // "repeat" from the close-repeat button cancels the follow-up alarms of the clock in
            // mAlarmKey. The key is then set to -1 so a later close skips this step.
            if( intent.getStringExtra("repeat")!= null && gsgxApp.mAlarmKey>=0 ) {
                // stop repeat alarmer
                Intent repeatAlarm = new Intent();
                repeatAlarm.setAction("com.alpha.CLOCK_ALARM") ;
                repeatAlarm.setComponent(new ComponentName("com.alpha.fengyasong","com.alpha.fengyasong.GsgxReceiver"));
                AlarmManager alarmMgr = (AlarmManager)context.getApplicationContext().getSystemService(ALARM_SERVICE);
                ArrayList<Integer> rList = getClockConfRepeat(gsgxApp.mAlarmKey );
                if( rList!=null ) {
                    for(int ii=0; ii<rList.size(); ii++ ) {
                        int reqCode = rList.get(ii);
                        PendingIntent rAlarm = PendingIntent.getBroadcast(context.getApplicationContext(),
                                reqCode, repeatAlarm, PendingIntent.FLAG_IMMUTABLE);
                        alarmMgr.cancel(rAlarm);
                    }
                }
                gsgxApp.mAlarmKey = -1 ;
            }
            // Every non-restore path ends here, restoring the idle notification and marking
            // mClockAlarm closed.
            stopClockNotify() ;
            if( gsgxApp.mClockAlarm!=null )
                gsgxApp.mClockAlarm.setClosed() ;
        }
    }
    /**
     * Returns the request codes for a user-defined clock found through user_clock_map. The list
     * entry needs at least eight comma-separated fields, with the repeat count in field 5 (1 to 5)
     * and the interval in field 6 (1 to 10); anything else yields null. It yields repNum-1 codes
     * at settime plus k times the interval, modulo 1440; settime 1430, repNum 3 and interval 10
     * give 0 and 10.
     */
    private ArrayList<Integer> getUserDefRepeat(int settime ) {
        PoemApplication gsgxApp = (PoemApplication)getApplication() ;
        boolean hasTime = gsgxApp.user_clock_map.containsKey(settime) ;
        if( !hasTime) return null ;
        int idx = gsgxApp.user_clock_map.get(settime);

        // Returns null when the map points past the end of user_clock_list.
        if( idx>=gsgxApp.user_clock_list.size() ) return null ;
        String info = gsgxApp.user_clock_list.get(idx);
        String[] parts = info.split(",") ;
        if( parts.length<8 ) return null ;
        int repNum = 0 ;
        int chgInterval = 0 ;
        try {
            repNum = Integer.parseInt(parts[5]) ;
            chgInterval = Integer.parseInt(parts[6]) ;
        } catch (NumberFormatException e ) { //not number 
            return null ;
        }
        ArrayList<Integer> reqCodes = new ArrayList<>() ;
        if( repNum<=0 || repNum>5 || chgInterval<=0 || chgInterval>10 ) return null ;
        
        int offset = 0 ;
        for(int ii=1; ii<repNum; ii++ ) {
            offset += chgInterval ;
            int sz = (settime+offset)%1440 ;
            reqCodes.add(sz) ;
        }
        if( reqCodes.size()>0 ) return reqCodes ;
        return null ;
        
    }

    /**
     * Keys of 100 and above are user-defined clocks with settime key-100. Lower keys index
     * clock_zdian_conf, whose entries need exactly five fields, with the repeat count at 2 and the
     * interval at 3. Codes are key*60 plus the accumulated interval; key 7, repNum 3 and interval
     * 5 give 425 and 430.
     */
    private ArrayList<Integer> getClockConfRepeat(int key ) {
        PoemApplication gsgxApp = (PoemApplication)getApplication() ;
        if( key>=100 ) return getUserDefRepeat(key-100);
        String gzTime = gsgxApp.clock_zdian_conf[key] ;
        String[] parts = gzTime.split(",") ;
        if( parts.length!=5 ) return null ;
        int repNum = 0 ;
        int chgInterval = 0 ;
        try {
            repNum = Integer.parseInt(parts[2]) ;
            chgInterval = Integer.parseInt(parts[3]) ;
        } catch (NumberFormatException e ) { //not number 
            return null ;
        }
        ArrayList<Integer> reqCodes = new ArrayList<>() ;
        if( repNum<=0 || repNum>5 || chgInterval<=0 || chgInterval>10 ) return null ;
        // repeat alarm request codes: key*60 + offset
        
        int offset = 0 ;
        for(int ii=1; ii<repNum; ii++ ) {
            offset += chgInterval ;
            int sz = key*60+offset ;
            reqCodes.add(sz) ;
        }
        // A repeat count of 1 leaves the list empty, so null is returned just as for invalid
        // input.
        if( reqCodes.size()>0 ) return reqCodes ;
        return null ;
    }
}
