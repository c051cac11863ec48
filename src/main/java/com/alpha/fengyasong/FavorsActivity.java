/*
 * Shows the saved favorites from the Favors table as a list and lets the user delete several at
 * once. setList reads every row into four parallel lists, where one index is one row: a "cate,uid"
 * key, an author label, a title and a selection flag. The toolbar button first switches to edit
 * mode. Pressed again, it confirms and deletes the selected rows, then reloads the lists from the
 * database. onResume reloads in the same way when the application's updateFavor flag is set, and
 * reapplies the page font when that setting has changed.
 */
package com.alpha.fengyasong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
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
import java.util.List;

public class FavorsActivity extends AppCompatActivity {
    private TextView mFavorEdit;
    private TextView noFavorsView;
    private PoemApplication curApp;
    private RecyclerView mFavorsView;
    private FavorItemAdapter mFavorsAdapter;

    private Toolbar mToolbar;
    /**
     * All four lists stay the same length and share indexes. A reload clears and refills these
     * same list objects, and the fields are never reassigned.
     */
    private List<String> mKeysList = new ArrayList<String>();// 列表：分类,id
    private List<String> mAuthorList = new ArrayList<String>();// 列表 作者
    private List<String> mPoemList = new ArrayList<String>();// 列表 标题
    /**
     * A value above 0 marks the row as selected; setList adds 0 for every row.
     */
    private List<Integer> mSelList = new ArrayList<Integer>();// 列表 选中状态

