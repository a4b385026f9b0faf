// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): audio that a recognizer reads.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class AudioInputStream {
    public static PushAudioInputStream createPushStream(AudioStreamFormat format) {
        return new PushAudioInputStream();
    }
}
