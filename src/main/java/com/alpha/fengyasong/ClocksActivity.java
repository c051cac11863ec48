/*
 * Lists every enabled alarm: fixed hourly alarms from curApp.clock_zdian come first, then user
 * alarms from curApp.user_clock_list, and each row is keyed by its time in minutes since midnight.
 * Three parallel lists hold each row's key, poem and selection flag, and they are handed to
 * ClockItemAdapter, which is notified whenever they change. The edit button switches into a
 * selection mode, and pressing it again asks to delete the selected rows. Deletion cancels those
 * alarms, updates the application state, writes its files and rebuilds the lists. A result from
 * the modification screen refreshes the poem of one row.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

//闹钟列表界面

public class ClocksActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mClocksView;
    private ClockItemAdapter mClocksAdapter;
    private TextView mClockEdit;
    private PoemApplication curApp;
    /**
     * Request code that onActivityResult reacts to; any other code is ignored.
     */
    public final static int REQUEST_CLOCK_MOD = 160;
    /**
     * Created in onCreate without a looper argument, so posted work runs on the thread that
     * created the activity.
     */
    private Handler handler;

    /**
     * The three lists always grow and shrink together: index i in each describes the same row,
     * because setList appends to all three in one step.
     */
    private List<Integer> mKeysList=new ArrayList<>();  //闹钟时间列表（分为单位）
    private List<String> mPoemList=new ArrayList<>();  //闹钟所用诗列表
    private List<Integer> mSelList=new ArrayList<>(); //闹钟选择列表（0：未选中；1:已选中）

    //界面状态:普通状态（0），编辑选择状态（1）
    private int mState=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clocks);

        //设置toolbar
        curApp=(PoemApplication)this.getApplication();
        handler=new Handler();
        mToolbar=this.findViewById(R.id.clocks_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 给左上角图标的左边加上一个返回的图标
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 设置标题
            actionBar.setTitle("已启用古诗闹钟");
        }

        // In selection mode the toolbar's back arrow only leaves that mode; otherwise it closes
        // the screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == 0) { //无选择状态
                    finish();
                } else {//选择下
                    setState(false);
                }
            }
        });

        // The lists are filled before they are passed to the adapter below.
        setList();
        mClocksView=this.findViewById(R.id.clocks_view);
        LinearLayoutManager  layoutManager=new LinearLayoutManager(this);
        mClocksView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mClocksAdapter=new ClockItemAdapter(this,mKeysList,mPoemList,mSelList);
        mClocksView.setAdapter(mClocksAdapter);

        mClockEdit=this.findViewById(R.id.clocks_edit);
        mClockEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press enters selection mode. A press while already selecting counts
                // the flagged rows and asks for confirmation to delete them.
                if (mState == 0) { //无选择状态
                    setState(true);
                } else { //选择下
                    //统计有多少选择了
                    int cnt=0;
                    for (int i=0;i<mSelList.size();i++) {
                        int sel=mSelList.get(i);
                        if (sel > 0) {
                            cnt++;
                        }
                    }
                    // With nothing selected, an information dialog is shown and the screen stays
                    // in selection mode.
                    if (cnt <= 0) {
                        //弹窗提示
                        AlertDialog alertDialog = new AlertDialog.Builder(ClocksActivity.this)
                                .setTitle("操作说明")
                                .setMessage("未选择闹钟，请重新设置")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        alertDialog.show();
                        return;
                    }
                    String strMsg;
                    if (cnt == 1) {
                        strMsg="是否删除这个闹钟？";
                    } else {
                        strMsg="是否删除"+Integer.toString(cnt)+"个闹钟？";
                    }

                    //弹窗提示
                    AlertDialog alertDialog = new AlertDialog.Builder(ClocksActivity.this)
                            .setTitle("操作说明")
                            .setMessage(strMsg)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button deletes; cancelling keeps the
                                    // current selection and mode.
                                    processDelClocks();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        });

    }

    /**
     * Fixed alarms use the array index as the hour, so index 7 gives key 420 (minute part 0), and
     * "0" marks a disabled hour. User records are comma separated: field 0 is the hour, field 1
     * the minute and field 2 the poem. For example, hour 7 and minute 30 give key 450. A poem
     * value of "0" becomes an empty string.
     */
    private void setList() {
        //处理闹钟定点列表
        for (int i=0;i<curApp.clock_zdian.length;i++) {
            if (!curApp.clock_zdian[i].equals("0")) {
                mKeysList.add(i*60);
                if (curApp.clock_zdian_poem[i].equals("0")) {
                    mPoemList.add("");
                } else {
                    mPoemList.add(curApp.clock_zdian_poem[i]);
                }
                mSelList.add(0);
            }
        }

        //处理用户闹钟列表
        for (int i=0;i<curApp.user_clock_list.size();i++) {
            String []sparts=curApp.user_clock_list.get(i).split(",");
            // Records with fewer than eight fields, or whose hour or minute is not a number, are
            // skipped, so they never appear as rows.
            if (sparts.length < 8) {
                continue;
            }
            int hour,min;
            try {
                hour = Integer.parseInt(sparts[0]);
                min = Integer.parseInt(sparts[1]);
            } catch (NumberFormatException ex) {
                continue;
            }
            mKeysList.add(hour * 60 + min);
            if (sparts[2].equals("0")) {
                mPoemList.add("");
            } else {
                //还原原数据
                String strs=sparts[2].replace(";",",");
                mPoemList.add(strs);
            }
            mSelList.add(0);
        }
    }

    /**
     * Back is always consumed: it leaves selection mode or closes the screen. For other keys super
     * still runs, but false is returned whatever super decides.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (mState == 1) {
                setState(false);
            } else {
                finish();
            }
            return true;
        } else {
            super.onKeyDown(keyCode, event);
            return false;
        }
    }
    /**
     * Changes the button label and the adapter mode, then rebinds every row with payload 0, so
     * rows can update in place.
     */
    private void setState(boolean isEdit) {
        //编辑状态：(true)
        if (isEdit) {
            mState = 1;
            mClockEdit.setText(" 删 除 ");
            mClocksAdapter.setEdit(true);
        } else {
            //普通状态
            mState = 0;
            mClockEdit.setText(" 编 辑 ");
            mClocksAdapter.setEdit(false);
        }
        //更新
        mClocksAdapter.notifyItemRangeChanged(0, mSelList.size(),0);
    }

    /**
     * Selection mode is left first. The keys of the flagged rows are collected and then decoded
     * back into hour and minute.
     */
    private void processDelClocks() {
        setState(false);
        //更新
        List<Integer> newKeysList=new ArrayList<Integer>();
        for (int i=0;i<mSelList.size();i++) {
            int sel=mSelList.get(i);
            if (sel > 0) {
                newKeysList.add(mKeysList.get(i));
            }
        }
        // Sorted largest first, so [450, 480, 600] becomes [600, 480, 450]. Keys are small minute
        // counts, so the subtraction cannot overflow.
        Collections.sort(newKeysList, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return (o2 - o1);
            }
        });

        boolean bUpdate1=false;
        boolean bUpdate2=false;
        for (int i=0;i<newKeysList.size();i++) {
            int keyVal=newKeysList.get(i);
            // Key 450 decodes to hour 7 and minute 30. Any key with a minute part of 0 takes the
            // fixed-alarm branch.
            int hour=keyVal/60;
            int minute=keyVal%60;
            if (minute > 0) { //用户闹钟
                bUpdate2=true;
                curApp.cancelUserSpecAlarm(hour,minute);
                // user_clock_map maps a key to its index in user_clock_list. After removing index
                // delPos, every larger index drops by one to stay aligned: removing index 2 moves
                // entries at 3 and 4 to 2 and 3.
                if (curApp.user_clock_map.containsKey(keyVal)) {
                    int delPos=curApp.user_clock_map.get(keyVal);
                    if (delPos < curApp.user_clock_list.size()) {
                        curApp.user_clock_list.remove(delPos);
                        curApp.user_clock_map.remove(keyVal);
                        for (Map.Entry<Integer, Integer> entry : curApp.user_clock_map.entrySet()) {
                            if (entry.getValue() > delPos) {
                                curApp.user_clock_map.replace(entry.getKey(), entry.getValue() - 1);
                            }
                        }
                    }
                }
            } else { //定点闹钟
                bUpdate1=true;
                // A fixed alarm is disabled by setting its hour to "0"; the alarm is cancelled and
                // app_mod_clock is raised.
                curApp.clock_zdian[hour]="0";
                curApp.cancelSpecAlarm(hour);
                curApp.app_mod_clock=true;
            }
        }
        // Each file is written at most once, after the loop, and only when that kind of alarm
        // changed.
        if (bUpdate1)
            curApp.outputClockDefFile();
        if (bUpdate2)
            curApp.outputUserClockFile();

        //刷新
        int oldSz=mKeysList.size();
        mKeysList.clear();
        mPoemList.clear();
        mSelList.clear();
        setList();
        int newSz=mKeysList.size();
        mClocksAdapter.notifyItemRangeRemoved(newSz,oldSz-newSz);
        mClocksAdapter.notifyItemRangeChanged(0,newSz,0);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CLOCK_MOD:
                // Cancelled results, or results without data, leave the list untouched.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    break;
                }
                int uiPos;
                // The extras may be missing, and the resulting exception is caught here. uiPos
                // must lie within 0 and the list size minus one, or nothing changes.
                try {
                    Bundle bundle = data.getExtras();
                    uiPos=bundle.getInt("uiPos");
                    if (uiPos < 0) {
                        break;
                    }
                    if (uiPos >= mKeysList.size())
                        break;
                } catch (RuntimeException e) {
                    break;
                }
                // The row's key is decoded as in deletion, and its poem is re-read from app state.
                // A missing map entry, a stale index or a short record leaves the row's poem as it
                // was.
                int arrPos=mKeysList.get(uiPos);
                int hour=arrPos/60;
                int minute=arrPos%60;
                if (minute > 0) {
                    if (curApp.user_clock_map.containsKey(arrPos)) {
                        int tmpPos=curApp.user_clock_map.get(arrPos);
                        if (tmpPos < curApp.user_clock_list.size()) {
                            String[] sparts=curApp.user_clock_list.get(tmpPos).split(",");
                            if (sparts.length >= 8) {
                                if (sparts[2].equals("0")) {//为禁用诗歌
                                    mPoemList.set(uiPos, "");
                                } else {
                                    mPoemList.set(uiPos,sparts[2].replace(";",","));
                                }
                            }
                        }
                    }
                } else {
                    if (curApp.clock_zdian_poem[hour].equals("0")) {//为禁用诗歌
                        mPoemList.set(uiPos,"");
                    } else {
                        mPoemList.set(uiPos,curApp.clock_zdian_poem[hour]);
                    }
                }

                final int finalUiPos=uiPos;
                // The row refresh is posted to the handler instead of running inside this
                // callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClocksAdapter.notifyItemChanged(finalUiPos, 0);
                    }
                });
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so Umeng measures each
        // visible period of this screen.
        MobclickAgent.onPageStart("ClocksAct");// 统计页面
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ClocksAct");
    }
}
