/*
 * Holds process-wide playback state plus the app's file, download and alarm helpers. Static fields
 * share the current poem, the players and the service across screens, while instance fields keep
 * per-category download flags, clock settings and one HTTP client. onCreate allocates the buffers
 * and maps and opens the database and client. doInitClock must then run so that category counts
 * exist before the ready-flag files are parsed and the clock files are loaded. Download methods
 * fetch a file, save it in private storage, set the item's flag and rewrite the whole ready file.
 * Clock methods turn the loaded settings into AlarmManager broadcasts keyed by minute of day, and
 * the clash checks test a new time against existing alarms.
 */
package com.alpha.fengyasong;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 全局的变量定义和函数方法基类
 */

public class PoemApplication extends Application {

    public static int autoPlay=1;           //(全局标志)自动播放设置(0:关闭/1:打开)，
    public static int playIndex;  //当前播放的诗集或词集的序号
    public static String playTitle=""; //当前播放的诗集或词集的标题
    public static String playVoice="";  //当前播放的诗集或词集的语音
    public static String playCate=""; //当前播放的诗集或词集的分类
    public static String playAuthor=""; //当前播放的诗集或词集的作者
    public static boolean playReady;  //当前播放的诗集或词集是否已完成加载
    public static MediaPlayer mediaPlayer; //诗词语音的播放器
    public static MediaPlayer bgmPlayer;   //背景音乐的播放器
    public static boolean playChanged;    //播放器当前数据或状态是否已改变
    public static PoemService poemService; //诗词语音播放的服务
    public static PoemPlay playAct;       //诗词语音播放页面的实例
    public static PoemRead readAct;       //诗赋词古文阅读播放页面的实例
    public static GuwenCate playGuwen;   //当前播放的古文对象
    public static boolean readReady;  //当前阅读的诗集或词集是否已完成加载
    public static boolean reConnect;   //下载语音文件是否需要强制联网重连
    public static boolean servBind;    //是否已绑定PoemService

    /**
     * Filled once in onCreate from a fixed array; because it is a HashSet, repeated entries
     * collapse into one.
     */
    public HashSet<String> assetsPoems;
    public int showAd1=0;            //是否显示开屏广告
    public int adRec=1;              //是否启动广告推荐
    public int refMszs=1;            //是否刷新明诗赏析
    public int refBuzhu=1;           //是否刷新诗句注解
    public int feedback=1;           //是否打开信息反馈
    public int bgm=100;             //背景音乐设置
    public int pageFont=0;          //页面字体（0：正常字体/1：屏显字体）
    /**
     * Opened writable in onCreate through FysDBHelper and kept in this field for other code to
     * use.
     */
    public SQLiteDatabase fysDb;
    public byte[] k_array;          //语音数据存储变量
    public byte[][] bgmData;     //背景音乐数据存储变量
    public byte[] bg_k_array;    //后台下载的语音数据存储变量

    public int lastBgm=-1;    //最后一次播放的背景音
    public int gRecCate=0;    //最后一次打开的推荐类别
    public boolean gShowShiyi=true;
    public int exploreBold=1;    //最后一次设置的标题加粗设置

    public String guwenCate="";    //古文的类别

    public boolean updateFavor=false;    //是否已更新收藏的版本

    public boolean app_mod_clock=false;  //是否进入了配置闹钟模式
    public int mAlarmKey=-1;      //唤起的闹钟参数

    //按需下载的诗词语音有关的变量
    public HashMap<String, String[]> lrc_data;  //各诗词的记录歌词属性的字符串
    /**
     * Item count per category tag, filled by initCatePoemNum. readVoiceReadyFile uses it both to
     * skip unknown tags and to size each flag array, so it must be filled before any ready file is
     * read.
     */
    private HashMap<String, Integer> mCatePoemNum;       //记录各语音类型包含诗词的数量
    /**
     * Hour labels for the fixed-hour picker, built in onCreate, with one extra entry at the end
     * for the unselected state.
     */
    public ArrayList<String> mZdianList;       //用于定点选择转换

    public SimpleDateFormat dateFormat;

