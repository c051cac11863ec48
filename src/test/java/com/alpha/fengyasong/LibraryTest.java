/*
 * Exercises the library screens reached from MainActivity's pager, and the list, chapter and
 * search activities they start. Most tests click a link with AppHost.clickSpan, then pop the
 * intent that the click started and check its extras. Some open that intent with open() to check
 * the next screen in turn. The helpers share one pattern: change the UI, then idle the main looper
 * so that posted work runs before anything is asserted. Search results load on worker threads, so
 * that test polls with AppHost.waitFor instead.
 */
package com.alpha.fengyasong;

import static com.alpha.fengyasong.AppHost.clickSpan;
import static com.alpha.fengyasong.AppHost.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The 国学 and 文库 pages, the index and library lists, 韵文 chapters, 毛诗传笺 and search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = AppHost.launch();
    }

    /**
     * Switches the pager and idles so the page's views are attached. It returns the window's decor
     * view because the page's views are only reached by searching the whole window.
     */
    private View page(int index) {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        return main.getWindow().getDecorView();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
     * check successive starts in order. It returns null when nothing was started, and the
     * assertion then fails with an exception.
     */
    private Intent next(Activity act, Class<?> screen) {
        Intent intent = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Idles after setup so the work the screen posts, such as filling its lists, has run before
     * the caller looks.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T act = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return act;
    }

    private static void search(Toolbar bar, String query) {
        ((SearchView) bar.getMenu().findItem(R.id.menu_search_se).getActionView()).setQuery(query, false);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lays the list out first, because before layout it has no row views and getChildAt(0) would
     * return null.
     */
    private static TextView firstTitle(RecyclerView list) {
        return laidOut(list).getChildAt(0).findViewById(R.id.poem_title_se);
    }

    @Test
    public void theGuoxuePageLinksPoetsTunesAndTheIndexes() {
        View page = page(3);
        // clickSpan sorts links by start position, so index 0 is the first link in the text. Here
        // it carries cate 0, type 1 and the poet's name as query.
        clickSpan(page.findViewById(R.id.wenku_author_tang), 0);
        Intent intent = next(main, WenkuActivity.class);
        assertEquals(0, intent.getIntExtra("cate", -1));
        assertEquals(1, intent.getIntExtra("type", -1));
        assertEquals("李白", intent.getStringExtra("query"));
        clickSpan(page.findViewById(R.id.wenku_tang_more), 0);
        assertEquals(9, next(main, AuthorsActivity.class).getIntExtra("cate", -1));
        // The drawer slides open through a scroller; settle drives up to 100 frames so
        // isDrawerOpen can become true.
        page.findViewById(R.id.guoxuefab).performClick();
        AppHost.settle(main.mDrawerLayout);
        assertTrue(main.mDrawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START));
    }

    @Test
    public void theWenkuPageOpensWorksPartsFormsAndTheMaoCommentary() {
        View page = page(4);
        // Each span index picks one link within a block of text: index 1 of wenku_yunwen1 opens a
        // chapter list, while indexes 1 and 3 of wenku_shijing1 open an index and a search.
        clickSpan(page.findViewById(R.id.wenku_yunwen1), 1);
        assertEquals("qzw", next(main, GuwenListActivity.class).getStringExtra("cate"));
        clickSpan(page.findViewById(R.id.wenku_shijing1), 1);
        assertEquals(2, next(main, AuthorsActivity.class).getIntExtra("cate", -1));
        clickSpan(page.findViewById(R.id.wenku_shijing1), 3);
        assertEquals("颂", next(main, WenkuActivity.class).getStringExtra("query"));

        android.widget.Spinner forms = page.findViewById(R.id.wenku_sanbai_entry);
        forms.setSelection(6);                                             // 乐　　府
        page.findViewById(R.id.sanbai_main).performClick();
        // The started intent is opened to count what the chosen form lists: 44 works for selection
        // 6, and 45 for selection 3 of the next spinner.
        WenkuActivity yuefu = open(WenkuActivity.class, next(main, WenkuActivity.class));
        assertEquals(44, ((RecyclerView) yuefu.findViewById(R.id.wenku_res_view)).getAdapter().getItemCount());
        ((android.widget.Spinner) page.findViewById(R.id.wenku_qjs_entry)).setSelection(3);   // 五言律诗
        page.findViewById(R.id.qjs_main).performClick();
        WenkuActivity wulv = open(WenkuActivity.class, next(main, WenkuActivity.class));
        assertEquals(45, ((RecyclerView) wulv.findViewById(R.id.wenku_res_view)).getAdapter().getItemCount());
        ((android.widget.Spinner) page.findViewById(R.id.wenku_tsci_entry)).setSelection(2);  // 数目排序
        page.findViewById(R.id.tsci_main).performClick();
        // Selection 2 of this spinner leads to the author index with cate 8 instead of a work
        // list.
        assertEquals(8, next(main, AuthorsActivity.class).getIntExtra("cate", -1));

        page.findViewById(R.id.pop_mszs).performClick();
        // Idles so the popup is shown, then fetches it as the application's latest popup window to
        // click a row inside it.
        ShadowLooper.idleMainLooper();
        View pop = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.pop_xdya).performClick();
        Intent zhuben = next(main, ZhubenChapter.class);
        assertEquals("mszs", zhuben.getStringExtra("cate"));
        // The row opens ZhubenChapter with cate mszs and index 1, the same chapter
        // aMaoCommentaryChapterShowsItsTextAndLinks opens directly.
        assertEquals(1, zhuben.getIntExtra("index", -1));
    }

    @Test
    public void theAuthorIndexFiltersAndOpensThePoetsList() {
        AuthorsActivity authors = open(AuthorsActivity.class, new Intent(main, AuthorsActivity.class).putExtra("cate", 9));
        RecyclerView list = authors.findViewById(R.id.authors_view);
        // A partial name narrows the index to one entry, and its link carries the full name as the
        // query.
        search(authors.findViewById(R.id.author_toolbar), "孟浩");
        assertEquals(1, list.getAdapter().getItemCount());
        clickSpan(laidOut(list).getChildAt(0).findViewById(R.id.authorName), 0);
        Intent intent = next(authors, WenkuActivity.class);
        assertEquals("孟浩然", intent.getStringExtra("query"));

        WenkuActivity wenku = open(WenkuActivity.class, intent);
        RecyclerView poems = wenku.findViewById(R.id.wenku_res_view);
        // The expected count is summed from the two author arrays, so it follows any change to
        // them.
        int count = 0;
        for (String a : PoemConst.sanbai_author) if (a.equals("孟浩然")) count++;
        for (String a : PoemConst.qjs_author) if (a.equals("孟浩然")) count++;
        assertEquals(count, poems.getAdapter().getItemCount());            // his 唐诗三百首 and 千家诗 poems
        search(wenku.findViewById(R.id.wenku_toolbar), "春晓");
        assertEquals(1, poems.getAdapter().getItemCount());
        clickSpan(firstTitle(poems), 0);
        Intent read = next(wenku, PoemRead.class);
        assertEquals("sanbai", read.getStringExtra("cate"));
        // uid is 1-based, hence the - 1 when looking the title up in sanbai_title.
        assertEquals("春晓", PoemConst.sanbai_title[read.getIntExtra("uid", 0) - 1]);
    }

    @Test
    public void aWorksChapterListOpensTheChapter() {
        GuwenListActivity chapters = open(GuwenListActivity.class, new Intent(main, GuwenListActivity.class).putExtra("cate", "slqmx"));
        RecyclerView list = chapters.findViewById(R.id.guwen_list_view);
        assertEquals(15, list.getAdapter().getItemCount());
        // Row 2 is the third chapter, so the started intent carries uid 3.
        clickSpan(laidOut(list).getChildAt(2).findViewById(R.id.guwenName), 0);
        Intent read = next(chapters, PoemRead.class);
        assertEquals("slqmx", read.getStringExtra("cate"));
        assertEquals(3, read.getIntExtra("uid", 0));
        PoemRead poem = PoemReadTest.open(read);
        // The chapter's text must contain the first eight characters of slqmx[2], the entry for
        // uid 3.
        assertTrue(((TextView) poem.findViewById(R.id.poem_sents_view)).getText().toString().contains(YunwenConst.slqmx[2].substring(0, 8)));
    }

    @Test
    public void aMaoCommentaryChapterShowsItsTextAndLinks() {
        ZhubenChapter chapter = open(ZhubenChapter.class, new Intent(main, ZhubenChapter.class).putExtra("cate", "mszs").putExtra("index", 1));
        assertTrue(((TextView) chapter.findViewById(R.id.zhuben_chapter_desc)).getText().toString().contains("雅者，正也"));
        // Link 1 of the poem text leads to the author index with cate 3 and fragment 1.
        clickSpan(chapter.findViewById(R.id.zhuben_poem_view), 1);
        Intent intent = next(chapter, AuthorsActivity.class);
        assertEquals(3, intent.getIntExtra("cate", -1));
        assertEquals(1, intent.getIntExtra("frag", -1));

        // A cate with no commentary still opens, but it only shows the expected toast.
        open(ZhubenChapter.class, new Intent(main, ZhubenChapter.class).putExtra("cate", "other").putExtra("index", 0));
        assertEquals("没有对应的古典注本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localSearchPagesItsHitsOpensThemAndToastsAnEmptyResult() throws Exception {
        GushiSearchAct act = open(GushiSearchAct.class, new Intent(main, GushiSearchAct.class).putExtra("query", "明月"));
        // findRecycler searches the view it is given and its children for the list.
        RecyclerView rv = AppHost.findRecycler(act.findViewById(R.id.gushi_seach_res_view));
        // Hits arrive ten at a time from a worker thread.
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 10);
        // Scrolling far past the end reaches the last row, and the list then fetches the next ten.
        laidOut(rv).scrollBy(0, 20000);                                   // the end of the page loads the next ten
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 20);
        TextView title = laidOut(rv).getChildAt(0).findViewById(R.id.poem_title_se);
        clickSpan(title, 0);
        Intent read = next(act, PoemRead.class);
        assertTrue(read.getIntExtra("uid", 0) > 0);
        Toolbar bar = act.findViewById(R.id.gushi_se_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.menu_search_se).getActionView()).setQuery("无此诗句", true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, laidOut(rv).getChildCount());                    // a search with no hits clears the rows

        // A new search screen whose first query finds nothing must show the empty-result toast.
        open(GushiSearchAct.class, new Intent(main, GushiSearchAct.class).putExtra("query", "无此诗句"));
        AppHost.waitFor(() -> "搜索古诗词结果为空".equals(ShadowToast.getTextOfLatestToast()));
    }
}
