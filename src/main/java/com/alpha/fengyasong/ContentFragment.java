/*
 * Shows one paged list of poem records in a pull-to-refresh list, choosing one of three adapters
 * and one of three server endpoints by the integer "id" argument. onViewCreated wires the refresh
 * and load-more callbacks and marks the view prepared, and lazyLoad fetches the first page only
 * once the fragment is both prepared and visible. Every fetch goes through setList, which runs
 * handle_fys_request on a new background thread and posts the result back through the handler, so
 * mDataList and the adapter notifications change on the main thread. Each category keeps its own
 * cursor (an rd token and an ind offset) that advances after each successful page and resets on
 * refresh.
 */
package com.alpha.fengyasong;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFragment extends Fragment {
    /**
     * Backing list handed to whichever adapter is created; it is cleared and refilled in place and
     * never replaced, so the adapter keeps reading the same object.
     */
    private List<PoemRecord> mDataList = new ArrayList<PoemRecord>();
    private PullLoadMoreRecyclerView mPullLoadMoreRecyclerView;
    private ShijingViewAdapter mShijingViewAdapter; //诗经
    private GuwenViewAdapter mGuwenViewAdapter; //古文
    private TangshiViewAdapter mTangshiViewAdapter; //唐诗
    /**
     * isRefresh, oldListLen and isInit together decide which notification setList sends: an insert
     * from 0, a full notifyDataSetChanged, or an insert of only the appended tail.
     */
    private boolean isRefresh;
    private int oldListLen;
    /**
     * isPrepared is set at the end of onViewCreated and isVisible mirrors setUserVisibleHint;
     * lazyLoad runs only when both are true.
     */
    private boolean isPrepared;
    private boolean isVisible;
    private boolean isInit;
    private OkHttpClient client;
    private Handler handler;
    private Runnable runnable;

    /**
     * Cursor for category 1: rd is sent to the server and replaced by the response's "message"
     * after each page, and ind is the offset sent with it.
     */
    private String shijing_rd;
    private int shijing_ind;

    private String guwen_rd;
    private int guwen_ind;

    private String tangshi_rd;
    private int tangshi_ind;

    private String mFragTitle; //frag title
    private int mFragId; //frag id

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both timeouts are in seconds, taken from AppSec constants.
        client = new OkHttpClient.Builder()
                .connectTimeout(AppSec.CONN_TIME, TimeUnit.SECONDS)
                .readTimeout(AppSec.READ_TIME, TimeUnit.SECONDS)
                .build();
        // The Handler binds to the thread running onCreateView, the main thread, so every runnable
        // posted to it touches views safely.
        handler = new Handler();
        shijing_rd = "rd";
        shijing_ind = 0;

        guwen_rd = "rd";
        guwen_ind = 0;

        tangshi_rd = "rd";
        tangshi_ind = 0;

        View view = inflater.inflate(R.layout.fragment_content, container, false);
        // 初始化数据
        mDataList.clear();
        isRefresh = false;
        oldListLen = 0;
        return  view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments carrying "title" and "id"; getArguments returns null when none were
        // set, and this line then throws.
        mFragTitle = getArguments().getString("title");
        mFragId = getArguments().getInt("id");
        mPullLoadMoreRecyclerView = view.findViewById(R.id.pullLoadMoreRecyclerView);
        mPullLoadMoreRecyclerView.setLinearLayout();
        // The spinner stays until a request finishes and setPullLoadMoreCompleted is posted.
        mPullLoadMoreRecyclerView.setRefreshing(true);
        // Ids 1, 2 and 3 pick their own adapter; any other id still gets the first adapter, but
        // its requests fail in handle_fys_request and only stop the spinner.
        if (1 == mFragId) {
            mShijingViewAdapter = new ShijingViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mShijingViewAdapter);
        }
        else if (2 == mFragId) {
            mGuwenViewAdapter = new GuwenViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mGuwenViewAdapter);
        }
        else if (3 == mFragId) {
            mTangshiViewAdapter = new TangshiViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mTangshiViewAdapter);
        }
        else {
            mShijingViewAdapter = new ShijingViewAdapter(getActivity(), mDataList);
            mPullLoadMoreRecyclerView.setAdapter(mShijingViewAdapter);
        }
        mPullLoadMoreRecyclerView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the category's cursor, removes every shown row, then fetches page
                // one again.
                isRefresh = true;
                if (1 == mFragId) {
                    shijing_ind = 0;
                    shijing_rd = "rd";
                    // The size is read before clearing because notifyItemRangeRemoved needs the
                    // count of rows that were shown, e.g. 30 rows gives a removal of (0, 30).
                    oldListLen = mDataList.size();
                    mDataList.clear();
                    mShijingViewAdapter.notifyItemRangeRemoved(0, oldListLen);
                }
                else if (2 == mFragId) {
                    guwen_ind = 0;
                    guwen_rd = "rd";
                    oldListLen = mDataList.size();
                    mDataList.clear();
                    mGuwenViewAdapter.notifyItemRangeRemoved(0, oldListLen);
                }
                else if (3 == mFragId) {
                    tangshi_ind = 0;
                    tangshi_rd = "rd";
                    oldListLen = mDataList.size();
                    mDataList.clear();
                    mTangshiViewAdapter.notifyItemRangeRemoved(0, oldListLen);
                }
                else {
                    // Unknown ids do not fetch at all.
                    return;
                }
                setList();
            }
            @Override
            public void onLoadMore() {
                    loadMore();
            }
        });
        // Covers the case where the fragment became visible before its view existed, when lazyLoad
        // had returned early.
        isPrepared = true;
        lazyLoad();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onViewCreated; mFragId is then still 0, so onVisible loads nothing
        // and onViewCreated's own lazyLoad does the first fetch.
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }
    protected void onInvisible() {

    }
    protected void onVisible() {
        // Reloads only while the category's offset is still 0, meaning no page has loaded
        // successfully yet, so returning to a filled tab does not fetch again.
        if ((1 == mFragId && shijing_ind == 0) ||
                (2 == mFragId && guwen_ind == 0) ||
                (3 == mFragId && tangshi_ind == 0))
            lazyLoad();
    }
    protected void lazyLoad() {
        if (!isVisible || !isPrepared) {
            return;
        }
        // 填充各控件的数据
        isRefresh = false;
        oldListLen = 0;
        // isInit makes the first batch use notifyDataSetChanged; setList's completion clears it
        // after the first successful page.
        isInit = true;
        setList();
    }
    /**
     * Records the current size so the completion inserts only the new tail, e.g. 10 rows plus a
     * page of 10 gives notifyItemRangeInserted(10, 10); for an unknown id oldListLen keeps its
     * previous value.
     */
    protected void loadMore() {
        isRefresh = false;
        if (1 == mFragId)
            oldListLen = mDataList.size();
        else if (2 == mFragId)
            oldListLen = mDataList.size();
        else if (3 == mFragId)
            oldListLen = mDataList.size();

        setList();
    }
