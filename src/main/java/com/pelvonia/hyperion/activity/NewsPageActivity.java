/*
 * Shows the page of the latest news entry in a WebView added to the guide layout, with the entry's
 * title as the screen title. Back steps through the WebView's history before it leaves the screen.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.news.NewsEntry;
import com.pelvonia.hyperion.news.NewsManager;

public class NewsPageActivity extends Activity {
    private WebView     _webView;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewsEntry   entry = NewsManager.getInstance().getLatestNewsEntry();
        // Without a current entry in the user's language there is no page to show.
        if(entry == null) {
            finish();
            return;
        }
        setTitle(entry.getTitle());
        setContentView(R.layout.guide_view);

        LinearLayout    rootView = (LinearLayout)findViewById(R.id.GuideViewLayout);
        _webView = new WebView(this);
        rootView.addView(_webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // With a plain WebViewClient set, links open inside this view instead of being handed to a
        // browser.
        _webView.setWebViewClient(new WebViewClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.loadUrl(entry.getNewsUrl());
    }

    @Override
    public void onBackPressed() {
        // Back first walks back through visited pages, and only closes the screen at the first
        // one.
        if(_webView.canGoBack())
            _webView.goBack();
        else
            super.onBackPressed();
    }
}
