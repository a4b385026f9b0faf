// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): recognition and translation settings. Keys and regions are taken as given.
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.SpeechConfig;

import java.util.ArrayList;
import java.util.List;

public final class SpeechTranslationConfig extends SpeechConfig {
    private final List<String> targetLanguages = new ArrayList<>();
    private String speechRecognitionLanguage = "en-US";

    private SpeechTranslationConfig() {
    }

    public static SpeechTranslationConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechTranslationConfig();
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }

    public void setSpeechRecognitionLanguage(String language) {
        speechRecognitionLanguage = language;
    }

    public void addTargetLanguage(String language) {
        targetLanguages.add(language);
    }

    /** Stand-in plumbing. */
    public List<String> getTargetLanguages() {
        return targetLanguages;
    }
}
