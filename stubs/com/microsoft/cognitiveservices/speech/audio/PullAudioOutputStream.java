// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): audio a synthesizer produces and the app pulls.
package com.microsoft.cognitiveservices.speech.audio;

import java.io.ByteArrayOutputStream;

public final class PullAudioOutputStream {
    private byte[] waiting = new byte[0];
    private int position;

    private PullAudioOutputStream() {
    }

    public static PullAudioOutputStream create() {
        return new PullAudioOutputStream();
    }

    /** Fills buffer with what is waiting; 0 when nothing is. */
    public synchronized long read(byte[] buffer) {
        int n = Math.min(buffer.length, waiting.length - position);
        System.arraycopy(waiting, position, buffer, 0, n);
        position += n;
        return n;
    }

    /** Stand-in plumbing: the synthesizer's output. */
    public synchronized void write(byte[] data) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(waiting, position, waiting.length - position);
        joined.write(data, 0, data.length);
        waiting = joined.toByteArray();
        position = 0;
    }

    /** Stand-in plumbing: how many bytes wait to be read. */
    public synchronized int pending() {
        return waiting.length - position;
    }

    public void close() {
        clear();
    }

    /** Stand-in plumbing: drops what waits. */
    public synchronized void clear() {
        waiting = new byte[0];
        position = 0;
    }
}
