/*
 * Runs a login flow for the VietID OAuth service inside a WebView and reports the result through
 * the OnVietIdLoginCallback taken from the shared VietIdController config. onCreate builds the
 * start URI from intent extras, or restores it, and then initLayouts and setupWebView load it. The
 * WebViewClient checks each page start; when the URL begins with the configured redirect URI, it
 * pulls code and state from the query and hands them to exchangeCodeForToken. That method fetches
 * a token on a worker thread, stores it, finishes the activity and calls onSuccess, after which
 * sendDeviceLogin posts a signed device record. Load errors, the invalid-app notice page and a
 * back press on the first page finish the activity and call onFailed or onCancel, unless exit is
 * disabled; a page script drives the custom keyboard through KeyboardBridge.
 */
package com.solvevia.vietidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ActionType;
import com.solvevia.vietidsdk.keyboard.KeyboardController;
import com.solvevia.vietidsdk.keyboard.KingIdKeyboardView;

import java.net.URL;
import java.util.Map;

public class VietIdAuthenActivity extends Activity {
    // properties
    private static final String TAG = VietIdAuthenActivity.class.getName();

    private RelativeLayout fallbackLayout;
    private RelativeLayout nativeLayout;
    private WebView fallbackWebView;
    private WebView nativeWebView;
    private ImageView closeButton;
    private ImageView backButton;
    private TextView emptyText;
    /**
     * Start URL of the login page. It stays empty when no URI extra is given, and after onCreate
     * it also carries the appended appleID and optional linkhay_chat query parameters.
     */
    private String uri = "";
    /**
     * Taken from the controller config in onCreate. It stays null when no shared controller
     * exists, and every onSuccess, onFailed and onCancel report below is then skipped.
     */
    private OnVietIdLoginCallback loginCallback;

    private ActionType actionType;

    /**
     * Notice page that marks the client app as rejected. onCreate swaps in the debug host when the
     * config is in debug mode, and reaching this page finishes the activity.
     */
    private String invalidAppUrl = "https://oauth.vietid.net/notice/invalidApp";
    /**
     * showProgress replaces this with a new dialog and dismissProgress sets it to null, so it is
     * null between the two calls.
     */
    private ProgressDialog progressDialog;
    private boolean showBackButton = false;
    /**
     * Sent to the login page as the appleID query value.
     */
    private boolean loginApple = false;
    private String sharedPackage = "";

