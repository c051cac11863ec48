/*
 * Builds the library page. Two rows of clickable spans open poem lists, and three
 * label-and-spinner pairs start WenkuActivity or AuthorsActivity with "cate", "type" and "query"
 * extras. The floating button opens the host MainActivity's drawer. A popup of commentary chapters
 * opens ZhubenChapter through gotoZhuben. onResume compares the application's pageFont with
 * oldFont and re-applies the typeface to both the page and the popup only when it changed.
 * onResume and onPause pair analytics page start and end calls.
 */
package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class WenkuFragment extends Fragment {
    private FloatingActionButton fab;
    private Spinner sanbaiSpinner;
    private Spinner tsciSpinner;
    private Spinner qjsSpinner;

    private TextView popMszs;
    private View popView;

    /**
     * Font id last applied to this page's views; onResume compares it with the application's
     * current setting.
     */
    private int oldFont = 0;

    public WenkuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wenku, container, false);
        // Because of this reset, onResume re-applies a non-default font to freshly inflated views
        // even when the fragment instance itself is reused.
        oldFont = 0;        // a new view has the default font

        MidListClkSpan wk1SpSj = new MidListClkSpan(getActivity(), "szj", false);
        MidListClkSpan wk1SpQw = new MidListClkSpan(getActivity(), "qzw", false);
        MidListClkSpan wk1SpMsq = new MidListClkSpan(getActivity(), "slqms", false);
        MidListClkSpan wk1SpMsz = new MidListClkSpan(getActivity(), "slqmx", false);

        TextView wkTxt1 = view.findViewById(R.id.wenku_yunwen1);
        String sp1Str = "三字经　千字文　声律启蒙上卷　下卷";
        SpannableString sp1 = new SpannableString(sp1Str);
        // Offsets are character indices into sp1Str: 0..3 is 三字经, 4..7 is 千字文, 8..14 is 声律启蒙上卷,
        // and 14..17 is the full-width space plus 下卷.
        sp1.setSpan(wk1SpSj, 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp1.setSpan(wk1SpQw, 4,7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp1.setSpan(wk1SpMsq, 8, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp1.setSpan(wk1SpMsz, 14, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        wkTxt1.setText(sp1);
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpans.
        wkTxt1.setMovementMethod(LinkMovementMethod.getInstance());

        MidListClkSpan wk2SpGf = new MidListClkSpan(getActivity(), 1, false);
        MidListClkSpan wk2SpSr = new MidListClkSpan(getActivity(), 2, false);
        MidListClkSpan wk2SpDy = new MidListClkSpan(getActivity(), 3, false);
        // The 颂 entry goes through WenkuClkSpan rather than MidListClkSpan and sends cate 1, type
        // 0, query "颂".
        WenkuClkSpan wk2SpPs = new WenkuClkSpan(getActivity(), false);
        wk2SpPs.setData(1, 0, "颂");

        TextView wkTxt2 = view.findViewById(R.id.wenku_shijing1);
        SpannableString sp2 = new SpannableString("十五国风　小　雅　大　雅　诗·颂");
        // Indices into the 16-character text: 0..4 is 十五国风, 5..8 and 9..12 are the space-padded 小雅
        // and 大雅, and 12..16 covers the space before 诗·颂.
        sp2.setSpan(wk2SpGf, 0,4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp2.setSpan(wk2SpSr, 5,8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp2.setSpan(wk2SpDy, 9, 12, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp2.setSpan(wk2SpPs, 12, 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        wkTxt2.setText(sp2);
        wkTxt2.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txtSanbai = view.findViewById(R.id.sanbai_main);
        TextView txtZhuci = view.findViewById(R.id.tsci_main);
        TextView txtQjs = view.findViewById(R.id.qjs_main);
        sanbaiSpinner = view.findViewById(R.id.wenku_sanbai_entry);
        tsciSpinner = view.findViewById(R.id.wenku_tsci_entry);
        qjsSpinner = view.findViewById(R.id.wenku_qjs_entry);

        // 三百首导航点击事件
        txtSanbai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String st = sanbaiSpinner.getSelectedItem().toString();
                st = st.replaceAll("　", "");
                Intent intent = new Intent(getActivity(), WenkuActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("cate", 1);
                // This handler and the 千家诗 handler differ only in type, 1 here and 4 there, with
                // cate 1 in both.
                bundle.putInt("type", 1);
                bundle.putString("query", st);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        // 千家诗导航点击事件
        txtQjs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String st = qjsSpinner.getSelectedItem().toString();
                st = st.replaceAll("　", "");
                Intent intent = new Intent(getActivity(), WenkuActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("cate", 1);
                bundle.putInt("type", 4);
                bundle.putString("query", st);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        // 按所选排序方式打开作者列表
        txtZhuci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 6 is the fallback for any spinner text other than the two matched labels. 姓氏排序
                // gives 7 and 数目排序 gives 8, and the result is sent as "cate" to AuthorsActivity.
                int cateIdx = 6;
                switch (tsciSpinner.getSelectedItem().toString()) {
                    case "姓氏排序":
                        cateIdx = 7;
                        break;
                    case "数目排序":
                        cateIdx = 8;
                        break;
                    default:
                        break;
                }
                Intent intent = new Intent(getActivity(), AuthorsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("cate", cateIdx);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        // The Floating Action Button.
        fab = view.findViewById(R.id.wenkufab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a MainActivity, or this cast throws
                // ClassCastException; the code then opens that activity's drawer from the start
                // edge.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        popMszs = view.findViewById(R.id.pop_mszs);
        // Draws the popup trigger text underlined, so it reads as a link.
        popMszs.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Kept in a field because the popup content is outside the fragment's view tree, and
        // onResume must change its font separately. The parent is null because the PopupWindow
        // hosts it.
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_mszs, null, false);
        // The focusable argument, together with setOutsideTouchable, lets a tap outside the popup
        // dismiss it.
        final PopupWindow popWindow = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);

        TextView mszsMsx = popView.findViewById(R.id.pop_msx);
        TextView mszsGfu = popView.findViewById(R.id.pop_guofeng);
        TextView mszsXdy = popView.findViewById(R.id.pop_xdya);
        TextView mszsZsz = popView.findViewById(R.id.pop_zhousong);
        TextView mszsLsz = popView.findViewById(R.id.pop_lusong);
        TextView mszsSsz = popView.findViewById(R.id.pop_shangsong);

        // Chapter indices go 毛诗序 0, 小大雅 1, 周颂 2, 鲁颂 3, 商颂 4. ZhubenChapter uses the index to pick
        // an entry of ShijingZhuan.gudianzhu. Each handler closes the popup after starting the
        // activity.
        mszsMsx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoZhuben("mszs", 0);
                popWindow.dismiss();
            }
        });

        mszsXdy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoZhuben("mszs", 1);
                popWindow.dismiss();
            }
        });

        mszsZsz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoZhuben("mszs", 2);
                popWindow.dismiss();
            }
        });

        mszsLsz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoZhuben("mszs", 3);
                popWindow.dismiss();
            }
        });

        mszsSsz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoZhuben("mszs", 4);
                popWindow.dismiss();
            }
        });

        // The 国风 entry opens AuthorsActivity with cate 1 and frag 1 instead of a commentary
        // chapter.
        mszsGfu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("cate", 1);
                bundle.putInt("frag", 1);
                Intent intent = new Intent(getActivity(), AuthorsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                popWindow.dismiss();
            }
        });

        popMszs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anchors the popup just below the tapped trigger text.
                popWindow.showAsDropDown(view);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WenkuFrag"); //统计页面
        PoemApplication app = (PoemApplication) getActivity().getApplication();
        // The view trees are walked only when the font setting changed since it was last applied
        // here.
        if (app.pageFont != oldFont) {
            Typeface font = CommUtils.getPageFont(app);
            CommUtils.replaceFont(getView(), font);
            CommUtils.replaceFont(this.popView, font);
            oldFont = app.pageFont;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WenkuFrag");
    }

    /**
     * Packs "cate" and "index" for ZhubenChapter, which handles only "mszs" and closes with a
     * toast for any other cate.
     */
    private void gotoZhuben(String cate, int idx) {
        Intent intent = new Intent(getActivity(), ZhubenChapter.class);
        Bundle bundle = new Bundle();
        bundle.putString("cate", cate);
        bundle.putInt("index", idx);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
