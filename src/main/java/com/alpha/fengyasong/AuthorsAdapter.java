/*
 * Binds each string in a list to a row as a WenkuClkSpan link, with the link data chosen by the
 * category code passed to the constructor. The activity creates the adapter, may call setFragInd
 * and setClockFlag, and then attaches it. Those flags are read on every bind, so they must be set
 * before rows are shown.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class AuthorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference: the activity passes either mAuthorsList itself or a filtered copy.
     */
    private List<String> mDatas;      // 接受从Activity中传入的数据
    private Activity mActivity;
    private int mCate, mFragInd = 0;
    private boolean isClock = false;

    public void setFragInd(int fragInd) {
        mFragInd = fragInd;
    }

    /**
     * Clock mode needs mActivity to be an AuthorsActivity, because binding casts it to read
     * REQUEST_CATE_NAV_NOW.
     */
    public void setClockFlag() {isClock = true;}

    class AuthorListHolder extends RecyclerView.ViewHolder {
        TextView poemAuthorV;

        public AuthorListHolder(View v) {
            super(v);
            poemAuthorV = v.findViewById(R.id.authorName);
        }
    }

    public AuthorsAdapter(Activity activity, List<String> mData, int cate) {
        mDatas = mData;
        mActivity = activity;
        mCate = cate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.authors_item, viewGroup, false);
        return new AuthorListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        if (viewHolder instanceof AuthorListHolder) {
            // 设置字体
            PoemApplication poemApp = (PoemApplication) mActivity.getApplication();
            // The font is replaced only when pageFont is above 0; index 0 keeps the layout's own
            // font.
            if (poemApp.pageFont > 0) {
                Typeface mTypeface = CommUtils.getPageFont(poemApp);
                CommUtils.replaceFont(viewHolder.itemView, mTypeface);
            }

            String thisAuthor = mDatas.get(i);
            WenkuClkSpan clkSpan = new WenkuClkSpan(mActivity, false);
            // First two setData arguments by category: 0, 9 and default give (0,1); 10 gives
            // (0,2); 1 to 4 give (1,0); 5 gives (1,2); 6 to 8 give (1,3).
            switch (mCate) {
                case 0:
                    clkSpan.setData(0, 1, thisAuthor);
                    break;
                case 1:
                    clkSpan.setData(1, 0, thisAuthor);
                    break;
                case 2:
                    clkSpan.setData(1, 0, thisAuthor);
                    break;
                case 3:
                    clkSpan.setData(1, 0, thisAuthor);
                    break;
                case 4:
                    clkSpan.setData(1, 0, thisAuthor);
                    break;
                case 5:                // 词牌
                    // Only the text before the first space is passed, so "X Y" links as "X".
                    clkSpan.setData(1, 2, thisAuthor.split(" ")[0]);
                    break;
                case 6:
                    clkSpan.setData(1, 3, thisAuthor.split(" ")[0].replace("\u3000", ""));
                    break;
                case 7:
                    clkSpan.setData(1, 3, thisAuthor.split(" ")[0].replace("\u3000", ""));
                    break;
                case 8:
                    clkSpan.setData(1, 3, thisAuthor.split(" ")[0].replace("\u3000", ""));
                    break;
                case 9:     // 整个唐代作者
                    clkSpan.setData(0, 1, thisAuthor);
                    break;
                case 10:    // 宋代作者
                    clkSpan.setData(0, 2, thisAuthor);
                    break;
                default:
                    clkSpan.setData(0, 1, thisAuthor);
                    break;
            }

            if (mFragInd > 0) {
                clkSpan.addFragInd(mFragInd);
            }

            if (isClock) {
                AuthorsActivity mActSpan = (AuthorsActivity) mActivity;
                clkSpan.setClockFlag(mActSpan.REQUEST_CATE_NAV_NOW);
            }

            SpannableString authorStr = new SpannableString(thisAuthor);
            // The span covers the whole name, so a tap anywhere on it triggers the link; the
            // LinkMovementMethod set below is what delivers those taps to the span.
            authorStr.setSpan(clkSpan, 0, thisAuthor.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            AuthorListHolder authorHolder = (AuthorListHolder) viewHolder;

            authorHolder.poemAuthorV.setText(authorStr);
            authorHolder.poemAuthorV.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

}
