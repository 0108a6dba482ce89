package com.quarero.carnet.vt.app.main.net.response;

/**
 * Response body of the HTTP request
 *
 */

public class SignIn4VehicleResponse extends Response{

    /**
     * Check isSuccessful() before relying on this token.
     */
    public String token;
}
