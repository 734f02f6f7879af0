package com.solvevia.vietidsdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The login page's bridge, added as "KingBridgeHandler". The page calls it on a WebView thread,
 * so the screen is changed on the UI thread.
 */
class JsBridge {
    private final WebView webView;
    private final VietIdAuthenActivity activity;

    JsBridge(WebView webView, VietIdAuthenActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void blockGoBack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.blockGoBack();
                activity.updateBackButton(webView);
            }
        });
    }
}
