// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the voices a synthesizer offers.
package com.microsoft.cognitiveservices.speech;

import java.util.List;

public final class SynthesisVoicesResult {
    private final List<VoiceInfo> voices;

    SynthesisVoicesResult(List<VoiceInfo> voices) {
        this.voices = voices;
    }

    public ResultReason getReason() {
        return ResultReason.VoicesListRetrieved;
    }

    public List<VoiceInfo> getVoices() {
        return voices;
    }
}
