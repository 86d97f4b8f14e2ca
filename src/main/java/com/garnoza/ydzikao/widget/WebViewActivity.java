/*
 * Shows one web page in a WebView under a given title. invoke puts the title and URL into the
 * intent extras, and onCreate reads them back under the same keys, sets the title and loads the
 * page. A plain WebViewClient keeps followed links inside the view. Back walks through the view's
 * history before closing the screen, and onDestroy releases the view.
 */
package com.garnoza.ydzikao.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;

/**
 * Shows one web page under the given title. Links open in the same view, and back steps through
 * the page history before closing the screen.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    /**
     * The extra keys "title" and "url" must stay the same as the ones onCreate reads, or the
     * screen opens with no title and no page.
     */
    public static void invoke(Activity activity, String title, String url) {
        Intent it = new Intent(activity, WebViewActivity.class);
        it.putExtra("title", title);
        it.putExtra("url", url);
        activity.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("title"));
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
