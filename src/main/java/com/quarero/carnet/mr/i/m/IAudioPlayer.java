/*
 * Contract for an audio sink that queues ADTS or PCM packets and can start, stop and flush
 * playback.
 */
package com.quarero.carnet.mr.i.m;

import com.quarero.carnet.mr.i.b.AdtsPacket;
import com.quarero.carnet.mr.i.b.PcmPacket;

public interface IAudioPlayer {
    void addPacker(AdtsPacket packet);
    void addPacker(PcmPacket packet);
    void start();
    void stop();
    void flush();
}
