/*
 * Plain holder for one audio payload with type code and timestamp.
 */
package com.quarero.carnet.mr.i.b;

public class AdtsPacket {
    public byte[] data = null;
    public int dataType = 0;
    public long pts = 0;

}
