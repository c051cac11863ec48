/*
 * Settings screen where the user picks a background sound and a page font from two radio groups.
 * onCreate first checks the buttons that match the current values on PoemApplication and only then
 * attaches listeners, so restoring the selection writes nothing back. Each later pick goes through
 * setBgm or setFont. These update the shared application object and write the value through
 * SharedPreferencesUtil under the key "bgm" or "font". The chosen font is applied to this screen's
 * views in onResume, and only when it differs from the font last applied here.
 */
package com.alpha.fengyasong;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;

public class BgmSet extends AppCompatActivity {
    private PoemApplication curApp;
    private RadioGroup bgmSetGroup;
    private RadioGroup fontSetGroup;
    /**
     * Font code last applied to this window. Starting at 0 means the system font needs no
     * replacement on the first resume, while any other stored code triggers one.
     */
    private int oldFont=0;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set title
        setContentView(R.layout.bgm_set_layout);
        Toolbar toolbar = findViewById(R.id.bgm_set_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("背景音效和字体设置");
        }
        // Back to item
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        curApp=(PoemApplication)getApplication();
        // Voice setting
        bgmSetGroup= findViewById(R.id.poem_bgm_group);
        // Codes outside the known set fall through: 6 to 99 leave every button unchecked, and any
        // value of 100 or more selects the same button as 100.
        if(curApp.bgm<=0) {
            bgmSetGroup.check(R.id.bgm_none);
        }else if(curApp.bgm==1) {
            bgmSetGroup.check(R.id.bgm_hulushi);
        }else if(curApp.bgm==2) {
            bgmSetGroup.check(R.id.bgm_liaoming);
        }else if(curApp.bgm==3) {
            bgmSetGroup.check(R.id.bgm_guzheng);
        }else if(curApp.bgm==4) {
            bgmSetGroup.check(R.id.bgm_yusheng);
        }else if(curApp.bgm==5) {
            bgmSetGroup.check(R.id.bgm_dongxiao);
        }else if(curApp.bgm>=100) {
            bgmSetGroup.check(R.id.bgm_shuiji);
        }
        // Registered only after the initial check above, so restoring the saved choice does not
        // call setBgm.
        bgmSetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get choose radio button
                RadioButton  cateBtn = findViewById(bgmSetGroup.getCheckedRadioButtonId());
                // Deal with the change
                if(cateBtn.getId()==R.id.bgm_none) {
                    setBgm(0);
                }else if(cateBtn.getId()==R.id.bgm_hulushi) {
                    setBgm(1);
                }else if(cateBtn.getId()==R.id.bgm_liaoming) {
                    setBgm(2);
                }else if(cateBtn.getId()==R.id.bgm_guzheng) {
                    setBgm(3);
                }else if(cateBtn.getId()==R.id.bgm_yusheng) {
                    setBgm(4);
                }else if(cateBtn.getId()==R.id.bgm_dongxiao) {
                    setBgm(5);
                }else if(cateBtn.getId()==R.id.bgm_shuiji) {
                    setBgm(100);
                }
            }});
        fontSetGroup= findViewById(R.id.poem_font_group);
        // Negative font codes select the system font, the same as 0; codes above 2 leave the group
        // unchecked.
        if(curApp.pageFont<=0) {
            fontSetGroup.check(R.id.font_xitong);
        }else if(curApp.pageFont==1) {
            fontSetGroup.check(R.id.font_lxgw);
        }else if(curApp.pageFont==2) {
            fontSetGroup.check(R.id.font_pxzs);
        }
        fontSetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get choose radio button
                RadioButton  cateBtn = findViewById(fontSetGroup.getCheckedRadioButtonId());
                // Deal with the change
                if(cateBtn.getId()==R.id.font_xitong) {
                    setFont(0);
                }else if(cateBtn.getId()==R.id.font_lxgw) {
                    setFont(1);
                }else if(cateBtn.getId()==R.id.font_pxzs) {
                    setFont(2);
                }
            }});
    }
    /**
     * Keeps the in-memory value and the stored preference in step, so code reading curApp.bgm sees
     * the pick at once.
     */
    private void setBgm(int cur) {
        curApp.bgm=cur;
        SharedPreferencesUtil.setInt(getApplicationContext(), "bgm", cur);
    }
    /**
     * Only records the font code. The views on this screen are not refreshed until onResume runs
     * again and finds that pageFont differs from oldFont.
     */
    private void setFont(int cur) {
        curApp.pageFont=cur;
        SharedPreferencesUtil.setInt(getApplicationContext(), "font", cur);
    }
    protected void onResume() {
        super.onResume();
        // Analytics page timing, paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("BgmSet");
        // Example: a stored font 2 on first open gives 2 != 0, so every view under the decor view
        // gets the typeface from CommUtils.getPageFont and oldFont becomes 2. A later resume with
        // no change skips this block.
        if(curApp.pageFont!=oldFont) {
            // Set font
            Typeface pageTypeFace = CommUtils.getPageFont(curApp);
            CommUtils.replaceFont2(getWindow().getDecorView(), pageTypeFace);
            oldFont=curApp.pageFont;
        }
    }
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BgmSet");
    }
    /*Back button*/
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // The superclass handler runs first for every key, but its result is dropped: back always
        // finishes and reports the key handled, and any other key reports it unhandled.
        super.onKeyDown(keyCode,event);
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return false;
    }
}
