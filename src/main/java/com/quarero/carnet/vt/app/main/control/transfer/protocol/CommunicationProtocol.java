package com.quarero.carnet.vt.app.main.control.transfer.protocol;

/**
 * Frame layout of the transfer link: COMMUNICATION_HEAD, int32 total length (type + content
 * bytes), int32 type length, type bytes, content bytes.
 */
public class CommunicationProtocol {
    public static final byte[] COMMUNICATION_HEAD = {(byte) 0xCA, (byte) 0x7E, (byte) 0x5A, (byte) 0xA5};
}
