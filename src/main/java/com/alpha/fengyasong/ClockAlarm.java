/*
 * Plays alarm announcements for hourly and user-defined clocks and schedules their follow-up
 * rings. The four-argument createNotify sends a standard hour (pos below 100) or a custom clock
 * (pos 100 and up) to a handler. That handler builds a content string "type,voice[,category,uid]",
 * shows the time in the service notification and passes the string to runClockPlay. First rings
 * also register repeat alarms with AlarmManager, while repeat rings only play. runClockPlay
 * silences other players and then either starts the poem or chains time clips through
 * playClockYuying and ClockCompleteListener, which share curClockType as the segment counter.
 * setClosed sets isClosed so that any poem start still pending is dropped.
 */
package com.alpha.fengyasong;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

/**
 * One instance serves many rings, so each ring overwrites the poem category and uid and replaces
 * clockPlayer.
 */
public class ClockAlarm {
    private Context mContext;          // 应用上下文
    /**
     * Index of the clip segment being played, 0 to 3; ClockCompleteListener advances it, and so
     * does the on-the-hour skip in playClockYuying.
     */
    private int curClockType = 0;
    private MediaPlayer clockPlayer = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object; delayed poem starts and error toasts go through it.
     */
    private Handler msgHandler = new Handler();
    /**
     * Set by runClockPlay from fields 2 and 3 of a poem content and read later by runClockPoem,
     * possibly a second after the clips end; the uid is 1-based.
     */
    private String clockPoemCate = "";
    private int clockPoemUid = 0;
    /**
     * runClockPlay resets it on every ring, so closing one ring does not mute the next.
     */
    private boolean isClosed = false; // 用户关闭了诗词播放

    ClockAlarm(Context context) {
        mContext = context;
    }

