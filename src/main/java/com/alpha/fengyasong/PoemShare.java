/*
 * Shows a share screen for a single poem. onCreate reads the category, title and author from the
 * launching intent's extras and sets the toolbar title from the category. It then calls init,
 * which fills the background image and the title and author text views. The toolbar's up arrow
 * only finishes the activity. For any category other than shijing, sanbai and tsci, the title
 * comes from the GuwenCate found in PoemConst.guwenCateInfo.
 */
package com.alpha.fengyasong;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class PoemShare extends AppCompatActivity {
    public String poemAuthor;
    public String poemTitle;
    private String poemCate;
    private Bundle bundle;
    private GuwenCate guwenCate;
    private ImageView ShareImage;
    private TextView MusicArtist;
    private TextView MusicName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = this.getIntent().getExtras();
        setContentView(R.layout.poem_share_layout);

        final Toolbar toolbar = findViewById(R.id.share_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoemShare.this.finish();
            }
        });

        // If the extras cannot be read, the exception is only logged, and any field not yet
        // assigned stays null.
        try {
            poemCate = bundle.getString("cate");
            poemTitle = bundle.getString("title");
            poemAuthor = bundle.getString("author");
        } catch (Exception e) {
            Log.e("PoemShare", "获取bundle数据失败");
            e.printStackTrace();
        }

        guwenCate = null;
        if (PoemConst.guwenCateInfo.containsKey(poemCate))
            guwenCate = PoemConst.guwenCateInfo.get(poemCate);

        // The three fixed category keys are checked first. Only other keys fall back to the
        // looked-up GuwenCate title, and a key found nowhere leaves the title unchanged.
        if (poemCate.equals("shijing"))
            actionBar.setTitle("诗经");
        else if (poemCate.equals("sanbai"))
            actionBar.setTitle("唐诗三百首");
        else if (poemCate.equals("tsci"))
            actionBar.setTitle("唐宋名家词选");
        else if (guwenCate != null)
            actionBar.setTitle(guwenCate.title);

        ShareImage = findViewById(R.id.ShareImagee);

        init(0);
    }

    private void init(int actType) {
        // The current time in milliseconds is passed as seq to CommUtils.setBackPic, so each call
        // supplies a different value.
        long seq = System.currentTimeMillis();
        CommUtils.setBackPic(ShareImage, seq);

        MusicArtist = findViewById(R.id.ShareArtist);
        MusicName = findViewById(R.id.ShareName);
        MusicName.setText(poemTitle);
        MusicArtist.setText(poemAuthor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
