/*
 * Shows a full-screen in-app browser whose header title comes from the launching Intent's "Title"
 * extra. The page loads with JavaScript enabled. The back key steps back through the page history
 * and closes the screen only when no earlier page is left.
 */
package com.pelsavik.android.mcmlibs.qlm;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mcmiller.sitesurvey.R;

import app.ui.DeviceClickListener;
import base.BaseActivity;

public class QlmWebViewActivity extends BaseActivity {
    public WebView webView;

    @Override
    public final void onBackPressed() {
        // Simply finish if no previous page
        if(!webView.canGoBack())
            finish();
        else
            webView.goBack();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qlm_web_view);

        Intent it = getIntent();
        String title = it.getStringExtra("Title");

        TextView tv;
        tv = (TextView)findViewById(R.id.txtNavTitle);
        tv.setText(title);


        ImageView btn = findViewById(R.id.btnClose);

        // The close button's click handling is given to DeviceClickListener with code 10.
        btn.setOnClickListener(new DeviceClickListener(this, 10));

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.vendor.example");

    }
}
