package com.brirolor.global.resultcallback;

import com.brirolor.code.http.IHttpCallBack;
import com.brirolor.code.utils.GsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Reads the answer form {"status", "message", "data"}. HTTP 200 with status 200 gives
 * onSuccess(data as T, null for a null data); anything else gives onFail(status or HTTP code, message).
 */
public abstract class ResultDataCallBack<T> implements IHttpCallBack {

    private final Type type;

    public ResultDataCallBack(Class<T> clazz) {
        this.type = clazz;
    }

    /** For subclasses whose T is a generic type (see ResultDataListCallBack). */
    protected ResultDataCallBack(Type type) {
        this.type = type;
    }

    public abstract void onSuccess(T data);

    public abstract void onFail(int code, String msg);

    @Override
    public void onResponse(int httpCode, String body) {
        int code;
        String msg;
        T data = null;
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            code = json.get("status").getAsInt();
            JsonElement message = json.get("message");
            msg = message == null || message.isJsonNull() ? "HTTP " + httpCode : message.getAsString();
            if (httpCode == 200 && code == 200) {
                // A JSON string becomes its text for T = String; JsonNull or no data gives null.
                data = GsonUtil.getGson().fromJson(json.get("data"), type);
            }
        } catch (RuntimeException e) {
            // Not the answer form (not JSON, no status, data of another shape).
            onFail(httpCode, "Unreadable response (HTTP " + httpCode + ")");
            return;
        }
        // Outside the try, so an exception thrown by the callback itself is not turned into onFail.
        if (httpCode == 200 && code == 200) {
            onSuccess(data);
        } else {
            onFail(code, msg);
        }
    }

    @Override
    public void onError(String message) {
        onFail(-1, message);
    }
}
