// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the synthesizer's audio format; stand-in speech is always 16 kHz 16-bit mono PCM.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Raw16Khz16BitMonoPcm
}
