/*
 * Shows one recommended classical line for the current double-hour (时辰), along with the lunar
 * date, solar term, hour label and a now-playing strip, and can voice the time followed by an
 * audio clip of the shown line. onCreateView builds the keyword sets and season tables that
 * getCurHourRecPoems needs, and onViewCreated wires the category popup and starts a one-minute
 * timer whose ticks reach ClockHandler on the main thread. setPoemSentence picks an entry from
 * mCurHourPoems and fills the title, sentence and explanation views. The hour state (mHour,
 * mZheng, mShike) is shared by getHourChange, setPoemSentence and the list filter, and the hour
 * arithmetic shifts epoch time by eight hours so labels follow UTC+8. The voice path chains
 * MediaPlayer completion callbacks into runPoemShiju on a worker thread, which fetches the clip
 * through handle_fys_cipher_mp3 using the startPoemCate and startPoemUid left by the last
 * setPoemSentence.
 */
package com.alpha.fengyasong;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;
import okhttp3.Response;

public class ExploreFragment extends Fragment  {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Flings on the page load another sentence; the touch listener below hands every event to
        // this detector and returns its result.
        detector = new GestureDetector(this.getContext(),new LearnGestListener());           //手势
        // Resetting oldFont lets onResume reapply the saved page font to this fresh view whenever
        // that font is not 0.
        oldFont = 0;        // a new view has the default font
        View v = inflater.inflate(R.layout.fragment_explore, container, false);  //不添加到父视图容器
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        BackImg = v.findViewById(R.id.ExploreBack);

