package com.prisatro.sunmibridge.ui;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisatro.sunmibridge.R;

/**
 * Shows the configured web page (web mode) in a WebView on the secondary display.
 */
public class SecondaryWebPresentation extends Presentation {

    private final String url;
    private WebView webView;

    public SecondaryWebPresentation(Context outerContext, Display display, String url) {
        super(outerContext, display);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_customer_display);

        webView = findViewById(R.id.cd_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links stay inside this WebView rather than opening a browser on the customer screen.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.dismiss();
    }
}
