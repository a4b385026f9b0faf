package com.soldevex.verse.app;

/**
 * Acoustic echo canceller shared by AzureSpeech and SparkChain in "phone" mode, where the built-in
 * speaker plays into the built-in mic. Playback hands each chunk it is about to play to
 * processRenderBytesForPlayback, which keeps it as the far-end reference; recording hands each
 * chunk to processCaptureBytes, which removes the echo of that reference with an NLMS adaptive
 * filter that holds still while the near end talks. Audio is 16 kHz mono 16-bit little-endian
 * PCM. Render and capture come from different threads, hence the synchronized methods.
 */
public class AEC3Manager {
    private static final int SAMPLE_RATE = 16000;
    /** Reference waiting for its capture: at most the last second, since playback may go on alone. */
    private static final int MAX_REFERENCE = SAMPLE_RATE;
    /** Filter length: 32 ms of echo path. */
    private static final int TAPS = 512;
    /** NLMS step size. */
    private static final double STEP = 0.5;
    private static final double EPSILON = 1e-3;
    /**
     * Geigel double-talk detection: a capture sample above this share of the loudest recent
     * far-end sample is near-end speech, and the filter does not adapt on it nor for
     * DOUBLE_TALK_HOLD samples after it, so the quieter samples of the same talk are kept too.
     */
    private static final double DOUBLE_TALK_RATIO = 0.5;
    /** Samples the filter stays still after near-end speech: 30 ms. */
    private static final int DOUBLE_TALK_HOLD = SAMPLE_RATE * 30 / 1000;

    private final short[] reference = new short[MAX_REFERENCE];
    private int referenceHead;
    private int referenceCount;
    private final double[] weights = new double[TAPS];
    /** The last TAPS far-end samples, circular; history[historyPos] is the newest. */
    private final double[] history = new double[TAPS];
    private int historyPos;
    private double historyEnergy;
    /** Samples left before the filter may adapt again after near-end speech. */
    private int doubleTalkHold;
    private boolean available;

    /** Begins a session with a fresh filter. */
    public synchronized void start() {
        reset();
        available = true;
    }

    /** True from start until release. */
    public synchronized boolean isAvailable() {
        return available;
    }

    /** Keeps the chunk about to be played as the far-end reference and returns it unchanged. */
    public synchronized byte[] processRenderBytesForPlayback(byte[] pcm) {
        if (!available) return pcm;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (referenceCount == MAX_REFERENCE) {
                referenceHead = (referenceHead + 1) % MAX_REFERENCE;
                referenceCount--;
            }
            reference[(referenceHead + referenceCount) % MAX_REFERENCE] = sample(pcm, i);
            referenceCount++;
        }
        return pcm;
    }

    /** Returns the recorded chunk with the echo of the reference removed. */
    public synchronized byte[] processCaptureBytes(byte[] pcm) {
        if (!available) return pcm;
        byte[] out = pcm.clone();
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double far = 0;
            if (referenceCount > 0) {
                far = reference[referenceHead];
                referenceHead = (referenceHead + 1) % MAX_REFERENCE;
                referenceCount--;
            }
            historyPos = (historyPos + 1) % TAPS;
            historyEnergy += far * far - history[historyPos] * history[historyPos];
            history[historyPos] = far;

            double echo = 0;
            double loudest = 0;
            for (int k = 0, j = historyPos; k < TAPS; k++, j = (j == 0 ? TAPS - 1 : j - 1)) {
                echo += weights[k] * history[j];
                loudest = Math.max(loudest, Math.abs(history[j]));
            }
            double near = sample(pcm, i);
            double error = near - echo;
            if (Math.abs(near) > DOUBLE_TALK_RATIO * loudest) {
                doubleTalkHold = DOUBLE_TALK_HOLD;
            } else if (doubleTalkHold > 0) {
                doubleTalkHold--;
            } else if (historyEnergy > EPSILON) {
                double gain = STEP * error / (historyEnergy + EPSILON);
                for (int k = 0, j = historyPos; k < TAPS; k++, j = (j == 0 ? TAPS - 1 : j - 1)) {
                    weights[k] += gain * history[j];
                }
            }
            int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) Math.round(error)));
            out[i] = (byte) value;
            out[i + 1] = (byte) (value >> 8);
        }
        return out;
    }

    /** Ends the session; until the next start, audio passes through untouched. */
    public synchronized void release() {
        available = false;
        reset();
    }

    private void reset() {
        referenceHead = 0;
        referenceCount = 0;
        java.util.Arrays.fill(weights, 0);
        java.util.Arrays.fill(history, 0);
        historyPos = 0;
        historyEnergy = 0;
        doubleTalkHold = 0;
    }

    private static short sample(byte[] pcm, int offset) {
        return (short) ((pcm[offset] & 0xFF) | (pcm[offset + 1] << 8));
    }
}
