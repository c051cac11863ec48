/*
 * Wraps a RecyclerView in a SwipeRefreshLayout, both built in code, and turns pulling down and
 * reaching the last item into calls on one listener. A single isLoading flag covers both kinds of
 * load, so neither starts while either is running; hasMore gates only load-more. The scroll
 * handler casts the layout manager to LinearLayoutManager, so setLinearLayout is expected before
 * items are shown. Every load must be ended with setPullLoadMoreCompleted, or nothing loads again.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A RecyclerView inside a SwipeRefreshLayout. Pulling down calls onRefresh; scrolling to the last
 * item calls onLoadMore while more is expected and no load is running. setPullLoadMoreCompleted
 * ends either.
 */
public class PullLoadMoreRecyclerView extends LinearLayout {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private PullLoadMoreListener mListener;
    private boolean hasMore = true;
    private boolean isLoading = false;

    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mSwipeRefreshLayout.addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a load, or with no listener, only puts the spinner back in step
                // with isLoading; it never starts a second load.
                if (isLoading || mListener == null) {
                    mSwipeRefreshLayout.setRefreshing(isLoading);
                    return;
                }
                isLoading = true;
                mListener.onRefresh();
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Only downward scrolls (dy > 0) count, so scrolling back up at the end does not
                // load again.
                if (dy <= 0 || !hasMore || isLoading || mListener == null || lm == null) return;
                // With 20 items this fires once position 19 becomes visible.
                if (lm.findLastVisibleItemPosition() >= lm.getItemCount() - 1) {
                    isLoading = true;
                    mListener.onLoadMore();
                }
            }
        });
    }

    public void setLinearLayout() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        mListener = listener;
    }

    /** A caller that starts a load itself shows it here; it ends with setPullLoadMoreCompleted. */
    public void setRefreshing(boolean refreshing) {
        // Also sets isLoading, so a load the caller starts itself blocks pulls and load-more until
        // it completes.
        isLoading = refreshing;
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setHasMore(boolean more) {
        // false stops load-more only; pull-to-refresh still works.
        hasMore = more;
    }

    public void setPullRefreshEnable(boolean enable) {
        mSwipeRefreshLayout.setEnabled(enable);
    }

    public void setPullLoadMoreCompleted() {
        isLoading = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
