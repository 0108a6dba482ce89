/*
 * Type tags that label CommunicationData messages, plus a connection flag that
 * ConnectClientManager sets true on connect and false on disconnect.
 */
package com.quarero.carnet.vt.app.main.control;

public class ConnectConfig {
    public static final String TYPE_FILE_LIST = "FileList";
    public static final String TYPE_EXCEPTION = "Exception";
    public static final String TYPE_HEARTBEAT = "Heartbeat";
    public static final String TYPE_FREE_SPACE = "FreeSpace";
    public static final String TYPE_PERCENTAGE = "Percentage";
    public static final String TYPE_CANCEL = "Cancel";
    public static boolean isClientConnected;
}
