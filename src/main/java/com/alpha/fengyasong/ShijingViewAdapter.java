/*
 * Lists poems with a two-colored title and an HTML abstract, both linked through PoemClkSpan to
 * the poem in category shijing by uid. The leading words of the title are green italic and the
 * remaining words blue bold. The title link is built with the PoemClkSpan flag set to true and the
 * abstract link with it set to false.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ShijingViewAdapter extends RecyclerView.Adapter<ShijingViewAdapter.ViewHolder>{
    private List<PoemRecord> dataList;
    private Activity mActivity;

    private ForegroundColorSpan fcSpanBlue;
    private ForegroundColorSpan fcSpanGreen;
    private StyleSpan sSpan;
    private StyleSpan iSpan;
    
    ShijingViewAdapter(Activity activity, List<PoemRecord> list) {
        dataList = list;
        this.mActivity = activity;
        fcSpanBlue = new ForegroundColorSpan(0xAA007BFF);
        sSpan = new StyleSpan(Typeface.BOLD);
        
        iSpan = new StyleSpan(Typeface.ITALIC);
        
        fcSpanGreen = new ForegroundColorSpan(0xAA28A745);
        
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView shijing_title;
        TextView shijingAbs;
        
        public ViewHolder(View view){
            super(view);
            shijing_title = view.findViewById(R.id.shijing_title);
            shijingAbs = view.findViewById(R.id.shijingAbs);
           
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int i){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shijing_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int i){
        String poemTitle=dataList.get(i).title;

        final int uid=dataList.get(i).uid;
        int titleLen=poemTitle.length();
        
        // Example: "周南 关雎" gives a length of 2, so 0–2 is green italic and 3 to the end is blue
        // bold. "国风 周南 关雎" gives 2 + 2 + 1 = 5, which covers the first two words and the space
        // between them.
        int fstWordLen = 0;
        String[] titSp=poemTitle.split(" ");
        
        if (titSp.length>1)
            fstWordLen = titSp[0].length();
        else 
            fstWordLen = 0;
        if (titSp.length>2)
        {
            fstWordLen += titSp[1].length()+1;
        }
        
        SpannableString ssb = new SpannableString(poemTitle);
        ssb.setSpan(fcSpanGreen, 0, fstWordLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(fcSpanBlue, fstWordLen+1, titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ssb.setSpan(iSpan, 0, fstWordLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(sSpan, fstWordLen+1, titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        //调用该方法后，诗经篇目可点
        PoemClkSpan clkspan = new PoemClkSpan(mActivity, true);
        clkspan.setData("shijing", poemTitle, "", uid);
        // The link spans the whole title on top of the color and style spans, and it passes the
        // full title text with an empty author.
        ssb.setSpan(clkspan, 0, titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        holder.shijing_title.setText(ssb);
        // Without LinkMovementMethod the click spans would not receive taps.
        holder.shijing_title.setMovementMethod(LinkMovementMethod.getInstance());
        
        PoemClkSpan contLink = new PoemClkSpan(mActivity, false);
        contLink.setData("shijing", poemTitle, "", uid);
        // The abstract is parsed from HTML before the link is applied over its full length.
        Spanned htmlstr = Html.fromHtml(dataList.get(i).contAbs,null,null);
        ssb=new SpannableString(htmlstr);
        ssb.setSpan(contLink, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        holder.shijingAbs.setText(ssb);
        holder.shijingAbs.setMovementMethod(LinkMovementMethod.getInstance());

      
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

}
