package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class PoemMoreZhujie extends AppCompatActivity {

    private TextView zhujie_title;
    private TextView zhujie_desc;
    private int oldFont=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poem_more_zhujie_layout);

        final Toolbar toolbar = findViewById(R.id.poem_more_zhujie_bar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("详细注解");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        zhujie_title = findViewById(R.id.poem_more_zhujie_title);
        zhujie_desc = findViewById(R.id.poem_more_zhujie_desc);

        Intent intent = getIntent();
        Bundle params = intent.getExtras();
        String zhu_tag = params.getString("zjtag");

        if (zhu_tag == null) {
            ToastUtil.showShortToastCenter(getApplicationContext(), "没有对应的详细注解");
            finish();
            return;
        }
        boolean error_flag = true;
        PoemApplication application = (PoemApplication) getApplication();
        if (application.tsciZhujieDict.containsKey(zhu_tag)) {
            int ind = application.tsciZhujieDict.get(zhu_tag);
            if (ind >= 0 && ind < MingCiAuthorZhujie.tsci_zhujie_desc.length) {
                String ss = MingCiAuthorZhujie.tsci_zhujie_desc[ind];
                String[] ss_arr = ss.split("\u0001");
                if (ss_arr.length > 1) {
                    zhujie_title.setText(ss_arr[0]);
                    String zhujie = ss_arr[1];
                    zhujie = zhujie.replace("\u0003", "<br>");
                    zhujie_desc.setText(Html.fromHtml(zhujie, 0));
                    error_flag = false;
                }
            }
        }

        if (error_flag) {
            ToastUtil.showShortToastCenter(getApplicationContext(), "没有对应的详细注解");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PoemApplication application = (PoemApplication) getApplication();
        if(application.pageFont!=oldFont) {
            Typeface poemFont = CommUtils.getPageFont(application);
            CommUtils.replaceFont(getWindow().getDecorView(), poemFont);
            oldFont=application.pageFont;
        }
    }
}
