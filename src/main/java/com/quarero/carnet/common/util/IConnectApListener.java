/*
 * Single callback with no arguments, invoked to signal success.
 */
package com.quarero.carnet.common.util;

public interface IConnectApListener {
    void onSuccess();
}
