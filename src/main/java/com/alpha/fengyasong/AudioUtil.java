/*
 * Plays encrypted poem recordings with optional background music. Each track is decoded with a
 * byte key stream that the two cal_*_array methods derive from a tag, title and fixed salt into
 * arrays owned by PoemApplication; those arrays are then passed to ByteMediaDataSource or
 * CipherDataSource. init (normal play) and initClock (alarm play) first reset shared state and
 * bump playGen, then hand off to setMediaPlayer. That method prepares the poem player on the
 * single playWorker thread, fetching audio from the in-memory cache, a packaged asset, a local
 * file or the network, in that order. Player state, listeners and the service notification live in
 * static PoemApplication and AudioControl fields shared by all instances.
 */
package com.alpha.fengyasong;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AudioUtil {
    /**
     * 256-byte permutation state for the key schedule, rebuilt from scratch on every key stream
     * computation.
     */
    private byte[] s_array;
    /**
     * 256-byte key buffer: the salted key bytes repeated cyclically to fill all 256 slots.
     */
    private byte[] t_array;
    /**
     * Shared with curApp.k_array, so a key stream written here is visible to every player holding
     * that array; it must be at least as long as any poem's byte length.
     */
    private byte[] k_array;
    /**
     * Shared with curApp.bg_k_array and filled for background music tracks.
     */
    private byte[] bg_k_array;
    private PoemApplication curApp;
    private OkHttpClient client;
    /**
     * Receives the toast Runnables posted from the worker thread, since toasts must be shown from
     * a Looper thread.
     */
    private Handler msgHandler;
    /** Readies the players one poem at a time, so a later poem's key stream comes after an earlier one's. */
    static final ExecutorService playWorker = Executors.newSingleThreadExecutor();
    /** Counts the resets of the poem player; a worker readying an earlier poem leaves the player alone. */
    static volatile int playGen;

    /**
     * 初始化AudioUtil.
     */
    public AudioUtil(PoemApplication app, OkHttpClient client) {
        this.curApp = app;
        this.client = client;
        // The no-argument Handler binds to the calling thread's Looper, so this constructor must
        // run on a thread that has one, such as the main thread.
        this.msgHandler = new Handler();
        s_array = new byte[256];
        t_array = new byte[256];
        k_array = this.curApp.k_array;
        bg_k_array = this.curApp.bg_k_array;
    }

    /**
     * Only the key arrays and the application are set here; client and msgHandler stay null.
     */
    public AudioUtil(PoemApplication app)
    {
        curApp = app;
        s_array = new byte[256];
        t_array = new byte[256];
        k_array = curApp.k_array;
        bg_k_array = curApp.bg_k_array;
    }

    /**
     * 初始化AudioUtil, 允许指定Handler
     *
     */
    public AudioUtil(PoemApplication app, OkHttpClient client, Handler hdl) {
        this.curApp = app;
        this.client = client;
        this.msgHandler = hdl;
        s_array = new byte[256];
        t_array = new byte[256];
        k_array = this.curApp.k_array;
        bg_k_array = this.curApp.bg_k_array;
    }

    /**
     * 根据标题、作者及固定盐值生成播放数据的密钥流数组.
     */
    public void cal_k_array(String tag, String title, long len) throws IOException
    {
        // the app's key arrays are shared by every player: one key stream at a time
        synchronized (k_array) {
            // The salt guarantees a non-empty key, so keylen is never zero and the i%keylen below
            // cannot divide by zero.
            String key_str = tag + title + "fysnovel";
            byte[] cmp_byte = key_str.getBytes("UTF-8");

            int keylen = cmp_byte.length;
            // Example: a 20-byte key fills t_array with bytes 0..19, then 0..19 again, and so on
            // up to slot 255.
            for (int i = 0; i < 256; ++i) {
                s_array[i]=(byte) i;
                t_array[i]=cmp_byte[i%keylen];
            }
            int i=0;
            int j=0;
            int jj=0;
            // Key scheduling: swaps s_array entries, driven by the key bytes. The &0xff masks make
            // signed bytes act as 0..255; for example, stored byte -56 counts as 200.
            for(i=0;i<256;++i)
            {
                j=(j+(s_array[i]&0xff)+(t_array[i]&0xff))%256;
                byte tb=s_array[j];
                s_array[j]=s_array[i];
                s_array[i]=tb;
            }
            i=0;
            j=0;
            // Output phase: yields one key byte per audio byte, so len must not exceed k_array's
            // length. A len of -1 or 0 leaves k_array untouched.
            for(long l=0;l<len;++l)
            {
                i=(i+1)%256;
                j=(j+(s_array[i]&0xff))%256;
                byte tb=s_array[j];
                s_array[j]=s_array[i];
                s_array[i]=tb;
                jj=((s_array[i]&0xff)+(s_array[j]&0xff))%256;
                byte b=s_array[jj];
                // The cast to int is sound only because len is bounded by the array size; the byte
                // at position l is later combined with audio byte l by the data source.
                k_array[(int)l]=b;
            }
        }
    }

    /**
     * Same algorithm as cal_k_array, but keyed by tag plus salt only and writing into bg_k_array.
     * It holds the same lock as cal_k_array, so the two never interleave on s_array and t_array.
     */
    public void cal_bg_k_array(String tag, long len) throws IOException
    {
        synchronized (k_array) {
            String key_str = tag + "fysnovel";
            byte[] cmp_byte = key_str.getBytes("UTF-8");

            int keylen = cmp_byte.length;
            for (int i = 0; i < 256; ++i) {
                s_array[i]=(byte) i;
                t_array[i]=cmp_byte[i%keylen];
            }
            int i=0;
            int j=0;
            int jj=0;
            for(i=0;i<256;++i)
            {
                j=(j+(s_array[i]&0xff)+(t_array[i]&0xff))%256;
                byte tb=s_array[j];
                s_array[j]=s_array[i];
                s_array[i]=tb;
            }
            i=0;
            j=0;
            for(long l=0;l<len;++l)
            {
                i=(i+1)%256;
                j=(j+(s_array[i]&0xff))%256;
                byte tb=s_array[j];
                s_array[j]=s_array[i];
                s_array[i]=tb;
                jj=((s_array[i]&0xff)+(s_array[j]&0xff))%256;
                byte b=s_array[jj];
                bg_k_array[(int)l]=b;
            }
        }
    }

    /**
     * 选取背景音乐并做必要的准备.
     * @param app 当前application
     * @return 成功或失败.
     */
    private boolean prepareBgm(PoemApplication app) {
        String saudio;
        int bgm = app.bgm;
        int bgm_num = app.bgmAudios.length;
        // bgm values 1..bgm_num choose a fixed track; larger values mean random choice. Callers
        // reach here only when app.bgm > 0, so index bgm-1 is not negative.
        if (app.bgm <= bgm_num) {
            saudio = app.bgmAudios[app.bgm - 1];
            app.lastBgm = app.bgm;
        } else {
            // Example with 5 tracks: millis ending in ...7 gives 7%5+1 = 3; if the last track was
            // 3, this becomes 4, and a 5 would wrap to 1, so the same track never plays twice in a
            // row.
            bgm = (int) ((System.currentTimeMillis()) % bgm_num) + 1;
            if (bgm == app.lastBgm) {
                ++bgm;
                if (bgm > bgm_num) bgm -= bgm_num;
            }
            saudio = app.bgmAudios[bgm - 1];
            app.lastBgm = bgm;
        }

        try {
            MediaDataSource bgmSource;
            String bgmTag = "gushi-bgm-" + saudio;
            // A cached track already holds its whole file in memory; otherwise the asset is
            // streamed, and CipherDataSource receives bgmData and the slot index.
            if(app.bgmData[bgm-1] != null) {
                cal_bg_k_array(bgmTag, app.bgmData[bgm - 1].length);
                bgmSource = new ByteMediaDataSource(app.bgmData[bgm-1], app.bg_k_array);
            }
            else {
                AssetFileDescriptor sfd = app.getResources().getAssets().openFd("bgm/" + saudio + ".m3en");
                FileInputStream fbgm = sfd.createInputStream();
                long fbgmLen = sfd.getLength();
                cal_bg_k_array(bgmTag, fbgmLen);

                bgmSource = new CipherDataSource(fbgm, fbgmLen, app.bg_k_array, app.bgmData, bgm);
            }
            // Stop and reset must come before setDataSource, because MediaPlayer only accepts a
            // data source in the idle state.
            if (PoemApplication.bgmPlayer.isPlaying())
                PoemApplication.bgmPlayer.stop();
            PoemApplication.bgmPlayer.reset();
            PoemApplication.bgmPlayer.setDataSource(bgmSource);
            PoemApplication.bgmPlayer.prepare();
        } catch (IOException e) {
            // Runs on the worker thread, so the error toast is posted to msgHandler instead of
            // being shown directly.
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(app, "背景音效文件访问出错");
                }
            });
            return false;
        }
        return true;
    }

    private CipherDataSource handle_fys_cipher_mp3(String url, String tag, String title,
                                                   byte[][] voiceArr, byte[] readyArr, int index,
                                                   String cate, String voice) {
        // Each request carries the app version header. A failed response returns null so the
        // caller can bail out.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("ver", AppSec.ver)
                .build();

        long fnLen = -1;
        InputStream fn;

        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                final String errmsg = response.body().string();
                final int retCode = response.code();
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String prompt;
                        // Only a 400 status shows the server's own body text, or the timeout
                        // prompt if that body is empty; every other status gets the generic
                        // network prompt.
                        if(retCode != 400) prompt = "网络访问出错，请稍后重试";
                        else if (errmsg.equals("")) prompt = "网络访问出错或超时，请稍后重试";
                        else prompt = errmsg;
                        ToastUtil.showShortToastCenter(curApp, prompt);
                    }
                });
                return null;
            }
            // contentLength is -1 when the server sends no length; the key stream loop then runs
            // zero times.
            fnLen = response.body().contentLength();
            fn = response.body().byteStream();
            cal_k_array(tag, title, fnLen);
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(curApp, "网络访问出错，请检查网络连接或稍后重试");
                }
            });
            return null;
        }

        // The data source takes ownership of the open response stream, plus the cache arrays and
        // cate/voice, which the local-file and asset paths pass as null and empty strings.
        return new CipherDataSource(fn, fnLen, k_array, voiceArr, readyArr, index, curApp, cate, voice);
    }

    private CipherDataSource handle_asset_cipher_mp3(String sfName, String tag, String title,
                                            byte[][] voiceArr, byte[] readyArr, int index) {
        try {
            // Packaged poems live under poems/ and are streamed through an AssetFileDescriptor,
            // whose getLength gives the exact key stream length.
            AssetFileDescriptor sfd = curApp.getResources().getAssets().openFd("poems/"+sfName);
            FileInputStream fs = sfd.createInputStream();
            long sfdLen = sfd.getLength();
            cal_k_array(tag, title, sfdLen);
            return new CipherDataSource(fs, sfdLen, k_array, voiceArr, readyArr, index, null, "", "");
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(curApp, "应用包文件访问出错，将访问联网数据");
                }
            });
            return null;
        }
    }

    private CipherDataSource handle_local_cipher_mp3(String fname, String tag, String title,
                                                     byte[][] voiceArr, byte[] readyArr, int index)
    {
        try {
            FileInputStream fs = curApp.openFileInput(fname);
            // available() is taken as the file length here, so the key stream covers exactly the
            // bytes the stream reports at open time.
            long sfdLen = fs.available();
            cal_k_array(tag, title, sfdLen);
            return new CipherDataSource(fs, sfdLen, k_array, voiceArr, readyArr, index, null, "", "");
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(curApp, "数据文件访问出错，将访问联网数据");
                }
            });
            return null;
        }
    }

    private String getGuwenVoice(GuwenCate gwCate, String voice)
    {
        // Keeps the requested voice only if this guwen category offers it; otherwise it falls back
        // to the category's first voice. A null category leaves the voice unchanged.
        boolean vchk = false;
        if(gwCate != null) {
            for(int i=0;i<gwCate.voices.length;++i)
                if(gwCate.voices[i].equals(voice)) vchk = true;
            if (!vchk)
                voice = gwCate.voices[0];
        }
        return voice;
    }

    private void setMediaPlayer(final String in_voice, final String cate, final int index,
                                final GuwenCate gwc, final String in_title, final String in_author, final boolean isClock)
    {
        // Snapshot of the reset counter taken on the calling thread; the worker compares it with
        // playGen so that a newer init or initClock wins.
        final int gen = playGen;
        Runnable run = new Runnable () {
            @Override
            public void run() {
                MediaPlayer mp = PoemApplication.mediaPlayer;
                String title = in_title;
                String voice = in_voice;
                try {
                    //"rd"要解析为具体的voice
                    if (voice.equals("rd")) voice = curApp.poemRdVoice;
                    //调整voice为合适的值
                    if (gwc != null) voice = getGuwenVoice(gwc, voice);
                    // The timestamp is 30 seconds in the future and appears both in the signed
                    // string and in the URL path.
                    String timeMillis = curApp.dateFormat.format(System.currentTimeMillis() + 30000);
                    String appkey = AppSec.SECRET_KEY;

                    // The string to sign is the app key, timestamp and resource path concatenated;
                    // its MD5 is sent in the URL in place of the key.
                    String sipt = appkey + timeMillis + "/appaudio/" + cate + "-" + index + "-" + voice;

                    byte[] md5sum;
                    // AppSec.md is one shared digest, so reset, update and digest must run as a
                    // single locked sequence.
                    synchronized (AppSec.md) {
                        AppSec.md.reset();
                        AppSec.md.update(sipt.getBytes("UTF-8"));
                        md5sum = AppSec.md.digest();
                    }
                    StringBuilder ret = new StringBuilder();
                    // Each byte becomes two lowercase hex digits; for example, byte -1 becomes
                    // "ff", so 16 digest bytes give 32 characters.
                    for (byte b : md5sum) {
                        ret.append(String.format("%02x", b));
                    }
                    String url = "http://app.audio.example:5396/" + timeMillis + "/" + ret.toString() + "/appaudio/" + cate + "-" + index + "-" + voice;

                    //std cate
                    String sndTag = "";
                    String sndTitle = "";
                    // The tag and title chosen here seed the key stream. A category that matches
                    // no branch, and has no gwc, keys with empty strings.
                    if (cate.equals("shijing")) {
                        sndTag = "gushi-" + cate + "-" + index + "-" + voice;
                        sndTitle = PoemConst.shijing_title[index - 1];
                    } else if (cate.equals("sanbai")) {
                        sndTag = "tangshi-" + cate + "-" + index + "-" + voice;
                        sndTitle = PoemConst.sanbai_title[index - 1];
                    } else if (cate.equals("tsci")) {
                        sndTag = "mingci-" + cate + "-" + index + "-" + voice;
                        sndTitle = MingCiConst.tsci_title[index - 1];
                    } else if (gwc != null) {
                        sndTag = "guwen-" + gwc.tag + "-" + index + "-" + voice;
                        sndTitle = gwc.chapters[index - 1];
                    }

                    //处理数据缓冲，采用三级兜底：cache->本地数据->在线访问
                    byte[] voiceArr = curApp.poem_ready.get(cate + "-" + voice);
                    // Voice data arrays are created lazily per cate-voice pair, sized to the
                    // category's item count.
                    if (voiceArr == null) {
                        if (cate.equals("shijing"))
                            voiceArr = curApp.initCateVoiceData("shijing", voice, PoemConst.shijing_title.length);
                        else if (cate.equals("sanbai"))
                            voiceArr = curApp.initCateVoiceData("sanbai", voice, PoemConst.sanbai_title.length);
                        else if (cate.equals("tsci"))
                            voiceArr = curApp.initCateVoiceData("tsci", voice, MingCiConst.tsci_title.length);
                        else if (gwc != null)
                            voiceArr = curApp.initCateVoiceData(gwc.tag, voice, gwc.chaptNum);
                    }
                    // Without either cache array there is nowhere to keep or read audio, so the
                    // worker quits silently.
                    byte[][] poemData = curApp.poem_data.get(cate + "-" + voice);
                    if  (voiceArr == null || poemData == null) return;

                    MediaDataSource audioSource;
                    // A positive ready flag means the whole decrypted-source bytes for this index
                    // are already in poemData, so no I/O is needed.
                    if (voiceArr[index - 1] > 0) {
                        cal_k_array(sndTag, sndTitle, poemData[index - 1].length);
                        audioSource = new ByteMediaDataSource(poemData[index-1], k_array);
                    } else {
                        // File-ready flags mark which poems were saved locally; they are cleared
                        // when opening that file fails, so later plays skip it.
                        int[] fready = curApp.poem_file_ready.get(cate + "-" + voice);

                        String fname = cate + index + "-" + voice + ".m3en";
                        // Packaged assets are tried first, then saved local files, then the signed
                        // URL; each failure falls through to the network.
                        if(curApp.assetsPoems.contains(cate+"-"+index))
                        {
                            audioSource = handle_asset_cipher_mp3(fname, sndTag, sndTitle, poemData, voiceArr, index);
                            if(audioSource == null) {
                                if (fready != null) fready[index-1] = 0;
                                audioSource = handle_fys_cipher_mp3(url, sndTag, sndTitle, poemData, voiceArr, index, cate, voice);
                            }
                        }
                        else if (fready != null && fready[index-1]>0)
                        {
                            audioSource = handle_local_cipher_mp3(fname, sndTag, sndTitle, poemData, voiceArr, index);
                            if(audioSource == null) {
                                fready[index-1] = 0;
                                audioSource = handle_fys_cipher_mp3(url, sndTag, sndTitle, poemData, voiceArr, index, cate, voice);
                            }
                        }
                        else {
                            audioSource = handle_fys_cipher_mp3(url, sndTag, sndTitle, poemData, voiceArr, index, cate, voice);
                        }
                        // Every source failed and a toast has already been posted, so the player
                        // is left idle.
                        if(audioSource == null) return;
                    }
                    // A newer reset happened while this worker was fetching, so it must not touch
                    // the player the newer request now owns.
                    if (gen != playGen) return;
                    mp.setDataSource(audioSource);
                    mp.prepare();
                } catch (Exception e) {
                    if (gen != playGen) return;
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(curApp, "网络访问出错，请检查网络连接或稍后重试");
                        }
                    });
                    return;
                }
                // prepare can block; this final check keeps a superseded worker from starting
                // playback or changing play info.
                if (gen != playGen) return;

                // Recorded only after a successful prepare, so these fields describe what the
                // player actually holds.
                PoemApplication.playCate = cate;
                PoemApplication.playIndex = index;
                PoemApplication.playVoice = voice;

                // A clock play never prepares background music. With bgm off, the shared bgm
                // player is detached before release so other code sees null.
                if (curApp.bgm > 0) {
                    if (!isClock) {
                        curApp.bgmReady = prepareBgm(curApp);
                    }
                } else if (PoemApplication.bgmPlayer != null) {
                    MediaPlayer tmp = PoemApplication.bgmPlayer;
                    PoemApplication.bgmPlayer = null;
                    curApp.lastBgm = -1;
                    if (tmp.isPlaying()) tmp.stop();
                    tmp.reset();
                    tmp.release();
                }

                // The shijing category shows a short title in place of the passed one; sanbai and
                // guwen only add a subtitle.
                String subTitle = "";
                if (cate.equals("shijing")) {
                    title = PoemConst.shijing_stitle[index - 1];
                    subTitle = "诗经";
                } else if (cate.equals("sanbai")) {
                    subTitle = "唐诗三百首";
                } else if (gwc != null) {
                    subTitle = gwc.title;
                }
                PoemApplication.playGuwen = gwc;
                PoemApplication.playTitle = title;
                PoemApplication.playAuthor = in_author;

                // Clock plays replace the poem notification with a clock notification and flag
                // playChanged; normal plays just update the poem info.
                if (PoemApplication.servBind) {
                    if (isClock) {
                        PoemApplication.poemService.stopPoemNotify();
                        PoemApplication.poemService.setClockNotify(title, true, in_author, subTitle);
                        PoemApplication.playChanged = true;
                    } else {
                        PoemApplication.poemService.setPoemInfo(title, in_author, subTitle);
                    }
                }

                // When autoPlay is off, the prepared player is left paused, waiting for the user.
                if (PoemApplication.autoPlay > 0) {
                    AudioControl.isPause = false;
                    // Clock plays of standard categories resume from the lyric file's stored first
                    // position, when that position is positive.
                    if (isClock && gwc == null) {
                        LrcProcess lp = new LrcProcess();
                        int seek = lp.readLocalLrcPos0(curApp, cate, index, voice);
                        if (seek > 0) mp.seekTo(seek);
                    }
                    if (isClock) {
                        // These listeners replace the ones set in init; they clear the clock state
                        // on completion or error.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                curApp.isMpRun = false;
                                PoemApplication.clockRun = false;
                                PoemApplication.playTitle="";
                                PoemApplication.playChanged = true;
                            }
                        });
                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                curApp.isMpRun = false;
                                PoemApplication.clockRun = false;
                                PoemApplication.playTitle = "";
                                PoemApplication.playChanged = true;
                                return true;
                            }
                        });
                        PoemApplication.clockRun = true;
                    }
                    // Background music starts only after the poem starts, and only if prepareBgm
                    // succeeded on this run.
                    curApp.isMpRun = true;
                    mp.start();
                    if (curApp.bgm > 0 && curApp.bgmReady)
                        if (!isClock) PoemApplication.bgmPlayer.start();
                } else {
                    AudioControl.isPause = true;
                }
                // Marks the player usable for the controls whether or not it auto-started.
                AudioControl.isMpOK = true;
                // Refreshes the reading screen's title only when that screen exists and is ready.
                if (PoemApplication.readReady && PoemApplication.readAct != null) {
                    PoemApplication.readAct.setPlayInfo(PoemApplication.playTitle);
                }
            }
        };

        playWorker.execute(run);
    }
    /*
     * 播放active诗词。
     * @param cate  诗词类别，如shijing、sanbai等
     * @param index 当前为第几首，以1为基数
     */
    public void init(final String cate, final int index, final GuwenCate gwc, final String in_title, final String in_author) {
        final MediaPlayer mp = PoemApplication.mediaPlayer;
        final String voice = curApp.poemVoice;

        long nms = System.currentTimeMillis();
        // The random voice is picked once per init from the clock modulo 3; the worker later
        // resolves "rd" to it. The default branch cannot be reached.
        if(voice.equals("rd"))
            switch((int)(nms % 3)) {
                case 0:
                    curApp.poemRdVoice = "qv";
                    break;
                case 1:
                    curApp.poemRdVoice = "qn";
                    break;
                case 2:
                    curApp.poemRdVoice = "et";
                    break;
                default:
                    curApp.poemRdVoice = "et";
                    break;
            }

        // Increments before resetting, so any worker still preparing an earlier poem sees the
        // change and leaves the reset player alone.
        playGen++;
        if (mp.isPlaying()) mp.stop();
        mp.reset();

        // The bgm player is created lazily, and it may have been nulled and released earlier when
        // bgm was turned off.
        if (PoemApplication.bgmPlayer == null) {
            PoemApplication.bgmPlayer = new MediaPlayer();
            PoemApplication.bgmPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        }
        if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying()) PoemApplication.bgmPlayer.stop();

        // Completion handling depends on play mode: 2 repeats the poem, 1 counts down plays and
        // then moves on, and any other mode stops.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                mp.seekTo(0);
                // isMpOK stays false during the two-second pause, so controls treat the player as
                // busy; a pause requested meanwhile suppresses the restart.
                if (AudioControl.playMode == 2) {
                    // 点单曲循环的时候同样停顿两秒
                    AudioControl.isMpOK = false;
                    msgHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AudioControl.isPause) {
                                mp.start();
                            }
                            AudioControl.isMpOK = true;
                        }
                    }, 2000);

                } else if (AudioControl.playMode == 1) {
                    // When the count runs out, playback halts and a broadcast reports the stopped
                    // state at time 0; otherwise the next poem is requested after the pause.
                    AudioControl.playCnt--;
                    if (AudioControl.playCnt <= 0) {
                        curApp.isMpRun = false;
                        AudioControl.isPause = true;
                        if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying())
                            PoemApplication.bgmPlayer.pause();

                        Intent intent = new Intent("com.alpha.MUSICPLAY_BROADCAST");
                        intent.putExtra("AudioControl", "AudioControl");
                        intent.putExtra("currentTime", 0);
                        curApp.sendBroadcast(intent);
                    } else {
                        AudioControl.isMpOK = false;
                        msgHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setAction("com.alpha.MUSIC_SWITCH");
                                intent.putExtra("NEXT", "NEXT");
                                intent.putExtra("PRE", "");
                                curApp.sendBroadcast(intent);
                                AudioControl.isMpOK = true;
                            }
                        }, 2000);
                    }
                } else {
                    // Any other mode plays once and stops the music with it.
                    curApp.isMpRun = false;
                    if(PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying())
                        PoemApplication.bgmPlayer.stop();
                }
            }
        });

        if(PoemApplication.bgmPlayer != null) {
            // On music completion: release the player if bgm is now off, loop a fixed track, or
            // prepare a new random one; it restarts only while the poem player runs.
            PoemApplication.bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (curApp.bgm <= 0) {
                        MediaPlayer tmp = PoemApplication.bgmPlayer;
                        PoemApplication.bgmPlayer = null;
                        curApp.lastBgm = -1;
                        if (tmp.isPlaying()) tmp.stop();
                        tmp.reset();
                        tmp.release();
                    } else if (curApp.bgm <= curApp.bgmAudios.length && curApp.bgm == curApp.lastBgm) {
                        // The same fixed track as last time is just rewound, avoiding a new key
                        // stream and prepare.
                        mp.seekTo(0);
                        if (curApp.isMpRun) {
                            mp.start();
                        }
                    } else {
                        // This runs on the main thread, so the bgm key stream and prepare are done
                        // here rather than on playWorker.
                        curApp.bgmReady = prepareBgm(curApp);
                        if (curApp.bgmReady && curApp.isMpRun) {
                            mp.start();
                        }
                    }
                }
            });
        }
        // Passes the configured voice, which may still be "rd"; the worker resolves it to the
        // voice chosen above.
        setMediaPlayer(curApp.poemVoice, cate, index, gwc, in_title, in_author, false);
    }

    public void initClock(final String in_voice, final String cate, final int index,
                          final GuwenCate gwc, final String in_title, final String in_author) {
        // The clock uses a fresh player with alarm usage, installed as the shared mediaPlayer so
        // later controls act on it.
        MediaPlayer mp = new MediaPlayer();
        // The increment comes before the swap, so a worker for the previous player skips its
        // setup.
        playGen++;
        PoemApplication.mediaPlayer = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
        // The player reads as not ready and paused until the worker finishes preparing it.
        AudioControl.isMpOK = false;
        AudioControl.isPause = true;

        if (PoemApplication.bgmPlayer == null) {
            PoemApplication.bgmPlayer = new MediaPlayer();
            PoemApplication.bgmPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        }

        // The flag marks this as a clock play: no background music, clock notifications and
        // completion listeners, and a resume from the lyric position.
        setMediaPlayer(in_voice, cate, index, gwc, in_title, in_author, true);
    }
}
