package com.solvevia.vietidsdk.entities;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.solvevia.vietidsdk.AppUtils;

/**
 * The token that the service issues; kept as JSON in the SDK's preferences file.
 */
public class AccessToken {
    private static final String KEY = "access_token";

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return the token read from the service's JSON, or null when the text is no token
     */
    public static AccessToken convertToObj(String json) {
        try {
            return new Gson().fromJson(json, AccessToken.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void setAccessToken(Context context, AccessToken token) {
        AppUtils.putPreference(context, KEY, token == null ? "" : new Gson().toJson(token));
    }

    public static AccessToken getCurrentAccessToken(Context context) {
        return convertToObj((String) AppUtils.getPreference(context, KEY, ""));
    }
}
