/*
 * RecyclerView adapter that shows a list of category names, one text view per row inflated from
 * cates_item. Taps are reported through an optional OnItemClickListener, which gets the tapped
 * view and the row's position.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class CatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's changes to the list show up only after the
     * adapter is notified.
     */
    private List<String>  mDatas;
    private Activity mActivity;

    public CatesAdapter(Activity activity, List<String> curcates){
        mDatas = curcates;
        mActivity=activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater= LayoutInflater.from(parent.getContext());
        View view =inflater.inflate(R.layout.cates_item, parent, false);
        return new CateListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof CateListHolder){
            final  String catename = mDatas.get(position);
            CateListHolder listHolder = (CateListHolder)holder;
            listHolder.cateNameV.setText(catename);
            // The click handler is attached during binding, so a listener set after rows are bound
            // only reaches rows bound later.
            if (mOnItemClickListener != null) {
                listHolder.cateNameV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the position captured at bind time, not one looked up at click
                        // time.
                        mOnItemClickListener.onItemClick(v, position);
                    }
                });
            }
        }
    }


    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Caches the name TextView so binding does not search the row each time.
     */
    class CateListHolder extends RecyclerView.ViewHolder{
        TextView  cateNameV;
        public CateListHolder(View view){
            super(view);
            cateNameV=view.findViewById(R.id.cateName);
        }
    }

    /**
     *  Callback
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener)
    {
        this.mOnItemClickListener = mOnItemClickListener;
    }

}
