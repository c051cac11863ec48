/*
 * A RecyclerView adapter for the hourly reminder list, reading three parallel lists indexed by
 * hour 0 to 23: labels, enabled flags and poem references written as "cate,index". Rows start at
 * hour 6, so row p shows hour (p + 6) % 24. Toggling a row's checkbox updates mSels and the
 * application's clock_zdian arrays, sets or cancels that hour's alarm, and then writes the clock
 * definition file. Tapping the icon or poem text of a checked row opens ZdianClockSet for that
 * hour.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ZdianItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> mDatas;
    /**
     * A value above 0 marks the hour as enabled; the checkbox handler writes 1 or 0.
     */
    private List<Integer> mSels;
    private List<String> mPoems;
    private Activity mActivity;
    /**
     * The fragment that starts ZdianClockSet.
     */
    private Fragment mFrag;

    public ZdianItemAdapter(Activity activity, List<String> datas, List<Integer> selected, List<String> sets, Fragment fragment) {
        mDatas = datas;
        mSels = selected;
        mPoems = sets;
        mActivity = activity;
        mFrag = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zdian_item, parent, false);
        return new ZdianListHolder(view);
    }

    /**
     * An empty reference shows a prompt. Otherwise the text before the comma picks the table and
     * the number after it is a 1-based index. For example, "sanbai,3" shows sanbai_author[2] + " "
     * + sanbai_title[2], and an unknown category leaves the text empty.
     */
    private void setPoemInfo(TextView zdPoem, String poem) {
        if (poem.isEmpty()) {
            zdPoem.setText("点击设置古诗");
        } else {
            String cate = poem.split(",")[0];
            int idx = Integer.parseInt(poem.split(",")[1]);

            String poemInfo = "";
            if (cate.equals("shijing")) {
                poemInfo = PoemConst.shijing_stitle[idx-1];
            } else if (cate.equals("sanbai")) {
                poemInfo = PoemConst.sanbai_author[idx-1] + " " + PoemConst.sanbai_title[idx-1];
            } else if (cate.equals("tsci")) {
                poemInfo = MingCiConst.tsci_author[idx-1] + " " + MingCiConst.tsci_title[idx-1];
            } else if (PoemConst.guwenCateInfo.containsKey(cate)){
                GuwenCate g = PoemConst.guwenCateInfo.get(cate);
                poemInfo = g.title + " " + g.chapters[idx-1];
            }

            zdPoem.setText(poemInfo);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Holders are not reused, so the listeners attached below stay tied to this row's
        // position.
        holder.setIsRecyclable(false);

        if (position % 2 == 0) {
            ((ZdianListHolder)holder).zdianSet.setImageResource(R.drawable.ic_bell);
        } else {
            ((ZdianListHolder)holder).zdianSet.setImageResource(R.drawable.ic_clock);
        }

        // Maps the row to an hour: row 0 is hour 6, row 17 is hour 23, and row 18 wraps to hour 0.
        final int hour = (position + 6) % 24;
        ((ZdianListHolder)holder).zdianCheck.setText(mDatas.get(hour));

        if (mSels.get(hour)>0) {
            ((ZdianListHolder)holder).zdianCheck.setChecked(true);
            setPoemInfo(((ZdianListHolder)holder).zdianPoem, mPoems.get(hour));
        } else {
            ((ZdianListHolder)holder).zdianCheck.setChecked(false);
            ((ZdianListHolder)holder).zdianPoem.setText("未启用");
        }

        ((ZdianListHolder)holder).zdianCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PoemApplication app = (PoemApplication) mActivity.getApplication();
                int pos = (position + 6) % 24;

                if (b) {
                    // A result of 0 or more means the hour clashes with a user-defined clock. The
                    // clash is shown, and unchecking the box fires this listener again with false.
                    // That second call runs the disable branch: it stores 0, cancels the alarm and
                    // writes the file.
                    int old = app.isUserDefClash(pos, 0);
                    if (old >=0 ) {
                        app.showClockClash(old, mActivity);
                        ((ZdianListHolder)holder).zdianCheck.setChecked(false);
                        return;
                    }
                    mSels.set(pos, 1);
                    setPoemInfo(((ZdianListHolder)holder).zdianPoem, mPoems.get(pos));
                    app.clock_zdian[pos] = "1";
                    // An hour with no chosen poem is stored as "0" in the application's poem
                    // array.
                    if (mPoems.get(pos).isEmpty()) {
                        app.clock_zdian_poem[pos] = "0";
                    } else {
                        app.clock_zdian_poem[pos] = mPoems.get(pos);
                    }

                    app.setSpecAlarm(pos);
                } else {
                    mSels.set(pos, 0);
                    ((ZdianListHolder)holder).zdianPoem.setText("未启用");
                    app.clock_zdian[pos] = "0";

                    app.cancelSpecAlarm(pos);
                }

                // Runs after both enabling and disabling, so the file always reflects the latest
                // toggle.
                app.outputClockDefFile();
            }
        });

        ((ZdianListHolder)holder).zdianSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows that are not enabled ignore taps on the icon.
                if (!((ZdianListHolder)holder).zdianCheck.isChecked())
                    return;

                int pos = (position + 6) % 24;
                Bundle bundle = new Bundle();
                bundle.putString("zdian", mDatas.get(pos));
                bundle.putString("poem", mPoems.get(pos));
                // Both the screen row and the hour index are passed, because the two differ by the
                // 6-hour offset.
                bundle.putInt("uiPos", position);
                bundle.putInt("hour", pos);

                Intent intent = new Intent(mActivity.getApplicationContext(), ZdianClockSet.class);
                intent.putExtras(bundle);

                mFrag.startActivity(intent);

            }
        });

        ((ZdianListHolder)holder).zdianPoem.setOnClickListener(new View.OnClickListener() {
            // Sends the same extras as the icon handler, so tapping the poem text or the icon
            // opens the same settings screen.
            @Override
            public void onClick(View view) {
                if (!((ZdianListHolder)holder).zdianCheck.isChecked())
                    return;

                int pos = (position + 6) % 24;
                Bundle bundle = new Bundle();
                bundle.putString("zdian", mDatas.get(pos));
                bundle.putString("poem", mPoems.get(pos));
                bundle.putInt("uiPos", position);
                bundle.putInt("hour", pos);

                Intent intent = new Intent(mActivity.getApplicationContext(), ZdianClockSet.class);
                intent.putExtras(bundle);

                mFrag.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Holds the checkbox, poem text and icon views of one row, looked up once when the row is
     * created.
     */
    class ZdianListHolder extends RecyclerView.ViewHolder {
        CheckBox zdianCheck;
        TextView zdianPoem;
        ImageView zdianSet;

        public ZdianListHolder(View v) {
            super(v);
            zdianCheck = v.findViewById(R.id.zdianCheck);
            zdianPoem = v.findViewById(R.id.zdianPoem);
            zdianSet = v.findViewById(R.id.zdianSetImg);
        }
    }
}
