/*
 * Builds a screen of clickable links: two rows of author names, a row of cipai names and three
 * "more" links, each a span over a fixed range of a literal string. Name links are WenkuClkSpan
 * objects whose click handling lives in that class. The "more" links start AuthorsActivity with an
 * int "cate" in the extras. The floating button opens the host's side drawer. oldFont records
 * which page font the views carry, and onResume swaps in the application's font whenever the
 * setting has changed since the view was built.
 */
package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GuoxueFragment extends Fragment {

    private FloatingActionButton fab;
    /**
     * Font id last applied to this fragment's views; onResume compares it with the application's
     * pageFont to decide whether the views need a new Typeface.
     */
    private int oldFont = 0;

    public GuoxueFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout and wires every link before returning the view; only fab is kept in a
     * field, so each new view rebuilds all spans from scratch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_guoxue, container, false);
        // Resetting here makes onResume apply any non-zero pageFont again to the freshly inflated
        // views.
        oldFont = 0;        // a new view has the default font

        // 作品定义5
        TextView wenkuAu1 = view.findViewById(R.id.wenku_author_tang);
        TextView wenkuAu2 = view.findViewById(R.id.wenku_author_song);
        TextView wenkuMore1 = view.findViewById(R.id.wenku_tang_more);
        TextView wenkuMore2 = view.findViewById(R.id.wenku_song_more);

        // Each link gets its own WenkuClkSpan and its own setData call. The int pair is 0,1 for
        // this row, 0,2 for the next row and 1,2 for the cipai row. The string given to the span
        // need not match the text shown: the first link reads 李太白 but carries 李白.
        WenkuClkSpan cSpan1 = new WenkuClkSpan(getActivity(), false);
        cSpan1.setData(0,1,"李白");

        WenkuClkSpan cSpan2 = new WenkuClkSpan(getActivity(), false);
        cSpan2.setData(0,1,"杜甫");

        WenkuClkSpan cSpan3 = new WenkuClkSpan(getActivity(), false);
        cSpan3.setData(0,1,"王维");

        WenkuClkSpan cSpan4 = new WenkuClkSpan(getActivity(), false);
        cSpan4.setData(0,1,"白居易");

        WenkuClkSpan cSpan5 = new WenkuClkSpan(getActivity(), false);
        cSpan5.setData(0,1,"李商隐");

        WenkuClkSpan cSpan6 = new WenkuClkSpan(getActivity(), false);
        cSpan6.setData(0,2,"苏轼");

        WenkuClkSpan cSpan7 = new WenkuClkSpan(getActivity(), false);
        cSpan7.setData(0,2,"柳永");

        WenkuClkSpan cSpan8 = new WenkuClkSpan(getActivity(), false);
        cSpan8.setData(0,2,"陆游");

        WenkuClkSpan cSpan9 = new WenkuClkSpan(getActivity(), false);
        cSpan9.setData(0,2,"辛弃疾");

        WenkuClkSpan cSpan10 = new WenkuClkSpan(getActivity(), false);
        cSpan10.setData(0,2,"李清照");

        // Each name is three characters with two spaces between them, so the spans below cover
        // 0..3, 5..8, 10..13, 15..18 and 20..23; changing this string means recomputing every
        // offset.
        String ws1 = "李太白  杜子美  王摩诘  白居易  李商隐";
        SpannableString spSt1 = new SpannableString(ws1);

        spSt1.setSpan(cSpan1,0,3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt1.setSpan(cSpan2,5,8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt1.setSpan(cSpan3,10,13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt1.setSpan(cSpan4,15,18, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt1.setSpan(cSpan5,20,23, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符

        wenkuAu1.setText(spSt1);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the text would still
        // show but taps would do nothing.
        wenkuAu1.setMovementMethod(LinkMovementMethod.getInstance());

        // Same three-plus-two layout as the first row; the trailing space lies outside every span.
        String ws2 = "苏东坡  陆务观  柳耆卿  辛弃疾  李清照 ";
        SpannableString spSt2 = new SpannableString(ws2);

        spSt2.setSpan(cSpan6,0,3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        // Spans are attached in display order, not creation order: cSpan8 covers the second name
        // and cSpan7 the third.
        spSt2.setSpan(cSpan8,5,8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt2.setSpan(cSpan7,10,13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt2.setSpan(cSpan9,15,18, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt2.setSpan(cSpan10,20,23, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符


        wenkuAu2.setText(spSt2);
        wenkuAu2.setMovementMethod(LinkMovementMethod.getInstance());

        // Six characters, one space and six dots give length 13, so the span at 0..13 covers the
        // whole string.
        String more = "更多唐代作者 ......";
        SpannableString spMore = new SpannableString(more);
        ClickableSpan moreSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AuthorsActivity.class);
                Bundle bundle = new Bundle();
                // The only extra AuthorsActivity gets is the int "cate": 9 here, 10 for the Song
                // link and 5 for the cipai link.
                bundle.putInt("cate",9);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 取消超链接下划线
            }
        };
        spMore.setSpan(moreSpan,0,13,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        wenkuMore1.setText(spMore);
        wenkuMore1.setMovementMethod(LinkMovementMethod.getInstance());

        String more2 = "更多宋代作者 ......";
        SpannableString spMore2 = new SpannableString(more2);
        ClickableSpan moreSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AuthorsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("cate",10);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 取消超链接下划线
            }
        };
        spMore2.setSpan(moreSpan2,0,13,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        wenkuMore2.setText(spMore2);
        wenkuMore2.setMovementMethod(LinkMovementMethod.getInstance());

        // 作品定义5（词牌）
        TextView wenkuCipai = view.findViewById(R.id.wenku_cipai);

        WenkuClkSpan cSpan11 = new WenkuClkSpan(getActivity(), false);
        cSpan11.setData(1,2,"浣溪沙");

        WenkuClkSpan cSpan12 = new WenkuClkSpan(getActivity(), false);
        cSpan12.setData(1,2,"菩萨蛮");

        WenkuClkSpan cSpan13 = new WenkuClkSpan(getActivity(), false);
        cSpan13.setData(1,2,"鹧鸪天");

        WenkuClkSpan cSpan14 = new WenkuClkSpan(getActivity(), false);
        cSpan14.setData(1,2,"清平乐");

        WenkuClkSpan cSpan15 = new WenkuClkSpan(getActivity(), false);
        cSpan15.setData(1,2,"临江仙");

        // Same layout as the author rows, so the offsets are the same.
        String ws3 = "浣溪沙  菩萨蛮  鹧鸪天  清平乐  临江仙 ";
        SpannableString spSt3 = new SpannableString(ws3);

        spSt3.setSpan(cSpan11,0,3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt3.setSpan(cSpan12,5,8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt3.setSpan(cSpan13,10,13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt3.setSpan(cSpan14,15,18, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符
        spSt3.setSpan(cSpan15,20,23, Spanned.SPAN_INCLUSIVE_INCLUSIVE);//span 指定范围的第一个字符到span起始范围的最后一个字符


        wenkuCipai.setText(spSt3);
        wenkuCipai.setMovementMethod(LinkMovementMethod.getInstance());

        TextView cipaiMore = view.findViewById(R.id.cipai_more);
        // Four characters, one space and six dots give length 11, so the span at 0..11 covers the
        // whole string.
        String more3 = "全部词牌 ......";
        SpannableString spMore3 = new SpannableString(more3);
        ClickableSpan moreSpan3 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),AuthorsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("cate",5);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 取消超链接下划线
            }
        };
        spMore3.setSpan(moreSpan3,0,11,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        cipaiMore.setText(spMore3);
        cipaiMore.setMovementMethod(LinkMovementMethod.getInstance());

        fab = view.findViewById(R.id.guoxuefab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be MainActivity; any other host throws
                // ClassCastException on tap.
                MainActivity activity = (MainActivity)getActivity();
                activity.mDrawerLayout.openDrawer(GravityCompat.START); // 点击按钮后打开侧滑菜单
            }
        });

        return view;
    }

    /**
     * Link span that starts ZhubenChapter with the string "cate" set to zhuben and the int "index"
     * set to chapterIndex. Unlike the other spans in this fragment, it keeps an underline.
     */
    private class ChapterClkSpan extends ClickableSpan {
        private String zhuben;
        private int chapterIndex;

        ChapterClkSpan(String zhuben, int chapter_index){
            this.zhuben = zhuben;
            this.chapterIndex = chapter_index;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), ZhubenChapter.class);
            Bundle bundle = new Bundle();
            bundle.putString("cate",zhuben);
            bundle.putInt("index",chapterIndex);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);//是否带下划线
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs on every return to the fragment, but fonts are rebuilt only when the application's
     * pageFont differs from what these views last received.
     */
    @Override
    public void onResume() {
        super.onResume();
        PoemApplication application = (PoemApplication)getActivity().getApplication();
        if (application.pageFont != oldFont) {
            Typeface mTf = CommUtils.getPageFont(application);
            CommUtils.replaceFont(getView(),mTf);
            // Recording the new value stops the same font from being applied again on the next
            // resume.
            oldFont = application.pageFont;
        }
    }
}
