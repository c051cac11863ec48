/*
 * Shows the annotation text for the poem that the hosting PoemRead activity currently has
 * selected, plus a gray, underlined label that opens PoemRefs for the activity's category.
 * onCreateView builds the view and calls setFragCont, which reads poemCate and uid from the
 * activity and turns a stored annotation string into HTML for the text view. onResume re-applies
 * fonts only when the application's page font differs from the one last applied. onResume and
 * onPause bracket the page in analytics tracking.
 */
package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class PoemZhujieFragment extends Fragment {
    private String poemCate="";
    private int uid=0;
    private TextView mPoemZhujieView;
    private PoemRead curAct;
    /**
     * Becomes true once onCreateView has filled the text view; nothing here sets it back to false.
     */
    public boolean isCreated=false;
    /**
     * Application page-font value last applied by onResume, kept so fonts are replaced only when
     * the setting differs.
     */
    private int oldFont=0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poem_zhujie, container, false);
        oldFont = 0;        // a new view has the default font
        // The host must be a PoemRead or this cast throws ClassCastException; both setFragCont and
        // the reference link read its fields.
        curAct = (PoemRead)getActivity();
        mPoemZhujieView= view.findViewById(R.id.poem_zhujie_view);
        
        TextView reference_text=view.findViewById(R.id.poem_refs);
        SpannableString text_view_str = new SpannableString("参考书目");
        
        ClickableSpan clkspan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
               if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(getResources().getColor(
                            android.R.color.transparent)); // prevent TextView change background
                     // when highlight
                } 
               Intent intent=new Intent(curAct,PoemRefs.class);
               Bundle bundle=new Bundle();
               // The category is read at click time, so the reference list follows the activity's
               // current category rather than the one it had when the view was built.
               String cate=curAct.poemCate;
               bundle.putString("cate",cate);
               intent.putExtras(bundle);
               PoemZhujieFragment.this.startActivity(intent);

                
            }
            @Override
            public void updateDrawState(TextPaint ds) {  // override updateDrawState
                super.updateDrawState(ds);
                ds.setColor(Color.GRAY);
                ds.setUnderlineText(true);    // set to false to remove underline
            }
        };
        
        // The span covers the whole label, so a tap anywhere on the text opens the references.
        text_view_str.setSpan(clkspan, 0, text_view_str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        reference_text.setText(text_view_str);
        reference_text.setMovementMethod(LinkMovementMethod.getInstance()); // must be added in order for clickspan to work 
        
        
        setFragCont();
        isCreated=true;
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    
    /**
     * Needs curAct and mPoemZhujieView, so it works only after onCreateView. uid is 1-based and
     * indexes the annotation arrays at uid-1, so uid 0 throws. Categories other than shijing and
     * sanbai leave the text as it was.
     */
    public void setFragCont() {
        poemCate=curAct.poemCate;
        uid=curAct.uid;
        
        if (poemCate.equals("shijing")) {
            String zhujieStr=ShijingZhuan.mszs[uid-1];
            // Bare font tags get a brown color, and each \002 separator becomes a paragraph break.
            String htmlZhujieStr=zhujieStr.replace("<font>","<font  color=\"#6C3600\">");
            htmlZhujieStr=htmlZhujieStr.replaceAll("\002","<br><br>");
            mPoemZhujieView.setText(Html.fromHtml(htmlZhujieStr, Html.FROM_HTML_MODE_LEGACY));
        }
        else if (poemCate.equals("sanbai")) {
            String zhujieStr=SanbaiBuzhu.buzhu[uid-1];
            // The limit of -1 keeps trailing empty strings, so a text ending in \002 still yields
            // an empty second part, which triggers the placeholder below.
            String[] zhujieConts=zhujieStr.split("\002",-1);
            // The first \003 closes the bold heading opened two lines down, and later \003 marks
            // become single line breaks. Example: "T\003a\003b\002" gives
            // "<b>T</b><br><br>a<br>b<br><br>", followed by the no-supplement notice.
            String htmlZhujieStr=zhujieConts[0].replaceFirst("\003", "</b><br><br>");
            htmlZhujieStr=htmlZhujieStr.replaceAll("\003", "<br>");
            htmlZhujieStr="<b>"+htmlZhujieStr+"<br><br>";
            if (zhujieConts.length>=2) {
                if (zhujieConts[1].isEmpty())
                    htmlZhujieStr+="本首诗没有补注的文本";
                else {
                    String htmlFooter1=zhujieConts[1].replaceAll("\003","<br><br>");
                    htmlZhujieStr+=htmlFooter1;
                }
            }
            mPoemZhujieView.setText(Html.fromHtml(htmlZhujieStr, Html.FROM_HTML_MODE_LEGACY));
        }



    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ZhujieFrag");
        PoemApplication mApp = (PoemApplication) curAct.getApplication();
        // Example: the page font changes from 0 to 2, so fonts are replaced and oldFont becomes 2;
        // on the next resume with 2 still set, nothing is redone.
        if (mApp.pageFont!=oldFont) {
            Typeface pageFont = CommUtils.getPageFont(mApp);
            CommUtils.replaceFont(getView(), pageFont);
            oldFont = mApp.pageFont;
        }
    }
    

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ZhujieFrag");
    }

}
