/*
 * Hosts the hourly-alarm screen: it builds per-hour enable flags and poem strings from the shared
 * PoemApplication arrays and shows them in a RecyclerView. It also offers links to the permission
 * screen, the enabled-alarm list and a recommended-poem dialog, and a floating button that opens a
 * time picker. A random-assign button confirms first, then on a worker thread draws a poem for
 * each enabled hour, downloads audio and lyric files when needed, saves the results and reports
 * through toasts posted to the main-thread Handler. A SeekBar maps 0–100 to the alarm stream
 * volume and plays the default alarm sound as a sample. mSelList and mPoemList are shared with the
 * adapter and indexed by hour, while adapter positions start at 6 o'clock; the app_mod_clock flag
 * triggers a rebuild when the page becomes visible or resumes.
 */
package com.alpha.fengyasong;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements the SeekBar listener itself, so the volume bar's change and tracking callbacks come
 * back to the methods near the end of the class.
 */
public class ZdianFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * One entry per hour 0–23: 1 when that hour's alarm is enabled and 0 otherwise. The adapter
     * holds this same list object, so it is cleared and refilled in place rather than replaced.
     */
    private List<Integer> mSelList = new ArrayList<>();
    /**
     * Parallel to mSelList by hour: a poem reference in the form "tag,number", or an empty string
     * when the application stores "0" for that hour.
     */
    private List<String> mPoemList = new ArrayList<>();
    private FloatingActionButton addFab;
    /**
     * Set true at the end of onViewCreated; the visibility and resume refreshes test it first, so
     * they never touch curApp or the adapter before the view exists.
     */
    private boolean mInited = false;

    private PoemApplication curApp;
    private AudioManager  mAudioManager;
    /**
     * Highest alarm-stream volume index, used to scale the 0–100 seek bar in both directions.
     */
    private int maxVolume;
    private SeekBar vseekBar;    // 音量控制条
    private RecyclerView mZdianView;
    private ZdianItemAdapter mZdianItemAdapter;
    Button randomSetButton;
    /**
     * Created in onCreateView, so runnables posted from the worker thread run where views and
     * toasts may be touched.
     */
    private Handler handler;    // 主线程的Handler
    /**
     * Guards the random assignment against re-entry: set when a run is confirmed, and cleared
     * either by the failed network check or by the final toast runnable on the main thread.
     */
    private boolean isInSetting;
    /**
     * False while the user drags the volume bar, so intermediate progress values are ignored until
     * onStopTrackingTouch applies the final one.
     */
    private boolean SEEK_BAR_STATE = true;
    /**
     * True while a sample alarm sound plays, so further volume changes adjust the stream without
     * starting a second MediaPlayer.
     */
    private boolean isDemoRun = false;

    /**
     * Random source for the poem draw, seeded in onViewCreated.
     */
    private Random ranGen;
    /**
     * Sum of the three collections' title counts and every guwen category's chapter count; a draw
     * from 1 to this value selects one poem across all of them.
     */
    private int totalPoemCnt;

    /**
     * Request code matched in onActivityResult when a clock-setting result arrives.
     */
    static public final int REQUEST_CLOCK_SET = 101;
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_STORAGE = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zdian, container, false);
        handler = new Handler();    // 获取主线程Handler
        isInSetting = false;
        // Kept for the click listeners, where this would refer to the anonymous listener instead
        // of the fragment.
        final Fragment curFrag = this;
        curApp = (PoemApplication) getActivity().getApplication();

        // Fills both lists from the application state before the adapter is built over them.
        setPoemList();

        mZdianView = view.findViewById(R.id.zdian_clock_view);
        LinearLayoutManager layMgr = new LinearLayoutManager(getContext());
        layMgr.setOrientation(LinearLayoutManager.VERTICAL);
        mZdianView.setLayoutManager(layMgr);

        // The adapter receives the hour names, the two shared lists and this fragment, so later
        // in-place changes to the lists appear after a notify call.
        mZdianItemAdapter = new ZdianItemAdapter(getActivity(), curApp.mZdianList, mSelList, mPoemList, this);

        mZdianView.setAdapter(mZdianItemAdapter);

        TextView permission_set_text = view.findViewById(R.id.alarm_permission_set);
        SpannableString esp2 = new SpannableString("闹钟权限设置和说明");
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 跳转到权限设置界面
                Intent intent = new Intent(getActivity(), PermissSet.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);   // 显示超链接的下划线
            }
        };
        // The span covers characters 0 to 9, the whole nine-character link text, so tapping
        // anywhere on it opens the permission screen.
        esp2.setSpan(clickableSpan2, 0, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        permission_set_text.setText(esp2);
        permission_set_text.setMovementMethod(LinkMovementMethod.getInstance());

        TextView poem_rec_text = view.findViewById(R.id.alarm_poem_recs);
        SpannableString esp3 = new SpannableString("推荐的整点古诗 ");
        ClickableSpan clickableSpan3 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 弹出推荐古诗对话框
                startPoemRecDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);   // 显示超链接的下划线
            }
        };
        // The eight characters include the trailing space, so the span covers the whole string.
        esp3.setSpan(clickableSpan3, 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        poem_rec_text.setText(esp3);
        poem_rec_text.setMovementMethod(LinkMovementMethod.getInstance());

        TextView clocked_used_text = view.findViewById(R.id.alarm_list_used);
        SpannableString esp = new SpannableString("已启用古诗闹钟 ");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 跳转到已启用闹钟列表
                Intent intent = new Intent(getActivity(), ClocksActivity.class);
                curFrag.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);   // 显示超链接的下划线
            }
        };
        // Same eight-character whole-text span as above, here opening the enabled-alarm list.
        esp.setSpan(clickableSpan, 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        clocked_used_text.setText(esp);
        clocked_used_text.setMovementMethod(LinkMovementMethod.getInstance());

        addFab = view.findViewById(R.id.addfab);
        // The floating button opens the time-picker dialog built in processAddClock.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 弹出对话框实现闹钟设定
                processAddClock(curFrag);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The draw in randomUpdatePoem subtracts these same sizes in the same order, so the sum
        // and those ranges must stay in step.
        totalPoemCnt =
                PoemConst.shijing_stitle.length +
                PoemConst.sanbai_title.length +
                MingCiConst.tsci_title.length;
        for (int i = 0; i < PoemConst.guwenCateList.size(); i ++) {
            totalPoemCnt += PoemConst.guwenCateList.get(i).chaptNum;
        }

        // The seed is the current time reduced modulo the poem count, so totalPoemCnt must be
        // positive or the modulo throws ArithmeticException.
        ranGen = new Random(System.currentTimeMillis() % totalPoemCnt);

        // 音量控制
        vseekBar = view.findViewById(R.id.alarm_volume);
        mAudioManager = (AudioManager) getActivity()
                .getSystemService(Context.AUDIO_SERVICE);
        maxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // The bar works in percent rather than in stream steps; onProgressChanged converts back.
        vseekBar.setMax(100);
        vseekBar.setFocusable(true);
        vseekBar.setMinimumHeight(100);
        vseekBar.setThumbOffset(0);
        // The touch listener only gives the bar focus during a press or drag and drops it on
        // release; returning false leaves the SeekBar's own touch handling in place.
        vseekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /* 处理Touch事件，让SeekBar跟随用户Touch屏幕的事件走 */
                //响应点击事件
                if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                    vseekBar.setFocusable(true);
                }
                //响应拖动事件
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    vseekBar.requestFocus();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    vseekBar.setFocusable(false);
                }

                return false;
            }
        });

        vseekBar.setOnSeekBarChangeListener(this);   // 响应进度条改变的事件
        // Current volume as a percentage using integer division; for example, 3 of a maximum 7
        // gives 300/7 = 42.
        int progress = (curVolume != 0) ? (curVolume * 100 / maxVolume) : 0;
        vseekBar.setProgress(progress);

        mInited = true;

        randomSetButton = view.findViewById(R.id.randSetPoem);
        // Shows a confirmation first; both the click and the positive button check isInSetting, so
        // a run already in progress blocks another.
        randomSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 二次确认，然后启动线程工作
                if (isInSetting) return;
                new AlertDialog.Builder(getContext())
                        .setTitle("操作说明")
                        .setMessage("本次操作将修改全部整点闹钟的语音配置，是否继续？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (isInSetting) return;    // a second dialog confirmed while the first runs
                                isInSetting = true;
                                // The network check and downloads run on a new thread; if there is
                                // no network, the flag is cleared at once and only the toast is
                                // posted to the main thread.
                                Runnable processInSubThread = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!curApp.isNetConnected(getContext())) {
                                            isInSetting = false;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtil.showShortToastCenter(
                                                            getContext(),
                                                            "当前网络不可用，请连接网络后操作");
                                                }
                                            });
                                        } else {
                                            randomUpdatePoem();
                                        }
                                    }
                                };
                                new Thread(processInSubThread).start();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        return;
                    }
                }).show();
            }
        });
    }

    // 进行诗词设置
    private boolean setZdianPoem(int uiPos, String poem_tag, int poem_no_zu1) {
        // 获取poem
        if (curApp.assetsPoems.contains(poem_tag + "-" + poem_no_zu1)) {
            // assets内置的诗集
            mPoemList.set(uiPos, poem_tag + "," + poem_no_zu1);
            return true;
        }
        // 在线下载诗集
        String[] conf_t = curApp.clock_zdian_conf[uiPos].split(",");
        // Built-in poems succeed above without consulting the configuration. Otherwise the hour's
        // configuration needs at least five comma-separated fields, the second of which names the
        // voice used for downloads.
        if (conf_t.length < 5) {  // 兼容老版本配置和错误配置
            return false;
        }
        // Field 0 is the configuration type. Type "0" is rewritten as type "2" keeping fields 1–4,
        // so any fields past the fifth are dropped by the rewrite.
        String poem_type = conf_t[0];
        String voice_tag = conf_t[1];
        if (poem_type.equals("0")) {
            // 自动调整配置类型为2
            curApp.clock_zdian_conf[uiPos] = "2," + voice_tag + "," +
                    conf_t[2] + "," + conf_t[3] + "," + conf_t[4];
        }

        // 检查诗文和lrc文件存在性
        int[] poem_file_ready = curApp.poem_file_ready.get(poem_tag + "-" + voice_tag);
        // Both arrays are looked up by "tag-voice" and indexed from zero, so poem number n uses
        // entry n-1; a 0 entry triggers a download that is passed the one-based number again.
        int[] lrc_file_ready = curApp.lrc_file_ready.get(poem_tag + "-" + voice_tag);
        int poem_no = poem_no_zu1 - 1;
        if (poem_file_ready[poem_no] == 0) {
            try {
                curApp.getWebPoemFile(poem_tag, poem_no + 1, voice_tag);
            } catch (IOException e) {
                return false;
            }
        }
        if (lrc_file_ready[poem_no] == 0) {
            try {
                curApp.getWebLrcFile(poem_tag, poem_no + 1, voice_tag);
            } catch (IOException e) {
                return false;
            }
        }
        // This check follows both downloads and treats any entry still at 0 or below as failure.
        // Only then is "tag,number" stored for the hour, so mPoemList is unchanged on every false
        // return, though the type rewrite above may already have happened.
        if (poem_file_ready[poem_no] <= 0 || lrc_file_ready[poem_no] <= 0) {
            return false;
        }
        mPoemList.set(uiPos, poem_tag + "," + poem_no_zu1);
        return true;
    }

    /**
     * Called on the worker thread from the confirm button, or directly from
     * onRequestPermissionsResult. All UI work is posted to handler, and isInSetting is cleared in
     * the last posted runnable.
     */
    private void randomUpdatePoem() {
        // 音频文件准备并更新配置
        isInSetting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToastCenter(
                        getContext(),
                        "正在下载和配置数据，请稍候......");
            }
        });
        // errorCnt counts enabled hours whose poem could not be set and usedCnt counts enabled
        // hours; the final toast compares the two.
        int errorCnt = 0;
        int usedCnt = 0;
        for (int uiPos = 0; uiPos < mSelList.size(); uiPos ++) {
            // 仅处理有效闹钟
            if (0 == mSelList.get(uiPos)) {
                continue;
            }
            usedCnt ++;
            // 生成随机数
            int poem_num_zu1 = ranGen.nextInt(totalPoemCnt) + 1;
            String poem_tag = "";
            // Stays true for the three collections, whose call is made after the branch; a guwen
            // category makes its own call inside the loop and clears the flag so no second call
            // follows.
            boolean is_old_version = true;
            if (poem_num_zu1 <= PoemConst.shijing_stitle.length) {
                poem_tag = "shijing";
            } else {
                poem_num_zu1 -= PoemConst.shijing_stitle.length;
                if (poem_num_zu1 <= PoemConst.sanbai_title.length) {
                    poem_tag = "sanbai";
                } else {
                    poem_num_zu1 -= PoemConst.sanbai_title.length;
                    if (poem_num_zu1 <= MingCiConst.tsci_title.length) {
                        poem_tag = "tsci";
                    } else {
                        is_old_version = false;
                        poem_num_zu1 -= MingCiConst.tsci_title.length;
                        // Walks the guwen categories in list order, subtracting each chapter
                        // count, so the remainder becomes a chapter number within the matching
                        // category's tag.
                        for (int k = 0; k < PoemConst.guwenCateList.size(); k ++) {
                            if (poem_num_zu1 <= PoemConst.guwenCateList.get(k).chaptNum) {
                                poem_tag = PoemConst.guwenCateList.get(k).tag;
                                Log.d("ZdianFrag","tag="+poem_tag+", rand="+poem_num_zu1);
                                if (!setZdianPoem(uiPos, poem_tag, poem_num_zu1)) {
                                    errorCnt ++;
                                }
                                break;
                            } else {
                                poem_num_zu1 -= PoemConst.guwenCateList.get(k).chaptNum;
                            }
                        }
                    }
                }
            }
            if (is_old_version) {
                if (!setZdianPoem(uiPos, poem_tag, poem_num_zu1)) {
                    errorCnt ++;
                }
            }
        }
        // Copied into finals so the posted runnable can read them.
        final int errorCntIn = errorCnt;
        final int usedCntIn = usedCnt;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lists were changed on this worker thread; the adapter refresh over all 24
                // positions, with payload 0, is posted to the main thread.
                mZdianItemAdapter.notifyItemRangeChanged(0, mSelList.size(), 0);
            }
        });
        // (i + 6) % 24 visits each index 0–23 exactly once, starting at 6. Only enabled hours copy
        // their new poem into the application array; disabled hours keep their stored value.
        for (int i = 0; i < 24; i ++) {
            int ui = (i + 6) % 24;  // 界面从6点开始显示
            if (mSelList.get(ui) != 0) {  // 记录当前配置
                curApp.clock_zdian_poem[ui] = mPoemList.get(ui);
            }
        }
        // Both definition files are written after every enabled hour is processed, including hours
        // whose download failed.
        curApp.outputClockDefFile();
        curApp.outputZdianDefFile();
        // Umeng统计
        Map<String, Object> map = new HashMap<>();
        // Reports the number of enabled hours with the analytics event.
        map.put("zclockCnt", usedCnt);
        MobclickAgent.onEventObject(getContext(), "rand_set_poem", map);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Picks one toast: no enabled hours, no errors, every hour failed, or the split.
                // For example, 5 enabled hours with 2 errors reports 3 done and 2 failed.
                if (usedCntIn <= 0) {
                    ToastUtil.showShortToastCenter(getContext(), "当前没有已启用的整点闹钟");
                } else if (errorCntIn <= 0) {
                    ToastUtil.showShortToastCenter(
                            getContext(),
                            "已完成：设置" + usedCntIn + "个整点闹钟的古诗语音");
                } else if (errorCntIn >= usedCntIn) {
                    ToastUtil.showShortToastCenter(
                            getContext(),
                            "设置古诗未完成，请打开网络连接后再操作。");
                } else {
                    ToastUtil.showShortToastCenter(
                            getContext(),
                            "完成设置：" + (usedCntIn - errorCntIn) + "个闹钟，出现错误：" + errorCntIn +
                                    "个闹钟，请打开网络连接后再操作。");
                }
                isInSetting = false;
            }
        });
    }

    /**
     * Collects whichever of the write and read storage permissions are not granted. Returns true
     * when none are missing; otherwise it starts the request and returns false, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private boolean check_storage_permissions() {
        List<String> permissionList = new ArrayList<>();
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionList.isEmpty()) {
            return true;
        }
        String[] permissions = permissionList.toArray(new String[permissionList.size()]);
        requestPermissions(permissions, REQUEST_PERMISSION_STORAGE);
        return false;
    }

    /**
     * isPermission starts true and is cleared only by a denied entry under the storage request
     * code. An empty result, all grants or any other request code therefore lead straight to
     * randomUpdatePoem, which then runs on the main thread.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isPermission = true;
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Each denied permission shows one dialog: a settings hint when the
                            // system will no longer show its prompt, or else an explanation whose
                            // confirm button requests only the write permission again under the
                            // same code.
                            isPermission = false;
                            // 被拒绝的权限中，第一次提示的是true，不再提示的是false
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                                // 用户已经选择了不再提示权限，用户必须手动设置权限
                                new AlertDialog.Builder(getContext())
                                        .setTitle("权限说明")
                                        .setMessage("用户已选择了不再提示权限授权。\n\n" +
                                                "古诗语音需要存储权限，请在手机的应用管理中，打开“风雅诵诗词”的存储权限。")
                                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                return;
                                            }
                                        }).show();
                            } else {
                                new AlertDialog.Builder(getContext())
                                        .setTitle("申请权限说明")
                                        .setMessage("为设置古诗语音闹钟，请允许读写存储的权限。")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                String[] storage_permission = new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                requestPermissions(storage_permission, REQUEST_PERMISSION_STORAGE);
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        return;
                                    }
                                }).show();
                            }
                        }
                    }
                }
        }
        if (isPermission) {
            randomUpdatePoem();
        }
    }

    /**
     * Only REQUEST_CLOCK_SET with RESULT_OK and data is handled; an exception while reading the
     * extras, such as a null bundle, abandons the update.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CLOCK_SET: {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    // uiPos is the adapter position counted from 6 o'clock; getInt returns 0 when
                    // the key is absent.
                    int uiPos = 0;
                    try {
                        Bundle bundlein = data.getExtras();
                        uiPos = bundlein.getInt("uiPos");
                    } catch (RuntimeException e) {
                        break;
                    }

                    // 注意mPoemList的映射序
                    int mPoemList_index = (uiPos + 6) % 24;
                    // The position converts back to an hour index, so position 0 is hour 6 and
                    // position 20 is hour 2. That hour is marked enabled and its poem is reread
                    // from the application, with "0" shown as empty.
                    if (curApp.clock_zdian_poem[mPoemList_index].equals("0")) {
                        mPoemList.set(mPoemList_index, "");
                    } else {
                        mPoemList.set(mPoemList_index, curApp.clock_zdian_poem[mPoemList_index]);
                    }
                    mSelList.set(mPoemList_index, 1);
                    final int uiPosIn = uiPos;
                    // The refresh uses the adapter position, not the hour index.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mZdianItemAdapter.notifyItemChanged(uiPosIn, 0);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * When the page becomes visible after app_mod_clock was set, the flag is cleared before
     * rebuilding, so one change causes one refresh. mInited is tested before curApp, which is
     * still null if this runs before onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mInited && curApp.app_mod_clock) {
            curApp.app_mod_clock = false;
            updateFragUi();
        }
    }

    // 防止页面切换后看不到
    @Override
    public void onResume() {
        // Same check as setUserVisibleHint, covering a return to an already visible page; the
        // page-start analytics call pairs with onPageEnd in onPause.
        super.onResume();
        MobclickAgent.onPageStart("ZdianFrag");
        // 判断fragment是否可见 且 第一次创建完成
        if (getUserVisibleHint() && mInited && curApp.app_mod_clock) {
            curApp.app_mod_clock = false;
            updateFragUi();
        }
    }

    // 刷新界面
    private void updateFragUi() {
        // Rebuilds both lists in place, because the adapter keeps references to these same
        // objects, then refreshes every position.
        mSelList.clear();
        mPoemList.clear();
        setPoemList();
        mZdianItemAdapter.notifyItemRangeChanged(0, mSelList.size(), 0);
    }

    // 初始化 ZdianList and  PoemList
    private void setPoemList() {
        // Appends 24 entries to each list, so callers start from empty lists. An hour flag of "0"
        // gives 0 and any other value gives 1; in both cases a stored poem of "0" becomes an empty
        // string.
        for (int i = 0; i < 24; i ++) {
            String clock_flag = curApp.clock_zdian[i];
            // 设置此刻时辰的勾选
            if (clock_flag.equals("0")) {
                mSelList.add(0);
                if (curApp.clock_zdian_poem[i].equals("0")) {
                    mPoemList.add("");
                } else {
                    mPoemList.add(curApp.clock_zdian_poem[i]);
                }
            } else {
                mSelList.add(1);
                if (curApp.clock_zdian_poem[i].equals("0")) {
                    mPoemList.add("");
                } else {
                    mPoemList.add(curApp.clock_zdian_poem[i]);
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser && SEEK_BAR_STATE) {  // progress: 0-100
            //若要实时修改系统音量，加上如下操作
            progress = seekBar.getProgress();
            // Converts percent back to a stream index with integer division; for example, 50% of a
            // maximum 7 gives 3. A result of 0 is raised to 1 and the bar moves to 100/maxVolume
            // percent (14 for 7); that programmatic change comes back with fromUser false and is
            // skipped.
            int curVolume = progress * maxVolume / 100;
            if (curVolume <= 0) {
                seekBar.setProgress(100/maxVolume);
                curVolume = 1;
            }
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, curVolume, AudioManager.FLAG_PLAY_SOUND);

            // 播放一段音量demo
            if (isDemoRun) {
                return;
            }
            // Only one sample plays at a time. The player is reset and released on completion, on
            // error, or when preparing fails, and each of these paths clears isDemoRun.
            isDemoRun = true;
            // Plays the default alarm sound with alarm usage, so the sample follows the stream
            // volume just set.
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build());
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                    isDemoRun = false;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    mp.release();
                    isDemoRun = false;
                    return true;
                }
            });
            try {
                mediaPlayer.setDataSource(getActivity(), alert);
                // prepare() is synchronous, so start() follows directly on success.
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer.reset();
                mediaPlayer.release();
                isDemoRun = false;
                return;
            }
            mediaPlayer.start();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        SEEK_BAR_STATE = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SEEK_BAR_STATE = true;
        // Applies the released position once with fromUser true, which sets the volume and may
        // start the sample.
        onProgressChanged(seekBar, seekBar.getProgress(), true);
    }

    private void processAddClock(Fragment curFrag) {
        // 对话框
        AlertDialog clockDialog = new AlertDialog.Builder(getContext()).create();
        // The dialog is shown before its window content is replaced with the custom layout, so the
        // views below are looked up through the window.
        clockDialog.show();
        Window window = clockDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_poem_set);
            window.setGravity(Gravity.CENTER);  // 显示在屏幕中间
            TextView clocked_used_text = window.findViewById(R.id.clock_list_used);
            SpannableString esp = new SpannableString("已启用古诗闹钟 ");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // 跳转到已启用闹钟列表
                    Intent intent = new Intent(getActivity(), ClocksActivity.class);
                    curFrag.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);   // 显示超链接的下划线
                }
            };
            esp.setSpan(clickableSpan, 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            clocked_used_text.setText(esp);
            clocked_used_text.setMovementMethod(LinkMovementMethod.getInstance());

            final TimePicker curTimePicker = window.findViewById(R.id.poem_user_def_time);
            curTimePicker.setIs24HourView(true);
            TextView ok_button = window.findViewById(R.id.poem_set_ok);
            ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 获取启动时间
                    int alarm_hour = curTimePicker.getHour();
                    int alarm_min = curTimePicker.getMinute();
                    // 是否存在闹钟冲突
                    int zheng_alarm_conflict = curApp.isZhengClash(alarm_hour, alarm_min);
                    if (zheng_alarm_conflict >= 0) {
                        curApp.showZhengClockClash(zheng_alarm_conflict, getContext());
                        return;
                    }
                    int alarm_conflict = curApp.isUserDefClash(alarm_hour, alarm_min);
                    if (alarm_conflict >= 0) {
                        curApp.showClockClash(alarm_conflict, getContext());
                        return;
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("click", "fab");
                    MobclickAgent.onEventObject(getContext(), "add_clock", map);

                    // Minute 0 opens the hourly-alarm setting for that hour. The position is the
                    // inverse of (uiPos + 6) % 24, so hour 3 gives 21 and hour 6 gives 0.
                    if (alarm_min <= 0) {
                        // 界面从6点开始显示
                        int uiPos = 0;
                        if (alarm_hour >= 6) {
                            uiPos = alarm_hour - 6;
                        } else {
                            uiPos = alarm_hour + 18;
                        }

                        String poem = "";
                        // The hour-indexed arrays take alarm_hour directly, while uiPos is only
                        // passed along in the extras.
                        if (!curApp.clock_zdian_poem[alarm_hour].equals("0")) {
                            poem = curApp.clock_zdian_poem[alarm_hour];
                        }

                        Bundle bundlein = new Bundle();
                        bundlein.putString("zdian", curApp.mZdianList.get(alarm_hour));
                        bundlein.putString("poem", poem);
                        bundlein.putInt("uiPos", uiPos);
                        bundlein.putInt("hour", alarm_hour);
                        bundlein.putInt("minute", 0);
                        bundlein.putString("userAdd", "");
                        Intent intent = new Intent(getActivity(), ZdianClockSet.class);
                        intent.putExtras(bundlein);
                        curFrag.startActivity(intent);
                    } else {
                        // Any other minute opens the same screen as a custom alarm with position
                        // -1, labelled with a zero-padded minute; for example, 7:05 gives
                        // "闹钟7点05分".
                        Bundle bundlein = new Bundle();
                        String alarm_time = "闹钟" + alarm_hour+ "点";
                        if (alarm_min < 10) {
                            alarm_time += "0";
                        }
                        alarm_time += alarm_min + "分";
                        bundlein.putString("zdian", alarm_time);
                        bundlein.putString("poem", "");
                        bundlein.putInt("uiPos", -1);
                        bundlein.putInt("hour", alarm_hour);
                        bundlein.putInt("minute", alarm_min);
                        bundlein.putString("userAdd", "");
                        Intent intent = new Intent(getActivity(), ZdianClockSet.class);
                        intent.putExtras(bundlein);
                        curFrag.startActivity(intent);
                    }
                    // The dialog closes only after an activity was started; the clash returns
                    // above leave it open.
                    clockDialog.cancel();
                }
            });

            TextView cancel_button = window.findViewById(R.id.poem_set_cancel);
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clockDialog.cancel();
                }
            });
        }
    }

    private void startPoemRecDialog() {
        // 对话框
        AlertDialog clockDialog = new AlertDialog.Builder(getContext()).create();
        clockDialog.show();
        Window window = clockDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_poem_rec);
            window.setGravity(Gravity.CENTER);  // 显示在屏幕中间
            TextView load_text = window.findViewById(R.id.rec_load);
            TextView cancel_text = window.findViewById(R.id.rec_cancel);

            // 列表数据
            RecyclerView recsView = window.findViewById(R.id.poem_rec_view);
            LinearLayoutManager layMgr = new LinearLayoutManager(getContext());
            layMgr.setOrientation(LinearLayoutManager.VERTICAL);
            recsView.setLayoutManager(layMgr);

            // 配置界面
            final int[] recHours = {6, 8, 10, 12, 14, 16, 18, 20};
            // Row labels come from the application's hour names for each recommended hour.
            // defPoems below pairs with recHours by index, so both arrays must keep the same
            // length.
            List<String> zdianList = new ArrayList<>();
            for (int i = 0; i < recHours.length; i ++) {
                zdianList.add(curApp.mZdianList.get(recHours[i]));
            }
            final String[] defPoems = {
                    "qzw,1", "szj,1", "shijing,91", "shijing,161",
                    "tsci,323", "shijing,184", "sanbai,85", "sanbai,21"
            };
            List<String> poemList = new ArrayList<>(Arrays.asList(defPoems));
            // The dialog's list only displays these pairs; nothing is written until the confirm
            // button below.
            PoemRecsAdapter recsAdapter = new PoemRecsAdapter(zdianList, poemList);
            recsView.setAdapter(recsAdapter);

            // 事件响应
            load_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("操作说明")
                            .setMessage("将修改" + recHours.length + "个整点闹钟的古诗配置，是否继续？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // For each recommended hour, the poem is overwritten, and a
                                    // configuration of exactly five fields with type "0" becomes
                                    // type "2". A disabled alarm is also enabled and scheduled
                                    // through setSpecAlarm.
                                    boolean defChanged = false;
                                    for (int t = 0; t < recHours.length; t ++) {
                                        int hour = recHours[t];
                                        // 导入古诗
                                        curApp.clock_zdian_poem[hour] = defPoems[t];
                                        String[] tokens = curApp.clock_zdian_conf[hour].split(",");
                                        if (tokens.length == 5 && tokens[0].equals("0")) {
                                            curApp.clock_zdian_conf[hour] = "2," +
                                                    tokens[1] + "," + tokens[2] + "," + tokens[3] + "," + tokens[4];
                                            defChanged = true;
                                        }
                                        // 开启闹钟
                                        if (curApp.clock_zdian[hour].equals("0")) {
                                            curApp.clock_zdian[hour] = "1";
                                            curApp.setSpecAlarm(hour);
                                        }
                                    }
                                    // The clock file is always saved, but the configuration file
                                    // only when a type changed; then the dialog closes and the
                                    // page rebuilds from the application arrays.
                                    curApp.outputClockDefFile();
                                    if (defChanged) {
                                        curApp.outputZdianDefFile();
                                    }
                                    clockDialog.cancel();
                                    updateFragUi();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            return;
                        }
                    }).show();
                }
            });
            cancel_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clockDialog.cancel();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume.
        MobclickAgent.onPageEnd("ZdianFrag");
    }
}
