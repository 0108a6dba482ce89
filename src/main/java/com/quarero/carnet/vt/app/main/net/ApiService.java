/*
 * Retrofit endpoint declarations used by ApiManager; the leading slash makes the path resolve from
 * the host root, ignoring any path in the base URL.
 */
package com.quarero.carnet.vt.app.main.net;

import com.quarero.carnet.vt.app.main.net.request.SignIn4VehicleRequest;
import com.quarero.carnet.vt.app.main.net.response.SignIn4VehicleResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    @POST("/carNet/sc/vg/signIn4Vehicle")
    Call<SignIn4VehicleResponse> signIn4Vehicle(@Body SignIn4VehicleRequest req);

}
