// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): what a result holds.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch,
    TranslatingSpeech,
    TranslatedSpeech,
    VoicesListRetrieved
}
