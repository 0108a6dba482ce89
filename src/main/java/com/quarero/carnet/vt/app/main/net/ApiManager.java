/*
 * Retrofit client for the vehicle gateway, held as an eagerly created singleton. The constructor
 * builds the OkHttp client and the ApiService proxy once. Each public endpoint method passes its
 * Call to request, which drives the ApiCallback lifecycle.
 */
package com.quarero.carnet.vt.app.main.net;

import android.util.Log;

import com.quarero.carnet.vt.app.main.config.TimaConfig;
import com.quarero.carnet.vt.app.main.net.request.SignIn4VehicleRequest;
import com.quarero.carnet.vt.app.main.net.response.Response;
import com.quarero.carnet.vt.app.main.net.response.SignIn4VehicleResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    private final String TAG = "ApiManager";
    private static final ApiManager ourInstance = new ApiManager();

    public static ApiManager getInstance() {
        return ourInstance;
    }

    /**
     * Seconds, applied separately to connect, read and write, so one request can take longer than
     * 60 seconds in total.
     */
    private final static int TIME_OUT = 60;

    private ApiService apiService;

    private ApiManager() {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(TimaConfig.hosts().HOST_VG)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        apiService = retrofit.create(ApiService.class);

    }

    /**
     * Calls onStart synchronously on the caller's thread, then enqueues the call; after completion
     * exactly one of onSuccess or onFailed runs, followed by onStop.
     */
    private <T extends Response> void request(Call<T> apiCall, final ApiCallback<T> callback) {
        callback.onStart();
        apiCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                Log.d(TAG, "request onResponse");
                if (response.isSuccessful()) {
                    T responseBody = response.body();
                    // An HTTP 2xx reply can still carry a business failure, which is reported
                    // through onFailed with the server's own body; on success, noValue is always
                    // false from this path.
                    if (responseBody.isSuccessful()) {
                        callback.onSuccess(responseBody, false);
                    } else {
                        callback.onFailed(responseBody);
                    }
                } else {
                    // Non-2xx replies get a synthetic Response; for example, a 404 yields
                    // returnErrMsg "HTTP ERROR CODE:404".
                    callback.onFailed(errorResponse("HTTP ERROR CODE:" + response.code()));
                }
                callback.onStop();
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.d(TAG, "request onFailure");
                // Network and conversion errors collapse into one generic message, and the
                // Throwable is not passed on.
                callback.onFailed(errorResponse("HTTP Request error!"));
                callback.onStop();
            }
        });
    }

    private Response errorResponse(String errMsg) {
        Response errResponse = new Response();
        errResponse.returnSuccess = false;
        errResponse.returnErrMsg = errMsg;
        return errResponse;
    }

    public void signIn4Vehicle(SignIn4VehicleRequest req, final ApiCallback<SignIn4VehicleResponse> callback) {
        request(apiService.signIn4Vehicle(req), callback);
    }

}
