// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the names of the settings and result properties the module uses.
package com.microsoft.cognitiveservices.speech;

public enum PropertyId {
    SpeechServiceConnection_LanguageIdMode,
    SpeechServiceConnection_AutoDetectSourceLanguageResult,
    Speech_SegmentationSilenceTimeoutMs,
    SpeechServiceResponse_TranslationRequestStablePartialResult,
    SpeechServiceResponse_ProfanityOption
}
