/*
 * Hotspot result callback; ApUtils.createAP reports exceptions through onFail with type -1.
 */
package com.quarero.carnet.common.util;

public interface ICreateApListener {
    void onFail(int type, String msg);

    void success(String msg);
}
