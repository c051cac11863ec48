package com.alpha.fengyasong;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/** The host's part that Android does itself: running PoemService for bindService, and media info. */
public class AppHost {
    public static PoemService service;

    /** Clicks the index-th link of a TextView. */
    public static void clickSpan(android.widget.TextView view, int index) {
        android.text.Spanned text = (android.text.Spanned) view.getText();
        android.text.style.ClickableSpan[] spans = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        spans[index].onClick(view);
        ShadowLooper.idleMainLooper();
    }

    /** Lays a list out on a phone-sized area, shorter than a page of rows, so its rows exist. */
    public static android.support.v7.widget.RecyclerView laidOut(android.support.v7.widget.RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static android.support.v7.widget.RecyclerView findRecycler(android.view.View v) {
        if (v instanceof android.support.v7.widget.RecyclerView) return (android.support.v7.widget.RecyclerView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.RecyclerView r = findRecycler(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    /** Runs a view's scroll animation (a drawer opening) frame by frame, as drawing would. */
    public static void settle(android.view.View view) {
        for (int i = 0; i < 100; i++) {
            view.computeScroll();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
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
    public static MainActivity launch() throws java.io.IOException {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void prepare() throws java.io.IOException {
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
