/*
 * Binds a collection's chapters into rows that each show one clickable name. Row position plus one
 * serves as the chapter uid, matching the order in which GuwenListActivity built the list. The
 * record's org field carries the collection tag used as the category. The host must be
 * GuwenListActivity, whose isClock flag picks between a PoemClkSpan link that opens the chapter
 * and a click listener that returns cate, uid and title as the activity's result.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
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

public class GuwenListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PoemRecord> mDatas;
    private Activity mActivity;

    public GuwenListAdapter(Activity mActivity, List<PoemRecord> mDatas) {
        this.mDatas = mDatas;
        this.mActivity = mActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guwen_list_item, parent, false);
        return new GuwenListHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof GuwenListHolder) {

            /*
             * Set font family according to application data.
             */
            PoemApplication application = (PoemApplication)mActivity.getApplication();
            // Checked on every bind, so each row follows the current pageFont; 0 skips the
            // replacement.
            if (application.pageFont > 0) {
                Typeface mTf = CommUtils.getPageFont(application);
                CommUtils.replaceFont(holder.itemView,mTf);
            }

            final String guwenName = mDatas.get(position).title;
            final String guwenCate = mDatas.get(position).org;
            String guwenAuthor = mDatas.get(position).author;
            SpannableString spGuwenName = new SpannableString(guwenName);

            boolean isClock = ((GuwenListActivity)mActivity).isClock;

            if (!isClock) {
                PoemClkSpan clickableSpan = new PoemClkSpan(mActivity, false);
                // uid is 1-based: the first row, position 0, is sent as 1, which lines up with
                // chapters[0] in the list GuwenListActivity built.
                clickableSpan.setData(guwenCate, guwenName, guwenAuthor, position + 1);
                spGuwenName.setSpan(clickableSpan, 0, guwenName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // In pick mode the name has no span, so a plain click listener handles the tap;
            // setResult comes before finish so the intent reaches the caller.
            if (isClock){
                ((GuwenListHolder) holder).guwenNameV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ZdianClockSet.class);
                        intent.putExtra("cate", guwenCate);
                        intent.putExtra("uid", position + 1);
                        intent.putExtra("title", guwenName);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    }
                });
            }
            else {
                ((GuwenListHolder) holder).guwenNameV.setMovementMethod(LinkMovementMethod.getInstance());
            }

            ((GuwenListHolder)holder).guwenNameV.setText(spGuwenName);
        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class GuwenListHolder extends RecyclerView.ViewHolder {

        TextView guwenNameV;

        public GuwenListHolder(View itemView) {
            super(itemView);
            guwenNameV = itemView.findViewById(R.id.guwenName);
        }

    }
}
