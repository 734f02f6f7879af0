package com.solvevia.vietidsdk.entities;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The service's answer to a user-info request: signal 1 with the user's data, or signal 0 with an
 * error code and message.
 */
public class ResponseUserInfo {
    private int signal;
    private String message;
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("vietid")
    private JsonObject dataVietId;
    @SerializedName("kingtalk")
    private JsonObject dataKingTalk;
    @SerializedName("viva")
    private JsonObject dataViva;

    /**
     * @return the answer read from the service's JSON, or null when the text is no JSON object
     */
    public static ResponseUserInfo convertToObj(String json) {
        try {
            return new Gson().fromJson(json, ResponseUserInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public JsonObject getDataVietId() {
        return dataVietId;
    }

    public void setDataVietId(JsonObject dataVietId) {
        this.dataVietId = dataVietId;
    }

    public JsonObject getDataKingTalk() {
        return dataKingTalk;
    }

    public void setDataKingTalk(JsonObject dataKingTalk) {
        this.dataKingTalk = dataKingTalk;
    }

    public JsonObject getDataViva() {
        return dataViva;
    }

    public void setDataViva(JsonObject dataViva) {
        this.dataViva = dataViva;
    }
}
