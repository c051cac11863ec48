/*
 * Tests small pieces of the app under a plain Application, so PoemApplication's setup never runs.
 * The first test checks the format of today's lunar date. The second checks where each kind of
 * MidListClkSpan leads and how it is drawn. The third checks when PullLoadMoreRecyclerView calls
 * onLoadMore as the list is scrolled.
 */
package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextPaint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmallClassesTest {
    @Test
    public void lunarDateGivesMonthDayAndTheTermInForce() {
        // The first entry holds three fields split on "|": month, day and the solar term in force.
        String[] f = LunarDate.todayLunar()[0].split("\\|");
        assertEquals(3, f.length);
        assertTrue(f[0], f[0].matches("闰?(正|二|三|四|五|六|七|八|九|十|冬|腊)月"));
        // Covers day names such as 初一 or 廿三 through the first alternative, and 二十 or 三十 through
        // the bare ones.
        assertTrue(f[1], f[1].matches("(初|十|廿|三)[一二三四五六七八九十]|二十|三十"));
        assertTrue(f[2], Arrays.asList("立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至",
                "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至",
                "小寒", "大寒").contains(f[2]));
    }

    @Test
    public void midListSpansOpenAWorksChaptersOrAPartsSections() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A span built from a String category with false opens GuwenListActivity, carries that
        // category and draws no underline.
        MidListClkSpan work = new MidListClkSpan(act, "qzw", false);
        work.onClick(null);
        Intent intent = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(GuwenListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("qzw", intent.getStringExtra("cate"));
        TextPaint paint = new TextPaint();
        work.updateDrawState(paint);
        assertEquals(false, paint.isUnderlineText());

        // A span built from an int with true opens AuthorsActivity, carries the int and the index
        // set by setFragInd, and is drawn underlined.
        MidListClkSpan part = new MidListClkSpan(act, 3, true);
        part.setFragInd(1);
        part.onClick(null);
        intent = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(AuthorsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("cate", 0));
        assertEquals(1, intent.getIntExtra("frag", 0));
        part.updateDrawState(paint);
        assertTrue(paint.isUnderlineText());
    }

    /**
     * JUnit makes a new instance for each test method, so these counters of listener calls start
     * at zero.
     */
    private int loads, refreshes;

    @Test
    public void loadMoreFiresAtTheLastItemOnlyWhileMoreIsExpectedAndIdle() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PullLoadMoreRecyclerView list = new PullLoadMoreRecyclerView(act, null);
        // Thirty rows of 100 px make the content 3000 px tall in an 800 px window, so the last row
        // starts out of view.
        act.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        list.setLinearLayout();
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView tv = new TextView(parent.getContext());
                tv.setLayoutParams(new RecyclerView.LayoutParams(480, 100));
                return new RecyclerView.ViewHolder(tv) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        });
        list.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        // Measuring and laying out by hand gives the RecyclerView real sizes, so scrollBy moves it
        // and fires its scroll listeners.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView rv = AppHost.findRecycler(list);

        // 500 + 800 = 1300 px, so only rows up to index 12 are visible, not row 29.
        rv.scrollBy(0, 500);                 // the last item is not in view yet
        assertEquals(0, loads);
        // The scroll stops at the end with row 29 visible, which triggers exactly one load.
        rv.scrollBy(0, 5000);                // reaches the end
        assertEquals(1, loads);
        // Scrolling away and back does not start a second load before setPullLoadMoreCompleted is
        // called.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 100);                 // a load is running
        assertEquals(1, loads);
        list.setPullLoadMoreCompleted();
        list.setHasMore(false);
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 100);                 // nothing more expected
        assertEquals(1, loads);
        // With hasMore true again and the first load completed, reaching the end loads once more.
        list.setHasMore(true);
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 100);
        assertEquals(2, loads);
        assertEquals(0, refreshes);
    }
}
