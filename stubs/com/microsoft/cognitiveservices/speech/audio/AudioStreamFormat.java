// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the format of pushed audio; stand-in speech is 16 kHz 16-bit mono PCM.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioStreamFormat {
    private AudioStreamFormat() {
    }

    public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
        return new AudioStreamFormat();
    }
}
