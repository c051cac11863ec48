/*
 * Binds a list of PoemRecord entries to RecyclerView rows, each with a styled, clickable title
 * line and a clickable HTML abstract. onCreateViewHolder inflates the row layout, and the
 * ViewHolder caches its two TextViews. onBindViewHolder then builds a SpannableString for each
 * TextView: it colours and bolds the title, colours the author, and attaches PoemClkSpan handlers
 * that carry the record's org, title, author and uid. The four style spans are created once in the
 * constructor and reused on every bind. The adapter only reads the list it was given.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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

public class TangshiViewAdapter extends RecyclerView.Adapter<TangshiViewAdapter.ViewHolder> {

    private ForegroundColorSpan fcSpanBlue;
    private ForegroundColorSpan fcSpanGreen;
    private StyleSpan sSpan;
    private StyleSpan iSpan;
    /**
     * Used to reach PoemApplication for the font setting and as the context handed to each click
     * span.
     */
    private Activity mActivity;
    private List<PoemRecord> dataList;

    TangshiViewAdapter(Activity activity, List<PoemRecord> list){
        this.dataList = list;
        this.mActivity = activity;

        // The alpha byte 0xaa makes both colours partly transparent over the row background.
        this.fcSpanBlue = new ForegroundColorSpan(0xaa007bff);  // ARGB
        this.sSpan = new StyleSpan(Typeface.BOLD); // BOLD STYLE
        this.iSpan = new StyleSpan(Typeface.ITALIC); // ITALIC STYLE
        this.fcSpanGreen = new ForegroundColorSpan(0xaa008b8b);  // ARGB
    }

    @Override
    public TangshiViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tangshi_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TangshiViewAdapter.ViewHolder holder, final int position) {

        int title_len, all_len;

        PoemApplication mApp = (PoemApplication)mActivity.getApplication();
        // A pageFont of zero or less keeps the layout's own typeface; otherwise the chosen font is
        // passed with the row view to CommUtils.replaceFont.
        if (mApp.pageFont > 0) {
            Typeface mTypeface = CommUtils.getPageFont(mApp);
            //Setting the font to TextView
            CommUtils.replaceFont(holder.itemView, mTypeface);
        }

        String org = dataList.get(position).org;
        String title = dataList.get(position).title;
        int uid = dataList.get(position).uid;
        String author = dataList.get(position).author;
        String raw_title;

        if (author.isEmpty())  raw_title = title;
        else  raw_title = title + "　" + author;  // ideographic space between title and author

        // Example: a 4-char title and a 2-char author give a 7-char raw_title; the title spans
        // cover 0..4 and the author span covers 5..7, skipping the separator at index 4.
        all_len = raw_title.length();
        title_len = title.length();

        SpannableString es = new SpannableString(raw_title);
        es.setSpan(this.fcSpanBlue,  0, title_len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Without an author, all_len equals title_len, so a start of title_len+1 would lie past
        // the end and setSpan would throw.
        if (!author.isEmpty()) {
            es.setSpan(this.fcSpanGreen, title_len+1, all_len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        es.setSpan(this.sSpan,  0,title_len,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The second argument is true for this title span and false for the abstract span below.
        PoemClkSpan tiClkSp = new PoemClkSpan(mActivity, true);
        // Only the three known org values get setData; any other org leaves the span without data.
        if (org.equals("sanbai")){
            tiClkSp.setData("sanbai", title, author, uid);
        } else if (org.equals("shijing")){
            tiClkSp.setData("shijing", title, author, uid);
        } else if (org.equals("tsci")){
            tiClkSp.setData("tsci", title, author, uid);
        }
        es.setSpan(tiClkSp,  0,title_len,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        //注意，这一句不能省，否则点击事件无效
        holder.tangshiTitle.setText(es);
        holder.tangshiTitle.setMovementMethod(LinkMovementMethod.getInstance());

        PoemClkSpan absClkSp = new PoemClkSpan(mActivity, false);
        if (org.equals("sanbai")){
            absClkSp.setData("sanbai", title, author, uid);
        } else if (org.equals("shijing")){
            absClkSp.setData("shijing", title, author, uid);
        } else if (org.equals("tsci")){
            absClkSp.setData("tsci", title, author, uid);
        }
        String cont_abs = dataList.get(position).contAbs;
        // The stored abstract is HTML, converted with no image getter or tag handler; the click
        // span then covers its full length, so a tap anywhere on the abstract fires it.
        CharSequence cont_charSequence = Html.fromHtml(cont_abs, null, null);
        SpannableString es2 = new SpannableString(cont_charSequence);
        es2.setSpan(absClkSp,  0, cont_charSequence.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.tangshiAbs.setText(es2);
        holder.tangshiAbs.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getItemCount(){
        return dataList.size();
    }

    /**
     * Caches the two TextView lookups so that binding does not call findViewById again on recycled
     * rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tangshiTitle;
        TextView tangshiAbs;

        public ViewHolder(View view) {
            super(view);
            tangshiTitle = view.findViewById(R.id.tangshi_title);
            tangshiAbs = view.findViewById(R.id.tangshiAbs);
        }
    }
}
