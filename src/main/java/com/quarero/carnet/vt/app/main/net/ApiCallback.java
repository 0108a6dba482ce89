/*
 * Lifecycle callback for ApiManager requests: only onSuccess is required, while onStart, onStop
 * and onFailed do nothing by default.
 */
package com.quarero.carnet.vt.app.main.net;

import com.quarero.carnet.vt.app.main.net.response.Response;

public abstract class ApiCallback<T extends Response> {

    public void onStart(){

    }

    public abstract void onSuccess(T response, boolean noValue);

    public void onStop(){

    }

    public void onFailed(Response response){

    }
}
