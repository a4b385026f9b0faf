// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): online
// speech synthesis. It delivers the text as stand-in speech (standin.StandInSpeech), in chunks, on
// its own thread. The settings are kept; the audio is always 16 kHz 16-bit mono PCM.
package com.iflytek.sparkchain.core.tts;

import java.util.Arrays;
import java.util.UUID;

import standin.StandInSpeech;

public class OnlineTTS {
    public static final int STATUS_CONTINUE = 1;
    public static final int STATUS_FINAL = 2;
    /** Characters of text in one delivered chunk. */
    private static final int CHUNK_CHARS = 320;

    private TTSCallbacks callbacks;
    private int generation;

    public OnlineTTS(String vcn) {
    }

    public void registerCallbacks(TTSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int aRun(String text, Object usrTag) {
        int started;
        synchronized (this) {
            started = ++generation;
        }
        String sid = "tts" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        byte[] speech = StandInSpeech.encode(text);
        new Thread(() -> {
            for (int done = 0; done < text.length(); ) {
                int end = Math.min(text.length(), done + CHUNK_CHARS);
                synchronized (this) {
                    if (generation != started) return;
                }
                TTSCallbacks target = callbacks;
                if (target != null) {
                    target.onResult(new TTS.TTSResult(sid, String.valueOf(end),
                            end == text.length() ? STATUS_FINAL : STATUS_CONTINUE,
                            Arrays.copyOfRange(speech, 2 * done, 2 * end)), usrTag);
                }
                done = end;
                try {
                    Thread.sleep(40); // the pace at which the service streams audio
                } catch (InterruptedException ignored) {
                }
            }
        }, "StandInTTS").start();
        return 0;
    }

    /** Ends the delivery under way. */
    public synchronized void stop() {
        generation++;
    }

    public void vcn(String vcn) { }
    public void speed(int speed) { }
    public void pitch(int pitch) { }
    public void volume(int volume) { }
    public void reg(int reg) { }
    public void rdn(int rdn) { }
    public void sampleRate(int sampleRate) { }
    public void encoding(String encoding) { }
    public void bitDepth(int bitDepth) { }
    public void channels(int channels) { }
    public void frameSize(int frameSize) { }
    public void bgs(int bgs) { }
    public void rhy(boolean rhy) { }
    public void scn(int scn) { }
    public void version(boolean version) { }
    public void l5SilLen(int l5SilLen) { }
    public void paragraphSilLen(int paragraphSilLen) { }
    public void aue(String aue) { }
    public void sfl(int sfl) { }
    public void auf(String auf) { }
    public void tte(String tte) { }
}
