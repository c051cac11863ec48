/*
 * Binds clock rows for a RecyclerView from three lists matched by position: minute-of-day keys,
 * poem settings as "category,id", and selection flags where 1 means selected. Each row shows the
 * time or the hour's name and a poem summary. Tapping the summary opens ZdianClockSet, whose
 * result returns to the activity. In edit mode a checkbox writes into the selection list. The
 * lists are stored, not copied, so the activity and the adapter see each other's changes.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class ClockItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemCount uses only mKeys, so mPoems and mSels must have at least as many entries.
     */
    private List<Integer> mKeys;
    private List<String> mPoems;
    private List<Integer> mSels;
    private Activity mActivity;
    private boolean isEditable;

    public ClockItemAdapter(Activity activity, List<Integer> mkeys, List<String> mpoems, List<Integer> msel) {
        // 闹钟列表
        mKeys = mkeys;
        mPoems = mpoems;
        mSels = msel;
        mActivity = activity;
        isEditable = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.clock_item, parent,false);
        return new ClockListHolder(view);
    }

    /**
     * The id is 1-based; an unknown category shows an empty text.
     */
    private void setPoemInfo(TextView tv, String info) {
        String tvTitle = "";
        if (info.isEmpty()) {
            tv.setText("点击设置");
            return;
        } else {
            String[] pinfo = info.split(",");
            String cateId = pinfo[0];
            int poemId = Integer.parseInt(pinfo[1]);
            // 诗词提示内容
            if (cateId.equals("shijing")) {
                tvTitle = PoemConst.shijing_stitle[poemId-1];
            } else if (cateId.equals("sanbai")) {
                tvTitle = PoemConst.sanbai_author[poemId-1] + " " + PoemConst.sanbai_title[poemId-1];
            } else if (cateId.equals("tsci")) {
                tvTitle = MingCiConst.tsci_author[poemId-1] + " " + MingCiConst.tsci_title[poemId-1];
            } else if (PoemConst.guwenCateInfo.containsKey(cateId)) {
                GuwenCate gc = PoemConst.guwenCateInfo.get(cateId);
                tvTitle = gc.title + " " + gc.chapters[poemId-1];
            }
            tv.setText(tvTitle);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are never recycled, so each holder stays with the position it was first bound to.
        holder.setIsRecyclable(false);
        // 键为一天中的分钟数
        int key = mKeys.get(position);
        final int hour = key / 60;
        // Keys of 1440 or more leave the row unbound.
        if (hour >= 24) {
            return;
        }
        final int minute = key % 60;
        // Passed to the settings screen as uiPos; this is the list position plus 100, not the key.
        final int pos = position + 100;
        final PoemApplication zdApp = ((PoemApplication)mActivity.getApplication());
        // 整点显示整点名称
        if (minute <= 0) {
            ((ClockListHolder)holder).clockName.setText(zdApp.mZdianList.get(hour));
        } else {
            if (minute < 10) {
                ((ClockListHolder)holder).clockName.setText(hour + "点0" + minute + "分");
            } else {
                ((ClockListHolder)holder).clockName.setText(hour + "点" + minute + "分");
            }
        }
        // 设置诗词信息
        setPoemInfo(((ClockListHolder)holder).clockPoem, mPoems.get(position));
        ((ClockListHolder)holder).clockPoem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开诗词设置界面
                Bundle bundle=new Bundle();
                Intent setZDian = new Intent(mActivity, ZdianClockSet.class);
                // 区分整点闹铃和自定义闹铃
                if (minute <= 0) {
                    // 整点闹铃
                    bundle.putString("zdian",zdApp.mZdianList.get(hour));
                    bundle.putString("poem",mPoems.get(position));
                    bundle.putInt("uiPos", pos);
                    bundle.putInt("hour", hour);
                    setZDian.putExtras(bundle);
                } else {
                    // 自定义闹铃
                    String txt = "闹钟" + hour + "点";
                    if (minute < 10) {
                        txt = txt + "0" + minute + "分";
                    } else {
                        txt += (minute + "分");
                    }
                    bundle.putString("zdian",txt);
                    bundle.putString("poem",mPoems.get(position));
                    bundle.putInt("uiPos", pos);
                    bundle.putInt("hour", hour);
                    // Only custom rows carry the minute extra; on-the-hour rows send just the
                    // hour.
                    bundle.putInt("minute", minute);
                    setZDian.putExtras(bundle);
                }
                // The setting screen returns its result under REQUEST_CLOCK_MOD.
                mActivity.startActivityForResult(setZDian, ClocksActivity.REQUEST_CLOCK_MOD);
            }
        });
        // 删除闹钟的复选框
        if (isEditable) {
            ((ClockListHolder)holder).clockCheck.setVisibility(View.VISIBLE);
            // A flag greater than 0 shows as checked.
            if (mSels.get(position) > 0) {
                ((ClockListHolder)holder).clockCheck.setChecked(true);
            } else {
                ((ClockListHolder)holder).clockCheck.setChecked(false);
            }
        } else {
            ((ClockListHolder)holder).clockCheck.setVisibility(View.GONE);
        }
        ((ClockListHolder)holder).clockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int sel;
                if (isChecked) {
                    sel = 1;
                } else {
                    sel = 0;
                }
                // position is captured at bind time, which works because the holder is never
                // reused for another row.
                mSels.set(position, sel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mKeys.size();
    }

    /**
     * Only stores the flag; checkboxes appear or hide when the rows are next bound, so the caller
     * must refresh the list.
     */
    public void setEdit(Boolean edt) {
        // false 不可编辑，true 可编辑
        isEditable = edt;
    }

    class ClockListHolder extends RecyclerView.ViewHolder {
        TextView clockName, clockPoem;
        CheckBox clockCheck;

        public ClockListHolder(View itemView) {
            super(itemView);
            clockName = itemView.findViewById(R.id.clockName);
            clockPoem = itemView.findViewById(R.id.clockPoem);
            clockCheck = itemView.findViewById(R.id.clockCheck);
        }
    }
}
