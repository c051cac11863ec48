/*
 * Clickable text span that opens PoemRead through an intent built ahead of time. The constructor
 * creates the intent, and setData, addFragInd and addRef add extras to it, so they must be called
 * before the span is tapped. onClick starts the intent from the stored activity, and
 * updateDrawState decides only whether the span is underlined.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

class PoemClkSpan extends ClickableSpan {
    private Intent mIntent;
    private Activity mActivity;
    private boolean isUnderLine;
    PoemClkSpan(Activity act, boolean isUlined){
        mIntent=new Intent(act.getApplicationContext(), PoemRead.class);
        mActivity=act;
        isUnderLine = isUlined;
    }
    /**
     * putExtras merges this bundle into the intent, so calling setData again overwrites the same
     * four keys.
     */
    public void setData(String cate, String title, String author, int uid){
        Bundle bundle=new  Bundle();
        bundle.putString("cate",cate);
        bundle.putString("title",title);
        bundle.putString("author",author);
        bundle.putInt("uid",uid);
        mIntent.putExtras(bundle);
    }
    public void addFragInd(int frag){
        mIntent.putExtra("frag",frag);
    }
    public void addRef(String ref){
        mIntent.putExtra("ref",ref);
    }
    public void onClick(View v){
        // Setting the highlight color to transparent stops the tapped span from showing a
        // selection background.
        if(v instanceof TextView){
            ((TextView)v).setHighlightColor(v.getResources().getColor(android.R.color.transparent));
        }
        mActivity.startActivity(mIntent);
    }
    public void updateDrawState(TextPaint ds){
        // super.updateDrawState is not called, so the paint keeps the text's own color instead of
        // the link color, and only the underline is set here.
        ds.setUnderlineText(isUnderLine);
    }
}
