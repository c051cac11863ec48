/*
 * A clickable text span that opens WenkuActivity with an Intent built when the span is created, so
 * every setter must run before the first tap. setData and addFragInd add extras to that Intent.
 * setClockFlag makes a tap start the activity for a result with an extra "isNav" flag.
 * showLinkColor turns on the default link colouring, while underlining always follows the
 * constructor argument.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class WenkuClkSpan extends ClickableSpan {
    private Intent mIntent;
    private Activity mActivity;
    private boolean isUnderLine;

    private int requestCode;

    private boolean showColor = false;
    private boolean isClock = false;

    WenkuClkSpan(Activity activity, boolean isUnder) {
        mIntent = new Intent(activity.getApplicationContext(), WenkuActivity.class);
        mActivity = activity;
        isUnderLine = isUnder;
    }

    public void setData(int cate, int type, String query) {
        Bundle data = new Bundle();
        data.putInt("cate", cate);
        data.putInt("type", type);
        data.putString("query", query);
        mIntent.putExtras(data);
    }

    public void addFragInd(int frag) {
        mIntent.putExtra("frag", frag);
    }

    /**
     * Once called, every later tap uses startActivityForResult with retCode, so the result goes
     * back to mActivity.
     */
    public void setClockFlag(int retCode) {
        isClock = true;
        requestCode = retCode;
    }

    public void showLinkColor() {
        showColor = true;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (showColor) {
            super.updateDrawState(ds);
        }
        // This runs after super so that the constructor flag overrides the underline the default
        // link style turns on.
        ds.setUnderlineText(isUnderLine);
    }

    @Override
    public void onClick(View widget) {
        if (isClock) {
            mIntent.putExtra("isNav", "");
            mActivity.startActivityForResult(mIntent, requestCode);
        }
        else {
            mActivity.startActivity(mIntent);
        }
    }

}
