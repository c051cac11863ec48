/*
 * Edits one hourly (zdian) alarm slot or one user-defined alarm at a given hour and minute.
 * onCreate reads the hour, minute, poem and voice from the launching Intent and decodes a
 * comma-separated record (content code, voice code, repeat count, gap minutes, semicolon-separated
 * weekday flags) into fields. Checkboxes, radio groups and spinners are bound to those fields, and
 * their listeners update the fields in place. A poem is picked at random, by keyword search, or
 * through a category dialog that starts other activities; the choice is checked and downloaded on
 * a worker thread by setZdianPoem, which rewrites mPoemInfo and modPoem. The OK button serialises
 * the fields back into PoemApplication's shared arrays and lists, writes its files, verifies the
 * poem audio on another thread and finishes.
 */
package com.alpha.fengyasong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// 整点闹钟设置界面
public class ZdianClockSet extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. onActivityResult ignores the play code. It handles
     * REQUEST_POEM_SEARCH, REQUEST_POEM_CATE_NAV and REQUEST_MORE_CATE_NAV as returned poem
     * selections, and the two nav codes also close the category dialog first.
     */
    private final int REQUEST_POEM_PLAY = 100;
    private final int REQUEST_POEM_SEARCH = 102;
    private final int REQUEST_POEM_CATE_NAV = 103;
    private final int REQUEST_MORE_CATE_NAV = 105;

    private int uiPos;  // 父界面数组的索引
    /**
     * Index into PoemApplication.clock_zdian_conf, clock_zdian_poem and clock_zdian on the hourly
     * path. For user alarms it is combined with mMinute into the key hour*60+minute used by
     * user_clock_map.
     */
    private int mHour;
    /**
     * Both the default -1 and a minute of 0 take the hourly path, because the branches test
     * mMinute <= 0 and mMinute > 0.
     */
    private int mMinute = -1;   // 如果>0，表示闹钟具体时间，添加或修改自定义闹钟
    /**
     * Becomes true when the Intent carries any non-null "userAdd" string; the string's value
     * itself is not used.
     */
    private boolean userAdd = false; // 是否添加自定义闹钟
    /**
     * Empty means no poem is chosen. Otherwise the uid after the comma is 1-based and must parse
     * as an int wherever the string is split. User clock records store it with ';' in place of
     * ','.
     */
    private String mPoemInfo; // 定时播放的古诗文信息，“cate,uid”
    /**
     * Kept in step with the two content checkboxes: zdian_baoshi alone gives "0", zdian_gushi
     * alone gives "1", and both give "2".
     */
    private String zdianCont;   // 整点报时的内容代码：“0”-语音报时，“1”-语音播放古诗文，“2”-语音报时，然后朗诵古诗文
    private String zdianYuying; // 整点报时和古诗文的语音代码：et、qv、qn
    private int mClockRepeat;   // 闹钟重复次数
    private int mClockGap;      // 闹钟间隔时间，单位：分钟
    /**
     * Seven "1"/"0" strings. Index 0 is bound to cb1 through index 6 to cb7, and they are joined
     * with ';' when saved.
     */
    private String[] mClockWeek; // 闹钟的星期设置
    /**
     * Set when a poem is chosen, or when a new user alarm arrives with a poem. It decides whether
     * the hourly slot's poem is overwritten, whether a result is returned to the parent, and
     * whether Cancel asks for confirmation.
     */
    private boolean modPoem;    // 标识闹钟的古诗文的选择是否修改

    private EditText poemSearchEdit;
    private Spinner repeatSpinner;
    private Spinner gapSpinner;

    private CheckBox cb1;
    private CheckBox cb2;
    private CheckBox cb3;
    private CheckBox cb4;
    private CheckBox cb5;
    private CheckBox cb6;
    private CheckBox cb7;
    private CheckBox zdian_baoshi;
    private CheckBox zdian_gushi;

    private Button zdianSetButton;      // 古诗文设置操作的按钮
    private Button zdianApplyButton;    // 确定设置的按钮

    /**
     * Created on the main thread in onCreate. Worker threads post toasts and view changes through
     * it, because views must be touched on the thread that created them.
     */
    private Handler handler;
    private TextView zdian_gushi_info;
    private RadioGroup yuyingSetGroup;  // 语音设置选项组
    /**
     * Read by the set button's click handler to choose between random pick, keyword search and the
     * category dialog.
     */
    private int gushiOpt;       // 定时闹铃中古诗文的设置选项，0-随机选择，1-搜索，2-分类导航

    // CatesAdapter实现的RecyclerView列表，用于分类项和古诗列表项的导航
    private RecyclerView mCateNavView;
    CatesAdapter cateNavAdapter;
    private AlertDialog navDialog;

    /**
     * Tells which list the nav dialog shows: 0 is gushiCate, 1 is shijingCate, 2 is tangshiCate, 3
     * is xiaoyaCate, 4 is dayaCate and 5 is zhousongCate. The item-click and back handlers branch
     * on it.
     */
    private int mNavType;
    /**
     * Backing list handed to cateNavAdapter. setCateList clears and refills this same object, so
     * the adapter sees the new items without being replaced.
     */
    private List<String> gushiCateList = new ArrayList<String>();

    /**
     * Entries are matched by position in startNavDialog's item-click listener. Reordering any of
     * these arrays means changing the position checks there too.
     */
    private String[] gushiCate = {"诗经风雅颂","唐诗三百首（按作者）","唐诗三百首（按类型）",
            "唐宋名家词选（按作者）","唐宋名家词选（按词牌）","三字经",
            "千字文", "声律启蒙上卷", "声律启蒙下卷"};

    private String[] shijingCate = {"十五国风","小雅","大雅","周颂","鲁颂","商颂"};

    private String[] xiaoyaCate = {"鹿鸣之什","南有嘉鱼之什","鸿雁之什","节南山之什",
            "谷风之什","甫田之什","鱼藻之什"};

    private String[] dayaCate = {"文王之什","生民之什","荡之什"};

    private String[] zhousongCate = {"清庙之什","闵予小子之什","臣工之什"};

    private String[] tangshiCate = {"五言古诗","七言古诗","五言律诗","七言律诗","五言绝句","七言绝句","乐府"};

    /**
     * Used from a worker thread when a random poem is picked.
     */
    private Random ranGen;  // 供随机诗文选择闹铃，随机数发生器
    /**
     * Count of every selectable poem across shijing, sanbai, tsci and all guwen categories. A
     * random number in 1..totalSeed is mapped back to one category and uid by randomUpdatePoem.
     */
    private int totalSeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Flow: bind the toolbar, read the Intent, decode the stored config into fields, set the
        // initial control states, then attach listeners that keep the fields current until OK is
        // pressed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zdian_clock_set_layout);

        Toolbar toolbar = findViewById(R.id.zdian_clock_set_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // 顶部工具条的标题
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("整点闹钟设置");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        handler = new Handler();
        // Starts false so that an untouched screen neither rewrites the poem nor prompts on
        // Cancel.
        modPoem = false;

        TextView info = findViewById(R.id.ZdianHour);
        // A missing bundle throws inside the try and is caught. onCreate then logs and returns
        // before any control below is wired.
        Bundle extras = getIntent().getExtras();
        String yuying;
        try {
            info.setText(extras.getString("zdian"));
            mPoemInfo = extras.getString("poem");      // “cate,uid”
            yuying = extras.getString("yuying");
            uiPos = extras.getInt("uiPos");
            mHour = extras.getInt("hour");
            // Defaults to -1 when the extra is absent, which selects the hourly path below.
            mMinute = extras.getInt("minute", -1);

            // 是否添加自定义闹钟，通过intent携带的参数进行表示
            if (extras.getString("userAdd") != null) {
                userAdd = true;
            }
        } catch(Exception e) {
            Log.e("ZdianClockSet", "获取bundle数据失败");
            return ;
        }

        PoemApplication curApp = (PoemApplication) getApplication();

        // Maps each allowed gap in minutes to its position in the gap spinner; for example 5
        // minutes is position 3. The OK handlers invert this: positions 0–2 give pos+1, 3 gives 5,
        // and anything else gives 10.
        HashMap<Integer, Integer> gapMap = new HashMap<Integer, Integer>();
        gapMap.put(1, 0);
        gapMap.put(2, 1);
        gapMap.put(3, 2);
        gapMap.put(5, 3);
        gapMap.put(10, 4);

        String[] zdianInfo;

        // An hourly slot reads its five-field record "cont,voice,repeat,gap,w1;…;w7" from
        // clock_zdian_conf[mHour]. A user alarm starts from defaults: content "0", voice "et",
        // repeat 1, gap 10 and all seven days on.
        if (mMinute <= 0) {
            zdianInfo = curApp.clock_zdian_conf[mHour].split(",");
        } else {
            // 自定义闹钟新建和修改采用相同的逻辑处理，进行参数的初始化
            zdianInfo = "0,et,1,10,1;1;1;1;1;1;1".split(",");
            // 如果是修改原有定时闹钟，对相关参数进行设置
            if (!userAdd && curApp.user_clock_map.containsKey(mHour*60 + mMinute)) {
                int pos = curApp.user_clock_map.get(mHour*60 + mMinute);
                if (pos < curApp.user_clock_list.size()) {
                    String[] fields = curApp.user_clock_list.get(pos).split(",");
                    if (fields.length >= 8) {
                        zdianInfo = Arrays.copyOfRange(fields, 3, 8);
                    }
                }
            }
        }

        zdianCont = zdianInfo[0];
        zdianYuying = zdianInfo[1];
        // 如果是自定义闹钟的新建，进行参数的重新调整
        if (userAdd) {
            if (!mPoemInfo.isEmpty()) {
                modPoem = true;
                if (zdianCont.equals("0")) zdianCont = "2";
            }
            if (yuying != null && !yuying.isEmpty()) zdianYuying = yuying;
        }
        // 错误处理，取值范围为1-5，默认为3次
        try {
            // For example, a stored "7" is out of range and becomes 3, and "abc" fails to parse
            // and also becomes 3. This keeps repeatSpinner.setSelection(mClockRepeat - 1) within
            // positions 0–4.
            mClockRepeat = Integer.parseInt(zdianInfo[2]);
            if (mClockRepeat < 1 || mClockRepeat > 5) mClockRepeat = 3;
        } catch(NumberFormatException e) {
            mClockRepeat = 3;
        }
        // 错误处理，间隔时间选项，1、2、3、5、10分钟五个值中选其一，默认是1分钟
        try {
            // A value that parses but is not a gapMap key is reset to 1. For example, "4" becomes
            // 1.
            mClockGap = Integer.parseInt(zdianInfo[3]);
            if (!gapMap.containsKey(mClockGap)) {
                mClockGap = 1;
            }
        } catch(NumberFormatException e) {
            mClockGap = 1;
        }
        // 对应星期设置的错误处理，取值0为不设、1为设置，默认七天都设
        String[] clockWeek = zdianInfo[4].split(";");
        mClockWeek = new String[7];
        for (int i=0; i<mClockWeek.length; i++) {
            if (i < clockWeek.length) {
                mClockWeek[i] = clockWeek[i];
            } else {
                mClockWeek[i] = "1";
            }
        }

        cb1 = findViewById(R.id.zd_zhou1);
        cb2 = findViewById(R.id.zd_zhou2);
        cb3 = findViewById(R.id.zd_zhou3);
        cb4 = findViewById(R.id.zd_zhou4);
        cb5 = findViewById(R.id.zd_zhou5);
        cb6 = findViewById(R.id.zd_zhou6);
        cb7 = findViewById(R.id.zd_zhou7);

        // The initial states are applied before the listeners are attached, so these calls do not
        // run the listeners.
        if (mClockWeek[0].equals("1")) {
            cb1.setChecked(true);
        } else {
            cb1.setChecked(false);
        }

        if (mClockWeek[1].equals("1")) {
            cb2.setChecked(true);
        } else {
            cb2.setChecked(false);
        }

        if (mClockWeek[2].equals("1")) {
            cb3.setChecked(true);
        } else {
            cb3.setChecked(false);
        }

        if (mClockWeek[3].equals("1")) {
            cb4.setChecked(true);
        } else {
            cb4.setChecked(false);
        }

        if (mClockWeek[4].equals("1")) {
            cb5.setChecked(true);
        } else {
            cb5.setChecked(false);
        }

        if (mClockWeek[5].equals("1")) {
            cb6.setChecked(true);
        } else {
            cb6.setChecked(false);
        }

        if (mClockWeek[6].equals("1")) {
            cb7.setChecked(true);
        } else {
            cb7.setChecked(false);
        }

        // Each weekday listener writes "1" or "0" into its own slot, so a toggle is reflected in
        // mClockWeek before saving.
        cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[0] = "1";
                } else {
                    mClockWeek[0] = "0";
                }
            }
        });

        cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[1] = "1";
                } else {
                    mClockWeek[1] = "0";
                }
            }
        });

        cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[2] = "1";
                } else {
                    mClockWeek[2] = "0";
                }
            }
        });

        cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[3] = "1";
                } else {
                    mClockWeek[3] = "0";
                }
            }
        });

        cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[4] = "1";
                } else {
                    mClockWeek[4] = "0";
                }
            }
        });

        cb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[5] = "1";
                } else {
                    mClockWeek[5] = "0";
                }
            }
        });

        cb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mClockWeek[6] = "1";
                } else {
                    mClockWeek[6] = "0";
                }
            }
        });

        yuyingSetGroup = findViewById(R.id.zdian_yuying_set);
        // An unknown voice code leaves no radio button checked. zdianYuying then keeps the stored
        // code until the user picks one.
        if (zdianYuying.equals("et")) yuyingSetGroup.check(R.id.zdian_yuying_et);
        else if (zdianYuying.equals("qv")) yuyingSetGroup.check(R.id.zdian_yuying_qv);
        else if (zdianYuying.equals("qn")) yuyingSetGroup.check(R.id.zdian_yuying_qn);
        yuyingSetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the checked button from the group's current id and maps its view id back
                // to a voice code.
                RadioButton rb = findViewById(group.getCheckedRadioButtonId());
                if (rb.getId() == R.id.zdian_yuying_et) {
                    zdianYuying = "et";
                } else if (rb.getId() == R.id.zdian_yuying_qv) {
                    zdianYuying = "qv";
                } else if (rb.getId() == R.id.zdian_yuying_qn) {
                    zdianYuying = "qn";
                }
            }
        });

        // 报时内容的选择中，语音报时和古诗播放二个选项，需要至少选中一项
        zdian_baoshi = findViewById(R.id.zdian_baoshi);
        // Time announcement is on for content codes "0" and "2".
        if (zdianCont.equals("0") || zdianCont.equals("2")) {
            zdian_baoshi.setChecked(true);
        } else {
            zdian_baoshi.setChecked(false);
        }

        zdian_gushi = findViewById(R.id.zdian_gushi);

        // Recomputes zdianCont from both boxes. Unchecking this box while zdian_gushi is also off
        // re-checks it. That re-check runs this listener again with isChecked true, and with
        // zdian_gushi unchecked it sets zdianCont to "0". The refusal toast is posted through
        // handler.
        zdian_baoshi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (zdian_gushi.isChecked()) {
                        zdianCont = "2";
                    } else {
                        zdianCont = "0";
                    }
                } else {
                    if (zdian_gushi.isChecked()) {
                        zdianCont = "1";
                    } else {
                        zdian_baoshi.setChecked(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "语音报时和古诗，需要至少选中一项");
                            }
                        });
                    }
                }
            }
        });

        // Mirrors the zdian_baoshi rule so that at least one content box stays on. This listener
        // is already attached when the initial state is set further down, so those setChecked
        // calls also recompute zdianCont whenever they change the box.
        zdian_gushi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (zdian_baoshi.isChecked()) {
                        zdianCont = "2";
                    } else {
                        zdianCont = "1";
                    }
                } else {
                    if (zdian_baoshi.isChecked()) {
                        zdianCont = "0";
                    } else {
                        zdian_gushi.setChecked(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "古诗和语音报时，需要至少选中一项");
                            }
                        });
                    }
                }
            }
        });

        // 重复设置（1-5次）的选择按钮
        repeatSpinner = findViewById(R.id.zdian_repeat);
        // Spinner position is count minus one, so a repeat of 3 selects position 2; the earlier
        // clamp keeps this in 0–4.
        repeatSpinner.setSelection(mClockRepeat - 1);

        // 重复时间间隔的选择按钮
        gapSpinner = findViewById(R.id.zdian_gap);
        // mClockGap is already a gapMap key after validation; the else branch only guards the
        // lookup.
        if (gapMap.containsKey(mClockGap)) {
            gapSpinner.setSelection(gapMap.get(mClockGap));
        } else {
            gapSpinner.setSelection(0);
        }

        zdian_gushi_info = findViewById(R.id.zdian_gushi_info);
        if (mPoemInfo.isEmpty()) {  // 未设置
            zdian_gushi.setChecked(false);
            zdian_gushi_info.setText("未设置古诗文");
        } else {    // 已经设置
            if (zdianCont.equals("1") || zdianCont.equals("2")) {
                zdian_gushi.setChecked(true);
            } else {
                zdian_gushi.setChecked(false);
            }
            // Converts the 1-based uid to an array index. For example, "shijing,12" reads
            // shijing_stitle[11]. A category matching none of the branches leaves the label empty.
            String[] dayPoemInfo = mPoemInfo.split(",");    // 格式为“cate,uid”
            String poemCate = dayPoemInfo[0];
            int poemUid = Integer.parseInt(dayPoemInfo[1]);
            String poemName = "";
            if (poemCate.equals("shijing")) {   // 诗经
                poemUid -= 1;     // 数组索引从0开始，而uid从1开始
                poemName = PoemConst.shijing_stitle[poemUid];
            } else if (poemCate.equals("sanbai")) { // 唐诗三百首
                poemUid -= 1;
                poemName = PoemConst.sanbai_author[poemUid] + " " + PoemConst.sanbai_title[poemUid];
            } else if (poemCate.equals("tsci")) {   // 唐宋词
                poemUid -= 1;
                poemName = MingCiConst.tsci_author[poemUid] + " " + MingCiConst.tsci_title[poemUid];
            } else if (PoemConst.guwenCateInfo.containsKey(poemCate)) {
                GuwenCate tempGuwenCate = PoemConst.guwenCateInfo.get(poemCate);
                poemUid -= 1;
                poemName = tempGuwenCate.title + " " + tempGuwenCate.chapters[poemUid];
            }
            zdian_gushi_info.setText(poemName);
        }

        Button zdianPlayButton = findViewById(R.id.zdian_gushi_play);
        // Previews the chosen poem in PoemPlay. Nothing happens with no poem, and it is refused
        // while alarm audio is active (PoemApplication.clockRun or AudioControl.isClock).
        zdianPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = "";
                String author = "";
                if (mPoemInfo.isEmpty()) return;
                if (PoemApplication.clockRun || AudioControl.isClock) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(getApplicationContext(), "请在闹钟语音停止后，再播放古诗文");
                        }
                    });
                    return;
                }

                String[] dayPoemInfo = mPoemInfo.split(",");    // 格式为“cate,uid”
                String poemCate = dayPoemInfo[0];
                int poemUid = Integer.parseInt(dayPoemInfo[1]);
                if (poemCate.equals("shijing")) {   // 诗经
                    poemUid -= 1;     // 数组索引从0开始，而uid从1开始
                    title = PoemConst.shijing_title[poemUid];
                } else if (poemCate.equals("sanbai")) { // 唐诗三百首
                    poemUid -= 1;
                    title = PoemConst.sanbai_title[poemUid];
                    author = PoemConst.sanbai_author[poemUid];
                } else if (poemCate.equals("tsci")) {   // 唐宋词
                    poemUid -= 1;
                    title = MingCiConst.tsci_title[poemUid];
                    author = MingCiConst.tsci_author[poemUid];
                } else if (PoemConst.guwenCateInfo.containsKey(poemCate)) {
                    GuwenCate tempGuwenCate = PoemConst.guwenCateInfo.get(poemCate);
                    poemUid -= 1;
                    title = tempGuwenCate.title + " " + tempGuwenCate.chapters[poemUid];
                }
                // 如果播放界面已启动，先关闭它
                if (PoemApplication.playReady && PoemApplication.playAct != null) {
                    PoemApplication.playReady = false;
                    PoemApplication.playAct.cancelTimer();
                    PoemApplication.playAct.finish();
                }

                // The static reference is cleared before the local copy is stopped, reset and
                // released. Any later read of PoemApplication.mediaPlayer then finds null rather
                // than a released player.
                if (PoemApplication.mediaPlayer != null) {   // 停止后台正在播放的声音
                    // 先把PoemApplication.mediaPlayer放到临时变量中，置空后再对临时变量做其它处理
                    MediaPlayer mediaPlayer = PoemApplication.mediaPlayer;
                    PoemApplication.mediaPlayer = null;
                    AudioControl.isPause = true;
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }

                Intent intent = new Intent(getApplicationContext(), PoemPlay.class);
                intent.putExtra("cate", poemCate);
                intent.putExtra("title", title);
                intent.putExtra("author", author);
                // poemUid was decremented above, so the original 1-based value is parsed again for
                // the extra.
                intent.putExtra("uid", Integer.parseInt(dayPoemInfo[1]));    // 需要传输的是从1开始的uid
                intent.putExtra("skip", "");
                intent.putExtra("voice", zdianYuying);
                intent.putExtra("isClock", "");

                startActivityForResult(intent, REQUEST_POEM_PLAY);
            }
        });

        poemSearchEdit = findViewById(R.id.zdian_se_gushi_kw);
        zdianSetButton = findViewById(R.id.zdian_gushi_set);
        // Starts as random selection before any radio change. The listener below updates it
        // together with the button label and the keyword box's visibility.
        gushiOpt = 0;   // 选项默认是随机设置
        RadioGroup gushiOptGroup = findViewById(R.id.zdian_gushi_opts);
        gushiOptGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = findViewById(group.getCheckedRadioButtonId());
                if (rb.getId() == R.id.zdian_gushi_rand) {
                    zdianSetButton.setText(" 设 置 ");
                    gushiOpt = 0;
                    poemSearchEdit.setVisibility(View.GONE);
                } else if (rb.getId() == R.id.zdian_gushi_se) {
                    zdianSetButton.setText(" 搜 索 ");
                    gushiOpt = 1;
                    poemSearchEdit.setVisibility(View.VISIBLE);
                    poemSearchEdit.requestFocus();
                } else if (rb.getId() == R.id.zdian_gushi_cate) {
                    zdianSetButton.setText(" 浏 览 ");
                    gushiOpt = 2;
                    poemSearchEdit.setVisibility(View.GONE);
                }
            }
        });

        // Created once and reused. startNavDialog returns early while it is already showing, so
        // repeated taps do not stack dialogs.
        navDialog = new AlertDialog.Builder(this).create();
        // With hypothetical sizes of 3 shijing, 4 sanbai and 5 tsci entries and guwen categories
        // of 6 and 2 chapters, totalSeed is 20.
        totalSeed = PoemConst.shijing_stitle.length + PoemConst.sanbai_title.length + MingCiConst.tsci_title.length;
        for (int i=0; i<PoemConst.guwenCateList.size(); i++) {
            totalSeed += PoemConst.guwenCateList.get(i).chaptNum;
        }
        // The seed is the current time modulo totalSeed, which lies in 0..totalSeed-1. totalSeed
        // must be positive, or the modulo throws ArithmeticException.
        ranGen = new Random(System.currentTimeMillis() % totalSeed); // 随机数生成器

        zdianSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> eventMap = new HashMap<>();
                // The pick runs on a new thread because setZdianPoem may download files; its
                // results reach the UI only through handler posts.
                if (gushiOpt == 0) {    // 随机选择古诗作为闹铃
                    eventMap.put("set_method", "rand");
                    MobclickAgent.onEventObject(getApplicationContext(), "clock_set", eventMap);
                    Runnable randPickTask = new Runnable() {
                        @Override
                        public void run() {
                            // 生成1至totalSeed之间的随机数作为古诗导航的序号
                            int ranSeed = ranGen.nextInt(totalSeed) + 1;
                            randomUpdatePoem(ranSeed);
                        }
                    };
                    new Thread(randPickTask).start();
                } else if (gushiOpt == 1) { // 根据关键词搜索古诗文
                    String kwText = poemSearchEdit.getText().toString().trim();
                    if (kwText.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "请输入搜索的关键词");
                            }
                        });
                        return ;
                    } else {    // 对一些常见的特殊符号做替换处理
                        // Unicode punctuation and symbols, ASCII punctuation, and ASCII letters
                        // and digits all become spaces, then the text is trimmed and runs of
                        // spaces are collapsed. For example, "春晓, abc!" becomes "春晓".
                        kwText = kwText.replaceAll("[\\p{P}\\p{S}]", " ");    // 替换标点符号
                        kwText = kwText.replaceAll("\\p{Punct}", " ");
                        kwText = kwText.replaceAll("[a-zA-Z\\d]", " ");  // 替换字母和数字
                        kwText = kwText.trim();
                        kwText = kwText.replaceAll(" +", " ");  // 去掉多余的空格
                        // Input made only of letters, digits or symbols is empty after cleaning
                        // and is rejected like a blank field.
                        if (kwText.isEmpty()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showShortToastCenter(getApplicationContext(), "请输入搜索的关键词");
                                }
                            });
                            return ;
                        }
                    }
                    eventMap.put("set_method", "search");
                    MobclickAgent.onEventObject(getApplicationContext(), "clock_set", eventMap);
                    // 替换后的搜索关键词写回去
                    poemSearchEdit.setText(kwText);

                    Intent intent = new Intent(v.getContext(), GushiSearchAct.class);
                    intent.putExtra("query", kwText);
                    intent.putExtra("isClock", "");
                    startActivityForResult(intent, REQUEST_POEM_SEARCH);

                } else if (gushiOpt == 2) { // 根据分类导航，选择古诗文
                    eventMap.put("set_method", "nav");
                    MobclickAgent.onEventObject(getApplicationContext(), "clock_set", eventMap);
                    startNavDialog();
                }
            }
        });

        zdianApplyButton = findViewById(R.id.zdian_set_ok);
        zdianApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            // 参数检测、保存到配置文件，确定后退出
            public void onClick(View v) {
                // mMinute > 0 means a user-defined alarm, handled entirely by processUserDefClock.
                // Otherwise the hourly slot mHour is updated here.
                if (mMinute > 0) {      // 添加或修改自定义闹钟时间
                    processUserDefClock();
                } else {                // 修改整点闹钟的配置
                    // Reads the spinners back into numbers; for example, gap position 4 gives 10
                    // minutes.
                    mClockRepeat = repeatSpinner.getSelectedItemPosition() + 1;
                    int pos = gapSpinner.getSelectedItemPosition();
                    if (pos < 3) mClockGap = pos + 1;
                    else if (pos == 3) mClockGap = 5;
                    else mClockGap = 10;

                    // 序列化到配置数据中去
                    curApp.clock_zdian_conf[mHour] = zdianCont + "," + zdianYuying + "," + mClockRepeat + "," + mClockGap + "," + mClockWeek[0];
                    for (int i=1; i<mClockWeek.length; i++) {
                        curApp.clock_zdian_conf[mHour] += ";" + mClockWeek[i];
                    }

                    curApp.outputZdianDefFile();

                    // Whichever branch of the "0" check runs, the slot's poem is overwritten only
                    // when modPoem is true.
                    boolean poemSet = false;
                    if (curApp.clock_zdian_poem[mHour].equals("0")) {
                        if (modPoem) {
                            curApp.clock_zdian_poem[mHour] = mPoemInfo;
                            poemSet = true;
                        }
                    } else {
                        if (modPoem) {
                            curApp.clock_zdian_poem[mHour] = mPoemInfo;
                            poemSet = true;
                        }
                    }

                    // 新建的闹钟统一按有效进行设置
                    if (userAdd) {
                        curApp.clock_zdian[mHour] = "1";
                        curApp.setSpecAlarm(mHour);
                        Map<String, Object> eventMap = new HashMap<>();
                        eventMap.put("click", "all");
                        MobclickAgent.onEventObject(v.getContext(), "add_clock", eventMap);
                    }

                    // 输出更新后的配置文件
                    if (poemSet || userAdd) {
                        curApp.outputClockDefFile();
                        curApp.app_mod_clock = true;
                    }

                    // Parent positions are passed offset by 100. Only those get a result, carrying
                    // the position minus 100 so that ClocksActivity can refresh that row.
                    if (poemSet && uiPos >= 100) {
                        Intent intent = new Intent(ZdianClockSet.this, ClocksActivity.class);
                        intent.putExtra("uiPos", uiPos-100);
                        setResult(RESULT_OK, intent);
                    }

                    // 语音文件的检查放到新开的线程中去做，不阻塞UI
                    if (mPoemInfo.isEmpty()) {  // 没有选择古诗文，不做文件处理
                        finish();
                        return;
                    }
                    Runnable checkFilesTask = new Runnable() {
                        @Override
                        public void run() {
                            String[] dayPoemInfo = mPoemInfo.split(",");    // 格式为“cate,uid”
                            String poemCate = dayPoemInfo[0];
                            int poemUid = Integer.parseInt(dayPoemInfo[1]);
                            // Uses the current zdianYuying. Changing the voice after picking a
                            // poem therefore downloads that poem's files for the new voice here.
                            if (!setPoemYuying(poemCate, poemUid)) {
                                // 通知下载文件出错
                                if (!curApp.isNetConnected(getApplicationContext())) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToastCenter(getApplicationContext(), "下载古诗文出错\n\n当前网络不可用，请连接网络后操作");
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showShortToastCenter(getApplicationContext(), "下载古诗文出错\n\n请检查网络，稍后重试或重启应用");
                                        }
                                    });
                                }
                            }
                            finish();
                        }
                    };
                    new Thread(checkFilesTask).start();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // The Cancel listener is attached on every start. It exits directly when nothing was added
        // and no poem changed. Otherwise it asks for confirmation, because the added alarm or
        // chosen poem is not stored until OK is pressed.
        super.onStart();

        Button zdianCancelButton = findViewById(R.id.zdian_set_cancel);
        zdianCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userAdd && !modPoem) {
                    finish();
                } else {
                    new AlertDialog.Builder(ZdianClockSet.this)
                            .setTitle("操作说明")
                            .setMessage("添加或修改的闹钟配置没有保存\n\n是否确定退出？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });
    }

    // 语音文件检查
    private boolean setPoemYuying(String poemCate, int poemUid) {
        // Returns true at once for poems in assetsPoems. Otherwise it downloads the audio and then
        // the lyric file when their ready flags are 0, and any IOException returns false. The
        // ready arrays are keyed "cate-voice" and indexed by uid-1; for example, "sanbai-qv" with
        // uid 5 checks entry 4. Unlike setZdianPoem, it returns true after the download calls
        // without re-reading the flags.
        PoemApplication curApp = (PoemApplication) getApplication();
        boolean isAsset = curApp.assetsPoems.contains(poemCate+"-"+poemUid);
        int[] poemFiles = curApp.poem_file_ready.get(poemCate+"-"+zdianYuying);
        int[] lrcFiles = curApp.lrc_file_ready.get(poemCate+"-"+zdianYuying);

        if (isAsset) {
            return true;
        }

        // 文件未准备好，需要尝试下载，如果出现异常则返回失败
        if (poemFiles[poemUid-1] == 0) {
            try {
                curApp.getWebPoemFile(poemCate, poemUid, zdianYuying);
            } catch (IOException e) {
                return false;
            }
        }
        if (lrcFiles[poemUid-1] == 0) {
            try {
                curApp.getWebLrcFile(poemCate, poemUid, zdianYuying);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private boolean setZdianPoem(String poemCate, int poemUid) {
        // Called on worker threads. It downloads missing audio and lyric files for the current
        // voice, then accepts the poem when both ready flags are positive or it is an asset. The
        // final test reads the same array objects fetched before the downloads, so it sees any
        // entries the download calls changed in them. On success it posts the label update,
        // rewrites mPoemInfo as "cate,uid" and sets modPoem; if the files are still not ready it
        // returns false and changes nothing.
        PoemApplication curApp = (PoemApplication) getApplication();
        boolean isAsset = curApp.assetsPoems.contains(poemCate+"-"+poemUid);
        int[] poemFiles = curApp.poem_file_ready.get(poemCate+"-"+zdianYuying);
        int[] lrcFiles = curApp.lrc_file_ready.get(poemCate+"-"+zdianYuying);
        // 检查是否需要下载语音文件
        if (poemFiles[poemUid-1] == 0 && !isAsset) {
            try {
                curApp.getWebPoemFile(poemCate, poemUid, zdianYuying);
            } catch (IOException e) {
                return false;
            }
        }
        if (lrcFiles[poemUid-1] == 0 && !isAsset) {
            try {
                curApp.getWebLrcFile(poemCate, poemUid, zdianYuying);
            } catch (IOException e) {
                return false;
            }
        }
        // 选择成功
        if ((poemFiles[poemUid-1] > 0 && lrcFiles[poemUid-1] > 0) || isAsset) {
            final String setPoemName;
            if (poemCate.equals("shijing")) {   // 诗经
                setPoemName = PoemConst.shijing_stitle[poemUid - 1];
            } else if (poemCate.equals("sanbai")) { // 唐诗三百首
                setPoemName = PoemConst.sanbai_author[poemUid - 1] + " " + PoemConst.sanbai_title[poemUid - 1];
            } else if (poemCate.equals("tsci")) {   // 唐宋词
                setPoemName = MingCiConst.tsci_author[poemUid - 1] + " " + MingCiConst.tsci_title[poemUid - 1];
            } else if (PoemConst.guwenCateInfo.containsKey(poemCate)) {
                GuwenCate tempGuwenCate = PoemConst.guwenCateInfo.get(poemCate);
                setPoemName = tempGuwenCate.title + " " + tempGuwenCate.chapters[poemUid - 1];
            } else {
                setPoemName = "";
            }
            // Views may not be touched from this worker thread, so the label change goes through
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    zdian_gushi_info.setText(setPoemName);
                }
            });
            mPoemInfo = poemCate + "," + poemUid;
            modPoem = true;
            // 原来只有语音报时的，改为语音报时加古诗文，并选中古诗选择框
            if (zdianCont.equals("0")) {
                zdianCont = "2";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        zdian_gushi.setChecked(true);
                    }
                });
            }
            return true;
        }
        return false;
    }

    // 打开古诗分类导航列表对话框
    private void startNavDialog() {
        // Opens the category dialog at the top level each time. It resets mNavType to 0, refills
        // gushiCateList from gushiCate and builds a fresh adapter, since closing the dialog drops
        // the previous ones.
        if (navDialog.isShowing()) {
            return;
        }

        // The custom layout is set after show(), because the dialog installs its own content when
        // it is first shown and would replace anything set earlier.
        navDialog.show();
        Window window = navDialog.getWindow();
        if (window == null) return;
        window.setContentView(R.layout.dialog_cate_nav);
        window.setGravity(Gravity.CENTER);

        mNavType = 0;
        TextView navCancel = window.findViewById(R.id.nav_cancel);
        final TextView navPrev = window.findViewById(R.id.nav_prev);
        mCateNavView = window.findViewById(R.id.cate_nav_view);
        // LinearLayoutManager布局方式，实现垂直滚动显示
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCateNavView.setLayoutManager(layoutManager);

        // 填充一级分类列表
        gushiCateList.clear();
        for (int i=0; i<gushiCate.length; i++) {
            gushiCateList.add(gushiCate[i]);
        }

        cateNavAdapter = new CatesAdapter(this, gushiCateList);

        // 点击列表项，根据当前列表类型进入下一级列表或打开对应的浏览界面
        cateNavAdapter.setOnItemClickListener(new CatesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mNavType == 0) {    // 一级导航列表
                    if (position == 0) {    // 诗经风雅颂
                        setCateList(shijingCate, 1);    // 设置下一级列表，以及类型
                        navPrev.setTextColor(0xff282828);
                        navPrev.setEnabled(true);
                    } else if (position == 1) {    // 唐诗三百首（按作者）
                        setCateNav(9, REQUEST_MORE_CATE_NAV);

                    } else if (position == 2) {    // 唐诗三百首（按类型）
                        setCateList(tangshiCate, 2);    // 设置下一级列表，以及类型
                        navPrev.setTextColor(0xff282828);
                        navPrev.setEnabled(true);
                    } else if (position == 3) {    // 唐宋名家词选（按作者）
                        setCateNav(8, REQUEST_MORE_CATE_NAV);

                    } else if (position == 4) {    // 唐宋名家词选（按词牌）
                        setCateNav(5, REQUEST_MORE_CATE_NAV);

                    } else if (position == 5) {    // 三字经
                        setCateNav("szj", REQUEST_POEM_CATE_NAV);

                    }  else if (position == 6) {    // 千字文
                        setCateNav("qzw", REQUEST_POEM_CATE_NAV);

                    }  else if (position == 7) {    // 声律启蒙上卷
                        setCateNav("slqms", REQUEST_POEM_CATE_NAV);

                    }  else if (position == 8) {    // 声律启蒙下卷
                        setCateNav("slqmx", REQUEST_POEM_CATE_NAV);

                    } else {
                        navDialog.cancel();
                    }
                } else if (mNavType == 1) {     // 诗经分类下面的列表
                    if (position == 0) {
                        setCateNav(1, REQUEST_MORE_CATE_NAV);   // 十五国风

                    } else if (position == 1) {     // 小雅（三级列表）
                        setCateList(xiaoyaCate, 3);
                    } else if (position == 2) {     // 大雅（三级列表）
                        setCateList(dayaCate, 4);
                    } else if (position == 3) {     // 周颂（三级列表）
                        setCateList(zhousongCate,5);
                    } else if (position == 4) {
                        setCateNav(1, 0, "鲁颂");

                    } else if (position == 5) {
                        setCateNav(1, 0, "商颂");

                    }
                } else if (mNavType == 2) {     // 唐诗分类下面的列表
                    setCateNav(1, 1, tangshiCate[position]);   // 使用关键词分类导航

                } else if (mNavType == 3) {     // xiaoyaCate的三级列表
                    setCateNav(1, 0, xiaoyaCate[position]);

                } else if (mNavType == 4) {     // dayaCate的三级列表
                    setCateNav(1, 0, dayaCate[position]);

                } else if (mNavType == 5) {     // zhousongCate的三级列表
                    setCateNav(1, 0, zhousongCate[position]);

                }
            }
        });
        mCateNavView.setAdapter(cateNavAdapter);

        // 关闭列表页
        navCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The references are dropped; the next startNavDialog rebuilds them.
                navDialog.cancel();
                mCateNavView = null;
                cateNavAdapter = null;
            }
        });

        // 返回上一级导航，根据列表的类型决定上一级列表
        navPrev.setTextColor(0xffcccccc);
        navPrev.setEnabled(false);
        navPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNavType == 1 || mNavType == 2) {   // 二级列表返回一级列表
                    setCateList(gushiCate, 0);
                    navPrev.setTextColor(0xffcccccc);
                    navPrev.setEnabled(false);
                } else if (mNavType == 3 || mNavType == 4 || mNavType == 5) {
                    setCateList(shijingCate, 1);
                }
            }
        });
    }

    /**
     * Three overloads pick the target activity from the argument shapes: an int cate goes to
     * AuthorsActivity, a String tag to GuwenListActivity, and cate, type and query to
     * WenkuActivity under REQUEST_POEM_CATE_NAV. Each adds an empty "isClock" extra, and the
     * selection returns through onActivityResult under the given request code.
     */
    private void setCateNav(int cate, int requestCode) {
        Intent intent = new Intent(this, AuthorsActivity.class);
        intent.putExtra("cate", cate);
        intent.putExtra("isClock", "");//用设置标识

        startActivityForResult(intent, requestCode);
    }

    private void setCateNav(String cate, int requestCode) {
        Intent intent = new Intent(this, GuwenListActivity.class);
        intent.putExtra("cate", cate);
        intent.putExtra("isClock", "");//用设置标识

        startActivityForResult(intent, requestCode);
    }

    private void setCateNav(int cate, int type, String index) {
        Intent intent = new Intent(this, WenkuActivity.class);
        intent.putExtra("cate", cate);
        intent.putExtra("type", type);
        intent.putExtra("query", index);
        intent.putExtra("isClock", "");//用设置标识

        startActivityForResult(intent, REQUEST_POEM_CATE_NAV);
    }

    // 设置显示的二或三级列表，先清理列表，再填充
    private void setCateList(String[] cateInfo, int typeId) {
        // Works on the list object shared with cateNavAdapter and must run while the adapter
        // exists. Removal is reported before insertion, so moving from the 9 top items to the 6
        // shijing items notifies 0–8 removed, then 0–5 inserted. mNavType is updated last for the
        // next click.
        int cleanLen = gushiCateList.size();    // 需要清空的列表长度
        // 清空列表
        gushiCateList.clear();
        cateNavAdapter.notifyItemRangeRemoved(0, cleanLen);
        // 添加新的列表项
        for (int i=0; i<cateInfo.length; i++) {
            gushiCateList.add(cateInfo[i]);
        }
        cateNavAdapter.notifyItemRangeInserted(0, cateInfo.length);
        // 设置列表的类型编号
        mNavType = typeId;
    }

    // 搜索和分类导航界面返回选中的古诗文
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three selection cases read cate, uid and title from the returned extras. They run
        // setZdianPoem on a new thread because it may download, and report success or failure by
        // toast through handler. The failure text depends on whether the network is connected.
        switch (requestCode) {
            case REQUEST_POEM_PLAY:
                break;
            case REQUEST_POEM_SEARCH:
                // A cancelled search returns no extras, so only RESULT_OK is handled.
                if (resultCode != RESULT_OK) break;
                Bundle extras = data.getExtras();
                final String seCate = extras.getString("cate");
                final int seUid = extras.getInt("uid");
                final String seTitle = extras.getString("title");
                Runnable setPoemTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!setZdianPoem(seCate, seUid)) {
                            PoemApplication curApp = (PoemApplication) getApplication();
                            String showInfo = "设置古诗文出错 “" + seTitle + "”\n\n";
                            // 通知下载文件出错
                            if (!curApp.isNetConnected(getApplicationContext())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShortToastCenter(getApplicationContext(), showInfo + "当前网络不可用，请连接网络后操作");
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShortToastCenter(getApplicationContext(), showInfo + "请检查网络，稍后重试或重启应用");
                                    }
                                });
                            }
                            return ;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "已设置古诗文\n\n“" + seTitle + "”");
                            }
                        });
                    }
                };
                new Thread(setPoemTask).start();
                break;
            case REQUEST_POEM_CATE_NAV:
                if (resultCode != RESULT_OK) break;
                // The dialog may still be open beneath the finished browse screen; it is closed
                // and its references dropped before the poem is applied.
                if (navDialog.isShowing()) {    // 如果导航目录还在，关闭它
                    navDialog.cancel();
                    mCateNavView = null;
                    cateNavAdapter = null;
                }

                Bundle extras2 = data.getExtras();
                final String navCate = extras2.getString("cate");
                final int navUid = extras2.getInt("uid");
                final String navTitle = extras2.getString("title");
                Runnable setPoemTask2 = new Runnable() {
                    @Override
                    public void run() {
                        if (!setZdianPoem(navCate, navUid)) {
                            PoemApplication curApp = (PoemApplication) getApplication();
                            String showInfo = "设置古诗文出错 “" + navTitle + "”\n\n";
                            // 通知下载文件出错
                            if (!curApp.isNetConnected(getApplicationContext())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShortToastCenter(getApplicationContext(), showInfo + "当前网络不可用，请连接网络后操作");
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShortToastCenter(getApplicationContext(), showInfo + "请检查网络，稍后重试或重启应用");
                                    }
                                });
                            }
                            return ;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "已设置古诗文\n\n“" + navTitle + "”");
                            }
                        });
                    }
                };

                new Thread(setPoemTask2).start();
                break;
            case REQUEST_MORE_CATE_NAV:
                if (resultCode != RESULT_OK) break;
                if (navDialog.isShowing()) {    // 如果导航目录还在，关闭它
                    navDialog.cancel();
                    mCateNavView = null;
                    cateNavAdapter = null;
                }

                Bundle extras3 = data.getExtras();
                final String navCate2 = extras3.getString("cate");
                final int navUid2 = extras3.getInt("uid");
                final String navTitle2 = extras3.getString("title");
                Runnable setPoemTask3 = new Runnable() {
                    @Override
                    public void run() {
                        if (!setZdianPoem(navCate2, navUid2)) {
                            PoemApplication curApp = (PoemApplication) getApplication();
                            String showInfo = "设置古诗文出错 “" + navTitle2 + "”\n\n";
                            // 通知下载文件出错
                            if (!curApp.isNetConnected(getApplicationContext())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShortToastCenter(getApplicationContext(), showInfo + "当前网络不可用，请连接网络后操作");
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showShortToastCenter(getApplicationContext(), showInfo + "请检查网络，稍后重试或重启应用");
                                    }
                                });
                            }
                            return ;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "已设置古诗文\n\n“" + navTitle2 + "”");
                            }
                        });
                    }
                };

                new Thread(setPoemTask3).start();
                break;
            default:
                break;
        }
    }

    // 确定，添加和修改自定义闹钟
    private void processUserDefClock() {
        // Builds the eight-field record "hour,minute,poem,cont,voice,repeat,gap,week". For
        // example, 7:30 with poem "sanbai,12", content "2", voice "qv", repeat 3, gap 5 and all
        // days on gives "7,30,sanbai;12,2,qv,3,5,1;1;1;1;1;1;1".
        PoemApplication curApp = (PoemApplication) getApplication();
        mClockRepeat = repeatSpinner.getSelectedItemPosition() + 1;
        int pos = gapSpinner.getSelectedItemPosition();
        if (pos < 3) mClockGap = pos + 1;
        else if (pos == 3) mClockGap = 5;
        else mClockGap = 10;

        // 存储的配置格式：小时、分钟，再加上古诗文和闹钟参数
        String zdianInfo = mHour + "," + mMinute + ",";
        if (mPoemInfo.isEmpty()) {
            zdianInfo += "0";
        } else {
            // The poem's comma becomes ';' so that the record keeps exactly eight comma-separated
            // fields, which onCreate depends on when it takes fields 3 to 8. No poem is stored as
            // "0".
            zdianInfo += mPoemInfo.replace(",", ";");
        }
        zdianInfo += "," + zdianCont + "," + zdianYuying + "," + mClockRepeat + ","
                + mClockGap + "," + mClockWeek[0];
        for (int i=1; i<mClockWeek.length; i++) {
            zdianInfo += ";" + mClockWeek[i];
        }
        boolean isOk = true;
        // The lookup key is minutes since midnight, so 7:30 gives 450.
        int oldPos = mHour * 60 + mMinute;
        // A new alarm is appended and its key mapped to the last index. An edit needs the key to
        // exist and its index to lie within the list; otherwise isOk turns false and nothing is
        // written. The existing record is replaced at the same index.
        if (userAdd) {
            curApp.user_clock_list.add(zdianInfo);
            int len = curApp.user_clock_list.size();
            curApp.user_clock_map.put(oldPos, len-1);
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("click", "all");
            MobclickAgent.onEventObject(getApplicationContext(), "add_clock", eventMap);
        } else if (!curApp.user_clock_map.containsKey(oldPos)) {
            isOk = false;
        } else {
            int oldPw = curApp.user_clock_map.get(oldPos);
            if (oldPw < curApp.user_clock_list.size()) {
                String[] oldConf = curApp.user_clock_list.get(oldPw).split(",");
                if (oldConf.length >= 8) {
                    try {
                        Integer.parseInt(oldConf[5]);
                        Integer.parseInt(oldConf[6]);
                    } catch (NumberFormatException e) {

                    }
                }
                curApp.user_clock_list.set(oldPw, zdianInfo);
            } else {
                isOk = false;
            }
        }
        // 数据不完整的情况，提示后退出
        if (!isOk) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(), "应用内部数据错误\n\n请重新操作或重启应用");
                }
            });
            finish();
            return;
        }
        // The user clock file is written before scheduling, and only new alarms are scheduled here
        // through setUserSpecAlarm.
        curApp.outputUserClockFile();
        if (userAdd) {
            curApp.setUserSpecAlarm(mHour, mMinute);
        }

        // The offset-by-100 parent position gets a result only when the poem changed, as on the
        // hourly path.
        if (modPoem && uiPos >= 100) {
            Intent intent = new Intent(ZdianClockSet.this, ClocksActivity.class);
            intent.putExtra("uiPos", uiPos-100);
            setResult(RESULT_OK, intent);
        }

        // 语音文件的检查放到新开的线程中去做，不阻塞UI
        if (mPoemInfo.isEmpty()) {  // 没有选择古诗文，不做文件处理
            finish();
            return;
        }
        Runnable checkFilesTask = new Runnable() {
            @Override
            public void run() {
                String[] dayPoemInfo = mPoemInfo.split(",");    // 格式为“cate,uid”
                String poemCate = dayPoemInfo[0];
                int poemUid = Integer.parseInt(dayPoemInfo[1]);
                if (!setPoemYuying(poemCate, poemUid)) {
                    // 通知下载文件出错
                    if (!curApp.isNetConnected(getApplicationContext())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "下载古诗文出错\n\n当前网络不可用，请连接网络后操作");
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(getApplicationContext(), "下载古诗文出错\n\n请检查网络，稍后重试或重启应用");
                            }
                        });
                    }
                }
                finish();
            }
        };
        new Thread(checkFilesTask).start();
    }

    // 随机选择古诗文：先根据序号确定所属的分类，再换算为该分类内从1开始的序号
    private void randomUpdatePoem(int ranSeed) {
        boolean setOk = true;
        // Subtracts each category's size in turn until the number fits. With sizes shijing 3,
        // sanbai 4, tsci 5 and guwen chapters 6 and 2, a seed of 10 becomes 7, then 3, giving tsci
        // uid 3. A seed of 14 leaves 2 in the first guwen category, and 19 leaves 1 in the second.
        int tempSeed = ranSeed;
        if (ranSeed <= PoemConst.shijing_stitle.length) {        // 诗经
            setOk = setZdianPoem("shijing", tempSeed);
        } else {
            tempSeed -= PoemConst.shijing_stitle.length;
            if (tempSeed <= PoemConst.sanbai_title.length) {        // 唐诗三百首
                setOk = setZdianPoem("sanbai", tempSeed);
            } else {
                tempSeed -= PoemConst.sanbai_title.length;
                if (tempSeed <= MingCiConst.tsci_title.length) {    // 唐宋名家词
                    setOk = setZdianPoem("tsci", tempSeed);
                } else {
                    tempSeed -= MingCiConst.tsci_title.length;
                    // 其它古诗文分类
                    for (int i=0; i<PoemConst.guwenCateList.size(); i++) {
                        if (tempSeed <= PoemConst.guwenCateList.get(i).chaptNum) {
                            setOk = setZdianPoem(PoemConst.guwenCateList.get(i).tag, tempSeed);
                            break;
                        } else {
                            tempSeed -= PoemConst.guwenCateList.get(i).chaptNum;
                        }
                    }
                }
            }
        }
        // Runs on the random-pick thread, so both outcomes are reported by toasts posted through
        // handler. A failure names the network state because a failed download is the cause that
        // setZdianPoem reports.
        if (setOk) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(), "已设置新的古诗文闹铃");
                }
            });
        } else {
            PoemApplication curApp = (PoemApplication) getApplication();
            if (!curApp.isNetConnected(getApplicationContext())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "当前网络不可用，请连接网络后操作");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "随机选择古诗出错，请检查网络，稍后重试或重启应用");
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is paired with onPause under the same "ClockSet" name, so each visible
        // period is counted once.
        MobclickAgent.onPageStart("ClockSet");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ClockSet");
    }
}
