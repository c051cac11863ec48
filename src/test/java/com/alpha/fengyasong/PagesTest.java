/*
 * Tests MainActivity's explore page and its two offline browse lists. launch keeps the activity
 * controller, the activity and the application in fields that the helpers and tests share. line
 * reads the explore text. keywordsOfShownLine maps that text back to its PoemRecSent entry.
 * untilTheLineChanges repeats a gesture until the text differs. list switches the pager and
 * returns a fragment's list once its first ten rows are loaded. The tests check the date, hour and
 * meaning views, the category popup and its stored settings, the now-playing label, and paging,
 * refreshing and opening poems in the lists.
 */
package com.alpha.fengyasong;

import static com.alpha.fengyasong.AppHost.clickSpan;
import static com.alpha.fengyasong.AppHost.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The explore page and the offline browse lists. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Kept so that a test can pause and resume this same activity instead of building a new one.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;
    private PoemApplication app;

    private void launch() throws Exception {
        // Called before the activity is built, because this class needs the controller and so does
        // not use AppHost.launch.
        AppHost.prepare();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        app = (PoemApplication) main.getApplication();
    }

    private String line() {
        return ((TextView) main.findViewById(R.id.ExpSents)).getText().toString();
    }

    /** The rec_sents entry the page shows: its keywords, or null when the line is none of them. */
    private Set<String> keywordsOfShownLine() {
        for (String[] row : PoemRecSent.rec_sents)
            for (String e : row) {
                // Each entry is split on "|". Field 1 holds comma-separated keywords, and fields 3
                // up to the second-last are the lines of the sentence.
                String[] f = e.split("\\|");
                // The lines are rejoined with newlines to match the view. For example,
                // "1|k1,k2||a|b|x" gives "a\nb", and "x" is left out.
                if (String.join("\n", Arrays.copyOfRange(f, 3, f.length - 1)).equals(line()))
                    return new HashSet<>(Arrays.asList(f[1].split(",")));
            }
        // Only reached when no entry in any row matches the shown text. Every caller asserts that
        // the result is not null.
        return null;
    }

    private void untilTheLineChanges(Runnable action) throws Exception {
        String before = line();
        // Makes at most 100 tries. Each one sleeps 3 ms, runs the action and idles the looper, and
        // the loop stops at the first change. A single action that leaves the text unchanged does
        // not fail the test; only 100 tries without a change do.
        for (int i = 0; i < 100 && line().equals(before); i++) {
            Thread.sleep(3);
            action.run();
            ShadowLooper.idleMainLooper();
        }
        assertNotEquals(before, line());
        // The new text must itself be a recommended entry, not just any text.
        assertTrue(keywordsOfShownLine() != null);
    }

    @Test
    public void theExplorePageShowsTheHoursLinesDateAndSettings() throws Exception {
        launch();
        // The first two "|" fields of today's first lunar string, joined, must appear in the date
        // view.
        String[] lunar = LunarDate.todayLunar()[0].split("\\|");
        assertTrue(((TextView) main.findViewById(R.id.LunarDateTerm)).getText().toString().contains(lunar[0] + lunar[1]));
        // (?s) lets "." match line breaks. The text must have "时" as its second character and "初"
        // or "正" as its third, with anything after.
        assertTrue(((TextView) main.findViewById(R.id.LunarHour)).getText().toString().matches("(?s).[时][初正].*"));
        assertTrue(keywordsOfShownLine() != null);
        assertTrue(((TextView) main.findViewById(R.id.Shiyi)).getText().toString().startsWith("　　释义："));

        untilTheLineChanges(() -> main.findViewById(R.id.nextfab).performClick());
        untilTheLineChanges(() -> main.findViewById(R.id.nextPoemTxt).performClick());
        View page = (View) main.findViewById(R.id.ExploreBack).getParent();
        untilTheLineChanges(() -> {                                      // an upward fling
            long t = SystemClock.uptimeMillis();
            // The finger goes down at y 700, moves to 450 after 20 ms and lifts at 200 after 40
            // ms: 500 px upward in 40 ms.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 450, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        });

        main.findViewById(R.id.selRecCate).performClick();
        // The popup is found as the latest PopupWindow the application shadow recorded. Its
        // options are clicked inside its content view.
        View pop = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.sel_cate_love).performClick();
        assertEquals(2, app.gRecCate);
        assertEquals(" 爱情亲友 ", ((TextView) main.findViewById(R.id.selRecCate)).getText().toString());
        Set<String> kws = keywordsOfShownLine();
        // Keeps only the three kinship keywords. A non-empty result shows that the line shown
        // after the change belongs to the chosen category.
        kws.retainAll(Arrays.asList("爱情", "友情", "亲情"));
        assertFalse(kws.isEmpty());
        pop.findViewById(R.id.is_show_shiyi).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.Shiyi).getVisibility());

        app.gRecCate = 0;                                                // a new start reads the settings back
        app.gShowShiyi = true;
        // A second activity is started from scratch. The asserts then prove that it restored
        // category 2 and the hidden meaning, instead of keeping the values just written.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, app.gRecCate);
        assertFalse(app.gShowShiyi);
    }

    @Test
    public void theNowPlayingLabelOpensThePlayer() throws Exception {
        launch();
        // The player is set up and torn down completely before playback is checked. The static
        // play index and the changed flag must still show poem 7.
        Robolectric.buildActivity(PoemPlay.class, BackendTest.play(main, "sanbai", 7, PoemConst.sanbai_title[6], PoemConst.sanbai_author[6]))
                .setup().pause().stop().destroy();
        AppHost.waitFor(() -> PoemApplication.playIndex == 7 && PoemApplication.playChanged);
        // The test expects the label to show the new poem after this pause and resume.
        ctl.pause().resume();
        TextView label = main.findViewById(R.id.curPlayInfo);
        // uid 7 is read from index 6, because uids count from 1.
        assertTrue(label.getText().toString().contains(PoemConst.sanbai_author[6]));
        assertTrue(label.getText().toString().contains(PoemConst.sanbai_title[6]));
        label.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PoemPlay.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra("restore"));
    }

    /**
     * The pager page index is also the fragment's "id" argument. If no PoemContFragment carries
     * that id, an AssertionError is thrown.
     */
    private RecyclerView list(int id) throws Exception {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(id);
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PoemContFragment && f.getArguments().getInt("id") == id) {
                RecyclerView rv = AppHost.findRecycler(f.getView());
                // Waits for exactly ten rows, the size of the first page.
                AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 10);
                return rv;
            }
        throw new AssertionError("no list " + id);
    }

    @Test
    public void theBrowseListsLoadMoreRefreshAndOpenTheirPoems() throws Exception {
        launch();
        for (int id : new int[]{1, 2}) {
            RecyclerView rv = list(id);
            // The list is laid out first so that it has children, then scrolled 20000 px to reach
            // its end and ask for the next page.
            laidOut(rv).scrollBy(0, 20000);
            Thread.sleep(300);
            assertEquals(10, rv.getAdapter().getItemCount());              // the next page joins on the main thread
            AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 20);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) rv.getParent();
            // There is no pull gesture to drive here. The test reads the private mListener field
            // of SwipeRefreshLayout by reflection and calls the refresh itself, so it depends on
            // that field's name.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();   // pulled down
            // A refresh goes back to a single page of ten rows.
            AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 10);

            View row = laidOut(rv).getChildAt(0);
            // The Shijing list (id 1) and the Tang poem list (id 2) use different title views. The
            // first clickable span of row 0 is clicked.
            clickSpan(row.findViewById(id == 1 ? R.id.shijing_title : R.id.tangshi_title), 0);
            Intent read = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(PoemRead.class.getName(), read.getComponent().getClassName());
            PoemRead poem = PoemReadTest.open(read);
            assertFalse(((TextView) poem.findViewById(R.id.poem_sents_view)).getText().toString().isEmpty());
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PoemContFragment) f.getView().findViewById(R.id.fab).performClick();
        AppHost.settle(main.mDrawerLayout);
        assertTrue(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