    private int mState = 0; //模式 0-正常 1-编辑
    /**
     * The last page-font setting applied to this window. It starts at 0, so onResume applies the
     * font only when curApp.pageFont is not 0.
     */
    private int oldFont = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poem_favors);

        curApp = (PoemApplication) getApplication();
        mToolbar = findViewById(R.id.favors_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {// Show back button
            ab.setDisplayHomeAsUpEnabled(true);

            ab.setTitle("已收藏诗词");
        }
        // In edit mode the up arrow only leaves edit mode, and selections are kept. Otherwise it
        // closes the screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == 0)
                    finish();
                else
                    setState(false);
            }
        });

        // This view must be looked up before setList, because setList shows or hides it.
        noFavorsView = findViewById(R.id.no_favors_view);

        setList();
        // The list was just read from the database, so the flag is cleared to keep onResume from
        // reloading it at once.
        curApp.updateFavor = false;

        mFavorsView = findViewById(R.id.favors_view);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        mFavorsView.setLayoutManager(layout);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mFavorsAdapter = new FavorItemAdapter(this, mKeysList, mAuthorList, mPoemList, mSelList);
        mFavorsView.setAdapter(mFavorsAdapter);

        mFavorEdit = findViewById(R.id.favors_edit);
        mFavorEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the same button acts as delete. It counts entries with a flag above
                // 0; with none it only shows a notice, otherwise it asks to confirm with the count
                // (for 3 selected: "是否删除3个收藏条目？").
                if (mState == 0)
                    setState(true);
                else {
                    int selCount = 0;
                    for (int i = 0; i < mSelList.size(); i++) {
                        if (mSelList.get(i) > 0)
                            selCount++;
                    }
                    if (selCount <= 0) {
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(FavorsActivity.this);
                        normalDialog.setTitle("操作说明").setMessage("未选择收藏条目，请重新设置")
                            .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        normalDialog.show();
                    } else {
                        String descr;
                        if (selCount == 1)
                            descr = "这个收藏条目？";
                        else
                            descr = selCount + "个收藏条目？";
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(FavorsActivity.this);
                        normalDialog.setTitle("操作说明").setMessage("是否删除" + descr)
                            .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The negative button and the notice button have empty
                                        // handlers, so they only close the dialog and change
                                        // nothing.
                                        processDelFavors();
                                    }
                                })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        normalDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Appends one entry per Favors row to each list and never clears them, so callers clear all
     * four lists first. An empty table shows the no-favorites view and adds nothing. uid is
     * 1-based: uid 1 reads index 0 of the category's arrays. For the four categories looked up in
     * PoemConst.guwenCateInfo, the title comes from that entry's chapters, and a fixed fallback
     * title is used when the category is absent from the map.
     */
    private void setList() {
        Cursor cursor = curApp.fysDb.rawQuery("SELECT * FROM Favors", new String[] {});
        if (cursor.moveToFirst()) {
            noFavorsView.setVisibility(View.GONE);
            do {
                String cate = cursor.getString(cursor.getColumnIndex("cate"));
                int uid = cursor.getInt(cursor.getColumnIndex("uid"));

                GuwenCate gwCate = null;
                if (PoemConst.guwenCateInfo.containsKey(cate))
                    gwCate = PoemConst.guwenCateInfo.get(cate);
                // The key is written as "cate,uid" so processDelFavors can split it back into the
                // two DELETE arguments.
                mKeysList.add(cate + "," + uid);

                switch (cate) {
                    case "shijing": //诗经
                        mAuthorList.add("诗经");
                        mPoemList.add(PoemConst.shijing_stitle[uid-1]);
                        break;
                    case "sanbai": //三百
                        mAuthorList.add(PoemConst.sanbai_author[uid-1]);
                        mPoemList.add(PoemConst.sanbai_title[uid-1]);
                        break;
                    case "tsci":
                        mAuthorList.add(MingCiConst.tsci_author[uid-1]);
                        mPoemList.add(MingCiConst.tsci_title[uid-1]);
                        break;
                    case "slqmx": //声律下卷
                        mAuthorList.add("声律启蒙下卷");
                        if (gwCate != null)
                            mPoemList.add(gwCate.chapters[uid-1]);
                        else
                            mPoemList.add("国学韵文");
                        break;
                    case "slqms": //声律上卷
                        mAuthorList.add("声律启蒙上卷");
                        if (gwCate != null)
                            mPoemList.add(gwCate.chapters[uid-1]);
                        else
                            mPoemList.add("国学韵文");
                        break;
                    case "qjs":
                        mAuthorList.add(PoemConst.qjs_author[uid-1]);
                        mPoemList.add(PoemConst.qjs_title[uid-1]);
                        break;
                    case "szj": //三字经
                        mAuthorList.add("三字经");
                        if (gwCate != null)
                            mPoemList.add(gwCate.chapters[uid-1]);
                        else
                            mPoemList.add("国学韵文");
                        break;
                    case "qzw": //千字文
                        mAuthorList.add("千字文");
                        if (gwCate != null)
                            mPoemList.add(gwCate.chapters[uid-1]);
                        else
                            mPoemList.add("国学韵文");
                        break;
                }

                // Every row starts unselected.
                mSelList.add(0);
            } while(cursor.moveToNext());
        }
        else
            noFavorsView.setVisibility(View.VISIBLE);
        cursor.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. In edit mode it only leaves edit mode, like the up arrow. Other
        // keys go to super, but false is returned whatever super decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mState == 1) {
                setState(false);
                return true;
            } else {
                finish();
                return true;
            }
        }
        super.onKeyDown(keyCode, event);
        return false;
    }

    /**
     * Switches the button label and the adapter's edit flag, then rebinds every current row with
     * payload 0. Selection flags are not reset here.
     */
    private void setState(boolean tobeEdit) {
        if (tobeEdit) {
            mState = 1;
            mFavorEdit.setText(" 删 除 ");
            mFavorsAdapter.setEdit(true);
        } else {
            mState = 0;
            mFavorEdit.setText(" 编 辑 ");
            mFavorsAdapter.setEdit(false);
        }
        mFavorsAdapter.notifyItemRangeChanged(0, mSelList.size(), 0);
    }

    private void processDelFavors() {
        // Leaves edit mode before the lists are rebuilt.
        setState(false);
        for (int i = 0; i < mSelList.size(); i++) {
            if (mSelList.get(i) > 0) {
                String sqlkeys = mKeysList.get(i);
                String[] sqlkeysAry = sqlkeys.split(",");
                // Only a key that splits into exactly two parts is used, as the cate and uid bind
                // arguments. The DELETE removes every row with that pair, duplicates included.
                if (sqlkeysAry.length == 2) {
                    curApp.fysDb.execSQL("DELETE FROM Favors WHERE cate=? and uid=?", sqlkeysAry);
                }
            }
        }

        // The selected rows can sit anywhere, so the list is reloaded and the change is reported
        // as a removal at the tail plus a rebind of what remains. Example: 5 rows with 2 deleted
        // gives firstPos 5 and secondPos 3, so positions 3–4 are reported removed and 0–2 changed.
        int firstPos = mKeysList.size();
        mKeysList.clear();
        mAuthorList.clear();
        mPoemList.clear();
        mSelList.clear();
        setList();
        int secondPos = mKeysList.size();
        mFavorsAdapter.notifyItemRangeRemoved(secondPos, firstPos - secondPos);
        mFavorsAdapter.notifyItemRangeChanged(0, secondPos, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FavorsAct");
        // Another screen sets updateFavor when favorites change. The reload reports changes the
        // same way as processDelFavors, and the flag is then cleared.
        if (curApp.updateFavor) {
            int firstPos = mKeysList.size();
            mKeysList.clear();
            mAuthorList.clear();
            mPoemList.clear();
            mSelList.clear();
            setList();
            int secondPos = mKeysList.size();
            mFavorsAdapter.notifyItemRangeRemoved(secondPos, firstPos - secondPos);
            mFavorsAdapter.notifyItemRangeChanged(0, secondPos, 0);
            curApp.updateFavor = false;
        }

        if (curApp.pageFont != oldFont) { // 修改字体
            // The font is reapplied to the whole view tree from the decor view down, then recorded
            // so it is not reapplied on the next resume.
            Typeface pageFont = CommUtils.getPageFont(curApp);
            CommUtils.replaceFont(getWindow().getDecorView(), pageFont);

            oldFont = curApp.pageFont;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page that onResume starts, so each start has a matching end.
        MobclickAgent.onPageEnd("FavorsAct");
    }
}
