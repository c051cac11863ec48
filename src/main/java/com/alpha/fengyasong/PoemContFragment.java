package com.alpha.fengyasong;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PoemContFragment extends Fragment {
    private ViewGroup bannerContainer;

    private int oldListLen;

    private static Random ranGen = new Random(555L);

    private List<PoemRecord> mDataList = new ArrayList<>();
    private String mFragTitle;
    private int mFragId;
    private int shijing_ind;
    private String shijing_rd;
    private int guwen_ind;
    private String guwen_rd;
    private int tangshi_ind;
    private String tangshi_rd;
    private int tsci_ind;
    int shijing_size;
    int sanbai_size;
    int tsci_size;
    int PAGE_SIZE = 10;
    int TANG_SIZE = 4;
    int TSCI_SIZE = 4;
    int JING_SIZE = 2;
    private boolean isInit;
    private boolean isRefresh;
    private boolean isVisible; //fragment是否可见
    private boolean isPrepared; //标志位，View初始化完成

    private String posId;

    private FloatingActionButton fab;
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private ShijingViewAdapter mShijingViewAdapter;
    private GuwenViewAdapter mGuwenViewAdapter;
    private TangshiViewAdapter mTangshiViewAdapter;
    Set<Integer> tangInds;
    Set<Integer> jingInds;
    Set<Integer> tsciInds;
    private int oldFont=0;

    private Handler handler;
    private Runnable runnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        shijing_rd = "rd";
        shijing_ind = 0;
        guwen_rd = "rd";
        guwen_ind = 0;
        tangshi_rd = "rd";
        tangshi_ind = 0;
        tsci_ind = 0;
        oldFont = 0;        // a new view has the default font
        mDataList.clear();
        isRefresh = false;
        oldListLen = 0;
        shijing_size = PoemConst.shijing_stitle.length;
        sanbai_size = PoemConst.sanbai_title.length;
        tsci_size = MingCiConst.tsci_title.length;
        Integer[] tang_ind = {0, 2, 5, 7};
        Integer[] tsci_ind = {1, 3, 6, 8};
        Integer[] jing_ind = {4, 9};
        tangInds = new HashSet<>(Arrays.asList(tang_ind));
        jingInds = new HashSet<>(Arrays.asList(jing_ind));
        tsciInds = new HashSet<>(Arrays.asList(tsci_ind));
        View view = inflater.inflate(R.layout.fragment_content, container, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        mFragTitle = bundle.getString("title");
        mFragId = bundle.getInt("id");


        mPullLoadMoreRecyclerView = view.findViewById(R.id.pullLoadMoreRecyclerView);
        mPullLoadMoreRecyclerView.setLinearLayout();
        mPullLoadMoreRecyclerView.setRefreshing(true);

        if (mFragId == 1) {
            mShijingViewAdapter = new ShijingViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mShijingViewAdapter);
        } else if (mFragId == 2) {
            mTangshiViewAdapter = new TangshiViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mTangshiViewAdapter);
        } else {
            //如果是都不没有找到
            mShijingViewAdapter = new ShijingViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mShijingViewAdapter); //suppose it is shijing

        }

        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                //刷新
                isRefresh = true;
                oldListLen = mDataList.size();
                if (mFragId == 1) {
                    shijing_ind = 0;
                    shijing_rd = "rd";
                    mDataList.clear();
                    mShijingViewAdapter.notifyItemRangeRemoved(0, oldListLen); //先全部删除
                } else if (mFragId == 2) {
                    tangshi_ind = 0;
                    shijing_ind = 0;
                    tsci_ind = 0;
                    tangshi_rd = "rd";
                    mDataList.clear();
                    mTangshiViewAdapter.notifyItemRangeRemoved(0, oldListLen); //先全部删除
                } else {
                    return;
                }

                setList();
            }

            @Override
            public void onLoadMore() {
                //加载更多
                loadMore();
            }
        });

        isPrepared = true;
        lazyLoad();

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainAct = (MainActivity)getActivity();
                mainAct.mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }


    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x,
            Math.round(screenSize.x / 6.4F));
    }

    protected void onVisible()
    {
        if (mFragId == 1 && shijing_rd.equals("rd")) {
            lazyLoad();
        } else if (mFragId == 2 && tangshi_rd.equals("rd")) {
            lazyLoad();
        }
    }

    protected void onInvisible() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) { //可见
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }

    }

    protected void lazyLoad() {
        // 为了避免简单页面初始化过早，我们要等视图加载完毕后，再加载数据
        if (!isVisible || !isPrepared) {
            return;
        }

        isRefresh = false; //这是初始化
        isInit = true;
        setList();
    }

    protected void loadMore() {
        isRefresh = false;
        setList();
    }

    public static String getRandomAbs(String content) {
        String[] parts = content.split("[；。？！]");
        String abs = "";

        int begInd = 0;
        if(parts != null && parts.length > 3)
            begInd = ranGen.nextInt(parts.length - 2);
        abs = parts[begInd];
        begInd += 1;
        for(int i = 1; i < 3 && begInd < parts.length; i++)
        {
            //最多显示3句
            abs = abs + "<br>" + parts[begInd];
            begInd += 1;
        }
        return abs;
    }

    public static String getTangRandomAbs(String content) {
        String[] parts = null;
        boolean everyTwoSent = true;
        int k = content.indexOf("，");
        if (k > 0) everyTwoSent = false;

        if (!everyTwoSent) {
            //先一句一句来，简单
            parts = content.split("[；。？！]");
        } else {
            //每两句合为一句
            String[] sents = content.split("[；。？！]");
            String tmpcont = "";
            for (k=0; k<sents.length; k++) {
                if (k == sents.length-1) {
                    tmpcont += sents[k];
                } else if (k % 2 == 0) {
                    tmpcont += sents[k] + "，";
                } else {
                    tmpcont += sents[k] + "\u0001";
                }
            }
            parts = tmpcont.split("\u0001");
        }

        String abs = "";

        int begInd = 0;
        if(parts != null && parts.length > 3)
            begInd = ranGen.nextInt(parts.length - 2);
        abs = parts[begInd];
        begInd += 1;
        for(int i = 1; i < 3 && begInd < parts.length; i++)
        {
            //最多显示3句
            abs = abs + "<br>" + parts[begInd];
            begInd += 1;
        }
        return abs;
    }

    public static String getTsciRandomAbs(String content) {
        String[] parts = null;
        String[] cont_parts = content.split("\u0002");
        if (cont_parts.length == 1) {
            parts = content.split("[；。？！]");
        } else {
            int ind = ranGen.nextInt(cont_parts.length);
            parts = cont_parts[ind].split("[；。？！]");
        }
        String abs = "";

        int begInd = 0;
        if(parts != null && parts.length > 3)
            begInd = ranGen.nextInt(parts.length - 2);
        abs = parts[begInd];
        begInd += 1;
        for(int i = 1; i < 3 && begInd < parts.length; i++)
        {
            //最多显示3句
            abs = abs + "<br>" + parts[begInd];
            begInd += 1;
        }
        return abs;
    }

    private boolean handle_local_request(List<PoemRecord> page) {
        //从本地诗词数据中取出下一页记录，加入page，由主线程加入mDataList
        int shift_ind = 0;
        PoemRecord poemRecord = null;
        if (mFragId == 1) {
            if (shijing_rd.equals("rd")) {
                long timeMillis = System.currentTimeMillis();
                shijing_ind = (int)(timeMillis % (shijing_size - PAGE_SIZE + 1));
                shijing_rd = "ok";
            } else {
                shijing_ind += PAGE_SIZE;
                if (shijing_ind >= shijing_size) {
                    shijing_ind -= shijing_size;
                }
            }

            for (int i=0; i<PAGE_SIZE; i++) {
                poemRecord = new PoemRecord();
                shift_ind = shijing_ind + i;
                if (shift_ind >= shijing_size) {
                    shift_ind -= shijing_size;
                }
                poemRecord.title = PoemConst.shijing_stitle[shift_ind];
                poemRecord.uid = shift_ind + 1;
                poemRecord.contAbs = getRandomAbs(PoemWenConst.shijing_cont[shift_ind]);
                page.add(poemRecord);
            }

        } else if (mFragId == 2) {
            if (tangshi_rd.equals("rd")) {
                long timeMillis = System.currentTimeMillis();
                tangshi_ind = (int) (timeMillis % (sanbai_size - TANG_SIZE + 1));
                shijing_ind = (int)(timeMillis % (shijing_size - JING_SIZE + 1));
                tsci_ind = (int)(timeMillis % (tsci_size - TSCI_SIZE + 1));
                tangshi_rd = "ok";
            } else {
                tangshi_ind += TANG_SIZE;
                if (tangshi_ind >= sanbai_size) {
                    tangshi_ind -= sanbai_size;
                }
                shijing_ind += JING_SIZE;
                if (shijing_ind >= shijing_size) {
                    shijing_ind -= shijing_size;
                }
                tsci_ind += TSCI_SIZE;
                if (tsci_ind >= tsci_size) {
                    tsci_ind -= tsci_size;
                }
            }

            int tang_ind =0;
            int jing_ind =0;
            int tsci_i=0;
            for (int i=0; i<PAGE_SIZE; i++) {
                poemRecord = new PoemRecord();
                if (tangInds.contains(i)) {
                    shift_ind = tangshi_ind + tang_ind;
                    tang_ind += 1;
                    if (shift_ind >= sanbai_size) {
                        shift_ind -= sanbai_size;
                    }
                    poemRecord.title = PoemConst.sanbai_title[shift_ind];
                    poemRecord.uid = shift_ind + 1;
                    poemRecord.contAbs = getTangRandomAbs(PoemWenConst.sanbai_cont[shift_ind]);
                    poemRecord.author = PoemConst.sanbai_author[shift_ind];
                    poemRecord.org = "sanbai";
                } else if (jingInds.contains(i)) {
                    shift_ind = shijing_ind + jing_ind;
                    jing_ind += 1;
                    if (shift_ind >= shijing_size) {
                        shift_ind -= shijing_size;
                    }
                    poemRecord.title = PoemConst.shijing_stitle[shift_ind];
                    poemRecord.uid = shift_ind + 1;
                    poemRecord.contAbs = getRandomAbs(PoemWenConst.shijing_cont[shift_ind]);
                    poemRecord.author = "";
                    poemRecord.org = "shijing";
                } else if (tsciInds.contains(i)) {
                    shift_ind = tsci_ind + tsci_i;
                    tsci_i += 1;
                    if (shift_ind >= tsci_size) {
                        shift_ind -= tsci_size;
                    }
                    poemRecord.title = MingCiConst.tsci_title[shift_ind];
                    poemRecord.uid = shift_ind + 1;
                    poemRecord.contAbs = getTsciRandomAbs(MingCiWenConst.tsci_cont[shift_ind]);
                    poemRecord.author = MingCiConst.tsci_author[shift_ind];
                    poemRecord.org = "tsci";
                }
                page.add(poemRecord);
            }
        }

        return true;
    }


    private void setList() {
        if (mFragId == 0) return;
        final Handler handler = this.handler;   // onDestroy clears the field while a page may still load
        if (handler == null) return;
        runnable = new Runnable() {
            @Override
            public void run() {
                oldListLen = mDataList.size();
                final List<PoemRecord> page = new ArrayList<>();
                if (!handle_local_request(page)) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDataList.addAll(page);     // the list the view reads changes on the main thread only
                        if (mFragId == 1) {
                            if (isRefresh) {
                                mShijingViewAdapter.notifyItemRangeInserted(0, mDataList.size());
                            } else {
                                if (isInit) {
                                    mShijingViewAdapter.notifyDataSetChanged();
                                } else {
                                    mShijingViewAdapter.notifyItemRangeInserted(oldListLen, mDataList.size()-oldListLen);
                                }
                            }
                        } else if (mFragId == 2) {
                            if (isRefresh) {
                                mTangshiViewAdapter.notifyItemRangeInserted(0, mDataList.size());
                            } else {
                                if (isInit) {
                                    mTangshiViewAdapter.notifyDataSetChanged();
                                } else {
                                    mTangshiViewAdapter.notifyItemRangeInserted(oldListLen, mDataList.size()-oldListLen);
                                }
                            }
                        }
                        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                        if (isInit) {
                            isInit = false;
                        }

                    }
                });
            }
        };

        new Thread(runnable).start();

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PoemContFrag");

        PoemApplication application = (PoemApplication) getActivity().getApplication();
        if(application.pageFont!=oldFont) {
            Typeface poemFont = CommUtils.getPageFont(application);
            CommUtils.replaceFont(getView(), poemFont);
            oldFont=application.pageFont;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PoemContFrag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}
