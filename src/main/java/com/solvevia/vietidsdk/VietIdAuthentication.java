/*
 * Package-private bridge that declares static native methods for token exchange, login, logout,
 * user info, device login records and quick login. None of them has a Java body: each is supplied
 * by native code through JNI and returns a String.
 */
package com.solvevia.vietidsdk;

class VietIdAuthentication {

	/**
	 * The debug flag is passed unchanged into four of these native calls.
	 */
	static native String getToken(String clientId, String clientSecret, String redirectUri, String code, boolean debug);

	static native String login(String clientId, boolean disablePhone, String appName, boolean debug, String language, String deviceInfo,
			String sdkVersion, String clientSecret, String packageName, String key);

	static native String logout(boolean debug);

	static native String getUserInfo(String accessToken, boolean debug);

	static native String saveDeviceLogin(String deviceId, String accessToken, String clientId, String appType, String requestTime, String sdkVersion,
			String appVersion, String sig);

	static native String getDeviceLogin(String deviceId, String clientId, String key);

	static native String quickLogin(String deviceId, String clientId, String clientSecret, String user, String authCode, String time);
}
