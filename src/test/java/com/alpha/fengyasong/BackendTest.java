/*
 * Drives PoemPlay and UserFeedback against PoemServer, which AppHost.launch starts in-process, and
 * checks request counts, the cached and decoded files, and the messages shown when the server
 * refuses. Downloads and posts run on worker threads, so every wait goes through AppHost.waitFor,
 * which polls while idling the main looper. Two tests replace static security state in AppSec and
 * put it back in a finally block. Without that, a failed assertion would leave the wrong key or
 * cipher in place for later tests in the same process.
 */
package com.alpha.fengyasong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio, lyrics and feedback reach the backend stand-in, and its refusals show in the app. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The launched launcher activity, used as the Context for every intent built here.
     */
    private MainActivity main;
    private PoemApplication app;

    /**
     * Runs before every test, so each one starts from a prepared host and a freshly set-up
     * MainActivity.
     */
    @Before
    public void launch() throws Exception {
        main = AppHost.launch();
        app = (PoemApplication) main.getApplication();
    }

    /**
     * Builds the intent PoemPlay reads. uid is 1-based against the title arrays: uid 2 pairs with
     * shijing_title[1].
     */
    static Intent play(android.content.Context ctx, String cate, int uid, String title, String author) {
        return new Intent(ctx, PoemPlay.class).putExtra("cate", cate).putExtra("uid", uid)
                .putExtra("title", title).putExtra("author", author);
    }

    /**
     * PoemServer.requests keeps growing across tests, so callers compare against a count taken
     * first (before + 1) rather than an absolute number.
     */
    private static long audioRequests(String item) {
        return PoemServer.requests.stream().filter(r -> r.endsWith("/appaudio/" + item)).count();
    }

    @Test
    public void aPoemsAudioAndLyricsAreFetchedDecryptedAndCached() throws Exception {
        long before = audioRequests("shijing-2-et");
        PoemPlay player = Robolectric.buildActivity(PoemPlay.class, play(main, "shijing", 2, PoemConst.shijing_title[1], "")).setup().get();
        LrcView lrc = player.findViewById(R.id.LrcViewId);
        // uid 2 maps to index 1 of the per-category ready arrays under "shijing-et". The wait ends
        // only when audio and lyrics are both marked 1 and the player reports ready.
        AppHost.waitFor(() -> app.poem_file_ready.get("shijing-et")[1] == 1 && app.lrc_file_ready.get("shijing-et")[1] == 1 && AudioControl.isMpOK);
        assertEquals(before + 1, audioRequests("shijing-2-et"));
        // The lyrics are parsed into timed lines in order: the first line's text is checked, and
        // the second must start later than the first.
        assertTrue(lrc.mLrcList.get(0).getLrcStr().startsWith("葛之覃兮"));
        assertTrue(lrc.mLrcList.get(1).getLrcTime() > lrc.mLrcList.get(0).getLrcTime());

        // The cached file holds the served audio XORed with app.k_array. cal_k_array rebuilds that
        // array from the item key, the title and the file length. XORing byte by byte must then
        // give back exactly the bytes PoemServer sent.
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "shijing2-et.m3en").toPath());
        assertTrue(new File(app.getFilesDir(), "shijing2-et.lrcbin").exists());
        new AudioUtil(app).cal_k_array("gushi-shijing-2-et", PoemConst.shijing_title[1], saved.length);
        byte[] plain = new byte[saved.length];
        for (int i = 0; i < saved.length; i++) plain[i] = (byte) (saved[i] ^ app.k_array[i]);
        assertArrayEquals(PoemServer.placeholderMp3(), plain);
        assertEquals(PoemConst.shijing_stitle[1], PoemApplication.playTitle);
        // Finishing the first player before the second is built keeps one PoemPlay per poem in
        // play.
        player.finish();

        // The same poem again: the request count stays at before + 1, which shows the audio came
        // from shijing2-et.m3en and not from the server.
        Robolectric.buildActivity(PoemPlay.class, play(main, "shijing", 2, PoemConst.shijing_title[1], "")).setup();
        AppHost.waitFor(() -> AudioControl.isMpOK);
        assertEquals(before + 1, audioRequests("shijing-2-et"));   // the second play reads the cache
    }

    @Test
    public void aWrongSignIsRefusedAndTheRefusalShown() throws Exception {
        // Keeps the real signing key so the finally block can restore it. The test passes once the
        // latest toast has exactly the expected refusal text.
        String key = AppSec.SECRET_KEY;
        AppSec.SECRET_KEY = "NOT_THE_SERVERS_KEY";
        try {
            Robolectric.buildActivity(PoemPlay.class, play(main, "sanbai", 3, PoemConst.sanbai_title[2], PoemConst.sanbai_author[2])).setup();
            AppHost.waitFor(() -> "签名校验失败，请升级到最新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AppSec.SECRET_KEY = key;
        }
    }

    @Test
    public void aWrongTokenIsRefusedAndTheLyricsShowTheError() throws Exception {
        // Uses reflection to swap AppSec's private static cipher for one initialised with a
        // different DES key. The lyrics view should then record the exact error text in errMsg and
        // hold no lines.
        Field f = AppSec.class.getDeclaredField("cipher");
        f.setAccessible(true);
        Object cipher = f.get(null);
        Cipher other = Cipher.getInstance("DES/ECB/PKCS5Padding");
        other.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("OTHERKEY".getBytes())));
        f.set(null, other);
        try {
            PoemPlay player = Robolectric.buildActivity(PoemPlay.class, play(main, "tsci", 4, MingCiConst.tsci_title[3], MingCiConst.tsci_author[3])).setup().get();
            LrcView lrc = player.findViewById(R.id.LrcViewId);
            AppHost.waitFor(() -> "古诗词读取异常".equals(lrc.errMsg));
            assertTrue(lrc.mLrcList.isEmpty());
        } finally {
            f.set(null, cipher);
        }
    }

    @Test
    public void feedbackReachesTheStandIn() throws Exception {
        // feedbacks accumulates across tests, so the entry checked is the first one recorded after
        // this index.
        int before = PoemServer.feedbacks.size();
        UserFeedback feedback = Robolectric.buildActivity(UserFeedback.class).setup().get();
        ((CheckBox) feedback.findViewById(R.id.feed_et)).setChecked(true);
        ((CheckBox) feedback.findViewById(R.id.feed_shijing)).setChecked(true);
        // The first click has two boxes checked. feed_bgm is then added and the form is sent
        // again, and the positive button of the dialog shown is what lets the post go out.
        feedback.findViewById(R.id.feedback_button).performClick();
        ((CheckBox) feedback.findViewById(R.id.feed_bgm)).setChecked(true);
        feedback.findViewById(R.id.feedback_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> PoemServer.feedbacks.size() > before);
        assertArrayEquals(new String[]{"1,5", "12"}, PoemServer.feedbacks.get(before));
        // Once the feedback is sent, the activity must finish on its own.
        AppHost.waitFor(feedback::isFinishing);
    }
}
