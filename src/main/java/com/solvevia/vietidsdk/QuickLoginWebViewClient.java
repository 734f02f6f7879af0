/*
 * Watches page loads in the quick login. When a page starting with the configured redirect URI
 * begins loading, it passes that URL to handleLoginRedirect and finishes the activity. Every
 * finished load dismisses the progress dialog.
 */
package com.solvevia.vietidsdk;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Ends the quick login when the page reaches the redirect URI, whose query carries the token.
 */
class QuickLoginWebViewClient extends WebViewClient {
    private final VietIdQuickLoginActivity activity;

    QuickLoginWebViewClient(VietIdQuickLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A prefix match, so the redirect URI with any query string appended still matches.
        if (url.startsWith(activity.config.getRedirectUri())) {
            VietIdQuickLoginActivity.handleLoginRedirect(activity, url);
            activity.finish();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.dismissProgress();
    }
}
