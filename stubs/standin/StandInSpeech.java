// Stand-in speech, shared by the stand-in SDKs, the host example and the tests: no speech engine
// runs here, so "speech" is PCM 16 kHz mono 16-bit little-endian in which each character of the
// text is one sample whose value is the character's UTF-16 code, and silence is zero samples.
package standin;

public final class StandInSpeech {
    public static final int SAMPLE_RATE = 16000;

    private StandInSpeech() {
    }

    /** The text as stand-in speech. */
    public static byte[] encode(String text) {
        byte[] pcm = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            pcm[2 * i] = (byte) c;
            pcm[2 * i + 1] = (byte) (c >> 8);
        }
        return pcm;
    }

    /** Silence of the given length. */
    public static byte[] silence(int millis) {
        return new byte[SAMPLE_RATE / 1000 * millis * 2];
    }

    /** The samples of the first length bytes of pcm, each as the character it speaks; 0 is silence. */
    public static char[] decode(byte[] pcm, int length) {
        char[] samples = new char[length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (char) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] & 0xFF) << 8);
        }
        return samples;
    }

    /** What an utterance tracker reports. Positions are sample indexes since the tracker began. */
    public interface Sink {
        void onSpeechStart(long startSample);

        void onPartial(String text);

        void onFinal(String text, long startSample, long endSample);
    }

    /**
     * Splits stand-in speech into utterances: speech after silence starts one, each fed chunk that
     * adds text reports it so far, and silence of silenceMillis after text ends it.
     */
    public static final class Utterances {
        private final Sink sink;
        private final StringBuilder text = new StringBuilder();
        private final int silenceSamples;
        private long position;
        private long start;
        private long end;
        private int silent;
        private boolean added;

        public Utterances(int silenceMillis, Sink sink) {
            this.silenceSamples = Math.max(1, SAMPLE_RATE / 1000 * silenceMillis);
            this.sink = sink;
        }

        public void feed(byte[] pcm, int length) {
            for (char c : decode(pcm, length)) {
                if (c != 0) {
                    if (text.length() == 0) {
                        start = position;
                        sink.onSpeechStart(start);
                    }
                    text.append(c);
                    end = position + 1;
                    silent = 0;
                    added = true;
                } else if (text.length() > 0 && ++silent >= silenceSamples) {
                    flush();
                }
                position++;
            }
            if (added) {
                added = false;
                sink.onPartial(text.toString());
            }
        }

        /** Ends the pending utterance, if any. */
        public void flush() {
            if (text.length() == 0) return;
            if (added) {
                added = false;
                sink.onPartial(text.toString());
            }
            String utterance = text.toString();
            text.setLength(0);
            silent = 0;
            sink.onFinal(utterance, start, end);
        }
    }
}
