/*
 * Shows the privacy page in a WebView, loaded from a fixed address with JavaScript on.
 */
package com.mivevo.mifanmusic;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserPrivacyActivity extends BaseActivity {
    WebView wv_userprivacy;
    @Override
    protected void findViewById() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy2);


        initWebView();
    }

    @Override
    protected void initView() {

    }
    private void initWebView(){
        // The view is looked up here, after setContentView in onCreate, because the findViewById
        // override does nothing.
        wv_userprivacy = (WebView) findViewById(R.id.wv_userprivacy);
        // 启动JavaScript支持
        wv_userprivacy.getSettings().setJavaScriptEnabled(true);

        // 启动过程中应该显示webview内容
        wv_userprivacy.setWebViewClient(new WebViewClient());
        // Because a plain WebViewClient is set, this page and any links it opens load inside this
        // view rather than in an outside browser.
        wv_userprivacy.loadUrl("https://www.practice-site.example/newprivacy.html");
    }
}
