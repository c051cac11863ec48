/*
 * Collects feedback in two passes over the same twelve checkboxes. The first button press records
 * the ticked items as satisfied and hides them; the second records newly ticked items as
 * unsatisfied. After a network check and a confirmation dialog, both lists are posted as a form by
 * submit_feedback on a worker thread. FeedListener keeps feedCnt, a count of ticked boxes shared
 * by every box, capped at five per pass. Results reach the UI through runnables posted to handler.
 */
package com.alpha.fengyasong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserFeedback extends AppCompatActivity {

    /**
     * Indexed in layout order; index i maps to item id i + 1 in the lists sent to the server.
     */
    private CheckBox cbList[];
    /**
     * Number of boxes ticked in the current pass, kept by FeedListener and reset to 0 when the
     * first pass ends.
     */
    private int feedCnt;
    /**
     * 0 before the first button press and 1 after; it selects which branch the button runs.
     */
    private int feedStep;
    /**
     * Holds the same ids as goodList for quick lookup, so already recorded items are not also
     * counted as unsatisfied.
     */
    private HashSet<Integer> goodSet;
    private ArrayList<Integer> goodList;
    private ArrayList<Integer> badList;
    private TextView feedDesc;
    /**
     * Created on the main thread in onCreate, so runnables posted from the upload thread run on
     * the UI thread.
     */
    private Handler handler;
    private Button feedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feedback_layout);
        Toolbar toolbar = findViewById(R.id.user_feedback_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("用户反馈");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        feedDesc = findViewById(R.id.feedback_desc_txt);
        handler = new Handler();

        // Array order fixes the item ids: feed_et is id 1 and feed_bgm is id 12.
        cbList = new CheckBox[12];
        cbList[0] = findViewById(R.id.feed_et);
        cbList[1] = findViewById(R.id.feed_qv);
        cbList[2] = findViewById(R.id.feed_qn);
        cbList[3] = findViewById(R.id.feed_time_rec);
        cbList[4] = findViewById(R.id.feed_shijing);
        cbList[5] = findViewById(R.id.feed_maoshi);
        cbList[6] = findViewById(R.id.feed_tangshi);
        cbList[7] = findViewById(R.id.feed_tsci);
        cbList[8] = findViewById(R.id.feed_yunwen);
        cbList[9] = findViewById(R.id.feed_clock);
        cbList[10] = findViewById(R.id.feed_play_poem);
        cbList[11] = findViewById(R.id.feed_bgm);


        // Each box gets its own listener holding that box, so the listener can untick exactly the
        // box that went over the cap.
        for(int i=0; i<cbList.length; i++)
            cbList[i].setOnCheckedChangeListener(new FeedListener(cbList[i]));
        feedStep = 0;
        feedCnt = 0;
        goodSet = new HashSet<Integer>();
        goodList = new ArrayList<Integer>();
        badList = new ArrayList<Integer>();

        feedButton = findViewById(R.id.feedback_button);
        feedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // First pass: ticked boxes become satisfied items and are hidden but stay checked,
                // e.g. ticking boxes 0 and 4 gives goodList [1, 5].
                if (feedStep <= 0) { // first time
                    for (int i = 0; i < cbList.length; i++)
                        if (cbList[i].isChecked()) {
                            cbList[i].setVisibility(View.GONE);
                            goodList.add(i + 1);
                            goodSet.add(i + 1);
                        }

                    feedStep++;
                    // Resetting the count lets the second pass pick up to five more items, even
                    // though the hidden boxes are still checked.
                    feedCnt = 0;
                    feedDesc.setText("不满意");
                    feedButton.setText("  提  交  ");
                }
                else { // 2nd time, submit feedback
                    // Rebuilt on every press, so pressing again after cancelling the dialog adds
                    // no duplicates; the still-checked hidden boxes are skipped through goodSet.
                    badList.clear();
                    for (int i = 0; i < cbList.length; i++)
                        if (cbList[i].isChecked() && !goodSet.contains(i + 1))
                            badList.add(i + 1);

                    // At least one of the two lists must be non-empty before going further.
                    if (goodList.size() <= 0 && badList.size() <= 0) {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "满意和不满意的项目都为空，请重新选择");
                        return;
                    }

                    // check network
                    PoemApplication poemApp = (PoemApplication)getApplication();
                    boolean isNetAvail = poemApp.isNetConnected(UserFeedback.this);
                    if (!isNetAvail) {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "当前网络不可用，请连接网络后提交");
                        return;
                    }

                    // Nothing is sent until the user confirms; cancelling leaves both lists and
                    // feedStep unchanged, so the button can be pressed again.
                    new AlertDialog.Builder(UserFeedback.this).setTitle("操作说明").setMessage("只能提交一次用户反馈，是否确定提交？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    //你执行点击确定按钮后的操作
                                    String goodStr = "";
                                    String badStr = "";
                                    // Joins ids with commas, e.g. goodList [2, 5, 9] gives
                                    // "2,5,9"; an empty list stays an empty string.
                                    if (goodList.size() > 0) {
                                        goodStr = goodList.get(0).toString();
                                        for (int i = 1; i < goodList.size(); i++)
                                            goodStr += "," + goodList.get(i).toString();
                                    }
                                    if (badList.size() > 0) {
                                        badStr = badList.get(0).toString();
                                        for (int i = 1; i < badList.size(); i++)
                                            badStr += "," + badList.get(i).toString();
                                    }
                                    // Final copies so the anonymous Runnable can capture them.
                                    final String goodFinal = goodStr;
                                    final String badFinal = badStr;

                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {

                                            boolean ret = submit_feedback(goodFinal, badFinal);
                                            if (ret) {

                                                // The toast has to be shown on the main thread,
                                                // hence the post through handler.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtil.showShortToastCenter(getApplicationContext(), "感谢您提交反馈的意见！");
                                                    }
                                                });
                                                finish();
                                            }
                                        }
                                    };

                                    // submit_feedback does blocking network I/O, which Android
                                    // does not allow on the main thread, so it runs on a new
                                    // thread.
                                    new Thread(runnable).start();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //你执行点击取消按钮后的操作. 空白表示点击取消后按钮不做操作直接关闭对话框
                                }
                            })
                            .show();

                }

            }
        });
    }

    private class FeedListener implements CompoundButton.OnCheckedChangeListener {

        private CheckBox feedCb;
        FeedListener(CheckBox cb) {
            feedCb = cb;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Every tick and untick passes through here, including ones made in code, so feedCnt
            // follows the number of checked boxes in the pass.
            if (isChecked) {
                feedCnt++;
                if (feedCnt > 5) {
                    // unchecking calls back here, which takes the count back down
                    feedCb.setChecked(false);
                    ToastUtil.showShortToastCenter(getApplicationContext(), "请最多选择5个项目");
                }
            }
            else
                feedCnt--;
        }
    }

    /**
     * Runs on the worker thread and returns true only when the server answers with a successful
     * status. Each failure path returns false, and the network failures post their own toast
     * through handler.
     */
    private boolean submit_feedback(String goodStr,  String badStr) {

        String msToken = AppSec.getToken();
        // An empty token stops the call before any request is built.
        if (msToken.isEmpty()) {
            ToastUtil.showShortToastCenter(getApplicationContext(), "系统调用出错，请稍后重试或升级版本");
            return false;
        }

        // Form fields good and bad carry the comma-joined ids; the token and the AppSec version go
        // in headers.
        RequestBody formBody = new FormBody.Builder().add("good", goodStr).add("bad", badStr).build();
        Request request = new Request.Builder().url("http://poems.example:8500/feedback/").post(formBody).
                addHeader("ver", AppSec.ver).addHeader("token", msToken).build();
        try {
            PoemApplication poemApp = (PoemApplication)getApplication();
            OkHttpClient client = poemApp.client;
            // Synchronous call on the shared client held by the application object.
            Response response = client.newCall(request).execute();
            response.close();   // only the status is read
            // isSuccessful reads only the status code kept on the response object, so checking it
            // after close still works.
            if (!response.isSuccessful()) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "网络访问出错或超时，请稍后重试");
                    }
                });
                return false;
            }

            // Records that feedback was sent, both in the application object and in
            // SharedPreferences under key "feedback", so the value survives a restart.
            poemApp.feedback = 1;
            SharedPreferencesUtil.setInt(getApplicationContext(), "feedback", 1);

            return true;

        } catch (Exception e) {

            // Any exception from executing the call, such as a timeout or an unreachable host,
            // ends here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getApplicationContext(), "网络访问出错，请连接网络后提交");
                }
            });
            return false;
        }
    }
}
