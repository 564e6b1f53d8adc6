/*
 * Shows a web page whose URL arrives in the "url" intent extra, with JavaScript, DOM storage and
 * database storage on, and the cache bypassed. start builds that intent from another activity.
 * onCreate inflates the layout and configures the WebView once. onDestroy destroys the WebView to
 * release it.
 */
package com.prilaren.indie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ryzenrise.indie.cn.R;

public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        initWebView();
    }

    /**
     * Callers must use the same "url" key that initWebView reads. A null url reaches the extra and
     * makes the new screen return early.
     */
    public static void start(Activity activity,String url){
        Intent intent=new Intent(activity,WebViewActivity.class);
        intent.putExtra("url",url);
        activity.startActivity(intent);
    }

    private void initWebView() {
        webView = findViewById(R.id.view_web);

        String url = getIntent().getStringExtra("url");

        // Without a URL the method returns here, so the settings below and the back button
        // listener are not applied.
        if (url == null){
            return;
        }

        webView.loadUrl(url);

        // Returning false lets this WebView load links itself instead of handing them to an
        // external browser.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_NO_CACHE fetches every resource from the network, ignoring any cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);



        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view){
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check makes a second destroy harmless and covers the case where the WebView was
        // never found.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
