package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class ZhubenChapter extends AppCompatActivity {

    private TextView chapter_desc;
    private int oldFont = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zhuben_chapter_layout);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        String cate = data.getString("cate");
        int index = data.getInt("index");

        Toolbar toolbar = findViewById(R.id.zhuben_chapter_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if ("mszs".equals(cate))
                actionBar.setTitle("毛诗传笺");
            else
                actionBar.setTitle("古典注本");
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        chapter_desc = findViewById(R.id.zhuben_chapter_desc);

        if (cate == null) {
            ToastUtil.showShortToastCenter(getApplicationContext(), "没有对应的古典注本");
            finish();
            return;
        }

        if (cate.equals("mszs")) {
            setMszs(index);
        } else {
            ToastUtil.showShortToastCenter(getApplicationContext(), "没有对应的古典注本");
            finish();
        }
    }

    private void setMszs(int idx) {
        if (idx < 0 || idx >= ShijingZhuan.gudianzhu.length ) {
            ToastUtil.showShortToastCenter(getApplicationContext(), "没有对应古典注本的章节");
            return;
        }

        String str = ShijingZhuan.gudianzhu[idx];
        str = str.replace("<font>", "<font  color=\"#6C3600\">");
        str = str.replace("\u0002", "<br><br>");
        chapter_desc.setText(Html.fromHtml(str + "<br>", Html.FROM_HTML_MODE_LEGACY));

        if (idx > 0) {
            WenkuClkSpan wk1;
            MidListClkSpan mid1, mid2;
            SpannableString spanNav = null;
            TextView txtPoem = findViewById(R.id.zhuben_poem_view);
            txtPoem.setVisibility(View.VISIBLE);

            switch (idx) {
                case 1:
                    mid1 = new MidListClkSpan(this, 2, true);
                    mid2 = new MidListClkSpan(this, 3, true);
                    mid1.setFragInd(1);
                    mid2.setFragInd(1);
                    spanNav = new SpannableString("《小雅》诗篇    《大雅》诗篇");
                    spanNav.setSpan(mid1, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spanNav.setSpan(mid2, 10,16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                case 2:
                    mid1 = new MidListClkSpan(this, 4, true);
                    mid1.setFragInd(1);
                    spanNav = new SpannableString("《周颂》诗篇");
                    spanNav.setSpan(mid1, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                case 3:
                    wk1 = new WenkuClkSpan(this, true);
                    wk1.setData(1, 0, "鲁颂");
                    wk1.addFragInd(1);
                    spanNav = new SpannableString("《鲁颂》诗篇");
                    spanNav.setSpan(wk1, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                case 4:
                    wk1 = new WenkuClkSpan(this, true);
                    wk1.setData(1, 0, "商颂");
                    wk1.addFragInd(1);
                    spanNav = new SpannableString("《商颂》诗篇");
                    spanNav.setSpan(wk1, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                default:
                    break;
            }

            if (spanNav != null)
                txtPoem.setText(spanNav);

            txtPoem.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PoemApplication app = (PoemApplication) getApplication();
        if (app.pageFont != oldFont) {
            Typeface font = CommUtils.getPageFont(app);
            CommUtils.replaceFont(getWindow().getDecorView(), font);
            oldFont = app.pageFont;
        }
    }
}
