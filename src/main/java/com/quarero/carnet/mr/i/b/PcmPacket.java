/*
 * Plain holder for one block of 16-bit PCM samples and timestamp.
 */
package com.quarero.carnet.mr.i.b;

public class PcmPacket {
    public short[] data;
    public long pts;
}
