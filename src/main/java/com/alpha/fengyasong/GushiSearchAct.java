/*
 * Searches several in-memory collections of classical poems and texts for a space-separated query
 * and shows the hits as a paged list. A search scans every collection with the first keyword only.
 * Each hit goes into three index-aligned lists: a collection code, an index into that collection,
 * and a match offset. Hits that lack any further keyword are then dropped. Each page turns the
 * next PAGE_SIZE hits into rows in mPoemList, the list the adapter displays. Each row's snippet
 * either highlights the keyword or is a random excerpt. The query comes from the launching intent
 * in onCreate and later from the toolbar SearchView, and each new search must clear the hit lists
 * and rows first, because searching only appends to them.
 */
package com.alpha.fengyasong;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GushiSearchAct extends AppCompatActivity {
    private Toolbar mToolbar;
    /**
     * Starts as the intent's "query" extra. A submit replaces it with the cleaned query, which
     * searchAllGushi then splits on spaces.
     */
    private String mQuery;
    private PullLoadMoreRecyclerView mSearchView;
    private boolean isPrepared;
    /**
     * The page number is 1-based: page n covers hits (n-1)*PAGE_SIZE up to n*PAGE_SIZE-1.
     */
    private int se_page; //默认加载页面序号
    private GushiSeAdapter mSeAdapter;
    /**
     * The adapter is built around this same list instance, so it is cleared and appended in place
     * and never reassigned.
     */
    private List<PoemRecord> mPoemList = new ArrayList<>();
    private Handler handler;
    private int PAGE_SIZE = 10; //每页结果数量
    private ImageView SeBackImage;
    /**
     * Per-hit collection code, using 0-7 as listed in searchAllGushi. indList holds the index into
     * that collection's arrays. mposList holds the first keyword's offset in the content, or -1
     * when it matched a title, author or chapter name. The three lists always have the same
     * length, so every add or remove must touch all three at the same position.
     */
    private List<Integer> tagList = new ArrayList<>();
    private List<Integer> indList = new ArrayList<>();
    private List<Integer> mposList = new ArrayList<>();
    /**
     * Number of keywords in the last search; it decides which empty-result toast is shown.
     */
    private int kwCnt;
    /**
     * The first keyword of the last search, the text that gets highlighted in snippets.
     */
    private String matchKw;
    private int oldListLen;
    /**
     * Set when the intent carries an "isClock" string extra, whatever its value.
     */
    public boolean isClock = false;
    /**
     * Page-font setting last applied to this screen. Starting at 0 means onResume replaces the
     * fonts on the first resume only when the app setting is nonzero.
     */
    private int oldFont = 0;
    // 保存古文
    GuwenCate szjInfo = null;
    /**
     * Chapter metadata for categories 3-6, captured while searching and read later by the keyword
     * filter and by the row builder. Each stays null until a search meets that category in
     * guwenCateList.
     */
    GuwenCate qzwInfo = null;
    GuwenCate slqmsInfo = null;
    GuwenCate slqmxInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gushi_search);
        se_page = 1;
        handler = new Handler();
        Bundle bundle = getIntent().getExtras();
        mQuery = bundle.getString("query");
        // Only the presence of the extra matters, not its content.
        if (bundle.getString("isClock") != null) isClock = true;
        mToolbar = findViewById(R.id.gushi_se_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GushiSearchAct.this.finish();
            }
        });
        mSearchView = findViewById(R.id.gushi_seach_res_view);
        mSearchView.setLinearLayout();
        // Shows the loading state and allows load-more before the first page is built;
        // handle_local_request switches hasMore off once the hits run out.
        mSearchView.setRefreshing(true);
        mSearchView.setHasMore(true);
        mSeAdapter = new GushiSeAdapter(this, mPoemList);
        mSearchView.setAdapter(mSeAdapter);

        // Only load-more does work here. onRefresh is empty because pull-to-refresh is turned off
        // just after the first load.
        mSearchView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // lazyLoad returns at once unless isPrepared is set, so this flag must be set before the
        // call.
        isPrepared = true;
        lazyLoad();
        mSearchView.setPullRefreshEnable(false);

        SeBackImage = findViewById(R.id.GushiSeBackImage);
        long timStamp = System.currentTimeMillis();
        CommUtils.setBackPic(SeBackImage, timStamp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        // initSearchView looks up the search item in the toolbar menu, so it has to run after the
        // inflate.
        initSearchView();
        return true;
    }

    /**
     * Advancing the page is all that is needed, because the hit lists already hold every result
     * and handle_local_request slices the next PAGE_SIZE entries from them.
     */
    protected void loadMore() {
        se_page += 1;
        oldListLen = mPoemList.size();
        setList();
    }

    private void searchAllGushi() {
        // Splits on single spaces. Empty pieces from repeated spaces are skipped and the rest are
        // trimmed, so "明月  故乡" yields the two keywords "明月" and "故乡".
        String[] keys = mQuery.split(" ");
        List<String> keywords = new ArrayList<>();
        for (int i = 0; i < keys.length; ++i) {
            if (!keys[i].isEmpty()) {
                String tstr = keys[i].trim();
                if (!tstr.isEmpty()) keywords.add(tstr);
            }
        }
        // Only this keyword is scanned across the collections; the others only narrow the hits
        // later. Results are ordered by collection, then by index within it.
        String keyword = keywords.get(0); //提取第一个关键词去搜索
        matchKw = keyword;
        kwCnt = keywords.size();
        // 词典搜索 0-7(分别为shijing,sanbai,tsci,szj,
        // qzw,slqms,slqmx,qjs)
        for (int i = 0; i < PoemConst.shijing_stitle.length; i++) {
            // Shijing is checked by title, then content; it has no author array. A title hit
            // records -1, so its row later shows a random excerpt rather than a highlight.
            if (PoemConst.shijing_stitle[i].contains(keyword)) {
                tagList.add(0);
                indList.add(i);
                mposList.add(-1);
            } else {
                int mpos = PoemWenConst.shijing_cont[i].indexOf(keyword);
                if (mpos >= 0) {
                    tagList.add(0);
                    indList.add(i);
                    mposList.add(mpos);
                }
            }
        }

        // Title, then author, then content. The first check that matches wins, so each poem yields
        // at most one hit.
        for (int i = 0; i < PoemConst.sanbai_title.length; i++) {
            if (PoemConst.sanbai_title[i].contains(keyword)) {
                tagList.add(1);
                indList.add(i);
                mposList.add(-1);
            } else if (PoemConst.sanbai_author[i].contains(keyword)) {
                tagList.add(1);
                indList.add(i);
                mposList.add(-1);
            } else {
                int mpos = PoemWenConst.sanbai_cont[i].indexOf(keyword);
                if (mpos >= 0) {
                    tagList.add(1);
                    indList.add(i);
                    mposList.add(mpos);
                }
            }
        }

        for (int i = 0; i < MingCiConst.tsci_title.length; ++i) {
            if (MingCiConst.tsci_title[i].contains(keyword)) {
                tagList.add(2);
                indList.add(i);
                mposList.add(-1);
            } else if (MingCiConst.tsci_author[i].contains(keyword)) {
                tagList.add(2);
                indList.add(i);
                mposList.add(-1);
            } else {
                int mpos = MingCiWenConst.tsci_cont[i].indexOf(keyword);
                if (mpos >= 0) {
                    tagList.add(2);
                    indList.add(i);
                    mposList.add(mpos);
                }
            }
        }

        // The guwen categories are found by tag in guwenCateList. When the category's own title
        // contains the keyword, every chapter becomes a hit with offset -1; otherwise each chapter
        // name and then each chapter text in YunwenConst is checked.
        for (int k = 0; k < PoemConst.guwenCateList.size(); k++) {
            GuwenCate gwc = PoemConst.guwenCateList.get(k);
            if (gwc.tag.equals("szj")) {
                szjInfo = gwc;
                for (int i = 0; i < gwc.chaptNum; i++) {
                    if (gwc.title.contains(keyword) || gwc.chapters[i].contains(keyword)) {
                        tagList.add(3);
                        indList.add(i);
                        mposList.add(-1);
                    } else {
                        int mpos = YunwenConst.szj[i].indexOf(keyword);
                        if (mpos >= 0) {
                            tagList.add(3);
                            indList.add(i);
                            mposList.add(mpos);
                        }
                    }
                }
            } else if (gwc.tag.equals("qzw")) {
                qzwInfo = gwc;
                for (int i = 0; i < gwc.chaptNum; i++) {
                    if (gwc.title.contains(keyword) || gwc.chapters[i].contains(keyword)) {
                        tagList.add(4);
                        indList.add(i);
                        mposList.add(-1);
                    } else {
                        int mpos = YunwenConst.qzw[i].indexOf(keyword);
                        if (mpos >= 0) {
                            tagList.add(4);
                            indList.add(i);
                            mposList.add(mpos);
                        }
                    }
                }
            } else if (gwc.tag.equals("slqms")) {
                slqmsInfo = gwc;
                for (int i = 0; i < gwc.chaptNum; i++) {
                    if (gwc.title.contains(keyword) || gwc.chapters[i].contains(keyword)) {
                        tagList.add(5);
                        indList.add(i);
                        mposList.add(-1);
                    } else {
                        int mpos = YunwenConst.slqms[i].indexOf(keyword);
                        if (mpos >= 0) {
                            tagList.add(5);
                            indList.add(i);
                            mposList.add(mpos);
                        }
                    }
                }
            } else if (gwc.tag.equals("slqmx")) {
                slqmxInfo = gwc;
                for (int i = 0; i < gwc.chaptNum; i++) {
                    if (gwc.title.contains(keyword) || gwc.chapters[i].contains(keyword)) {
                        tagList.add(6);
                        indList.add(i);
                        mposList.add(-1);
                    } else {
                        int mpos = YunwenConst.slqmx[i].indexOf(keyword);
                        if (mpos >= 0) {
                            tagList.add(6);
                            indList.add(i);
                            mposList.add(mpos);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < PoemConst.qjs_title.length; i++) {
            if (PoemConst.qjs_title[i].contains(keyword)) {
                tagList.add(7);
                indList.add(i);
                mposList.add(-1);
            } else if (PoemConst.qjs_author[i].contains(keyword)) {
                tagList.add(7);
                indList.add(i);
                mposList.add(-1);
            } else {
                int mpos = PoemWenConst.qjs_cont[i].indexOf(keyword);
                if (mpos >= 0) {
                    tagList.add(7);
                    indList.add(i);
                    mposList.add(mpos);
                }
            }
        }
        // With no hits from the first keyword there is nothing to filter.
        if (tagList.size() <= 0) return;

        // Each further keyword must also appear somewhere in the hit's title, author, chapter name
        // or content (AND). The stored offset stays that of the first keyword, because only
        // matchKw is highlighted.
        for (int kk = 1; kk < keywords.size(); ++kk) {
            String kval = keywords.get(kk);
            for (int i = 0; i < tagList.size(); ++i) {
                int tag = tagList.get(i);
                int ind = indList.get(i);
                // 0-shijing,1-sanbai,2-tsci,3-szj,4-qzw,5-slqms,6-slqmx,7-qjs
                if (tag == 0) {
                    if (PoemConst.shijing_stitle[ind].contains(kval)) continue;
                    if (PoemWenConst.shijing_cont[ind].contains(kval)) continue;
                    tagList.remove(i);
                    indList.remove(i);
                    mposList.remove(i);
                } else if (tag == 1) {
                    boolean isMat = false;
                    if (PoemConst.sanbai_title[ind].contains(kval)) isMat = true;
                    if (PoemConst.sanbai_author[ind].contains(kval)) isMat = true;
                    if (PoemWenConst.sanbai_cont[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else if (tag == 2) {
                    boolean isMat = false;
                    if (MingCiConst.tsci_title[ind].contains(kval)) isMat = true;
                    if (MingCiConst.tsci_author[ind].contains(kval)) isMat = true;
                    if (MingCiWenConst.tsci_cont[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else if (tag == 3) {
                    boolean isMat = false;
                    if (szjInfo.title.contains(kval) || szjInfo.chapters[ind].contains(kval))
                        isMat = true;
                    if (YunwenConst.szj[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else if (tag == 4) {
                    boolean isMat = false;
                    if (qzwInfo.title.contains(kval) || qzwInfo.chapters[ind].contains(kval))
                        isMat = true;
                    if (YunwenConst.qzw[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else if (tag == 5) {
                    boolean isMat = false;
                    if (slqmsInfo.title.contains(kval) || slqmsInfo.chapters[ind].contains(kval))
                        isMat = true;
                    if (YunwenConst.slqms[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else if (tag == 6) {
                    boolean isMat = false;
                    if (slqmxInfo.title.contains(kval) || slqmxInfo.chapters[ind].contains(kval))
                        isMat = true;
                    if (YunwenConst.slqmx[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else if (tag == 7) {
                    boolean isMat = false;
                    if (PoemConst.qjs_title[ind].contains(kval)) isMat = true;
                    if (PoemConst.qjs_author[ind].contains(kval)) isMat = true;
                    if (PoemWenConst.qjs_cont[ind].contains(kval)) isMat = true;
                    if (isMat) continue;
                    else {
                        tagList.remove(i);
                        indList.remove(i);
                        mposList.remove(i);
                    }
                } else continue;
                // Kept hits jump straight to the next index through continue. After a removal the
                // next element shifts down into slot i, so stepping back makes the loop test it.
                // For hits [A,B,C], removing A at i=0 sets i to -1, and the loop's ++ brings it
                // back to 0, now B.
                i -= 1;
            }
        }
    }

    /**
     * Runs once from onCreate, when the hit lists are still empty, so unlike a submit it needs no
     * clearing first.
     */
    protected void lazyLoad() {
        if (!isPrepared) return;
        // 加载第一页
        oldListLen = 0;
        searchAllGushi();
        setList();
        // With several keywords the toast also suggests using fewer, since every extra keyword can
        // only remove hits.
        if (mPoemList.size() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (kwCnt > 1) {
                        String t = "搜索古诗词结果为空\n\n请尝试减少关键词";
                        ToastUtil.showShortToastCenter(getApplicationContext(), t);
                    } else {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "搜索古诗词结果为空");
                    }
                }
            });
        }
    }

    /**
     * Converts hit entries into rows for page se_page. For example, with se_page 3 the entries are
     * 20..29. It returns false when the page starts past the last hit: there are no more pages then.
     */
    private boolean handle_local_request() {
        int offset = (se_page - 1) * PAGE_SIZE;
        if (offset >= tagList.size()) return false;
        int scnt = 0;
        for (int k = 0; k < PAGE_SIZE; ++k) {
            if ((offset + k) >= tagList.size()) break;
            int tag = tagList.get(offset + k);
            PoemRecord poemRec = new PoemRecord();
            final int ind = indList.get(offset + k);
            final int matPos = mposList.get(offset + k);
            // uid is the 1-based position of the entry within its own collection.
            poemRec.uid = ind + 1;

            // Each branch fills in the source name, a category key, a title and a snippet from the
            // arrays matching its tag.
            if (tag == 0) {
                poemRec.org = "诗经";
                poemRec.cate = "shijing";
                poemRec.title = PoemConst.shijing_stitle[ind];
                // A title or author hit (-1) gets a random excerpt. A content hit gets a
                // highlighted excerpt, and falls back to a random one when the highlight comes
                // back empty.
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getRandomAbs(PoemWenConst.shijing_cont[ind]);
                else {
                    poemRec.contAbs = getRedAbs(PoemWenConst.shijing_cont[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(PoemWenConst.shijing_cont[ind]);
                }
            } else if (tag == 1) {
                poemRec.org = "唐诗三百首";
                poemRec.cate = "sanbai";
                // For this collection, tsci and qjs, the title shown is the title followed by a
                // space and the author.
                poemRec.title = PoemConst.sanbai_title[ind] + " " +
                        PoemConst.sanbai_author[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getTangRandomAbs(PoemWenConst.sanbai_cont[ind]);
                else {
                    // getTangRedAbs regroups comma-less poems into couplets before locating the
                    // match. The fallback here uses the generic getRandomAbs, not
                    // getTangRandomAbs.
                    poemRec.contAbs = getTangRedAbs(PoemWenConst.sanbai_cont[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(PoemWenConst.sanbai_cont[ind]);
                }
            } else if (tag == 2) {
                poemRec.org = "唐宋名家词选";
                poemRec.cate = "tsci";
                poemRec.title = MingCiConst.tsci_title[ind] + " " +
                        MingCiConst.tsci_author[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getTsciRandomAbs(MingCiWenConst.tsci_cont[ind]);
                else {
                    // Tsci content is divided into paragraphs, so the offset must first be made
                    // relative to one paragraph.
                    poemRec.contAbs = getTsciRedAbs(MingCiWenConst.tsci_cont[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(MingCiWenConst.tsci_cont[ind]);
                }
            } else if (tag == 3) {
                poemRec.org = "三字经";
                poemRec.cate = "szj";
                // For tags 3-6 the title is the chapter name from the GuwenCate captured during
                // the search.
                poemRec.title = szjInfo.chapters[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getRandomAbs(YunwenConst.szj[ind]);
                else {
                    poemRec.contAbs = getRedAbs(YunwenConst.szj[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(YunwenConst.szj[ind]);
                }
            } else if (tag == 4) {
                poemRec.org = "千字文";
                poemRec.cate = "qzw";
                poemRec.title = qzwInfo.chapters[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getRandomAbs(YunwenConst.qzw[ind]);
                else {
                    poemRec.contAbs = getRedAbs(YunwenConst.qzw[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(YunwenConst.qzw[ind]);
                }
            } else if (tag == 5) {
                poemRec.org = "声律启蒙上卷";
                poemRec.cate = "slqms";
                poemRec.title = slqmsInfo.chapters[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getRandomAbs(YunwenConst.slqms[ind]);
                else {
                    poemRec.contAbs = getRedAbs(YunwenConst.slqms[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(YunwenConst.slqms[ind]);
                }
            } else if (tag == 6) {
                poemRec.org = "声律启蒙下卷";
                poemRec.cate = "slqmx";
                poemRec.title = slqmxInfo.chapters[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getRandomAbs(YunwenConst.slqmx[ind]);
                else {
                    poemRec.contAbs = getRedAbs(YunwenConst.slqmx[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(YunwenConst.slqmx[ind]);
                }
            } else if (tag == 7) {
                poemRec.org = "千家诗";
                poemRec.cate = "qjs";
                poemRec.title = PoemConst.qjs_title[ind] + " " +
                        PoemConst.qjs_author[ind];
                if (matPos < 0) poemRec.contAbs =
                        PoemContFragment.getRandomAbs(PoemWenConst.qjs_cont[ind]);
                else {
                    poemRec.contAbs = getRedAbs(PoemWenConst.qjs_cont[ind], matPos);
                    if (poemRec.contAbs.isEmpty()) poemRec.contAbs =
                            PoemContFragment.getRandomAbs(PoemWenConst.qjs_cont[ind]);
                }
            }
            mPoemList.add(poemRec);
            ++scnt;
        }

        // This spares a load that would find nothing. With 25 hits, page 3 adds 5 rows and stops.
        // With 30 hits, page 3 adds 10, but 10*3 >= 30 also ends paging.
        if (scnt < PAGE_SIZE) {
            mSearchView.setHasMore(false);
        } else if ((PAGE_SIZE * se_page) >= tagList.size()) {
            mSearchView.setHasMore(false);
        }
        return true;
    }

    private void setList() {
        boolean res = handle_local_request();
        // A page that starts past the last hit adds nothing, and paging is ended the same way.
        if (!res) mSearchView.setHasMore(false);
        // Posting runs the adapter refresh and the end of the loading indicator in a later
        // message, after the rows for this page are already in mPoemList.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mSeAdapter.notifyDataSetChanged();
                mSearchView.setPullLoadMoreCompleted();
            }
        });

    }

    private void initSearchView() {
        Menu menu = mToolbar.getMenu();
        final MenuItem se_search = menu.findItem(R.id.menu_search_se);
        View view = se_search.getActionView();

        final SearchView searchView = (SearchView) view;
        // Shown expanded with a submit button, with the current query as its hint.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(mQuery);
        searchView.setSubmitButtonEnabled(true);
        // The badge view inside the SearchView layout is labelled "search classical poetry" when
        // it exists.
        TextView badge = searchView.findViewById(R.id.search_badge);
        if (badge != null) {
            badge.setVisibility(View.VISIBLE);
            badge.setText("搜索古诗词");
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A blank submission only shows the "enter keywords" toast. Returning false leaves
                // it to the SearchView's default handling.
                String trimQuery = s.trim();
                if (trimQuery.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(getApplicationContext(),
                                    "请输入搜索的关键词");
                        }
                    });
                    return false;
                }
                // Unicode punctuation and symbols, ASCII punctuation, Latin letters and digits all
                // become spaces, and runs of spaces are collapsed. "明月, 2 光" becomes "明月 光". A
                // query with nothing left is rejected like a blank one.
                String newQuery = trimQuery.replaceAll("[\\p{P}\\p{S}]", " ");
                newQuery = newQuery.replaceAll("\\p{Punct}", " ");
                newQuery = newQuery.replaceAll("[a-zA-Z\\d]", " ");
                newQuery = newQuery.trim().replaceAll(" +", " ");
                if (newQuery.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(getApplicationContext(),
                                    "请输入搜索的关键词");
                        }
                    });
                    return false;
                }
                // All paging and row state is reset before searching. The hit lists are cleared
                // because searchAllGushi only appends to them.
                se_page = 1;
                mSearchView.setHasMore(true);
                mPoemList.clear();
                oldListLen = 0;
                mQuery = newQuery;
                // The field collapses and shows the new query as its hint.
                searchView.setQueryHint(mQuery);
                searchView.setIconified(true);
                searchView.clearFocus();
                tagList.clear();
                indList.clear();
                mposList.clear();
                searchAllGushi();
                setList();
                if (mPoemList.size() == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (kwCnt > 1) {
                                String t = "搜索古诗词结果为空\n\n请尝试减少关键词";
                                ToastUtil.showShortToastCenter(getApplicationContext(), t);
                            } else {
                                ToastUtil.showShortToastCenter(getApplicationContext(),
                                        "搜索古诗词结果为空");
                            }
                        }
                    });
                }
                // Returning true marks the submission as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Nothing is searched while typing; only a submit starts a search.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    /**
     * Splitting on the full-width ；。？！ removes each delimiter. getRedAbsFunc counts one extra
     * character per sentence to keep offsets aligned with the raw text. String.split also drops
     * trailing empty pieces, so text ending in "。" yields no empty last sentence.
     */
    private String getRedAbs(String rawStr, int matPos) {
        String[] sentences = rawStr.split("[；。？！]");
        return getRedAbsFunc(sentences, matPos);
    }

    /**
     * Walks the cumulative lengths (each sentence plus its delimiter) to find the sentence holding
     * matPos. With two 9-character sentences, the boundaries are 10 and 20, so offset 12 falls in
     * sentence 1. The result adds context joined by <br>: the first sentence takes up to two
     * following ones, the last takes up to two preceding ones, and any other takes one on each
     * side.
     */
    private String getRedAbsFunc(String[] sentences, int matPos) {
        int i = 0;
        int pos = 0;
        for (; i < sentences.length; ++i) {
            pos += (sentences[i].length() + 1);
            if (matPos < pos) break;
        }
        // An offset past the counted text returns "", and callers fall back to a random excerpt.
        if (i >= sentences.length) return "";
        // Only the first occurrence of matchKw in that sentence is wrapped in an HTML red font
        // tag.
        String nsen = sentences[i].replaceFirst(matchKw, "<font color=red>" + matchKw + "</font>");
        if (i == 0) {
            int cnt = 1, ti = i + 1;
            while (cnt < 3 && ti < sentences.length) {
                nsen = nsen + "<br>" + sentences[ti];
                ++cnt;
                ++ti;
            }
        } else if (i == (sentences.length - 1)) {
            int ti = i - 1, cnt = 1;
            while (cnt < 3 && ti >= 0) {
                nsen = sentences[ti] + "<br>" + nsen;
                --ti;
                ++cnt;
            }
        } else nsen = sentences[i - 1] + "<br>" + nsen + "<br>" + sentences[i + 1];
        return nsen;
    }

    private String getTsciRedAbs(String rawStr, int matPos) {
        // Paragraphs are separated by the \002 character, which is skipped as one position. With
        // paragraph lengths 20 and 30, offset 25 fails the first test, drops by 21 to 4, and lands
        // at position 4 of the second paragraph.
        String[] par = rawStr.split("\002");
        String[] sentences = null;
        int i = 0;
        for (; i < par.length; ++i) {
            if (matPos < par[i].length()) {
                sentences = par[i].split("[；。？！]");
                break;
            }
            matPos -= (par[i].length() + 1);
        }
        // An offset that sits on a separator itself becomes -1 at the next paragraph and returns
        // "", as does one past the end.
        if (sentences == null || matPos < 0) return "";
        return getRedAbsFunc(sentences, matPos);
    }

    private String getTangRedAbs(String rawStr, int matPos) {
        String[] sentences;
        // Text holding a full-width comma after its first character splits into sentences
        // directly. Otherwise sentences are paired into "A，B" lines, and \001 marks the pair
        // breaks for the second split.
        int pos = rawStr.indexOf("，");
        if (pos > 0) sentences = rawStr.split("[；。？！]");
        else {
            String tc = "";
            sentences = rawStr.split("[；。？！]");
            // Each removed delimiter is replaced by one character, either "，" inside a pair or
            // \001 between pairs, so offsets still line up. For four 5-character sentences, the
            // pairs are 11 characters each, and offset 14 lands in pair 1 exactly where the third
            // sentence sat.
            for (int i = 0; i < sentences.length; ++i) {
                if (i == (sentences.length - 1)) tc += sentences[i];
                else {
                    if ((i % 2) == 0) tc += (sentences[i] + "，");
                    else tc += (sentences[i] + "\001");
                }
            }
            sentences = tc.split("\001");
        }
        return getRedAbsFunc(sentences, matPos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts analytics page timing for this screen; onPause ends it under the same name.
        MobclickAgent.onPageStart("SearchAct"); // 统计页面
        PoemApplication pap = (PoemApplication) this.getApplication();
        // Fonts in the whole view tree are replaced only when the app-wide font setting differs
        // from the one last applied here.
        if (pap.pageFont != oldFont) {
            Typeface mTypeface = CommUtils.getPageFont(pap);
            View root = getWindow().getDecorView();
            CommUtils.replaceFont(root, mTypeface);
            oldFont = pap.pageFont;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SearchAct");
    }
}
