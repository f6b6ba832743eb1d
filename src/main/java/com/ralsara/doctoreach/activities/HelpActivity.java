package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.ActivityConst;

/**
 * Shows the web page whose URL comes under extra_param (agreement, help, product pages).
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        webView = (WebView) findViewById(R.id.webView);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("帮助");
        findViewById(R.id.iv_back).setOnClickListener(this);
        // Links open inside this screen instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
    }

    private void initData() {
        webView.loadUrl(getIntent().getStringExtra(ActivityConst.EXTRA_PARAM));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
