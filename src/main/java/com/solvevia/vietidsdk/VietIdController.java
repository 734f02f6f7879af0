/*
 * Provides one shared controller for a login SDK. initialized checks the client id and secret,
 * loads the native library "vietid_authen", and builds the single instance around a BuilderConfig
 * that holds the context, credentials and display options; shared() returns that instance. The
 * login-style methods (login, loginWithAppleId, loginLotusShareAcc, update, quickLogin) start an
 * SDK activity whose "URI" extra comes from VietIdAuthentication, and failures before launch go to
 * the config's login callback. Token state is read through AccessToken. getUserInfo and
 * logoutAsync run on new threads and report through OnVietIdResponse. getArrayAccount must succeed
 * before quickLogin, because it fills the static authCode that quickLogin needs.
 */
package com.solvevia.vietidsdk;

import android.Manifest;
import android.app.ActivityManager;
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ActionType;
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

public class VietIdController {
	private static final String className = VietIdController.class.getName();
	/**
	 * Only package code can change this, through setStateLogin. The constructor, logout and a
	 * successful logoutAsync set it back to false.
	 */
	private boolean stateLogin;
	/**
	 * Starts as VI, and initLanguage replaces it with the device language during construction.
	 */
	private String language = BuilderConfig.VI;
	private BuilderConfig config;
	/**
	 * There is only one instance. A second initialized call returns it unchanged and ignores the
	 * new context and credentials.
	 */
	private static VietIdController instance;
	private ProgressDialog progressDialog;
	/**
	 * Static, so it outlives the instance's fields. getArrayAccount sets it from the response's
	 * "code" field, and quickLogin fails with code 300 while it is empty.
	 */
	private static String authCode;
	/**
	 * Sent as the PACKAGE_SHARE_ACC extra by loginLotusShareAcc and update. Defaults to "".
	 */
	private String packageShareAcc = "";

	public boolean isStateLogin() {
		return stateLogin;
	}

	void setStateLogin(boolean stateLogin) {
		this.stateLogin = stateLogin;
	}

	public String getPackageShareAcc() {
		return packageShareAcc;
	}

	/**
	 * Returns this so that setup calls can be chained after initialized.
	 */
	public VietIdController setPackageShareAcc(String packageShareAcc) {
		this.packageShareAcc = packageShareAcc;
		return this;
	}

	/**
	 * Debug is off and the user counts as logged out. The stored package name is the host app's
	 * own, not the fixed SDK package string used when signing keys.
	 */
	private VietIdController(Context context, String clientId, String clientSecret) {
		this.config = new VietIdController.BuilderConfig();
		this.config.setContext(context);
		this.config.setClientId(clientId);
		this.config.setClientSecret(clientSecret);
		this.config.setPakageName(context.getPackageName());
		this.config.setDebug(false);
		setStateLogin(false);
		initLanguage();
		this.config.setLanguageDisplay(language);
	}

