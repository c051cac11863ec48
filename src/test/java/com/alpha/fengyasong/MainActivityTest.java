/*
 * Launches MainActivity under Robolectric and checks four things. The pager has six pages. The
 * application reports that it has been initialised and has a client. Each drawer row starts its
 * own screen. A toolbar search starts GushiSearchAct, and its result list fills.
 */
package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsThePagesAndEachDrawerItemOpensItsScreen() throws Exception {
        MainActivity act = AppHost.launch();
        // Runs the work queued on the main looper, so start-up work posted there has finished
        // before the pager and the application fields are read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = act.findViewById(R.id.main_pager);
        assertEquals(6, pager.getAdapter().getCount());
        PoemApplication app = (PoemApplication) act.getApplication();
        assertTrue(app.appInited);
        assertNotNull(app.client);
        ListView drawer = act.findViewById(R.id.main_drawer_list);
        // Entry i is the screen expected for drawer row i. UserAgreeActivity is expected for both
        // rows 3 and 4, and the check on the "note" extra below is what tells those two rows
        // apart.
        Class<?>[] screens = {FavorsActivity.class, BgmSet.class, UserFeedback.class, UserAgreeActivity.class, UserAgreeActivity.class, About12Sc.class};
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own click started.
            Intent next = Shadows.shadowOf(act).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(i == 4, next.hasExtra("note"));
        }

        android.support.v7.widget.Toolbar bar = act.findViewById(R.id.main_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.menu_search_se).getActionView()).setQuery("李白，", true);
        // The raw query "李白，" must arrive as "李白", without the trailing full-width comma.
        Intent search = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals("李白", search.getStringExtra("query"));            // cleaned as the clock editor cleans it
        // The search screen is built from the very intent MainActivity sent, so the hand-over
        // through the "query" extra is tested end to end.
        GushiSearchAct found = Robolectric.buildActivity(GushiSearchAct.class, search).setup().get();
        RecyclerView hits = AppHost.findRecycler(found.findViewById(R.id.gushi_seach_res_view));
        // The hits are not there right after setup. The test polls until the adapter holds at
        // least one row.
        AppHost.waitFor(() -> hits.getAdapter().getItemCount() > 0);
    }
}
