package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Opens a middle-level list from a text span: a 韵文 work's chapters (GuwenListActivity, by tag)
 * or a 诗经 part's sections (AuthorsActivity, cate 1 国风, 2 小雅, 3 大雅, 4 周颂).
 */
class MidListClkSpan extends ClickableSpan {
    private Intent mIntent;
    private Activity mActivity;
    private boolean isUnderLine;

    MidListClkSpan(Activity activity, String tag, boolean isUnder) {
        mIntent = new Intent(activity.getApplicationContext(), GuwenListActivity.class);
        mIntent.putExtra("cate", tag);
        mActivity = activity;
        isUnderLine = isUnder;
    }

    MidListClkSpan(Activity activity, int cate, boolean isUnder) {
        mIntent = new Intent(activity.getApplicationContext(), AuthorsActivity.class);
        mIntent.putExtra("cate", cate);
        mActivity = activity;
        isUnderLine = isUnder;
    }

    public void setFragInd(int frag) {
        mIntent.putExtra("frag", frag);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(isUnderLine);
    }

    @Override
    public void onClick(View widget) {
        mActivity.startActivity(mIntent);
    }
}
