// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): a voice's gender.
package com.microsoft.cognitiveservices.speech;

public enum SynthesisVoiceGender {
    Female,
    Male
}
