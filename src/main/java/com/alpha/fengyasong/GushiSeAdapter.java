/*
 * Binds search results, a list of PoemRecord, into rows that show a two-colour title and an HTML
 * abstract. Each title is split by category into a first and a second name; these set the colour
 * boundary and are passed to the poem link. The host must be GushiSearchAct. Its isClock flag
 * switches between link mode, where PoemClkSpan spans open the poem, and pick mode, where a tap
 * returns cate, uid and title in a ZdianClockSet intent as the activity's result and finishes it.
 * The page font is applied on each bind.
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

public class GushiSeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PoemRecord> mDatas;
    private Activity mActivity;

    /**
     * One span object per colour is shared by every row; colours are ARGB ints.
     */
    private ForegroundColorSpan fcSpanBlue;
    private ForegroundColorSpan fcSpanGreen;
    private StyleSpan sSpan;

    public GushiSeAdapter(Activity activity, List<PoemRecord> mDatas) {
        this.mDatas = mDatas;
        this.mActivity = activity;
        this.fcSpanBlue = new ForegroundColorSpan(0xAA007BFF);
        this.sSpan = new StyleSpan(Typeface.BOLD);
        this.fcSpanGreen = new ForegroundColorSpan(0xAA008B8B);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new GushiSeListHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof GushiSeListHolder) {
            /*
             * Set font family according to application data.
             */
            PoemApplication application = (PoemApplication)mActivity.getApplication();
            // Checked on every bind, so each row follows the current pageFont; a value of 0 skips
            // the replacement.
            if (application.pageFont > 0) {
                Typeface mTf = CommUtils.getPageFont(application);
                CommUtils.replaceFont(holder.itemView,mTf);
            }

            final String poemCate = mDatas.get(position).cate;
            final String poemTitle = mDatas.get(position).title;
            final int len0 = poemTitle.length();                // title显示不同颜色时，标题字符数量。
            final int uid = mDatas.get(position).uid;

            String firstName = "";
            String secondName = "";
            int spPosit = 0;    // 标题第一部分的长度，大于0时两部分分色显示
            // With two parts, each part becomes one name. With three or more, the first two parts
            // are rejoined with a space as firstName and the third is secondName, so "AA BB CC"
            // gives spPosit 5. A one-part title leaves firstName empty and spPosit 0, so the whole
            // title turns blue.
            if (poemCate.equals("sanbai")) {
                String[] str0 =  poemTitle.split(" ");
                // title有两部分时，第二部分显示不同颜色
                if (str0.length > 1) {
                    firstName = str0[0];
                    secondName = str0[1];
                }
                if (str0.length > 2) {
                    firstName = str0[0] + ' ' + str0[1];
                    secondName = str0[2];
                }
                spPosit = firstName.length();
            } else if (poemCate.equals("tsci")) {
                String[] str0 = poemTitle.split(" ");
                if (str0.length > 1) {
                    firstName = str0[0];
                    secondName = str0[1];
                    spPosit = firstName.length();
                } else {
                    firstName = poemTitle;
                }
            } else if (poemCate.equals("qjs")) {
                String[] str0 = poemTitle.split(" ");
                if (str0.length > 1) {
                    // 标题和作者取自常量表，下标为 uid - 1
                    firstName = PoemWenConst.qjs_read_title[uid - 1];
                    secondName = PoemWenConst.qjs_read_author[uid - 1];
                    // The colour split still comes from the title's own first part, not from the
                    // name looked up in the table.
                    spPosit = str0[0].length();
                } else {
                    firstName = poemTitle;
                }
            } else {
                firstName = poemTitle;
            }

            SpannableString poemTitleSe = new SpannableString(poemTitle);

            // Green starts one past spPosit to skip the separating space: for "AAA BB" (length 6),
            // spPosit is 3, blue covers 0..3 and green covers 4..6.
            if (spPosit > 0) {
                poemTitleSe.setSpan(this.fcSpanBlue, 0, spPosit, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                poemTitleSe.setSpan(this.fcSpanGreen, spPosit + 1, len0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                poemTitleSe.setSpan(this.fcSpanBlue, 0, len0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // The cast ties this adapter to GushiSearchAct; any other host throws
            // ClassCastException.
            boolean isClock = ((GushiSearchAct)mActivity).isClock;

            if (!isClock) {

                PoemClkSpan clickableSpan = new PoemClkSpan(mActivity, false);
                clickableSpan.setData(poemCate,firstName,secondName,uid);
                // The link covers the whole title on top of the colour spans, so a tap anywhere on
                // it opens the poem with the names worked out above.
                poemTitleSe.setSpan(clickableSpan, 0, len0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            }

            ((GushiSeListHolder)holder).poemTitleSe.setText(poemTitleSe);
            // In pick mode the title has no link span; a plain click listener hands the choice
            // back, with setResult before finish so the intent reaches the caller.
            if (isClock) {
                ((GushiSeListHolder) holder).poemTitleSe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ZdianClockSet.class);
                        intent.putExtra("cate", poemCate);
                        intent.putExtra("uid", uid);
                        intent.putExtra("title", poemTitle);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    }
                });
            }
            else {
                ((GushiSeListHolder) holder).poemTitleSe.setMovementMethod(LinkMovementMethod.getInstance());
            }
            ((GushiSeListHolder)holder).poemOrgSe.setVisibility(View.GONE);

            String contentAb = mDatas.get(position).contAbs;

            // The abstract is stored as HTML; fromHtml, with no image getter and no tag handler,
            // turns it into styled text before the link span is laid over its full length.
            SpannableString spString = new SpannableString(Html.fromHtml(contentAb,null,null));

            // An empty abstract gets no span.
            if (!isClock && spString.length() > 0) {
                PoemClkSpan clickableSpan2 = new PoemClkSpan(mActivity, false);
                clickableSpan2.setData(poemCate,firstName,secondName,uid);
                spString.setSpan(clickableSpan2, 0, spString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            ((GushiSeListHolder)holder).contentAbsSe.setText(spString);
            if (isClock){
                ((GushiSeListHolder) holder).contentAbsSe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ZdianClockSet.class);
                        intent.putExtra("cate", poemCate);
                        intent.putExtra("uid", uid);
                        intent.putExtra("title", poemTitle);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    }
                });
            }
            else {
                ((GushiSeListHolder) holder).contentAbsSe.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class GushiSeListHolder extends RecyclerView.ViewHolder {

        TextView poemTitleSe;
        TextView poemOrgSe;
        TextView contentAbsSe;

        public GushiSeListHolder(View itemView) {
            super(itemView);
            poemTitleSe = itemView.findViewById(R.id.poem_title_se);
            poemOrgSe = itemView.findViewById(R.id.poem_org_se);
            contentAbsSe = itemView.findViewById(R.id.contentAbsSe);
            contentAbsSe.setGravity(Gravity.CENTER);
        }
    }
}
