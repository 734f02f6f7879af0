/*
 * Keeps one process-wide controller that holds the client id, secret, context, language and option
 * flags in a shared config object, and starts the SDK's login screens from it. initialized must
 * run first: it checks the credentials, loads the native library and creates the instance once,
 * after which shared() returns it and the chained setters change the config. login,
 * loginWithAppleId and update each check the network, build a device JSON and an MD5 signature,
 * ask VietIdAuthentication for a URL and open VietIdAuthenActivity with it, reporting failures
 * through the login callback. getArrayAccount fetches the device's accounts and keeps the returned
 * code in a static field that quickLogin needs. The token checks, user info calls and logout read
 * or clear the stored AccessToken.
 */
package com.solvevia.vietidsdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ResponseUserInfo;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>VietId controller</h1> Class này chứa các phương thức khởi tạo SDK, thực
 * hiện tác vụ đăng nhập, đăng xuất, yêu cầu thông tin User ..
 *
 */
public class VietIdController {
    /**
     * Language codes a caller can pass to setLanguageDisplay; VI is also the fallback when the
     * device locale yields no language.
     */
    public static final String VI = "vi";
    public static final String EN = "en";
    public static final String CN = "zh";
    private static final String className = VietIdController.class.getName();
    /**
     * Set only by initialized and returned by shared(); until initialized has run, shared()
     * returns null and every caller that goes through it fails.
     */
    private static VietIdController instance;
    /**
     * config property are used for login action
     */
    VietIdConfig config;
    private String language = VI;
    /**
     * Static, so it outlives individual calls: getArrayAccount fills it from the response's "code"
     * field, and quickLogin refuses to open its screen while it is empty.
     */
    private static String authCode;
    private ProgressDialog progressDialog;
    /**
     * Reports the loggedIn flag, which the constructor and logout reset to false.
     */
    public boolean isStateLogin() {
        return loggedIn;
    }
    boolean loggedIn;

    public String getPackageShareAcc() {
        return packageShareAcc;
    }

    /**
     * The value is forwarded by update() as the PACKAGE_SHARE_ACC extra; returns this so calls can
     * be chained.
     */
    public VietIdController setPackageShareAcc(String packageShareAcc) {
        this.packageShareAcc = packageShareAcc;
        return this;
    }

    /**
     * Starts as an empty string, so update() passes "" rather than null when no value was set.
     */
    private String packageShareAcc = "";