        // Used by setPoemClick to fade in each new sentence over one second at constant speed.
        fadeInAni = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);   //添加动画
        fadeInAni.setDuration(1000);
        fadeInAni.setInterpolator(new LinearInterpolator());

        // One full turn about the icon's centre in one second, played on every refresh in
        // setPoemSentence.
        rotateAni = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAni.setDuration(1000);
        rotateAni.setRepeatCount(0);
        rotateAni.setInterpolator(new LinearInterpolator());

        nextfab = v.findViewById(R.id.nextfab);
        nextfab.setImageResource(R.drawable.ic_refresh);
        nextPoemTxt = v.findViewById(R.id.nextPoemTxt);

        // The icon and the text beside it both load another sentence; the current millisecond acts
        // as the pick, because setPoemSentence indexes the list with time modulo its size.
        nextfab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPoemSentence(System.currentTimeMillis());
            }
        });

        nextPoemTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPoemSentence(System.currentTimeMillis());
            }
        });

        lunarDateTerm = v.findViewById(R.id.LunarDateTerm);
        lunarHour = v.findViewById(R.id.LunarHour);
        // Order matters: initCateRecList fills mCateKwsList and updateCalendar(true) builds
        // mSeasonDefSet and the season fields, and both must exist before setPoemSentence in
        // onViewCreated runs getCurHourRecPoems.
        initCateRecList();

        updateCalendar(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        expName = view.findViewById(R.id.ExploreName);
        expAuthor = view.findViewById(R.id.ExploreAuthor);
        mHourSents = view.findViewById(R.id.ExpSents);
        mShiyi = view.findViewById(R.id.Shiyi);
        playInfo = view.findViewById(R.id.curPlayInfo);

        // On this first call mHour is still -1, so getHourChange reports a change, mHour is set
        // and mCurHourPoems is built before an entry is picked.
        setPoemSentence(System.currentTimeMillis());         //设置古文句子
        playInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playTitle stays empty until a visibility or resume pass copies
                // PoemApplication.playTitle, so the strip does nothing before anything has played.
                if( playTitle.equals("") ) return;
                // Opening the player is refused while clock audio is running, with a toast
                // instead.
                if( PoemApplication.clockRun || AudioControl.isClock ){
                    ToastUtil.showShortToastCenter(getActivity(),"请在闹钟语音停止后，再播放古诗文");
                }
                else {
                    Intent it = new Intent(getActivity(), PoemPlay.class);
                    it.putExtra("restore", "");
                    startActivity(it);
                }
            }
        });

        PoemApplication curApp = (PoemApplication)getActivity().getApplication();
        selRecCate = view.findViewById(R.id.selRecCate);          //类别选择
        // gRecCate (0..5) indexes mRecCates; the spaces pad the label.
        selRecCate.setText(" "+mRecCates[curApp.gRecCate]+" ");
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_sel_cate, null, false);
        // The popup is focusable and outside-touchable, so a touch outside it dismisses it.
        final PopupWindow popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        // Measuring with unspecified specs (0,0) gives the popup's natural height before it is
        // shown; the label's click handler uses that height to place it above the label.
        popView.measure(0,0);
        final int measuredHeight = popView.getMeasuredHeight();

        final CheckedTextView selZhong = popView.findViewById(R.id.sel_cate_zhong);
        final CheckedTextView selLive = popView.findViewById(R.id.sel_cate_live);
        final CheckedTextView selLove = popView.findViewById(R.id.sel_cate_love);
        final CheckedTextView selZheli = popView.findViewById(R.id.sel_cate_zheli);
        final CheckedTextView selJoy = popView.findViewById(R.id.sel_cate_joy);
        final CheckedTextView selJiaju = popView.findViewById(R.id.sel_cate_jiaju);

        // Marks the saved category; curChecked remembers the marked row so setRecCate can clear
        // its mark later.
        switch (curApp.gRecCate){
            case 0: {selZhong.setCheckMarkDrawable(R.drawable.ic_check_circle);curChecked = selZhong; break;}
            case 1: {selLive.setCheckMarkDrawable(R.drawable.ic_check_circle);curChecked = selLive; break;}
            case 2: {selLove.setCheckMarkDrawable(R.drawable.ic_check_circle);curChecked = selLove; break;}
            case 3: {selZheli.setCheckMarkDrawable(R.drawable.ic_check_circle);curChecked = selZheli; break;}
            case 4: {selJoy.setCheckMarkDrawable(R.drawable.ic_check_circle);curChecked = selJoy; break;}
            case 5: {selJiaju.setCheckMarkDrawable(R.drawable.ic_check_circle);curChecked = selJiaju; break;}
        }
        // Each row passes its own index and view, plus the 综合推荐 row as the fallback used when the
        // chosen category has no lines for this hour, and then closes the popup.
        selZhong.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {setRecCate(0, selZhong, selZhong);popWindow.dismiss();}});
        selLive.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {setRecCate(1, selLive, selZhong);popWindow.dismiss();}});
        selLove.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {setRecCate(2, selLove, selZhong);popWindow.dismiss();}});
        selZheli.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {setRecCate(3, selZheli, selZhong);popWindow.dismiss();}});
        selJoy.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {setRecCate(4, selJoy, selZhong);popWindow.dismiss();}});
        selJiaju.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {setRecCate(5, selJiaju, selZhong);popWindow.dismiss();}});

        checkShiyi = popView.findViewById(R.id.is_show_shiyi);
        checkShiyi.setChecked(curApp.gShowShiyi);
        if(!curApp.gShowShiyi) { mShiyi.setVisibility(View.GONE); }
        // Toggles the global explanation flag, saves it under "shiyi" as 1 or 0, and shows or
        // hides the explanation view to match.
        checkShiyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curApp.gShowShiyi) {
                    checkShiyi.setChecked(false); curApp.gShowShiyi = false;
                    SharedPreferencesUtil.setInt(getActivity().getApplicationContext(), "shiyi", 0);
                    mShiyi.setVisibility(View.GONE);
                }else{
                    checkShiyi.setChecked(true); curApp.gShowShiyi = true;
                    SharedPreferencesUtil.setInt(getActivity().getApplicationContext(), "shiyi", 1);
                    mShiyi.setVisibility(View.VISIBLE);
                }
            }
        });

        selRecCate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Places the popup so its bottom sits 10px above the label's top edge; e.g. a
                // label at y=1500 with a popup 400px tall gives y=1090.
                popWindow.showAtLocation(view, 0, location[0], location[1] - measuredHeight - 10);
            }
        });

        // mInited gates the refresh in setUserVisibleHint and onResume, which can run before these
        // views are found.
        mInited = true;
        // Created on the main thread; later steps post toasts and delayed playback through it.
        msgHandler = new Handler();
        handler = new ClockHandler();

        if (timer1 != null) timer1.cancel();   // the view was made again: one timer only
        timer1 = new Timer();                  //1分钟执行一次
        // The first run is set to the start of the current minute, which has already passed, so
        // the fixed-rate timer fires at once and then every 60 s on the phone's minute boundary.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DATE),mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE),0);
        timer1.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so it only sends a message and
                // lets ClockHandler touch the views on the main thread.
                handler.sendEmptyMessage(8);        //message中的what数要是独一无二的
            }
        }, mCalendar.getTime(), 60*1000);         //每60000ms执行一次
    }

    /**
     * Built in onViewCreated with the no-argument constructor, so it runs on the main looper; it
     * passes running=true, which makes timer ticks the one path that refreshes at the top of the
     * hour.
     */
    private class ClockHandler extends Handler {    //timer for tick update
        public void handleMessage(Message msg) {    // update the UI
            super.handleMessage(msg);
            switch (msg.what) {
                case 8:
                    long curMsec = System.currentTimeMillis();
                    setTimeView(curMsec,true);        //整点时刷新诗句
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignores ids outside 0..5 and the category already chosen. Otherwise it moves the check mark,
     * saves the id as "rec" and rebuilds the list. If the new list is empty it shows a toast,
     * reverts to 综合推荐 and returns without picking, so the shown line stays; e.g. choosing 2 at an
     * hour with no matching lines ends with 0 saved.
     */
    private void setRecCate(int cateId,CheckedTextView selView,CheckedTextView defaultView){
        if(cateId >= 0 && cateId <=5) {
            PoemApplication curApp = (PoemApplication) getActivity().getApplication();
            if(cateId != curApp.gRecCate) {
                curChecked.setCheckMarkDrawable(null); curChecked = selView;
                selView.setCheckMarkDrawable(R.drawable.ic_check_circle);
                curApp.gRecCate = cateId;
                SharedPreferencesUtil.setInt(curApp.getApplicationContext(),"rec",curApp.gRecCate);
                selRecCate.setText(" "+mRecCates[curApp.gRecCate]+" ");
                getCurHourRecPoems();
                if(mCurHourPoems.size()<=0){
                    ToastUtil.showShortToastCenter(getActivity(),"当前时段，所选类别的诗句数量不足\n\n将切换到“综合推荐”");
                    curChecked.setCheckMarkDrawable(null);
                    curChecked = defaultView;
                    defaultView.setCheckMarkDrawable(R.drawable.ic_check_circle);
                    curApp.gRecCate = 0;
                    SharedPreferencesUtil.setInt(curApp.getApplicationContext(),"rec",curApp.gRecCate);
                    selRecCate.setText(" "+mRecCates[curApp.gRecCate]+" ");
                    getCurHourRecPoems();
                    return;
                }
                setPoemSentence(System.currentTimeMillis());
            }
        }
    }

    /**
     * mSeason1 comes from the lunar month, e.g. 四月 gives 夏. mSeason2 is set only for the four term
     * and month pairs below. Otherwise it is empty.
     */
    private void updateCurSeason(String month,String solarTerm){
        mMonth = month; mSolarTerm = solarTerm;
        if(month.equals("正月") || month.equals("二月") || month.equals("三月")){ mSeason1 = "春";}
        else if(month.equals("四月") || month.equals("五月") || month.equals("六月")){mSeason1 = "夏";}
        else if(month.equals("七月") || month.equals("八月") || month.equals("九月")){mSeason1 = "秋";}
        else if(month.equals("十月") || month.equals("冬月") || month.equals("腊月")){mSeason1 = "冬";}

        // mSeason2 adds a second season for these term and month pairs; e.g. 谷雨 in 四月 gives 春
        // alongside mSeason1 夏, so lines tagged with either season match.
        if(solarTerm.equals("大寒") && month.equals("正月") ){  mSeason2 = "冬"; }
        else if(solarTerm.equals("谷雨") && month.equals("四月") ){  mSeason2 = "春"; }
        else if( (solarTerm.equals("大暑") || solarTerm.equals("立秋")) && month.equals("七月") ){  mSeason2 = "夏"; }
        else if( solarTerm.equals("霜降") && month.equals("十月") ){  mSeason2 = "秋"; }
        else { mSeason2 = ""; }
    }

    /**
     * First-time setup: besides the season fields, it builds the set that decides which time tags
     * count as seasonal and an empty mSeasonPoems. Later calls use updateCurSeason alone.
     */
    private void setCurSeason(String month,String solarTerm){
        updateCurSeason(month, solarTerm);
        // A tag found in this set is read as seasonal and matched against the season, month or
        // solar term. Any other tag except 白天 is read as an hour tag.
        String[] seasonDef = {"白露","立春","清明","谷雨","立夏","立秋","冬至",
                "春","夏","秋","冬","正月","二月","三月","四月","五月","六月","七月","八月","九月","十月","冬月","腊月"};
        mSeasonDefSet = new HashSet<>(Arrays.asList(seasonDef));
        mSeasonPoems = new ArrayList<>();
    }

    /**
     * The keyword sets for categories 1..5 sit at indexes 0..4, so gRecCate n uses
     * mCateKwsList[n-1]. 综合推荐 (0) has no set and accepts every record that has keywords.
     */
    private void initCateRecList(){
        mCurHourPoems = new ArrayList<>();
        String[] exclusive={"生活态度","辛苦工作","行乐节制","修身","励志","成长","挫折","才华","气节","专业","机遇","有失有得","相思","豪情"}; //专属
        String[] loveKws={"爱情","友情","亲情"};            //爱友情
        String[] philKws={"哲理","历史","旅行","自然之美"};   //哲理类
        String[] leisureKws={"欢乐","祝福","行乐","赞美","知音","闲适","陪伴","豪迈","共鸣"}; //闲乐类
        String[] jinju={"金句"};
        mCateKwsList[0] = new HashSet<>(Arrays.asList(exclusive));
        mCateKwsList[1] = new HashSet<>(Arrays.asList(loveKws));
        mCateKwsList[2] = new HashSet<>(Arrays.asList(philKws));
        mCateKwsList[3] = new HashSet<>(Arrays.asList(leisureKws));
        mCateKwsList[4] = new HashSet<>(Arrays.asList(jinju));
    }

    /**
     * Rebuilds mCurHourPoems from PoemRecSent.rec_sents for the current mHour, season and
     * category; the method reads mHourDefs[mHour], so mHour must already be 0..11.
     */
    private void getCurHourRecPoems(){
        // Source keys in the same order as the rows of PoemRecSent.rec_sents; Categories[j] is
        // stored with each kept line so setPoemSentence can look up its title.
        String[] Categories = {"shijing","sanbai","szj","qzw","qjs","slqms","slqmx","tsci"};
        String[] subs;
        PoemApplication curApp = (PoemApplication) getActivity().getApplication();
        mCurHourPoems.clear();
        for(int j=0;j<Categories.length;j++) {
            for (int i = 0; i < PoemRecSent.rec_sents[j].length; i++) {              // |1-2-......|
                // Record fields are uid | keywords | time tags | one or more sentence lines |
                // explanation. A record with fewer than five fields, or with no keywords, is
                // skipped. String.split drops trailing empty fields, so an empty explanation
                // shortens the record.
                subs = PoemRecSent.rec_sents[j][i].split("\\|");
                if (subs.length < 5 || subs[1].isEmpty()) continue;
                // For a specific category, one keyword from the comma list that appears in that
                // category's set is enough to keep the record.
                if( curApp.gRecCate > 0 ) {      // 不是综合推荐
                    String[] gens = subs[1].split(",");
                    boolean myKey = false;
                    for (int k = 0; k < gens.length; k++) {
                        if (mCateKwsList[curApp.gRecCate-1].contains(gens[k])) { myKey = true; break; }
                    }
                    if (!myKey) continue;    //不符合当前的子类
                }

                boolean noLimit = true;
                // A record with time tags is kept only if each kind of tag that appears has at
                // least one match; e.g. tags 秋,夜 at mHour 0 pass in autumn but fail in spring on
                // the season.
                if (!subs[2].isEmpty()) {         //有时令限制，需要符合
                    boolean seasonGiven = false,seasonCompatible = false,hourGiven = false,hourCompatible = false;
                    String[] mTimes = subs[2].split(",");
                    for (int k = 0; k < mTimes.length; k++) {
                        if( mSeasonDefSet.contains(mTimes[k]) ) {
                            seasonGiven = true;
                            if( mTimes[k].equals(mSeason1) || mTimes[k].equals(mSeason2) || mTimes[k].equals(mMonth) || mTimes[k].equals(mSolarTerm)){
                                seasonCompatible = true;
                            }
                        }else if( !mTimes[k].equals("白天") ){
                            for(int s=0;s< mHourDefs[mHour].length;s++){
                                if( mTimes[k].equals(mHourDefs[mHour][s]) ){
                                    hourCompatible = true;
                                }
                            }
                            hourGiven = true;
                        }
                    }

                    if( (seasonGiven && !seasonCompatible) || (hourGiven && !hourCompatible) ){      //不符合时令或时辰
                        noLimit = false;
                    }
                }
                // Sentence lines are joined with "\n". The last field becomes the fourth field and
                // is shown as the explanation (释义).
                if (noLimit) {
                    String shiyi = subs[subs.length - 1];
                    String sents = subs[3];
                    for (int k = 4; k <= subs.length-2; k++) sents += "\n" + subs[k];
                    // Example: fields 12|爱情|夜|A|B|note from source j=1 become
                    // "12|A\nB|sanbai|note", the four-field form that setPoemSentence requires.
                    mCurHourPoems.add(subs[0] + "|" + sents+"|"+Categories[j]+"|"+shiyi);       //uid|sents|cate|shiyi
                }
            }
        }
    }

    //获取当前小时和节气，以便为设置句子提供素材
    private void getCurHourPoems() {
        // Sorts the three timed tables (shijingTime, sanbaiTime, tsCiTime) into mSeasonPoems and
        // the per-hour lists mHourPoems. Each record holds fields 0 and 1 followed by tags from
        // field 2 on, and a record's uid is its 1-based row position.
        String[] subs;
        boolean seasonCompatible, hourGiven, seasonGiven;
        for (int i = 0; i < PoemTime.shijingTime.length; i++) {              // |1-2-......|
            subs = PoemTime.shijingTime[i].split("\\|");
            if (subs.length < 3) continue;
            int uid = i + 1;
            seasonCompatible = false;
            hourGiven = false;
            seasonGiven = false;
            for (int k = 2; k < subs.length; k++) {
                if( mSeasonDefSet.contains(subs[k]) ) {
                    seasonGiven = true;
                    if( subs[k].equals(mSeason1) || subs[k].equals(mSeason2) || subs[k].equals(mMonth) || subs[k].equals(mSolarTerm)){
                        seasonCompatible = true;
                    }
                }else if( !subs[k].equals("白天") ){
                    hourGiven = true;
                }
            }

            // Seasonal only: the record matches the current season and carries no hour tag other
            // than 白天.
            if( seasonCompatible && !hourGiven){          // 仅有季节节气限制，且符合
                mSeasonPoems.add(subs[0]+"|"+subs[1]+"|shijing");
            }
            // Each non-season tag is compared with all twelve hour definitions, so a tag shared by
            // several double-hours files the record under each of them; e.g. 夜 lands under hours
            // 0, 1, 2, 10 and 11.
            if( !seasonGiven || seasonCompatible ) {      // 无季节节气限制或符合
                for (int k = 2; k < subs.length; k++) {
                    if( mSeasonDefSet.contains(subs[k]) ) continue;
                    for (int j = 0; j < 12; j++) {
                        for(int z=0;z< mHourDefs[j].length;z++){
                            if (subs[k].equals(mHourDefs[j][z])) mHourPoems[j].add(subs[0] + "|" + subs[1] + "|shijing|"+uid);
                        }
                    }
                }
            }
        }

        // Same rules as the loop above, applied to sanbaiTime under the key sanbai.
        for (int i = 0; i < PoemTime.sanbaiTime.length; i++) {              // |1-2-......|
            subs = PoemTime.sanbaiTime[i].split("\\|");
            if (subs.length < 3) continue;
            int uid = i + 1;
            seasonCompatible = false;
            hourGiven = false;
            seasonGiven = false;
            for (int k = 2; k < subs.length; k++) {
                if( mSeasonDefSet.contains(subs[k]) ) {
                    seasonGiven = true;
                    if( subs[k].equals(mSeason1) || subs[k].equals(mSeason2) || subs[k].equals(mMonth) || subs[k].equals(mSolarTerm)){
                        seasonCompatible = true;
                    }
                }else if( !subs[k].equals("白天") ){
                    hourGiven = true;
                }
            }

            if( seasonCompatible && !hourGiven){          // 仅有季节节气限制，且符合
                mSeasonPoems.add(subs[0]+"|"+subs[1]+"|sanbai");
            }
            if( !seasonGiven || seasonCompatible ) {      // 无季节节气限制或符合
                for (int k = 2; k < subs.length; k++) {
                    if( mSeasonDefSet.contains(subs[k]) ) continue;
                    for (int j = 0; j < 12; j++) {
                        for(int z=0;z< mHourDefs[j].length;z++){
                            if (subs[k].equals(mHourDefs[j][z])) mHourPoems[j].add(subs[0] + "|" + subs[1] + "|sanbai|"+uid);
                        }
                    }
                }
            }
        }

        // Same rules again, applied to tsCiTime under the key tsci.
        for (int i = 0; i < MingCiTime.tsCiTime.length; i++) {              // |1-2-......|
            subs = MingCiTime.tsCiTime[i].split("\\|");
            if (subs.length < 3) continue;
            int uid = i + 1;
            seasonCompatible = false;
            hourGiven = false;
            seasonGiven = false;
            for (int k = 2; k < subs.length; k++) {
                if( mSeasonDefSet.contains(subs[k]) ) {
                    seasonGiven = true;
                    if( subs[k].equals(mSeason1) || subs[k].equals(mSeason2) || subs[k].equals(mMonth) || subs[k].equals(mSolarTerm)){
                        seasonCompatible = true;
                    }
                }else if( !subs[k].equals("白天") ){
                    hourGiven = true;
                }
            }

            if( seasonCompatible && !hourGiven){          // 仅有季节节气限制，且符合
                mSeasonPoems.add(subs[0]+"|"+subs[1]+"|tsci");
            }
            if( !seasonGiven || seasonCompatible ) {      // 无季节节气限制或符合
                for (int k = 2; k < subs.length; k++) {
                    if( mSeasonDefSet.contains(subs[k]) ) continue;
                    for (int j = 0; j < 12; j++) {
                        for(int z=0;z< mHourDefs[j].length;z++){
                            if (subs[k].equals(mHourDefs[j][z])) mHourPoems[j].add(subs[0] + "|" + subs[1] + "|tsci|"+uid);
                        }
                    }
                }
            }
        }
    }
    /**
     * The whole sentence becomes one clickable span carrying the source, title, author, uid and
     * the "ref" text (lines joined with "|"); PoemClkSpan decides what a tap does.
     */
    private void setPoemClick(TextView tv,String sent,Bundle bd){                   //设置句子的点击响应
        String cate = bd.getString("cate");
        String title = bd.getString("title");
        String author = bd.getString("author");
        int uid = bd.getInt("uid");
        String comment = bd.getString("ref");
        PoemClkSpan sp = new PoemClkSpan(getActivity(),false);
        sp.setData(cate,title,author,uid);
        sp.addRef(comment);
        SpannableString sstrSents = new SpannableString(sent);
        sstrSents.setSpan(sp,0,sent.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setText(sstrSents);
        tv.setMovementMethod(LinkMovementMethod.getInstance());                	//ClickableSpan只有点击后效果才显示，这个要加上
        tv.startAnimation(fadeInAni);
    }

    /**
     * Same arithmetic as getHourChange, but it changes no state. It returns true when the
     * double-hour index or its 初/正 half differs from the one shown; quarter changes are ignored,
     * so callers refresh at most once per clock hour.
     */
    private boolean isHourChange(long curMsGmt8) {
        long hours = curMsGmt8/3600000L + 8;    //每小时有3,600,000ms,上面是从1970.1.1开始计算，+8是从北京0时开始计算
        long mins  = curMsGmt8/900000L + 32;
        int shike  = (int)( mins % 4 );
        int nextHour = (int)(hours % 24);
        // Double-hour index: clock hours 23 and 0 give 0 (子), 1 and 2 give 1 (丑), and 21 and 22
        // give 11 (亥).
        int tmpHour = ((nextHour+1)/2)%12;
        int zheng = nextHour % 2;
        return !(tmpHour == mHour && zheng == mZheng);
    }

    /**
     * Both arrays are indexed by the double-hour 0..11, with 0 being the one that spans 23:00 to
     * 01:00.
     */
    private static final String[] zhongHour = {"子","丑","寅","卯","辰","巳","午","未","申","酉","戌","亥"};
    private static final String[] hourName = {"夜半","鸡鸣","平旦","日出","食时","隅中","日中","日昳","晡时","日入","黄昏","人定"};

    private int getHourChange(long curMsGmt8) {      //若时辰、正初与时刻均未变化，返回-1
        long hours = curMsGmt8/3600000L + 8;    //每小时有3,600,000ms,上面是从1970.1.1开始计算，+8是从北京0时开始计算
        // Quarter within the hour: 900000 ms is 15 minutes, and 32 quarters make the eight-hour
        // shift; e.g. 10:40 gives quarter 2.
        long mins  = curMsGmt8/900000L + 32;
        int shike  = (int)( mins % 4 );
        int nextHour = (int)(hours % 24);
        int tmpHour = ((nextHour+1)/2)%12;
        // Odd clock hours are the 初 half and even ones the 正 half; e.g. 23 gives 1 (初) and 0 gives
        // 0 (正).
        int zheng = nextHour % 2;
        if( tmpHour == mHour && zheng == mZheng && shike == mShike) return -1;
        // It records the new half and quarter but leaves mHour to the caller, which compares the
        // old value first.
        mZheng = zheng;
        mShike = shike;
        return tmpHour;
    }

    /**
     * Reads today's lunar record (month|day|solar term, with an optional fourth field), shows it
     * prefixed by the season characters, and refreshes the season fields. first=true also rebuilds
     * the tag set. With fewer than three fields nothing is changed.
     */
    private void updateCalendar(boolean first){
        String curCal;
        String[] time = LunarDate.todayLunar()[0].split("\\|");
        if (time.length < 3) return;
        curCal = time[0] + time[1] + "  "+ time[2];
        if( time.length > 3 ) curCal = curCal + "  " + time[3];
        // The 闰 mark of a leap month is stripped so the month matches its plain name in the season
        // rules.
        if(first) setCurSeason(time[0].replace("闰",""),time[2]);
        else updateCurSeason(time[0].replace("闰",""),time[2]);

        // Example: mSeason2 春 and mSeason1 夏 give a label starting 春夏; with no second season only
        // one character appears.
        curCal = mSeason2+mSeason1+"  "+ curCal;
        lunarDateTerm.setText(curCal);
    }
    private String[] shikeName = {"初刻","一刻","二刻","三刻"};
    /**
     * Spins the refresh icon, relabels the hour when it changed, sets the background, then picks
     * an entry from mCurHourPoems and fills the title, sentence, explanation and click data. Views
     * are left unchanged when the pick fails.
     */
    private void setPoemSentence(long curMsGmt8) {
        Bundle bd;int uid=0;
        String sents=null,et=null,cate="shijing",title="",author="",readAuthor="",comment="";
        String readTitle="";

        nextfab.startAnimation(rotateAni);                  //设置刷新图标旋转

        // -1 means the same double-hour, half and quarter, so the hour label is left as it is.
        int nextHour = getHourChange(curMsGmt8);
        if( nextHour >=0 ) {
            // A smaller index means the double-hour wrapped from 亥 to 子, so the lunar date and
            // seasons are re-read. The first call has mHour -1 and skips this, since onCreateView
            // has already read them.
            if(nextHour < mHour) updateCalendar(false);
            // The list is rebuilt only for a new double-hour; a new half or quarter only relabels.
            if(mHour != nextHour) {
                mHour = nextHour;
                getCurHourRecPoems();
            }
            String curCal = zhongHour[mHour]+"时";
            // mZheng 1 (odd clock hour) gives 初; 0 gives 正.
            if(mZheng>0) curCal = curCal+"初";
            else curCal = curCal+"正";
            curCal = curCal+"  "+hourName[mHour];
            // Night watches: (mHour+2)%12 gives 0..4 for 戌, 亥, 子, 丑 and 寅, shown as 一更 to 五更; e.g.
            // mHour 0 (子) gives 三更. Other double-hours show no watch.
            int ge = (mHour+2)%12;
            if(ge<5) curCal = curCal+"  "+gengName[ge];

            lunarHour.setText(curCal);
        }

        CommUtils.setBackPic(BackImg, curMsGmt8);              //设置背景

        try {
            // The pick is the current millisecond modulo the list size; e.g. 1234567 % 10 gives
            // index 7. An empty list divides by zero, and the catch turns that into the error
            // toast, as it does for a malformed entry or an out-of-range uid.
            int index = (int) (curMsGmt8 % mCurHourPoems.size());
            // The uid is a 1-based row into the per-source title and author arrays.
            String[] subs = mCurHourPoems.get(index).split("\\|");
            if( subs.length == 4 ) {
                uid = Integer.parseInt(subs[0]);
                sents = subs[1];
                comment = "　　释义：" + subs[3];
                if( subs[2].equals("shijing") ) {
                    title = PoemConst.shijing_stitle[uid-1];
                    author = "诗经";
                }else if( subs[2].equals("sanbai") ) {
                    title = PoemConst.sanbai_title[uid-1];
                    author = PoemConst.sanbai_author[uid-1];
                    readAuthor = PoemConst.sanbai_author[uid-1];
                    cate = "sanbai";
                }else if(subs[2].equals("szj") && uid<=szjChapter.length){
                    title = szjChapter[uid-1];
                    author = "三字经";
                    cate = "szj";
                }else if(subs[2].equals("qzw") && uid<=qzwChapter.length){
                    title = qzwChapter[uid-1];
                    author = "千字文";
                    cate = "qzw";
                }else if(subs[2].equals("qjs") ){
                    title = PoemConst.qjs_title[uid-1];
                    readTitle = PoemWenConst.qjs_read_title[uid-1];
                    readAuthor = PoemWenConst.qjs_read_author[uid-1];
                    author = PoemConst.qjs_author[uid-1];
                    cate = "qjs";
                }else if(subs[2].equals("slqms") && uid<=slqmsChapter.length){
                    title = slqmsChapter[uid-1];
                    author = "声律启蒙上卷";
                    cate = "slqms";
                }else if(subs[2].equals("slqmx") && uid<=slqmxChapter.length){
                    title = slqmxChapter[uid-1];
                    author = "声律启蒙下卷";
                    cate = "slqmx";
                }else if(subs[2].equals("tsci") ){
                    title = MingCiConst.tsci_title[uid-1];
                    author = MingCiConst.tsci_author[uid-1];
                    readAuthor = MingCiConst.tsci_author[uid-1];
                    cate = "tsci";
                }else {
                    ToastUtil.showShortToastCenter(getActivity(), "系统错误，请升级版本或稍后重启");
                    return;
                }
            }else{
                throw new Exception("sent format");
            }
        }catch(Exception e){
            ToastUtil.showShortToastCenter(getActivity(), "系统错误，请升级版本或稍后重启");
            return;
        }

        PoemApplication curApp = (PoemApplication) getActivity().getApplication();
        String prefix;
        // The dash before the title depends on the chosen page font.
        if( curApp.pageFont==1 ) prefix = "－ ";
        else if( curApp.pageFont==2 ) prefix = "－  ";
        else prefix = "—  ";

        // Title line: a title only when there is no author; the author alone for szj and qzw;
        // "author · title" when there is no read version; otherwise the title, with the author
        // shown on the separate button. E.g. a 诗经 line shows "—  诗经 · title".
        if( author.isEmpty() ){                 //仅有诗名
            et = prefix + title; expAuthor.setVisibility(View.GONE);
        }else if(cate.equals("szj")||cate.equals("qzw")){       //三字经 千字文
            et = prefix + author; expAuthor.setVisibility(View.GONE);
        }else if(readAuthor.isEmpty()){                         //有姓名无朗读版
            et = prefix + author+" · "+title; expAuthor.setVisibility(View.GONE);
        }else{
            et = prefix + title; expAuthor.setVisibility(View.VISIBLE); expAuthor.setText(" "+author+" ");
        }
        expName.setText(et);

        // For qjs the read-version title is passed; the author slot carries readAuthor, which
        // stays empty for sources that have none.
        bd = new Bundle();
        bd.putString("cate",cate);
        if( cate.equals("qjs") )
            bd.putString("title",readTitle);
        else
            bd.putString("title",title);
        bd.putString("author",readAuthor);
        bd.putInt("uid",uid);
        bd.putString("ref",sents.replace("\n","|"));
        startPoemCate = cate;           // the poem clip of the time announcement is the shown line's
        startPoemUid = uid;

        mShiyi.setText(comment);
        // The longest line decides size and spacing, counted with ASCII punctuation removed and at
        // least 3, so full-width marks still count. E.g. 5 characters give 28dp, 6 to 8 give 25dp,
        // and 9 or more give 23dp.
        String[] zis = sents.split("\\n");
        int maxZi = 3;
        for(int i=0;i< zis.length; i++){
            int curZi = zis[i].replaceAll("\\p{Punct}","").length();
            if(curZi > maxZi ) maxZi = curZi;
        }
        // Font 1 gets wider line spacing; onResume applies the same rule when the font changes.
        if( curApp.pageFont == 1 ) mHourSents.setLineSpacing(0,1.6f);
        else mHourSents.setLineSpacing(0,1.3f);
        if( maxZi <= 4  ) {
            mHourSents.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            mHourSents.setLetterSpacing(0.15f);
        }else if( maxZi < 6  ){
            mHourSents.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            mHourSents.setLetterSpacing(0.12f);
        }else if( maxZi < 9  ){
            mHourSents.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            mHourSents.setLetterSpacing(0.09f);
        }else{
            mHourSents.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
            mHourSents.setLetterSpacing(0.07f);
        }
        setPoemClick(mHourSents, sents, bd);                            // 输出联句并设定响应函数
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When a pager shows this page after setup, a new sentence is drawn only if the
        // double-hour or its half changed, and the now-playing strip is refreshed once per change
        // announced through PoemApplication.playChanged.
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && mInited){
            long curMsGmt8 = System.currentTimeMillis();
            setTimeView(curMsGmt8,false);
            if( isHourChange(curMsGmt8) ) {
                setPoemSentence( curMsGmt8 );
            }
            if( !PoemApplication.playChanged ) return;

            playTitle = PoemApplication.playTitle;
            String prefix = "";
            // The strip label is the piece's title for prose items, otherwise the author, with 诗经
            // when the author is empty; full-width spaces pad it to four characters so titles line
            // up.
            if( PoemApplication.playGuwen != null ) {
                prefix = PoemApplication.playGuwen.title;
            }else {
                prefix = PoemApplication.playAuthor;
                if( prefix.isEmpty() ) prefix = "诗经";
            }
            while( prefix.length()<4 ) prefix = prefix + "　";
            prefix = prefix + "： ";
            // The trailing spaces and setSelected(true) let a marquee TextView scroll; the flag is
            // cleared so the text is set once per change.
            playInfo.setText(prefix+playTitle+"                                                ");
            PoemApplication.playChanged = false;
            playInfo.setSelected(true);
        }
    }
    /**
     * The one minute timer; onViewCreated cancels any earlier one before making another.
     */
    private Timer timer1=null;
    private ClockHandler handler=null;

    @Override
    public void onResume() {
        super.onResume();

        // Page view tracking for the analytics agent, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("ExploreFrag");

        if(getUserVisibleHint() && mInited){          // 前台显示
            PoemApplication curApp = (PoemApplication) getActivity().getApplication();
            // The font is reapplied only when the saved choice differs from what this view last
            // received. The popup view is re-fonted separately because it is not in the fragment's
            // view tree.
            if(curApp.pageFont != oldFont){
                if( curApp.pageFont == 1 ) mHourSents.setLineSpacing(0,1.6f);
                else mHourSents.setLineSpacing(0,1.3f);

                Typeface mFont = CommUtils.getPageFont(curApp);
                CommUtils.replaceFont(getView(),mFont);
                CommUtils.replaceFont(popView,mFont);
                oldFont = curApp.pageFont;
            }

            long curMsGmt8 = System.currentTimeMillis();
            setTimeView(curMsGmt8,false);

            // Same refresh rule as in setUserVisibleHint: a new sentence only after the
            // double-hour or its half has changed.
            if( isHourChange(curMsGmt8) ) {
                setPoemSentence( curMsGmt8 );
            }

            if( !PoemApplication.playChanged ) return;

            playTitle = PoemApplication.playTitle;
            String prefix = "";
            if( PoemApplication.playGuwen != null ) {
                prefix = PoemApplication.playGuwen.title;
            }else {
                prefix = PoemApplication.playAuthor;
                if( prefix.isEmpty() ) prefix = "诗经";
            }

            while( prefix.length()<4 ) prefix = prefix + "　";
            prefix = prefix + "： ";
            playInfo.setText(prefix+playTitle+"                                                ");
            PoemApplication.playChanged = false;
            playInfo.setSelected(true);
        }

    }

    private void setTimeView(long curMsGmt8,boolean running) {     // 整点时刷新诗句
        // Minute of the hour in UTC+8; e.g. 12:00 gives 0. Only the timer passes running=true, so
        // only a tick that lands in minute 0 loads a new sentence.
        long minutes = curMsGmt8/60000 + 480;   //60000ms为1分钟
        int nextMin = (int)(minutes % 60);      //每分钟有60000ms,上面是从1970.1.1开始计算
        if(nextMin == 0 && running) setPoemSentence(curMsGmt8);
    }

    @Override
    public void onDestroy() {   //销毁定时器
        super.onDestroy();
        // Stops the minute timer and drops queued tick messages so no tick reaches a destroyed
        // view.
        timer1.cancel();
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ExploreFrag");
    }

    /**
     * One player is used for all the time parts and then the poem clip; runTimePlay and
     * runStartPlay each create a fresh one.
     */
    private MediaPlayer startPlayer = null;
    /**
     * Index of the time part being played, shared with MyCompleteListener and playTimeYuying.
     */
    private int curTimeType = 0;
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer player) { // 0正1分2时3刻
            // After each part ends, the player is reset for reuse and the next part starts, up to
            // part 3; part 3 installs its own listener in playTimeYuying.
            player.reset();
            curTimeType++;
            if( curTimeType <4 ) playTimeYuying(curTimeType);
        }
    }

    /**
     * One entry for each clock hour 0..23.
     */
    private String[] hourSecs = {"晚上","凌晨","凌晨","凌晨","凌晨","早上","早上","早上",
            "上午","上午","上午","上午","中午","中午","下午","下午","下午",
                                     "下午","下午","晚上","晚上","晚上","晚上","晚上"};
    private String getHourDesc(int hour) {
        // Example: 15 gives 下午3, 9 gives 上午9 and 0 gives 晚上0; hour must be 0..23.
        if( hour <=12 ) return hourSecs[hour]+hour;
        else return hourSecs[hour]+(hour-12);
    }

    /**
     * Main-thread handler for toasts and delayed starts; created in onViewCreated.
     */
    private Handler msgHandler;
    private String timeVoice = "";
    /**
     * Time being announced, fixed when the announcement starts so every part reads the same
     * moment.
     */
    private long yuyingMSec = 0L;
    void playTimeYuying(int timeType){           //0正点1分2时3刻
        // Plays part timeType of the announcement for yuyingMSec. Example at 14:07 with voice qv:
        // chour14-ar, minute7-ar, zhour15-ar and shike0-ar, each with .mp3, from the folder
        // clock-ar.
        if( timeType>3 ) return;

        long minutes = yuyingMSec/60000L + 480;   //60000ms为1分钟
        long hours = yuyingMSec/3600000L + 8;    //每小时有3,600,000ms
        int minute = (int)(minutes % 60);      //每分钟有60000ms,上面是从1970.1.1开始计算
        int hour = (int)(hours % 24);
        int shike  = (int)( (yuyingMSec/900000 + 32) % 4 );
        int nextHour = (hour+1)%24;
        String voiceFn = "";
        // On the hour there is no minute part and no quarter part: part 1 moves on by incrementing
        // curTimeType, and part 3 is replaced by the poem clip after one second.
        if( minute == 0 ){
            if( timeType == 1 ){
                playTimeYuying(++curTimeType);
                return;
            }else if( timeType == 3){
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The clip is fetched over the network, so runPoemShiju runs on a new
                        // thread instead of the main looper that ran this delay.
                        Runnable runnable = new Runnable() {
                            public void run() {
                                runPoemShiju(timeVoice);
                            }
                        };
                        new Thread(runnable).start();
                    }
                }, 1000);

                return;
            }
        }
        // Voice code to file suffix: qv gives ar, qn gives ad, and any other code gives at.
        if( timeVoice.equals("qv")){ voiceFn = "ar";}
        else if( timeVoice.equals("qn")){ voiceFn = "ad";}
        else{ voiceFn = "at";}
        String cate = "clock-"+voiceFn;

        String filenm="";
        switch (timeType){
            case 0:  if(minute>0) filenm = "chour"+hour+"-"+voiceFn+".mp3";
            else  filenm = "zheng"+hour+"-"+voiceFn+".mp3"; break;
            case 1:  filenm = "minute"+ minute +"-"+voiceFn+".mp3"; break;
            case 2:  filenm = "zhour"+ nextHour +"-"+voiceFn+".mp3"; break;
            case 3:  filenm = "shike"+ shike +"-"+voiceFn+".mp3"; break;
        }
        AssetFileDescriptor afd;
        try {
            // openFd reads the asset by descriptor, offset and length, which works only for assets
            // stored uncompressed; otherwise it throws and the branch below runs.
            afd = getResources().getAssets().openFd(cate+"/"+filenm);
            startPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            startPlayer.prepare();
        } catch (IOException e) {
            // A missing file ends the whole announcement: the player is released and isTimePlaying
            // cleared, and the toast goes through msgHandler to the main looper.
            startPlayer.reset();
            startPlayer.release();
            isTimePlaying = false;
            e.printStackTrace();
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getContext(),"读取内部文件错误，请重启应用或升级版本！");
                }
            });
            return;
        }
        // After the quarter part, the poem clip follows one second later on a new thread,
        // replacing the listener that would have advanced to a fifth part.
        if( timeType == 3){
            startPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.reset();
                    msgHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    runPoemShiju(timeVoice);
                                }
                            };
                            new Thread(runnable).start();
                        }
                    }, 1000);
                }
            });
        }
        startPlayer.start();
    }

    /**
     * True from runTimePlay until the chain ends, either when the clip finishes or when a step
     * fails.
     */
    private boolean isTimePlaying = false;

    /**
     * Starts the time announcement for curMsGmt8: it shows the current hour label, picks the
     * voice, and plays part 0 after 600ms.
     */
    private void runTimePlay(long curMsGmt8) {          //进行时间提示音的播放
        // The flag is set first and cleared by whichever step ends the chain: a missing asset, a
        // failed clip or the clip's completion.
        isTimePlaying = true;
        msgHandler.post(new Runnable() {
            @Override
            public void run() {
                // The toast reads the lunarHour label, so it shows the hour from the last
                // setPoemSentence.
                String msg = lunarHour.getText().toString();
                ToastUtil.showShortToastCenter(getContext(), "现在是\n\n"+msg);
            }
        });
        startPlayer = new MediaPlayer();
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        startPlayer.setAudioAttributes(attributes);
        PoemApplication curApp = (PoemApplication) getActivity().getApplication();

        timeVoice = curApp.poemVoice;
        // Random voice: curMsGmt8 % 3 gives qv, qn or et, e.g. a remainder of 1 gives qn.
        if(curApp.poemVoice.equals("rd")){
            int val = (int)(curMsGmt8%3);
            switch (val){
                case 0: curApp.poemRdVoice = "qv"; break;
                case 1: curApp.poemRdVoice = "qn"; break;
                case 2: curApp.poemRdVoice = "et"; break;
                default: curApp.poemRdVoice = "et"; break;
            }
            timeVoice = curApp.poemRdVoice;
        }

        // The parts read these two fields, so they are set before the first part is posted.
        yuyingMSec =  curMsGmt8;
        curTimeType = 0;
        // Attached before the first part so each finished part advances curTimeType.
        startPlayer.setOnCompletionListener(new MyCompleteListener());
        msgHandler.postDelayed(new Runnable() {   // 延迟播放
            @Override
            public void run() { playTimeYuying(curTimeType); }
        }, 600);
    }

    /**
     * Plays one hour clip from assets, chosen by quarter of the day and voice, then the poem clip
     * of the shown line.
     */
    private void runStartPlay(final long curMsGmt8) {
        startPlayer = new MediaPlayer();
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        startPlayer.setAudioAttributes(attributes);

        PoemApplication curApp = (PoemApplication) getActivity().getApplication();

        String poemVoice = curApp.poemVoice;

        if( curApp.poemVoice.equals("rd") ){
            int val = (int)(curMsGmt8%3);
            switch (val){
                case 0: curApp.poemRdVoice = "qv"; break;
                case 1: curApp.poemRdVoice = "qn"; break;
                case 2: curApp.poemRdVoice = "et"; break;
                default: curApp.poemRdVoice = "et"; break;
            }
            poemVoice = curApp.poemRdVoice;
        }
        final String curPoemVoice = poemVoice;

        String cate,voiceFn;                  //线程中需要访问
        if( curPoemVoice.equals("qv")){ voiceFn = "ar";}
        else if( curPoemVoice.equals("qn")){ voiceFn = "ad";}
        else{ voiceFn = "at";}
        cate = "hour-"+voiceFn;

        // Quarter-of-day index, shifted by one hour and wrapped into 1..96; e.g. 00:00 gives 5,
        // 22:45 gives 96 and 23:00 gives 97-96=1.
        int idx = (int)((curMsGmt8/3600000L + 8) % 24);
        idx = idx * 4 + (int)(curMsGmt8/900000L + 32) % 4 + 1 + 4;
        if( idx > 96 ) idx = idx - 96;
        final String infoName = "hour-"+idx+"-"+voiceFn;
        // The .m3en asset is read through CipherDataSource: AudioUtil first fills curApp.k_array
        // from the info name and length, and the data source reads the stream with that array.
        String filenm = cate+"/"+"hour"+idx+"-"+voiceFn+".m3en";

        try {
            InputStream input = getResources().getAssets().open(filenm);
            int cipherLen = input.available();
            AudioUtil audioUtil = new AudioUtil(curApp);
            audioUtil.cal_k_array(infoName,"",cipherLen);
            CipherDataSource cipherDataSource = new CipherDataSource(input,cipherLen,curApp.k_array);
            startPlayer.setDataSource(cipherDataSource);
            startPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            startPlayer.release();
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getContext(),"读取内部文件错误，请重启应用或升级版本！");
                }
            });
            return;
        }
        // The poem clip follows one second later on a new thread, because it makes a network
        // request.
        startPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.reset();
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                runPoemShiju(curPoemVoice);
                            }
                        };
                        new Thread(runnable).start();
                    }
                }, 1000);
            }
        });
        // Starts after 600 ms, the same delay runTimePlay uses.
        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() { startPlayer.start();  }
        }, 600);
    }

    /**
     * Set by each setPoemSentence to the shown line's source and uid; empty and 0 until the first
     * line is shown.
     */
    private String startPoemCate = "";
    private int startPoemUid = 0;
    private void runPoemShiju(String poemVoice){          //进行诗词片段的播放
        // Runs on a worker thread, so toasts go through msgHandler. Without a shown line it ends
        // the chain with an error toast.
        if( startPoemCate.isEmpty() || startPoemUid <=0 ){
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getContext(),"应用内部错误，请重启应用或升级版本！");
                }
            });
            startPlayer.release();
            isTimePlaying = false;
            return;
        }

        PoemApplication curApp = (PoemApplication) getActivity().getApplication();
        // The formatted stamp uses the time 30 s ahead, so near a boundary of that format the next
        // value is used.
        String dateFile = curApp.dateFormat.format( System.currentTimeMillis() + 30000);
        // The request path carries a hex digest of the AppSec key, the stamp and the clip path;
        // the shared digest object is reset first so earlier input does not mix in.
        String tmpString = AppSec.SECRET_KEY + dateFile + "/" + "houraudio/"+startPoemCate+"-"+startPoemUid+"-"+poemVoice;
        String md5Str = "";
        try {
            AppSec.md.reset();
            AppSec.md.update(tmpString.getBytes("UTF-8"));
            byte[] digest = AppSec.md.digest();
            StringBuilder sb = new StringBuilder();
            // %02x writes each byte as two lowercase hex digits; e.g. byte -1 becomes ff.
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            md5Str = sb.toString();

            // The path is stamp/digest/houraudio/<cate>-<uid>-<voice>; the key array is derived
            // from "<cate>hour-<uid>-<voice>", e.g. sanbaihour-12-qv.
            CipherDataSource cipherDataSource = handle_fys_cipher_mp3("http://audio.example:5396/" + dateFile+"/"+md5Str+"/houraudio/"+startPoemCate+"-"+startPoemUid+"-"+poemVoice,
                                                                        startPoemCate+"hour-"+startPoemUid+"-"+poemVoice);
            // null means the failure was already reported by a toast; the chain ends here.
            if( cipherDataSource == null ){
                startPlayer.release();
                isTimePlaying = false;
                return;
            }
            startPlayer.setDataSource(cipherDataSource);
            startPlayer.prepare();
        }catch(Exception e){
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getContext(),"应用内部错误，请重启应用或升级版本！");
                }
            });
            startPlayer.reset();
            startPlayer.release();
            isTimePlaying = false;
            return;
        }

        // The toast names the clip by the title line of the shown sentence.
        msgHandler.post(new Runnable() {
            @Override
            public void run() {
                String msg = expName.getText().toString();
                ToastUtil.showShortToastCenter(getContext(),"正在播放古诗片段\n\n"+msg);
            }
        });
        // Last step of the chain: the player is freed and the flag cleared.
        startPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.reset();
                player.release();
                isTimePlaying = false;
            }
        });
        startPlayer.start();
        return;
    }
    /**
     * Makes a synchronous request, so it must run off the main thread, where Android forbids
     * network calls. Returns a data source over the response body, or null after posting a toast.
     */
    private CipherDataSource handle_fys_cipher_mp3(String dataUrl,String infoName){
        PoemApplication curApp = (PoemApplication) getActivity().getApplication();

        // The "ver" header carries AppSec.ver.
        Request request = new Request.Builder().url(dataUrl).get().addHeader("ver", AppSec.ver).build();

        try {
            Response response = curApp.client.newCall(request).execute();

            // Error text: a 400 with a body shows that body, a 400 with an empty body shows the
            // timeout message, and any other code shows the generic network message.
            if (!response.isSuccessful()) {
                final String errmsg = response.body().string();
                final int retCode = response.code();
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( retCode != 400 ) {
                            ToastUtil.showShortToastCenter(getContext(), "网络访问出错，请稍后重试");
                        }else if( errmsg.equals("") ){
                                ToastUtil.showShortToastCenter(getContext(),"网络访问出错或超时，请稍后重试");
                            }else{
                                ToastUtil.showShortToastCenter(getContext(), errmsg);
                            }
                    }
                });
                return null;
            }
            // contentLength is -1 when the server sends no length; the same value goes to the key
            // computation and to CipherDataSource.
            long cipherLen = response.body().contentLength();
            AudioUtil audioUtil = new AudioUtil(curApp);
            audioUtil.cal_k_array(infoName,"",cipherLen);
            return new CipherDataSource(response.body().byteStream(),cipherLen,curApp.k_array);
        } catch (IOException e) {
            // Any I/O failure, such as no connection, is reported as a request to go online.
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToastCenter(getContext(),"请连接网络，以完成语音播报");
                }
            });
        }
        return null;
    }

    /**
     * Opens a time picker dialog for adding a clock and hands the chosen time to ZdianClockSet,
     * after checking it against existing clocks.
     */
    private void processAddClock(final Fragment curFrag){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // show() comes first so the dialog has set up its own layout before the window content is
        // replaced with dialog_poem_set.
        final AlertDialog dlg = builder.create();
        dlg.show();

        Window window = dlg.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_poem_set);
            window.setGravity(Gravity.CENTER);
            TextView tv = window.findViewById(R.id.clock_list_used);
            SpannableString spanString = new SpannableString("已启用古诗闹钟 ");
            // The underlined text opens the clock list from the calling fragment.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent uiIntent = new Intent(getActivity(), ClocksActivity.class);
                    curFrag.startActivity(uiIntent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                }
            };
            int len = "已启用古诗闹钟 ".length();
            spanString.setSpan(clickableSpan,0,len,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(spanString);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            final TimePicker curTimePicker = window.findViewById(R.id.poem_user_def_time);
            curTimePicker.setIs24HourView(true);
            final PoemApplication curApp = (PoemApplication) getActivity().getApplication();
            TextView tvOk = window.findViewById(R.id.poem_set_ok);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int hour = curTimePicker.getHour();       //24小时计
                    int minute = curTimePicker.getMinute();
                    int zhengId;
                    int userId;
                    // Clashes are checked in order, hourly clocks first and then user-defined
                    // ones; a non-negative id names the clashing clock and stops the add.
                    if( (zhengId=curApp.isZhengClash(hour,minute)) >= 0 ){
                        curApp.showZhengClockClash(zhengId,getContext());
                        return;
                    }
                    if( (userId=curApp.isUserDefClash(hour,minute)) >= 0 ){
                        curApp.showClockClash(userId,getContext());
                        return;
                    }

                    Map<String,Object> value = new HashMap<>();
                    value.put("click","main");
                    MobclickAgent.onEventObject(getContext(), "add_clock", value);

                    // Minute 0 edits the hourly clock for that hour. uiPos counts from 6 o'clock,
                    // e.g. hour 6 gives 0, 23 gives 17 and 5 gives 23. The preset poem is passed
                    // unless it is "0".
                    if( minute <= 0 ){
                        int position;
                        if( hour >= 6 ) position = hour-6;
                        else position = hour+18;

                        String poem = "";
                        if( !curApp.clock_zdian_poem[hour].equals("0") ) poem = curApp.clock_zdian_poem[hour];

                        Bundle bundle = new Bundle();
                        String zdian;
                        zdian = curApp.mZdianList.get(hour);
                        bundle.putString("zdian",zdian);
                        bundle.putString("poem",poem);
                        bundle.putInt("uiPos",position);
                        bundle.putInt("hour",hour);
                        bundle.putInt("minute",0);
                        bundle.putString("userAdd","");
                        Intent uiIntent = new Intent(getActivity(), ZdianClockSet.class);
                        uiIntent.putExtras(bundle);
                        curFrag.startActivity(uiIntent);

                    }else{
                        // Other minutes make a new clock with uiPos -1 and a label with two-digit
                        // minutes, e.g. 7:05 gives 闹钟7点05分.
                        Bundle bundle = new Bundle();
                        String zdian;
                        zdian = "闹钟"+hour+"点";
                        if( minute < 10 ) zdian = zdian+"0"+minute+"分";
                        else zdian = zdian+minute+"分";
                        bundle.putString("zdian",zdian);
                        bundle.putString("poem","");
                        bundle.putInt("uiPos",-1);
                        bundle.putInt("hour",hour);
                        bundle.putInt("minute",minute);
                        bundle.putString("userAdd","");
                        Intent uiIntent = new Intent(getActivity(), ZdianClockSet.class);
                        uiIntent.putExtras(bundle);
                        curFrag.startActivity(uiIntent);
                    }

                    // The dialog closes once the setup screen is launched.
                    dlg.cancel();
                }
            });
            TextView tvNo = window.findViewById(R.id.poem_set_cancel);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.cancel();
                }
            });
        }
    }
    /**
     * Shown only when the line has a read version; it then holds the author while the title line
     * holds the title.
     */
    private Button expAuthor;
    private TextView expName,mHourSents,mShiyi;
