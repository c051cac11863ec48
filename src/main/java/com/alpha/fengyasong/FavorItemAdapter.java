/*
 * Binds saved favourites to rows showing a name and poem text, with an optional check box per row
 * in edit mode. The four lists are parallel and indexed by position: keys hold "cate,uid" strings,
 * authors and poems hold display text, and sels holds 1 or 0 selection flags that the check box
 * writes back into. Tapping the poem text opens PoemRead with the category, title, author and uid
 * taken from the key, and setEdit switches edit mode for later binds.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class FavorItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    class FavorListHolder extends RecyclerView.ViewHolder {
        TextView favorName;
        TextView favorPoem;
        CheckBox favorCheck;

        public FavorListHolder(View view) {
            super(view);
            favorName = view.findViewById(R.id.favorName);
            favorPoem = view.findViewById(R.id.favorPoem);
            favorCheck = view.findViewById(R.id.favorCheck);
        }
    }

    /**
     * The caller owns these lists and the adapter changes mPoems and mSels in place; getItemCount
     * uses mKeys, so every other list must be at least as long.
     */
    private List<String> mKeys; //cate,uid
    private List<String> mAuthors;
    private List<String> mPoems;
    private List<Integer> mSels;
    private Activity mActivity;
    private boolean isEditable;

    public FavorItemAdapter(Activity act, List<String> keys, List<String> authors, List<String> poems, List<Integer> sels) {
        mKeys = keys;
        mAuthors = authors;
        mPoems = poems;
        mSels = sels;
        mActivity = act;
        isEditable = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favor_item, parent,false);
        return new FavorItemAdapter.FavorListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Marking the holder non-recyclable keeps each row's holder tied to its own position.
        holder.setIsRecyclable(false);

        final String cate;
        final String s, poem_author;
        final int poem_uid;

        //字体设置
        PoemApplication app = (PoemApplication) mActivity.getApplication();
        // A pageFont above 0 swaps the typeface on every text in the row.
        if (app.pageFont > 0) {
            Typeface tf = CommUtils.getPageFont(app);
            CommUtils.replaceFont(holder.itemView, tf);
        }

        FavorItemAdapter.FavorListHolder viewHolder = (FavorItemAdapter.FavorListHolder) holder;
        viewHolder.favorName.setText(mAuthors.get(position));
        viewHolder.favorPoem.setText(mPoems.get(position));

        // For example "sanbai,3" gives cate "sanbai" and uid 3, read at index 2 of the author
        // table; a key without exactly two parts returns here, leaving the row without a click
        // listener or check state.
        s = mKeys.get(position);
        //cate,uid
        String[] parts = s.split(",");
        if (2 != parts.length)
            return;

        cate = parts[0];
        poem_uid = Integer.parseInt(parts[1]);
        switch(cate) {
            case "sanbai":
                // Uids are 1-based, hence the minus one in every table lookup.
                poem_author = PoemConst.sanbai_author[poem_uid-1];
                break;
            case "tsci":
                poem_author = MingCiConst.tsci_author[poem_uid-1];
                break;
            case "shijing":
                poem_author = "";
                break;
            case "qjs":
                poem_author = PoemWenConst.qjs_read_author[poem_uid-1];
                // The stored poem text is replaced by the table title; the view already shows the
                // old text, so the new title is used by the click below and by the next bind.
                mPoems.set(position, PoemWenConst.qjs_read_title[poem_uid-1]);
                break;
            default:
                poem_author = "";
                break;
        }

        viewHolder.favorPoem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Bundle data = new Bundle();
                        Intent intent = new Intent(mActivity, PoemRead.class);
                        data.putString("cate", cate);
                        // Read at click time so a title replaced above is the one passed on.
                        data.putString("title", mPoems.get(position));
                        data.putString("author", poem_author);
                        data.putInt("uid", poem_uid);
                        intent.putExtras(data);
                        mActivity.startActivity(intent);
                    }
                }
        );

        if (isEditable) {
            viewHolder.favorCheck.setVisibility(View.VISIBLE);
            // A positive flag shows the row as selected.
            if (mSels.get(position) > 0)
                viewHolder.favorCheck.setChecked(true);
            else
                viewHolder.favorCheck.setChecked(false);
        } else {
            viewHolder.favorCheck.setVisibility(View.GONE);
        }

        // Registered after setChecked so restoring the saved state does not write back into mSels.
        viewHolder.favorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSels.set(position, 1);
                } else {
                    mSels.set(position, 0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mKeys.size();
    }

    /**
     * Nothing is redrawn here; rows change only when the caller has the list bound again.
     */
    public void setEdit(Boolean editable) {
        isEditable = editable;
    }
}
