package com.solvevia.vietidsdk;

/**
 * Every call is native and returns a raw string. The activity turns the getToken result into an
 * AccessToken with AccessToken.convertToObj.
 */
class VietIdAuthentication {

	static native String getToken(String clientId, String clientSecret, String redirectUri, String code, boolean debug);

	static native String login(String clientId, boolean debug, String username, boolean rememberMe, String password, String deviceId,
			String platform, String requestTime, String sdkVersion, String sig);

	static native String logout(boolean debug);

	static native String getUserInfo(String accessToken, boolean debug);

	/**
	 * sig is computed over these fields in saveDeviceSession's fixed concatenation order.
	 */
	static native String saveDeviceLogin(String deviceId, String accessToken, String clientId, String platform, String requestTime, String sdkVersion,
			String appVersion, String sig);

	static native String getDeviceLogin(String deviceId, String accessToken, String clientId);

	static native String quickLogin(String uuid, String clientId, String accessToken, String password, String strCheckSession, String sig);
}
