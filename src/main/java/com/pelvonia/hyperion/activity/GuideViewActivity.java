/*
 * Shows the online user guide in an embedded WebView that fills GuideViewLayout. The address is
 * built from a base taken from the "hyperion.guide" system property, with a built-in default, plus
 * "app/android/", the device language code and a slash. The back key first steps back through the
 * WebView's history.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.R;

import java.util.Locale;

public class GuideViewActivity extends Activity {
    /**
     * Example: with base B and a device language of "ja", onCreate loads B + "app/android/ja/".
     */
    private static final String GUIDE_URL = System.getProperty("hyperion.guide", "http://www.guide.example/") + "app/android/";

    private WebView     _webView;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_view);

        // Create WebView
        LinearLayout    rootView = (LinearLayout)findViewById(R.id.GuideViewLayout);
        _webView = new WebView(this);
        rootView.addView(_webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // A plain WebViewClient makes links open inside this WebView instead of in a separate
        // browser.
        _webView.setWebViewClient(new WebViewClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        
        _webView.loadUrl(GUIDE_URL + Locale.getDefault().getLanguage() + "/");
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the activity once the WebView has no earlier page.
        if(_webView.canGoBack())
            _webView.goBack();
        else
            super.onBackPressed();
    }
}
