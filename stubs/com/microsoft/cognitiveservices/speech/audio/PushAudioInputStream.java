// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): audio the app pushes, chunk by chunk, to a recognizer; close ends it.
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PushAudioInputStream extends AudioInputStream {
    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();

    PushAudioInputStream() {
    }

    public void write(byte[] data) {
        chunks.offer(data.clone());
    }

    public void close() {
        chunks.offer(END);
    }

    /** Stand-in plumbing: the next chunk, null when none came in time, empty once closed. */
    public byte[] poll(long millis) throws InterruptedException {
        return chunks.poll(millis, TimeUnit.MILLISECONDS);
    }
}