    @Override
    public void onCreate() {
        super.onCreate();

        // 在调用任何SDK初始化函数前，务必调用该方法，不能采集任何设备信息和使用任何功能
        UMConfigure.preInit(this, "", "Umeng");
        // 字体样式初始化
        CommUtils.loadFonts(this);

        // 1536000 bytes is 1.5 × 1024000, so the foreground buffer is half again as large as the
        // 1024000-byte background buffer below.
        k_array = new byte[1536000]; //默认采用1.5M内存空间
        bg_k_array = new byte[1024000]; //后台下载数据默认采用1M内存空间
        poem_ready=new HashMap<>();
        poem_data=new HashMap<>();
        lrc_ready=new HashMap<>();
        lrc_data=new HashMap<>();
        poem_file_ready=new HashMap<>();
        lrc_file_ready=new HashMap<>();
        // Each clock array has one slot per hour of the day, with index 0 being midnight;
        // readClockDefFile and readZdianConfFile fill them later.
        clock_zdian=new String[24];
        clock_zdian_poem=new String[24];
        clock_zdian_conf=new String[24];
        user_clock_list=new ArrayList<>();
        user_clock_map=new HashMap<>();
        mClockMinutes=new HashSet<>();
        dateFormat = new SimpleDateFormat("");

        //生成定点选择备用转换表
        mZdianList = new ArrayList<>();
        String[] spaceStr=new String[]{"","","","","","","","","","","",""};
        // Each pass adds hour val1 (skipped on the first pass) and then val2, each prefixed by
        // spaceStr[i]. Tracing it: i=0 gives val1=23 and val2=0, so only hour 0 is added; i=1
        // gives 1 and 2; i=11 gives 21 and 22. The list therefore holds hours 0 to 22 in order
        // before the final entry.
        for(int i=0;i<12;++i)
        {
            int val1 = (i*2+23)%24;
            int val2 = (val1+1)%24;
            if(i>0) mZdianList.add(spaceStr[i]+val1+"");
            mZdianList.add(spaceStr[i]+val2+"");
        }
        mZdianList.add("");   //最后为定点未选中时的显示

        // 需跳过下载语音文件的诗词集合
        String[] assetsPoems={
                ""
        };
        this.assetsPoems = new HashSet<String>(Arrays.asList(assetsPoems));


        // 背景音乐数据(暂未载入内存)
        bgmData=new byte[bgmAudios.length][];
        // bgmAudios is set by a field initialiser, which runs before onCreate, so its length is
        // already known here. Each slot stays null until its audio is loaded.
        for(int i=0;i<bgmAudios.length;++i){
            bgmData[i] = null;
        }

        fysDb = new FysDBHelper(getApplicationContext()).getWritableDatabase();
        // These timeouts, taken from AppSec, apply to every request that the two download methods
        // send through this client.
        client = new OkHttpClient.Builder().connectTimeout(AppSec.CONN_TIME, TimeUnit.SECONDS)
                .readTimeout(AppSec.READ_TIME, TimeUnit.SECONDS).build();

        // 明词作者分类索引
        tsciAuthorDict = new HashMap<>();
        // Maps each author name to its index in tsci_author_list; if a name repeats, put keeps the
        // later index.
        for(int i=0; i<MingCiAuthorZhujie.tsci_author_list.length; ++i)
            tsciAuthorDict.put(MingCiAuthorZhujie.tsci_author_list[i], i);

        // 明词注解分类索引
        tsciZhujieDict = new HashMap<>();
        // Same mapping for annotation tags: tag to its position in tsci_zhujie_tag.
        for(int i=0; i<MingCiAuthorZhujie.tsci_zhujie_tag.length; ++i)
            tsciZhujieDict.put(MingCiAuthorZhujie.tsci_zhujie_tag[i], i);

        // Publishes the bound service to the static poemService field. On disconnection both
        // poemService and servBind are cleared, so callers see the service as gone.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                poemService = ((PoemService.PoemBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                poemService = null;
                servBind=false;
            }
        };
    }

    // 检查当前播放数据与要求播放的数据是否一致
    public boolean isSamePlay(Intent intent) {
        // Reads the cate and uid extras, so the intent must carry an extras bundle.
        return isSamePlay(intent.getExtras().getString("cate"), intent.getExtras().getInt("uid"));
    }

    /**
     * Matches when category and index equal the current playback and either no voice is preferred
     * (poemVoice empty) or the preferred voice is the one playing.
     */
    public boolean isSamePlay(String cate, int uid){
        if(cate.equals(playCate) && uid==playIndex) {
            if(poemVoice.equals("")) return true;
            if(poemVoice.equals(playVoice)) return true;
        }
        return false;
    }


    //默认的语音播放设置
    public String poemVoice="et";
    public String poemRdVoice="";
    /**
     * Keys in these maps are a category tag, a hyphen and a voice name, for example shijing-et.
     */
    public HashMap<String, byte[]> poem_ready;
    public HashMap<String, byte[]> lrc_ready;
    public HashMap<String, byte[][]> poem_data;
    /**
     * One int per item, where 1 means that item's file has been saved locally; the index is uid-1.
     */
    public HashMap<String, int[]> poem_file_ready;        //记录各语音文件的本地已就绪状态

    /**
     * Creates a zeroed readiness array and an array of len null data slots, and registers both
     * under cateTag-voiceName, replacing any earlier pair for that key. The returned array is the
     * one stored in poem_ready, so writes through it are seen via the map.
     */
    public byte[] initCateVoiceData(String cateTag, String voiceName, int len) {
        byte[] voiceReady=new byte[len];
        for(int i=0; i<len; ++i) voiceReady[i]=(byte)0;
        poem_ready.put(cateTag+"-"+voiceName, voiceReady);
        byte[][] voiceData=new byte[len][];
        poem_data.put(cateTag+"-"+voiceName, voiceData);
        return poem_ready.get(cateTag+"-"+voiceName);
    }

    /**
     * Same as initCateVoiceData but for lyrics: the data slots are Strings and are held in
     * lrc_data.
     */
    public byte[] initCateLrcData(String cateTag, String voiceName, int len) {
        byte[] voiceReady=new byte[len];
        for(int i=0; i<len; ++i) voiceReady[i]=(byte)0;
        lrc_ready.put(cateTag+"-"+voiceName, voiceReady);
        String[] lrcData=new String[len];
        lrc_data.put(cateTag+"-"+voiceName, lrcData);
        return lrc_ready.get(cateTag+"-"+voiceName);
    }

    public OkHttpClient client=null;

    // 背景音
    public String[] bgmAudios={
            "hulushi",
            "liaoming",
            "guzheng",
            "yusheng",
            "dongxiao",
    };

    public static boolean clockRun;  //闹钟播放状态

    // 背景音是否已就绪
    public boolean bgmReady=false;

    public boolean isMpRun = false;

    public ServiceConnection serviceConnection;

    /**
     * Minute-of-day values (hour*60+minute) of the alarms currently scheduled by this class; the
     * same numbers serve as the PendingIntent request codes.
     */
    public HashSet<Integer> mClockMinutes;

    /**
     * Both dictionaries are filled in onCreate from the MingCiAuthorZhujie arrays.
     */
    public HashMap<String, Integer> tsciAuthorDict;
    public HashMap<String, Integer> tsciZhujieDict;

    //判断是否有网络
    public boolean isNetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network, so a null NetworkInfo is never
        // dereferenced.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Per-hour flag strings. "0" means no fixed-hour alarm is defined for that hour, and
     * isZhengClash treats only "1" as active.
     */
    public String[] clock_zdian;
    /**
     * Second per-hour array, loaded from the second line of clock_def.conf.
     */
    public String[] clock_zdian_poem;
    /**
     * Per-hour comma-separated settings. Field 2 is the ring count, field 3 the gap in minutes,
     * and field 4 holds seven ';' day flags, Monday first.
     */
    public String[] clock_zdian_conf;
    /**
     * One raw comma-separated line per user alarm. Fields 0 and 1 are hour and minute, fields 5
     * and 6 are ring count and gap, and field 7 holds the seven day flags.
     */
    public ArrayList<String> user_clock_list;
    /**
     * Maps hour*60+minute of each user alarm to its index in user_clock_list.
     */
    public HashMap<Integer, Integer> user_clock_map;

    // 读取各语音的文件就绪标志
    public boolean initPoemReadyFile(boolean syncName){
        // Each voice is read in its own statement, so a failure for one voice does not stop the
        // others from loading. The result is true only when all three succeed.
        boolean readyOK1=readVoiceReadyFile("et", syncName);
        boolean readyOK2=readVoiceReadyFile("qv", syncName);
        boolean readyOK3=readVoiceReadyFile("qn", syncName);
        return readyOK1 && readyOK2 && readyOK3;
    }

    // 按语音类型依次初始化诗词读取标志
    void checkFileReady(HashMap<String, int[]> fileReadyFlag, String voiceName, boolean syncName){
        // 检查shijing状态数据是否初始化
        if(fileReadyFlag.get("shijing-"+voiceName)==null)
            initShijingVoiceReady(voiceName, syncName);
        // 检查sanbai状态数据是否初始化
        if(fileReadyFlag.get("sanbai-"+voiceName)==null)
            initSanbaiVoiceReady(voiceName, syncName);
        // 检查tsci状态数据是否初始化
        if(fileReadyFlag.get("tsci-"+voiceName)==null)
            initTsciVoiceReady(voiceName, syncName);
        // 检查guwen状态数据是否初始化
        for(int k=0; k<PoemConst.guwenCateList.size(); ++k){
            // Any category missing from the map gets an all-zero array; arrays already read from
            // the file are left as they are.
            GuwenCate guwenCate=PoemConst.guwenCateList.get(k);
            if(fileReadyFlag.get(guwenCate.tag+"-"+voiceName)==null)
                initGuwenVoiceReady(guwenCate, voiceName, syncName);
        }
    }

    // 读取语音文件就绪标志文件，文件不存在时初始化
    private boolean readVoiceReadyFile(String voiceName, boolean syncName){
        // syncName selects the file and the map: true reads poem_<voice>.ready into
        // poem_file_ready, and false reads <voice>.ready into lrc_file_ready.
        FileInputStream statusInput;
        try {
            if(syncName) statusInput=openFileInput("poem_"+voiceName+".ready");
            else statusInput=openFileInput(voiceName+".ready");
        } catch (FileNotFoundException e) {
            // A missing file is not an error: a fresh all-zero file is written, and the result of
            // that write is returned.
            return initVoiceReadyFile(voiceName, syncName);
        }
        BufferedReader fileBR=new BufferedReader(new InputStreamReader(statusInput));
        String fileLine;
        String[] sepLine, flagParts;
        try {
            //依次读取各行的“分类:标志列表”
            while ((fileLine = fileBR.readLine()) != null) {
                // Each line has the form tag:f0,f1,... For example, sanbai:1,0,1 marks items 1 and
                // 3 as saved.
                sepLine=fileLine.split(":");
                String cateTag=sepLine[0];
                //未知的分类跳过
                if(!mCatePoemNum.containsKey(cateTag)) continue;
                // The current count from mCatePoemNum, not the file, sets the array length.
                // mCatePoemNum must already be filled by initCatePoemNum.
                int itemNumCurr=mCatePoemNum.get(cateTag);
                flagParts=sepLine[1].split(",");
                int[] dataFlagArr=new int[itemNumCurr];
                // 默认语音文件都需要下载
                for(int i=0; i<itemNumCurr; ++i) {
                    if(i<flagParts.length){
                        try{
                            dataFlagArr[i]=Integer.parseInt(flagParts[i]);
                        }catch(NumberFormatException nfe){
                            dataFlagArr[i]=0;
                        }
                    } else dataFlagArr[i]=0;
                }
                // put replaces any array already held for this key.
                if(syncName) poem_file_ready.put(cateTag+"-"+voiceName, dataFlagArr);
                else lrc_file_ready.put(cateTag+"-"+voiceName, dataFlagArr);
            }
            // 检查诗词状态数据是否都已初始化
            if(syncName) checkFileReady(poem_file_ready, voiceName, syncName);
            else checkFileReady(lrc_file_ready, voiceName, syncName);
            fileBR.close();
        } catch (IOException e) {
            // On a read error the map may hold only the lines parsed so far.
            return false;
        }

        return true;
    }

    public HashMap<String, int[]> lrc_file_ready;        //记录各歌词文件的本地已就绪状态

    // 初始化语音文件就绪标志文件
    private boolean initVoiceReadyFile(String voiceName, boolean syncName) {
        // Writes one all-zero line per category in the order shijing, sanbai, tsci, then each
        // guwen category, and registers matching zero arrays through the init helpers. The last
        // guwen line gets no trailing newline.
        try {
            FileOutputStream statusOutput;
            if(syncName) statusOutput=openFileOutput("poem_"+voiceName+".ready", MODE_PRIVATE);
            else statusOutput=openFileOutput(voiceName+".ready", MODE_PRIVATE);
            BufferedWriter fileBW=new BufferedWriter(new OutputStreamWriter(statusOutput));
            //初始化shijing
            initShijingVoiceReady(voiceName, syncName);
            // A line for n items is the tag, ":0", then n-1 more ",0"; with 3 items that is
            // shijing:0,0,0.
            StringBuilder infoLine=new StringBuilder("shijing:0");
            for(int i=1; i<PoemConst.shijing_stitle.length; ++i) infoLine.append(",0");
            fileBW.write(infoLine.toString());
            fileBW.newLine();
            //初始化sanbai
            initSanbaiVoiceReady(voiceName, syncName);
            infoLine=new StringBuilder("sanbai:0");
            for(int i=1; i<PoemConst.sanbai_title.length; ++i) infoLine.append(",0");
            fileBW.write(infoLine.toString());
            fileBW.newLine();
            //初始化tsci
            initTsciVoiceReady(voiceName, syncName);
            infoLine=new StringBuilder("tsci:0");
            for(int i=1; i<MingCiConst.tsci_title.length; ++i) infoLine.append(",0");
            fileBW.write(infoLine.toString());
            fileBW.newLine();
            //初始化guwen
            for(int k=0; k<PoemConst.guwenCateList.size(); ++k){
                GuwenCate guwenCate=PoemConst.guwenCateList.get(k);
                initGuwenVoiceReady(guwenCate, voiceName, syncName);
                infoLine=new StringBuilder(guwenCate.tag+":0");
                for(int i=1; i<guwenCate.chaptNum; ++i) infoLine.append(",0");
                fileBW.write(infoLine.toString());
                if(k!=PoemConst.guwenCateList.size()-1) fileBW.newLine();
            }
            fileBW.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 初始化shijing诗词语音下载标志
    private void initShijingVoiceReady(String voiceName, boolean syncName) {
        // The array length equals the category's item count and every entry is 0. It is stored
        // under shijing-<voice> in the map chosen by syncName.
        int[] readyFlag=new int[PoemConst.shijing_stitle.length];
        // 默认语音文件都需要下载
        readyFlag[0]=0;
        for(int i=1; i< PoemConst.shijing_stitle.length; ++i) readyFlag[i]=0;
        if(syncName) poem_file_ready.put("shijing-"+voiceName, readyFlag);
        else lrc_file_ready.put("shijing-"+voiceName, readyFlag);
    }

    // 初始化sanbai诗词语音下载标志
    private void initSanbaiVoiceReady(String voiceName, boolean syncName) {
        // Same as the shijing case, sized by sanbai_title and stored under sanbai-<voice>.
        int[] readyFlag=new int[PoemConst.sanbai_title.length];
        // 默认语音文件都需要下载
        readyFlag[0]=0;
        for(int i=1; i< PoemConst.sanbai_title.length; ++i) readyFlag[i]=0;
        if(syncName) poem_file_ready.put("sanbai-"+voiceName, readyFlag);
        else lrc_file_ready.put("sanbai-"+voiceName, readyFlag);
    }

    // 初始化tsci诗词语音下载标志
    private void initTsciVoiceReady(String voiceName, boolean syncName) {
        // Same again, sized by MingCiConst.tsci_title and stored under tsci-<voice>.
        int[] readyFlag=new int[MingCiConst.tsci_title.length];
        // 默认语音文件都需要下载
        readyFlag[0]=0;
        for(int i=1; i< MingCiConst.tsci_title.length; ++i) readyFlag[i]=0;
        if(syncName) poem_file_ready.put("tsci-"+voiceName, readyFlag);
        else lrc_file_ready.put("tsci-"+voiceName, readyFlag);
    }

    // 初始化guwen诗词语音下载标志
    private void initGuwenVoiceReady(GuwenCate guwenCate, String voiceName, boolean syncName) {
        // Sized by the category's chaptNum and stored under its own tag, so each guwen category
        // gets its own key.
        int[] readyFlag=new int[guwenCate.chaptNum];
        // 默认语音文件都需要下载
        readyFlag[0]=0;
        for(int i=1; i<guwenCate.chaptNum; ++i) readyFlag[i]=0;
        if(syncName) poem_file_ready.put(guwenCate.tag+"-"+voiceName, readyFlag);
        else lrc_file_ready.put(guwenCate.tag+"-"+voiceName, readyFlag);
    }

    // 初始化各诗集的诗词数量
    public void initCatePoemNum() {
        // Replaces all counts on each call. doInitClock calls PoemConst.initGuwenCate just before
        // this, then reads the guwen list here.
        mCatePoemNum=new HashMap<>();
        mCatePoemNum.put("shijing", PoemConst.shijing_stitle.length);
        mCatePoemNum.put("sanbai", PoemConst.sanbai_title.length);
        mCatePoemNum.put("tsci", MingCiConst.tsci_title.length);
        for(int k=0; k<PoemConst.guwenCateList.size(); ++k){
            GuwenCate guwenCate=PoemConst.guwenCateList.get(k);
            mCatePoemNum.put(guwenCate.tag, guwenCate.chaptNum);
        }
    }

    // 输出语音文件就绪标志文件
    public boolean outputVoiceReadyFile(String voiceName, boolean syncName){
        // Rewrites the whole file from the in-memory map in the layout initVoiceReadyFile
        // produces. The shijing and sanbai lines end with a newline, tsci has none, and each guwen
        // line is preceded by one. Categories with no array are left out.
        try {
            FileOutputStream statusOutput;
            if(syncName) statusOutput=openFileOutput("poem_"+voiceName+".ready", MODE_PRIVATE);
            else statusOutput=openFileOutput(voiceName+".ready", MODE_PRIVATE);
            BufferedWriter fileBW=new BufferedWriter(new OutputStreamWriter(statusOutput));
            HashMap<String, int[]> fileReadyFlag;
            if(syncName) fileReadyFlag=poem_file_ready;
            else fileReadyFlag=lrc_file_ready;
            //输出shijing
            int[] readyFlag=fileReadyFlag.get("shijing-"+voiceName);
            if(readyFlag!=null){
                // Each line starts from readyFlag[0], so every stored array must have at least one
                // entry.
                StringBuilder infoLine=new StringBuilder("shijing:"+readyFlag[0]);
                for(int i=1; i<readyFlag.length; ++i) infoLine.append(",").append(readyFlag[i]);
                fileBW.write(infoLine.toString());
                fileBW.newLine();
            }
            //输出sanbai
            readyFlag=fileReadyFlag.get("sanbai-"+voiceName);
            if(readyFlag!=null){
                StringBuilder infoLine=new StringBuilder("sanbai:"+readyFlag[0]);
                for(int i=1; i<readyFlag.length; ++i) infoLine.append(",").append(readyFlag[i]);
                fileBW.write(infoLine.toString());
                fileBW.newLine();
            }
            //输出tsci
            readyFlag=fileReadyFlag.get("tsci-"+voiceName);
            if(readyFlag!=null){
                StringBuilder infoLine=new StringBuilder("tsci:"+readyFlag[0]);
                for(int i=1; i<readyFlag.length; ++i) infoLine.append(",").append(readyFlag[i]);
                fileBW.write(infoLine.toString());
            }
            //输出guwen，每行前换行
            for(int k=0; k<PoemConst.guwenCateList.size(); ++k){
                GuwenCate guwenCate=PoemConst.guwenCateList.get(k);
                readyFlag=fileReadyFlag.get(guwenCate.tag+"-"+voiceName);
                if(readyFlag!=null){
                    StringBuilder infoLine=new StringBuilder(guwenCate.tag+":"+readyFlag[0]);
                    for(int i=1; i<readyFlag.length; ++i) infoLine.append(",").append(readyFlag[i]);
                    fileBW.newLine();
                    fileBW.write(infoLine.toString());
                }
            }
            fileBW.close();
            statusOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 保存下载的语音或歌词文件
    public boolean outputVoiceFile(String fileName, byte[] fileData){
        // Writes the bytes as a private file, replacing any file of that name, and returns false
        // on any I/O failure.
        try {
            FileOutputStream voiceOutput=openFileOutput(fileName, MODE_PRIVATE);
            voiceOutput.write(fileData);
            voiceOutput.flush();
            voiceOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 下载诗词语音文件（带时间签名），成功后更新就绪标志
    public void getWebPoemFile(String cate, int uid, String voiceName) throws IOException {
        // The timestamp is taken 30 seconds ahead of now and formatted by dateFormat. It appears
        // both in the signed text and in the URL path.
        String timeStr=dateFormat.format(System.currentTimeMillis()+30000L);
        String signSrc=AppSec.SECRET_KEY+timeStr+"/appaudio/"+cate+"-"+uid+"-"+voiceName;
        byte[] digest;
        // AppSec.md is one shared digest object, so reset, update and digest run under its lock to
        // keep concurrent downloads from mixing their input.
        synchronized (AppSec.md) {
            AppSec.md.reset();
            AppSec.md.update(signSrc.getBytes("UTF-8"));
            digest=AppSec.md.digest();
        }
        StringBuilder sign=new StringBuilder();
        // Each digest byte becomes two lower-case hex digits, so the signature is twice as long as
        // the digest.
        for(byte b : digest) sign.append(String.format("%02x", b));
        String url="http://app.poemserver.example:5396/"+timeStr+"/"+sign.toString()+"/appaudio/"+cate+"-"+uid+"-"+voiceName;
        Request request=new Request.Builder().url(url).get().addHeader("ver", "1.9.5").build();
        // try-with-resources closes the response in every case. A non-success status leaves the
        // flags unchanged and returns without an error.
        try(Response response=client.newCall(request).execute()){
            if(response.isSuccessful()){
                long contentLength=response.body().contentLength();
                byte[] buffer=new byte[102400];
                ByteArrayOutputStream voiceStream=new ByteArrayOutputStream(
                        contentLength>0 && contentLength<=buffer.length ? (int)contentLength : buffer.length);
                InputStream inputStream=response.body().byteStream();
                int len;
                while((len=inputStream.read(buffer))!=-1){
                    voiceStream.write(buffer, 0, len);
                }
                byte[] voiceData=voiceStream.toByteArray();
                // The saved name is cate, uid, a hyphen, the voice and .m3en, for example
                // sanbai12-et.m3en.
                boolean saved=outputVoiceFile(cate+uid+"-"+voiceName+".m3en", voiceData);
                int[] readyFlag=poem_file_ready.get(cate+"-"+voiceName);
                if(saved && readyFlag!=null){
                    // uid is 1-based, so uid 12 sets index 11. The ready file is rewritten at once
                    // so the flag survives a restart. A missing array for the key skips the flag
                    // update but keeps the saved file.
                    readyFlag[uid-1]=1;
                    outputVoiceReadyFile(voiceName, true);
                }
            }
        }
    }

    // 下载诗词歌词文件，成功后更新就绪标志
    public void getWebLrcFile(String cate, int uid, String voiceName) throws IOException {
        // Unlike the audio download, this sends a POST with an empty form and passes the token
        // from AppSec.getToken in a header.
        String token=AppSec.getToken();
        String url="http://lrc.poemserver.example:5396/applrc/"+cate+"-"+uid+"-"+voiceName;
        FormBody body=new FormBody.Builder().build();
        Request request=new Request.Builder().url(url).post(body).addHeader("ver", "1.9.5").addHeader("token", token)
                .build();
        Response response=client.newCall(request).execute();
        if(response.isSuccessful()){
            // The whole body is read into memory and saved as cate+uid+"-"+voice+".lrcbin". The
            // flag goes into lrc_file_ready and the lyric ready file.
            byte[] lrcData=response.body().bytes();
            boolean saved=outputVoiceFile(cate+uid+"-"+voiceName+".lrcbin", lrcData);
            int[] readyFlag=lrc_file_ready.get(cate+"-"+voiceName);
            if(saved && readyFlag!=null){
                readyFlag[uid-1]=1;
                outputVoiceReadyFile(voiceName, false);
            }
        }
        response.close();
    }

    // 读取闹钟时间定义文件
    public boolean readClockDefFile(){
        // Every hour starts at "0", so a short or missing line leaves those hours undefined.
        for(int i=0;i<24;++i) clock_zdian[i]="0";
        for(int i=0;i<24;++i) clock_zdian_poem[i]="0";
        FileInputStream clockDefInput;
        try {
            clockDefInput=openFileInput("clock_def.conf");
        } catch (FileNotFoundException e) {
            // With no file yet, the defaults are written as two lines of 24 ';'-joined values and
            // true is returned.
            try {
                FileOutputStream clockDefOutput=openFileOutput("clock_def.conf", MODE_PRIVATE);
                BufferedWriter clockDefBW=new BufferedWriter(new OutputStreamWriter(clockDefOutput));
                StringBuilder recordLine=new StringBuilder(clock_zdian[0]);
                for(int i=1;i<24;++i) recordLine.append(";").append(clock_zdian[i]);
                clockDefBW.write(recordLine.toString());
                clockDefBW.newLine();
                recordLine=new StringBuilder(clock_zdian_poem[0]);
                for(int i=1;i< clock_zdian_poem.length;++i) recordLine.append(";").append(clock_zdian_poem[i]);
                clockDefBW.write(recordLine.toString());
                clockDefBW.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                return false;
            }
            return true;
        }
        BufferedReader clockDefBR=new BufferedReader(new InputStreamReader(clockDefInput));
        String fileLine;
        String[] sepLine;
        int lineNum=0;
        try {
            while ((fileLine = clockDefBR.readLine()) != null) {
                if(lineNum==0)
                {
                    sepLine=fileLine.split(";");
                    for(int i=0;i<clock_zdian.length;++i){
                        if(i<sepLine.length) clock_zdian[i]=sepLine[i];
                        else clock_zdian[i]="0";
                    }
                } else if(lineNum==1)
                {
                    sepLine=fileLine.split(";");
                    for(int i=0;i< clock_zdian_poem.length;++i){
                        if(i<sepLine.length) clock_zdian_poem[i]=sepLine[i];
                        else clock_zdian_poem[i]="0";
                    }
                } else break;
                lineNum++;
            }
            clockDefBR.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    // 输出闹钟时间定义文件
    public boolean outputClockDefFile()
    {
        FileOutputStream clockDefOutput;
        try {
            // Writes the same two-line layout that readClockDefFile parses; the second line has no
            // trailing newline.
            clockDefOutput=openFileOutput("clock_def.conf", MODE_PRIVATE);
            BufferedWriter clockDefBW=new BufferedWriter(new OutputStreamWriter(clockDefOutput));
            StringBuilder recordLine=new StringBuilder(clock_zdian[0]);
            for(int i=1;i<clock_zdian.length;++i) recordLine.append(";").append(clock_zdian[i]);
            clockDefBW.write(recordLine.toString());
            clockDefBW.newLine();
            recordLine=new StringBuilder(clock_zdian_poem[0]);
            for(int i=1;i<clock_zdian_poem.length;++i) recordLine.append(";").append(clock_zdian_poem[i]);
            clockDefBW.write(recordLine.toString());
            clockDefBW.close();
            clockDefOutput.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    // 读取定点配置文件
    public boolean readZdianConfFile(){
        // Default settings for every hour: field 2 gives 3 rings, field 3 a gap of 1, and field 4
        // turns all seven day flags on.
        for(int i=0;i<clock_zdian_conf.length;++i) clock_zdian_conf[i]="0,et,3,1,1;1;1;1;1;1;1";
        FileInputStream clockZdianConfInput;
        try {
            clockZdianConfInput=openFileInput("zdian_def.conf");
        } catch (FileNotFoundException e) {
            // With no file yet, the 24 default lines are joined by "\n" and written, and true is
            // returned.
            try {
                FileOutputStream clockDefOutput=openFileOutput("zdian_def.conf", MODE_PRIVATE);
                BufferedWriter clockDefBW=new BufferedWriter(new OutputStreamWriter(clockDefOutput));
                StringBuilder recordLine=new StringBuilder(clock_zdian_conf[0]);
                for(int i=1;i< clock_zdian_conf.length;++i) recordLine.append("\n").append(clock_zdian_conf[i]);
                clockDefBW.write(recordLine.toString());
                clockDefBW.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                return false;
            }
            return true;
        }
        BufferedReader clockZdianConfBR=new BufferedReader(new InputStreamReader(clockZdianConfInput));
        String fileLine;
        int lineNum=0;
        try {
            while ((fileLine = clockZdianConfBR.readLine()) != null) {
                // Line k, trimmed, becomes the settings for hour k. Lines past the 24th are
                // ignored, and hours with no line keep the default.
                if(lineNum>=clock_zdian_conf.length) break;
                else{
                    clock_zdian_conf[lineNum]=fileLine.trim();
                }
                lineNum++;
            }
            clockZdianConfBR.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    // 输出定点设置文件
    public boolean outputZdianDefFile()
    {
        FileOutputStream clockZdianDefOutput;
        try {
            clockZdianDefOutput=openFileOutput("zdian_def.conf", MODE_PRIVATE);
            BufferedWriter clockZdianDefBW=new BufferedWriter(new OutputStreamWriter(clockZdianDefOutput));
            // Same layout as the reader expects: 24 lines joined by "\n" with no trailing newline.
            StringBuilder recordLine=new StringBuilder(clock_zdian_conf[0]);
            for(int i=1;i< clock_zdian_conf.length;++i) recordLine.append("\n").append(clock_zdian_conf[i]);
            clockZdianDefBW.write(recordLine.toString());
            clockZdianDefBW.close();
            clockZdianDefOutput.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    // 读取用户自定义闹钟设置
    public boolean readUserClockFile() {
        FileInputStream userClockInput;
        try {
            userClockInput=openFileInput("user_clock.conf");
        } catch (FileNotFoundException e) {
            // No file means no user alarms; the list and map are left as they are and true is
            // returned.
            return true;
        }
        BufferedReader userClockBR=new BufferedReader(new InputStreamReader(userClockInput));
        String fileLine;
        int lineNum=0;
        int lineOff=0;
        try {
            while ((fileLine = userClockBR.readLine()) != null) {
                // A line is kept only if it has at least 8 comma fields, hour and minute parse and
                // lie in 0-23 and 0-59, and fields 5 and 6 parse. Field 7 is not checked here.
                String[] strs = fileLine.trim().split(",");
                boolean lineOK=true;
                if(strs.length<8) lineOK=false;
                int hour=0,minute=0;
                if(lineOK){
                    try {
                        hour=Integer.parseInt(strs[0]);
                        minute=Integer.parseInt(strs[1]);
                        // 校验响铃次数和间隔是否为数字
                        Integer.parseInt(strs[5]);
                        Integer.parseInt(strs[6]);
                        if(hour<0 || hour>23 || minute<0 || minute>59) lineOK=false;
                    }catch (NumberFormatException nfe){
                        lineOK=false;
                    }
                }
                if(lineOK){
                    user_clock_list.add(fileLine.trim());
                    // lineNum-lineOff is the line's position in user_clock_list, because rejected
                    // lines are not added; with lines good, bad, good the map gets indexes 0 and
                    // 1. Entries are appended to whatever the list and map already hold, and a
                    // later line with the same time overwrites the earlier map entry.
                    user_clock_map.put(hour*60+minute, lineNum-lineOff);
                }
                else lineOff+=1;
                lineNum++;
            }
            userClockBR.close();
        } catch (IOException e) {
            return false;
        }

        // 存在错误数据时返回false
        return lineOff <= 0;
    }

    // 输出自定义闹钟文件
    public boolean outputUserClockFile()
    {
        FileOutputStream userClockOutput;
        try {
            userClockOutput=openFileOutput("user_clock.conf", MODE_PRIVATE);
            BufferedWriter userClockBW=new BufferedWriter(new OutputStreamWriter(userClockOutput));
            // An empty list still truncates the file by writing nothing.
            if(user_clock_list.size()<=0){
                userClockBW.write("");
                userClockBW.close();
                userClockOutput.close();
                return true;
            }
            // Records are joined with "\n" and no trailing newline, matching what
            // readUserClockFile splits on.
            StringBuilder recordLine=new StringBuilder(user_clock_list.get(0));
            for(int i=1;i<user_clock_list.size();++i) recordLine.append("\n").append(user_clock_list.get(i));
            userClockBW.write(recordLine.toString());
            userClockBW.close();
            userClockOutput.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Today's weekday as 0 for Monday through 6 for Sunday. Each alarm method recomputes it before
     * indexing the seven day flags.
     */
    public int clock_week_cmp;

    // 重置一个整点闹钟
    public void setSpecAlarm(int hour){
        // Schedules one hour's fixed alarm for today, or for hour 0 the coming midnight, as a
        // broadcast to GsgxReceiver.
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.alpha.CLOCK_ALARM");
        intent.setComponent(new ComponentName("com.alpha.fengyasong", "com.alpha.fengyasong.GsgxReceiver"));
        intent.putExtra("hour", -1);
        intent.putExtra("key", -1);
        // For midnight, the code-0 broadcast is cancelled first. PendingIntent matching ignores
        // extras, so this cancel also matches the code-0 broadcast that setClockAlarm sets for the
        // next midnight.
        if(hour<=0){
            intent.removeExtra("hour");
            intent.removeExtra("key");
            intent.putExtra("hour", hour);
            intent.putExtra("key", hour);
            PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(sender);
        }
        Calendar mCalendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK 是从周日开始计算的
        clock_week_cmp=mCalendar.get(Calendar.DAY_OF_WEEK)-1;
        if(clock_week_cmp==0) clock_week_cmp=6;
        else clock_week_cmp-=1;
        long nowT=mCalendar.getTimeInMillis();
        // dnt is the start of today: hour, minute and second are set to 0 and the date is kept.
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long dnt=mCalendar.getTimeInMillis();
        // 如果还没定义定时的闹钟
        if(clock_zdian[hour].equals("0")) return;
        // 如果虽然定义了但是闹钟没开启
        String[] sep=clock_zdian_conf[hour].split(",");
        if(sep.length<5) return;
        String[] sepWeek=sep[4].split(";");
        if(sepWeek.length<7) return;
        if(!sepWeek[clock_week_cmp].equals("1")) return;  //0-6表示周一到周日
        long thisT;
        try{
            int alarmNum=Integer.parseInt(sep[2]);
            int alarmGap=Integer.parseInt(sep[3]);
            // The ring count must be 1-5 and the gap 1-10. Any other value, or a non-number,
            // leaves the hour unscheduled.
            if(alarmNum<=0 || alarmNum>5 || alarmGap<=0 || alarmGap>10) return;
            // Hour 7 gives dnt+25,200,000 ms, and hour 0 means the next midnight, dnt+86,400,000
            // ms. A time at or before now returns without scheduling anything.
            if(hour>0) thisT = dnt+hour*3600*1000;
            else thisT = dnt+24*3600*1000;
            if(thisT<=nowT) return;
        }catch(NumberFormatException e){
            return;
        }
        intent.removeExtra("hour");
        intent.removeExtra("key");
        intent.putExtra("hour", hour);
        intent.putExtra("key", hour);
        // 请求码取当天的分钟数，与自定义闹钟和重复闹铃一致，互不覆盖
        PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), hour*60, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, thisT ,sender);
        mClockMinutes.add(hour*60);
    }

    public void cancelSpecAlarm(int hour){
        // Cancels only when setSpecAlarm would schedule the hour right now: the day flag is on for
        // today and the target time is still ahead. Otherwise the method returns with nothing
        // cancelled.
        Calendar mCalendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK 是从周日开始计算的
        clock_week_cmp=mCalendar.get(Calendar.DAY_OF_WEEK)-1;
        if(clock_week_cmp==0) clock_week_cmp=6;
        else clock_week_cmp-=1;
        long nowT=mCalendar.getTimeInMillis();
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long dnt=mCalendar.getTimeInMillis();
        // 如果虽然定义了但是闹钟没开启
        String[] sep=clock_zdian_conf[hour].split(",");
        if(sep.length<5) return;
        sep=sep[4].split(";");
        if(sep.length<7) return;
        if(!sep[clock_week_cmp].equals("1")) return;  //0-6表示周一到周日
        long thisT;
        if(hour>0) thisT = dnt+hour*3600*1000;
        else thisT = dnt+24*3600*1000;
        if(thisT<=nowT) return;
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.alpha.CLOCK_ALARM");
        intent.setComponent(new ComponentName("com.alpha.fengyasong", "com.alpha.fengyasong.GsgxReceiver"));
        intent.putExtra("hour", hour);
        intent.putExtra("key", hour);
        // The intent differs from the scheduled one only in extra values, which PendingIntent
        // matching ignores, so the same action, component and request code let cancel find it.
        PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), hour*60, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(sender);
        mClockMinutes.remove(hour*60);
        // 零点的闹钟取消后重新设置
        if(hour<=0) alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(thisT, sender), sender);
    }

    // 取消一个用户闹钟
    public void cancelUserSpecAlarm(int hour, int minute){
        // The key is the minute of the day; 6:30 gives 390. It must be in user_clock_map and point
        // inside user_clock_list.
        int key=hour*60+minute;
        if(!user_clock_map.containsKey(key)) return;
        int index = user_clock_map.get(key);
        if(index>=user_clock_list.size()) return;
        String recordLine=user_clock_list.get(index);
        Calendar mCalendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK 是从周日开始计算的
        clock_week_cmp=mCalendar.get(Calendar.DAY_OF_WEEK)-1;
        if(clock_week_cmp==0) clock_week_cmp=6;
        else clock_week_cmp-=1;
        String[] sep;
        sep=recordLine.split(",");
        if(sep.length<8) return;
        sep=sep[7].split(";");
        if(sep.length<7) return;
        // The weekday flag comes from field 7 of the record; an alarm that is off today is not
        // cancelled.
        if(!sep[clock_week_cmp].equals("1")) return;
        long nowT=mCalendar.getTimeInMillis();
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long dnt=mCalendar.getTimeInMillis();
        // Times already past today are left alone.
        if(dnt+hour*3600*1000+minute*60*1000<=nowT) return;
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.alpha.CLOCK_ALARM");
        intent.setComponent(new ComponentName("com.alpha.fengyasong", "com.alpha.fengyasong.GsgxReceiver"));
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        // 用户自定义闹钟的key为100+原key，以区别编号相同的整点定时闹钟
        intent.putExtra("key", 100+hour*60+minute);
        // The request code is the key itself, as in setUserSpecAlarm and setClockAlarm, while the
        // key extra is 100+key, for example 490 for 6:30.
        PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), key, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(sender);
        mClockMinutes.remove(key);
    }

    // 重置一个用户闹钟
    public void setUserSpecAlarm(int hour, int minute){
        // Looks up the record through user_clock_map. The time used comes from the arguments; the
        // record supplies the day flags, ring count and gap.
        int key=hour*60+minute;
        if(!user_clock_map.containsKey(key)) return;
        int index = user_clock_map.get(key);
        if(index>=user_clock_list.size()) return;
        String recordLine=user_clock_list.get(index);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.alpha.CLOCK_ALARM");
        intent.setComponent(new ComponentName("com.alpha.fengyasong", "com.alpha.fengyasong.GsgxReceiver"));
        Calendar mCalendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK 是从周日开始计算的
        clock_week_cmp=mCalendar.get(Calendar.DAY_OF_WEEK)-1;
        if(clock_week_cmp==0) clock_week_cmp=6;
        else clock_week_cmp-=1;
        long nowT=mCalendar.getTimeInMillis();
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long dnt=mCalendar.getTimeInMillis();
        String[] sep;
        // 如果虽然定义了但是闹钟没开启
        sep=recordLine.split(",");
        if(sep.length<8) return;
        String[] sepWeek=sep[7].split(";");
        if(sepWeek.length<7) return;
        if(!sepWeek[clock_week_cmp].equals("1")) return;  //0-6表示周一到周日
        long thisT;
        try{
            int alarmNum=Integer.parseInt(sep[5]);
            int alarmGap=Integer.parseInt(sep[6]);
            // Same limits as fixed-hour alarms: 1-5 rings and a 1-10 gap.
            if(alarmNum<=0 || alarmNum>5 || alarmGap<=0 || alarmGap>10) return;
            // 6:30 gives dnt+23,400,000 ms; a time at or before now is not scheduled.
            thisT = dnt+hour*3600*1000+minute*60*1000;
            if(thisT<=nowT) return;
        }catch(NumberFormatException e){
            return;
        }
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        // 用户自定义闹钟的key为100+原key，以区别编号相同的整点定时闹钟
        intent.putExtra("key", 100+hour*60+minute);
        PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), key, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, thisT ,sender);
        mClockMinutes.add(key);
    }

    // 重置所有定点和用户自定义闹钟
    public void setClockAlarm() {
        // Rebuilds today's whole schedule. mClockMinutes is emptied first, so afterwards it lists
        // only the alarms set by this pass. One Intent is reused, with its extras reset before
        // each PendingIntent is made.
        mClockMinutes.clear();
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.alpha.CLOCK_ALARM");
        intent.setComponent(new ComponentName("com.alpha.fengyasong", "com.alpha.fengyasong.GsgxReceiver"));
        Calendar mCalendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK 是从周日开始计算的
        clock_week_cmp=mCalendar.get(Calendar.DAY_OF_WEEK)-1;
        if(clock_week_cmp==0) clock_week_cmp=6;
        else clock_week_cmp-=1;
        long nowT=mCalendar.getTimeInMillis();
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long dnt=mCalendar.getTimeInMillis();
        String[] sep;
        String[] sepWeek;
        long thisT;
        intent.putExtra("hour", -1);
        intent.putExtra("key", -1);
        for(int i=0;i<clock_zdian.length;++i)
        {
            // Hours flagged "0" are skipped; the day, count, gap and past-time checks match
            // setSpecAlarm.
            if(clock_zdian[i].equals("0")) continue;
            // 如果虽然定义了但是闹钟没开启
            sep=clock_zdian_conf[i].split(",");
            if(sep.length<5) continue;
            sepWeek=sep[4].split(";");
            if(sepWeek.length<7) continue;
            if(!sepWeek[clock_week_cmp].equals("1")) continue;  //0-6表示周一到周日
            try{
                int alarmNum=Integer.parseInt(sep[2]);
                int alarmGap=Integer.parseInt(sep[3]);
                if(alarmNum<=0 || alarmNum>5 || alarmGap<=0 || alarmGap>10) continue;
                if(i>0) thisT = dnt+i*3600*1000;
                else thisT = dnt+24*3600*1000;
                if(thisT<=nowT) continue;
            }catch(NumberFormatException e){
                continue;
            }
            intent.removeExtra("hour");
            intent.removeExtra("key");
            intent.putExtra("hour", i);
            intent.putExtra("key", i);
            // Request code i*60, for example 540 for hour 9, is the same value added to
            // mClockMinutes.
            PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), i*60, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, thisT ,sender);
            mClockMinutes.add(i*60);
        }
        // 零点未设定点闹钟时，仍设置次日零点的闹钟
        if(clock_zdian[0].equals("0"))
        {
            intent.removeExtra("hour");
            intent.removeExtra("key");
            intent.putExtra("hour", 0);
            intent.putExtra("key", 0);
            PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(dnt+24*3600*1000, sender), sender);
        }
        // From here on, every user-alarm intent carries a minute extra; the fixed-hour intents
        // above were built without one.
        intent.putExtra("minute", -1);
        for(int k=0; k<user_clock_list.size(); ++k)
        {
            sep=user_clock_list.get(k).split(",");
            if(sep.length<8) continue;
            sepWeek=sep[7].split(";");
            if(sepWeek.length<7) continue;
            if(!sepWeek[clock_week_cmp].equals("1")) continue;  //0-6表示周一到周日
            int hour,minute;
            try {
                // Records with an unparsable or out-of-range time, count or gap are skipped.
                hour=Integer.parseInt(sep[0]);
                minute=Integer.parseInt(sep[1]);
                int alarmNum=Integer.parseInt(sep[5]);
                int alarmGap=Integer.parseInt(sep[6]);
                if(hour<0 || hour>23 || minute<0 || minute>59) continue;
                if(alarmNum<=0 || alarmNum>5 || alarmGap<=0 || alarmGap>10) continue;
            }catch (NumberFormatException nfe){
                continue;
            }
            thisT = dnt+hour*3600*1000+minute*60*1000;
            if(thisT<=nowT) continue;
            intent.removeExtra("hour");
            intent.putExtra("hour", hour);
            intent.removeExtra("minute");
            intent.putExtra("minute", minute);
            // 用户自定义闹钟的key为100+原key，以区别编号相同的整点定时闹钟
            intent.putExtra("key", 100+hour*60+minute);
            // The request code is the minute of the day, while the key extra is offset by 100, as
            // in the single-alarm methods.
            int key=hour*60+minute;
            PendingIntent sender=PendingIntent.getBroadcast(getApplicationContext(), key, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, thisT ,sender);
            mClockMinutes.add(key);
        }
    }

    public boolean appInited=false;
    public ClockAlarm mClockAlarm=null;

    // 初始化闹钟
    public void doInitAlarm(){
        // Only the first call creates the ClockAlarm and schedules alarms; later calls do nothing
        // while mClockAlarm is set.
        if(mClockAlarm==null){
            mClockAlarm = new ClockAlarm(getApplicationContext());
            setClockAlarm();
        }
    }

    // 初始化所有诗词加载准备情况和闹钟配置
    public void doInitClock(boolean forceReadyFile)
    {
        // Order matters: guwen categories are set up before initCatePoemNum counts them, and the
        // counts must exist before either ready file is parsed. Poem files (true) and lyric files
        // (false) are loaded, then the three clock files; their return values are not checked.
        PoemConst.initGuwenCate(guwenCate);
        initCatePoemNum();
        initPoemReadyFile(true);
        initPoemReadyFile(false);
        readClockDefFile();
        readZdianConfFile();
        readUserClockFile();
    }

    public int isUserDefClash(int newHour, int newMinute){
        // Returns the list index of a user alarm whose start is within 10 minutes of the new time,
        // counting across midnight (N is 1440 minutes). For an exact hit on a later ring of that
        // alarm it returns 10000+index*100+ring. It returns -1 when nothing clashes.
        int N=60*24;
        int targetTime=(newHour)*60+newMinute;
        for(int i=0; i<user_clock_list.size(); ++i) {
            String zdianConf=user_clock_list.get(i);
            String[] sep=zdianConf.split(",");
            if(sep.length<8) continue;
            int alarmNum,alarmGap;
            int prevHour,prevMinute,prevTime;
            try{
                prevHour=Integer.parseInt(sep[0]);
                prevMinute=Integer.parseInt(sep[1]);
                alarmNum=Integer.parseInt(sep[5]);
                alarmGap=Integer.parseInt(sep[6]);
            }catch(NumberFormatException e){
                continue;
            }
            prevTime=(prevHour)*60+prevMinute;
            int gap=Math.abs(prevTime-targetTime);
            // 23:55 (1435) against 00:03 (3) gives a gap of 1432, which is at least N-10=1430, so
            // it counts as a clash.
            if(gap<=10 || gap>=N-10) return i;

            // Rings after the first are gap minutes apart and wrap past midnight. Take index 2 at
            // 7:00 with 3 rings 10 apart, ringing again at 7:10 and 7:20. A new 7:20 is 20 minutes
            // from the start, so it passes the first check and returns 10000+200+3 = 10203, where
            // 3 is the ring's ordinal.
            for(int k=1; k<alarmNum; ++k){
                prevTime=(prevTime+alarmGap)%N;
                if(targetTime==prevTime) return 10000+i*100+(k+1);
            }
        }
        return -1;
    }

    public void showClockClash(int conflictIndex, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String clockTime="";
        // Decodes isUserDefClash's result: below 10000 it is a list index, otherwise 10203 becomes
        // 203, giving list index 2 and ring 3. The time shown comes from fields 0 and 1 of that
        // record and stays empty if the index is out of range.
        if(conflictIndex<10000){
            if(conflictIndex < user_clock_list.size()){
                String[] sep=user_clock_list.get(conflictIndex).split(",");
                if(sep.length>2) clockTime=sep[0]+""+sep[1]+"";
            }
            builder.setTitle("闹钟时间冲突").setMessage(""+clockTime+"的间隔小于10分钟"
                    +"\n\n请重新配置时间，或停用冲突的闹钟")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
        }
        else{
            int almIndex=conflictIndex-10000;
            int userClockIndex=almIndex/100;
            int clashTimes=almIndex%100;
            if(userClockIndex < user_clock_list.size()){
                String[] sep=user_clock_list.get(userClockIndex).split(",");
                if(sep.length>2) clockTime=sep[0]+""+sep[1]+"";
            }
            builder.setTitle("闹钟时间冲突").setMessage(""+clockTime+""+clashTimes+"")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
        }
    }

    /**
     * Only hours flagged "1" count. The new time clashes with hour i if it falls in the first 10
     * minutes of that hour or the last 10 of the hour before; for example, 6:55 and 7:08 both
     * return 7.
     */
    public int isZhengClash(int newHour, int newMinute){
        int N=60*24;
        int targetTime=(newHour)*60+newMinute;
        for(int i=0; i<clock_zdian.length; ++i)
        {
            if(!clock_zdian[i].equals("1")) continue;
            if(newHour==i && newMinute<=10) return i;
            if(newHour==i-1 && newMinute>=50) return i;
            // For midnight, i-1 is -1 and can never equal newHour, so this check covers
            // 23:50-23:59.
            if(newHour==23 && i==0 && newMinute>=50) return i;
            String zdianConf=clock_zdian_conf[i];
            String[] sep=zdianConf.split(",");
            if(sep.length<5) continue;
            int alarmNum,alarmGap;
            int prevTime;
            try{
                alarmNum=Integer.parseInt(sep[2]);
                alarmGap=Integer.parseInt(sep[3]);
            }catch(NumberFormatException e){
                continue;
            }
            // Later rings start from i*60. Hour 8 with 3 rings 15 apart rings again at 8:15 and
            // 8:30, so 8:15 returns 10802 and 8:30 returns 10803.
            prevTime=(i)*60;
            for(int k=1; k<alarmNum; ++k){
                prevTime=(prevTime+alarmGap)%N;
                if(targetTime==prevTime) return 10000+i*100+(k+1);
            }
        }
        return -1;
    }

    public void showZhengClockClash(int conflictIndex, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Below 10000 the value is the clashing hour. Otherwise the quotient by 100 is the hour,
        // held in userClockIndex, and the remainder is the ring, so 10803 gives hour 8 and ring 3.
        if(conflictIndex<10000){
            builder.setTitle("闹钟时间冲突").setMessage(""+conflictIndex+"点闹钟的间隔小于10分钟"
                    +"\n\n请重新配置时间，或停用"+ conflictIndex +"")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
        }
        else{
            int almIndex=conflictIndex-10000;
            int userClockIndex=almIndex/100;
            int clashTimes=almIndex%100;
            builder.setTitle("闹钟时间冲突").setMessage(""+userClockIndex+""+clashTimes+""+userClockIndex+"")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
        }
    }
}
