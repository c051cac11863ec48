/*
 * Shows one poem, described by the launching intent's extras, in three tabs, with a scrolling line
 * that names what is playing. In onResume the activity registers itself in PoemApplication's
 * static readAct and readReady. setPlayInfo may be called from any thread and posts its update to
 * the UI thread. The menu inserts a (cate, uid) row into the Favors table unless one exists, or
 * opens PoemShare with the poem's cate, title and author.
 */
package com.alpha.fengyasong;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Reads one poem: tabs 原文, 注解 and 作者 (extra frag picks the first shown), a now-playing line,
 * and a menu to add the poem to the favourites or open its share card.
 */
public class PoemRead extends AppCompatActivity {
    PoemApplication curApp;
    String poemCate;
    int uid;
    String poemTitle;
    String poemAuthor;
    GuwenCate guwenCate;
    String mRefSent;
    String poemSents;

    private TextView playInfo;

    private static final int MENU_FAVOR = 1, MENU_SHARE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curApp = (PoemApplication) getApplication();
        Bundle bundle = getIntent().getExtras();
        // The "cate" extra is required: the title checks below call equals on it and would throw
        // if it were missing.
        poemCate = bundle.getString("cate");
        poemTitle = bundle.getString("title");
        poemAuthor = bundle.getString("author");
        // Defaults to empty, so the share intent never carries a null author.
        if (poemAuthor == null) poemAuthor = "";
        uid = bundle.getInt("uid");
        mRefSent = bundle.getString("ref");
        // Null for a cate without an entry in the map.
        guwenCate = PoemConst.guwenCateInfo.get(poemCate);

        setContentView(R.layout.activity_poem_read);
        Toolbar toolbar = findViewById(R.id.poem_read_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Four fixed cates get fixed titles, any other cate takes its title from guwenCateInfo,
        // and an unknown cate keeps the toolbar's own title.
        if (poemCate.equals("shijing")) {
            getSupportActionBar().setTitle("诗经");
        } else if (poemCate.equals("sanbai")) {
            getSupportActionBar().setTitle("唐诗三百首");
        } else if (poemCate.equals("tsci")) {
            getSupportActionBar().setTitle("唐宋名家词选");
        } else if (poemCate.equals("qjs")) {
            getSupportActionBar().setTitle("千家诗");
        } else if (guwenCate != null) {
            getSupportActionBar().setTitle(guwenCate.title);
        }
        playInfo = findViewById(R.id.poem_read_play_info);

        final String[] tabs = {"原文", "注解", "作者"};
        ViewPager pager = findViewById(R.id.poem_read_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return new PoemYuanwenFragment();
                if (position == 1) return new PoemZhujieFragment();
                return new PoemAuthorFragment();
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position];
            }
        });
        ((TabLayout) findViewById(R.id.poem_read_tabs)).setupWithViewPager(pager);
        // Set after setupWithViewPager so the tabs follow. Without "frag" the reader opens on 原文.
        pager.setCurrentItem(bundle.getInt("frag", 0));
    }

    /** The reader in front takes the now-playing updates, and shows what played while it was behind. */
    @Override
    protected void onResume() {
        super.onResume();
        PoemApplication.readAct = this;
        PoemApplication.readReady = true;
        // playTitle must be non-null here. An empty title means nothing has played, and the line
        // is left as it is.
        if (!PoemApplication.playTitle.isEmpty()) setPlayInfo(PoemApplication.playTitle);
    }

    /** Shows the poem now playing, as the explore page's label does; called from a worker thread. */
    public void setPlayInfo(final String playTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The prefix is the playing 古文 work's title when there is one, otherwise the
                // author. An empty author falls back to 诗经.
                String prefix = PoemApplication.playGuwen != null ? PoemApplication.playGuwen.title : PoemApplication.playAuthor;
                if (prefix.isEmpty()) prefix = "诗经";
                while (prefix.length() < 4) prefix = prefix + "　";
                playInfo.setText(prefix + "： " + playTitle);
                // Selecting the view is what lets a marquee TextView scroll a line that is too
                // long.
                playInfo.setSelected(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_FAVOR, 0, "收藏").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_SHARE, 1, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == MENU_FAVOR) {
            String[] keys = {poemCate, String.valueOf(uid)};
            // Matches on both cate and uid, because a uid is only unique within its collection.
            Cursor cursor = curApp.fysDb.rawQuery("SELECT uid FROM Favors WHERE cate=? and uid=?", keys);
            boolean stored = cursor.moveToFirst();
            cursor.close();
            if (!stored) {
                curApp.fysDb.execSQL("INSERT INTO Favors (cate, uid) VALUES (?, ?)", new Object[]{poemCate, uid});
                // Flagged only when a row was really added; the toast below shows either way.
                curApp.updateFavor = true;
            }
            ToastUtil.showShortToastCenter(this, "已收藏");
        } else if (item.getItemId() == MENU_SHARE) {
            Intent intent = new Intent(this, PoemShare.class);
            intent.putExtra("cate", poemCate);
            intent.putExtra("title", poemTitle);
            intent.putExtra("author", poemAuthor);
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // A newer reader may have registered itself in its onResume before this one is destroyed.
        // Only this activity's own registration is cleared.
        if (PoemApplication.readAct == this) {
            PoemApplication.readAct = null;
            PoemApplication.readReady = false;
        }
        super.onDestroy();
    }
}
