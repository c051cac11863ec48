/*
 * Shows the chapter list of one collection, chosen by the "cate" string in the starting intent and
 * looked up in PoemConst.guwenCateInfo. Each chapter becomes a PoemRecord that GuwenListAdapter
 * renders. The adapter reads this activity's public isClock flag to choose between opening a
 * chapter and returning it as a pick result. The page font is reapplied on resume when the
 * application setting has changed.
 */
package com.alpha.fengyasong;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GuwenListActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ImageView GuwenBackImage;
    private RecyclerView mGuwenListView;
    private GuwenListAdapter mGuwenListAdapter;

    private List<PoemRecord> mGuwenList = new ArrayList<>();
    /**
     * Set when the extras hold any non-null "isClock" string; only its presence counts, not its
     * value.
     */
    public boolean isClock = false;
    private int oldFont = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guwen_list);

        String cateName;
        GuwenCate guwenCate = null;

        Bundle bundle = getIntent().getExtras();
        // A missing bundle lands in the catch and leaves guwenCate null and isClock false, so the
        // screen shows the default title and an empty list.
        try {
            cateName = bundle.getString("cate");
            if ( PoemConst.guwenCateInfo.containsKey(cateName))
                guwenCate = PoemConst.guwenCateInfo.get(cateName);
            String isClock0 = bundle.getString("isClock");
            if (isClock0 != null)
                isClock = true;
        }
        catch (Exception e){
            Log.d("GuwenList","获取bundle数据失败");
            e.printStackTrace();
        }


        mToolbar = findViewById(R.id.guwen_list_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The bar title is the collection title followed by its author in 【】 brackets.
            if (guwenCate !=null ){
                String title = guwenCate.title + "【" + guwenCate.author + "】";
                actionBar.setTitle(title);
            } else
                actionBar.setTitle("古诗词");
        }

        // 为返回键设定onClick事件
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The list is filled before the adapter is built, so no change notification is needed.
        if (guwenCate != null)
            setList(guwenCate);

        mGuwenListView = findViewById(R.id.guwen_list_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mGuwenListView.setLayoutManager(mLayoutManager);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mGuwenListAdapter = new GuwenListAdapter(this,mGuwenList);
        mGuwenListView.setAdapter(mGuwenListAdapter);

        GuwenBackImage = findViewById(R.id.GuwenListBackImage);
        long timStamp = System.currentTimeMillis();
        CommUtils.setBackPic(GuwenBackImage, timStamp);

    }

    private void setList(GuwenCate guwenCate) {

        // chapters and chaptAuthors must hold at least chaptNum entries. The collection tag is
        // stored in org, which the adapter later passes on as the category.
        for (int i = 0 ; i < guwenCate.chaptNum; i++){
            PoemRecord poem = new PoemRecord();
            poem.title = guwenCate.chapters[i];
            poem.org = guwenCate.tag;
            poem.author = guwenCate.chaptAuthors[i];
            mGuwenList.add(poem);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        PoemApplication application = (PoemApplication)getApplication();
        // oldFont starts at 0, so a non-zero setting is applied on the first resume; after that,
        // only a change triggers a font pass over the whole window.
        if (application.pageFont != oldFont) {
            Typeface mTf = CommUtils.getPageFont(application);
            CommUtils.replaceFont(getWindow().getDecorView(),mTf);
            oldFont = application.pageFont;
        }
    }

}