//-----------------------------------------------------------------------------------------------
    private ImageView BackImg;
    private Animation rotateAni,fadeInAni;
    private ImageView nextfab;
    private TextView nextPoemTxt,playInfo,lunarDateTerm,lunarHour;
    /**
     * Page font last applied to this view; 0 right after onCreateView.
     */
    private int oldFont = 0, oldBoldSet = 0;
    private CheckedTextView checkShiyi, curChecked;
    private PopupMenu popSel;
    private TextView selRecCate;
    private View popView;
    private String playTitle = "";

    /**
     * Filled by updateCurSeason and compared against the time tags of each record.
     */
    private String mSeason1 = "",mSeason2 = "",mMonth="",mSolarTerm="";
    /**
     * mHour -1 and mShike -1 make the first getHourChange report a change; mZheng is 1 in the 初
     * half and 0 in the 正 half.
     */
    private int mHour = -1,mZheng=0,mShike=-1;

    /**
     * Indexed by PoemApplication.gRecCate, 0..5.
     */
    private String[] mRecCates = {"综合推荐","生活态度","爱情亲友","哲理感悟","闲适欢乐","流传佳句"};
    /**
     * Tags read as seasonal rather than hourly when records are filtered.
     */
    private Set<String> mSeasonDefSet;
    private List<String> mSeasonPoems;
    /**
     * Entries "uid|sents|cate|shiyi" that fit the current double-hour, season and category;
     * setPoemSentence picks from these.
     */
    private ArrayList<String> mCurHourPoems;

    /**
     * Titles for szj lines, indexed by uid-1; the three arrays below work the same way for qzw and
     * the two 声律启蒙 halves.
     */
    private String[] szjChapter = {"1.劝学","2.礼仪","3.五行干支","4.地理人文","5.植物动物","6.感觉","7.人伦",
            "8.六艺说文","9.四书","10.六经","11.经与子","12.历史之一","13.历史之二","14.历史之三","15.历史之四",
            "16.历史之五","17.读史书","18.古圣贤","19.老当益壮","20.神童聪敏","21.总结篇"};
    private String[] qzwChapter ={"1.天地玄黄","2.龙师火帝","3.盖此身发","4.空谷传声","5.学优登仕",
            "6.都邑华夏","7.府罗将相","8.晋楚更霸","9.治本于农","10.两疏见机","11.具膳餐饭",
            "12.笺牒简要","13.年矢每催"};
    private String[] slqmsChapter = {"一 东","二 冬","三 江","四 支","五 微","六 鱼","七 虞","八 齐","九 佳",
            "十 灰","十一 真","十二 文","十三 元","十四 寒","十五 删"};
    private String[] slqmxChapter = {"一 先","二 萧","三 肴","四 豪","五 歌","六 麻","七 阳","八 庚","九 青",
                                    "十 蒸","十一 尤","十二 侵","十三 覃","十四 盐","十五 咸"};

    /**
     * Indexed by (mHour+2)%12 when that value is below 5.
     */
    private String[] gengName = {"一更","二更","三更","四更","五更"};
    /**
     * Hour tags belonging to each of the twelve double-hours, indexed like zhongHour; a tag may
     * belong to several.
     */
    private String[][] mHourDefs = {{"夜"},{"夜"},{"夜","晨"},{"晨"},{"晨","上午"},{"上午"},{"上午","中午"},
                                    {"中午","下午"},{"下午"},{"夕"},{"夕","夜"},{"夜"}};   //每小时时辰的定义
    /**
     * Per double-hour lists filled by getCurHourPoems with "field0|field1|source|uid" entries.
     */
    private ArrayList<String>[] mHourPoems = new ArrayList[12];
    /**
     * Keyword sets for categories 1..5 at indexes 0..4, filled by initCateRecList.
     */
    private HashSet[] mCateKwsList = new HashSet[5];

    private GestureDetector detector;
    /**
     * Set at the end of onViewCreated, once every view and handler that the visibility and resume
     * paths use exists.
     */
    private boolean mInited = false;

    /**
     * An upward or downward fling of at least 300px at 100 px/s, or a rightward one of at least
     * 300px at 40 px/s, loads another sentence; other gestures do nothing.
     */
    private class LearnGestListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //上下滑动　e1是第一次触摸,e2是第二次触摸
            if( e1.getY()-e2.getY() >= 300 && Math.abs(velocityY)>=100 ){    //向上划
                setPoemSentence( System.currentTimeMillis() );
            }else if( e2.getY()-e1.getY() >= 300 && Math.abs(velocityY) >=100 ){     //向下滑动
                setPoemSentence( System.currentTimeMillis() );
            }else if( e2.getX()-e1.getX() >= 300  && Math.abs(velocityX) >=40  ){     //向右滑
                setPoemSentence( System.currentTimeMillis() );
            }
            return false;
        }

        /**
         * Returning true for the down event makes the touch listener consume it, so the view keeps
         * receiving the move and up events that form a fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
