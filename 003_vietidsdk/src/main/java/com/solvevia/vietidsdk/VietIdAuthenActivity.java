/*
 * Hosts a login web page in a WebView and links it to native code: onCreate reads the action type,
 * start URI and flags from the launching Intent or saved state, appends query flags, sets up the
 * WebView with JavaScript, a bridge object, a tagged user agent and a custom WebViewClient, then
 * loads the URI. Static helpers take the activity as a parameter so the bridge, client and
 * listener classes can call back into it. Shared accounts are read from another app's content
 * provider, turned into JSON with Gson and pushed into the page through javascript: URLs. If read
 * permission is missing, a grant activity in that app is started and its result comes back through
 * onActivityResult with request code 200. A CLOSE_SDK local broadcast finishes the activity, and
 * the static progressDialog is shared by all instances.
 */
package com.solvevia.vietidsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ActionType;
import com.solvevia.vietidsdk.entities.UserSync;

import java.util.ArrayList;
import java.util.List;

public class VietIdAuthenActivity extends Activity  {
    /**
     * Set from the IS_UPDATE_LINKHAY extra; while true, the next loadSharedAccounts call delivers
     * accounts and then clears it.
     */
    Boolean isUpdateLinkhay = false;
    /**
     * Package of the app whose content provider supplies shared accounts; when empty,
     * loadSharedAccounts reports a failure without querying.
     */
    String packageShareAccount = "";
    @SuppressWarnings("unused")
    private static final String className = VietIdAuthenActivity.class.getName();

    private RelativeLayout fallbackLayout;
    private RelativeLayout nativeLayout;
    private ImageView closeDialogButton;
    private ImageView backButton;
    TextView emptyTextView;
    private WebView fallbackWebView;
    WebView nativeWebView;
    /**
     * Start URL for nativeWebView; it is saved and restored across recreation, so the page loads
     * again after a configuration change.
     */
    private String uri = "";
    /**
     * Taken from the controller config in onCreate and left null without a controller, so each use
     * checks for null first.
     */
    public OnVietIdLoginCallback loginCallback;

    private ActionType actionType;

    /**
     * Production address by default; onCreate switches it by config.debug when a controller
     * exists.
     */
    String invalidAppUrl = "https://oauth.vietid.net/notice/invalidApp";

    /**
     * Static so the static helpers can reach it; showProgressDialog replaces it and
     * dismissProgressDialog sets it to null.
     */
    static ProgressDialog progressDialog;

    private boolean backButtonEnabled = false;
    private boolean loginApple = false;

    /**
     * Set when back navigation happens on a page opened with the account-chooser flag, so that
     * loadSharedAccounts delivers accounts again; that method clears it.
     */
    boolean accountChooserPending = false;
    /**
     * onBackPressed checks this for a host string, and only matching pages get native back
     * handling.
     */
    String currentUrl = "";
    /**
     * When true, the back button is hidden and onBackPressed does not pop WebView history.
     */
    boolean backBlocked = false;
    private boolean pendingFlag = false;
    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onPause() {
        Log.d("=== ", "onPause  AUTH");
        super.onPause();
    }