    /**
     * Binds a new config to this controller and copies in the credentials and the host package
     * name, with debug off. The language comes from the default locale: on a device set to English
     * it becomes "en", and if the locale gives an empty language or the lookup throws, it falls
     * back to VI.
     */
    private VietIdController(@NonNull Context context, @NonNull String clientId,
                             @NonNull String clientSecret) {
        this.config = new VietIdConfig(this);
        config.context = context;
        config.clientId = clientId;
        config.clientSecret = clientSecret;
        config.packageName = context.getPackageName();
        config.debug = false;
        loggedIn = false;
        try {
            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
                this.language = Locale.getDefault().getLanguage();
            } else {
                this.language = VI;
            }
        } catch (Exception ignored) {
            this.language = VI;
        }
        // The URL builders read the language from the config, not from the field, so both must
        // start out equal.
        this.config.language = this.language;
    }

    /**
     * Initializes the singleton
     *
     * @param context
     * @param clientId
     * @param clientSecret
     */
    public static VietIdController initialized(@NonNull Context context,
                                              @NonNull String clientId, @NonNull String clientSecret) {

        // Null or empty credentials are rejected before the library loads or any instance exists,
        // with a NullPointerException that carries a localized message.
        if (TextUtils.isEmpty(clientId)) {
            throw new NullPointerException(
                    context.getString(R.string.str_error_clientid_empty));
        }
        if (TextUtils.isEmpty(clientSecret)) {
            throw new NullPointerException(
                    context.getString(R.string.str_error_clientsecret_empty));
        }
        try {
            // Both kinds of load failure are rethrown, so initialization stops and no instance is
            // created when the native library is missing.
            System.loadLibrary("vietid_authen");
        } catch (Exception ex) {
            throw ex;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            throw unsatisfiedLinkError;
        }

        // Only the first successful call's context and credentials are kept; a later call with a
        // different clientId returns the existing instance unchanged.
        if (instance == null) {
            instance = new VietIdController(context, clientId, clientSecret);
        }
        return instance;
    }

    /**
     * Singleton pattern
     *
     * @return vietidSDK instance
     */
    public static VietIdController shared() {
        return instance;
    }

    /**
     * This method returns the unique identifier of the current device. It will
     * return the device's Android ID
     *
     * @param activity
     * @return
     */
    private static String getAndroidId(Context activity) {
        // Returns the ANDROID_ID setting, or an empty string if the lookup throws.
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(
                    activity.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return deviceId;
    }

    /**
     * Picks the phone when it is non-empty and otherwise the email, so phone "" with email "a@b"
     * gives user "a@b", and both empty give "". A prior getArrayAccount must have stored authCode.
     * Without it, the login callback receives code 300; any exception while building or starting
     * the intent is reported as code 400.
     */
    public void quickLogin(final String phone, String email) {
        String user = "";
        if (!TextUtils.isEmpty(phone)) {
            user = phone;
        } else if (!TextUtils.isEmpty(email)) {
            user = email;
        }
        try {
            Intent myIntent = new Intent(this.config.context,
                    VietIdQuickLoginActivity.class);
            if (!TextUtils.isEmpty(authCode)) {
                // The quick-login URL combines the device id, both credentials, the chosen user,
                // the stored code and the current time in milliseconds.
                myIntent.putExtra("URI", VietIdAuthentication.quickLogin(
                        getAndroidId(this.getContext()),
                        this.getConfig().clientId,
                        this.getConfig().clientSecret, user, authCode,
                        String.valueOf(System.currentTimeMillis())));
                this.config.context.startActivity(myIntent);
            } else {
                config.loginCallback.onFailed(new VietIdException(300,
                        this.config.context.getString(R.string.str_does_not_has_code)));
            }
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(400,
                        getContext().getString(R.string.str_network_err));
                config.loginCallback.onFailed(ex);
            }
        }

    }

    /**
     * Runs synchronously on the caller's thread while a progress dialog is shown. It returns an
     * empty array when there is no network (also reporting 503 to the login callback), when the
     * response is empty, or when parsing fails. Otherwise it returns the "data" array and stores
     * "code" for quickLogin.
     */
    public JSONArray getArrayAccount() {
        if (!SdkUtils.isNetworkAvailable(getContext())) {
            if (this.config.loginCallback != null) {
                VietIdException ex = new VietIdException(503,
                        this.getContext().getString(
                                R.string.str_network_unavaiable));
                config.loginCallback.onFailed(ex);
                // Safe to call even when no dialog exists, because dismissProgress swallows the
                // failure of dismissing a null dialog.
                dismissProgress();
            }
            return new JSONArray();
        }
        try {
            // Failures to create or show the dialog are ignored, so the account fetch goes ahead
            // without it.
            progressDialog = new ProgressDialog(this.config.context,
                    ProgressDialog.THEME_HOLO_LIGHT);
            // Cancelling the dialog is passed to NoOpCancelListener with this controller.
            progressDialog.setOnCancelListener(new NoOpCancelListener(this));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(this.getContext().getString(
                    R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception ignored) {

        }
        String deviceUid = getAndroidId(this.config.context);
        String clientId = this.config.clientId;
        // The request key is the lowercase hex MD5 of the device id, the client id and a fixed
        // suffix joined without separators.
        String key = md5(deviceUid + clientId + "@@124%%");
        String responses = VietIdAuthentication.getDeviceLogin(deviceUid,
                clientId, key);
        if (TextUtils.isEmpty(responses)) {
            dismissProgress();
            return new JSONArray();
        }
        try {
            JSONObject object = new JSONObject(responses);
            // If "code" is absent, getString throws and authCode keeps its earlier value. If
            // "code" is present but "data" is missing, authCode is already updated even though an
            // empty array comes back.
            authCode = object.getString("code");
            JSONArray arr = object.getJSONArray("data");
            dismissProgress();
            return arr;
        } catch (JSONException e) {
            dismissProgress();
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Swallows any failure, including a null dialog, then clears the field so a second call finds
     * nothing left to dismiss.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
            ;
        }
        progressDialog = null;
    }

    /**
     * Returns the host app's versionName, or "" when the package lookup fails.
     */
    public String getVersionApp() {
        String versionName = "";
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @SuppressWarnings("WrongConstant")
    private static String getBluetoothName(Context activity) {
        BluetoothAdapter mBluetoothAdapter = null;
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return mBluetoothAdapter.getName();
        } catch (Exception ignored) {
            return "";
        }

    }

    /**
     * Kiểm tra sự tồn tại của session trên local, không kiểm tra sự tồn tại của
     * session trên server
     *
     * @return <p>
     * true --- nếu tồn tại session trên local</p>
     * <p>
     * false --- Nếu không tồn tại mã accessToken cho user đang đăng
     * nhập. </p>
     */
    public boolean checkTokenOnLocal() {
        // Checks only the locally stored token: true when a token object exists and its access
        // token string is non-empty. Server-side validity is not checked.
        boolean stateLogin = false;
        AccessToken token = AccessToken.getCurrentAccessToken(this.config.context);
        if (token != null) {
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                stateLogin = true;
            }
        }
        return stateLogin;
    }

    /**
     * Kiểm tra session trên server bằng cách lấy thông tin tài khoản người dùng.
     *
     * @param callback nhận kết quả kiểm tra
     */
    public void checkTokenOnServer(final OnVietIdResponse<ResponseUserInfo> callback) {
        // With a non-empty stored token it hands off to the asynchronous getUserInfo, so the
        // result arrives from that worker. Otherwise the callback gets code 404 immediately, and a
        // null callback means nothing is reported.
        AccessToken token = AccessToken
                .getCurrentAccessToken(this.config.context);
        if (token != null) {
            String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                getUserInfo(callback);
                return;
            }
        }
        if (callback != null) {
            callback.onFailed(new VietIdException(404, getContext().getString(R.string.str_user_not_logged_in)));
        }
    }

    /**
     * Lấy về token hiện tại đang login
     *
     * @return accessToken
     */
    public String getCurrentToken() {
        // Returns "" when no token object is stored, otherwise whatever access token string it
        // holds.
        String accessToken = "";
        AccessToken currentToken = AccessToken
                .getCurrentAccessToken(config.context);
        if (currentToken != null) {
            accessToken = currentToken.getAccessToken();
        }
        return accessToken;
    }

    /**
     * Mở màn hình đăng nhập VietId bằng Apple Id
     */
    public void loginWithAppleId() {
        // Same flow as login, except the intent also carries a TYPE extra of 5 and no LOGIN_APPLE
        // extra.
        if (!SdkUtils.isNetworkAvailable(getContext())) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(503,
                        getContext().getString(R.string.str_network_unavaiable));
                config.loginCallback.onFailed(ex);
            }
            return;
        }
        try {
            Intent myIntent = new Intent(config.context,
                    VietIdAuthenActivity.class);
            myIntent.putExtra("ACTION_TYPE",
                    config.actionType.name());
            myIntent.putExtra("TYPE", 5);
            myIntent.putExtra("BACK_BUTTON", config.disableExitLogin);
            String jsondata = buildDeviceInfo();
            String clientSecret = config.clientSecret;
            String packageName = "com.solvevia.vietidsdk";
            String version = "1.2.1.28-demoapp";
            String clientTime = String.valueOf(System.currentTimeMillis());

            // md5 signature
            String hashKey = packageName + "_" + clientTime + "_" + version
                    + "_" + clientSecret;
            String signature = md5(hashKey);
            // The device JSON is URL-encoded as UTF-8 before it goes into the URL. An encoding or
            // URL-building exception lands in the catch and is reported as code 400.
            myIntent.putExtra(
                    "URI",
                    VietIdAuthentication.login(config.clientId,
                            this.config.disablePhone,
                            SdkUtils.getAppName(this.getContext()),
                            this.config.debug, shared().getConfig().language,
                            URLEncoder.encode(jsondata, "UTF-8"), version,
                            clientSecret, packageName, signature));
            config.context.startActivity(myIntent);
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(400,
                        getContext().getString(R.string.str_network_err));
                config.loginCallback.onFailed(ex);
            }
        }
    }

    /**
     * Phương thức đăng nhập vào hệ thống VietId
     */
    public void login() {
        // Requires an active network and reports 503 otherwise. config.actionType is read with
        // name(), so a null action type throws inside the try and becomes a 400 failure on the
        // login callback.
        if (!SdkUtils.isNetworkAvailable(getContext())) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(503,
                        getContext().getString(R.string.str_network_unavaiable));
                config.loginCallback.onFailed(ex);
            }
            return;
        }
        try {
            Intent myIntent = new Intent(this.config.context,
                    VietIdAuthenActivity.class);
            myIntent.putExtra("ACTION_TYPE",
                    this.config.actionType.name());
            myIntent.putExtra("BACK_BUTTON", this.config.disableExitLogin);
            myIntent.putExtra("LOGIN_APPLE",
                    config.enableLoginAppleId);
            String jsondata = buildDeviceInfo();
            String clientSecret = config.clientSecret;
            String packageName = "com.solvevia.vietidsdk";
            String version = "1.2.1.28-demoapp";
            String clientTime = String.valueOf(System.currentTimeMillis());

            String hashKey = packageName + "_" + clientTime + "_" + version
                    + "_" + clientSecret;
            // md5 signature
            String signature = md5(hashKey);
            myIntent.putExtra(
                    "URI",
                    VietIdAuthentication.login(config.clientId,
                            this.config.disablePhone,
                            SdkUtils.getAppName(this.getContext()),
                            this.config.debug, shared().getConfig().language,
                            URLEncoder.encode(jsondata, "UTF-8"), version,
                            clientSecret, packageName, signature));
            this.config.context.startActivity(myIntent);
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(400, this.getContext()
                        .getString(R.string.str_network_err));
                config.loginCallback.onFailed(ex);
            }
        }
    }

    /**
     * Hashes the platform-default-charset bytes of key and writes each digest byte as two
     * lowercase hex digits, so the result has 32 characters; e.g. byte -1 becomes 255 after
     * masking with 0xff and is written "ff". Returns "" only when MD5 is unavailable.
     */
    public String md5(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This method is used for returning all information of the device, version
     * sdk. The information is returned with format is a json string.
     *
     * @return
     */
    private String buildDeviceInfo() {
        // Produces a JSON object like
        // {"device_id":"<id>","device_model":"<model>","os_platform":"android"}. The Bluetooth
        // adapter name is preferred as the model, and Build.MODEL is used when that name is empty.
        // A put failure is only printed, so the string may lack later keys.
        JSONObject jsonParam = new JSONObject();
        String deviceId = getAndroidId(this.getContext());
        String deviceModel = getBluetoothName(this.getContext());
        String os = "android";
        try {
            jsonParam.put("device_id", deviceId);
            if (TextUtils.isEmpty(deviceModel)) {
                deviceModel = Build.MODEL;
            }

            jsonParam.put("device_model", deviceModel);
            jsonParam.put("os_platform", os);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonParam.toString();
    }

    /**
     * Đăng xuất khỏi hệ thống VietId
     */
    public void logout() {
        // Runs the server logout first, then clears WebView cookies so the next login page starts
        // without the old web session. Then it removes the stored token, wipes the preferences
        // file that SdkUtils.saveSharedPref writes to, and resets loggedIn. Everything runs on the
        // caller's thread.
        VietIdAuthentication.logout(this.config.debug);
        // Xóa toàn bộ cookie phát sinh trong WebView
        Context context = getContext();
        // API 22 and later use the asynchronous removeAllCookies plus flush; older releases need
        // CookieSyncManager around the removal calls so the cleared state is synced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager
                    .createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        AccessToken.setAccessToken(this.config.context, null);
        SharedPreferences.Editor sp = getContext().getSharedPreferences("234693bd23a83c3ed1a50815cc6542cf", Context.MODE_PRIVATE).edit();
        sp.clear();
        sp.apply();
        loggedIn = false;
    }

    /**
     * Đăng xuất khỏi hệ thống VietId bất đồng bộ
     */
    public void logoutAsync(final OnVietIdResponse<String> callback) {

        // Each call starts a new thread running LogoutTask and returns at once; the outcome
        // reaches the caller only through the callback that LogoutTask holds.
        final Thread logoutTask = new Thread(new LogoutTask(this, callback));
        logoutTask.start();
    }

    /**
     * Lấy về thông tin tài khoản của người dùng bất đồng bộ
     *
     * @param callback
     */
    public void getUserInfo(final OnVietIdResponse<ResponseUserInfo> callback) {
        // With a non-empty stored token, fetches on a new thread through UserInfoTask; otherwise
        // the callback, if any, gets code 500 at once on the calling thread.
        AccessToken token = AccessToken
                .getCurrentAccessToken(this.config.context);
        if (token != null) {
            String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                Thread userInfoThread = new Thread(new UserInfoTask(this,
                        accessToken, callback));
                userInfoThread.start();
                return;
            }
        }
        if (callback != null) {
            callback.onFailed(new VietIdException(500, getContext().getString(R.string.str_token_invalid)));
        }
    }

    /**
     * Lấy về thông tin tài khoản của người dùng đồng bộ
     *
     * @return
     */
    public ResponseUserInfo getUserInfo() {
        // Blocking variant. With no usable token it returns a fresh ResponseUserInfo with default
        // values. When the response cannot be parsed, it returns one with signal 0 and the raw
        // response text as its message.
        AccessToken token = AccessToken
                .getCurrentAccessToken(this.config.context);
        ResponseUserInfo responseUserInfo = new ResponseUserInfo();
        if (token != null) {
            String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                String resposeJsonStr = VietIdAuthentication
                        .getUserInfo(accessToken, this.config.debug);
                responseUserInfo = ResponseUserInfo.convertToObj(resposeJsonStr);
                if (responseUserInfo != null) {
                    if (responseUserInfo.getSignal() == 1) {
                        responseUserInfo.setSignal(1);
                        responseUserInfo.setMessage(responseUserInfo.getMessage());
                        responseUserInfo.setDataKingTalk(responseUserInfo.getDataKingTalk());
                        responseUserInfo.setDataVietId(responseUserInfo.getDataVietId());
                        responseUserInfo.setDataViva(responseUserInfo.getDataViva());
                    }
                } else {
                    responseUserInfo = new ResponseUserInfo();
                    responseUserInfo.setSignal(0);
                    responseUserInfo.setMessage(resposeJsonStr);
                    responseUserInfo.setDataKingTalk(null);
                    responseUserInfo.setDataVietId(null);
                    responseUserInfo.setDataViva(null);
                }
            }
        }
        return responseUserInfo;
    }

    public VietIdConfig getConfig() {
        return config;
    }

    /**
     * Replaces the whole config, including the context and credentials that every other method
     * reads.
     */
    public void setConfig(VietIdConfig config) {
        this.config = config;
    }

    /**
     * Login callback
     *
     * @param callback
     * @return
     */
    public VietIdController setOnVietIdLoginCallback(
            OnVietIdLoginCallback callback) {
        // This callback receives every failure from login, loginWithAppleId, update, quickLogin
        // and getArrayAccount; each of these skips reporting when it is null, except the
        // missing-code branch of quickLogin.
        this.config.loginCallback = callback;
        return this;
    }

    /**
     * Share account callback
     *
     * @param listener
     * @return
     */
    public VietIdController setOnVietIdShareAcc(
            OnShareAcc listener) {
        this.config.shareAccListener = listener;
        return this;
    }


    /**
     * The context given to the first initialized call, used for intents, resources and
     * preferences.
     */
    public Context getContext() {
        return config.context;
    }

    /**
     * Thiết lập ngôn ngữ hiển thị
     */
    public VietIdController setLanguageDisplay(String language) {
        // Stores the code for later login URLs and also changes the locale of the context's
        // Resources, so SDK strings load in that language from then on; e.g. "en" switches them to
        // English. API 17 and later use setLocale, earlier releases the locale field.
        config.language = language;
        Locale locale = new Locale(language);
        Resources res = this.getContext().getResources();
        android.content.res.Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        res.updateConfiguration(conf, dm);
        return this;
    }

    /**
     * Tắt xác minh qua số điện thoại.
     *
     * @param disableAuthViaPhone
     */
    public VietIdController setDisableAuthViaPhone(boolean disableAuthViaPhone) {
        // Sent to the login URL builder as its disablePhone argument.
        config.disablePhone = disableAuthViaPhone;
        return this;
    }

    /**
     * Printf logger
     *
     * @return
     */
    public boolean isDebug() {
        return config.debug;
    }

    /**
     * Set enable printf logger
     *
     * @param debug
     * @return
     */
    public VietIdController setDebug(boolean debug) {
        this.config.debug = debug;
        return this;
    }

    /**
     * Enable login with Apple Id
     *
     * @return
     */
    public VietIdController isEnableLoginAppleId(boolean loginAppleId) {
        // Despite its name this is a setter; the value reaches the screen as the LOGIN_APPLE
        // extra, which only login and update add.
        config.enableLoginAppleId = loginAppleId;
        return this;
    }

    /**
     * Whether exiting the login screen is disabled
     *
     * @return
     */
    public boolean isDisableExitLogin() {
        return config.disableExitLogin;
    }

    /**
     * True will disable click cancel button on webView
     *
     * @param disableExitLogin
     */
    public VietIdController setDisableExitLogin(boolean disableExitLogin) {
        // Passed to VietIdAuthenActivity as the BACK_BUTTON extra by login, loginWithAppleId and
        // update.
        config.disableExitLogin = disableExitLogin;
        return this;
    }

    /**
     * Opens the VietId screen in update mode
     */
    public void update() {
        // Same steps as login, plus the PACKAGE_SHARE_ACC value and an IS_UPDATE_LINKHAY extra set
        // to true.
        if (!SdkUtils.isNetworkAvailable(getContext())) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(503,
                        getContext().getString(R.string.str_network_unavaiable));
                config.loginCallback.onFailed(ex);
            }
            return;
        }
        try {
            Intent myIntent = new Intent(this.config.context, VietIdAuthenActivity.class);
            myIntent.putExtra("ACTION_TYPE",
                    this.config.actionType.name());
            myIntent.putExtra("BACK_BUTTON", this.config.disableExitLogin);
            myIntent.putExtra("LOGIN_APPLE",
                    config.enableLoginAppleId);
            myIntent.putExtra("PACKAGE_SHARE_ACC", getPackageShareAcc());
            myIntent.putExtra("IS_UPDATE_LINKHAY", true);
            String jsondata = buildDeviceInfo();
            String clientSecret = config.clientSecret;
            String packageName = "com.solvevia.vietidsdk";
            String version = "1.2.1.28-demoapp";
            String clientTime = String.valueOf(System.currentTimeMillis());

            String hashKey = packageName + "_" + clientTime + "_" + version
                    + "_" + clientSecret;
            // md5 signature
            String signature = md5(hashKey);
            myIntent.putExtra(
                    "URI",
                    VietIdAuthentication.login(config.clientId,
                            this.config.disablePhone,
                            SdkUtils.getAppName(this.getContext()),
                            this.config.debug, shared().getConfig().language,
                            URLEncoder.encode(jsondata, "UTF-8"), version,
                            clientSecret, packageName, signature));
            this.config.context.startActivity(myIntent);
        } catch (Exception e) {
            if (config.loginCallback != null) {
                VietIdException ex = new VietIdException(400, this.getContext()
                        .getString(R.string.str_network_err));
                config.loginCallback.onFailed(ex);
            }
        }
    }

    public void dismisVietIdActivity() {
        // A local broadcast stays inside this app process and reaches only receivers registered
        // with LocalBroadcastManager for "CLOSE_SDK".
        LocalBroadcastManager.getInstance(config.context).sendBroadcast(new Intent("CLOSE_SDK"));
    }

    /**
     * Reads the non-public processState field by reflection and returns the process name of the
     * first foreground process whose state equals processStateTop, or null if none matches. If the
     * field lookup fails, field stays null, each getInt throws and is caught, and so no process
     * matches.
     */
    public String getCurrentPkgName(Context context) {

        ActivityManager.RunningAppProcessInfo currentInfo = null;
        Field field = null;
        int processStateTop = 2;
        String pakageName = null;
        try {
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        for (int i = 0; i < appList.size(); i++) {
            ActivityManager.RunningAppProcessInfo app = appList.get(i);
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Integer state = null;
                try {
                    state = field.getInt(app);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (state != null && state == processStateTop) {
                    currentInfo = app;
                    break;
                }
            }
        }
        if (currentInfo != null) {
            pakageName = currentInfo.processName;
        }
        return pakageName;
    }
}
