/*
 * Keeps one process-wide login controller. It checks the client credentials, loads a native
 * library, and builds signed request URIs that open the authentication activities. Settings live
 * in an inner BuilderConfig. The fluent setters write into it, and the login, quick-login,
 * account-list, user-info and logout methods read from it. initialized must run first, because
 * shared returns null until it succeeds. getArrayAccount must succeed before quickLogin, since
 * only it fills the static authCode. Outcomes reach the host through the stored login callback or
 * through per-call OnVietIdResponse callbacks, and logoutAsync and the callback form of
 * getUserInfo invoke theirs from a new background thread.
 */
package com.solvevia.vietidsdk;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ActionType;
import com.solvevia.vietidsdk.entities.ResponseUserInfo;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VietIdController {

    private static final String TAG = VietIdController.class.getName();
    /**
     * Created only by the first successful initialized call and never replaced there, so later
     * calls with other credentials or contexts still return the first instance.
     */
    private static VietIdController instance;
    private BuilderConfig config;
    /**
     * Starts as VI, then initLanguage overwrites it during construction, before it is copied into
     * config.
     */
    private String language = BuilderConfig.VI;
    private ProgressDialog progressDialog;
    /**
     * Static and shared by every call. getArrayAccount sets it from the "code" field of the
     * device-login reply, and quickLogin refuses to build a URI while it is null or empty.
     */
    private static String authCode;

    /**
     * Reachable only through initialized; the context passed here is the one every later request,
     * dialog and resource lookup uses.
     */
    private VietIdController(Context context, String clientId, String clientSecret) {
        config = new BuilderConfig();
        config.setContext(context);
        config.setClientId(clientId);
        config.setClientSecret(clientSecret);
        config.setDebugEnabled(false); //defaut is false
        // Must run before setLanguageDisplay so that config receives the device language and not
        // the field's initial "vi".
        initLanguage();
        config.setLanguageDisplay(language);

    }

    /**
     * Takes the default locale's language code, so an English device gives "en". It falls back to
     * "vi" when the code is empty or reading it throws.
     */
    private void initLanguage() {
        try {
            String lang = Locale.getDefault().getLanguage();
            if (!TextUtils.isEmpty(lang)) {
                language = Locale.getDefault().getLanguage();
            } else
                language = "vi";
        } catch (Exception e) {
            language = "vi";
        }
    }

    /**
     * Empty clientId or clientSecret raises a NullPointerException carrying a localized message
     * from the given context. The native library is then loaded before any instance exists, so a
     * load failure leaves shared() returning null.
     */
    public static VietIdController initialized(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret) {
        if (TextUtils.isEmpty(clientId))
            throw new NullPointerException(context.getString(R.string.str_error_clientid_empty));
        if (TextUtils.isEmpty(clientSecret))
            throw new NullPointerException(context.getString(R.string.str_error_clientsecret_empty));
        // Both catch blocks rethrow unchanged, so an UnsatisfiedLinkError or any other load
        // failure reaches the caller as is.
        try {
            System.loadLibrary("vietid_authen");
        } catch (Exception exception) {
            throw exception;
        } catch (UnsatisfiedLinkError errors) {
            throw errors;
        }

        // Not synchronized; the first caller to get here creates the instance with its own context
        // and credentials.
        if (instance == null) {
            instance = new VietIdController(context, clientId, clientSecret);
        }
        return instance;
    }

    /**
     * Returns null until initialized has completed once.
     */
    public static VietIdController shared() {
        return instance;
    }

    /**
     * Returns "" when reading the secure setting throws. Callers put this value into hashes and
     * device info without checking for emptiness.
     */
    private static String getAndroidId(Context context) {
        String id = "";
        try {
            id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {

        }
        return id;
    }

    /**
     * Phone takes priority over email when both are present; if both are null or empty, an empty
     * user string is passed on.
     */
    public void quickLogin(String phone, String email) {
        String user = "";
        if (!TextUtils.isEmpty(phone)) {
            user = phone;
        } else if (!TextUtils.isEmpty(email)) {
            user = email;
        }

        try {
            final Intent intent = new Intent(config.getContext(), VietIdQuickLoginActivity.class);
            // Without a code from an earlier getArrayAccount, the login callback receives error
            // 300 and no activity starts.
            if (!TextUtils.isEmpty(authCode)) {
                // The native layer receives the current time in milliseconds as a string, so two
                // calls produce different URIs even for the same user.
                String uri = VietIdAuthentication.quickLogin(getAndroidId(getContext()),
                        getConfig().getClientId(),
                        getConfig().getClientSecret(),
                        user,
                        authCode,
                        String.valueOf(System.currentTimeMillis()));
                intent.putExtra("URI", uri);
                config.getContext().startActivity(intent);
            } else {
                config.loginCallback.onFailed(new VietIdException(300, config.getContext().getString(R.string.str_does_not_has_code)));
            }
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException exception = new VietIdException(400, getContext().getString(R.string.str_network_err));
                config.loginCallback.onFailed(exception);
            }
        }
    }

    /**
     * Runs on the calling thread: it shows a progress dialog, makes the native device-login call,
     * and parses a reply shaped like {"code":..., "data":[...]}. It returns the "data" array and
     * stores "code" in authCode. An empty reply or a JSON error gives an empty array. When
     * offline, it reports 503 to the login callback (if set) and also returns an empty array.
     */
    public JSONArray getArrayAccount() {
        if (AppUtils.isNetworkAvailable(getContext())) {
            showProgress();
            String deviceId = getAndroidId(config.getContext());
            String clientId = config.clientId;
            // The hash input is the device id, client id and a fixed suffix joined with no
            // separator, hashed to 32 lowercase hex characters by md5.
            String hashKey = md5(deviceId +
                    clientId + "@@124%%");
            String deviceLogin = VietIdAuthentication.getDeviceLogin(deviceId, clientId, hashKey);
            if (TextUtils.isEmpty(deviceLogin)) {
                hideProgress();
                return new JSONArray();
            }

            try {
                JSONObject jsonObject = new JSONObject(deviceLogin);
                // The code is read before the data array, so a reply with a code but no "data"
                // still updates authCode before the JSONException path returns an empty array.
                authCode = jsonObject.getString("code");
                JSONArray accountArray = jsonObject.getJSONArray("data");
                hideProgress();
                return accountArray;

            } catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }

        } else if (config.loginCallback != null) {
            VietIdException exception = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
            config.loginCallback.onFailed(exception);
            hideProgress();
        }
        return new JSONArray();
    }

    /**
     * Replaces any previous dialog reference. A failure to create or show the dialog is swallowed,
     * so the request still proceeds without visible progress.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(config.getContext(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            // The outside-touch cancel is turned off, while the empty cancel listener lets the
            // back key close the dialog without affecting the running request.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getContext().getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Tolerates a null or already dismissed dialog by swallowing the exception, then drops the
     * reference so the next showProgress starts from a clean state.
     */
    private void hideProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        progressDialog = null;
    }

    /**
     * Returns the host application's versionName, or "" when the package lookup fails.
     */
    public String getVersionApp() {
        String versionApp = "";
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionApp = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionApp;
    }

    /**
     * Returns "" without the BLUETOOTH permission, when getting the adapter or its name throws, or
     * when no adapter exists, because the null adapter throws inside the try.
     */
    private static String getBluetoothName(Context context) {
        if (!hasBluetoothPermission(context)) {
            return "";
        }
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothAdapter.getName();
        } catch (Exception ignored) {

        }
        return "";
    }

    private static boolean hasBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Checks local storage only: it is true when a stored token exists and its access-token string
     * is non-empty, and it makes no network request.
     */
    public boolean checkTokenOnLocal() {
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token != null) {
            return !TextUtils.isEmpty(token.getAccessToken());
        }
        return false;
    }

    /**
     * Reports 404 synchronously when no usable token is stored. Otherwise it hands off to the
     * asynchronous getUserInfo, whose callback runs on a background thread.
     */
    public void checkTokenOnServer(final OnVietIdResponse<ResponseUserInfo> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token == null || TextUtils.isEmpty(token.getAccessToken())) {
            if (callback != null) {
                callback.onFailed(new VietIdException(404, getContext().getString(R.string.str_user_not_logged_in)));
            }
            return;
        }
        getUserInfo(callback);
    }

    /**
     * Login with Apple
     */
    public void loginWithAppleId() {
        // Matches login except that the intent carries TYPE 5 and no LOGIN_APPLE extra. When
        // offline it reports 503 and starts nothing.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (config.loginCallback != null) {
                VietIdException exception = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
                config.loginCallback.onFailed(exception);
            }
            return;
        }
        try {

            final Intent intent = new Intent(config.getContext(), VietIdAuthenActivity.class);
            intent.putExtra("ACTION_TYPE", config.getActionType().name());
            intent.putExtra("TYPE", 5);
            intent.putExtra("BACK_BUTTON", config.isDisableExitLogin());
            String packageName = "com.solvevia.vietidsdk";
            String appVersion = "1.0.1";
            String clientSecret = config.clientSecret;
            String timeStamp = String.valueOf(System.currentTimeMillis());
            // Underscores join the four parts, so the digest input reads
            // "com.solvevia.vietidsdk_<millis>_1.0.1_<secret>" and changes on every call through
            // the timestamp.
            String hashKey = md5(packageName + "_" + timeStamp + "_" + appVersion + "_" + clientSecret);
            String deviceInfor = buildDeviceInfo();

            String uri = VietIdAuthentication.login(config.clientId,
                    config.isDisablePhone(),
                    AppUtils.getAppName(getContext()),
                    config.isDebug(),
                    shared().getConfig().getLanguage(),
                    URLEncoder.encode(deviceInfor, "UTF-8"),
                    appVersion,
                    clientSecret,
                    packageName,
                    hashKey);

            intent.putExtra("URI", uri);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException exception = new VietIdException(400, getContext().getString(R.string.str_network_err));
                config.loginCallback.onFailed(exception);
            }
        }
    }

    /**
     * Checks connectivity and builds the hashed login URI through the native layer. It then starts
     * VietIdAuthenActivity with the action type, back-button flag and Apple-login flag as extras.
     * Offline gives 503 and any exception gives 400, both only when a login callback is set.
     */
    public void login() {
        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (config.loginCallback != null) {
                VietIdException exception = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
                config.loginCallback.onFailed(exception);
            }
            return;
        }
        try {

            final Intent intent = new Intent(config.getContext(), VietIdAuthenActivity.class);
            intent.putExtra("ACTION_TYPE", config.getActionType().name());
            intent.putExtra("BACK_BUTTON", config.isDisableExitLogin());
            // Reflects the flag set through the controller's isEnableLoginAppleId(boolean).
            intent.putExtra("LOGIN_APPLE", config.isEnableLoginAppleId());
            String packageName = "com.solvevia.vietidsdk";
            String appVersion = "1.0.1";
            String clientSecret = config.clientSecret;
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String hashKey = md5(packageName + "_" + timeStamp + "_" + appVersion + "_" + clientSecret);
            String deviceInfor = buildDeviceInfo();

            String uri = VietIdAuthentication.login(config.clientId,
                    config.isDisablePhone(),
                    AppUtils.getAppName(getContext()),
                    config.isDebug(),
                    shared().getConfig().getLanguage(),
                    URLEncoder.encode(deviceInfor, "UTF-8"),
                    appVersion,
                    clientSecret,
                    packageName,
                    hashKey);

            intent.putExtra("URI", uri);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException exception = new VietIdException(400, getContext().getString(R.string.str_network_err));
                config.loginCallback.onFailed(exception);
            }
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and formats each digest byte as
     * two lowercase hex digits, so a successful result is always 32 characters. It returns "" only
     * if MD5 is unavailable. A null argument throws, because only NoSuchAlgorithmException is
     * caught.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", aMessageDigest));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a JSON object with device_id, device_model and os_platform fixed to "android". The
     * model prefers the Bluetooth adapter name and falls back to Build.MODEL when that comes back
     * empty. A put failure is only printed, so the result may lack later keys.
     */
    private String buildDeviceInfo() {
        JSONObject object = new JSONObject();
        String deviceId = getAndroidId(getContext());
        String deviceModel = getBluetoothName(getContext());
        String osPlatform = "android";
        try {
            object.put("device_id", deviceId);
            object.put("device_model", TextUtils.isEmpty(deviceModel) ? Build.MODEL : deviceModel);
            object.put("os_platform", osPlatform);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return object.toString();
    }

    /**
     * From API 22 it removes all cookies without waiting for completion and flushes the store to
     * disk. Older versions must create the CookieSyncManager before using CookieManager and sync
     * it afterwards so the removal persists.
     */
    private void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            return;
        }
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncManager.stopSync();
        cookieSyncManager.sync();
    }

    /**
     * Runs the native logout on the calling thread and ignores its result. It then always clears
     * cookies, the stored access token and every SDK preference.
     */
    public void logout() {
        VietIdAuthentication.logout(config.isDebug());
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        AppUtils.clearPreferences(getContext());
    }

    /**
     * Runs the native logout on a new thread. Local cookies, token and preferences are cleared
     * only when the reply is non-empty, and the callback is invoked on that background thread, so
     * UI work must be posted back by the caller.
     */
    public void logoutAsync(final OnVietIdResponse<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = VietIdAuthentication.logout(config.isDebug());
                if (!TextUtils.isEmpty(result)) {
                    clearCookies(getContext());
                    AccessToken.setAccessToken(config.getContext(), null);
                    AppUtils.clearPreferences(getContext());
                    if (callback != null) {
                        callback.onSuccess("Logout successfully.");
                    }
                } else if (callback != null) {
                    VietIdException exception = new VietIdException(404, getContext().getString(R.string.str_userlogout_failed));
                    callback.onFailed(exception);
                }
            }
        }).start();
    }

    /**
     * With a non-empty stored token, it fetches and parses user info on a new thread. Signal 1
     * goes to onSuccess, any other signal to onFailed with the server's code and message, and an
     * unparsable reply to onFailed with 404. Without a token it fails with 500 synchronously on
     * the calling thread.
     */
    public void getUserInfo(final OnVietIdResponse<ResponseUserInfo> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token != null) {
            final String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String info = VietIdAuthentication.getUserInfo(accessToken, config.isDebug());
                        ResponseUserInfo userInfo = ResponseUserInfo.convertToObj(info);
                        if (userInfo != null) {
                            if (userInfo.getSignal() == 1) {
                                if (callback != null)
                                    callback.onSuccess(userInfo);
                            } else {
                                if (callback != null) {
                                    String message = config.getContext().getString(R.string.str_getuserinfo_failed);
                                    // These defaults survive only if reading the server's message
                                    // or error code throws.
                                    int errorCode = 404;
                                    try {
                                        message = userInfo.getMessage();
                                        errorCode = userInfo.getErrorCode();
                                    } catch (Exception ignored) {

                                    }
                                    VietIdException exception = new VietIdException(errorCode, message);
                                    callback.onFailed(exception);
                                }
                            }
                        } else {
                            if (callback != null) {
                                VietIdException exception = new VietIdException(404, getContext().getString(R.string.str_getuserinfo_failed));
                                callback.onFailed(exception);
                            }
                        }
                    }
                }).start();
                return;
            }
        }
        if (callback != null) {
            callback.onFailed(new VietIdException(500, getContext().getString(R.string.str_token_invalid)));
        }
    }

    /**
     * Blocks the calling thread on the native request. With no stored token it returns a freshly
     * constructed empty response rather than null.
     */
    public ResponseUserInfo getUserInfo() {
        ResponseUserInfo userInfoResponse = new ResponseUserInfo();
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token != null) {
            String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                String userInfo = VietIdAuthentication.getUserInfo(accessToken, config.isDebug());
                userInfoResponse = ResponseUserInfo.convertToObj(userInfo);
                if (userInfoResponse != null) {
                    if (userInfoResponse.getSignal() == 1) {
                        userInfoResponse.setSignal(1);
                        userInfoResponse.setMessage(userInfoResponse.getMessage());
                        userInfoResponse.setDataKingTalk(userInfoResponse.getDataKingTalk());
                        userInfoResponse.setDataVietId(userInfoResponse.getDataVietId());
                        userInfoResponse.setDataViva(userInfoResponse.getDataViva());
                    }
                } else {
                    // A reply that fails to parse becomes a signal-0 response whose message holds
                    // the raw server text, so callers can still inspect what came back.
                    userInfoResponse = new ResponseUserInfo();
                    userInfoResponse.setSignal(0);
                    userInfoResponse.setMessage(userInfo);
                    userInfoResponse.setDataKingTalk(null);
                    userInfoResponse.setDataVietId(null);
                    userInfoResponse.setDataViva(null);
                }
            }
        }
        return userInfoResponse;
    }

    public BuilderConfig getConfig() {
        return config;
    }

    /**
     * Replaces the whole configuration, including context, credentials and callbacks, that every
     * later request reads.
     */
    public void setConfig(BuilderConfig config) {
        this.config = config;
    }

    public VietIdController setShareAccCallback(OnShareAcc callback) {
        config.setShareAccCallback(callback);
        return this;
    }

    public VietIdController setOnVietIdLoginCallback(OnVietIdLoginCallback callback) {
        config.setOnVietIdLoginCallback(callback);
        return this;
    }

    public Context getContext() {
        return config.getContext();
    }

    /**
     * Stores the code and also changes the locale of the context's Resources, so later localized
     * strings from that context follow it. It uses setLocale from API 17 and the public locale
     * field on older versions.
     */
    public VietIdController setLanguageDisplay(String language) {
        config.setLanguageDisplay(language);
        Locale locale = new Locale(language);


        Resources resources = getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        resources.updateConfiguration(configuration, displayMetrics);

        return this;
    }

    public VietIdController setDisableAuthViaPhone(boolean disable) {
        config.setDisablePhone(disable);
        return this;
    }

    public boolean isDebug() {
        return config.isDebug();
    }

    public VietIdController setDebug(boolean debug) {
        config.setDebugEnabled(debug);
        return this;
    }

    /**
     * Fluent setter whose value login sends as the LOGIN_APPLE extra.
     */
    public VietIdController isEnableLoginAppleId(boolean enable) {
        config.isEnableLoginAppleId(enable);
        return this;
    }

    public boolean isDisableExitLogin() {
        return config.isDisableExitLogin();
    }

    /**
     * Stored as BuilderConfig's packageName; the login hashes use a fixed package string instead.
     */
    public VietIdController setPackageShareAcc(String packageshare) {
        config.setPakageName(packageshare);
        return this;
    }

    public VietIdController setDisableExitLogin(boolean disable) {
        config.setDisableExitLogin(disable);
        return this;
    }

    /**
     * Non-static inner class holding credentials, context, callbacks and flags; the controller
     * constructor creates it. The defaults are NATIVE action type, debug off, Apple login off and
     * an empty package name.
     */
    public class BuilderConfig {

        private String clientId;
        private String clientSecret;
        private String redirectUri;
        private Context context;
        private ActionType actionType = ActionType.NATIVE;
        private OnVietIdLoginCallback loginCallback;
        /**
         * Language codes; VI also seeds the controller's language field before device detection.
         */
        public static final String VI = "vi";
        public static final String EN = "en";
        public static final String CN = "zh";
        private String language;
        private boolean disablePhone;
        private boolean debug = false;
        private boolean disableExitLogin;
        private boolean enableLoginAppleId = false;
        private String packageName = "";


        private OnShareAcc shareAccCallback;

        public String getPakageName() {
            return packageName;
        }

        public void setPakageName(String packageName) {
            this.packageName = packageName;
        }

        public boolean isDisableExitLogin() {
            return disableExitLogin;
        }

        public void setDisableExitLogin(boolean disableExitLogin) {
            this.disableExitLogin = disableExitLogin;
        }

        public String getClientId() {
            return clientId;
        }

        public BuilderConfig setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public BuilderConfig setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        /**
         * Falls back to a fixed default base address when unset or empty and stores it in the
         * field, so later calls return the same value.
         */
        public String getRedirectUri() {
            if (TextUtils.isEmpty(this.redirectUri)) {
                this.redirectUri = "https://api.vietid.net";
            }
            return this.redirectUri;
        }

        public Context getContext() {
            return context;
        }

        public boolean isEnableLoginAppleId() {
            return this.enableLoginAppleId;
        }

        public BuilderConfig setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Reads from storage on every call, so it reflects the latest setAccessToken.
         */
        public AccessToken getCurrentToken() {
            return AccessToken.getCurrentAccessToken(this.context);
        }

        public ActionType getActionType() {
            return actionType;
        }

        public BuilderConfig setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public OnVietIdLoginCallback getOnVietIdLoginCallback() {
            return loginCallback;
        }

        public BuilderConfig setOnVietIdLoginCallback(OnVietIdLoginCallback loginCallback) {
            this.loginCallback = loginCallback;
            return this;
        }

        public BuilderConfig setShareAccCallback(OnShareAcc callback) {
            this.shareAccCallback = callback;
            return this;
        }

        public OnShareAcc getOnShareAccCallback() {
            return this.shareAccCallback;
        }

        public String getLanguage() {
            return language;
        }

        public BuilderConfig setLanguageDisplay(String language) {
            this.language = language;
            return this;
        }

        public boolean isDisablePhone() {
            return disablePhone;
        }

        public BuilderConfig setDisablePhone(boolean disable) {
            this.disablePhone = disable;
            return this;
        }

        public boolean isDebug() {
            return debug;
        }

        /**
         * Private, so only the enclosing controller changes it, during construction and through
         * setDebug.
         */
        private void setDebugEnabled(boolean debug) {
            this.debug = debug;
        }

        public void isEnableLoginAppleId(boolean enable) {
            this.enableLoginAppleId = enable;
        }
    }
}