    /**
     * Finishes this screen when the CLOSE_SDK action is sent through LocalBroadcastManager in this
     * process; registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver closeSdkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep a reference
        // to this destroyed activity.
        localBroadcastManager.unregisterReceiver(closeSdkReceiver);
        // Dismisses the shared dialog so it does not outlive the window of this activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter closeSdkIntent = new IntentFilter();
        closeSdkIntent.addAction("CLOSE_SDK");
        localBroadcastManager.registerReceiver(closeSdkReceiver, closeSdkIntent);

        // A fresh launch reads all extras, but a recreated activity restores only the action type
        // and URI, so backButtonEnabled, loginApple, packageShareAccount and isUpdateLinkhay go
        // back to their defaults.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            actionType = ActionType.WEB_DIALOG;
            if (intent.hasExtra("ACTION_TYPE")) {
                // valueOf throws IllegalArgumentException if the extra is not the exact name of an
                // ActionType constant.
                actionType = ActionType.valueOf(intent.getStringExtra("ACTION_TYPE"));
            }
            if (intent.hasExtra("BACK_BUTTON")) {
                backButtonEnabled = intent.getBooleanExtra("BACK_BUTTON", false);
            }
            if (intent.hasExtra("LOGIN_APPLE")) {
                loginApple = intent.getBooleanExtra("LOGIN_APPLE", false);
            }
            if (intent.hasExtra("PACKAGE_SHARE_ACC")) {
                packageShareAccount = intent.getStringExtra("PACKAGE_SHARE_ACC");
            }
            if (intent.hasExtra("URI")) {
                uri = intent.getStringExtra("URI");
                assert uri != null;
                // The leading & assumes the URI already has a query string; for example, a URI
                // ending in ?a=1 becomes ?a=1&appleID=false.
                uri = uri.concat("&appleID=" + loginApple);
            }

            if (intent.hasExtra("IS_UPDATE_LINKHAY")) {
                isUpdateLinkhay = intent.getBooleanExtra("IS_UPDATE_LINKHAY", false);
                // Appended even if no URI extra was given, in which case uri is just this
                // parameter; onBackPressed later searches for this exact text.
                uri = uri.concat("&chooseAccountKenh14=true");
            }
        } else {
            // Get the state
            actionType = ActionType.valueOf(savedInstanceState.getString(
                    "ACTION_TYPE", ActionType.WEB_DIALOG.name()));
            uri = savedInstanceState.getString("URI");
        }
        // onCreate never shows this dialog; showProgressDialog builds a new one each time.
        progressDialog = new ProgressDialog(VietIdAuthenActivity.this);
        fallbackLayout = findViewById(R.id.layout_fallback);
        nativeLayout = findViewById(R.id.layout_native);
        closeDialogButton = findViewById(R.id.imageview_close_dialog);
        backButton = findViewById(R.id.imageview_back);
        emptyTextView = findViewById(R.id.textview_empty);
        fallbackWebView = findViewById(R.id.webview_login_fallback);
        nativeWebView = findViewById(R.id.webview_login_native);
        // Without a controller, the production invalid-app address and a null loginCallback stay
        // in place.
        if (VietIdController.shared() != null) {
            VietIdConfig config = VietIdController.shared().getConfig();
            invalidAppUrl = config.debug ? "https://oauth.vietidv2.net/notice/invalidApp" : "https://oauth.vietid.net/notice/invalidApp";
            loginCallback = config.loginCallback;
        }

        fallbackLayout.setVisibility(View.GONE);
        nativeLayout.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new BackClickListener(this));
        emptyTextView.setVisibility(View.GONE);
        nativeWebView.setVisibility(View.VISIBLE);
        // Clearing history and cache, plus LOAD_NO_CACHE on API levels above 18, makes each login
        // fetch its pages fresh.
        nativeWebView.clearHistory();
        nativeWebView.clearCache(true);

        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            nativeWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        nativeWebView.getSettings().setAppCacheEnabled(false);
        nativeWebView.getSettings().setDomStorageEnabled(true);
        nativeWebView.getSettings().setLoadsImagesAutomatically(true);
        nativeWebView.getSettings().setJavaScriptEnabled(true);
        nativeWebView.getSettings().setLoadWithOverviewMode(true);
        nativeWebView.getSettings().setUseWideViewPort(true);
        // Exposes the JsBridge object to page scripts under the name KingBridgeHandler, so the
        // page can call its annotated methods.
        nativeWebView.addJavascriptInterface(new JsBridge(nativeWebView, this), "KingBridgeHandler");
        String userAgent = nativeWebView.getSettings().getUserAgentString();
        // Appends an SDK tag to the default user agent, which the WebView then sends with every
        // request.
        String newUserAgent = userAgent + " KingIDSDk-Android/1.2.1.28-kenh14chat";
        nativeWebView.getSettings().setUserAgentString(newUserAgent);

        nativeWebView.setWebViewClient(new AuthWebViewClient(this));
        nativeWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Loaded last, after the client and bridge are attached, so the first page already has
        // both.
        nativeWebView.loadUrl(uri);
    }

    /**
     * Always re-enables the button, then hides it when the controller disables exiting login or
     * backBlocked is set; INVISIBLE keeps its space in the layout.
     */
    final void updateBackButton() {
        backButton.setEnabled(true);
        boolean isDisableBack = VietIdController.shared().isDisableExitLogin();
        if (isDisableBack) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            if (backBlocked) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns ANDROID_ID, or an empty string if the lookup throws; saveDeviceLogin uses it as the
     * device id.
     */
    private static String getAndroidId(Context ctx) {
        try {
            return Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // fall through to an empty id
        }
        return "";
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same two keys that the else branch of onCreate reads back.
        outState.putString("ACTION_TYPE", actionType.name());
        outState.putString("URI", uri);
        super.onSaveInstanceState(outState);
    }


    /**
     * On pages whose URL lacks the host string, back is handed to the page by calling its
     * getBackPhysic script and nothing native happens. On matching pages, WebView history is
     * popped unless backBlocked; otherwise the activity finishes and reports onCancel, unless the
     * controller disables exiting.
     */
    public void onBackPressed() {
        if (!currentUrl.contains("apple.com")) {
            nativeWebView.loadUrl("javascript:getBackPhysic('bienpx');");
            return;
        }
        if (nativeWebView.canGoBack() && !backBlocked) {
            nativeWebView.goBack();
            // Returning to the chooser page needs the accounts again, so this flag makes the next
            // loadSharedAccounts call run.
            if (uri.contains("&chooseAccountKenh14=true")) {
                accountChooserPending = true;
            }
        } else {
            if (VietIdController.shared() != null) {
                boolean isDisableBackButton = VietIdController.shared().isDisableExitLogin();
                if (isDisableBackButton) {
                    return;
                }
            }

            // finish runs before onCancel, so the callback sees the screen already finishing.
            finish();
            if (loginCallback != null) {
                loginCallback.onCancel();
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which this turns into
     * false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try{
            pm.getPackageInfo(packageName, 0);
            return true;
        }catch(PackageManager.NameNotFoundException exception){
            return false;
        }
    }


    /**
     * Reads the sharing app's users table, newest id first, into UserSync objects; a null cursor
     * or no rows gives the JSON text []. A SecurityException from the query is thrown to the
     * caller, because the query runs before the try, and loadSharedAccounts relies on that to ask
     * for a grant.
     */
    final String getUserSyncJson() {
        final List<UserSync> itemData = new ArrayList<>();

        Cursor cursor = getContentResolver().query(Uri.parse("content://" + packageShareAccount + ".CookieSyncContentProvider/users"), null, null, null,
                "id DESC");
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        UserSync user = new UserSync();
                        // A missing column makes getColumnIndex return -1 and the getter throw, so
                        // reading stops at that row; the catch below keeps the rows already read.
                        user.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        user.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                        user.setName(cursor.getString(cursor.getColumnIndex("name")));
                        user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                        user.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                        user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        user.setCreateAt(cursor.getString(cursor.getColumnIndex("create_at")));
                        user.setUpdateAt(cursor.getString(cursor.getColumnIndex("update_at")));
                        itemData.add(user);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even after a failed row.
            if (cursor != null) cursor.close();
        }

        Gson gson = new Gson();
        // The type token keeps the list's generic element type, so Gson serializes each UserSync
        // with its fields.
        return gson.toJson(itemData, new UserSyncListTypeToken().getType());

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 200 is the request code that loadSharedAccounts uses for the grant activity; on success
        // the provider is read again and the JSON is pushed into the page.
        if (requestCode == 200) { // check with the requesting code set at the time of starting an activity
            if (resultCode == RESULT_OK && data != null) {
                try {
                    String res = getUserSyncJson();
                    // The space after the opening quote becomes part of the string the page
                    // receives.
                    nativeWebView.loadUrl("javascript:getDataLotusNative(' " + toScriptStringContent(res) + "');");
                    if (VietIdController.shared().getConfig().shareAccListener != null) {
                        VietIdController.shared().getConfig().shareAccListener.onSuccess(res);
                    }
                } catch (Exception e) {
                    VietIdException exception = new VietIdException(404, " onActivityResult Exception :  " + e.toString());
                    if (VietIdController.shared().getConfig().shareAccListener != null) {
                        VietIdController.shared().getConfig().shareAccListener.onFail(exception);
                    }
                }
            } else {
                VietIdException exception = new VietIdException(404, " onActivityResult (resultCode == RESULT_OK && data != null) false ");
                if (VietIdController.shared().getConfig().shareAccListener != null) {
                    VietIdController.shared().getConfig().shareAccListener.onFail(exception);
                }
            }
        } else {
            // Any other request code is also reported to the share listener as a failure.
            VietIdException exception = new VietIdException(404, " onActivityResult (requestCode == 200) false ");
            if (VietIdController.shared().getConfig().shareAccListener != null) {
                VietIdController.shared().getConfig().shareAccListener.onFail(exception);
            }
        }
    }

    // Gson output already escapes quotes and line breaks; '%' is written as a JS escape so
    // that decoding of the javascript: URL cannot turn it into other characters.
    private static String toScriptStringContent(String json) {
        return json.replace("%", "\\u0025");
    }

    /**
     * Works when the dialog is null or already dismissed because the exception is swallowed; the
     * field is cleared in both cases.
     */
    static void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // dialog may already be gone
        }
        progressDialog = null;
    }

