/*
 * Feeds a RecyclerView of clock entries, where each row shows a clock name and a poem reference
 * turned into readable text. The two lists are read in parallel by position. The row count comes
 * from the clock list alone, so the poem list must be at least as long.
 */
package com.alpha.fengyasong;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class PoemRecsAdapter   extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Clock names shown in each row; the size of this list sets the item count.
     */
    private List<String> mClocks;
    /**
     * Poem references parallel to mClocks, each either empty or "category,index" with a 1-based
     * index.
     */
    private List<String> mPoems;
    public PoemRecsAdapter(List<String> c, List<String> p) {
       this.mClocks = c;
       this.mPoems = p;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recs_item,parent,false);
        return new PoemRecListHolder(view);
    }

    class PoemRecListHolder extends RecyclerView.ViewHolder
    {
        TextView clockNameV;
        TextView clockPoemV;
        public PoemRecListHolder(View itemview) {
            super(itemview);
            clockNameV = itemview.findViewById(R.id.recClockName);
            clockPoemV = itemview.findViewById(R.id.recClockPoem);
        }
    }

    /**
     * Turns a reference into display text by splitting on the comma and looking the 1-based index
     * up in the category's tables. For example, "sanbai,3" shows element 2 of the author and title
     * arrays joined by a space. An empty string clears the view, and an unknown category leaves
     * the text empty.
     */
    private void setPoemInfo(TextView txtV, String poemStr) {
        if (poemStr.isEmpty()) {
            txtV.setText("");
            return;
        }
        String cate = poemStr.split(",")[0];
        int index = Integer.parseInt(poemStr.split(",")[1]);
        String txt = "";
        if (cate.equals("shijing")) {
            txt = PoemConst.shijing_stitle[index-1];
        }
        else if (cate.equals("sanbai")) {
            txt = PoemConst.sanbai_author[index-1] + " " +
                    PoemConst.sanbai_title[index-1];
        }
        else if (cate.equals("tsci")) {
            txt = MingCiConst.tsci_author[index-1] + " " +
                    MingCiConst.tsci_title[index-1];
        }
        else if (PoemConst.guwenCateInfo.containsKey(cate)) {
            GuwenCate cateInfo = PoemConst.guwenCateInfo.get(cate);
            txt = cateInfo.title + " " + cateInfo.chapters[index-1];
        }
        txtV.setText(txt);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof  PoemRecListHolder) {
            String clockname = mClocks.get(position);
            PoemRecListHolder itemHolder = (PoemRecListHolder)holder;
            itemHolder.clockNameV .setText(clockname);
            String poemStr = mPoems.get(position);
            setPoemInfo(itemHolder.clockPoemV , poemStr);
        }
    }

    @Override
    public int getItemCount() {
        return mClocks.size();
    }
}
