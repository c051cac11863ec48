/*
 * Hosts the main screen: a six-page ViewPager tied to tabs, a side drawer of six entries that each
 * open an activity, and a search box in the toolbar. Before the layout is set, initApp restores
 * the saved settings into the application object. Once per process it also sets up the clocks,
 * starts and binds PoemService, and sets the alarms. Submitted search text loses punctuation,
 * symbols, Latin letters and digits before GushiSearchAct is opened with it.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the pages in a ViewPager with tabs, a search box in the bar, and a drawer for the
 * screens that nothing else opens. It also finishes the app's start-up.
 */
public class MainActivity extends AppCompatActivity {
    public DrawerLayout mDrawerLayout;

    /**
     * Order must match the switch in getItem. contFragment reuses the index both to look up the
     * title and as the "id" argument.
     */
    private static final String[] PAGE_TITLES = {"推荐", "诗经", "诗词", "国学", "文库", "闹钟"};
    private static final String[] DRAWER_ITEMS = {"我的收藏", "背景音效与字体", "意见反馈", "用户协议", "免责声明", "十二时辰"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the application fields it restores are set before any
        // page fragment is created.
        initApp();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.main_drawer);

        ViewPager pager = findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new ExploreFragment();
                    // Pages 1 and 2 share one fragment class and differ only in the title and id
                    // in their arguments.
                    case 1: return contFragment(1);
                    case 2: return contFragment(2);
                    case 3: return new GuoxueFragment();
                    case 4: return new WenkuFragment();
                    // Position 5 and any other value fall through to the alarm page.
                    default: return new ZdianFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return PAGE_TITLES[position];
            }
        });
        ((TabLayout) findViewById(R.id.main_tabs)).setupWithViewPager(pager);

        ListView drawerList = findViewById(R.id.main_drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DRAWER_ITEMS));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match DRAWER_ITEMS. Entries 3 and 4 both open UserAgreeActivity; their
                // intents differ only by the "note" extra that position 4 adds.
                Class<?>[] screens = {FavorsActivity.class, BgmSet.class, UserFeedback.class,
                        UserAgreeActivity.class, UserAgreeActivity.class, About12Sc.class};
                Intent intent = new Intent(MainActivity.this, screens[position]);
                if (position == 4) intent.putExtra("note", "");
                startActivity(intent);
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    private Fragment contFragment(int id) {
        PoemContFragment frag = new PoemContFragment();
        Bundle args = new Bundle();
        args.putString("title", PAGE_TITLES[id]);
        args.putInt("id", id);
        frag.setArguments(args);
        return frag;
    }

    /** Reads the saved settings back, then starts what the alarm receivers start on a cold process. */
    private void initApp() {
        PoemApplication curApp = (PoemApplication) getApplication();
        AppSec.initSec();
        // Each key defaults to the field's current value, so a key that was never saved leaves the
        // application's default as it is.
        curApp.bgm = SharedPreferencesUtil.getInt(this, "bgm", curApp.bgm);
        curApp.pageFont = SharedPreferencesUtil.getInt(this, "font", curApp.pageFont);
        curApp.gRecCate = SharedPreferencesUtil.getInt(this, "rec", curApp.gRecCate);
        // "shiyi" is stored as 1/0 and turned back into a boolean here.
        curApp.gShowShiyi = SharedPreferencesUtil.getInt(this, "shiyi", curApp.gShowShiyi ? 1 : 0) == 1;
        curApp.feedback = SharedPreferencesUtil.getInt(this, "feedback", curApp.feedback);
        // The settings above are re-read every time the activity is created. The rest runs once
        // per process, because appInited is set before the work starts.
        if (curApp.appInited) return;
        curApp.appInited = true;
        curApp.doInitClock(false);
        Intent pintent = new Intent(this, PoemService.class);
        startService(pintent);
        // The flag is set before bindService is called, not when the connection arrives.
        PoemApplication.servBind = true;
        // Binding through the application context ties the binding to the application rather than
        // to this activity.
        getApplicationContext().bindService(pintent, curApp.serviceConnection, Context.BIND_AUTO_CREATE);
        curApp.doInitAlarm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_se).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // cleaned as ZdianClockSet cleans its keyword
                query = query.replaceAll("[\\p{P}\\p{S}]", " ").replaceAll("\\p{Punct}", " ");
                query = query.replaceAll("[a-zA-Z\\d]", " ").trim().replaceAll(" +", " ");
                if (query.isEmpty()) {
                    ToastUtil.showShortToastCenter(getApplicationContext(), "请输入搜索的关键词");
                    // Returning true marks the submit as handled even when nothing is searched.
                    return true;
                }
                Intent intent = new Intent(MainActivity.this, GushiSearchAct.class);
                intent.putExtra("query", query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No search while typing; only a submit opens the results screen.
                return false;
            }
        });
        return true;
    }
}
