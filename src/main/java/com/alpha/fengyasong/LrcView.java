/*
 * Draws timed lyric lines centred horizontally, stacked two text heights apart, with the line at
 * mIndex at the vertical centre, larger and in the accent colour. Callers on any thread hand over
 * the lines and the current index, and each call only schedules a redraw. A fling adds a clamped
 * vertical offset, which the next change of index drops.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The lyric lines of the playing poem, the current one highlighted and kept in the middle.
 * errMsg is shown while there are no lines. A fling scrolls the lines.
 */
public class LrcView extends View {
    public String errMsg = "";

    List<LrcContent> mLrcList = new ArrayList<>();
    int mIndex = -1;
    private float mScrollY = 0;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(18 * density);
        mPaint.setColor(Color.DKGRAY);
        mCurPaint.setTextAlign(Paint.Align.CENTER);
        mCurPaint.setTextSize(21 * density);
        mCurPaint.setColor(getResources().getColor(R.color.colorAccent));
    }

    /** Takes the lines; may be called from a worker thread. */
    public void setmLrcList(List<LrcContent> lrcList) {
        mLrcList = lrcList;
        postInvalidate();
    }

    /** Marks the current line (-1 before the first) and brings it back into view. */
    public void setIndex(int index) {
        // A manual scroll survives repeated calls with the same index and is dropped only when the
        // line changes.
        if (index != mIndex) mScrollY = 0;
        mIndex = index;
        postInvalidate();
    }

    public void updateFont(PoemApplication app) {
        mPaint.setTypeface(CommUtils.getPageFont(app));
        mCurPaint.setTypeface(CommUtils.getPageFont(app));
        invalidate();
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Adds a tenth of the fling velocity and clamps it to ± line height × line count. For
        // example, 36 px text and 20 lines give a limit of 72 × 20 = 1440 px.
        float lineHeight = mPaint.getTextSize() * 2;
        float limit = lineHeight * (mLrcList == null ? 0 : mLrcList.size());
        mScrollY = Math.max(-limit, Math.min(limit, mScrollY + velocityY / 10));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Read once into a local, so a concurrent setmLrcList cannot swap the list mid-draw.
        List<LrcContent> lines = mLrcList;
        if (lines == null || lines.isEmpty()) {
            if (errMsg != null) canvas.drawText(errMsg, centerX, centerY, mPaint);
            return;
        }
        float lineHeight = mPaint.getTextSize() * 2;
        int cur = Math.max(mIndex, 0);
        for (int i = 0; i < lines.size(); i++) {
            float y = centerY + (i - cur) * lineHeight + mScrollY;
            // Skips lines more than one line height beyond the top or bottom edge.
            if (y < -lineHeight || y > getHeight() + lineHeight) continue;
            canvas.drawText(lines.get(i).getLrcStr(), centerX, y, i == mIndex ? mCurPaint : mPaint);
        }
    }
}
