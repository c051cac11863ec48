/*
 * Binds a list of PoemRecord entries to RecyclerView rows inflated from guwen_item. Each row shows
 * the record's title as styled text and its contAbs text beneath it. The four span objects are
 * built once in the constructor and reused for every bound row. onBindViewHolder splits the title
 * into an optional leading tag and the rest, and gives each range its own color span and style
 * span.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class GuwenViewAdapter extends RecyclerView.Adapter<GuwenViewAdapter.ViewHolder> {
    /**
     * Held by reference and never copied, so getItemCount and binding always reflect the caller's
     * current list contents.
     */
    private List<PoemRecord> dataList;

    private Activity mActivity;

    private ForegroundColorSpan fcSpanBlue, fcSpanGreen;
    private StyleSpan sSpan, biSpan;

    GuwenViewAdapter(Activity activity, List<PoemRecord> dataList) {
        this.dataList = dataList;
        mActivity = activity;

        fcSpanBlue = new ForegroundColorSpan(0xaa007bff);
        sSpan = new StyleSpan(Typeface.BOLD);
        biSpan = new StyleSpan(Typeface.BOLD_ITALIC);
        fcSpanGreen = new ForegroundColorSpan(0xaa28a745);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guwen_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String poemTitle = dataList.get(position).title;

        int titleLen = poemTitle.length();
        // For "A B C" the split gives three parts, so the tag is "A", tagLen is 1 and restBeg is
        // 2. For "A B" there are only two parts, so the tag stays empty, restBeg is 0 and the
        // whole title gets the second pair of spans.
        String[] datArray = poemTitle.split(" ");
        // The leading tag is only highlighted when the title has more than two space-separated parts
        String titleTag = "";
        if (datArray.length > 2) {
            titleTag = datArray[0];
        }
        int tagLen = titleTag.length();
        int restBeg = tagLen > 0 ? tagLen + 1 : 0;      // past the tag and its space, if any

        SpannableString sString = new SpannableString(poemTitle);

        // With an empty tag, this span and the bold one below cover the zero-length range 0 to 0
        // and style nothing.
        sString.setSpan(fcSpanGreen,0,tagLen,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sString.setSpan(fcSpanBlue,restBeg,titleLen,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sString.setSpan(sSpan,0,tagLen,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sString.setSpan(biSpan,restBeg,titleLen,Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        holder.guwenTitle.setText(sString);
        // Makes any clickable spans in the title respond to taps.
        holder.guwenTitle.setMovementMethod(LinkMovementMethod.getInstance());
        holder.guwenAbs.setText(dataList.get(position).contAbs);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView guwenTitle, guwenAbs;

        public ViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per inflated row, so rebinding a recycled holder only
            // sets text.
            guwenTitle = itemView.findViewById(R.id.guwenTitle);
            guwenAbs = itemView.findViewById(R.id.guwenAbs);
        }
    }
}
