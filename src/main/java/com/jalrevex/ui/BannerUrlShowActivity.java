/*
 * Shows the page named by the "bannerUrl" intent extra in a WebView, preferring cached content
 * over the network, and keeps followed links inside the same WebView.
 */
package com.jalrevex.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrevex.R;

public class BannerUrlShowActivity extends AppCompatActivity {

    private String linkUrl;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_url_show);
        initView();
    }

    private void initView() {
        linkUrl=getIntent().getStringExtra("bannerUrl");
        mWebView= (WebView) findViewById(R.id.banner_show_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置webvie参数,是否用缓存
        mWebView.loadUrl(linkUrl);
        // Returning true after loading the URL here keeps navigation in this WebView instead of
        // handing links to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // An empty or missing extra closes the screen through onBackPressed once setup has run.
        if(TextUtils.isEmpty(linkUrl)){
            onBackPressed();
        }

    }
}
