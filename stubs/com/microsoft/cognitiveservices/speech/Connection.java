// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the connection of a recognizer or synthesizer. Nothing remote is opened here.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;

public final class Connection {
    private Connection() {
    }

    public static Connection fromRecognizer(TranslationRecognizer recognizer) {
        return new Connection();
    }

    public static Connection fromSpeechSynthesizer(SpeechSynthesizer synthesizer) {
        return new Connection();
    }

    public void openConnection(boolean forContinuousRecognition) {
    }

    public void close() {
    }
}