	/**
	 * Takes the default locale's language code, so a device set to English gives "en". It falls
	 * back to VI only when that code is empty or reading it throws; any other code, not just EN,
	 * VI or CN, is kept as it is.
	 */
	private void initLanguage() {
		try {
			if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
				language = Locale.getDefault().getLanguage();
			} else {
				language = BuilderConfig.VI;
			}
		} catch (Exception e) {
			language = BuilderConfig.VI;
		}
	}

	/**
	 * An empty or null clientId or clientSecret throws NullPointerException with a localized
	 * message before anything is loaded. Errors from loading the library are rethrown to the
	 * caller.
	 */
	public static VietIdController initialized(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret) {
		if (TextUtils.isEmpty(clientId))
			throw new NullPointerException(context.getString(R.string.str_error_clientid_empty));
		if (TextUtils.isEmpty(clientSecret))
			throw new NullPointerException(context.getString(R.string.str_error_clientsecret_empty));

		try {
			// This runs on every call, before the instance check, so a missing library fails even
			// when an instance already exists.
			System.loadLibrary("vietid_authen");
		} catch (Exception e) {
			throw e;
		} catch (UnsatisfiedLinkError e) {
			throw e;
		}

		if (instance == null) {
			instance = new VietIdController(context, clientId, clientSecret);
		}
		return instance;
	}

	/**
	 * Returns null until initialized has succeeded. The login methods call shared() themselves, so
	 * they depend on it too.
	 */
	public static VietIdController shared() {
		return instance;
	}

	/**
	 * Returns "" on any exception. The value feeds both the key in getArrayAccount and the device
	 * info JSON.
	 */
	private static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Picks the phone when it is non-empty, otherwise the email, otherwise "". The URI also
	 * carries the device id, the credentials, authCode and the current time in milliseconds.
	 */
	public void quickLogin(String phone, String email) {
		String user = "";
		if (!TextUtils.isEmpty(phone)) {
			user = phone;
		} else if (!TextUtils.isEmpty(email)) {
			user = email;
		}
		try {
			Intent intent = new Intent(config.getContext(), VietIdQuickLoginActivity.class);
			if (!TextUtils.isEmpty(authCode)) {
				intent.putExtra("URI",
						VietIdAuthentication.quickLogin(getAndroidId(getContext()), getConfig().getClientId(),
								getConfig().getClientSecret(), user, authCode,
								String.valueOf(System.currentTimeMillis())));
				config.getContext().startActivity(intent);
			} else {
				config.loginCallback.onFailed(
						new VietIdException(300, config.getContext().getString(R.string.str_does_not_has_code)));
			}
		} catch (Exception e) {
			if (config.loginCallback != null) {
				VietIdException ex = new VietIdException(400, getContext().getString(R.string.str_network_err));
				config.loginCallback.onFailed(ex);
			}
		}
	}

	/**
	 * Returns an empty array when the device is offline, when the response is empty, or when it is
	 * not JSON with both a "code" string and a "data" array. In that parse case authCode may stay
	 * unchanged. On success it stores "code" in authCode and returns "data" as it came. A progress
	 * dialog stays up for the whole call.
	 */
	public JSONArray getArrayAccount() {
		JSONArray array = new JSONArray();
		if (AppUtils.isNetworkAvailable(getContext())) {
			showProgress();
			String deviceId = getAndroidId(config.getContext());
			String client_id = config.clientId;
			// The key is the lowercase MD5 hex of the device id, then the client id, then the
			// fixed suffix, joined with no separators.
			String key = md5(deviceId + client_id + "@@124%%");
			String rs = VietIdAuthentication.getDeviceLogin(deviceId, client_id, key);
			if (TextUtils.isEmpty(rs)) {
				hideProgress();
				return array;
			}
			try {
				JSONObject jobData = new JSONObject(rs);
				authCode = jobData.getString("code");
				JSONArray arrAccount = jobData.getJSONArray("data");
				hideProgress();
				return arrAccount;
			} catch (JSONException e) {
				hideProgress();
				e.printStackTrace();
			}
		} else {
			// The offline path reports code 503. No dialog was shown on this path, so calling
			// hideProgress is harmless.
			if (config.loginCallback != null) {
				VietIdException ex = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
				config.loginCallback.onFailed(ex);
				hideProgress();
			}
		}

		return array;
	}

	/**
	 * Replaces any earlier dialog reference. Touching outside does not cancel it, and its cancel
	 * listener does nothing. Any failure to show, such as a context that cannot host a dialog, is
	 * swallowed, so the progress UI is optional.
	 */
	private void showProgress() {
		try {
			progressDialog = new ProgressDialog(config.getContext(), ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getContext().getString(R.string.str_please_wait));
			progressDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * If no dialog is showing, dismiss throws and the exception is swallowed. The field is cleared
	 * either way, so calling this twice is harmless.
	 */
	private void hideProgress() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		}
		progressDialog = null;
	}

	/**
	 * Returns the host app's versionName, or "" when the package cannot be found.
	 */
	public String getVersionApp() {
		PackageInfo pInfo = null;
		String version = "";
		try {
			pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns "" without the BLUETOOTH permission or when reading the adapter throws, for example
	 * when there is no adapter. buildDeviceInfo then falls back to Build.MODEL.
	 */
	private static String getBluetoothName(Context context) {
		if (!hasBluetoothPermission(context)) {
			return "";
		}

		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			return bluetoothAdapter.getName();
		} catch (Exception ex) {
			return "";
		}
	}

	private static boolean hasBluetoothPermission(Context context) {
		return ContextCompat.checkSelfPermission(context,
				Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks only that a non-empty token is stored on the device. Nothing is sent to a server.
	 */
	public boolean checkTokenOnLocal() {
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(config.getContext());
		if (currentAccessToken != null) {
			String accessToken = currentAccessToken.getAccessToken();
			return !TextUtils.isEmpty(accessToken);
		} else {
			return false;
		}
	}

	/**
	 * With a non-empty stored token, this delegates to getUserInfo, which answers on a worker
	 * thread. Without one, it reports 404 right away on the caller's thread.
	 */
	public void checkTokenOnServer(OnVietIdResponse<ResponseUserInfo> callback) {
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(config.getContext());
		if (currentAccessToken != null) {
			String accessToken = currentAccessToken.getAccessToken();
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
	 * Returns "" when no token object is stored; otherwise it returns that object's token value as
	 * it is.
	 */
	public String getCurrentToken() {
		String accessToken = "";
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(config.getContext());
		if (currentAccessToken != null) {
			accessToken = currentAccessToken.getAccessToken();
		}
		return accessToken;
	}

	/**
	 * Matches login except that it adds TYPE 5 and leaves out the LOGIN_APPLE extra.
	 */
	public void loginWithAppleId() {
		if (AppUtils.isNetworkAvailable(getContext())) {
			try {
				Intent it = new Intent(config.getContext(), VietIdAuthenActivity.class);
				it.putExtra("ACTION_TYPE", config.getActionType().name());
				it.putExtra("TYPE", 5);
				it.putExtra("BACK_BUTTON", config.isDisableExitLogin());
				String deviceInfo = buildDeviceInfo();
				String clientSecret = config.clientSecret;
				String packageName = "com.solvevia.vietidsdk";
				String version = "1.3.2.1-linkHay2021";
				String timeStamp = String.valueOf(System.currentTimeMillis());

				// The key is joined as package_timestamp_version_secret and then hashed. With a
				// timestamp of 1000, for example, "com.solvevia.vietidsdk_1000_<version>_<secret>"
				// becomes a 32-character hex digest. Only the hash is passed on, not the
				// timestamp.
				String key = packageName + "_" + timeStamp + "_" + version + "_" + clientSecret;
				key = md5(key);

				// The device info JSON is URL-encoded as UTF-8 before it goes into the URI. An
				// encoding failure is caught below and reported as code 400.
				it.putExtra("URI",
						VietIdAuthentication.login(config.clientId, config.isDisablePhone(), AppUtils.getAppName(getContext()),
								config.isDebug(), VietIdController.shared().getConfig().getLanguage(),
								URLEncoder.encode(deviceInfo, "UTF-8"), version, clientSecret, packageName, key));
				config.getContext().startActivity(it);
			} catch (Exception e) {
				if (config.loginCallback != null) {
					VietIdException ex = new VietIdException(400, getContext().getString(R.string.str_network_err));
					config.loginCallback.onFailed(ex);
				}
			}
		} else {
			if (config.loginCallback != null) {
				VietIdException ex = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
				config.loginCallback.onFailed(ex);
			}
		}
	}

	/**
	 * Checks the network, then starts the authentication activity with the action type name, the
	 * back-button flag and the extra-login flag. Failures before launch reach loginCallback as 400
	 * (an exception) or 503 (offline).
	 */
	public void login() {
		if (AppUtils.isNetworkAvailable(getContext())) {
			try {
				Intent it = new Intent(config.getContext(), VietIdAuthenActivity.class);
				it.putExtra("ACTION_TYPE", config.getActionType().name());
				it.putExtra("BACK_BUTTON", config.isDisableExitLogin());
				it.putExtra("LOGIN_APPLE", config.isEnableLoginAppleId());
				String deviceInfo = buildDeviceInfo();
				String clientSecret = config.clientSecret;
				String packageName = "com.solvevia.vietidsdk";
				String version = "1.3.2.1-linkHay2021";
				String timeStamp = String.valueOf(System.currentTimeMillis());

				String key = packageName + "_" + timeStamp + "_" + version + "_" + clientSecret;
				key = md5(key);

				it.putExtra("URI",
						VietIdAuthentication.login(config.clientId, config.isDisablePhone(), AppUtils.getAppName(getContext()),
								config.isDebug(), VietIdController.shared().getConfig().getLanguage(),
								URLEncoder.encode(deviceInfo, "UTF-8"), version, clientSecret, packageName, key));
				config.getContext().startActivity(it);
			} catch (Exception e) {
				if (config.loginCallback != null) {
					VietIdException ex = new VietIdException(400, getContext().getString(R.string.str_network_err));
					config.loginCallback.onFailed(ex);
				}
			}
		} else {
			if (config.loginCallback != null) {
				VietIdException ex = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
				config.loginCallback.onFailed(ex);
			}
		}
	}

	/**
	 * Hashes the platform-default bytes of input into lowercase hex, two characters per byte,
	 * giving 32 characters. A byte of -1 is formatted as "ff". It returns "" only when MD5 is
	 * unavailable, and a null input throws.
	 */
	public String md5(String input) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			byte[] messageDigest = md.digest();
			StringBuffer hashtext = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				hashtext.append(String.format("%02x", aMessageDigest));
			}
			return hashtext.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds JSON with device_id, device_model and os_platform "android", for example
	 * {"device_id":"abc","device_model":"X1","os_platform":"android"}. A failed put is only
	 * logged, so missing keys are possible and the string is always returned.
	 */
	private String buildDeviceInfo() {
		JSONObject data = new JSONObject();
		String deviceId = getAndroidId(getContext());
		String deviceModel = getBluetoothName(getContext());
		String osPlatform = "android";
		try {
			data.put("device_id", deviceId);
			data.put("device_model", TextUtils.isEmpty(deviceModel) ? Build.MODEL : deviceModel);
			data.put("os_platform", osPlatform);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data.toString();
	}

	@SuppressWarnings("deprecation")
	private void clearCookies(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();

		} else {
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
			cookieSyncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}

	/**
	 * Calls the server logout on the caller's thread, then clears cookies, the stored token and
	 * preferences whatever the server returned.
	 */
	public void logout() {
		VietIdAuthentication.logout(config.isDebug());
		clearCookies(getContext());
		AccessToken.setAccessToken(config.getContext(), null);
		AppUtils.clearPreferences(getContext());
		setStateLogin(false);
	}

	/**
	 * Runs on a new thread, and callbacks are invoked on that thread, not the UI thread. Local
	 * state is cleared only when the server returns a non-empty result; otherwise code 404 is
	 * reported and nothing is cleared.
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
					setStateLogin(false);
					if (callback != null) {
						callback.onSuccess("Logout successfully.");
					}
				} else {
					if (callback != null) {
						VietIdException ex = new VietIdException(404,
								getContext().getString(R.string.str_userlogout_failed));
						callback.onFailed(ex);
					}
				}
			}
		}).start();
	}

	/**
	 * Without a non-empty stored token, it reports 500 synchronously. Otherwise it fetches on a
	 * new thread: signal 1 means success, any other signal fails with the server's code and
	 * message, and a response that does not parse fails with 404.
	 */
	public void getUserInfo(final OnVietIdResponse<ResponseUserInfo> callback) {
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(config.getContext());
		if (currentAccessToken != null) {
			final String accessToken = currentAccessToken.getAccessToken();
			if (!TextUtils.isEmpty(accessToken)) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String userInfoString = VietIdAuthentication.getUserInfo(accessToken, config.isDebug());
						ResponseUserInfo userInfoObject = ResponseUserInfo.convertToObj(userInfoString);
						if (userInfoObject != null) {
							if (userInfoObject.getSignal() == 1) {
								if (callback != null) {
									callback.onSuccess(userInfoObject);
								}
							} else {
								if (callback != null) {
									String message = config.getContext().getString(R.string.str_getuserinfo_failed);
									int errCode = 404;
									// The defaults, 404 and the localized failure text, survive
									// only if reading the message or error code throws.
									try {
										message = userInfoObject.getMessage();
										errCode = userInfoObject.getErrorCode();
									} catch (Exception ex) {
									}
									VietIdException ex = new VietIdException(errCode, message);
									callback.onFailed(ex);
								}
							}
						} else {
							if (callback != null) {
								VietIdException ex = new VietIdException(404,
										getContext().getString(R.string.str_getuserinfo_failed));
								callback.onFailed(ex);
							}
						}
					}
				});
				t.start();
				return;
			}
		}
		if (callback != null) {
			callback.onFailed(new VietIdException(500, getContext().getString(R.string.str_token_invalid)));
		}
	}

	/**
	 * Blocks the calling thread. With no stored token it returns a fresh, empty ResponseUserInfo.
	 * A response that does not parse gives signal 0 with the raw response string as the message
	 * and null data sections. Any parsed response is returned with its own values.
	 */
	public ResponseUserInfo getUserInfo() {
		ResponseUserInfo userInfoObject = new ResponseUserInfo();
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken(config.getContext());
		if (currentAccessToken != null) {
			String accessToken = currentAccessToken.getAccessToken();
			if (!TextUtils.isEmpty(accessToken)) {
				String userInfoString = VietIdAuthentication.getUserInfo(accessToken, config.isDebug());
				userInfoObject = ResponseUserInfo.convertToObj(userInfoString);
				if (userInfoObject != null) {
					if (userInfoObject.getSignal() == 1) {
						userInfoObject.setSignal(1);
						userInfoObject.setMessage(userInfoObject.getMessage());
						userInfoObject.setDataKingTalk(userInfoObject.getDataKingTalk());
						userInfoObject.setDataVietId(userInfoObject.getDataVietId());
						userInfoObject.setDataViva(userInfoObject.getDataViva());
					} else {
						return userInfoObject;
					}
				} else {
					userInfoObject = new ResponseUserInfo();
					userInfoObject.setSignal(0);
					userInfoObject.setMessage(userInfoString);
					userInfoObject.setDataKingTalk(null);
					userInfoObject.setDataVietId(null);
					userInfoObject.setDataViva(null);
					return userInfoObject;
				}
			}
		}
		return userInfoObject;
	}

	public BuilderConfig getConfig() {
		return config;
	}

	/**
	 * Replaces the whole config, including the context and credentials. Every method reads the new
	 * one afterwards.
	 */
	public void setConfig(BuilderConfig config) {
		this.config = config;
	}

	public VietIdController setOnVietIdLoginCallback(OnVietIdLoginCallback callback) {
		config.setOnVietIdLoginCallback(callback);
		return this;
	}

	public VietIdController setOnVietIdShareAcc(OnShareAcc callback) {
		config.setShareAccCallback(callback);
		return this;
	}

	public Context getContext() {
		return this.config.getContext();
	}

	/**
	 * Stores the code that the login methods send, then changes the locale of the context's
	 * resources so that later getString calls use it. For "en", for example, error texts come back
	 * in English. It uses setLocale on API 17 and later, and the locale field before that.
	 */
	@SuppressWarnings("deprecation")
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

	public VietIdController setDisableAuthViaPhone(boolean disableAuthViaPhone) {
		config.setDisablePhone(disableAuthViaPhone);
		return this;
	}

	public boolean isDebug() {
		return config.isDebug();
	}

	public VietIdController setDebug(boolean isDebug) {
		config.setDebug(isDebug);
		return this;
	}

	/**
	 * Despite its name, this is a setter; it returns this for chaining.
	 */
	public VietIdController isEnableLoginAppleId(boolean enable) {
		config.isEnableLoginAppleId(enable);
		return this;
	}

	public boolean isDisableExitLogin() {
		return config.isDisableExitLogin();
	}

	public VietIdController setDisableExitLogin(boolean disableExitLogin) {
		config.setDisableExitLogin(disableExitLogin);
		return this;
	}

	/**
	 * Matches login but also sends packageShareAcc and IS_LOGIN_LOTUS_SHARE_ACC set to true.
	 */
	public void loginLotusShareAcc() {
		if (AppUtils.isNetworkAvailable(getContext())) {
			try {
				Intent it = new Intent(config.getContext(), VietIdAuthenActivity.class);
				it.putExtra("ACTION_TYPE", config.getActionType().name());
				it.putExtra("BACK_BUTTON", config.isDisableExitLogin());
				it.putExtra("LOGIN_APPLE", config.isEnableLoginAppleId());
				it.putExtra("PACKAGE_SHARE_ACC", getPackageShareAcc());
				it.putExtra("IS_LOGIN_LOTUS_SHARE_ACC", true);
				String deviceInfo = buildDeviceInfo();
				String clientSecret = config.clientSecret;
				String packageName = "com.solvevia.vietidsdk";
				String version = "1.3.2.1-linkHay2021";
				String timeStamp = String.valueOf(System.currentTimeMillis());

				String key = packageName + "_" + timeStamp + "_" + version + "_" + clientSecret;
				key = md5(key);

				it.putExtra("URI",
						VietIdAuthentication.login(config.clientId, config.isDisablePhone(), AppUtils.getAppName(getContext()),
								config.isDebug(), VietIdController.shared().getConfig().getLanguage(),
								URLEncoder.encode(deviceInfo, "UTF-8"), version, clientSecret, packageName, key));
				config.getContext().startActivity(it);
			} catch (Exception e) {
				if (config.loginCallback != null) {
					VietIdException ex = new VietIdException(400, getContext().getString(R.string.str_network_err));
					config.loginCallback.onFailed(ex);
				}
			}
		} else {
			if (config.loginCallback != null) {
				VietIdException ex = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
				config.loginCallback.onFailed(ex);
			}
		}
	}

	/**
	 * Builds exactly the same intent extras and URI as loginLotusShareAcc.
	 */
	public void update() {
		if (AppUtils.isNetworkAvailable(getContext())) {
			try {
				Intent it = new Intent(config.getContext(), VietIdAuthenActivity.class);
				it.putExtra("ACTION_TYPE", config.getActionType().name());
				it.putExtra("BACK_BUTTON", config.isDisableExitLogin());
				it.putExtra("LOGIN_APPLE", config.isEnableLoginAppleId());
				it.putExtra("PACKAGE_SHARE_ACC", getPackageShareAcc());
				it.putExtra("IS_LOGIN_LOTUS_SHARE_ACC", true);
				String deviceInfo = buildDeviceInfo();
				String clientSecret = config.clientSecret;
				String packageName = "com.solvevia.vietidsdk";
				String version = "1.3.2.1-linkHay2021";
				String timeStamp = String.valueOf(System.currentTimeMillis());

				String key = packageName + "_" + timeStamp + "_" + version + "_" + clientSecret;
				key = md5(key);

				it.putExtra("URI",
						VietIdAuthentication.login(config.clientId, config.isDisablePhone(), AppUtils.getAppName(getContext()),
								config.isDebug(), VietIdController.shared().getConfig().getLanguage(),
								URLEncoder.encode(deviceInfo, "UTF-8"), version, clientSecret, packageName, key));
				config.getContext().startActivity(it);
			} catch (Exception e) {
				if (config.loginCallback != null) {
					VietIdException ex = new VietIdException(400, getContext().getString(R.string.str_network_err));
					config.loginCallback.onFailed(ex);
				}
			}
		} else {
			if (config.loginCallback != null) {
				VietIdException ex = new VietIdException(503, getContext().getString(R.string.str_network_unavaiable));
				config.loginCallback.onFailed(ex);
			}
		}
	}

	/**
	 * Only receivers registered with LocalBroadcastManager in this process for the "CLOSE_SDK"
	 * action receive this.
	 */
	public void dismisVietIdActivity() {
		LocalBroadcastManager.getInstance(config.getContext()).sendBroadcast(new Intent("CLOSE_SDK"));
	}

	public String getCurrentPkgName(Context context) {
		// Reads the processState field by reflection and picks the first foreground process whose
		// state equals processStateTop. If the field cannot be found, every read fails, no process
		// matches, and the method returns null.
		ActivityManager.RunningAppProcessInfo currentInfo = null;
		Field processStateField = null;
		// process state value of the top (visible) app
		int processStateTop = 2;
		String pkgName = null;
		try {
			processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		for (int i = 0; i < runningAppProcesses.size(); i++) {
			ActivityManager.RunningAppProcessInfo processInfo = runningAppProcesses.get(i);
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Integer state = null;
				try {
					state = processStateField.getInt(processInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (state != null && state.intValue() == processStateTop) {
					currentInfo = processInfo;
					break;
				}
			}
		}
		if (currentInfo != null) {
			pkgName = currentInfo.processName;
		}
		return pkgName;
	}

	/**
	 * An inner class, so each config belongs to a controller instance. The controller's
	 * constructor fills it. Most setters return the config for chaining, and setDebug is private,
	 * so outside code goes through the controller.
	 */
	public class BuilderConfig {
		public final static String EN = "en";
		public final static String VI = "vi";
		public final static String CN = "zh";
		private String clientId;
		private String clientSecret;
		private String redirectUri;
		private Context context;
		private ActionType actionType = ActionType.NATIVE;
		private OnVietIdLoginCallback loginCallback;
		private String language;
		private boolean disablePhone;
		private boolean debug = false;
		private boolean disableExitLogin;
		private boolean enableLoginAppleId = false;
		/**
		 * Holds the host app's package name, not the fixed SDK package string used in login keys.
		 */
		private String packageName = "";
		private OnShareAcc shareAccCallback;

		public String getPakageName() {
			return packageName;
		}

		public void setPakageName(String pakageName) {
			this.packageName = pakageName;
		}

		public boolean isDisableExitLogin() {
			return disableExitLogin;
		}

		public void setDisableExitLogin(boolean disableExitLogin) {
			this.disableExitLogin = disableExitLogin;
		}

		/**
		 * lấy client id do nhà phát triển cấp
		 */
		public String getClientId() {
			return clientId;
		}

		/**
		 * Set client id do nhà phát triển cấp
		 */
		public BuilderConfig setClientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		public BuilderConfig setShareAccCallback(OnShareAcc callback) {
			this.shareAccCallback = callback;
			return this;
		}

		public OnShareAcc getOnShareAccCallback() {
			return shareAccCallback;
		}

		/**
		 * Lấy client secret key do nhà phát triển cấp
		 */
		public String getClientSecret() {
			return clientSecret;
		}

		/**
		 * Set client secret key
		 */
		public BuilderConfig setClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}

		/**
		 * Lấy redirectUri khi sử dụng login server
		 */
		public String getRedirectUri() {
			// Falls back to a fixed base address when the value is null or empty and stores it, so
			// later calls return the same value.
			if (TextUtils.isEmpty(redirectUri)) {
				redirectUri = "https://api.vietid.net";
			}
			return redirectUri;
		}

		/**
		 * Lấy ứng dụng activity context
		 */
		public Context getContext() {
			return context;
		}

		public boolean isEnableLoginAppleId() {
			return enableLoginAppleId;
		}

		/**
		 * Set ứng dụng activity context
		 */
		public BuilderConfig setContext(Context context) {
			this.context = context;
			return this;
		}

		/**
		 * Lấy AccessToken đã login
		 */
		public AccessToken getCurrentToken() {
			// Reads the stored token on each call; no copy is kept in the config.
			return AccessToken.getCurrentAccessToken(context);
		}

		/**
		 * Lấy loại action
		 */
		public ActionType getActionType() {
			return actionType;
		}

		/**
		 * Set loại action
		 */
		public BuilderConfig setActionType(ActionType actionType) {
			this.actionType = actionType;
			return this;
		}

		/**
		 * Lấy callback login
		 */
		public OnVietIdLoginCallback getOnVietIdLoginCallback() {
			return loginCallback;
		}

		/**
		 * Set callback login
		 */
		public BuilderConfig setOnVietIdLoginCallback(OnVietIdLoginCallback loginCallback) {
			this.loginCallback = loginCallback;
			return this;
		}

		/**
		 * set language cho UI
		 */
		public BuilderConfig setLanguageDisplay(String language) {
			this.language = language;
			return this;
		}

		public String getLanguage() {
			return language;
		}

		/**
		 * Lấy loại đăng nhập theo số phone
		 */
		public boolean isDisablePhone() {
			return disablePhone;
		}

		/**
		 * Có chấp nhận đăng nhập bằng SDT ko
		 */
		public BuilderConfig setDisablePhone(boolean disablePhone) {
			this.disablePhone = disablePhone;
			return this;
		}

		public boolean isDebug() {
			return debug;
		}

		/**
		 * Private, so only the enclosing controller changes the debug flag, through its own
		 * setDebug.
		 */
		private void setDebug(boolean debug) {
			this.debug = debug;
		}

		/**
		 * A setter with a getter-style name that returns void, unlike the chainable setters above.
		 */
		public void isEnableLoginAppleId(boolean enableLoginAppleId) {
			this.enableLoginAppleId = enableLoginAppleId;
		}
	}
}
