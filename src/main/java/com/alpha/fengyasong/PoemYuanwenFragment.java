package com.alpha.fengyasong;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PoemYuanwenFragment extends Fragment {
    private String poemCate = "";

    private int uid = 0;
    private TextView PoemArtist;
    private TextView PoemName;
    private LinearLayout mPoemCommLayout;
    private TextView mPoemTizhuView;
    private TextView mPoemSentView;
    private TextView mPoemCommView;
    private TextView poemRefsView;
    private ScrollView PoemScroll;
    private PoemRead curAct;
    LrcProcess mLrcProcess;
    public boolean isCreated = false;
    private ForegroundColorSpan colorSpan;
    private int scrollPos = 0;
    private float scale;
    private int totalLine = 0;
    private FloatingActionButton fab;
    private Handler msgHandler;
    private GuwenCate guwenCate;
    PoemApplication curApp;
    private int oldFont = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_poem_yuanwen, container, false);
        oldFont = 0;        // a new view has the default font
        PoemScroll = view.findViewById(R.id.PoemScroll);
        PoemName = view.findViewById(R.id.PoemName);
        PoemArtist = view.findViewById(R.id.PoemArtist);

        mPoemTizhuView = view.findViewById(R.id.poem_tizhu);
        mPoemSentView = view.findViewById(R.id.poem_sents_view);
        mPoemCommView = view.findViewById(R.id.poem_comm_view);
        mPoemCommLayout = view.findViewById(R.id.poem_comm_layout);
        poemRefsView = view.findViewById(R.id.poem_ref_book);

        msgHandler = new Handler();
        curAct = (PoemRead) getActivity();
        curApp = (PoemApplication)curAct.getApplication();

        mLrcProcess = new LrcProcess();
        scale = getContext().getResources().getDisplayMetrics().density;
        colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));

        setFragCont();

        fab = view.findViewById(R.id.readfab);
        if(curAct.poemCate.equals("qjs"))
        {
            fab.setVisibility(View.GONE);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PoemApplication.clockRun || AudioControl.isClock) {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(curAct.getApplicationContext(), "请在闹钟语音停止后，再播放古诗文");
                        }
                    });
                    return;
                }

                boolean sameBook = curApp.isSamePlay(curAct.poemCate, curAct.uid);
                if (PoemApplication.playReady && PoemApplication.playAct != null) {
                    if(!sameBook) {
                        PoemApplication.playReady = false;
                        PoemApplication.playAct.cancelTimer();
                        PoemApplication.playAct.finish();
                    }
                }
                MediaPlayer mediaPlayer = PoemApplication.mediaPlayer;
                if (mediaPlayer != null) {
                    if(!sameBook) {
                        AudioControl.isPause = true;
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        PoemApplication.mediaPlayer = null;
                    }
                }

                Intent intent = new Intent(curAct, PoemPlay.class);
                if(sameBook)
                    intent.putExtra("restore", "");
                else {
                    intent.putExtra("cate", curAct.poemCate);
                    intent.putExtra("title", curAct.poemTitle);
                    intent.putExtra("author", curAct.poemAuthor);
                    intent.putExtra("uid", curAct.uid);
                }
                curAct.startActivity(intent);
            }
        });
        isCreated = true;
        return view;
    }

    public void setFragCont()
    {
        poemCate = curAct.poemCate;
        uid = curAct.uid;
        guwenCate = curAct.guwenCate;

        PoemName.setText(curAct.poemTitle);
        if(!curAct.poemAuthor.isEmpty()) {
            PoemArtist.setVisibility(View.VISIBLE);
            PoemArtist.setText(curAct.poemAuthor);
        }

        setList();
    }

    private void setList() {
        String[] reference = null;
        String tempRef = "";
        boolean isRefer = true;

        if (curAct.mRefSent != null)
        {
            reference = curAct.mRefSent.split("\\|");
            curAct.mRefSent = null;
            tempRef = reference[0];
            for(int rcnt = 1; rcnt < reference.length; rcnt++)
                tempRef += "，" + reference[rcnt];
        }
        else {
            isRefer = false;
        }

        if (poemCate.equals("shijing")) {
            String tempStr = PoemWenConst.shijing_cont[uid-1].replace("；", "；\n")
                    .replace("。", "。\n").replace("？", "？\n").replace("！", "！\n");
            if(tempStr.charAt(tempStr.length()-1) == '\n')
                tempStr = tempStr.substring(0, tempStr.length()-1);
            //计算共增加了多少个"\n"
            int cnt = tempStr.length() - PoemWenConst.shijing_cont[uid-1].length();
            totalLine = cnt + 1;

            if (isRefer) {
                SpannableString spanTemp = new SpannableString(tempStr);
                int index = tempStr.indexOf(tempRef);
                if(index >= 0) {
                    spanTemp.setSpan(colorSpan, index, index + tempRef.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    mPoemSentView.setText(spanTemp);
                    //计算行号
                    int lineIndex = tempStr.indexOf("\n", 0);
                    int lineNum = 1;
                    while (lineIndex >= 0 && lineIndex < index) {
                        lineNum++;
                        lineIndex = tempStr.indexOf("\n", lineIndex + 1);
                    }
                    if (lineNum >= 10)
                        scrollPos = lineNum - 5;
                }
                else
                    mPoemSentView.setText(tempStr);
            }
            else
                mPoemSentView.setText(tempStr);

            String comm = ShijingComm.comm[uid-1];
            setGushiComm(comm);
            curAct.poemSents = tempStr;
        }
        else if(poemCate.equals("sanbai")) {
            String tempStr = "";
            if(PoemWenConst.sanbai_cont[uid-1].indexOf("，") > 0)
            {
                tempStr = PoemWenConst.sanbai_cont[uid-1];
                tempStr = tempStr.replace("；", "；\n")
                        .replace("。", "。\n").replace("？", "？\n").replace("！", "！\n");
                if(tempStr.charAt(tempStr.length()-1) == '\n')
                    tempStr = tempStr.substring(0, tempStr.length()-1);

                //计算共增加了多少个"\n"
                int cnt = tempStr.length() - PoemWenConst.sanbai_cont[uid-1].length();
                totalLine = cnt + 1;
            }
            else
            {
                String[] sentTemp = PoemWenConst.sanbai_cont[uid-1].split("[；。？！，]");

                int tempCnt = 0;
                for(int sCnt = 0; sCnt < sentTemp.length; sCnt++)
                {
                    if(sCnt == sentTemp.length - 1)
                    {
                        tempCnt += sentTemp[sCnt].length();
                        tempStr += sentTemp[sCnt];
                        if(tempCnt < PoemWenConst.sanbai_cont[uid-1].length())
                            tempStr += PoemWenConst.sanbai_cont[uid-1].charAt(tempCnt);
                    }
                    else {
                        if(sCnt % 2 == 0)
                        {
                            tempStr += sentTemp[sCnt] + "，";
                            tempCnt += sentTemp[sCnt].length() + 1;
                        }
                        else
                        {
                            tempCnt += sentTemp[sCnt].length();
                            tempStr += sentTemp[sCnt] + PoemWenConst.sanbai_cont[uid-1].charAt(tempCnt) + "\n";
                            tempCnt += 1;
                        }
                    }
                }
                totalLine = tempStr.length() - PoemWenConst.sanbai_cont[uid-1].length() + 1;
            }

            if (isRefer) {
                if(reference != null && reference.length > 1) {
                    SpannableString spanTemp = new SpannableString(tempStr);
                    int index0 = tempStr.indexOf(reference[0]);
                    int index1 = tempStr.indexOf(reference[reference.length - 1]);
                    if (index0 >= 0 && index1 >= 0 && index1 > index0) {
                        spanTemp.setSpan(colorSpan, index0, index1 + reference[reference.length - 1].length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        mPoemSentView.setText(spanTemp);
                        //计算行号
                        int index = tempStr.indexOf("\n", 0);
                        int lineNum = 1;
                        while (index >= 0 && index < index0) {
                            lineNum++;
                            index = tempStr.indexOf("\n", index + 1);
                        }
                        if (lineNum >= 10)
                            scrollPos = lineNum - 5;
                    } else
                        mPoemSentView.setText(tempStr);
                }
                else
                    mPoemSentView.setText(tempStr);
            } else
                mPoemSentView.setText(tempStr);

            String comm = TangshiComm.comm[uid-1];
            setGushiComm(comm);
            curAct.poemSents = tempStr;
        }

        boolean isHighlighted = false;
        if(poemCate.equals("tsci")) {
            String tizhu = MingCiConst.tsci_tizhu[uid - 1];
            if(tizhu.isEmpty())
                mPoemTizhuView.setVisibility(View.GONE);
            else {
                mPoemTizhuView.setVisibility(View.VISIBLE);
                mPoemTizhuView.setText(tizhu);
            }

            String[] sentContArr = MingCiWenConst.tsci_cont[uid - 1].split("\u0002");
            String sentCont = sentContArr[0].replace("；", "；\n")
                    .replace("。", "。\n").replace("？", "？\n").replace("！", "！\n");
            if(sentContArr.length > 1) {
                for (int i = 1; i < sentContArr.length; i++) {
                    sentCont += "\n";
                    sentCont += sentContArr[i].replace("；", "；\n")
                            .replace("。", "。\n").replace("？", "？\n")
                            .replace("！", "！\n");
                }
            }
            if(sentCont.charAt(sentCont.length()-1) == '\n')
                sentCont = sentCont.substring(0, sentCont.length()-1);
            totalLine = sentCont.length() + 1;
            for(int i = 0; i < sentContArr.length; i++)
                totalLine -= sentContArr[i].length();

            if (isRefer) {
                SpannableString spanTemp = new SpannableString(sentCont);
                if (reference != null && reference.length > 1) {
                    int index0 = sentCont.indexOf(reference[0]);
                    int index1 = sentCont.indexOf(reference[reference.length - 1]);
                    if (index0 >= 0 && index1 >= 0 && index1 > index0) {
                        spanTemp.setSpan(colorSpan, index0, index1 + reference[reference.length - 1].length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        mPoemSentView.setText(spanTemp);
                        isHighlighted = true;
                    }
                }
            }
            if (!isHighlighted)
                mPoemSentView.setText(sentCont);

            setMingCiComm(uid);
            curAct.poemSents = sentCont;
        }
        else if(poemCate.equals("qjs"))
        {
            String sentCont = PoemWenConst.qjs_read_cont[uid-1].replace("。", "。\n");
            if (sentCont.charAt(sentCont.length() - 1) == '\n')
                sentCont = sentCont.substring(0, sentCont.length() - 1);
            mPoemSentView.setText(sentCont);
            String comm = QjsComm.comm[uid-1];
            setGushiComm(comm);
            curAct.poemSents = sentCont;
        }
        else if(guwenCate != null)
        {
            mPoemSentView.setLineSpacing(0, 2.0f);
            String sentCont = getGuwenSents();
            mPoemSentView.setText(sentCont);
            curAct.poemSents = sentCont;
        }
    }

    private String getPoemComm(String category, int poemId, OkHttpClient client) {
        String poemRet = "";
        String url = "http://poems.example:5396/appcomm/" + category + "-" + poemId;

        String token = AppSec.getToken();
        if (token.equals(""))
            return poemRet;

        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder().url(url).post(formBody).addHeader("ver", AppSec.ver).addHeader("token", token).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                JSONObject jobject = new JSONObject(response.body().string());
                if (200 != jobject.getInt("code")) {
                    response.close();
                    return poemRet;
                }
                poemRet = jobject.getString("message");
            }
            response.close();
        } catch (Exception e) {
            return "";
        }

        return poemRet;
    }

    private void setGushiComm(String comm) {
        comm = comm.replace("\u0001", "\n");
        mPoemCommLayout.setVisibility(View.VISIBLE);
        mPoemCommView.setText(comm + "\n\n");

        msgHandler.post(new Runnable() {
            @Override
            public void run() {
                if(scrollPos > 0) {
                    int titleHeight = PoemName.getHeight() + PoemArtist.getHeight();
                    int textSentHeight = mPoemSentView.getHeight() * scrollPos / totalLine;
                    int offsetSize = (int)(10 * scale) ;
                    PoemScroll.scrollTo(0, titleHeight + textSentHeight + offsetSize);
                    scrollPos = -1;
                }
            }
        });
    }

    private void setMingCiComm(int uid) {
        String[] zhushi = MingCiWenConst.tsci_zhushi[uid - 1].split("\u0003");

        final ArrayList<String> tagWords = new ArrayList<>();
        ArrayList<Integer> tagStart = new ArrayList<>();
        ArrayList<Integer> tagEnd = new ArrayList<>();

        String fullComm = "";
        for (int i = 0; i < zhushi.length; i++) {
            String[] temp = zhushi[i].split("\u0004");
            if (i > 0)
                fullComm += "\n";
            fullComm += temp[0];
            if (temp.length > 1) {
                tagWords.add(temp[1]);
                tagStart.add(fullComm.length());
                fullComm += "（详细注解……）";
                tagEnd.add(fullComm.length());
            }
        }

        mPoemCommLayout.setVisibility(View.VISIBLE);
        if(fullComm.isEmpty())
            fullComm = "暂无注释的文本";

        if (tagWords.isEmpty()) {
            mPoemCommView.setText(fullComm);
        } else {
            SpannableString spannableString = new SpannableString(fullComm);

            for (int i = 0; i < tagWords.size(); i++) {
                final int tagInd = i;
                ClickableSpan click_span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (widget instanceof TextView) {
                            ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                        }
                        Intent intent = new Intent(curAct, PoemMoreZhujie.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("zjtag", tagWords.get(tagInd));
                        intent.putExtras(bundle);
                        PoemYuanwenFragment.this.startActivity(intent);
                    }
                };
                spannableString.setSpan(click_span, tagStart.get(i),
                        tagEnd.get(i), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            mPoemCommView.setText(spannableString);
            mPoemCommView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        SpannableString spanTemp = new SpannableString("参考书目");
        ClickableSpan curSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                }
                Intent intent = new Intent(curAct, PoemRefs.class);
                Bundle bundle = new Bundle();
                bundle.putString("cate", curAct.poemCate);
                intent.putExtras(bundle);
                PoemYuanwenFragment.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.GRAY);
                ds.setUnderlineText(true);
            }
        };
        spanTemp.setSpan(curSpan, 0, spanTemp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        poemRefsView.setVisibility(View.VISIBLE);
        poemRefsView.setText(spanTemp);
        poemRefsView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String getGuwenSents() {
        if(poemCate.equals("szj")) {
            if (uid > 0 && uid <= YunwenConst.szj.length) {
                String ret = YunwenConst.szj[uid - 1].replace("。", "。\n");
                return ret.substring(0, ret.length() - 1);
            }
        }
        else if(poemCate.equals("qzw")) {
            if (uid > 0 && uid <= YunwenConst.qzw.length) {
                String ret = YunwenConst.qzw[uid - 1].replace("。", "。\n");
                return ret.substring(0, ret.length() - 1);
            }
        }
        else if(poemCate.equals("slqms")) {
            if (uid > 0 && uid <= YunwenConst.slqms.length) {
                String ret = YunwenConst.slqms[uid - 1].replace("。", "。\n")
                        .replace("\u0002", "\n");
                return ret.substring(0, ret.length() - 1);
            }
        }
        else if(poemCate.equals("slqmx")) {
            if (uid > 0 && uid <= YunwenConst.slqmx.length) {
                String ret = YunwenConst.slqmx[uid - 1].replace("。", "。\n")
                        .replace("\u0002", "\n");
                return ret.substring(0, ret.length() - 1);
            }
        }
        return "没有对应的古典韵文的内容\n请重启应用或升级版本";
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("YuanwenFrag");

        if(curApp.pageFont != oldFont) {
            Typeface typeFont = CommUtils.getPageFont(curApp);
            View parentView = getView();
            CommUtils.replaceFont(parentView, typeFont);
            oldFont = curApp.pageFont;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("YuanwenFrag");
    }
}
