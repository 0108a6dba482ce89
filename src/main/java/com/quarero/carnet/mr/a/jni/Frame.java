package com.quarero.carnet.mr.a.jni;

/**
 * One received packet: the bytes and how many of them count.
 */
public class Frame {
    public byte[] mData;
    public int mDataSize;
}