//数据请求
    private boolean handle_fys_request(Handler handler, List<PoemRecord> page) {
        // The offset grows by this fixed step after every successful page, whatever number of
        // records the page actually held.
        int read_count = 10;
        Request request;
        int code;
        JSONObject jsonObject_code;
        JSONArray jsonArray_code;
        final String errMsg;

        // An empty token ends the request before any network call is made.
        String token = AppSec.getToken();
        if (token.equals("")) {
            ToastUtil.showShortToastCenter(getActivity().getApplicationContext(), "系统调用出错，请稍后重试或升级版本");
            return false;
        }

        // Each branch posts the category's cursor as form fields and sends the version and token
        // as headers.
        if (1 == mFragId) {
            RequestBody body = new FormBody.Builder()
                    .add("rd", shijing_rd)
                    .add("ind", String.valueOf(shijing_ind))
                    .build();
            request = new Request.Builder()
                    .url("http://poems.example:5396/appshijing/")
                    .post(body)
                    .addHeader("ver", AppSec.ver)
                    .addHeader("token", token)
                    .build();
        }
        else if (2 == mFragId) {
            RequestBody body = new FormBody.Builder()
                    .add("rd", guwen_rd)
                    .add("ind", String.valueOf(guwen_ind))
                    .build();
            request = new Request.Builder()
                    .url("http://poems.example:5396/appguwen/")
                    .post(body)
                    .addHeader("ver", AppSec.ver)
                    .addHeader("token", token)
                    .build();
        }
        else if (3 == mFragId) {
            RequestBody body = new FormBody.Builder()
                    .add("rd", tangshi_rd)
                    .add("ind", String.valueOf(tangshi_ind))
                    .build();
            request = new Request.Builder()
                    .url("http://poems.example:5396/apptangshi/")
                    .post(body)
                    .addHeader("ver", AppSec.ver)
                    .addHeader("token", token)
                    .build();
        }
        else {
            Log.d("content frag, mFragId=", String.valueOf(mFragId));
            return false;
        }

        try {
            // execute() blocks until the response arrives, so this method must run off the main
            // thread, which setList arranges.
            Response response = client.newCall(request).execute();
            String resString = response.body().string();
            jsonObject_code = new JSONObject(resString);
            code = jsonObject_code.getInt("code");
            errMsg = jsonObject_code.getString("message");
            // A non-200 code shows the server's message on the main thread, or a generic text when
            // it is empty; the getActivity check skips the toast if the fragment has been detached
            // by then.
            if (200 != code) {
                handler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null) return;
                        if (errMsg.equals(""))
                            ToastUtil.showShortToastCenter(ContentFragment.this.getActivity().getApplicationContext(), "网络访问出错或超时，请稍后重试");
                        else
                            ToastUtil.showShortToastCenter(ContentFragment.this.getActivity().getApplicationContext(), errMsg);
                    }
                });
                return false;
            }
            // Each entry must have title, abs and uid; a missing key throws into the catch, and
            // the partly filled page is then ignored because the method returns false.
            jsonArray_code = jsonObject_code.getJSONArray("data");
            if (1 == mFragId || 2 == mFragId || 3 == mFragId) {
                for (int i = 0; i < jsonArray_code.length(); ++i) {
                    JSONObject jsonObject_content = jsonArray_code.getJSONObject(i);
                    PoemRecord record = new PoemRecord();
                    record.title = jsonObject_content.getString("title");
                    record.contAbs = jsonObject_content.getString("abs");
                    record.uid = jsonObject_content.getInt("uid");
                    page.add(record);
                }
            }
            // On success the response's message becomes the next rd cursor sent with the following
            // page.
            if (1 == mFragId) {
                shijing_rd = jsonObject_code.getString("message");
                shijing_ind += read_count;
            }
            else if (2 == mFragId) {
                guwen_rd = jsonObject_code.getString("message");
                guwen_ind += read_count;
            }
            else if (3 == mFragId) {
                tangshi_rd = jsonObject_code.getString("message");
                tangshi_ind += read_count;
            }
            else {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            // Any network, IO or JSON exception ends here with a generic toast posted to the main
            // thread.
            handler.post(new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    ToastUtil.showShortToastCenter(ContentFragment.this.getActivity().getApplicationContext(), "网络访问出错，请检查网络连接或稍后重试");
                }
            });
            Log.d("Content Frag", "network or json error");
            return false;
        }
    }

    private void setList() {
        if (0 == mFragId)
            return;

        final Handler handler = this.handler;   // onDestroy clears the field while a request may still run
        if (handler == null)
            return;
        // Only the latest runnable is kept in the field; each call still starts its own thread.
        runnable = new Runnable() {
            @Override
            public void run() {
                // A fresh list per request, so a failed fetch never touches mDataList.
                final List<PoemRecord> page = new ArrayList<PoemRecord>();
                if (!handle_fys_request(handler, page)) {
                    // On failure only the spinner is stopped; the list and cursors stay as they
                    // were.
                    handler.post(new Runnable() {
                        public void run() {
                            mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {
                        mDataList.addAll(page);     // the list the view reads changes on the main thread only
                        if (1 == mFragId) {
                            // After a refresh the list was emptied, so the whole new page is
                            // inserted from 0; on the first load everything is redrawn; otherwise
                            // only the tail is inserted, e.g. 20 rows before and 30 after gives
                            // (20, 10).
                            if (isRefresh)
                                mShijingViewAdapter.notifyItemRangeInserted(0, mDataList.size());
                            else if (isInit)
                                mShijingViewAdapter.notifyDataSetChanged();
                            else
                                mShijingViewAdapter.notifyItemRangeInserted(oldListLen, mDataList.size() - oldListLen);
                        }
                        else if (2 == mFragId) {
                            if (isRefresh)
                                mGuwenViewAdapter.notifyItemRangeInserted(0, mDataList.size());
                            else if (isInit)
                                mGuwenViewAdapter.notifyDataSetChanged();
                            else
                                mGuwenViewAdapter.notifyItemRangeInserted(oldListLen, mDataList.size() - oldListLen);
                        }
                        else if (3 == mFragId) {
                            if (isRefresh)
                                mTangshiViewAdapter.notifyItemRangeInserted(0, mDataList.size());
                            else if (isInit)
                                mTangshiViewAdapter.notifyDataSetChanged();
                            else
                                mTangshiViewAdapter.notifyItemRangeInserted(oldListLen, mDataList.size() - oldListLen);
                        }

                        mPullLoadMoreRecyclerView.setPullLoadMoreCompleted();

                        // From here on, later pages are treated as appends rather than a first
                        // load.
                        if (isInit)
                            isInit = false;
                    }
                });
            }
        };
        new Thread(runnable).start();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending posts are dropped so no UI callback runs after destroy, and a null field makes
        // later setList calls return early; threads already running keep their own captured
        // handler.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
