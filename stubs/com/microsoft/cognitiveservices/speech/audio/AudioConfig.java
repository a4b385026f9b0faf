// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): where a recognizer's audio comes from, or a synthesizer's goes.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig {
    private final AudioInputStream inputStream;
    private final PullAudioOutputStream outputStream;

    private AudioConfig(AudioInputStream inputStream, PullAudioOutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public static AudioConfig fromStreamInput(AudioInputStream stream) {
        return new AudioConfig(stream, null);
    }

    public static AudioConfig fromStreamOutput(PullAudioOutputStream stream) {
        return new AudioConfig(null, stream);
    }

    /** Stand-in plumbing. */
    public AudioInputStream getInputStream() {
        return inputStream;
    }

    /** Stand-in plumbing. */
    public PullAudioOutputStream getOutputStream() {
        return outputStream;
    }
}
