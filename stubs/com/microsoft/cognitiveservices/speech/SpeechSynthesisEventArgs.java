// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): a synthesizer event.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisEventArgs {
    private final SpeechSynthesisResult result;

    public SpeechSynthesisEventArgs(SpeechSynthesisResult result) {
        this.result = result;
    }

    public SpeechSynthesisResult getResult() {
        return result;
    }
}
