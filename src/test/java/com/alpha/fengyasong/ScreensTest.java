package com.alpha.fengyasong;

import static com.alpha.fengyasong.AppHost.clickSpan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Request;
import okhttp3.Response;

/** The reader's side screens, the settings, the agreement pages and 十二时辰, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity main;
    private PoemApplication app;

    @Before
    public void launch() throws Exception {
        main = AppHost.launch();
        app = (PoemApplication) main.getApplication();
    }

    private static Intent poem(android.content.Context ctx, String cate, int uid, String title, String author) {
        return new Intent(ctx, PoemRead.class).putExtra("cate", cate).putExtra("uid", uid).putExtra("title", title).putExtra("author", author);
    }

    @Test
    public void aCiOpensItsNoteDetailItsAuthorAndItsBookAndSharesACard() {
        int uid = 0;
        for (int i = 0; i < MingCiWenConst.tsci_zhushi.length && uid == 0; i++)
            if (MingCiWenConst.tsci_zhushi[i].contains("\u0004")) uid = i + 1;
        PoemRead read = PoemReadTest.open(poem(main, "tsci", uid, MingCiConst.tsci_title[uid - 1], MingCiConst.tsci_author[uid - 1]));
        TextView notes = read.findViewById(R.id.poem_comm_view);
        clickSpan(notes, 0);
        Intent more = Shadows.shadowOf(read).getNextStartedActivity();
        PoemMoreZhujie zhujie = Robolectric.buildActivity(PoemMoreZhujie.class, more).setup().get();
        assertEquals(more.getStringExtra("zjtag"), ((TextView) zhujie.findViewById(R.id.poem_more_zhujie_title)).getText().toString());

        clickSpan(read.findViewById(R.id.poem_ref_book), 0);                     // 参考书目
        Intent refs = Shadows.shadowOf(read).getNextStartedActivity();
        PoemRefs book = Robolectric.buildActivity(PoemRefs.class, refs).setup().get();
        assertEquals("tsci", refs.getStringExtra("cate"));
        clickSpan(book.findViewById(R.id.poem_ref_desc), 0);                    // 温庭筠
        Intent wenku = Shadows.shadowOf(book).getNextStartedActivity();
        assertEquals(WenkuActivity.class.getName(), wenku.getComponent().getClassName());
        assertEquals(3, wenku.getIntExtra("type", -1));

        read.onOptionsItemSelected(new RoboMenuItem(2));                         // 分享
        Intent share = Shadows.shadowOf(read).getNextStartedActivity();
        PoemShare card = Robolectric.buildActivity(PoemShare.class, share).setup().get();
        assertEquals(MingCiConst.tsci_title[uid - 1], ((TextView) card.findViewById(R.id.ShareName)).getText().toString().trim());
    }

    @Test
    public void theAuthorTabShowsTheCiPoetsNote() {
        PoemRead read = PoemReadTest.open(poem(main, "tsci", 1, MingCiConst.tsci_title[0], MingCiConst.tsci_author[0]).putExtra("frag", 2));
        String name = MingCiConst.tsci_author[0];
        assertTrue(((TextView) read.findViewById(R.id.poem_author_view)).getText().toString().contains(name));
        int soshi = java.util.Arrays.asList(MingCiConst.tsci_author).indexOf("苏轼") + 1;
        PoemRead su = PoemReadTest.open(poem(main, "tsci", soshi, MingCiConst.tsci_title[soshi - 1], "苏轼").putExtra("frag", 2));
        assertTrue(((TextView) su.findViewById(R.id.poem_author_desc_view)).getText().toString().contains("东坡"));
    }

    @Test
    public void theSoundAndFontSettingsAreKeptAndUsed() throws Exception {
        BgmSet set = Robolectric.buildActivity(BgmSet.class).setup().get();
        set.findViewById(R.id.bgm_guzheng).performClick();
        set.findViewById(R.id.font_lxgw).performClick();
        assertEquals(3, app.bgm);
        assertEquals(1, app.pageFont);
        app.bgm = 100;
        app.pageFont = 0;
        Robolectric.buildActivity(MainActivity.class).setup();                 // read back at the start
        assertEquals(3, app.bgm);
        assertEquals(1, app.pageFont);

        PoemPlay player = Robolectric.buildActivity(PoemPlay.class, BackendTest.play(main, "shijing", 9, PoemConst.shijing_title[8], "")).setup().get();
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 9);
        assertEquals(3, app.lastBgm);                                          // 古筝
        assertTrue(PoemApplication.bgmPlayer.isPlaying());
        Typeface font = ((TextView) player.findViewById(R.id.MusicName)).getTypeface();
        assertEquals(CommUtils.getPageFont(app), font);
    }

    @Test
    public void theAgreementAndDisclaimerPagesComeFromTheStandIn() throws Exception {
        for (boolean note : new boolean[]{false, true}) {
            Intent intent = new Intent(main, UserAgreeActivity.class);
            if (note) intent.putExtra("note", "");
            UserAgreeActivity agree = Robolectric.buildActivity(UserAgreeActivity.class, intent).setup().get();
            WebView web = (WebView) ((FrameLayout) agree.findViewById(R.id.user_agree_view_container)).getChildAt(0);
            String url = Shadows.shadowOf(web).getLastLoadedUrl();
            assertEquals(note ? "免责声明" : "用户协议", ((TextView) agree.findViewById(R.id.text_user_agree_title)).getText().toString());
            try (Response page = app.client.newCall(new Request.Builder().url(url).build()).execute()) {
                assertTrue(page.body().string().contains(note ? "免责声明" : "用户协议"));
            }
        }
    }

    @Test
    public void theTwelveHoursPageExplainsThem() {
        About12Sc about = Robolectric.buildActivity(About12Sc.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_12sc_desc)).getText().toString().contains("【子时】夜半"));
    }

    @Test
    public void screensWithoutTheirContentSayWhatIsMissing() {
        Robolectric.buildActivity(PoemMoreZhujie.class, new Intent(main, PoemMoreZhujie.class).putExtra("zjtag", "无此词牌")).setup();
        assertEquals("没有对应的详细注解", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(PoemRefs.class, new Intent(main, PoemRefs.class).putExtra("cate", "qjs")).setup();
        assertEquals("没有参考书目的介绍", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(WenkuActivity.class, new Intent(main, WenkuActivity.class).putExtra("cate", 0).putExtra("type", 1).putExtra("query", "无名")).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("当前文库选集为空", ShadowToast.getTextOfLatestToast());
        PoemRead author = PoemReadTest.open(poem(main, "tsci", 1, MingCiConst.tsci_title[0], "无名氏").putExtra("frag", 2));
        assertEquals("没有对应的作者介绍", ((TextView) author.findViewById(R.id.poem_author_desc_view)).getText().toString());
    }
}
