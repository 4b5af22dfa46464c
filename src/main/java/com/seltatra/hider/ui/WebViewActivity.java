/*
 * Uses one full-screen WebView as its content and loads the url from the launching intent into it
 * after setting the title.
 */
package com.seltatra.hider.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the web page EXTRA_KEY_URL under the title EXTRA_KEY_TITLE. */
public class WebViewActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra("EXTRA_KEY_TITLE"));
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("EXTRA_KEY_URL"));
    }
}
