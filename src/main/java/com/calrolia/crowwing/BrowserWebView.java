package com.calrolia.crowwing;

import android.content.Context;
import android.webkit.WebView;

/** Creates the WebView of both screens, with JavaScript on for the search pages and translation. */
final class BrowserWebView {
    static WebView create(Context context) {
        WebView web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        return web;
    }

    private BrowserWebView() {}
}
