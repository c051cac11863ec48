/*
 * Builds a horizontal row in code (play button, elapsed time, seek bar, total time, mode button)
 * and drives a MediaPlayer bound through setMediaPlayer. The playing side pushes the duration and
 * position through setMediaPlayer and setCurrentTime, which post their view updates to the UI
 * thread. A tap on the play button pauses or starts the bound player together with the
 * application's background-music player, updates isPause, and broadcasts the new state with the
 * current position. The static fields are process-wide, so every instance reads and writes the
 * same pause, ready, alarm and mode state.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The player's controls: play / pause, a seek bar with elapsed and total time, and the play mode.
 * The static state is shared with PoemPlay, AudioUtil and PoemService.
 */
public class AudioControl extends LinearLayout {
    public static boolean isPause = false;   // paused by the user or the system
    public static boolean isMpOK = false;    // the player is prepared and may be controlled
    public static boolean isClock = false;   // an alarm is playing
    public static int playMode = 0;          // 0 play once, 1 go on to the next poem, 2 repeat the poem
    /**
     * Within this class it is written only by the mode button, which resets it to 10 each time
     * mode 1 is entered.
     */
    public static int playCnt = 10;          // poems left in mode 1

    /**
     * Indexed by playMode, so its length (3) is the modulus that wraps the mode button from 2 back
     * to 0. A new mode needs a name here.
     */
    private static final String[] MODE_NAMES = {"单首", "连播", "循环"};

    /**
     * Assigned on the caller's thread and read by the click and seek handlers. While it is null
     * those handlers do nothing.
     */
    private MediaPlayer mPlayer;
    private Button mPlayBtn, mModeBtn;
    private SeekBar mSeekBar;
    private TextView mElapsed, mTotal;

    public AudioControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mPlayBtn = new Button(context);
        mElapsed = new TextView(context);
        mSeekBar = new SeekBar(context);
        mTotal = new TextView(context);
        mModeBtn = new Button(context);
        addView(mPlayBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mElapsed, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 gives the seek bar all the width left after the four
        // wrap-content views.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mTotal, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mModeBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mElapsed.setText(timeStr(0));
        mTotal.setText(timeStr(0));
        // Read from the shared playMode, so a newly built control shows the mode that any instance
        // last chose.
        mModeBtn.setText(MODE_NAMES[playMode]);
        showPlayState(false);

        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        mModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0 → 1 → 2 → 0; for example, from 2, (2 + 1) % 3 = 0.
                playMode = (playMode + 1) % MODE_NAMES.length;
                if (playMode == 1) playCnt = 10;
                mModeBtn.setText(MODE_NAMES[playMode]);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag updates the label live. Programmatic progress from setCurrentTime
                // sets the label itself.
                if (fromUser) mElapsed.setText(timeStr(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once, when the finger lifts, not at every drag step. The progress is in
                // milliseconds because setMediaPlayer makes the duration the bar's max.
                if (mPlayer != null && isMpOK) mPlayer.seekTo(seekBar.getProgress());
            }
        });
    }

    /** Binds the player (null detaches); may be called from a worker thread. */
    public void setMediaPlayer(final MediaPlayer mp, final int duration) {
        // The field is set at once on the calling thread, while the view changes are posted,
        // because views may only be touched on the UI thread.
        mPlayer = mp;
        post(new Runnable() {
            @Override
            public void run() {
                mSeekBar.setMax(duration);
                // With a null player the total reads 00:00, even though the bar's max still takes
                // the passed duration.
                mTotal.setText(timeStr(mp == null ? 0 : duration));
                showPlayState(mp != null && !isPause);
            }
        });
    }

    public void setCurrentTime(final int ms) {
        post(new Runnable() {
            @Override
            public void run() {
                mSeekBar.setProgress(ms);
                mElapsed.setText(timeStr(ms));
                // Setting the label on every tick keeps the button in step with pauses made
                // elsewhere through the static isPause.
                showPlayState(mPlayer != null && !isPause);
            }
        });
    }

    private void togglePlay() {
        // Taps with no player bound, or before it is prepared, are ignored.
        if (mPlayer == null || !isMpOK) return;
        PoemApplication app = (PoemApplication) getContext().getApplicationContext();
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            // Background music is paused along with the player only if it is actually playing.
            if (PoemApplication.bgmPlayer != null && PoemApplication.bgmPlayer.isPlaying())
                PoemApplication.bgmPlayer.pause();
            app.isMpRun = false;
            isPause = true;
        } else {
            mPlayer.start();
            // Background music resumes only when it is prepared, no alarm is playing and it is not
            // already playing, so it is never started twice.
            if (PoemApplication.bgmPlayer != null && app.bgmReady && !isClock && !PoemApplication.bgmPlayer.isPlaying())
                PoemApplication.bgmPlayer.start();
            app.isMpRun = true;
            isPause = false;
        }
        showPlayState(!isPause);
        // PoemService's receiver follows with the notification's icon and position.
        Intent intent = new Intent("com.alpha.MUSICPLAY_BROADCAST");
        intent.putExtra("AudioControl", "AudioControl");
        intent.putExtra("currentTime", mPlayer.getCurrentPosition());
        getContext().sendBroadcast(intent);
    }

    private void showPlayState(boolean playing) {
        mPlayBtn.setText(playing ? "暂停" : "播放");
    }

    /**
     * Truncates to whole seconds and formats as mm:ss. For example, 125999 ms → 125 s → "02:05".
     * Minutes are not capped, so 3600000 ms gives "60:00". Locale.US keeps ASCII digits.
     */
    private static String timeStr(int ms) {
        int s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
