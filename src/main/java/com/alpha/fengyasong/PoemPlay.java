/*
 * Plays one recited poem with scrolling lyrics and optional background music, and steps to
 * neighbouring poems of the same category. onCreate takes the poem from the intent extras, or from
 * the application's statics when restoring, sets up the players and calls init. init picks the
 * voice, loads lyrics on a thread and calls setMediaPlayer, which builds a decoding data source on
 * AudioUtil.playWorker, prepares it and publishes the playing state to PoemApplication. A timer
 * then sends message 273 once a second to MyHandle, which moves the lyric highlight. Swipes and
 * completions broadcast MUSIC_SWITCH; MusicSwitcherReceiver changes uid and calls init again, and
 * AudioUtil.playGen makes older workers give up.
 */
package com.alpha.fengyasong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PoemPlay extends AppCompatActivity implements GestureDetector.OnGestureListener {
    /**
     * Playback control view; it is handed the player and duration once prepared, and gets the
     * position on each tick.
     */
    private AudioControl audioControl;
    private ImageView MusicImage;
    private TextView MusicName;
    private TextView MusicArtist;
    private Bundle bundle;
    private LrcView lrcView;
    /**
     * Lyric lines, replaced by the processCurLrc thread and scanned by lrcIndex.
     */
    public List<LrcContent> lrcList = new ArrayList<>();
    /**
     * Last lyric index found by lrcIndex; it is kept when no line matches and reset to 0 when the
     * poem changes.
     */
    private int index = 0;
    private LrcProcess mLrcProcess;
    private GestureDetector detector;
    /**
     * Playback position in milliseconds as last sampled; it is static, so every instance of this
     * activity shares it.
     */
    public static int currentTime;
    /**
     * Poem length in milliseconds; lrcIndex searches only while currentTime is below it.
     */
    private int duration;
    /**
     * Poem player: a new one per activity, or the application's player when restoring.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Sends the once-a-second tick; cancelled when the poem changes and in onDestroy.
     */
    private Timer timer1 = null;
    /**
     * Built in onCreate on the main thread, so 273 ticks are handled where views may be touched.
     */
    private MyHandle handler;
    /**
     * Lets worker threads post toasts to the main thread.
     */
    private Handler msgHandler;
    private OkHttpClient client;
    /**
     * k_array and bg_k_array belong to the application and are shared; s_array and t_array are
     * this activity's 256-byte state and key scratch.
     */
    private byte[] k_array, s_array, t_array, bg_k_array;
    /**
     * Index before the current tick, used to detect a change of lyric line.
     */
    private int temp_i = 0;
    /**
     * Set by a "restore" extra: resume the application's player and metadata instead of starting a
     * new poem.
     */
    private boolean isRestore = false;
    /**
     * Set by a "skip" extra; the play then jumps to the first lyric, and intentVoice overrides the
     * voice setting.
     */
    private boolean isSkip = false;
    private String intentVoice = null;

    private String poemCate;
    private GuwenCate guwenCate;
    /**
     * One-based position in the category; every title, chapter and cache array is read at uid-1.
     */
    private int uid;
    public String poemTitle;
    public String poemAuthor;
    /**
     * Font setting last applied; starting at 0 makes onResume apply any other saved setting.
     */
    private int oldFont = 0;
    /**
     * True while the playback control has focus; read by onTouchEvent.
     */
    private static boolean AUDIO_STATE;
    private MusicSwitcherReceiver switcherReceiver;

    @Override
    public void takeKeyEvents(boolean get){
        super.takeKeyEvents(get);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        // Any non-null "isClock" extra marks alarm playback. The flag is static on AudioControl
        // and stays set until onDestroy clears it.
        if (bundle.getString("isClock") != null) {
            AudioControl.isClock = true;
        }
        // Stays false until a player is prepared, in setMediaPlayer or in the restore branch of
        // init.
        AudioControl.isMpOK = false;
        setContentView(R.layout.poem_detail_layout);
        Toolbar myToolbar = findViewById(R.id.poem_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) { ab.setDisplayHomeAsUpEnabled(true); }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing playReady turns any pending 273 ticks into no-ops before the page
                // closes.
                PoemApplication.playReady = false;
                PoemPlay.this.finish();
            }
        });
        // One client, with timeouts from AppSec, serves both the key request and the audio
        // downloads.
        client = new OkHttpClient.Builder()
                    .connectTimeout(AppSec.CONN_TIME, TimeUnit.SECONDS)
                    .readTimeout(AppSec.READ_TIME, TimeUnit.SECONDS)
                    .build();
        if (bundle.getString("skip") != null) {
            isSkip = true;
            intentVoice = bundle.getString("voice");
        }
        if (bundle.getString("restore") != null) {
            isRestore = true;
        }
        // When restoring, metadata comes from the statics that setMediaPlayer wrote when the
        // playing poem was prepared.
        if (isRestore) {
            poemCate = PoemApplication.playCate;
            poemTitle = PoemApplication.playTitle;
            poemAuthor = PoemApplication.playAuthor;
            uid = PoemApplication.playIndex;
        } else {
            try {
                poemCate = bundle.getString("cate");
                poemTitle = bundle.getString("title");
                poemAuthor = bundle.getString("author");
                uid = bundle.getInt("uid");
            } catch (Exception e) {
                Log.d("PoemPlay", "获取bundle数据失败");
                e.printStackTrace();
            }
        }
        guwenCate = null;
        // guwenCate is set only for categories found in guwenCateInfo; when non-null it supplies
        // the voice list, tag, chapters and title.
        if (PoemConst.guwenCateInfo.containsKey(poemCate)) {
            guwenCate = PoemConst.guwenCateInfo.get(poemCate);
        }
        if (poemCate.equals("shijing")) {
            ab.setTitle("诗经");
        } else if (poemCate.equals("sanbai")) {
            ab.setTitle("唐诗三百首");
        } else if (poemCate.equals("tsci")) {
            ab.setTitle("唐宋名家词选");
        } else if (guwenCate != null) {
            ab.setTitle(guwenCate.title);
        }
        detector = new GestureDetector(this);
        audioControl = findViewById(R.id.AudioControlId);
        lrcView = findViewById(R.id.LrcViewId);
        // A restored player may still be playing and is reused as it is; alarm playback gets
        // USAGE_ALARM so it follows the alarm volume.
        if (isRestore) {
            mediaPlayer = PoemApplication.mediaPlayer;
        } else {
            mediaPlayer = new MediaPlayer();
            if (AudioControl.isClock) {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_ALARM).build());
            } else {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            }
        }
        // One background music player serves the whole application; it is created lazily here
        // because other code releases it and sets it to null.
        if (PoemApplication.bgmPlayer == null) {
            PoemApplication.bgmPlayer = new MediaPlayer();
            PoemApplication.bgmPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        }
        handler = new MyHandle();
        msgHandler = new Handler();
        MusicImage = findViewById(R.id.MusicImagee);
        s_array = new byte[256];
        t_array = new byte[256];
        k_array = ((PoemApplication)getApplication()).k_array;
        bg_k_array = ((PoemApplication)getApplication()).bg_k_array;
        // playCnt counts the automatic next-poem advances left in play mode 1; restoring keeps
        // whatever count is left.
        if (!isRestore) {
            AudioControl.playCnt = 10;
        }
        // playReady and playAct are published before init so ticks from the new timer are handled.
        PoemApplication.playReady = true;
        PoemApplication.playAct = PoemPlay.this;
        // fromSrc 0 means first start; the receiver passes 1 for next and 2 for previous.
        init(0);
        // The receiver gets the MUSIC_SWITCH broadcasts sent by swipes and by completions in play
        // mode 1; it stays registered until onDestroy.
        switcherReceiver = new MusicSwitcherReceiver();
        IntentFilter filter = new IntentFilter("com.alpha.MUSIC_SWITCH");
        registerReceiver(switcherReceiver,filter);
        // Mirrors the control's focus into AUDIO_STATE so onTouchEvent can leave drags to the
        // control.
        audioControl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    AUDIO_STATE = true;
                } else {
                    AUDIO_STATE = false;
                }
            }
        });
        audioControl.setFocusableInTouchMode(true);
        // The hint is shown only when an alarm starts playback through a skip intent.
        if (AudioControl.isClock && isSkip) {
            ToastUtil.showShortToastCenter(PoemPlay.this,"当前使用闹钟音量播放");
        }
    }


    /**
     * Resolves the voice the same way setMediaPlayer does ("rd" becomes the random pick, then the
     * intent override, then the category fallback), so the lyrics match the audio, and reads them
     * on a new thread. readLrc is given the client and the view.
     */
    private void processCurLrc(final int fromSrc) {
        Runnable ProcessCurLrc = new Runnable() {
            @Override
            public void run() {
                lrcView = findViewById(R.id.LrcViewId);
	            mLrcProcess = new LrcProcess();
	            PoemApplication poemApp = (PoemApplication)getApplication();
	            String tempVoice = poemApp.poemVoice;
	            if (tempVoice.equals("rd")) {
	                tempVoice = poemApp.poemRdVoice;
	            }
	            if (isSkip && intentVoice != null) {
	                tempVoice = intentVoice;
	            }
	            String guwenVoice = tempVoice;
	            if (guwenCate != null) {
	                guwenVoice = getGuwenVoice(tempVoice);
	            }
	            mLrcProcess.readLrc(poemApp,getApplicationContext(),poemCate,uid,guwenVoice,client,lrcView);
	            lrcList = mLrcProcess.getLrcList();
	            lrcView.setmLrcList(lrcList);
	            // Only on a first-start restore is the player already prepared, so its duration is
	            // valid; a playing player has its position read inside lrcIndex instead.
	            if (fromSrc == 0 && isRestore) {
	                duration = mediaPlayer.getDuration();
	                if (!mediaPlayer.isPlaying()) {
	                    currentTime = mediaPlayer.getCurrentPosition();
                    }
	                lrcView.setIndex(lrcIndex());
	            }
            }
        };
        new Thread(ProcessCurLrc).start();
    }

    /**
     * Posts an empty form with version and token headers and returns the "message" field decrypted
     * by AppSec when the code is 200. Any other code toasts that message, or a generic text if it
     * is empty, and returns "". An empty token returns "" before any request. The call blocks, so
     * it must run off the main thread.
     */
    private String handle_fys_request() {
        String tempStr = "";
        String app_api_token = AppSec.getToken();
        if (app_api_token.equals("")) {
            ToastUtil.showShortToastCenter(getApplicationContext(),"系统调用出错，请稍后重试或升级版本");
            return tempStr;
        }
        FormBody formBody = new FormBody.Builder()
                .build();
        Request request = new Request.Builder()
                .url("http://auth.example:5396/appkey/")
                .post(formBody)
                .addHeader("ver", AppSec.ver)
                .addHeader("token",app_api_token)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String t_result = response.body().string();
            JSONObject t_jobj = new JSONObject(t_result);
            int res_code = t_jobj.getInt("code");
            final String errMsg = t_jobj.getString("message");
            if (200 != res_code) {
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errMsg.equals("")) {
                            ToastUtil.showShortToastCenter(getApplicationContext(),"网络访问出错或超时，请稍后重试");
                        } else {
                            ToastUtil.showShortToastCenter(getApplicationContext(),errMsg);
                        }
                    }});
            } else {
                response.close();
                tempStr = AppSec.desDecryptStr(errMsg);
            }
        } catch (Exception e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(),"网络访问出错，请检查网络连接或稍后重试");
                }});
        }
        return tempStr;
    }

    /**
     * Fills the first data_len entries of k_array with a keystream keyed by tag, title and a fixed
     * suffix, using RC4 key scheduling and generation. The same key always gives the same stream,
     * so cached bytes can be read again with a recomputed stream. data_len must not exceed
     * k_array's length; a negative length, such as an unknown Content-Length of -1, generates
     * nothing.
     */
    private void cal_k_array(String tag, String title, long data_len) throws IOException {
        // the app's key arrays are shared by every player, and s_array by both key streams here
        synchronized (k_array) {
            String tmpStr = tag + title + "fysnovel";
            byte tmpKeyb[] = tmpStr.getBytes("UTF-8");
            int tmpKeybSize = tmpKeyb.length;
            // s_array starts as the identity permutation, and t_array repeats the key bytes; with
            // a 40-byte key, t_array[45] is key byte 5.
            for (int tk=0;tk<256;tk++) {
                s_array[tk] = (byte)tk;
                t_array[tk] = tmpKeyb[tk%tmpKeybSize];
            }
            int tj = 0;
            for (int ti=0;ti<256;ti++) {
                // Masking with 0x0FF reads a signed Java byte as 0 to 255; (byte)0xF0 is -16 but
                // adds as 240.
                tj=(tj+(s_array[ti]&0x0FF)+(t_array[ti]&0x0FF))%256;
                byte tmp_byte = s_array[tj];
                s_array[tj] = s_array[ti];
                s_array[ti] = tmp_byte;
            }
            int i = 0;
            int j = 0;
            // Each output byte costs one swap, so the loop runs once per byte of audio.
            for (int k=0;k<data_len;k++) {
                i = (i+1)%256;
                j = (j+(s_array[i]&0x0FF))%256;
                byte tmp_byte = s_array[j];
                s_array[j] = s_array[i];
                s_array[i] = tmp_byte;
                int tt = ((s_array[i]&0x0FF)+(s_array[j]&0x0FF))%256;
                k_array[k] = s_array[tt];
            }
        }
    }

    /**
     * Same algorithm as cal_k_array, keyed by tag and suffix only and writing bg_k_array.
     */
    private void cal_bg_k_array(String tag, long data_len) throws IOException {
        synchronized (k_array) {
            String tmpStr = tag + "fysnovel";
            byte tmpKeyb[] = tmpStr.getBytes("UTF-8");
            int tmpKeybSize = tmpKeyb.length;
            for (int tk=0;tk<256;tk++) {
                s_array[tk] = (byte)tk;
                t_array[tk] = tmpKeyb[tk%tmpKeybSize];
            }
            int tj = 0;
            for (int ti=0;ti<256;ti++) {
                tj=(tj+(s_array[ti]&0x0FF)+(t_array[ti]&0x0FF))%256;
                byte tmp_byte = s_array[tj];
                s_array[tj] = s_array[ti];
                s_array[ti] = tmp_byte;
            }
            int i = 0;
            int j = 0;
            for (int k=0;k<data_len;k++) {
                i = (i+1)%256;
                j = (j+(s_array[i]&0x0FF))%256;
                byte tmp_byte = s_array[j];
                s_array[j] = s_array[i];
                s_array[i] = tmp_byte;
                int tt = ((s_array[i]&0x0FF)+(s_array[j]&0x0FF))%256;
                bg_k_array[k] = s_array[tt];
            }
        }
    }

    /**
     * Picks a background track and prepares bgmPlayer synchronously. bgm from 1 to the track count
     * selects that track; a larger value picks a random one. Returns false only after an
     * IOException, with a toast posted. bgm must be at least 1, which the callers ensure.
     */
    private boolean prepareBgm(PoemApplication poemApp) {
        boolean isReady = false;
        String bgmName = null;
        int bgm_fn = poemApp.bgm;
        int bgmAudioLen = poemApp.bgmAudios.length;
        if (poemApp.bgm <= bgmAudioLen) {
            bgmName = poemApp.bgmAudios[poemApp.bgm-1];
            poemApp.lastBgm = poemApp.bgm;
        } else {
            // Random pick that avoids repeating the last track. With 5 tracks and a time of 12 ms
            // mod 5 = 2, track 3 is chosen; if lastBgm is 3 it becomes 4, and a pick of 5 after 5
            // becomes 6, which wraps to 1.
            int bgm_rd_fn = (int)(System.currentTimeMillis()%bgmAudioLen)+1;
            if (bgm_rd_fn == poemApp.lastBgm) {
                bgm_rd_fn++;
                if (bgm_rd_fn > bgmAudioLen) {
                    bgm_rd_fn -= bgmAudioLen;
                }
            }
            bgm_fn = bgm_rd_fn;
            bgmName = poemApp.bgmAudios[bgm_fn-1];
            poemApp.lastBgm = bgm_fn;
        }
        try {
            String bgm_tag = "gushi-bgm-" + bgmName;
            MediaDataSource dataSource = null;
            // Bytes already held in bgmData are served from memory. Otherwise the encrypted asset
            // is streamed, and its data source is given the cache and track number.
            if (poemApp.bgmData[bgm_fn-1] != null) {
                cal_bg_k_array(bgm_tag, poemApp.bgmData[bgm_fn-1].length);
                dataSource = new ByteMediaDataSource(poemApp.bgmData[bgm_fn-1],poemApp.bg_k_array);
            } else {
                AssetFileDescriptor afd = getResources().getAssets().openFd("bgm/" + bgmName + ".m3en");
                FileInputStream fin = afd.createInputStream();
                long data_size = afd.getLength();
                cal_bg_k_array(bgm_tag, data_size);
                dataSource = new CipherDataSource(fin, data_size, poemApp.bg_k_array, poemApp.bgmData, bgm_fn);
            }
            // setDataSource is only allowed on an idle MediaPlayer, hence stop and then reset.
            if (PoemApplication.bgmPlayer.isPlaying()) {
                PoemApplication.bgmPlayer.stop();
            }
            PoemApplication.bgmPlayer.reset();
            PoemApplication.bgmPlayer.setDataSource(dataSource);
            PoemApplication.bgmPlayer.prepare();
            isReady = true;
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(),"背景音效文件访问出错");
                }});
        }
        return isReady;
    }

    /**
     * Downloads encrypted audio with a blocking GET. A failure response toasts the server body for
     * 400 (or a generic text if it is empty) and a generic text for other codes, and returns null;
     * an IOException also returns null. On success the body stream stays open, because it is
     * handed to CipherDataSource with the caches, the poem index and the category and voice.
     */
    private CipherDataSource handle_fys_cipher_mp3(String cipher_url, String tag, String title,
                            final byte[][] poemData, final byte[] poemReady,
                            final int uid, final PoemApplication poemApp, final String poemCate, final String poemVoice) {
        Request requestCipher = new Request.Builder()
                .url(cipher_url)
                .get()
                .addHeader("ver", AppSec.ver)
                .build();
        try {
            Response cipherRes = client.newCall(requestCipher).execute();
            if (!cipherRes.isSuccessful()) {
                final String errMsg = cipherRes.body().string();
                final int retCode = cipherRes.code();
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (retCode != 400) {
                            ToastUtil.showShortToastCenter(getApplicationContext(),"网络访问出错，请稍后重试");
                        } else {
                            if (errMsg.equals("")) {
                                ToastUtil.showShortToastCenter(getApplicationContext(),"网络访问出错或超时，请稍后重试");
                            } else {
                                ToastUtil.showShortToastCenter(getApplicationContext(),errMsg);
                            }
                        }
                    }});
                return null;
            }
            // Content-Length sizes the keystream; OkHttp reports -1 when the server sends none.
            long data_size = cipherRes.body().contentLength();
            cal_k_array(tag, title, data_size);
            return new CipherDataSource(cipherRes.body().byteStream(), data_size, k_array, poemData, poemReady, uid, poemApp, poemCate, poemVoice);
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(), "网络访问出错，请检查网络连接或稍后重试");
                }});
            return null;
        }
    }

    /**
     * Opens the encrypted poem bundled under poems/ in the assets, sizing the keystream from the
     * descriptor length. Returns null with a toast on IOException, so the caller can fall back to
     * the network.
     */
    private CipherDataSource handle_asset_cipher_mp3(String localPath, String tag, String title, byte[][] poemData, byte[] poemReady, int uid) {
        try {
            AssetFileDescriptor afd = getResources().getAssets().openFd("poems/" + localPath);
            FileInputStream fin = afd.createInputStream();
            long data_size = afd.getLength();
            cal_k_array(tag, title, data_size);
            return new CipherDataSource(fin, data_size, k_array, poemData, poemReady, uid, null, "", "");
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(),"应用包文件访问出错，将访问联网数据");
                }});
            return null;
        }
    }

    /**
     * Reads a copy in app-private storage; available() on a freshly opened file gives its size.
     * Returns null with a toast on failure.
     */
    private CipherDataSource handle_local_cipher_mp3(String localPath, String tag, String title, byte[][] poemData, byte[] poemReady, int uid) {
        try {
            FileInputStream fin = openFileInput(localPath);
            long data_size = fin.available();
            cal_k_array(tag, title, data_size);
            return new CipherDataSource(fin, data_size, k_array, poemData, poemReady, uid, null, "", "");
        } catch (IOException e) {
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(),"数据文件访问出错，将访问联网数据");
                }});
            return null;
        }
    }

    /**
     * Keeps the requested voice if the category lists it, else uses the category's first voice.
     * With voices [A, B], a request for C returns A. The voices array must not be empty.
     */
    private String getGuwenVoice(String tempVoice) {
        String newVoice = tempVoice;
        if (guwenCate != null) {
            int isValid = 0;
            for (int g=0;g<guwenCate.voices.length;g++) {
                if (guwenCate.voices[g].equals(tempVoice)) {
                    isValid = 1;
                }
            }
            if (isValid == 0) {
                newVoice = guwenCate.voices[0];
            }
        }
        return newVoice;
    }

    /**
     * Prepares the current poem on AudioUtil.playWorker. gen records the generation at call time,
     * and each later check drops the work once a newer init has raised AudioUtil.playGen. The
     * shared player is touched only after such a check. The worker then publishes the state,
     * handles the background music, autoplays and starts the tick timer.
     */
    private void setMediaPlayer(final int fromSrc) {
        final int gen = AudioUtil.playGen;
        Runnable CalDuration = new Runnable() {
            @Override
            public void run() {
                final int uid = PoemPlay.this.uid;     // read once: a swipe moves the field on
                PoemApplication poemApp = (PoemApplication)getApplication();
                // The expiry is 30 s ahead, formatted by the application's dateFormat; it goes
                // into both the hashed string and the URL path.
                String currentEtd = poemApp.dateFormat.format(System.currentTimeMillis()+30000);
                String guwenVoice;
                try {
                    String poemVoice = poemApp.poemVoice;
                    if (poemVoice.equals("rd")) {
                        poemVoice = poemApp.poemRdVoice;
                    }
                    if (isSkip && intentVoice != null) {
                        poemVoice = intentVoice;
                    }
                    guwenVoice = poemVoice;
                    if (guwenCate != null) {
                        guwenVoice = getGuwenVoice(poemVoice);
                    }
                    // The secret, expiry and path are digested into a signature. The digest is
                    // shared and stateful, so reset, update and digest run under its lock.
                    String token_str = AppSec.SECRET_KEY + currentEtd + "/appaudio/" + poemCate + "-" + uid + "-" + guwenVoice;
                    byte byteData[];
                    synchronized (AppSec.md) {
                        AppSec.md.reset();
                        AppSec.md.update(token_str.getBytes("UTF-8"));
                        byteData = AppSec.md.digest();
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : byteData) {
                        // Each digest byte becomes two lowercase hex digits; 0x0a gives "0a".
                        sb.append(String.format("%02x", b));
                    }
                    String encode_str = sb.toString();
                    String remote_poem_url = "http://media.example:5396/" + currentEtd + "/" + encode_str + "/appaudio/" + poemCate + "-" + uid + "-" + guwenVoice;

                    // tag and title differ per category and key the keystream, so every source for
                    // the same poem and voice gets the same stream.
                    String tag = "";
                    String title = "";
                    if (poemCate.equals("shijing")) {
                        tag = "gushi-" + poemCate + "-" + uid + "-" + guwenVoice;
                        title = PoemConst.shijing_title[uid-1];
                    } else if (poemCate.equals("sanbai")) {
                        tag = "tangshi-" + poemCate + "-" + uid + "-" + guwenVoice;
                        title = PoemConst.sanbai_title[uid-1];
                    } else if (poemCate.equals("tsci")) {
                        tag = "mingci-" + poemCate + "-" + uid + "-" + guwenVoice;
                        title = MingCiConst.tsci_title[uid-1];
                    } else if (guwenCate != null) {
                        tag = "guwen-" + guwenCate.tag + "-" + uid + "-" + guwenVoice;
                        title = guwenCate.chapters[uid-1];
                    }
                    // The ready flags are per category and voice and are created on first use,
                    // sized to the category's count. The data cache is looked up afterwards; if
                    // either is missing, the worker quits without a toast.
                    byte[] poemReady = poemApp.poem_ready.get(poemCate + "-" + guwenVoice);
                    if (poemReady == null) {
                        if (poemCate.equals("shijing")) {
                            poemReady = poemApp.initCateVoiceData("shijing", guwenVoice, PoemConst.shijing_title.length);
                        } else if (poemCate.equals("sanbai")) {
                            poemReady = poemApp.initCateVoiceData("sanbai", guwenVoice, PoemConst.sanbai_title.length);
                        } else if (poemCate.equals("tsci")) {
                            poemReady = poemApp.initCateVoiceData("tsci", guwenVoice, MingCiConst.tsci_title.length);
                        } else if (guwenCate != null) {
                            poemReady = poemApp.initCateVoiceData(guwenCate.tag, guwenVoice, guwenCate.chaptNum);
                        }
                    }
                    byte[][] poemData = poemApp.poem_data.get(poemCate + "-" + guwenVoice);
                    if (poemReady == null || poemData == null) {
                        return;
                    }
                    MediaDataSource dataSource = null;
                    // A positive ready flag means the poem's bytes are already in memory, so no
                    // file or network access is needed.
                    if (poemReady[uid - 1] > 0) {
                        cal_k_array(tag, title, poemData[uid - 1].length);
                        dataSource = new ByteMediaDataSource(poemData[uid - 1], k_array);
                        if (gen != AudioUtil.playGen) { return; }
                        mediaPlayer.reset();    // a replaced poem's worker may have left it in error
                        mediaPlayer.setDataSource(dataSource);
                    } else {
                        // Source order: the bundled asset, then a local copy flagged in
                        // poemFileReady, then the network. A failed asset or file clears the file
                        // flag and falls back to the network; a network failure ends the worker,
                        // since its toast is already posted.
                        int[] poemFileReady = poemApp.poem_file_ready.get(poemCate + "-" + guwenVoice);
                        final String localPath = poemCate + uid + "-" + guwenVoice + ".m3en";
                        if (poemApp.assetsPoems.contains(poemCate + "-" + uid)) {
                            dataSource = handle_asset_cipher_mp3(localPath, tag, title, poemData, poemReady, uid);
                            if (dataSource == null) {
                                if (poemFileReady != null) poemFileReady[uid - 1] = 0;
                                dataSource = handle_fys_cipher_mp3(remote_poem_url, tag, title, poemData, poemReady, uid, poemApp, poemCate, guwenVoice);
                                if (dataSource == null) { return; }
                            }
                        } else if (poemFileReady != null && poemFileReady[uid - 1] > 0) {
                            dataSource = handle_local_cipher_mp3(localPath, tag, title, poemData, poemReady, uid);
                            if (dataSource == null) {
                                poemFileReady[uid - 1] = 0;
                                dataSource = handle_fys_cipher_mp3(remote_poem_url, tag, title, poemData, poemReady, uid, poemApp, poemCate, guwenVoice);
                                if (dataSource == null) { return; }
                            }
                        } else {
                            dataSource = handle_fys_cipher_mp3(remote_poem_url, tag, title, poemData, poemReady, uid, poemApp, poemCate, guwenVoice);
                            if (dataSource == null) { return; }
                        }
                        if (gen != AudioUtil.playGen) { return; }
                        mediaPlayer.reset();    // a replaced poem's worker may have left it in error
                        mediaPlayer.setDataSource(dataSource);
                    }
                    // prepare blocks while the data source is read, which is why this runs on the
                    // worker.
                    mediaPlayer.prepare();
                    duration = mediaPlayer.getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Stale workers fail silently; only the current one shows the network toast.
                    if (gen != AudioUtil.playGen) { return; }
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(getApplicationContext(),"网络访问出错，请检查网络连接或稍后重试");
                        }});
                    return;
                }
                if (gen != AudioUtil.playGen) { return; }
                // Published so a later restore can reuse this player and metadata.
                PoemApplication.mediaPlayer = mediaPlayer;
                PoemApplication.playCate = poemCate;
                PoemApplication.playIndex = uid;
                PoemApplication.playVoice = guwenVoice;
                // With music on it is prepared, except for alarms. With music off the shared
                // player is released and set to null, and lastBgm -1 leaves the next random pick
                // unrestricted.
                if (poemApp.bgm > 0) {
                    if (!AudioControl.isClock) {
                        poemApp.bgmReady = prepareBgm(poemApp);
                    }
                } else {
                    if (PoemApplication.bgmPlayer != null) {
                        MediaPlayer tmpPlayer = PoemApplication.bgmPlayer;
                        PoemApplication.bgmPlayer = null;
                        poemApp.lastBgm = -1;
                        if (tmpPlayer.isPlaying()) {
                            tmpPlayer.stop();
                        }
                        tmpPlayer.reset();
                        tmpPlayer.release();
                    }
                }
                audioControl.setMediaPlayer(mediaPlayer, duration);
                String t_str = "";
                // Only shijing replaces poemTitle here, with its short title.
                if (poemCate.equals("shijing")) {
                    t_str = "诗经";
                    poemTitle = PoemConst.shijing_stitle[uid-1];
                } else if (poemCate.equals("sanbai")) {
                    t_str = "唐诗三百首";
                } else if (poemCate.equals("tsci")) {
                    t_str = "唐宋名家词选";
                } else if (guwenCate != null) {
                    t_str = guwenCate.title;
                }
                PoemApplication.playGuwen = guwenCate;
                PoemApplication.playTitle = poemTitle;
                PoemApplication.playAuthor = poemAuthor;
                // The service is used only while bound; an alarm removes the notification instead
                // of updating it.
                if (PoemApplication.servBind) {
                    if (AudioControl.isClock) {
                        PoemApplication.poemService.stopPoemNotify();
                    } else {
                        PoemApplication.poemService.setPoemInfo(poemTitle, poemAuthor, t_str);
                    }
                }
                // When autoplaying a skip outside the guwen categories with lyrics loaded,
                // playback starts at the first lyric's timestamp. Background music starts only if
                // it was prepared.
                if (PoemApplication.autoPlay > 0) {
                    //默认自动播放
                    AudioControl.isPause = false;
                    if (isSkip && guwenCate == null && lrcList.size() > 0) {
                        LrcContent lrc = lrcList.get(0);
                        mediaPlayer.seekTo(lrc.getLrcTime());
                    }
                    poemApp.isMpRun = true;
                    mediaPlayer.start();
                    if (poemApp.bgm > 0 && poemApp.bgmReady && !AudioControl.isClock) {
                        PoemApplication.bgmPlayer.start();
                    }
                } else {
                    AudioControl.isPause = true;
                }
                // isMpOK is set after playback starts or stays paused; the completion handler
                // clears it during its 2 s gaps.
                AudioControl.isMpOK = true;
                // The timer is created on a new thread; its task sends 273 after 100 ms and then
                // every 1000 ms, and MyHandle handles it on the main thread.
                Runnable timer1Task = new Runnable() {
                    @Override
                    public void run() {
                        timer1 = new Timer();
                        timer1.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(273);
                            }
                        },100,1000);
                    }};
                new Thread(timer1Task).start();
            }
        };
        AudioUtil.playWorker.execute(CalDuration);
    }

    /**
     * Starts or switches a poem; fromSrc is 0 on first start, 1 after next and 2 after previous.
     * The "rd" voice is drawn from the time: init_time % 3 of 1 selects the second code. The
     * background picture also takes the time, and lyrics begin loading in parallel.
     */
    private void init(final int fromSrc) {
        PoemApplication poemApp = (PoemApplication)getApplication();
        String tempVoice = poemApp.poemVoice;
        long init_time = System.currentTimeMillis();
        if (tempVoice.equals("rd")) {
            int r2b = (int)(init_time%3);
            switch (r2b) {
                case 0:
                    poemApp.poemRdVoice = "qv";
                    break;
                case 1:
                    poemApp.poemRdVoice = "qn";
                    break;
                case 2:
                    poemApp.poemRdVoice = "et";
                    break;
                default:
                    poemApp.poemRdVoice = "et";
                    break;
            }
        }
        CommUtils.setBackPic(MusicImage, init_time);
        processCurLrc(fromSrc);
        // Only a first-start restore keeps the running player. Otherwise playGen is raised so
        // in-flight workers give up, and both players are stopped before the new poem.
        if (fromSrc > 0 || !isRestore) {
            AudioUtil.playGen++;
            if (mediaPlayer.isPlaying()) {
	            mediaPlayer.stop();
	        }
	        mediaPlayer.reset();
	        if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying()) {
	            PoemApplication.bgmPlayer.stop();
	        }
            // a poem played with the music off released it; the music may be on again
            if (PoemApplication.bgmPlayer == null) {
                PoemApplication.bgmPlayer = new MediaPlayer();
                PoemApplication.bgmPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            }
        }
        // Set on every init. Alarms stop the music and never repeat. Mode 2 replays after 2 s
        // unless paused; mode 1 moves to the next poem after 2 s until playCnt runs out. Any other
        // mode stops at the end. Starting from 10, mode 1 advances 9 times, and the tenth
        // completion stops playback.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (AudioControl.isClock) {
                    PoemApplication poemApp = (PoemApplication)getApplication();
                    poemApp.isMpRun = false;
                    if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying()) {
                        PoemApplication.bgmPlayer.stop();
                    }
                    return;
                }
                mediaPlayer.seekTo(0);
                audioControl.setCurrentTime(0);
                if (AudioControl.playMode == 2) { //循环播放当前
                    AudioControl.isMpOK = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AudioControl.isPause) { //手动设置暂停时，isPause为true
                                mediaPlayer.start();
                            }
                            AudioControl.isMpOK = true;
                        }
                    }, 2000);
                } else if (AudioControl.playMode == 1) { //播放下一诗
                    AudioControl.playCnt--;
                    // When the count runs out, playback stops and a MUSICPLAY_BROADCAST with time
                    // 0 is sent.
                    if (AudioControl.playCnt <= 0) {
                        PoemApplication poemApp = (PoemApplication)getApplication();
                        poemApp.isMpRun = false;
                        AudioControl.isPause = true;
                        if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying()) {
                            PoemApplication.bgmPlayer.pause();
                        }
                        Intent intent = new Intent("com.alpha.MUSICPLAY_BROADCAST");
                        intent.putExtra("AudioControl", "AudioControl");
                        intent.putExtra("currentTime", 0);
                        sendBroadcast(intent);
                        return;
                    }
                    AudioControl.isMpOK = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("com.alpha.MUSIC_SWITCH");
                            intent.putExtra("NEXT", "NEXT");
                            intent.putExtra("PRE", "");
                            sendBroadcast(intent);
                            AudioControl.isMpOK = true;
                        }
                    }, 2000);
                } else { //顺序播放到尾
                    PoemApplication poemApp = (PoemApplication)getApplication();
                    poemApp.isMpRun = false;
                    if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying()) {
                        PoemApplication.bgmPlayer.stop();
                    }
                }
            }
        });
        // When a track ends and music is off, the player is released. A fixed track that is still
        // selected is replayed from the start, but only resumes if the poem is running. A random
        // or changed choice prepares a new track.
        if (PoemApplication.bgmPlayer != null) {
            PoemApplication.bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PoemApplication poemApp = (PoemApplication)getApplication();
                    if (poemApp.bgm <= 0) {
                        MediaPlayer tmpPlayer = PoemApplication.bgmPlayer;
                        PoemApplication.bgmPlayer = null;
                        poemApp.lastBgm = -1;
                        if (tmpPlayer.isPlaying()) {
                            tmpPlayer.stop();
                        }
                        tmpPlayer.reset();
                        tmpPlayer.release();
                    } else {
                        if (poemApp.bgm <= poemApp.bgmAudios.length && poemApp.bgm == poemApp.lastBgm) {
                            mp.seekTo(0);
                            if (poemApp.isMpRun) {
                                mp.start();
                            }
                        } else {
                            poemApp.bgmReady = prepareBgm(poemApp);
                            if (poemApp.bgmReady && poemApp.isMpRun) {
                                mp.start();
                            }
                        }
                    }
                }
            });
        }
        MusicArtist = findViewById(R.id.MusicArtist);
        MusicName = findViewById(R.id.MusicName);
        MusicName.setText(poemTitle);
        MusicArtist.setText(poemAuthor);
        // A new or switched poem is prepared on the worker. A restore uses the running player's
        // duration and position directly and starts the timer at once.
        if (fromSrc > 0 || !isRestore) {
            setMediaPlayer(fromSrc);
        } else {
            audioControl.setMediaPlayer(mediaPlayer,mediaPlayer.getDuration());
            audioControl.setCurrentTime(mediaPlayer.getCurrentPosition());
            AudioControl.isMpOK = true;
            Runnable timer1Task = new Runnable() {
                @Override
                public void run() {
                    timer1 = new Timer();
                    timer1.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(273);
                        }
                    },100,1000);
                }};
            new Thread(timer1Task).start();
        }
    }

    /**
     * While the control has focus, drags go to it and are consumed; everything else goes to the
     * gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_MOVE && AUDIO_STATE){
            //如果播放管理器获得了焦点，则不再拦截触摸事件
            audioControl.requestFocus();
            return true;
        }
        return detector.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause.
        MobclickAgent.onPageStart("PoemPlay");
        PoemApplication poemApp = (PoemApplication)getApplication();
        // The font is reapplied only when the saved setting has changed since it was last applied.
        if (poemApp.pageFont != oldFont) {
            Typeface tf = CommUtils.getPageFont(poemApp);
            CommUtils.replaceFont(getWindow().getDecorView(), tf);
            lrcView.updateFont(poemApp);
            oldFont = poemApp.pageFont;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * In alarm mode swipes are ignored. A horizontal travel of at least 300 px at a speed of at
     * least 40 moves to a neighbour: down at x=800 and up at x=450 gives 350, so next; the reverse
     * gives previous. Handled flings are passed on to the lyric view, and false is returned.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        if (AudioControl.isClock) {
            return false;
        }
        if (e1.getX()-e2.getX()>=300 && Math.abs(velocityX)>=40) {
            Intent intent = new Intent();
            intent.setAction("com.alpha.MUSIC_SWITCH");
            intent.putExtra("NEXT", "NEXT");
            intent.putExtra("PRE", "");
            sendBroadcast(intent);
        } else if ((e2.getX()-e1.getX())>=300 && Math.abs(velocityX)>=40) {
            Intent intent = new Intent();
            intent.setAction("com.alpha.MUSIC_SWITCH");
            intent.putExtra("NEXT", "");
            intent.putExtra("PRE", "PRE");
            sendBroadcast(intent);
        }
        //传递fling手势给LrcView
        lrcView.onFling(e1,e2,velocityX,velocityY);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Moves uid one step with wraparound: next after the last poem gives 1, previous before 1
     * gives the last. It then updates the title and author (shijing keeps its author), clears the
     * tick state and queued callbacks, including the delayed completion runnables, and calls init.
     */
    public class MusicSwitcherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both senders fill NEXT and PRE; an empty string means not that direction.
            if (!intent.getStringExtra("NEXT").isEmpty() && intent.getStringExtra("NEXT").equals("NEXT")) {
                if (mediaPlayer.isPlaying()) {
	                mediaPlayer.stop();
	            }
                uid += 1;
                if (poemCate.equals("shijing")) {
                    if (uid > PoemConst.shijing_title.length) {
                        uid = 1;
                    }
                    poemTitle = PoemConst.shijing_title[uid-1];
                } else if (poemCate.equals("sanbai")) {
                    if (uid > PoemConst.sanbai_title.length) {
                        uid = 1;
                    }
                    poemTitle = PoemConst.sanbai_title[uid-1];
                    poemAuthor = PoemConst.sanbai_author[uid-1];
                } else if (poemCate.equals("tsci")) {
                    if (uid > MingCiConst.tsci_title.length) {
                        uid = 1;
                    }
                    poemTitle = MingCiConst.tsci_title[uid-1];
                    poemAuthor = MingCiConst.tsci_author[uid-1];
                } else if (guwenCate != null) {
                    if (uid > guwenCate.chaptNum) {
                        uid = 1;
                    }
                    poemTitle = guwenCate.chapters[uid-1];
                    poemAuthor = guwenCate.chaptAuthors[uid-1];
                } else {
                    return;
                }
                index = 0;
                currentTime = 0;
                // Cancelling the timer and clearing the queue stop ticks for the old poem before
                // the new one is prepared.
                if (timer1 != null) {
                    timer1.cancel();
                }
                handler.removeCallbacksAndMessages(null);
                // In mode 1 an exhausted count is refilled, so a manual switch re-enables the
                // automatic advance.
                if (AudioControl.playMode == 1 && AudioControl.playCnt <= 0) {
                    AudioControl.playCnt = 10;
                }
                AudioControl.isMpOK = false;
                AudioControl.isPause = true; //设置暂停，播放完成时才能连续播放
                // Detaches the control from the player until the new poem is prepared.
                audioControl.setMediaPlayer(null,1000);
                init(1);
            } else if (intent.getStringExtra("PRE").equals("PRE")) {
                if (mediaPlayer.isPlaying()) {
	                mediaPlayer.stop();
	            }
	            uid -= 1;
                if (poemCate.equals("shijing")) {
                    if (uid <= 0) {
                        uid = PoemConst.shijing_title.length;
                    }
                    poemTitle = PoemConst.shijing_title[uid-1];
                } else if (poemCate.equals("sanbai")) {
                    if (uid <= 0) {
                        uid = PoemConst.sanbai_title.length;
                    }
                    poemTitle = PoemConst.sanbai_title[uid-1];
                    poemAuthor = PoemConst.sanbai_author[uid-1];
                } else if (poemCate.equals("tsci")) {
                    if (uid <= 0) {
                        uid = MingCiConst.tsci_title.length;
                    }
                    poemTitle = MingCiConst.tsci_title[uid-1];
                    poemAuthor = MingCiConst.tsci_author[uid-1];
                } else if (guwenCate != null) {
                    if (uid <= 0) {
                        uid = guwenCate.chaptNum;
                    }
                    poemTitle = guwenCate.chapters[uid-1];
                    poemAuthor = guwenCate.chaptAuthors[uid-1];
                } else {
                    return;
                }
                index = 0;
                currentTime = 0;
                if (timer1 != null) {
                    timer1.cancel();
                }
                handler.removeCallbacksAndMessages(null);
                // Same refill as for next, so moving back also restarts the automatic advance.
                if (AudioControl.playMode == 1 && AudioControl.playCnt <= 0) {
                    AudioControl.playCnt = 10;
                }
                AudioControl.isMpOK = false;
                AudioControl.isPause = true; //设置暂停，播放完成时才能连续播放
                audioControl.setMediaPlayer(null,1000);
                init(2);
            }
        }
    }

    /**
     * Uses the live position if playing, else the last sampled one. Before the first lyric it
     * gives -1; strictly between line i and line i+1 it gives i; after the last line, the last
     * index. With lines at 0, 4000 and 9000 ms and a position of 5000, it gives 1. An empty list,
     * or a position at or past duration, keeps the previous index.
     */
    public int lrcIndex() {
        if(mediaPlayer.isPlaying()) {
            currentTime = mediaPlayer.getCurrentPosition();
        }
        if(currentTime < duration) {
            for (int i = 0; i < lrcList.size(); i++) {
                if (i < lrcList.size() - 1) {
                    if (currentTime < lrcList.get(i).getLrcTime() && i == 0) {
                        index = -1;
                        break;
                    }
                    if (currentTime > lrcList.get(i).getLrcTime() && currentTime < lrcList.get(i + 1).getLrcTime()) {
                        index = i;
                        break;
                    }
                }
                if (i == lrcList.size() - 1 && currentTime > lrcList.get(i).getLrcTime()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Ticks are skipped while the page is closing or the player is stopped. Otherwise the lyric
     * line and the control's position are refreshed, and a change of line plays the text_out
     * animation.
     */
    private class MyHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 273: {
                    if (!PoemApplication.playReady) {
                        break;
                    }
                    if (!mediaPlayer.isPlaying()) {
                        break;
                    }
                    temp_i = index;
                    lrcView.setIndex(lrcIndex());
                    lrcView.invalidate();
                    audioControl.setCurrentTime(mediaPlayer.getCurrentPosition());
                    if(temp_i != index){
                        lrcView.setAnimation(AnimationUtils.loadAnimation(PoemPlay.this,R.anim.text_out));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Message 274 starts the rotation animation on the background picture.
     */
    private class MyHandler2 extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 274){
                MusicImage.setAnimation(AnimationUtils.loadAnimation(PoemPlay.this,R.anim.image_rotate));//启动动画
            }
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears playReady. Outside alarm mode the player keeps playing and stays referenced
        // by PoemApplication for a later restore. In alarm mode the player is released and the
        // music is stopped before the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PoemApplication.playReady = false;
            if (AudioControl.isClock) {
                AudioControl.isPause = true;
                PoemApplication.mediaPlayer = null;
                PoemApplication.playTitle = "";
                PoemApplication.playChanged = true;
                audioControl.setMediaPlayer(null,1000);
                // The player is stopped only if it is prepared and playing; clockRun is cleared
                // with it.
                if (AudioControl.isMpOK && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    PoemApplication.clockRun = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                MediaPlayer tmpPlayer = null;
                if (PoemApplication.bgmPlayer != null) {
                    tmpPlayer = PoemApplication.bgmPlayer;
                    if (tmpPlayer.isPlaying()) {
                        tmpPlayer.stop();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        PoemApplication.playReady = false;
        // Alarm cleanup, which runs only if Back has not already released the player; Back sets
        // both references to null. The alarm flag is cleared here so later plays use normal audio.
        if (AudioControl.isClock) {
            AudioControl.isClock = false;
            AudioControl.isPause = true;
            PoemApplication.playTitle = "";
            PoemApplication.playChanged = true;
            if (mediaPlayer != null && PoemApplication.mediaPlayer != null) {
                audioControl.setMediaPlayer(null, 1000);
                PoemApplication.mediaPlayer = null;
                if (AudioControl.isMpOK && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    PoemApplication.clockRun = false;
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onDestroy();
        // Cancelling the timer and clearing the handler stop ticks that would reach this destroyed
        // activity.
        if (timer1 != null) { timer1.cancel(); }
        handler.removeCallbacksAndMessages(null);
	    unregisterReceiver(switcherReceiver);

    }

    /**
     * Public way to stop ticks; the field is set to null, so a second call does nothing.
     */
    public void cancelTimer() {
        if(timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page tracking ends here and restarts in onResume.
        MobclickAgent.onPageEnd("PoemPlay");
    }

}
