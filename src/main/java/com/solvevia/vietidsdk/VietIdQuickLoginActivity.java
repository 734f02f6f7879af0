/*
 * Shows the quick-login web page whose URL VietIdController.quickLogin puts in the "URI" extra.
 * onCreate takes the login callback from the shared controller's config. It finishes early with a
 * failure when there is no controller, no URI or no network; otherwise it loads the page, sets up
 * the WebView and shows a progress dialog. Page events go to a QuickLoginWebViewClient built with
 * this activity. The static handleLoginRedirect turns an access_token query parameter into a
 * stored token, a success callback and a logged-in state on the controller.
 */
package com.solvevia.vietidsdk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvevia.vietidsdk.entities.AccessToken;

public class VietIdQuickLoginActivity extends AppCompatActivity {
    private static final String className = VietIdQuickLoginActivity.class.getName();
    WebView webView;
    /**
     * Stays null until onCreate reads the shared controller's config.
     */
    VietIdController.BuilderConfig config = null;
    OnVietIdLoginCallback callback;
    TextView emptyView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_quick_login);
        webView = findViewById(R.id.webview_login);
        emptyView = findViewById(R.id.textview_empty);
        if (VietIdController.shared() != null) {
            config = VietIdController.shared().getConfig();
        }
        // callback is assigned only after this check, so it is still null here, and this branch
        // just closes the screen without reporting.
        if (config == null) {
            dismissProgress();
            if (callback != null) {
                VietIdException ex = new VietIdException(101,
                        getString(R.string.str_instance_null));
                callback.onFailed(ex);
            }
            finish();
            return;
        }
        callback = config.getOnVietIdLoginCallback();
        Intent intent = getIntent();
        String url = "";
        // A missing or null URI goes to the else branch, which reports 400 and finishes. An empty
        // URI passes this test but fails the next one, so the activity stays open with nothing
        // loaded.
        if (intent.hasExtra("URI") && intent.getStringExtra("URI") != null) {
            url = intent.getStringExtra("URI");
            if (!TextUtils.isEmpty(url)) {
                if (url != null) {
                    if (!SdkUtils.isNetworkAvailable(this)) {
                        if (callback != null) {
                            VietIdException exception = new VietIdException(503, getString(R.string.str_network_unavaiable));
                            callback.onFailed(exception);
                        }
                        dismissProgress();
                        finish();
                        return;
                    } else
                        webView.loadUrl(url);
                    emptyView.setVisibility(View.GONE);
                    webView.getSettings().setAppCacheEnabled(true);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    // Cached copies are used whenever present, even if expired, and the network is
                    // used only when nothing is cached.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and later, third-party cookies are accepted for this WebView,
                        // and the cookie store is flushed.
                        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                        android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(webView);
                        android.webkit.CookieManager.getInstance().flush();
                    }
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new QuickLoginWebViewClient(this));
                    try {
                        progressDialog = new ProgressDialog(this,
                                ProgressDialog.THEME_HOLO_LIGHT);
                        // Cancelling the dialog is handed to QuickLoginCancelListener with this
                        // activity.
                        progressDialog.setOnCancelListener(new QuickLoginCancelListener(this));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(getString(R.string.str_please_wait));
                        progressDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            if (callback != null) {
                VietIdException exception = new VietIdException(400, getString(R.string.str_user_not_logged_in));
                callback.onFailed(exception);
            }
            dismissProgress();
            finish();
        }

    }

    /**
     * Tolerates a dialog that was never created, then clears the field so a later call does
     * nothing.
     */
    final void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed here so it does not
        // outlive its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the access_token query parameter of a redirect url, stores it and
     * notifies the login callback.
     */
    static boolean handleLoginRedirect(VietIdQuickLoginActivity activity, String url) {
        // For "...?access_token=abc", getQueryParameter returns the decoded "abc". That value is
        // converted, stored in the application context, passed to onSuccess, and the controller is
        // marked logged in, returning true. A missing or empty parameter reports 400 and returns
        // false; this path goes through VietIdController.shared(), so the controller must be
        // initialized.
        String tokenParam = Uri.parse(url).getQueryParameter("access_token");
        if (tokenParam != null && !TextUtils.isEmpty(tokenParam)) {
            AccessToken token = AccessToken.convertToObj(tokenParam);
            AccessToken.setAccessToken(activity.getApplicationContext(), token);
            if (activity.callback != null) {
                activity.callback.onSuccess(token);
            }
            VietIdController.shared().setStateLogin(true);
            return true;
        }
        if (activity.callback != null) {
            activity.callback.onFailed(new VietIdException(400, "Can not get access token !"));
        }
        return false;
    }
}
