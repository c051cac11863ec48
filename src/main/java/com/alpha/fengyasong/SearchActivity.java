/*
 * Runs a paged poem search against a remote service and lists the results in a pull-to-load-more
 * list, with a search box in the toolbar. The first query comes from the "query" intent extra.
 * lazyLoad fetches page 1, loadMore fetches the next page, and a newly submitted query resets the
 * page, the list and the has-more flag before fetching again. Each fetch runs handle_fys_request
 * on a new thread, which posts a form and parses the JSON into a temporary list. That list is
 * appended to mPoemList, which the adapter shares, only through the handler on the main thread.
 */
package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * Shared with mSeAdapter by reference, so the adapter sees additions once notifyDataSetChanged
     * is called.
     */
    private List<PoemRecord> mPoemList = new ArrayList<>();
    private SearchAdapter mSeAdapter;
    private PullLoadMoreRecyclerView mSearchView;

    private String posId;
    private ViewGroup bannerContainer;

    private int oldListLen;

    private String mQuery;
    /**
     * 1-based page number sent with each request; it is incremented before a load-more request and
     * reset to 1 on a new query.
     */
    private int se_page;
    private Toolbar mToolbar;

    private OkHttpClient client;
    /**
     * A page with fewer records than this marks the end of the results.
     */
    private int PAGE_SIZE = 10;
    private Handler handler;
    private Runnable runnable;
    private boolean isInit;
    /**
     * Set once the list view and its listener exist; lazyLoad does nothing before that.
     */
    private boolean isPrepared;

    private ImageView SeBackImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        se_page = 1;
        // These timeouts, in seconds, bound how long the worker thread can block inside execute.
        client = new OkHttpClient.Builder()
                .connectTimeout(AppSec.CONN_TIME, TimeUnit.SECONDS)
                .readTimeout(AppSec.READ_TIME, TimeUnit.SECONDS)
                .build();

        handler = new Handler();

        Intent intent = getIntent();
        mQuery = intent.getStringExtra("query");

        mToolbar = findViewById(R.id.se_toolbar);//绑定toobar
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//给左上角图标的左边加上一个返回的图标
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSearchView = findViewById(R.id.seach_res_view);
        mSearchView.setLinearLayout();
        
        mSearchView.setRefreshing(true);  // 设标志位为true、以允许下拉刷新、后续在要求不能下拉刷新时应置为false
        mSearchView.setHasMore(true);
        mSeAdapter = new SearchAdapter(this, mPoemList);
        mSearchView.setAdapter(mSeAdapter);
        mSearchView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        isPrepared = true;

        // Starts fetching page 1 for the intent query as soon as the list is ready.
        lazyLoad();
        mSearchView.setPullRefreshEnable(false);

        SeBackImage=findViewById(R.id.SeBackImage);
        long currentMillis = System.currentTimeMillis();  // 每次取系统提供的当前毫秒数以决定背景图片
        CommUtils.setBackPic(SeBackImage, currentMillis);


        PoemApplication initapp = (PoemApplication)getApplication();
        if (initapp.showAd1 <1) {
        }
        
    }

    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The banner keeps a 6.4:1 ratio at full screen width; a width of 1080 px gives a height
        // of round(168.75) = 169 px.
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        // The search view lives in the toolbar menu, so it can be set up only after the menu is
        // inflated.
        initSearchView();
        return true;
    }

    protected void loadMore() {
        // The page is advanced before the request, and a failed request does not step it back, so
        // the next load-more asks for the page after it.
        se_page=se_page+1;
        oldListLen = mPoemList.size();
        setList();
    }

    protected void lazyLoad() {
        if (!isPrepared) {
            return;
        }
        oldListLen = 0;
        isInit = true;
        setList();
    }

    /**
     * Runs on the worker thread and blocks on the network call. It returns true only on an HTTP
     * success whose JSON code is 200. Every other outcome shows a toast and returns false, and
     * setList then discards whatever was added to page.
     */
    private boolean handle_fys_request(Handler handler, List<PoemRecord> page) {
        String tk=AppSec.getToken();
        if (tk.isEmpty()) {
            ToastUtil.showShortToastCenter(getApplicationContext(), "系统调用出错，请稍后重试或升级版本");
            return false;
        }
        
        // The form carries the current query and page number, while the token and app version go
        // in headers.
        FormBody requestBody = new FormBody.Builder().add("query",mQuery).add("page", String.valueOf(se_page))
                .build();
        Request request = new Request.Builder()
                .url("http://search.example:5396/poemsearch/")
                .post(requestBody).addHeader("ver", AppSec.ver).addHeader("token", tk)
                .build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.newCall(request).execute()) {
           if (!response.isSuccessful()) {
               handler.post(new Runnable() {
                      @Override
                      public void run() {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "网络访问出错，请稍后重试");
                    }
                });

                return false;
            }
            String result = response.body().string();
            JSONObject jobj = new JSONObject(result);
            int code = jobj.getInt("code");
            final String errMsg = jobj.getString("message");
            // The service reports errors in its own code field even on HTTP success; an empty
            // message falls back to a generic text.
            if (200!=code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errMsg.equals(""))
                        ToastUtil.showShortToastCenter(getApplicationContext(), "网络访问出错或超时，请稍后重试");
                        else
                            ToastUtil.showShortToastCenter(getApplicationContext(), errMsg);
                    }
                });
                return false;
            }
            //得到data数组
            JSONArray dataArray = jobj.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject poemObj = dataArray.getJSONObject(i);
                PoemRecord record=new PoemRecord();
                record.title=poemObj.getString("title");
                record.contAbs=poemObj.getString("abs");
                record.org=poemObj.getString("org");
                record.uid=poemObj.getInt("uid");
                page.add(record);
            }
            // Example: with PAGE_SIZE 10, a page of 7 records turns load-more off, while a full
            // page of 10 leaves it on. A result count that divides evenly therefore ends with one
            // empty request.
            if (dataArray.length()<PAGE_SIZE)
                mSearchView.setHasMore(false);
            return true;
            
          } 
            catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showShortToastCenter(getApplicationContext(), "网络访问出错，请检查网络连接或稍后重试");
                    }
                });
            }
        
        return false;
    }

    
    /**
     * Every outcome ends with setPullLoadMoreCompleted on the main thread, so the loading
     * indicator stops whether or not data arrived.
     */
    private void setList() {
        final Handler handler = this.handler;   // onDestroy clears the field while a request may still run
        runnable = new Runnable() {
            @Override
            public void run() {
                final List<PoemRecord> page = new ArrayList<>();
                if (!handle_fys_request(handler, page)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSearchView.setPullLoadMoreCompleted();
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPoemList.addAll(page);     // the list the view reads changes on the main thread only
                        mSeAdapter.notifyDataSetChanged();
                        mSearchView.setPullLoadMoreCompleted();
                        // The empty-result notice appears only when the whole list is empty, not
                        // merely this page.
                        if (mPoemList.size()==0)
                             ToastUtil.showShortToastCenter(getApplicationContext(), "搜索古诗词结果为空");
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void initSearchView() {
        final SearchView searchView = (SearchView) mToolbar.getMenu().findItem(R.id.menu_search_se).getActionView();
        //setIconifiedByDefault(false) 方法表示SearchView使用默认的展开搜索框的样式
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(mQuery);//设置提示信息
        searchView.setSubmitButtonEnabled(true);
    
        final TextView badge = searchView.findViewById(R.id.search_badge);
        if (null != badge) {
            badge.setVisibility(View.VISIBLE);
            badge.setText("搜索古诗词");
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            //提交按钮的监听
            @Override
            public boolean onQueryTextSubmit(String str_query) {
                if (""==str_query)
                    return false;
                
                // A new query restarts at page 1 with load-more re-enabled, and the old results
                // are dropped before the fetch.
                se_page=1;
                mSearchView.setHasMore(true);
                mPoemList.clear();  // 将以前视图都清除
                oldListLen = 0;
                
                mQuery=str_query;
                searchView.setQueryHint(mQuery);//设置提示信息
                searchView.setIconified(true);
                searchView.clearFocus();

                setList();
                return true;//这里返回true否则搜索框，会一直占用焦点
            }
            //当搜索内容改变时触发该方法

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the default handling; searches run only
                // on submit.
                return false;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler!=null) {
            // Drops pending main-thread posts so no queued UI update runs after destruction; the
            // worker uses the copy of the handler captured in setList.
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }
    }
}
