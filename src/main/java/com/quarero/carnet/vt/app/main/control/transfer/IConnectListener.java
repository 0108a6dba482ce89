/*
 * Callbacks through which ConnectClient and ConnectServer report opened and closed sessions,
 * decoded messages and errors.
 */
package com.quarero.carnet.vt.app.main.control.transfer;

import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;

/**
 * @Description IConnectListener
 */
public interface IConnectListener {

    void onConnected();

    void onDisConnect();

    void onReceiveMsg(CommunicationData data);

    void onException(Throwable cause);

}
