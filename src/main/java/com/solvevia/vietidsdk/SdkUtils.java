package com.solvevia.vietidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <h1>Other utilities</h1> Các phương thức thông dụng
 * 
 */
public final class SdkUtils {

	/**
	 * Lưu trữ các thông tin vào sharedpreference
	 *
	 * @param key
	 * @param object
	 */
	public static void saveSharedPref(Context context, String key,
			Object object) {
		SharedPreferences.Editor sp = context.getSharedPreferences(
				"234693bd23a83c3ed1a50815cc6542cf", Context.MODE_PRIVATE)
				.edit();
		if (object == null) {
			return;
		}
		if (object instanceof String) {
			sp.putString(key, (String) object);
		}
		sp.apply();
	}

	/**
	 * Lấy các thông số tự động từ uri
	 *
	 * @param uri
	 */
	static Map<String, String> parseQueryParams(URL uri) {
		Map<String, String> mapParams = new LinkedHashMap<>();
		try {
			String query = uri.getQuery();
			String[] items = query.split("&");
			for (String item : items) {
				int pos = item.indexOf("=");
				String param = URLDecoder.decode(pos < 0 ? item : item.substring(0, pos),
						"UTF-8");
				String value = URLDecoder.decode(pos < 0 ? "" : item.substring(pos + 1),
						"UTF-8");
				mapParams.put(param, value);
			}
		} catch (Exception ignored) {
		}
		return mapParams;
	}


	/**
	 * Get app name
	 *
	 * @param context
	 * @return
	 */
	static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
				: context.getString(stringId);
	}


	/**
	 * Phuong thuc dung de kiem tra trang thai ket noi
	 *
	 * @param mContext
	 * @return true trang thai co ket noi
	 */
	static boolean isNetworkAvailable(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static String md5(String key) {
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
		}
		return "";
	}
}
