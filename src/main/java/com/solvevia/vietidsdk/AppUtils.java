/*
 * Static helpers used by the controller: typed reads, writes and clearing on one private
 * SharedPreferences file, URL query parsing, app-label lookup and a connectivity check. The
 * preference helpers choose the storage type from the runtime class of the value or default, so a
 * key must be read with a default of the same boxed type it was written with.
 */
package com.solvevia.vietidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppUtils {

    /**
     * Dispatches on the default's class among String, Integer, Float, Boolean and Long. A null
     * default or any other type returns null without reading. A stored value of a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static Object getPreference(Context context, String key, Object defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("234693bd23a83c3ed1a50815cc6542cf", Context.MODE_PRIVATE);

        if (defaultValue instanceof String)
            return sharedPreferences.getString(key, (String) defaultValue);

        if (defaultValue instanceof Integer)
            return sharedPreferences.getInt(key, (int) defaultValue);

        if (defaultValue instanceof Float)
            return sharedPreferences.getFloat(key, (float) defaultValue);

        if (defaultValue instanceof Boolean)
            return sharedPreferences.getBoolean(key, (boolean) defaultValue);

        if (defaultValue instanceof Long)
            return sharedPreferences.getLong(key, (Long) defaultValue);

        return null;
    }

    /**
     * A null value writes nothing. An unsupported type still applies an empty edit, and apply
     * commits asynchronously.
     */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences("234693bd23a83c3ed1a50815cc6542cf", Context.MODE_PRIVATE).edit();

        if (value == null)
            return;

        if (value instanceof String)
            preferences.putString(key, (String) value);
        else if (value instanceof Integer)
            preferences.putInt(key, (int) value);
        else if (value instanceof Float)
            preferences.putFloat(key, (float) value);
        else if (value instanceof Boolean)
            preferences.putBoolean(key, (boolean) value);
        else if (value instanceof Long)
            preferences.putLong(key, (Long) value);

        preferences.apply();
    }

    /**
     * Removes every key in the shared file, not only those this SDK set.
     */
    static void clearPreferences(Context context) {
        SharedPreferences.Editor preferences = context.getSharedPreferences("234693bd23a83c3ed1a50815cc6542cf", Context.MODE_PRIVATE).edit();
        preferences.clear();
        preferences.apply();
    }

    /**
     * Keeps pairs in query order; a repeated key keeps its first position but the last value, and
     * a pair without "=" maps to "". For example, "a=1&b&a=3" gives {a=3, b=""}. A URL with no
     * query returns an empty map, and a decode failure stops parsing but keeps the pairs already
     * read.
     */
    static Map<String, String> parseQuery(URL url) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        try {
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), URLDecoder.decode(idx < 0 ? "" : pair.substring(idx + 1), "UTF-8"));
            }

        } catch (Exception ignored) {

        }
        return query_pairs;
    }

    static String getAppName(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal, so nonLocalizedLabel is used; otherwise
        // the resource is resolved in the context's current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