    private KingIdKeyboardView keyboardView;
    private Keyboard keyboard;
    private RelativeLayout showKeyboardLayout;
    private KeyboardController keyboardController;
    private Boolean isUpdateLinkhay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viet_id_authen);

        // check to restore or extract args
        if (savedInstanceState == null) {
            // caller must pass arguments, in particular: action
            Intent intent = getIntent();

            // WEB_DIALOG is the default; valueOf throws IllegalArgumentException if the extra
            // names no ActionType constant.
            this.actionType = ActionType.WEB_DIALOG;
            if (intent.hasExtra("ACTION_TYPE")) {
                this.actionType = ActionType.valueOf(
                        intent.getStringExtra("ACTION_TYPE"));
            }
            if (intent.hasExtra("BACK_BUTTON")) {
                this.showBackButton = intent.getBooleanExtra("BACK_BUTTON", false);
            }
            if (intent.hasExtra("LOGIN_APPLE")) {
                this.loginApple = intent.getBooleanExtra("LOGIN_APPLE", false);
            }
            if (intent.hasExtra("PACKAGE_SHARE_ACC")) {
                this.sharedPackage = intent.getStringExtra("PACKAGE_SHARE_ACC");
            }
            if (intent.hasExtra("URI")) {
                this.uri = intent.getStringExtra("URI");
                assert this.uri != null;
                // The parameter is added with a leading ampersand, so it joins an existing query
                // string: for example ...?client_id=x becomes ...?client_id=x&appleID=false.
                this.uri = this.uri.concat("&appleID=" + this.loginApple);
            }

            if (intent.getBooleanExtra("IS_UPDATE_LINKHAY", false)) {
                this.isUpdateLinkhay = true;
                // Appended only when the extra is true.
                this.uri = this.uri.concat("&linkhay_chat=true");
            }
        } else {
            // restore from saved instance state
            this.actionType = ActionType.valueOf(savedInstanceState.getString(
                    "ACTION_TYPE", ActionType.WEB_DIALOG.name()));
            // Only the action type and the already-built URI are restored; the back-button, Apple,
            // shared-package and linkhay flags keep their field defaults. The saved URI already
            // holds the appended parameters, so nothing is appended again.
            this.uri = savedInstanceState.getString("URI");
        }
        progressDialog = new ProgressDialog(this);
        fallbackLayout = findViewById(R.id.layout_fallback);
        nativeLayout = findViewById(R.id.layout_native);

        closeButton = findViewById(R.id.imageview_close_dialog);
        backButton = findViewById(R.id.imageview_back);
        emptyText = findViewById(R.id.textview_empty);
        fallbackWebView = findViewById(R.id.webview_login_fallback);
        nativeWebView = findViewById(R.id.webview_login_native);
        backButton.setVisibility(View.INVISIBLE);
        // Without a shared controller the production invalid-app URL stays in place and
        // loginCallback stays null.
        if (VietIdController.shared() != null) {
            VietIdController.BuilderConfig config = VietIdController.shared().getConfig();
            invalidAppUrl = (config.isDebug()) ? "https://oauth.vietidv2.net/notice/invalidApp" : "https://oauth.vietid.net/notice/invalidApp";
            this.loginCallback = config.getOnVietIdLoginCallback();
        }
        initLayouts();
        // initKeyboard runs after setupWebView has started the load. The client callbacks that use
        // keyboardController are delivered on the main thread after onCreate returns.
        initKeyboard();
    }

    private void initKeyboard() {
        keyboardView = findViewById(R.id.keyboard_view);
        showKeyboardLayout = findViewById(R.id.show_keyboard_view);
        keyboard = new Keyboard(this, R.xml.keyboard);
        keyboardController = new KeyboardController(
                showKeyboardLayout,
                keyboardView,
                keyboard,
                this,
                nativeWebView);
    }

    /**
     * Closes the current dialog and ignores any failure, including the NullPointerException thrown
     * when an earlier call has already set the field to null; the reference is then dropped.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // just in case
        }
        progressDialog = null;
    }

    /**
     * Creates a fresh dialog on each call. Cancelling it, for example with the back key, finishes
     * the activity, while touches outside the dialog do not cancel it.
     */
    private void showProgress() {
        //just in case
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception e) {
            // the dialog may fail to show if the activity is finishing
        }
    }

    private void initLayouts() {
        // Only the native layout is used; the fallback layout is hidden and its WebView is not
        // loaded here.
        fallbackLayout.setVisibility(View.GONE);
        nativeLayout.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // set the web view client to deal with events we're interested in
        this.emptyText.setVisibility(View.GONE);
        this.nativeWebView.setVisibility(View.VISIBLE);
        // History and cache are cleared, and true also removes the disk cache files, so each login
        // starts from a fresh page state; on API 19 and up, loads also skip the cache.
        this.nativeWebView.clearHistory();
        this.nativeWebView.clearCache(true);
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            this.nativeWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        this.nativeWebView.getSettings().setAppCacheEnabled(false);
        this.nativeWebView.getSettings().setLoadsImagesAutomatically(true);
        // The login page relies on scripts, and the KeyboardBridge below is reachable only from
        // JavaScript.
        this.nativeWebView.getSettings().setJavaScriptEnabled(true);
        this.nativeWebView.getSettings().setLoadWithOverviewMode(true);
        this.nativeWebView.getSettings().setUseWideViewPort(true);
        // Page scripts reach KeyboardBridge as the window object VietIdSDK.
        nativeWebView.addJavascriptInterface(new KeyboardBridge(), "VietIdSDK");
        this.nativeWebView.setWebViewClient(new WebViewClient() {
            // Re-enables the back button. When exiting login is disabled, the button shows only
            // while the WebView has history to go back to; otherwise it always shows.
            void updateBackButton(WebView view) {
                backButton.setEnabled(true);
                if (VietIdController.shared().isDisableExitLogin()) {
                    if (view.canGoBack()) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }
            }

            // Decides whether the WebView should load url. An empty URL or the invalid-app page
            // finishes the activity, and no network shows a retry message in emptyText; each of
            // these returns false. Otherwise it clears the message, closes the progress dialog,
            // signals the keyboard controller and returns true.
            private boolean shouldLoadUrl(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    view.stopLoading();
                    finish();
                    return false;
                }
                emptyText.setVisibility(View.GONE);
                emptyText.setOnClickListener(null);
                dismissProgress();
                keyboardController.onKeyboardShown();
                if (!AppUtils.isNetworkAvailable(VietIdAuthenActivity.this)) {
                    nativeWebView.setVisibility(View.GONE);
                    emptyText.setText("You are offline. Please check your network. Click try again!");
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the message reloads the current page.
                            nativeWebView.reload();
                        }
                    });
                    return false;
                }
                if (url.equalsIgnoreCase(invalidAppUrl)) {
                    view.stopLoading();
                    finish();
                    return false;
                }
                nativeWebView.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Chooses the soft-input mode from the page currently shown, not the request
                // target: apple.com pages resize the window, and other pages pan it.
                if (view.getUrl().contains("apple.com")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                // The base class forwards this overload to the String overload below, so
                // shouldLoadUrl still decides the load.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so the inverse of shouldLoadUrl is
                // returned.
                return !this.shouldLoadUrl(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                this.updateBackButton(view);
                super.onPageStarted(view, url, favicon);
                // Disabled right after updateBackButton enabled it, so the button cannot be
                // pressed while a page loads; onPageFinished and the error handlers enable it
                // again.
                backButton.setEnabled(false);
                emptyText.setVisibility(View.GONE);
                //just in case
                dismissProgress();

                // Reports code 100 and returns before the progress dialog is shown.
                if (url.equalsIgnoreCase(invalidAppUrl)) {
                    finish();
                    if (loginCallback != null) {
                        VietIdException exception = new VietIdException(100, getString(R.string.str_invalid_application));
                        loginCallback.onFailed(exception);
                    }
                    return;
                }

                String redirectUri = VietIdController.shared().getConfig().getRedirectUri();
                if (url.startsWith(redirectUri.toLowerCase())) {
                    // The redirect page itself is hidden while its query is handled.
                    nativeWebView.setVisibility(View.INVISIBLE);
                    try {
                        Map<String, String> params = AppUtils.parseQuery(new URL(url));
                        // A redirect with no code parameter reports 401.
                        if (!params.containsKey("code")) {
                            finish();
                            if (loginCallback != null) {
                                VietIdException exception = new VietIdException(401, getString(R.string.str_getauthen_code));
                                loginCallback.onFailed(exception);
                            }
                        } else {
                            final String code = params.get("code");
                            final String state = params.get("state");
                            // An empty code, or a missing or empty state, reports 505 instead.
                            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(state)) {
                                //just in case
                                dismissProgress();
                                finish();
                                if (loginCallback != null) {
                                    finish();
                                    VietIdException exception = new VietIdException(505, getString(R.string.str_getauthen_code));
                                    loginCallback.onFailed(exception);
                                }
                                return;
                            } else {
                                // state is only checked for emptiness here; it is not passed on to
                                // the token request.
                                exchangeCodeForToken(code, redirectUri, state);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from building the URL or parsing its query reports 401.
                        e.printStackTrace();
                        finish();
                        if (loginCallback != null) {
                            VietIdException error = new VietIdException(401, getString(R.string.str_getauthen_code));
                            loginCallback.onFailed(error);
                        }
                    }
                }
                // Reached on every page start except the invalid-app page, including the redirect
                // after the token exchange has begun, so a dialog shows while the exchange runs.
                // Cancelling that dialog finishes the activity.
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The back button, enabled again here, ends the disabled state set in
                // onPageStarted.
                this.updateBackButton(view);
                super.onPageFinished(view, url);
                if (view.getUrl().contains("apple.com")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                // Any dialog shown by onPageStarted closes once the page has loaded.
                dismissProgress();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The back button is re-enabled even for ignored errors.
                updateBackButton(view);
                // Errors while an apple.com page is showing, and errors of a page's images or
                // scripts, are ignored so that the page stays up.
                if (!view.getUrl().contains("apple.com") && request.isForMainFrame()) {
                    dismissProgress();
                    nativeWebView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    String errorMsg = getString(R.string.unknown_error);
                    // Below API 23 these defaults are reported, because the WebResourceError
                    // description and code are read only on API 23 and up.
                    int errorCode = 300;

                    //just in case.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                        emptyText.setText(error.getDescription());
                        errorMsg = String.valueOf(error.getDescription());
                        // On API 23 and up, the WebView's own error code and description replace
                        // the defaults of 300 and the unknown-error text.
                        errorCode = error.getErrorCode();
                    } else {
                        emptyText.setText(getString(R.string.unknown_error));
                    }
                    if (null != loginCallback) {
                        VietIdException errorException = new VietIdException(error == null ? 300 : errorCode, errorMsg);
                        loginCallback.onFailed(errorException);
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback reports every error it receives, with the WebView's own code
                // and description, and finishes the activity.
                super.onReceivedError(view, errorCode, description, failingUrl);
                updateBackButton(view);
                dismissProgress();
                nativeWebView.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                emptyText.setText(description);
                finish();
                if (loginCallback != null) {
                    VietIdException error = new VietIdException(errorCode, description);
                    loginCallback.onFailed(error);
                }
            }
        });
        nativeWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        nativeWebView.loadUrl(this.uri);
    }

    private void exchangeCodeForToken(final String code, final String redirectUri, final String state) {
        // Runs on a new thread so the token request and the token storage stay off the main
        // thread; finishing and each callback are handed back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VietIdController.BuilderConfig config = VietIdController.shared().getConfig();
                String response = VietIdAuthentication.getToken(config.getClientId(), config.getClientSecret(), redirectUri, code, config.isDebug());
                final AccessToken token = AccessToken.convertToObj(response);
                // A token counts as valid only when convertToObj returns an object with a
                // non-empty access token. It is saved with the config's context before the
                // activity finishes.
                if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                    AccessToken.setAccessToken(config.getContext(), token);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            if (loginCallback != null) {
                                loginCallback.onSuccess(token);
                                // Runs only when a callback is set, after onSuccess, and reads
                                // back the token that was saved above.
                                sendDeviceLogin();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            if (loginCallback != null) {
                                // A null parse result or an empty access token reports 404.
                                VietIdException error = new VietIdException(404, getString(R.string.str_token_invalid));
                                loginCallback.onFailed(error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts a signed device-login record for the fresh token. When offline it reports 503 through
     * onFailed, even though onSuccess has already been called by then.
     */
    private void sendDeviceLogin() {
        if (!AppUtils.isNetworkAvailable(this)) {
            if (this.loginCallback != null) {
                VietIdException error = new VietIdException(503, getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(error);
            }
            return;
        }

        // lấy access token ở bộ nhớ
        AccessToken accessToken = AccessToken.getCurrentAccessToken(this);
        VietIdController.BuilderConfig config = VietIdController.shared().getConfig();
        String androidId = this.getAndroidId(this);
        String token = accessToken.getAccessToken();
        String clientId = config.getClientId();
        String app = "VietID";
        // Milliseconds since the epoch, written as a decimal string, which becomes part of the
        // signed text.
        String time = String.valueOf(System.currentTimeMillis());
        String sdk = "1.0.1";
        String version = VietIdController.shared().getVersionApp();
        // The fields are joined in this fixed order, with no separators, between two marker words,
        // and the same fields go to saveDeviceLogin with the signature. Changing any value, the
        // order or a marker therefore changes the signature.
        String raw = "CheckSession" + androidId + token + clientId + app + time + sdk + version + "EndCheckToken";
        String hashed = Signer.sign(raw);
        // gọi api
        VietIdAuthentication.saveDeviceLogin(
                androidId,
                token,
                clientId,
                app,
                time,
                sdk,
                version,
                hashed);
    }

    /**
     * Returns the device's ANDROID_ID from secure settings, or an empty string if the lookup
     * throws.
     */
    private String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // fall back to an empty id
        }
        return androidId;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what the restore branch of onCreate reads back: the action type name and the fully
        // built URI.
        outState.putString("ACTION_TYPE", this.actionType.name());
        outState.putString("URI", this.uri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Goes back in WebView history first, so the activity closes only from the first page, and
        // not at all while the controller disables exiting login. Closing reports onCancel.
        if (this.nativeWebView.canGoBack()) {
            this.nativeWebView.goBack();
            return;
        }
        if (VietIdController.shared() != null) {
            if (VietIdController.shared().isDisableExitLogin()) {
                return;
            }
        }
        finish();
        if (null != loginCallback) {
            loginCallback.onCancel();
        }
    }

    /**
     * Object exposed to page JavaScript as VietIdSDK. Its methods run on a thread other than the
     * main thread, so each one posts its keyboard change to the UI thread.
     */
    class KeyboardBridge {

        @JavascriptInterface
        public void onShowKeyBoard() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the custom keyboard when the page asks for it.
                    keyboardController.onKeyboardShown();
                }
            });
        }

        @JavascriptInterface
        public void onHideKeyBoard() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the custom keyboard when the page asks for it.
                    keyboardController.onKeyboardHidden();
                }
            });
        }
    }
}
