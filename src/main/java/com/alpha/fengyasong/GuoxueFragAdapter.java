/*
 * Binds a list of GuwenCate entries to rows, one row per entry. The title and the "全部…" link both
 * open GuwenListActivity with the entry's tag in the "cate" extra. The entry's first three
 * chapters appear in one text line, each covered by its own PoemClkSpan. Each text view gets
 * LinkMovementMethod so taps reach the spans.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Guoxue fragment adapter.
 */
public class GuoxueFragAdapter extends RecyclerView.Adapter<GuoxueFragAdapter.ViewHolder>{
    /**
     * Stored as given and read on every bind and count, so the entry at a position is whatever the
     * list holds at bind time.
     */
    private List<GuwenCate> dataList;
    private Activity mActivity;
    GuoxueFragAdapter(Activity activity, List<GuwenCate> guoxue) {
        dataList = guoxue;
        this.mActivity = activity;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guoxue_frag_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each entry needs at least three chapters and three chapter authors, because indexes 0–2
        // are read.
        final GuwenCate curCate = dataList.get(position);
        SpannableString title = new SpannableString(curCate.title);
        title.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Bundle data = new Bundle();
                data.putString("cate", curCate.tag);

                Intent intent = new Intent(mActivity, GuwenListActivity.class);
                intent.putExtras(data);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The title link is drawn without an underline, unlike the "全部" link below.
                ds.setUnderlineText(false);
            }
        }, 0, curCate.title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.guwen_title.setText(title);
        holder.guwen_title.setMovementMethod(LinkMovementMethod.getInstance());

        holder.guwen_author.setText(curCate.author + " ");
        PoemClkSpan sp1 = new PoemClkSpan(mActivity, true);
        // The last argument is the 1-based chapter number, which is the array index plus one.
        sp1.setData(curCate.tag, curCate.chapters[0], curCate.chaptAuthors[0], 1);
        PoemClkSpan sp2 = new PoemClkSpan(mActivity, true);
        sp2.setData(curCate.tag, curCate.chapters[1], curCate.chaptAuthors[1], 2);
        PoemClkSpan sp3 = new PoemClkSpan(mActivity, true);
        sp3.setData(curCate.tag, curCate.chapters[2], curCate.chaptAuthors[2], 3);

        // The chapters are joined with two spaces and end with one space. Each span runs from the
        // end of the previous text plus the separator. Example: chapter lengths 4, 3 and 5 give
        // spans 0–4, 6–9 and 11–16 in a 17-character string.
        String chapters = curCate.chapters[0] + "  " + curCate.chapters[1] + "  " + curCate.chapters[2] + " ";
        SpannableString sChapters = new SpannableString(chapters);
        sChapters.setSpan(sp1, 0, curCate.chapters[0].length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sChapters.setSpan(sp2, (curCate.chapters[0] + "  ").length(),
                (curCate.chapters[0] + "  " + curCate.chapters[1]).length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sChapters.setSpan(sp3, (curCate.chapters[0] + "  " + curCate.chapters[1] + "  ").length(),
                (curCate.chapters[0] + "  " + curCate.chapters[1] + "  " + curCate.chapters[2]).length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.guwen_chapter1.setText(sChapters);
        holder.guwen_chapter1.setMovementMethod(LinkMovementMethod.getInstance());

        String more = "全部" + curCate.title + " ";
        SpannableString sMore = new SpannableString(more);
        sMore.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Bundle data = new Bundle();
                data.putString("cate", curCate.tag);

                Intent intent = new Intent(mActivity, GuwenListActivity.class);
                intent.putExtras(data);
                mActivity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        }, 0, more.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.guwen_more.setText(sMore);
        holder.guwen_more.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Holds the four text views looked up once per inflated row, so each bind only sets text and
     * spans.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView guwen_title;
        TextView guwen_author;
        TextView guwen_chapter1;
        TextView guwen_more;
        public ViewHolder(View itemView) {
            super(itemView);
            guwen_title = itemView.findViewById(R.id.guwen_title);
            guwen_author = itemView.findViewById(R.id.guwen_author);
            guwen_chapter1 = itemView.findViewById(R.id.guwen_chapter1);
            guwen_more = itemView.findViewById(R.id.guwen_more);
        }
    }
}
