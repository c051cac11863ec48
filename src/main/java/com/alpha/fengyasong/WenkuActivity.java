/*
 * Lists poems from the static arrays in PoemConst, MingCiConst and related classes that match a
 * query passed in the intent, and lets the user filter that list by title. onCreate reads the
 * cate, type, query and flag extras, then sets up a RecyclerView with a SearchAdapter over
 * mPoemList. It calls lazyLoad, which fills the list through handle_local_request and refreshes
 * the adapter. Each record gets a title, a source name, a 1-based index into its arrays and an
 * excerpt picked by one of three get_random helpers. The toolbar search swaps in a filtered
 * adapter on each keystroke, and onResume reapplies the app font when it changes.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class WenkuActivity extends AppCompatActivity {

    private RecyclerView mWenkuView;
    /**
     * Backing list shared with mSeAdapter; filled once in onCreate and afterwards only read by the
     * search filter.
     */
    private List<PoemRecord> mPoemList = new ArrayList<>();
    private SearchAdapter mSeAdapter;
    /**
     * Passed to every adapter only when greater than 0; 0 leaves the adapter's default.
     */
    private int mFragInd = 0;
    private Toolbar mToolbar;
    private String mQuery;
    /**
     * 0 matches by author and 1 by category; mType then picks which collections are searched.
     */
    private int mCate;
    private int mType;
    private int wk_page;
    private Handler handler;
    private int oldListLen;
    private int PAGE_SIZE = 10;

    /**
     * Set from the mere presence of the isClock extra; its value is ignored, as with isNav.
     */
    public boolean isClock = false;
    public boolean isNav = false;
    /**
     * Set true in onCreate just before lazyLoad, which returns early while it is false.
     */
    private boolean isPrepared;
    /**
     * Starts at 0, so a non-zero app font is applied on the first onResume.
     */
    private int oldFont = 0;
    private ViewGroup bannerContainer;
    private ImageView WkBackImage;
    private String posId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wenku);
        wk_page = 1;
        handler = new Handler();

        // With no extras, bundle is null and the exception is caught, leaving cate 0, type 0 and a
        // null query used as the title.
        Bundle bundle = getIntent().getExtras();
        try {
            mCate = bundle.getInt("cate", 0);
            mType = bundle.getInt("type", 0);
            mQuery = bundle.getString("query");
            if (bundle.containsKey("frag"))
                mFragInd = bundle.getInt("frag", 0);

            String isClock_i = bundle.getString("isClock");
            if (isClock_i != null)
                isClock = true;

            String isNav_i = bundle.getString("isNav");
            if (isNav_i != null)
                isNav = true;
        } catch (Exception e) {
            Log.d("Wenku","获取bundle数据失败");
            e.printStackTrace();
        }

        mToolbar = findViewById(R.id.wenku_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mQuery);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWenkuView = findViewById(R.id.wenku_res_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mWenkuView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mSeAdapter = new SearchAdapter(this, mPoemList);
        // The same flags are set again on each filtered adapter in initSearchView, so both
        // adapters show items the same way.
        if (mFragInd > 0)
            mSeAdapter.setFragInd(mFragInd);

        if (isClock)
            mSeAdapter.setClockFlag();
        if (isNav)
            mSeAdapter.setNavFlag();

        mWenkuView.setAdapter(mSeAdapter);

        isPrepared = true;
        lazyLoad();

        WkBackImage = findViewById(R.id.WkBackImage);
        long id = System.currentTimeMillis();
        CommUtils.setBackPic(WkBackImage, id);

        PoemApplication poemApp = (PoemApplication)getApplication();
        if (poemApp.showAd1 < 1)
            return;
    }

    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    /**
     * 懒加载
     */
    protected void lazyLoad() {

        if (!isPrepared)
            return;

        setList();
    }

    /**
     * Splits the text into sentences at ；。？！ and returns one. With more than three pieces the
     * index is rand % (len - 2), so the last two are never chosen; e.g. 6 pieces and rand 1000003
     * give index 3. With three or fewer pieces the first is returned, and split drops trailing
     * empty pieces, so a final 。 adds none.
     */
    private String get_random_abs(String cont, long rand) {

        String abs;
        String[] strs = cont.split("[；。？！]");
        int len = strs.length;
        int ind = 0;
        if (len > 3)
            ind = (int)(rand % (len - 2));
        abs = strs[ind];
        return abs;
    }

    /**
     * When a ， appears after the first character, the pieces are plain sentences. Otherwise
     * sentences are paired, each even piece joined to the next with ，, and split again on the \01
     * marker placed between pairs. E.g. A, B, C, D, E becomes "A，B", "C，D", "E"; that is three
     * pieces, so index 0 is chosen.
     */
    private String get_random_tang_abs(String cont, long rand) {

        String abs;
        String[] strs;

        boolean found_comma = cont.indexOf("，")  > 0;
        if (found_comma)
            strs = cont.split("[；。？！]");
        else {
            strs = cont.split("[；。？！]");
            String temp="";
            for (int i=0; i<strs.length; i++) {
                if (i == strs.length -1)
                    temp += strs[i];
                else if (i % 2 == 0)
                    temp += strs[i] + "，";
                else
                    temp += strs[i] + "\01";
            }
            strs = temp.split( "\01");
        }

        int len = strs.length;
        int ind = 0;
        if (len > 3)
            ind = (int)(rand % (len - 2));
        abs = strs[ind];
        return abs;
    }

    /**
     * Splits on the \02 marker first; when it occurs, rand % 2 selects the first or second piece,
     * and only that piece is split into sentences. The index is then chosen as in get_random_abs.
     */
    private String get_random_ci_abs(String cont, long rand) {

        String abs;
        String[] strs1 = cont.split("\02");
        String[] strs2;
        if (strs1.length == 1)
            strs2 = cont.split("[；。？！]");
        else {
            strs2 = strs1[(int)(rand%2)].split("[；。？！]");
        }

        int len = strs2.length;
        int ind = 0;
        if (len > 3)
            ind = (int)(rand % (len - 2));
        abs = strs2[ind];
        return abs;
    }

    /**
     * Appends matching records to mPoemList and returns true for cate 0 and 1, even when nothing
     * matched or mType has no branch; any other cate adds nothing and returns false. One sys_time
     * value seeds every excerpt in a call.
     */
    private boolean handle_local_request() {

        long sys_time = System.currentTimeMillis();
        if (mCate == 0) { // 按作者
            // Type 1 searches the sanbai arrays by author and then also runs the tsci and qjs
            // searches below, which type 2 runs alone.
            if (mType == 1) {
                for (int i = 0; i < PoemConst.sanbai_author.length; i++) {
                    if (PoemConst.sanbai_author[i].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = PoemConst.sanbai_title[i] + " " + PoemConst.sanbai_author[i];
                        fdData.contAbs = get_random_tang_abs(PoemWenConst.sanbai_cont[i], sys_time);
                        fdData.org = "唐诗三百首";
                        // uid is the 1-based index into the source arrays, e.g. sanbai entry 0
                        // gets uid 1.
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            if (mType == 1 || mType == 2) {
                for (int i = 0; i < MingCiConst.tsci_title.length; i++) {
                    if (MingCiConst.tsci_author[i].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = MingCiConst.tsci_title[i] + " " + MingCiConst.tsci_author[i];
                        fdData.contAbs = get_random_ci_abs(MingCiWenConst.tsci_cont[i], sys_time);
                        fdData.org = "唐宋名家词选";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }

                for (int i = 0; i < PoemConst.qjs_title.length; i++) {
                    if (PoemConst.qjs_author[i].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = PoemConst.qjs_title[i] + " " + PoemConst.qjs_author[i];
                        fdData.contAbs = get_random_abs(PoemWenConst.qjs_cont[i], sys_time);
                        fdData.org = "千家诗";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            return true;
        }
        else if (mCate == 1) { // 按类别
            if (mType == 0) {
                for (int i = 0; i < PoemConst.shijing_title.length; i++) {
                    // Matches titles that contain the query, where the other branches require
                    // equality; the shijing_stitle entry is shown as the title.
                    if (PoemConst.shijing_title[i].contains(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = PoemConst.shijing_stitle[i];
                        fdData.contAbs = get_random_abs(PoemWenConst.shijing_cont[i], sys_time);
                        fdData.org = "诗经";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            else if (mType == 1) {
                // sanbai_cate is indexed in step with the sanbai title, author and content arrays.
                for (int i = 0; i < PoemCate.sanbai_cate.length; i++) {
                    if (PoemCate.sanbai_cate[i].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = PoemConst.sanbai_title[i] + " " + PoemConst.sanbai_author[i];
                        fdData.contAbs = get_random_tang_abs(PoemWenConst.sanbai_cont[i], sys_time);
                        fdData.org = "唐诗三百首";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            else if (mType == 2) {
                for (int i = 0; i < MingCiConst.tsci_title.length; i++) {
                    // Compares only the part of the title before the first ·, so every title
                    // sharing that prefix matches; a title without · is compared whole.
                    if (MingCiConst.tsci_title[i].split("·")[0].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = MingCiConst.tsci_title[i] + " " + MingCiConst.tsci_author[i];
                        fdData.contAbs = get_random_ci_abs(MingCiWenConst.tsci_cont[i], sys_time);
                        fdData.org = "唐宋名家词选";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            else if (mType == 3) {
                for (int i = 0; i < MingCiConst.tsci_author.length; i++) {
                    if (MingCiConst.tsci_author[i].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = MingCiConst.tsci_title[i] + " " + MingCiConst.tsci_author[i];
                        fdData.contAbs = get_random_ci_abs(MingCiWenConst.tsci_cont[i], sys_time);
                        fdData.org = "唐宋名家词选";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            else if (mType == 4) {
                for (int i = 0; i < PoemCate.qjs_cate.length; i++) {
                    if (PoemCate.qjs_cate[i].equals(mQuery)) {
                        PoemRecord fdData = new PoemRecord();
                        fdData.title = PoemConst.qjs_title[i] + " " + PoemConst.qjs_author[i];
                        fdData.contAbs = get_random_abs(PoemWenConst.qjs_cont[i], sys_time);
                        fdData.org = "千家诗";
                        fdData.uid = i + 1;
                        mPoemList.add(fdData);
                    }
                }
            }
            return true;
        }
        else
            return false;

    }

    /**
     * Does nothing when handle_local_request returns false, so the adapter is not refreshed and no
     * empty-list toast appears.
     */
    private void setList() {

        boolean ret = handle_local_request();
        if (!ret)
            return;

        // Posting runs the refresh and the empty check after the current main-thread work, here
        // after onCreate returns.
        handler.post( new Runnable() {
            @Override
            public void run() {

                mSeAdapter.notifyDataSetChanged();
                if (mPoemList.size() == 0)
                    ToastUtil.showShortToastCenter(getApplicationContext(), "当前文库选集为空");
            }
        });
    }

    @Override
    protected void onResume () {

        super.onResume();
        PoemApplication poemApp = (PoemApplication)getApplication();
        // Comparing with oldFont avoids walking the whole view tree on every resume.
        if (poemApp.pageFont != oldFont) {
            Typeface typeFace = CommUtils.getPageFont(poemApp);
            View displayView = getWindow().getDecorView();
            CommUtils.replaceFont(displayView, typeFace);
            oldFont = poemApp.pageFont;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (handler != null)
            handler = null;
    }

    // menu option
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        initSearchView();
        return true;
    }

    /**
     * Called from onCreateOptionsMenu after inflation, since the search item exists on the toolbar
     * menu only from then on.
     */
    private void initSearchView() {

        MenuItem searchItem = mToolbar.getMenu().findItem(R.id.menu_search_se);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint("搜索标题");
        final Activity mActivity = this;

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            private boolean adChanged = false; // remember adapter change

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Builds a new filtered list and adapter on each change, leaving mPoemList
                // untouched; an empty query matches every title, since contains("") is true.
                List<PoemRecord> records = new ArrayList<>();
                for (int i = 0; i < mPoemList.size(); i++) {
                    if (mPoemList.get(i).title.contains(newText)) {
                        records.add(mPoemList.get(i));
                    }
                }

                SearchAdapter mSearchAdapter = new SearchAdapter(mActivity, records);
                if (mFragInd > 0)
                    mSearchAdapter.setFragInd(mFragInd);
                if (isClock) {
                    mSearchAdapter.setClockFlag();
                }
                if (isNav)
                    mSearchAdapter.setNavFlag();
                mWenkuView.setAdapter(mSearchAdapter);
                adChanged = true;
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Reattaches the original adapter over the full list, undoing any filtered
                // adapter.
                mWenkuView.setAdapter(mSeAdapter);
                return false;
            }
        });
    }
}
