/*
 * Shows either a disclaimer or the user agreement in a WebView, chosen by whether the launching
 * Intent carries a "note" string extra. onCreate picks the mode and styles the title bar, then
 * initView builds the WebView in code, adds it to the container and loads the matching page.
 * onDestroy removes the WebView and destroys it.
 */
package com.alpha.fengyasong;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UserAgreeActivity extends AppCompatActivity {
    private WebView web_view;
    private FrameLayout web_view_container;
    /**
     * True selects the disclaimer page and title; false selects the agreement page with a
     * coloured, centred title.
     */
    private boolean isNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agree);
        isNote = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String enter = bundle.getString("note");
            // Any non-null value, even an empty string, selects disclaimer mode.
            if (enter != null) {
                isNote = true;
            }
        }
        LinearLayout title_layout = findViewById(R.id.layout_user_agree_title);
        TextView text_title = findViewById(R.id.text_user_agree_title);
        if (isNote){
            title_layout.setGravity(Gravity.START);
            text_title.setText("免责声明");
        } else {
            title_layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            title_layout.setGravity(Gravity.CENTER);
            text_title.setTextColor(getResources().getColor(R.color.colorWhite));
            text_title.setText(R.string.opt_user_agree);
        }
        initView();
    }

    private void initView() {
        web_view_container = findViewById(R.id.user_agree_view_container);
        // Built with the application context, so the WebView holds no reference to this Activity.
        web_view = new WebView(getApplicationContext());
        WebSettings webSettings = web_view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web_view.setLayoutParams(layoutParams);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to a browser.
        web_view.setWebViewClient(new WebViewClient());
        web_view_container.addView(web_view);
        if (isNote){
            web_view.loadUrl("http://update-server.example:8500/about_note.html");
        } else {
            web_view.loadUrl("http://update-server.example:8500/user_zh_cn.html");
        }

    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from the view tree first; destroy comes after, since a destroyed
        // WebView must not be used again.
        web_view_container.removeView(web_view);
        web_view.destroy();
        super.onDestroy();
    }

}
