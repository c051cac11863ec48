/*
 * Binds search-result records to rows with a colored, clickable title and an HTML abstract. For
 * each row it infers the collection category from the prefix of the record's org text and splits
 * the title into poem title and author, coloring the first part blue and the rest green. In the
 * default mode both texts carry PoemClkSpan links with the category, title, author and uid. After
 * setClockFlag or setNavFlag, tapping either text instead builds an intent aimed at ZdianClockSet
 * or AuthorsActivity, hands it back as the activity result and finishes the activity.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mActivity;
    /**
     * The same list object the caller holds, read by position on each bind.
     */
    private List<PoemRecord> mDatas;

    private ForegroundColorSpan fcSpanBlue;
    private ForegroundColorSpan fcSpanGreen;
    private StyleSpan sSpan;
    private StyleSpan biSpan;

    /**
     * Extra index forwarded to the click spans only when it is above 0.
     */
    private int mFragInd=0;
    /**
     * When both flags are set, isClock decides the intent target; either flag replaces the reading
     * links with picker clicks.
     */
    private boolean isClock=false;
    private boolean isNav=false;
    
    public SearchAdapter(Activity activity, List<PoemRecord> datas) {
        mDatas = datas;
        this.mActivity = activity;
        fcSpanBlue = new ForegroundColorSpan(0xAA007BFF);
        sSpan = new StyleSpan(Typeface.BOLD);
        fcSpanGreen = new ForegroundColorSpan(0xAA008B8B);
        biSpan = new StyleSpan(Typeface.BOLD_ITALIC);
    }
    
    public void setFragInd(int ind) {
        mFragInd=ind;
    }

    /**
     * No method clears these flags, so once set the mode lasts for the adapter's life.
     */
    public void setClockFlag() {
        isClock=true;
    }
    
    public void setNavFlag() {
        isNav=true;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_item, parent, false);
        
        return new SeListHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SeListHolder) {
            //判断holder是否为MyViewHolder的子类，因为上拉刷新等操作会用到FooterViewHolder
            PoemApplication mApp = (PoemApplication) mActivity.getApplication();
            // Fonts are replaced only for a non-zero page-font setting.
            if (mApp.pageFont>0) {
                Typeface pageFont=CommUtils.getPageFont(mApp);
                CommUtils.replaceFont(holder.itemView, pageFont);
            }
            
            final String poemTitle=mDatas.get(position).title;
            int titleLen=poemTitle.length();
            
            final String orgStr=mDatas.get(position).org;
            final int uid=mDatas.get(position).uid;
            String cate;
            int titlePrefLen=0;
            String curPoemTitle;
            String curPoemAuthor;
            // The category comes from the org text's prefix. An org matching none of the prefixes
            // falls to the last branch, with cate shijing and an empty title and author.
            if (orgStr.startsWith("诗经")) {
                curPoemTitle=poemTitle;
                curPoemAuthor="";
                cate="shijing";
            }
            else if (orgStr.startsWith("唐诗三百首")) {
                cate="sanbai";
                // Example: "静夜思 李白" splits into two parts, giving title 静夜思, author 李白 and a
                // highlight length of 3. With three parts, the first two form the title and the
                // third is the author. With one part, title and author stay empty.
                String[] titleParts=poemTitle.split(" ");
                if (titleParts.length>1) {
                    curPoemTitle=titleParts[0];
                    curPoemAuthor=titleParts[1];
                }
                else {
                    curPoemTitle="";
                    curPoemAuthor="";
                }
                
                if (titleParts.length>2) {
                    curPoemTitle=titleParts[0]+" "+titleParts[1];
                    curPoemAuthor=titleParts[2];
                }

                // The highlight length follows the chosen title, so with three parts it spans both
                // words and the space between them.
                titlePrefLen=curPoemTitle.length();
            }
            else if (orgStr.startsWith("唐宋名家词选")) {
                cate="tsci";
                String[] titleParts=poemTitle.split(" ");
                if (titleParts.length>1) {
                    curPoemTitle=titleParts[0];
                    curPoemAuthor=titleParts[1];
                    titlePrefLen=curPoemTitle.length();
                }
                else {
                    curPoemTitle=poemTitle;
                    curPoemAuthor="";
                }
                
            } 
            else if (orgStr.startsWith("千家诗")) {
                cate="qjs";
                String[] titleParts=poemTitle.split(" ");
                if (titleParts.length>1) {
                    // These rows take their title and author from fixed tables at uid-1 instead of
                    // from the split text, while the highlight still covers only the first word.
                    curPoemTitle = PoemWenConst.qjs_read_title[uid-1];
                    curPoemAuthor = PoemWenConst.qjs_read_author[uid-1];
                    titlePrefLen=titleParts[0].length();
                }
                else {
                    curPoemTitle=poemTitle;
                    curPoemAuthor="";
                }
                
            } else {
                cate="shijing";
                curPoemTitle="";
                curPoemAuthor="";
            }
            final String curPoemCate=cate;

            
            SpannableString ssb = new SpannableString(poemTitle);
            if (titlePrefLen>0) {
                // Example: for "静夜思 李白" with length 3, blue covers 0–3 and green starts at 4,
                // after the space, running to 6. Without a highlight length the whole title is
                // blue.
                ssb.setSpan(fcSpanBlue, 0, titlePrefLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.setSpan(fcSpanGreen, titlePrefLen+1, titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else
                ssb.setSpan(fcSpanBlue, 0, titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // In picker mode no link span is added, so the plain click listener below handles
            // taps.
            if (!isClock && !isNav) {
                PoemClkSpan clkspan=new PoemClkSpan(mActivity, false);
                clkspan.setData(cate, curPoemTitle, curPoemAuthor, uid);
                if (mFragInd>0)
                   clkspan.addFragInd(mFragInd);
                ssb.setSpan(clkspan, 0, titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            ((SeListHolder) holder).poemTitleSe.setText(ssb);

            if (isClock || isNav) {
                ((SeListHolder) holder).poemTitleSe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=null;
                        if (isClock)
                            intent = new Intent(mActivity, ZdianClockSet.class);
                        else
                            intent=new Intent(mActivity,AuthorsActivity.class);
                        intent.putExtra("cate", curPoemCate);
                        intent.putExtra("uid", uid);
                        intent.putExtra("title", poemTitle);
                        // The intent is never started; it only carries cate, uid and title back to
                        // the caller through setResult.
                        mActivity.setResult(Activity.RESULT_OK,intent);
                        mActivity.finish();

                    }
                });
            }
            else
                ((SeListHolder) holder).poemTitleSe.setMovementMethod(LinkMovementMethod.getInstance());

            
            ((SeListHolder) holder).poemOrgSe.setVisibility(View.GONE);
            
            // The abstract is stored as HTML, and the link span covers the whole parsed text, so a
            // tap anywhere on it opens the same poem.
            Spanned htmlstr = Html.fromHtml(mDatas.get(position).contAbs,null,null);
            ssb = new SpannableString(htmlstr);
            if (!isClock && !isNav) {
                PoemClkSpan contLink = new PoemClkSpan(mActivity, false);
                contLink.setData(cate, curPoemTitle, curPoemAuthor, uid);
                if (mFragInd > 0)
                    contLink.addFragInd(mFragInd);

                ssb.setSpan(contLink, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            ((SeListHolder) holder).contentAbsSe.setText(ssb);
            if (isClock || isNav) {
                ((SeListHolder) holder).contentAbsSe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=null;
                        if (isClock)
                            intent = new Intent(mActivity, ZdianClockSet.class);
                        else
                            intent=new Intent(mActivity,AuthorsActivity.class);
                        intent.putExtra("cate", curPoemCate);
                        intent.putExtra("uid", uid);
                        intent.putExtra("title", poemTitle);
                        mActivity.setResult(Activity.RESULT_OK,intent);
                        mActivity.finish();
                    }
                });
            } else
                ((SeListHolder) holder).contentAbsSe.setMovementMethod(LinkMovementMethod.getInstance());


        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
    /**
     * Holds the three text views of a search_item row; the org view exists but is hidden at bind
     * time.
     */
    class SeListHolder extends RecyclerView.ViewHolder {
        TextView poemTitleSe;
        TextView poemOrgSe;
        TextView contentAbsSe;


        public SeListHolder(View view) {
            super(view);
            poemTitleSe = view.findViewById(R.id.poem_title_se);
            poemOrgSe = view.findViewById(R.id.poem_org_se);
            contentAbsSe = view.findViewById(R.id.contentAbsSe);


        // 为摘要文本框设定靠左对齐
           contentAbsSe.setGravity(Gravity.LEFT);
       }
    }
}
