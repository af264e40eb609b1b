package com.brirolor.code.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestClientBuilder {

    private boolean loading;
    private Context context;
    private String url = "";
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> params = new LinkedHashMap<>();
    private String raw;
    private IHttpCallBack callback;

    RestClientBuilder() {}

    /** Shows the loading dialog while the request runs (only when context is an Activity). */
    public RestClientBuilder loading(boolean loading, Context context) {
        this.loading = loading;
        this.context = context;
        return this;
    }

    /** Path relative to the API host; it may carry its own query. */
    public RestClientBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RestClientBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** A query parameter, URL-encoded when the request is sent. */
    public RestClientBuilder param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /** JSON request body (sent with POST and PUT). */
    public RestClientBuilder raw(String json) {
        this.raw = json;
        return this;
    }

    public RestClientBuilder callback(IHttpCallBack callback) {
        this.callback = callback;
        return this;
    }

    public RestClient build() {
        return new RestClient(url, headers, params, raw, callback, loading, context);
    }
}
