/*
 * Runs one HTTP request built by RestClientBuilder. Each of get, post, put and delete calls
 * request, which may show the shared loading dialog and then hands the network work to a
 * GlobalThreadManager pool thread. That thread builds the URL from AppGlobal's API host, the path
 * and the params, sends the headers and, for POST and PUT, the raw body, then reads the status and
 * the response text. The outcome is posted to the main looper, which closes the dialog and calls
 * either onResponse or onError; each call starts a fresh request with the same settings.
 */
package com.brirolor.code.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirolor.code.app.AppGlobal;
import com.brirolor.code.thread.GlobalThreadManager;
import com.brirolor.code.ui.avloading.AVLoadingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request against the API host. It runs on a GlobalThreadManager thread and reports to its
 * IHttpCallBack on the main thread.
 */
public class RestClient {

    private final String url;
    private final Map<String, String> headers;
    private final Map<String, Object> params;
    private final String raw;
    private final IHttpCallBack callback;
    private final boolean loading;
    private final Context context;

    RestClient(String url, Map<String, String> headers, Map<String, Object> params, String raw,
               IHttpCallBack callback, boolean loading, Context context) {
        this.url = url;
        this.headers = headers;
        this.params = params;
        this.raw = raw;
        this.callback = callback;
        this.loading = loading;
        this.context = context;
    }

    public static RestClientBuilder builder() {
        return new RestClientBuilder();
    }

    public void get() {
        request("GET");
    }

    public void post() {
        request("POST");
    }

    public void put() {
        request("PUT");
    }

    public void delete() {
        request("DELETE");
    }

    private void request(final String method) {
        // The loading dialog needs an Activity window, so with a non-Activity context, or with
        // loading false, it is neither shown here nor stopped in the main-thread runnable.
        final boolean showLoading = loading && context instanceof Activity;
        if (showLoading) {
            AVLoadingUtil.showLoading(context, false);
        }
        // The Handler is bound to the main looper rather than the caller's thread, so the result
        // reaches the callback on the main thread whichever thread called request.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        GlobalThreadManager.getInstance().addRun(new Runnable() {
            @Override
            public void run() {
                // By default the code is -1 and the error is null. Any IOException, including one
                // from fullUrl, sets error, and then onError runs instead of onResponse.
                int code = -1;
                String body = null;
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl()).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod(method);
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    if ("POST".equals(method) || "PUT".equals(method)) {
                        // Always send a body (maybe empty) so Content-Length is set.
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write((raw == null ? "" : raw).getBytes("UTF-8"));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    // Error answers carry their body in the error stream.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    // getErrorStream can return null when the server sent no body, which yields
                    // the "" that IHttpCallBack promises for an empty body.
                    body = in == null ? "" : read(in);
                    conn.disconnect();
                } catch (IOException e) {
                    error = e.toString();
                }
                // The results are copied into final locals so that the main-thread runnable can
                // capture them.
                final int httpCode = code;
                final String text = body;
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showLoading) {
                            AVLoadingUtil.stopLoading();
                        }
                        // A failure wins over a status: if reading the body throws after
                        // getResponseCode, httpCode is already set but onError is still reported.
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onResponse(httpCode, text);
                        }
                    }
                });
            }
        });
    }

    /** API host + path (one slash between them) + URL-encoded params after ? or &. */
    private String fullUrl() throws IOException {
        String host = AppGlobal.getApiHost();
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        StringBuilder sb = new StringBuilder(host);
        if (!url.startsWith("/")) {
            sb.append('/');
        }
        sb.append(url);
        for (Map.Entry<String, Object> p : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&')
                    .append(encode(p.getKey()))
                    .append('=')
                    .append(encode(String.valueOf(p.getValue())));
        }
        return sb.toString();
    }

    private static String encode(String s) throws IOException {
        // URLEncoder uses form encoding, where a space becomes +. Replacing + with %20 gives
        // query-style spaces, and a literal + is unaffected because it was already encoded as %2B.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Copies 4096-byte chunks until the end of the stream, then decodes the whole buffer once
        // as UTF-8, so a multi-byte character split across two chunks stays intact.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
