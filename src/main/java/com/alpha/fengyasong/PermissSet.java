/*
 * Screen that explains the five system settings the alarm depends on and offers buttons that open
 * the matching system settings pages. onCreate sets up the toolbar, binds the five step views,
 * fills each one through a set...Desc helper and attaches a click listener to each of the four
 * buttons. The overlay and battery buttons first check the current state and only show a toast
 * when it is already granted. The notification button falls back to the app details page if its
 * intent fails. onResume and onPause report the page to MobclickAgent.
 */
package com.alpha.fengyasong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class PermissSet extends AppCompatActivity {
    private Button setXuanFuButton;
    /**
     * Step views filled once in onCreate, in this order: step1 overlay, step2 auto-start, step3
     * notifications, step4 lock screen and pop-up, step5 battery.
     */
    private TextView permiss_set_desc;
    private TextView permiss_set_step1;
    private TextView permiss_set_step2;
    private TextView permiss_set_step3;
    private TextView permiss_set_step4;
    private TextView permiss_set_step5;
    private Button setNotifyButton;
    private Button setMoreButton;
    private Button setBattery;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permiss_set_layout);

        Toolbar myToolbar = findViewById(R.id.permiss_set_bar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar=getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("权限设置和说明");
        }
        // The navigation arrow just finishes this activity, returning to whatever screen launched
        // it rather than to a declared parent.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        permiss_set_desc = findViewById(R.id.permiss_set_desc);
        permiss_set_desc.setText("　　闹钟不响的主要原因：被系统限制了唤醒。总体设置原则包括：设置允许自启动，允许后台启动，权限里给足权限，允许通知，忽略电池优化。");

        // These lookups must run before the set...Desc calls below, which call setText on these
        // fields and would hit null references if run earlier.
        permiss_set_step1 = findViewById(R.id.permiss_set_step1);
        permiss_set_step2 = findViewById(R.id.permiss_set_step2);
        permiss_set_step3 = findViewById(R.id.permiss_set_step3);
        permiss_set_step4 = findViewById(R.id.permiss_set_step4);
        permiss_set_step5 = findViewById(R.id.permiss_set_step5);

        setXuanFuDesc();
        setXuanFuButton = findViewById(R.id.setXuanFu);
        setXuanFuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canDrawOverlays (API 23+) picks between a toast and the system overlay page; the
                // "package:" URI scopes that page to this app.
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    ToastUtil.showShortToastCenter(getApplicationContext(),"已有悬浮窗的权限");
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        setQidongDesc();
        setNotifyDesc();

        setNotifyButton = findViewById(R.id.setNotifyPermiss);
        setNotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification action with EXTRA_APP_PACKAGE opens this app's notification
                // page, and "app_package"/"app_uid" are added alongside it. If startActivity
                // throws, for example ActivityNotFoundException when nothing handles the action,
                // the catch opens the app details page instead.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            }
        });

        setMorePermissDesc();

        setMoreButton = findViewById(R.id.setMorePermiss);
        setMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app details page, where the lock-screen and pop-up permissions from
                // step4 are toggled; this button has no try/catch fallback.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });

        setDianchiDesc();

        setBattery = findViewById(R.id.setBattery);
        setBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If getSystemService returns null, isIgnoring stays false and the request page is
                // opened anyway.
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isIgnoring = false;
                if (powerManager != null) {
                    isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                }
                if (isIgnoring) {
                    ToastUtil.showShortToastCenter(getApplicationContext(),"已设置了忽略电池优化");
                } else {
                    // This action asks the user directly, scoped by the "package:" URI, to exempt
                    // this app from battery optimizations.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Each helper renders a fixed HTML string: a red asterisk, a bold brown heading, then the
     * explanation after <br>. FROM_HTML_MODE_LEGACY turns the tags into line breaks and color
     * spans, and &nbsp; keeps the heading's indent.
     */
    private void setXuanFuDesc(){
        permiss_set_step1.setText(Html.fromHtml("<font color=\"red\">*</font><font  color=\"#6C3600\"><b>&nbsp;&nbsp;悬浮窗权限</b></font><br>　　此权限用于闹钟自启动响铃，点击按钮找到“风雅诵诗词”，打开“在其他应用上层显示”。",Html.FROM_HTML_MODE_LEGACY));
    }

    private void setQidongDesc(){
        permiss_set_step2.setText(Html.fromHtml("<font color=\"red\">*</font><font  color=\"#6C3600\"><b>&nbsp;&nbsp;允许自启动、允许后台启动</b></font><br>　　此权限用于手机开机后自动配置闹钟。如果没有自启动，用户需要手动启动app后闹钟才能生效。<br>　　<b>手机的设置—>搜索“启动管理”—>找到“风雅诵诗词”—>关闭自动管理，允许自启动、后台启动、关联启动</b><br>　　自启动生效的标志：开机后，通知栏出现“风雅诵诗词”的通知。为了闹钟正常响铃，请不要关闭这个通知。",Html.FROM_HTML_MODE_LEGACY));
    }

    private void setNotifyDesc(){
        permiss_set_step3.setText(Html.fromHtml("<font color=\"red\">*</font><font  color=\"#6C3600\"><b>&nbsp;&nbsp;允许通知</b></font><br>　　app配置了通知：<b>“古诗词播放”</b>，用于古诗文浏览时的语音播放和闹钟功能。部分机型未默认打开通知，点击按钮打开通知。<br>　　<b>小米、vivo、oppo手机</b>：请勾选“<b>悬浮通知</b>”和“<b>锁屏通知</b>”。",Html.FROM_HTML_MODE_LEGACY));
    }

    private void setMorePermissDesc(){
        permiss_set_step4.setText(Html.fromHtml("<font color=\"red\">*</font><font  color=\"#6C3600\"><b>&nbsp;&nbsp;允许锁屏显示和后台弹出界面</b></font><br>　　<b>小米、vivo、oppo手机</b>：部分品牌手机请打开上述两个权限。",Html.FROM_HTML_MODE_LEGACY));
    }

    private void setDianchiDesc(){
        permiss_set_step5.setText(Html.fromHtml("<font color=\"red\">*</font><font  color=\"#6C3600\"><b>&nbsp;&nbsp;电池相关的设置</b></font><br>　　<b>小米</b>：设置—>风雅诵诗词—>省电策略：无限制；设置—>电池与性能：关闭锁屏后清理内存，关闭异常耗电通知<br>　　<b>vivo</b>：设置—>电池—>后台耗电管理—>风雅诵诗词—>允许后台高耗电<br>　　<b>oppo</b>：设置—>电池—>关闭智能耗电保护",Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * onResume and onPause pass the same "PermissSet" name, so each onPageStart is closed by a
     * matching onPageEnd while the screen is in front.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PermissSet");
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PermissSet");
    }

}
