package com.quarero.carnet.mr.a.jni;

import java.util.LinkedList;

/**
 * Unbounded first-in first-out queue of frames. Every method locks the queue, so one thread can
 * add while another removes, and mSize always matches the list length.
 */
public class FrameQueue {
    private volatile LinkedList<Frame> listData = new LinkedList<>();
    private volatile int mSize = 0;

    public FrameQueue() {

    }

    public synchronized int getCount() {
        return (this.mSize);
    }

    public synchronized void addLast(Frame o) {
        this.listData.addLast(o);
        this.mSize++;
    }

    public synchronized Frame removeHead() {
        Frame o;
        if (this.mSize == 0) {
            return null;
        }
        o = this.listData.removeFirst();
        this.mSize--;
        return o;
    }

    public synchronized void removeAll() {
        if (!this.listData.isEmpty()) {
            this.listData.clear();
        }
        this.mSize = 0;
    }
}
