/*
 * Plays 16-bit stereo PCM at 44.1 kHz through a streaming AudioTrack. Producers append PcmPacket
 * objects to a synchronized list. start launches a thread that removes them oldest first and
 * writes them to the track, sleeping 10 ms whenever the list is empty. stop only sets a flag; the
 * thread then notices it, discards the queue and releases the track. The ADTS overload ignores its
 * packet.
 */
package com.quarero.carnet.mr.i.m;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.quarero.carnet.mr.i.b.AdtsPacket;
import com.quarero.carnet.mr.i.b.PcmPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPlayer implements IAudioPlayer {
    private static final String TAG = "wcs";
    private AudioTrack mAudioTrack;

    private int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    private int sampleRate = 44100;

    /**
     * stop writes this flag on the caller's thread and the playback loop reads it, hence volatile.
     */
    private volatile boolean stopped = false;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private PlaybackThread playbackThread;

    public AudioPlayer() {
        // Four times the minimum buffer for 44.1 kHz stereo 16-bit.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
        // The track is already playing, so samples are heard as soon as they are written.
        mAudioTrack.play();
    }

    @Override
    public void addPacker(AdtsPacket packet) {
    }

    /**
     * Shared between producers calling addPacker and the playback thread.
     */
    private List<PcmPacket> packets = Collections.synchronizedList(new ArrayList<PcmPacket>());

    @Override
    public void addPacker(PcmPacket packet) {
        packets.add(packet);
    }

    @Override
    public void start() {
        playbackThread = new PlaybackThread();
        playbackThread.start();
    }

    class PlaybackThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "J AudioPlayerThread begin");
            while (!stopped) {
                if (packets.size() == 0) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // More than 30 waiting packets are all dropped, so playback jumps ahead
                    // instead of lagging. The remove below may then throw on the empty list, and
                    // the catch absorbs that.
                    if (packets.size() > 30) {
                        Log.i(TAG, "J AudioPlayerThread queue size too long, skip!");
                        packets.clear();
                    }
                    try {
                        PcmPacket packet = packets.remove(0);
                        writePacket(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // After the loop, queued packets are discarded and the track is flushed, stopped and
            // released. A null track makes writePacket skip any later write.
            packets.clear();
            if (mAudioTrack != null) {
                mAudioTrack.flush();
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (stopped) {
                Thread.currentThread().interrupt();
            }
            Log.i(TAG, "J AudioPlayerThread end");
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void flush() {
        // Discards both audio already handed to the track and packets still waiting in the list.
        mAudioTrack.flush();
        packets.clear();
    }

    /**
     * Writes the whole sample array. In MODE_STREAM the write blocks until the track accepts the
     * data, which paces the thread to playback speed.
     */
    private void writePacket(PcmPacket packet) {
        if (mAudioTrack != null) {
            mAudioTrack.write(packet.data, 0, packet.data.length);
        }
    }
}
