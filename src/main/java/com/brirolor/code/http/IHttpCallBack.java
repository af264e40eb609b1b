package com.brirolor.code.http;

/**
 * Result of a RestClient request; both methods are called on the main thread.
 */
public interface IHttpCallBack {

    /** The server answered, with any HTTP status; body is the response text ("" when empty). */
    void onResponse(int httpCode, String body);

    /** No HTTP answer at all (network failure). */
    void onError(String message);
}
