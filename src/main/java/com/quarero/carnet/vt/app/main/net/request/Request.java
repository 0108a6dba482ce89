/*
 * Empty request type with no fields or behavior of its own.
 */
package com.quarero.carnet.vt.app.main.net.request;

public class Request {
}