    static void runAuthTask(VietIdAuthenActivity activity, String first, String second) {
        // AuthTask runs on a new plain thread, so any view work from it must reach the UI thread;
        // note that its constructor receives second before first.
        new Thread(new AuthTask(activity, second, first)).start();
    }

    static void showProgressDialog(VietIdAuthenActivity activity) {
        try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setOnCancelListener(new ProgressCancelListener(activity));
            // A touch outside does not cancel, but the back key still can, and that cancel goes to
            // ProgressCancelListener.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activity.getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    static void addLayoutListener(VietIdAuthenActivity activity) {
        if (activity.nativeWebView != null) {
            try {
                // Each call adds another listener, which then runs on every layout pass of the
                // view tree.
                activity.nativeWebView.getViewTreeObserver().addOnGlobalLayoutListener(new WebViewLayoutListener(activity));
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // Reads the accounts shared by another installed app and passes them to the page
    static void loadSharedAccounts(VietIdAuthenActivity activity) {
        // Both flags are cleared before any work, so each trigger leads to one delivery, and a
        // repeat call without a new trigger does nothing.
        if (activity.isUpdateLinkhay || activity.accountChooserPending) {
            activity.accountChooserPending = false;
            activity.isUpdateLinkhay = false;
            if (TextUtils.isEmpty(activity.packageShareAccount)) {
                VietIdException exception = new VietIdException(404, "Package share is null");
                if (VietIdController.shared().getConfig().shareAccListener != null) {
                    VietIdController.shared().getConfig().shareAccListener.onFail(exception);
                }
                return;
            }
            if (!activity.isPackageInstalled(activity.packageShareAccount)) {
                VietIdException exception = new VietIdException(404, "Package share not installed yet");
                if (VietIdController.shared().getConfig().shareAccListener != null) {
                    VietIdController.shared().getConfig().shareAccListener.onFail(exception);
                }
                // An empty array tells the page there are no shared accounts to show.
                activity.nativeWebView.loadUrl("javascript:getDataLotusNative('[]');");
                return;
            }
            try {
                String res = activity.getUserSyncJson();
                activity.nativeWebView.loadUrl("javascript:getDataLotusNative(' " + toScriptStringContent(res) + "');");
                VietIdController.shared().getConfig().shareAccListener.onSuccess(res);
            } catch (SecurityException e) {
                // no read permission yet: ask the sharing app to grant it
                try {
                    // The intent targets a fixed grant activity inside the sharing app and carries
                    // the provider URI with a read-grant flag.
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("content://" + activity.packageShareAccount + ".CookieSyncContentProvider/users"));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClassName(activity.packageShareAccount, "com.solvevia.kingidsdk.KingIdGrantPassiveShareAccountActivity");
                    intent.putExtra("PACKAGE_SHARE", VietIdController.shared().getConfig().sharePackageName);
                    intent.putExtra("CLIENT_ID", VietIdController.shared().getConfig().clientId);
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // The checksum covers client id, client secret, timestamp and a fixed suffix;
                    // the timestamp is also sent on its own because it is part of that input.
                    intent.putExtra("CHECK_SUM", SdkUtil.checksum(VietIdController.shared().getConfig().clientId
                            + VietIdController.shared().getConfig().clientSecret + timestamp + "packagename"));
                    intent.putExtra("TIMESTAMP", timestamp);
                    intent.putExtra("SECRET_KEY", "");
                    // The result comes back through onActivityResult with request code 200.
                    activity.startActivityForResult(intent, 200);
                } catch (Exception e2) {
                    VietIdException exception = new VietIdException(404, "Error unknown startGrandActivity : " + e2.toString());
                    if (VietIdController.shared().getConfig().shareAccListener != null) {
                        VietIdController.shared().getConfig().shareAccListener.onFail(exception);
                    }
                    // The page is still sent an empty list, so it is not left waiting when the
                    // grant activity cannot start.
                    activity.nativeWebView.loadUrl("javascript:getDataLotusNative('[]');");
                }
            } catch (Exception e) {
                VietIdException exception = new VietIdException(404, "Error unknown : " + e.toString());
                if (VietIdController.shared().getConfig().shareAccListener != null) {
                    VietIdController.shared().getConfig().shareAccListener.onFail(exception);
                }
            }
        }
    }

    static void flushCookies() {
        // API 21 and later flush CookieManager directly; older versions use CookieSyncManager,
        // whose getInstance throws unless createInstance was called first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
            return;
        }
        CookieSyncManager.getInstance().sync();
    }

    static void saveDeviceLogin(VietIdAuthenActivity activity) {
        // Without a network, a 503 failure goes to loginCallback if one is set, and nothing is
        // sent.
        if (!SdkUtil.isNetworkAvailable(activity)) {
            if (activity.loginCallback != null) {
                VietIdException exception = new VietIdException(503, activity.getString(R.string.str_network_unavaiable));
                activity.loginCallback.onFailed(exception);
            }
            return;
        }
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(activity);
        VietIdConfig config = VietIdController.shared().getConfig();
        String deviceId = getAndroidId(activity);
        String accessToken = currentAccessToken.getAccessToken();
        String clientId = config.clientId;
        String source = "VietID";
        // Milliseconds since the epoch, as text; the same value is both passed and signed.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sdkVersion = "1.2.1.28-kenh14chat";
        String versionApp = VietIdController.shared().getVersionApp();
        // The signature covers the same values in the same order as the arguments, wrapped in
        // fixed prefix and suffix text, so changing the order or any value in one place needs the
        // same change in the other.
        VietIdAuthentication.saveDeviceLogin(deviceId, accessToken, clientId, source, timestamp, sdkVersion, versionApp,
                SessionSigner.sign("CheckSession" + deviceId + accessToken + clientId + source + timestamp
                        + sdkVersion + versionApp + "EndCheckToken"));
    }
}
