/*
 * Wraps one statically built OkHttpClient with 10-second connect and read timeouts. get and doPost
 * each build a Request, then enqueue gives the callback the context, starts the asynchronous call
 * with that callback and returns the Call so the caller can cancel it.
 */
package com.quarero.carnet.common.okhttp;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One shared OkHttp client; replies reach the OkCallback on the main thread.
 */
public class OkHttp {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client is shared by every request, so its connection pool and dispatcher threads are
     * reused across calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** GET url with the query parameters. */
    public static Call get(Context context, String url, Map<String, String> query, OkCallback callback) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // addQueryParameter percent-encodes each key and value; they are added in the
                // map's iteration order.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return enqueue(context, new Request.Builder().url(builder.build()), callback);
    }

    /** POST the JSON text to url, with extra headers when given. */
    public static Call doPost(Context context, String url, String json, Map<String, String> headers, OkCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header replaces any earlier value with the same name instead of adding a second
                // one.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return enqueue(context, builder, callback);
    }

    private static Call enqueue(Context context, Request.Builder builder, OkCallback callback) {
        // The context is set before enqueueing, so it is already in place when a response arrives.
        callback.setContext(context);
        Call call = client.newCall(builder.build());
        call.enqueue(callback);
        return call;
    }
}
