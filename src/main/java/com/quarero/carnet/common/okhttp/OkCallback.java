/*
 * Adapts OkHttp's background-thread callbacks into two simpler abstract callbacks, onFailure(code,
 * msg) and onResponse(html). Each one is delivered on the Android main thread through one shared
 * static Handler. A transport IOException becomes code "1000" with the exception's message. A 200
 * status reads the whole body into a string, or uses "" when there is no body, before posting it.
 * Any other status closes the body and reports a failure.
 */
package com.quarero.carnet.common.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class OkCallback implements Callback {

    public abstract void onFailure(String code, String msg);

    public abstract void onResponse(String html);

    private static final String ERROR_1000 = "1000";
    /**
     * Bound to the main Looper when the class loads and shared by every instance, so subclasses
     * can update UI directly from their callbacks.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private Context context;
    private boolean isJumpLogin = true;

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(ERROR_1000, e.getMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        final int code = response.code();

        if (code == 200) {
            if (body != null) {
                // The body is read here on OkHttp's thread because string() blocks on I/O and
                // consumes the stream; only the finished string crosses to the main thread.
                final String result = body.string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(result);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse("");
                    }
                });
            }
        } else {
            // Any other status, e.g. 404, is reported as code "HTTP_404"; its body is closed unread.
            if (body != null) {
                body.close();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure("HTTP_" + code, "HTTP Error");
                }
            });
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    void setJumpLogin(boolean isJumpLogin) {
        this.isJumpLogin = isJumpLogin;
    }

}
