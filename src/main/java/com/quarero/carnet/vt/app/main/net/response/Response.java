package com.quarero.carnet.vt.app.main.net.response;

/**
 * Response body of the HTTP request
 *
 */

public class Response {

	/**
	 * The request failed, possibly because of the network.
	 */
	public static final int STATUS_NETWORK_ERROR = -1000;
	/**
	 * Unknown status, the response may be invalid.
	 */
	public static final int STATUS_UNKNOWN       = -100;
	/**
	 * The request succeeded and the response is valid.
	 */
	public static final int STATUS_OK            = 0;

	/**
	 * Holds the Java default of false until it is assigned.
	 */
	public boolean returnSuccess;
	public String returnErrMsg;
	public String returnErrCode;
	/**
	 * Reports only returnSuccess. The STATUS_ constants and returnErrCode are not consulted here.
	 */
	public boolean isSuccessful() {
		return returnSuccess;
	}
}
