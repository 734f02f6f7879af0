/*
 * Runs the web login in a WebView and reports the outcome through loginCallback. onCreate builds
 * the start URL from intent extras or saved state, and setupWebView loads it with a JsBridge
 * attached. In the WebViewClient, the invalid-app URL fails the login, a redirect-URI URL has its
 * code exchanged for a token on a background thread, and main-frame errors fail the login and
 * close the screen. After each finished page, handleShareAccount may read accounts from another
 * package's content provider and push them into the page as JSON. goBackBlocked and currentUrl are
 * shared by the bridge, the page callbacks and back handling.
 */
package com.solvevia.vietidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ActionType;
import com.solvevia.vietidsdk.entities.UserSync;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class VietIdAuthenActivity extends Activity {

    /**
     * Set from IS_LOGIN_LOTUS_SHARE_ACC or IS_UPDATE_LINKHAY; while true, the next finished page
     * runs the share logic once and clears it.
     */
    private Boolean isLotusShare = false;

    /**
     * Package whose CookieSyncContentProvider is queried and whose grant activity is started;
     * while empty, share requests only report "Package share is null".
     */
    private String packageShareAcc = "";

    private static final String TAG = VietIdAuthenActivity.class.getName();
    private RelativeLayout layoutFallback;
    private RelativeLayout layoutNative;
    private ImageView imageCloseDialog;
    private ImageView imageBack;
    private WebView webviewFallback;
    private WebView webviewNative;
    private TextView textEmpty;

    /**
     * Start URL: the URI extra with appended query parameters. It is saved and restored across
     * recreation. Inside onPageStarted, a parameter with the same name hides this field.
     */
    private String url = "";
    public OnVietIdLoginCallback loginCallback;

    private ActionType actionType;
    /**
     * Replaced in onCreate by the debug or release notice URL according to config.isDebug();
     * reaching it ends the login with error 100.
     */
    private String invalidAppUrl = "https://oauth.vietid.net/notice/invalidApp";
    private ProgressDialog progressDialog;

    private boolean backButton = false;
    private boolean loginApple = false;
    /**
     * Set when back navigation happens inside an apple.com page during a linkhay_chat login, so
     * the next finished page reruns the share logic.
     */
    private boolean linkhayChatPending = false;

    /**
     * URL of the last finished page; onBackPressed checks it to choose between native history
     * navigation and the page's own back handler.
     */
    private String currentUrl = "";

    /**
     * Set by the page through JsBridge and cleared at every page start, so a block lasts for one
     * page only. While set, the back button is hidden and history navigation is refused.
     */
    private boolean goBackBlocked = false;

    /**
     * Keeps the global-layout listener from being attached more than once, although
     * addKeyboardListener is called after every page.
     */
    private boolean keyboardListenerAdded = false;

    /**
     * On an apple.com page, the back press walks WebView history unless it is blocked; with no
     * history, it finishes and reports onCancel unless the controller disables exit. On any other
     * page, it only calls the page's getBackPhysic function.
     */
    @Override
    public void onBackPressed() {
        if(currentUrl.contains("apple.com")){
            if (webviewNative.canGoBack() && !goBackBlocked) {
                webviewNative.goBack();
                // Going back during a linkhay_chat login marks share data as pending, so
                // handleShareAccount pushes accounts again once the earlier page finishes.
                if (url.contains("&linkhay_chat=true")){
                    linkhayChatPending = true;
                }
                return;
            }
            if (VietIdController.shared() != null && VietIdController.shared().isDisableExitLogin()) {
                return;
            }
            // finish only schedules destruction, so onCancel below still runs, while the activity
            // is already finishing.
            VietIdAuthenActivity.this.finish();
            if (loginCallback != null){
                loginCallback.onCancel();
            }
        }else{
            webviewNative.loadUrl("javascript:getBackPhysic('bienpx');");
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    LocalBroadcastManager broadcastManager;

    /**
     * Unregisters the receiver registered in onCreate and drops any dialog before the window goes
     * away.
     */
    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(closeReceiver);
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Closes this screen when a local CLOSE_SDK broadcast arrives; no login callback is invoked on
     * this path.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CLOSE_SDK")){
                Log.d("=== ", "Finish SDK");
                VietIdAuthenActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_SDK");
        broadcastManager.registerReceiver(closeReceiver, intentFilter);

        // A fresh start reads extras. On recreation only ACTION_TYPE and URI come back, so flags
        // such as loginApple, isLotusShare and packageShareAcc fall back to their initial values.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            actionType = ActionType.WEB_DIALOG;
            if (intent.hasExtra("ACTION_TYPE")) {
                // ActionType.valueOf throws IllegalArgumentException if the extra is not the exact
                // name of a constant.
                actionType = ActionType.valueOf(intent.getStringExtra("ACTION_TYPE"));
            }
            if (intent.hasExtra("BACK_BUTTON")){
                backButton = intent.getBooleanExtra("BACK_BUTTON",false);
            }
            if (intent.hasExtra("LOGIN_APPLE")){
                loginApple = intent.getBooleanExtra("LOGIN_APPLE",false);
            }
            if (intent.hasExtra("PACKAGE_SHARE_ACC")){
                packageShareAcc = intent.getStringExtra("PACKAGE_SHARE_ACC");
            }
            if (intent.hasExtra("URI")) {
                url = intent.getStringExtra("URI");
                //Add param für login Apple
                assert url != null;
                // Example: a URI ending in ?client_id=x becomes ?client_id=x&appleID=false when
                // LOGIN_APPLE is absent; the added & expects the URI to already carry a query.
                url = url.concat("&appleID="+loginApple);
            }
            // Either extra appends the linkhay_chat parameter, whatever its boolean value. When
            // both are present, IS_UPDATE_LINKHAY's value overwrites this one.
            if (intent.hasExtra("IS_LOGIN_LOTUS_SHARE_ACC")) {
                isLotusShare = intent.getBooleanExtra("IS_LOGIN_LOTUS_SHARE_ACC",false);
                //Add param für login link hay chat
                url = url.concat("&linkhay_chat=true");
            }
            if (intent.hasExtra("IS_UPDATE_LINKHAY")) {
                isLotusShare = intent.getBooleanExtra("IS_UPDATE_LINKHAY",false);
                //Add param für login link hay chat
                url = url.concat("&linkhay_chat=true");
            }
        } else {
            actionType = ActionType.valueOf(savedInstanceState.getString("ACTION_TYPE", ActionType.WEB_DIALOG.name()));
            // The saved url already holds the appended parameters, so nothing is appended on this
            // path.
            url = savedInstanceState.getString("URI");
        }

        Log.d("=== ", "URL : " + url);

        // This first dialog is never shown; showProgress replaces it at each page start and
        // dismissProgress nulls the field.
        progressDialog = new ProgressDialog(this);

        layoutFallback = findViewById(R.id.layout_fallback);
        layoutNative = findViewById(R.id.layout_native);
        imageCloseDialog = findViewById(R.id.imageview_close_dialog);
        imageBack = findViewById(R.id.imageview_back);
        textEmpty = findViewById(R.id.textview_empty);
        webviewFallback = findViewById(R.id.webview_login_fallback);
        webviewNative = findViewById(R.id.webview_login_native);

        // Without a shared controller, the release notice URL is kept and loginCallback stays
        // null, so outcomes are not reported.
        if (VietIdController.shared() != null) {
            VietIdController.BuilderConfig config = VietIdController.shared().getConfig();
            invalidAppUrl = config.isDebug() ? "https://oauth.vietidv2.net/notice/invalidApp" : "https://oauth.vietid.net/notice/invalidApp";
            loginCallback = config.getOnVietIdLoginCallback();
        }

        setupViews();
    }

    /**
     * Called from JsBridge on the UI thread; the next onPageStarted clears it.
     */
    public void blockGoBack() {
        goBackBlocked = true;
    }

    /**
     * Runs after every finished page, but acts only when isLotusShare or linkhayChatPending is
     * set, and clears both first so each request fires once. If the package is installed, the
     * provider rows go to the page and to onSuccess. A SecurityException means there is no read
     * access yet, so the grant activity is started and onActivityResult completes the job. A
     * missing package sends the page an empty array; an empty package name only reports onFail.
     */
    private void handleShareAccount() {
        if(isLotusShare || linkhayChatPending){
            linkhayChatPending = false;
            isLotusShare = false;
            if (!TextUtils.isEmpty(packageShareAcc)){
                if (isPackageInstalled(packageShareAcc)){
                    try {
                        String data = getUserSyncJson();
                        sendDataLotusNative(data);
                        VietIdController.shared().getConfig().getOnShareAccCallback().onSuccess(data);
                    } catch (SecurityException exc) {
                        startGrantActivity();
                    } catch (Exception e) {
                        VietIdException exception = new VietIdException(404,"Error unknown : "+e.toString());
                        if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                            VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
                        }
                    }
                }else{
                    VietIdException exception = new VietIdException(404,"Package share not installed yet");
                    if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                        VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
                    }
                    webviewNative.loadUrl("javascript:getDataLotusNative('[]');");
                }
            }else{
                VietIdException exception = new VietIdException(404,"Package share is null");
                if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                    VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
                }
            }
        }
    }

    private void sendDataLotusNative(String data) {
        // Gson encodes the data as a quoted, escaped JS string literal, so the page receives a
        // string, not a parsed array. Example: data [] becomes getDataLotusNative(" []");.
        String script = "getDataLotusNative(" + new Gson().toJson(" " + data) + ");";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webviewNative.evaluateJavascript(script, null);
        } else {
            // A javascript: URL is percent-decoded before it runs, so each literal % must become
            // %25 to reach the script intact.
            webviewNative.loadUrl("javascript:" + script.replace("%", "%25"));
        }
    }

    /**
     * Any exception is swallowed, including the NullPointerException once the field is null, so
     * repeated calls are no-ops.
     */
    private void dismissProgress() {
        try { progressDialog.dismiss(); } catch (Exception e) { }
        progressDialog = null;
    }

    /**
     * Builds a new dialog each time and overwrites the field, so any earlier dialog must already
     * be dismissed. Cancelling it closes the screen without any login callback.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(VietIdAuthenActivity.this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VietIdAuthenActivity.this.finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception e) { }
    }

    /**
     * Only the native layout is used. The back image goes through onBackPressed, so the on-screen
     * button and the hardware key share one path.
     */
    private void setupViews() {
        layoutFallback.setVisibility(View.GONE);
        layoutNative.setVisibility(View.VISIBLE);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VietIdAuthenActivity.this.onBackPressed();
            }
        });

        setupWebView();
    }

    /**
     * Shown only when the controller allows exit and the current page has not blocked going back;
     * INVISIBLE keeps the button's layout space.
     */
    void updateBackButton(WebView view) {
        imageBack.setEnabled(true);


        if (!VietIdController.shared().isDisableExitLogin() && !goBackBlocked) {
            imageBack.setVisibility(View.VISIBLE);
        } else {
            imageBack.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        textEmpty.setVisibility(View.GONE);
        webviewNative.setVisibility(View.VISIBLE);
        // History and cache are wiped so the login starts from the network, with no earlier back
        // stack or cached pages.
        webviewNative.clearHistory();
        webviewNative.clearCache(true);

        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webviewNative.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webviewNative.getSettings().setAppCacheEnabled(false);
        webviewNative.getSettings().setDomStorageEnabled(true);
        webviewNative.getSettings().setLoadsImagesAutomatically(true);
        webviewNative.getSettings().setJavaScriptEnabled(true);
        webviewNative.getSettings().setLoadWithOverviewMode(true);
        webviewNative.getSettings().setUseWideViewPort(true);

        // Page scripts reach JsBridge as KingBridgeHandler, for example to call blockGoBack.
        webviewNative.addJavascriptInterface(new JsBridge(webviewNative, this), "KingBridgeHandler");

        String userAgent = webviewNative.getSettings().getUserAgentString();
        // Appends an SDK marker to the stock user agent string sent with every request.
        userAgent += " KingIDSDk-Android/" + "1.3.2.1-linkHay2021";
        webviewNative.getSettings().setUserAgentString(userAgent);
        webviewNative.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Chooses by the page currently shown, view.getUrl(), not by the request's target;
                // onPageFinished repeats the choice for the page that was loaded.
                if (view.getUrl().contains("apple.com")){
                    VietIdAuthenActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    VietIdAuthenActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                // Returning super's result lets the WebView load every URL itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // Every navigation lifts the previous page's back block.
                goBackBlocked = false;
                textEmpty.setVisibility(View.GONE);
                // The dialog is dismissed here and a new one is shown at the end of this method,
                // so each load gets a fresh dialog; the early returns skip showing it.
                VietIdAuthenActivity.this.dismissProgress();
                // Case-insensitive exact match against the notice URL chosen in onCreate.
                if (url.equalsIgnoreCase(invalidAppUrl)) {
                    VietIdAuthenActivity.this.finish();
                    if (loginCallback != null) {
                        VietIdException ex = new VietIdException(100, getString(R.string.str_invalid_application));
                        loginCallback.onFailed(ex);
                    }
                    return;
                } else {

                    String redirectUrl = VietIdController.shared().getConfig().getRedirectUri();
                    if (url.startsWith(redirectUrl.toLowerCase())) {
                        // Hides the redirect page so its content is not seen while the token is
                        // exchanged.
                        webviewNative.setVisibility(View.INVISIBLE);
                        try {
                            // Outcomes: a query without code fails with 401; an empty code or
                            // state fails with 505; any exception from URL parsing fails with 401;
                            // otherwise the token exchange starts.
                            Map<String, String> data = AppUtils.parseQuery(new URL(url));
                            if (!data.containsKey("code")) {
                                VietIdAuthenActivity.this.finish();
                                if (loginCallback != null) {
                                    VietIdException ex = new VietIdException(401, getString(R.string.str_getauthen_code));
                                    loginCallback.onFailed(ex);
                                }
                            } else {
                                String code = data.get("code");
                                String state = data.get("state");
                                // TextUtils.isEmpty treats null as empty, so a query with no state
                                // parameter also ends here.
                                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(state)) {
                                    VietIdAuthenActivity.this.dismissProgress();
                                    VietIdAuthenActivity.this.finish();
                                    if (loginCallback != null) {
                                        VietIdAuthenActivity.this.finish();
                                        VietIdException ex = new VietIdException(505, getString(R.string.str_getauthen_code));
                                        loginCallback.onFailed(ex);
                                    }
                                    return;
                                } else {
                                    // Control then falls through to showProgress, so a dialog
                                    // stays up while the exchange thread runs; onDestroy dismisses
                                    // it.
                                    exchangeToken(code, redirectUrl, state);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            VietIdAuthenActivity.this.finish();
                            if (loginCallback != null) {
                                VietIdException ex = new VietIdException(401, getString(R.string.str_getauthen_code));
                                loginCallback.onFailed(ex);
                            }
                        }
                    }
                }

                VietIdAuthenActivity.this.showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Order: refresh the back button, record currentUrl for onBackPressed, attach the
                // keyboard listener once, run any pending share, set the soft-input mode, persist
                // cookies, then drop the dialog.
                super.onPageFinished(view, url);
                updateBackButton(view);
                currentUrl = view.getUrl();
                VietIdAuthenActivity.this.addKeyboardListener();
                handleShareAccount();
                if (view.getUrl().contains("apple.com")){
                    VietIdAuthenActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    VietIdAuthenActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                // Writes the in-memory cookies to storage after each page.
                VietIdAuthenActivity.this.flushCookies();

                VietIdAuthenActivity.this.dismissProgress();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Called from API 23. Errors on apple.com pages, and on subresources such as
                // images and scripts, leave the page as it is.
                if(view.getUrl().contains("apple.com") || !request.isForMainFrame()){
                    // Errors on the Apple sign-in page, and on a page's images or scripts, are ignored
                }else{
                    updateBackButton(view);
                    VietIdAuthenActivity.this.dismissProgress();
                    webviewNative.setVisibility(View.GONE);
                    textEmpty.setVisibility(View.GONE);
                    String errorMessage = getString(R.string.unknown_error);
                    int errorCode = 300;
                    // finish only schedules destruction, so the error details below are still read
                    // and reported.
                    VietIdAuthenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VietIdAuthenActivity.this.finish();
                        }
                    });

                    // getDescription and getErrorCode need API 23; below that the message stays
                    // unknown_error and the code stays 300. Example: a failed DNS lookup reports
                    // ERROR_HOST_LOOKUP, -2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textEmpty.setText(error.getDescription());
                        errorMessage = String.valueOf(error.getDescription());
                        errorCode = error.getErrorCode();
                    } else {
                        textEmpty.setText(getString(R.string.unknown_error));
                    }

                    if (loginCallback != null) {
                        VietIdException ex = new VietIdException(
                                (error == null) ? 300 : errorCode,
                                errorMessage
                        );
                        loginCallback.onFailed(ex);
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                updateBackButton(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                updateBackButton(view);
                VietIdAuthenActivity.this.dismissProgress();
                webviewNative.setVisibility(View.GONE);
                textEmpty.setVisibility(View.GONE);
                textEmpty.setText(description);
                VietIdAuthenActivity.this.finish();

                if (loginCallback != null) {
                    VietIdException ex = new VietIdException(errorCode, description);
                    loginCallback.onFailed(ex);
                }
            }
        });

        webviewNative.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Everything after this load is driven by the client callbacks above.
        webviewNative.loadUrl(url);
    }


    /**
     * CookieManager.flush exists from API 21; older devices sync through CookieSyncManager
     * instead.
     */
    private void flushCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            cookieSyncManager.sync();
        }
    }

    /**
     * On every layout pass, the keyboard height is estimated as the root view height minus the
     * visible frame's bottom. Above 15% of that height, the ratio goes to the page's
     * onResizeScrollKeyBoardFromNative; otherwise 0 is sent. Example: root 2000 px with visible
     * bottom 1200 gives 800, which exceeds 300, so '0.4' is sent. apple.com pages and a null URL
     * get nothing.
     */
    private void addKeyboardListener() {
        if (webviewNative != null && !keyboardListenerAdded) {
            try {
                webviewNative.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect r = new Rect();
                                webviewNative.getWindowVisibleDisplayFrame(r);
                                int screenHeight = webviewNative.getRootView().getHeight();

                                int keypadHeight = screenHeight - r.bottom;

                                if (keypadHeight > screenHeight * 0.15) {
                                    float keypadRatios = (float) keypadHeight / screenHeight;
                                    if (webviewNative.getUrl() != null && !webviewNative.getUrl().contains("apple.com")){
                                        webviewNative.loadUrl("javascript:onResizeScrollKeyBoardFromNative('" + keypadRatios + "')");
                                    }
                                } else {
                                    if (webviewNative.getUrl() != null && !webviewNative.getUrl().contains("apple.com")){
                                        webviewNative.loadUrl("javascript:onResizeScrollKeyBoardFromNative('" + 0 + "')");
                                    }
                                }
                            }
                        });
                keyboardListenerAdded = true;
            } catch (Exception e) {

            }
        }

    }

    /**
     * Starts the share package's grant activity for access to its users provider. It passes this
     * app's package, the client id, a millisecond timestamp and an MD5 checksum over client id,
     * secret, timestamp and a fixed suffix. The reply arrives in onActivityResult with request
     * code 200. Any failure reports onFail and sends the page an empty array.
     */
    private void startGrantActivity(){
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("content://" + packageShareAcc + ".CookieSyncContentProvider/users"));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName(packageShareAcc, "com.solvevia.kingidsdk.KingIdGrantPassiveShareAccountActivity");

            intent.putExtra("PACKAGE_SHARE", VietIdController.shared().getConfig().getPakageName());
            intent.putExtra("CLIENT_ID", VietIdController.shared().getConfig().getClientId());
            String timestamp = String.valueOf(System.currentTimeMillis());
            String checksum = SdkUtils.md5(VietIdController.shared().getConfig().getClientId() + VietIdController.shared().getConfig().getClientSecret() + timestamp + "packagename");
            intent.putExtra("CHECK_SUM", checksum);
            intent.putExtra("TIMESTAMP", timestamp);
            intent.putExtra("SECRET_KEY", "");

            startActivityForResult(intent, 200);
        }catch (Exception e){
            VietIdException exception = new VietIdException(404,"Error unknown startGrandActivity : "+e.toString());
            if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
            }
            webviewNative.loadUrl("javascript:getDataLotusNative('[]');");
        }
    }

    /**
     * The token request runs on a new thread, and results go back through runOnUiThread. A token
     * with a non-empty access token is stored, then the activity finishes and onSuccess fires. A
     * null token or empty access token finishes with 404. setStateLogin and saveDeviceSession run
     * only when a callback is set.
     */
    private void exchangeToken(final String code, final String redirectUri, final String state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VietIdController.BuilderConfig config = VietIdController.shared().getConfig();
                final AccessToken token = AccessToken.convertToObj(
                        VietIdAuthentication.getToken(config.getClientId(),
                                config.getClientSecret(),
                                redirectUri,
                                code,
                                config.isDebug())
                );
                if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                    AccessToken.setAccessToken(config.getContext(), token);
                    VietIdAuthenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VietIdAuthenActivity.this.finish();
                            if (loginCallback != null) {
                                loginCallback.onSuccess(token);
                                VietIdController.shared().setStateLogin(true);
                                //Post SaveSession Login
                                VietIdAuthenActivity.this.saveDeviceSession();
                            }
                        }
                    });

                } else {
                    VietIdAuthenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            VietIdAuthenActivity.this.finish();
                            if (loginCallback != null) {
                                VietIdException ex = new VietIdException(404, getString(R.string.str_token_invalid));
                                loginCallback.onFailed(ex);
                            }
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Called after onSuccess. With no network, it reports 503 through onFailed. Otherwise it reads
     * back the token just stored and sends device and version fields with their checksum.
     */
    private void saveDeviceSession() {
        if (!AppUtils.isNetworkAvailable(VietIdAuthenActivity.this)) {
            if (loginCallback != null) {
                VietIdException ex = new VietIdException(503, getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(ex);
            }
        } else {
            AccessToken accessToken = AccessToken.getCurrentAccessToken(VietIdAuthenActivity.this);
            VietIdController.BuilderConfig config = VietIdController.shared().getConfig();

            String deviceId = this.getAndroidId(VietIdAuthenActivity.this);
            String accesstoken = accessToken.getAccessToken();
            String client_id = config.getClientId();
            String apptype = "VietID";
            String time = String.valueOf(System.currentTimeMillis());
            String sdkVersion = "1.3.2.1-linkHay2021";
            String appVersion = VietIdController.shared().getVersionApp();

            // The checksum covers the values in exactly this order between the two fixed markers;
            // changing the order or any field changes the MD5.
            String checksumPost = "CheckSession" + deviceId + accesstoken + client_id + apptype + time + sdkVersion + appVersion + "EndCheckToken";
            String checksum = SdkUtils.md5(checksumPost);

            VietIdAuthentication.saveDeviceLogin(deviceId, accesstoken, client_id, apptype, time, sdkVersion, appVersion, checksum);

        }

    }

    /**
     * Falls back to an empty string if the settings lookup throws, so the session request is still
     * sent.
     */
    private String getAndroidId(Context context) {
        try{
            return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e){
            return "";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only these two values survive recreation; onCreate reads them back when
        // savedInstanceState is not null.
        outState.putString("ACTION_TYPE", actionType.name());
        outState.putString("URI", url);
        super.onSaveInstanceState(outState);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package; flags 0 ask for no extra
     * details.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            PackageManager pm = getPackageManager();
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Reads every row of the share package's users provider, highest id first, into UserSync
     * objects, and serialises the list with Gson. A null cursor or no rows gives "[]". An error
     * while reading rows is printed, and the rows read so far are returned. query sits outside the
     * try, so a SecurityException from it reaches the caller, which is how handleShareAccount
     * knows to ask for permission.
     */
    private String getUserSyncJson(){
        ArrayList<UserSync> userSyncList = new ArrayList<>();
        Cursor cursor = getContentResolver().query(Uri.parse("content://"+packageShareAcc+".CookieSyncContentProvider/users"),null,null,null,"id DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    UserSync userSync = new UserSync();
                    userSync.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    userSync.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    userSync.setName(cursor.getString(cursor.getColumnIndex("name")));
                    userSync.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                    userSync.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    userSync.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    userSync.setCreateAt(cursor.getString(cursor.getColumnIndex("create_at")));
                    userSync.setUpdateAt(cursor.getString(cursor.getColumnIndex("update_at")));

                    userSyncList.add(userSync);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after a row-reading exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        Gson gson = new Gson();
        return gson.toJson(userSyncList, new TypeToken<ArrayList<UserSync>>() {
        }.getType());
    }

    /**
     * Request 200 comes from startGrantActivity. On RESULT_OK with data, it reads the provider
     * again and sends the JSON to the page and to onShareAccCallback. Any other result, or any
     * other request code, reports onFail with 404.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 200){
            if(resultCode == Activity.RESULT_OK && data != null){
                try {
                    String array = getUserSyncJson();
                    sendDataLotusNative(array);
                    if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                        VietIdController.shared().getConfig().getOnShareAccCallback().onSuccess(array);
                    }
                }catch (Exception e){
                    VietIdException exception = new VietIdException(404,  " onActivityResult Exception :  "+e.toString());
                    if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                        VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
                    }
                }
            }else{
                VietIdException exception = new VietIdException(404, " onActivityResult (resultCode == RESULT_OK && data != null) false " );
                if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                    VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
                }
            }
        }else{
            VietIdException exception = new VietIdException(404, " onActivityResult (requestCode == 200) false " );
            if(VietIdController.shared().getConfig().getOnShareAccCallback() != null){
                VietIdController.shared().getConfig().getOnShareAccCallback().onFail(exception);
            }

        }
    }

}
