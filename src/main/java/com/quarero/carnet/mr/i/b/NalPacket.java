/*
 * Plain holder for one video NAL unit, its type and timestamp.
 */
package com.quarero.carnet.mr.i.b;

public class NalPacket {
    public byte[] nalData = null;
    public int nalType = 0;
    public long pts = 0;
}
