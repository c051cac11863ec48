/*
 * Opens PoemRead in several ways and checks what it shows. launch starts the main activity and
 * idles its looper before each test. open builds a reader from an intent and idles, and PagesTest
 * and PlayerTest use it too. The tests cover a line clicked on the explore page, a stopped reader
 * resumed after another poem played, the "frag" and "ref" extras, and a favourite added twice that
 * is stored once and deleted through FavorsActivity.
 */
package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PoemReadTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = AppHost.launch();
        // Lets posted start-up work set the explore text before a test reads it.
        ShadowLooper.idleMainLooper();
    }

    static PoemRead open(Intent intent) {
        PoemRead read = Robolectric.buildActivity(PoemRead.class, intent).setup().get();
        // Idling after setup lets posted work fill the views before callers read them.
        ShadowLooper.idleMainLooper();
        return read;
    }

    @Test
    public void aLineOnTheExplorePageOpensItsPoemWithTheLineMarked() {
        TextView sents = main.findViewById(R.id.ExpSents);
        Spanned text = (Spanned) sents.getText();
        // The first clickable span of the explore line is clicked directly, with the TextView as
        // its widget.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(sents);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PoemRead.class.getName(), intent.getComponent().getClassName());
        PoemRead read = open(intent);
        TextView poem = read.findViewById(R.id.poem_sents_view);
        // Only the first line of the shown text is looked for in the poem.
        String firstLine = sents.getText().toString().split("\n")[0];
        assertTrue(poem.getText().toString().contains(firstLine));
        // The "ref" extra is the shown text with newlines turned into "|". For example, "a\nb"
        // becomes "a|b".
        assertEquals(sents.getText().toString().replace("\n", "|"), intent.getStringExtra("ref"));
    }

    @Test
    public void aReaderResumedAfterAnotherPoemPlayedShowsThatPoem() throws Exception {
        ActivityController<PoemRead> first = Robolectric.buildActivity(PoemRead.class, new Intent(main, PoemRead.class)
                .putExtra("cate", "shijing").putExtra("title", PoemConst.shijing_title[0]).putExtra("uid", 1)).setup();
        // This reader is paused and stopped but not destroyed, so it can be restarted below after
        // another reader opens and another poem plays.
        first.pause().stop();
        open(new Intent(main, PoemRead.class).putExtra("cate", "sanbai").putExtra("title", PoemConst.sanbai_title[0])
                .putExtra("author", PoemConst.sanbai_author[0]).putExtra("uid", 1));
        Robolectric.buildActivity(PoemPlay.class, BackendTest.play(main, "sanbai", 1, PoemConst.sanbai_title[0], PoemConst.sanbai_author[0])).setup();
        // The wait ends once the static play title is the sanbai poem, and not before it is ready.
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemConst.sanbai_title[0].equals(PoemApplication.playTitle));
        first.restart().resume();
        ShadowLooper.idleMainLooper();
        TextView line = first.get().findViewById(R.id.poem_read_play_info);
        // The resumed first reader must now name the poem that is playing, not the Shijing poem it
        // opened with.
        assertTrue(line.getText().toString().endsWith(PoemConst.sanbai_title[0]));
    }

    @Test
    public void theFragExtraPicksTheFirstTabAndTheRefLineIsMarked() {
        Intent intent = new Intent(main, PoemRead.class).putExtra("cate", "shijing").putExtra("title", "国风·周南·关雎")
                .putExtra("author", "").putExtra("uid", 1).putExtra("frag", 1).putExtra("ref", "窈窕淑女|君子好逑");
        PoemRead read = open(intent);
        TextView poem = read.findViewById(R.id.poem_sents_view);
        Spanned text = (Spanned) poem.getText();
        ForegroundColorSpan mark = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // The mark covers "窈窕淑女，君子好逑". Where the ref has "|", the poem text has a full-width
        // comma.
        assertEquals("窈窕淑女，君子好逑", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
        // "frag" 1 leaves the pager on item 1.
        assertEquals(1, ((ViewPager) read.findViewById(R.id.poem_read_pager)).getCurrentItem());
        assertEquals("诗经", read.getSupportActionBar().getTitle());
        TextView zhujie = read.findViewById(R.id.poem_zhujie_view);
        assertTrue(zhujie.getText().toString().contains("后妃之德"));
    }

    @Test
    public void aFavouriteAddedInTheReaderIsListedAndCanBeDeleted() {
        Intent intent = new Intent(main, PoemRead.class).putExtra("cate", "sanbai").putExtra("title", PoemConst.sanbai_title[0])
                .putExtra("author", PoemConst.sanbai_author[0]).putExtra("uid", 1);
        PoemRead read = open(intent);
        // Menu item id 1 is chosen twice. The list below must still hold one row.
        read.onOptionsItemSelected(new RoboMenuItem(1));
        read.onOptionsItemSelected(new RoboMenuItem(1));   // stored once only
        FavorsActivity favors = Robolectric.buildActivity(FavorsActivity.class).setup().get();
        RecyclerView list = favors.findViewById(R.id.favors_view);
        // Lays the list out so that getChildAt returns row 0.
        AppHost.laidOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(PoemConst.sanbai_title[0], ((TextView) row.findViewById(R.id.favorPoem)).getText().toString());

        // The edit button is clicked before the row's box is ticked and again after. The second
        // click brings up the dialog whose positive button confirms the delete.
        favors.findViewById(R.id.favors_edit).performClick();
        ((CheckBox) row.findViewById(R.id.favorCheck)).setChecked(true);
        favors.findViewById(R.id.favors_edit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        PoemApplication app = (PoemApplication) main.getApplication();
        // The Favors table is queried too, so the delete must reach the database and not only the
        // adapter. The cursor is closed after the count is read.
        android.database.Cursor c = app.fysDb.rawQuery("SELECT * FROM Favors", null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