    /**
     * A negative minute marks the first ring on the hour; zero or more marks a repeat ring at that
     * minute past the hour.
     */
    public void createNotify(int hour, int minute) {
        // 闹钟广播接收处理，生成通知并设置播放器
        if ((hour < 0)||(hour > 23)) {
            ToastUtil.showShortToastCenter(mContext.getApplicationContext(), "参数传递错误，请稍后重启应用");
            return;
        }
        String content = "";
        int repeat = 0, bet = 0;    // 重复次数和间隔分钟
        PoemApplication tempApp = ((PoemApplication) mContext.getApplicationContext());
        // The hour's config must have exactly five comma fields: play type, voice, repeat count,
        // interval in minutes, and a fifth field not read here.
        String[] tempStr = tempApp.clock_zdian_conf[hour].split(",");
        if (tempStr.length != 5) { // 格式错误
            ToastUtil.showShortToastCenter(mContext.getApplicationContext(), "闹钟配置错误，请稍后重启应用");
            return;
        }
        // 按该闹钟的配置生成播放内容
        if (tempStr[0].equals("0")) {  // 不播放诗词
            // A config such as "0,qv,3,5,x" gives the content "0,qv", which announces the time
            // only.
            content = "0," + tempStr[1];
        } else {
            // 未设置诗词时内容为空，按配置错误处理
            if (!tempApp.clock_zdian_poem[hour].equals("0")) {
                // The poem entry supplies the category and uid, so the content has four fields, as
                // in "2,at,sanbai,12".
                content = tempStr[0] + "," + tempStr[1] + "," + tempApp.clock_zdian_poem[hour];
            }
        }
        if (content.isEmpty()) {
            ToastUtil.showShortToastCenter(mContext.getApplicationContext(), "闹钟配置错误，请稍后重启应用");
            return;
        }
        if (minute < 0) {
            // 整点闹钟，生成后续的重复闹铃
            Intent intent = new Intent();
            intent.setAction("com.alpha.CLOCK_ALARM");
            intent.setComponent(new ComponentName("com.alpha.fengyasong",
                    "com.alpha.fengyasong.GsgxReceiver"));
            // 重复次数和间隔是否为有效数字
            boolean goodNum = true;
            // Bad numbers only clear goodNum, so the ring still plays but no repeats are
            // scheduled.
            try {
                repeat = Integer.parseInt(tempStr[2]);
                bet = Integer.parseInt(tempStr[3]);
            } catch (NumberFormatException e) {
                goodNum = false;
            }
            // 在通知中显示闹钟点
            if (PoemApplication.servBind) {
                PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点整",
                        false, "", "");
            }
            // 立即播放定时语音或诗词
            runClockPlay(hour, 0, content);
            // 创建重复闹铃，每隔bet分钟再响一次，共repeat次
            AlarmManager alarmMgr = (AlarmManager) mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // The repeat count includes the ring now playing, so the loop adds repeat-1 alarms;
            // values outside 1 to 5 rings or 1 to 10 minutes schedule nothing.
            if (goodNum && (repeat > 0 && repeat <= 5) && (bet > 0 && bet <= 10)) {
                // 先放入占位字段
                intent.putExtra("hour", -1);
                intent.putExtra("minute", -1);
                intent.putExtra("repeat", "");
                // key carries the hour; custom clocks put hour*60+100+minute here instead.
                intent.putExtra("key", hour);
                // Repeat times are offsets from now, not from the exact hour.
                long alarmRun = System.currentTimeMillis();
                minute = 0;     // 从整点起累计间隔分钟
                // Example: hour 7, repeat 3, bet 5 adds alarms for 7:05 and 7:10 with request
                // codes 425 and 430, firing 5 and 10 minutes from now.
                for (int i=1;i<repeat;i++) {
                    minute += bet;
                    intent.removeExtra("hour");
                    intent.removeExtra("minute");
                    intent.putExtra("hour", hour);
                    intent.putExtra("minute", minute);
                    int code = hour * 60 + minute;
                    // mClockMinutes holds minute-of-day codes already scheduled by any clock, so a
                    // minute that is already taken is skipped instead of booked twice.
                    if (!tempApp.mClockMinutes.contains(code)) {
                        tempApp.mClockMinutes.add(code);
                        // The request code is the minute of day, which keeps the PendingIntents
                        // for different minutes apart even though they share one Intent object.
                        PendingIntent pi = PendingIntent.getBroadcast(mContext.getApplicationContext(),
                                code, intent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager.AlarmClockInfo aci = new AlarmManager.AlarmClockInfo(alarmRun + 1000L*60*minute, pi);
                        alarmMgr.setAlarmClock(aci, pi);
                    }
                }
            }
        } else {
            // 重复闹铃，显示具体分钟
            if (PoemApplication.servBind) {
                // Minutes below 10 get a leading zero, so 7:05 shows as "7点05分".
                if (minute >= 10) {
                    PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点" + minute + "分",
                            false, "", "");
                } else {
                    PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点0" + minute + "分",
                            false, "", "");
                }
            }
            runClockPlay(hour, minute, content);
        }
    }

    private void runClockPlay(int hour, int minute, String content) {
        // 内容类型：0只播报时间，1直接播放诗词，2播报时间后播放诗词
        String[] oneStr = content.split(",");
        int type = 0;
        String voice = "";
        // Time-only content has exactly two fields, "0,voice"; poem content needs four.
        if ((oneStr.length == 2) && (oneStr[0].equals("0"))) {
            // 只播报时间
            type = 0;
            voice = oneStr[1];
        } else if ((oneStr.length != 4)||(!oneStr[0].equals("1") && !oneStr[0].equals("2"))) {
            // 播放语音或诗词，但格式错误
            ToastUtil.showShortToastCenter(mContext.getApplicationContext(), "闹钟配置错误");
            return;
        } else {
            if (oneStr[0].equals("1")) {
                type = 1;       // 直接播放诗词
            } else {
                type = 2;       // 播报时间后播放诗词
            }
            voice = oneStr[1];
            clockPoemCate = oneStr[2];
            clockPoemUid = Integer.parseInt(oneStr[3]);
        }
        // 先停止播放器及重置
        if (clockPlayer != null) {
            if (clockPlayer.isPlaying()) {
                clockPlayer.stop();
            }
            clockPlayer.reset();
            clockPlayer.release();
            clockPlayer = null;
        }
        // 正在播放诗词，强制停止退出，播报该闹钟
        if (PoemApplication.playReady) {
            if (PoemApplication.playAct != null) {
                PoemApplication.playReady = false;
                PoemApplication.playAct.cancelTimer();
                PoemApplication.playAct.finish();
                ToastUtil.showShortToastCenter(mContext.getApplicationContext(), "切换到闹钟的语音播放");
            }
        }
        // 暂停其它媒体播放如音频集
        if (PoemApplication.mediaPlayer != null) {
            // The shared media player is only paused here; runClockPoem releases it later if the
            // poem starts.
            AudioControl.isPause = true;
            if (PoemApplication.mediaPlayer.isPlaying()) {
                PoemApplication.mediaPlayer.pause();
            }
        }
        // 停止背景音乐
        if (PoemApplication.bgmPlayer != null) {
            if (PoemApplication.bgmPlayer.isPlaying()) {
                PoemApplication.bgmPlayer.stop();
            }
        }
        // 设置未关闭诗词播放
        isClosed = false;
        // 类型1直接播放诗词，否则先播报时间
        if (type == 1) {
            // Type 1 starts the poem on the calling thread with no time announcement.
            runClockPoem(voice);
        } else {
            // Each ring gets a new player tagged with alarm usage.
            clockPlayer = new MediaPlayer();
            clockPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
            curClockType = 0;
            // The listener keeps this ring's hour, minute, type and voice and plays the next
            // segment each time a clip ends.
            clockPlayer.setOnCompletionListener(new ClockCompleteListener(hour, minute, type, voice));
            playClockYuying(curClockType, hour, minute, type, voice);
        }
    }

    /**
     * type is the segment index and playOpt is the play type from the content. Segments are 0
     * hour, 1 next hour, 2 minutes, 3 quarter. At 7:30 with voice "at" it plays chour7-at.mp3,
     * zhour8-at.mp3, minute30-at.mp3, shike2-at.mp3. At 7:00 it plays zheng7-at.mp3, then
     * minute0-at.mp3.
     */
    void playClockYuying(int type, int hour, int minute, int playOpt, String voice) {
        // type: 0 时，1 下一小时，2 分，3 刻
        if(type > 3) {
            return; // 播放结束
        }
        String filename = "";
        String voiceFn = "at";        // 默认语音
        // The voice code picks the file suffix and the asset folder: "qv" gives "ar", "qn" gives
        // "ad", and any other code gives "at".
        if (voice.equals("qv")) {
            voiceFn = "ar";
        } else if (voice.equals("qn")) {
            voiceFn = "ad";
        }
        // Hour 23 wraps to 0 for the next-hour clip.
        int nhour = (hour + 1)%24;    // 下一个小时
        // Minute 44 gives 2 and 45 gives 3; any minute below 15 gives 0.
        int stage = minute / 15;      // 刻数（0-3）
        if ((minute == 0)&&(type == 1)) {
            // 整点播报，跳过下一小时
            playClockYuying(++curClockType, hour, minute, playOpt, voice);
            return;
        } else if ((minute == 0)&&(type == 3)) {
            // 整点播报，不播报刻
            if (playOpt == 0) {
                // 不播放诗词
                clockPlayer.reset();
                clockPlayer.release();
                clockPlayer = null;
                return;
            } else {
                clockPlayer.reset();
                clockPlayer.release();
                clockPlayer = null;
                // 延时1秒后在新线程播放诗词
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                runClockPoem(voice);
                            }
                        };
                        new Thread(runnable).start();
                    }
                }, 1000);
                return;
            }
        }
        switch (type) {
            case 0:
                if (minute > 0) {
                    // At 7:30 this is "chour7"; at 7:00 the "zheng" clip replaces it.
                    filename = "chour" + hour + "-" + voiceFn + ".mp3";
                } else {
                    // 正点的几时播报
                    filename = "zheng" + hour + "-" + voiceFn + ".mp3";
                }
                break;
            case 1:
                // 播报下一个小时
                filename = "zhour" + nhour + "-" + voiceFn + ".mp3";
                break;
            case 2:
                // 非整点的播报几分
                filename = "minute" + minute + "-" + voiceFn + ".mp3";
                break;
            case 3:
                // 播报刻数
                filename = "shike" + stage + "-" + voiceFn + ".mp3";
                break;
            default:
                break;
        }
        try {
            // 语音文件的路径名，例如clock-at/zheng2-at.mp3
            AssetFileDescriptor afd = mContext.getResources().getAssets().openFd("clock-" +
                    voiceFn + "/" + filename);
            clockPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            clockPlayer.prepare();
        } catch (IOException e) {
            // 打开不成功释放音频播放器
            clockPlayer.reset();
            clockPlayer.release();
            clockPlayer = null;
            e.printStackTrace();
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(mContext.getApplicationContext(),
                            "读取内部文件错误，请重启应用或升级版本！");
                }
            });
            return;
        }
        // 播报刻数后释放播放器，需要时延时1秒播放诗词
        if(type == 3) {
            // For the last segment this replaces ClockCompleteListener, so finishing the quarter
            // clip releases the player instead of advancing the counter.
            clockPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    clockPlayer = null;
                    if (playOpt == 0) {
                        // 不播放诗词
                        return;
                    } else {
                        msgHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        runClockPoem(voice);
                                    }
                                };
                                new Thread(runnable).start();
                            }
                        }, 1000);
                        return;
                    }
                }
            });
        }
        // 播放语音，播完时调用下一步
        clockPlayer.start();
    }

    /**
     * Runs on the caller's thread for type 1 and on a new worker thread after the one-second delay
     * otherwise.
     */
    private void runClockPoem(String voice) {
        // 按闹钟的诗词设置播放诗词，已关闭时不播放
        if (isClosed) {
            // Stops delayed starts that fire after setClosed.
            return;
        }
        // 闹钟播放前清理其它播放
        if (PoemApplication.mediaPlayer != null) {
            AudioControl.isPause = true;
            if (PoemApplication.mediaPlayer.isPlaying()) {
                PoemApplication.mediaPlayer.stop();
            }
            PoemApplication.mediaPlayer.reset();
            PoemApplication.mediaPlayer.release();
            PoemApplication.mediaPlayer = null;
        }
        // 开始播放诗文
        String title = "";
        String author = "";
        GuwenCate cate = null;
        // A category and a positive uid are needed, and uid-1 indexes the title arrays, so uid 1
        // is the first entry.
        if (!clockPoemCate.isEmpty() && clockPoemUid > 0) {
            if (clockPoemCate.equals("shijing")) {
                title = PoemConst.shijing_title[clockPoemUid-1];
            } else if (clockPoemCate.equals("sanbai")) {
                title = PoemConst.sanbai_title[clockPoemUid-1];
                author = PoemConst.sanbai_author[clockPoemUid-1];
            } else if (clockPoemCate.equals("tsci")) {
                title = MingCiConst.tsci_title[clockPoemUid-1];
                author = MingCiConst.tsci_author[clockPoemUid-1];
            } else if (PoemConst.guwenCateInfo.containsKey(clockPoemCate)) {
                GuwenCate fenCate = PoemConst.guwenCateInfo.get(clockPoemCate);
                cate = fenCate;
                title = fenCate.title + " " + fenCate.chapters[clockPoemUid-1];
            }
            PoemApplication app = (PoemApplication)mContext.getApplicationContext();
            AudioUtil audio = new AudioUtil(app, app.client, msgHandler);
            audio.initClock(voice, clockPoemCate, clockPoemUid, cate, title, author);
        } else {
            // The toast goes through msgHandler because this method may be running on a worker
            // thread.
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(mContext.getApplicationContext(),
                            "应用内部错误，请重启应用或升级版本！");
                }
            });
            return;
        }
    }

    /**
     * isClosed is set before the clockRun check, so a pending delayed poem start is dropped even
     * when nothing is playing yet.
     */
    public void setClosed() {
        // 关闭闹钟播放，设置关闭标志，之后不再播放诗词
        isClosed = true;
        // 闹钟未在运行时不作处理
        if (!PoemApplication.clockRun) {
            return;
        }
        PoemApplication.clockRun = false;
        PoemApplication.playTitle = "";
        PoemApplication.playChanged = true;
        boolean isQuit = false;
        if (PoemApplication.playReady) {
            if (PoemApplication.playAct != null) {
                PoemApplication.playReady = false;
                PoemApplication.playAct.cancelTimer();
                isQuit = true;
            }
        }
        if (PoemApplication.mediaPlayer != null) {
            AudioControl.isPause = true;
            // The field is cleared before the player is torn down, so code that reads
            // PoemApplication.mediaPlayer meanwhile sees null.
            MediaPlayer mediaPlayer = PoemApplication.mediaPlayer;
            PoemApplication.mediaPlayer = null;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        // The player screen is finished only after the player is released, and only if its timer
        // was cancelled above.
        if (isQuit) {
            if (PoemApplication.playAct != null) {
                PoemApplication.playAct.finish();
            }
        }
    }

    /**
     * pos below 100 selects a standard hourly clock; warn is true for a repeat ring.
     */
    public void createNotify(int hour, int minute, int pos, boolean warn) {
        // 标准和新增闹钟的启动
        PoemApplication uiApp = (PoemApplication) mContext.getApplicationContext();
        if (pos < 100) {
            // 0-23整点的闹钟，warn为真时是重复闹铃，按给定分钟播报
            if (warn) {
                this.createNotify(hour, minute);
            } else {
                // Minute -1 selects the first-ring path, which also schedules repeats.
                this.createNotify(hour, -1);
            }
        } else {
            // 大于等于100是自定义闹钟
            pos -= 100;
            if (uiApp.user_clock_map.containsKey(pos)) {
                int listPos = uiApp.user_clock_map.get(pos);
                if (listPos < uiApp.user_clock_list.size()) {
                    if (warn) {
                        processUserRepeat(hour, minute, uiApp.user_clock_list.get(listPos));
                    } else {
                        processUserClock(hour, minute, uiApp.user_clock_list.get(listPos));
                    }
                }
            }
        }
    }

    /**
     * Needs at least 8 comma fields: [2] the poem as category and uid joined by ';', [3] play
     * type, [4] voice, [5] repeat count, [6] interval in minutes.
     */
    private void processUserClock(int hour, int minute, String clock) {
        // 按自定义闹钟的配置播报，并创建后续的重复闹铃
        String[] args = clock.split(",");
        if (args.length < 8) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.alpha.CLOCK_ALARM");
        intent.setComponent(new ComponentName("com.alpha.fengyasong",
                "com.alpha.fengyasong.GsgxReceiver"));
        // 重复次数和间隔是否为有效数字
        boolean goodNum = true;
        int bet=0, repeat=0;   // 间隔和重复次数
        try {
            repeat = Integer.parseInt(args[5]);
            bet = Integer.parseInt(args[6]);
        } catch (NumberFormatException e) {
            goodNum = false;
        }
        // 在通知中显示闹钟点
        if (PoemApplication.servBind) {
            if (minute >= 10) {
                PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点" + minute + "分",
                        false, "", "");
            } else {
                PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点0" + minute + "分",
                        false, "", "");
            }
        }
        // 创建播放内容
        String content = args[3] + "," + args[4];
        // Fields "sanbai;12", "2", "at" give "2,at,sanbai,12"; a poem or type of "0" gives "0,at".
        if (args[2].equals("0") || args[3].equals("0")) {
            // 0诗词和0语音跳过相应的附加内容
            content = "0," + args[4];
        } else {
            // 有附加内容
            String extra = args[2].replace(";", ",");
            content += ("," + extra);
        }
        runClockPlay(hour, minute, content);
        // 创建重复闹铃，每隔bet分钟再响一次，共repeat次
        AlarmManager alarmMgr = (AlarmManager) mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PoemApplication tempApp = (PoemApplication)mContext.getApplicationContext();
        if (goodNum && (repeat > 0 && repeat <= 5) && (bet > 0 && bet <= 10)) {
            // 先放入占位字段
            intent.putExtra("hour", -1);
            intent.putExtra("minute", -1);
            intent.putExtra("repeat", "");
            int baseClock = hour * 60;  // 闹钟标记起始点
            // At 7:50 the key is 420+100+50 = 570; the extra 100 separates it from a standard
            // clock's key, which is just the hour.
            intent.putExtra("key", baseClock+100+minute); // 区别于标准闹钟的小时点
            long alarmRun = System.currentTimeMillis(); // 运行时间起始点
            int delay = 0;      // 距首次闹铃的分钟数
            // minute becomes the minute of day and advances by bet, while delay counts minutes
            // from now for the trigger time.
            minute += baseClock;
            for (int i=1;i<repeat;i++) {
                minute += bet;
                delay += bet;
                // 超过一天时取当天的分钟数
                int nextClock = minute % (60*24);
                intent.removeExtra("hour");
                intent.removeExtra("minute");
                intent.putExtra("hour", nextClock/60);
                intent.putExtra("minute", nextClock%60);
                // Custom clocks share the minute-of-day codes in mClockMinutes with the standard
                // clocks' repeats, so the two kinds can block each other.
                if (!tempApp.mClockMinutes.contains(nextClock)) {
                    tempApp.mClockMinutes.add(nextClock);
                    PendingIntent pi = PendingIntent.getBroadcast(mContext.getApplicationContext(),
                            nextClock, intent, PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager.AlarmClockInfo aci = new AlarmManager.AlarmClockInfo(alarmRun + 1000L*60*delay, pi);
                    alarmMgr.setAlarmClock(aci, pi);
                }
            }
        }
    }

    /**
     * Builds the same content as processUserClock but schedules nothing, so repeat rings never
     * create more repeats.
     */
    private void processUserRepeat(int hour, int minute, String clock) {
        // 自定义闹钟的重复闹铃，只播报不再创建闹铃
        String[] args = clock.split(",");
        if (args.length < 8) {
            return;
        }
        // 在通知中显示闹钟点
        if (PoemApplication.servBind) {
            if (minute >= 10) {
                PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点" + minute + "分",
                        false, "", "");
            } else {
                PoemApplication.poemService.setClockNotify("闹钟时间\n" + hour + "点0" + minute + "分",
                        false, "", "");
            }
        }
        // 创建播放内容
        String content = args[3] + "," + args[4];
        if (args[2].equals("0") || args[3].equals("0")) {
            // 0诗词和0语音跳过相应的附加内容
            content = "0," + args[4];
        } else {
            // 有附加内容
            String extra = args[2].replace(";", ",");
            content += ("," + extra);
        }
        runClockPlay(hour, minute, content);
    }

    // 语音播放完成监听器，逐段播放下一段语音
    private class ClockCompleteListener implements MediaPlayer.OnCompletionListener {
        /**
         * Values are copied per ring, so a later ring's new listener does not change this one's
         * segments.
         */
        private  int chour;
        private  int cminute;
        private  int cplayOpt;
        private String cvoice;

        ClockCompleteListener(int hour, int minute, int playOpt, String voice) {
            chour = hour;
            cminute = minute;
            cplayOpt = playOpt;
            cvoice = voice;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Reset returns the player to idle so playClockYuying can give it the next clip's data
            // source.
            mp.reset();     // 重置状态
            curClockType++;
            // 逐段播放
            if (curClockType < 4) {
                playClockYuying(curClockType, chour, cminute, cplayOpt, cvoice);
            }
        }
    }
}
