package com.alpha.fengyasong;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The host's part that Android does itself: running PoemService for bindService, and media info. */
public class AppHost {
    public static PoemService service;

    /** Clicks the index-th link of a TextView. */
    public static void clickSpan(TextView view, int index) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        spans[index].onClick(view);
        ShadowLooper.idleMainLooper();
    }

    /** Lays a list out on a phone-sized area, shorter than a page of rows, so its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    /** Runs a view's scroll animation (a drawer opening) frame by frame, as drawing would. */
    public static void settle(View view) {
        for (int i = 0; i < 100; i++) {
            view.computeScroll();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Runs the main looper until the app's worker threads have done what cond checks. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Thread.sleep(20);                                     // and what the worker posts after it
        ShadowLooper.idleMainLooper();
        if (!cond.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The host's part, then the launcher started as a user starts it. */
    public static MainActivity launch() throws IOException {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void prepare() throws IOException {
        PoemServer.start();
        PoemApplication app = (PoemApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PoemService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PoemService.class), service.onBind(new Intent(app, PoemService.class)));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }
}
