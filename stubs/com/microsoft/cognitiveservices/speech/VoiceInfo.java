// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): one voice of the catalogue.
package com.microsoft.cognitiveservices.speech;

public final class VoiceInfo {
    private final String shortName;
    private final String locale;
    private final SynthesisVoiceGender gender;
    private final String localName;

    VoiceInfo(String shortName, SynthesisVoiceGender gender, String localName) {
        this.shortName = shortName;
        this.locale = shortName.substring(0, shortName.indexOf('-', 3));
        this.gender = gender;
        this.localName = localName;
    }

    public String getName() {
        return "Stand-in voice (" + shortName + ")";
    }

    public String getShortName() {
        return shortName;
    }

    public String getLocale() {
        return locale;
    }

    public SynthesisVoiceGender getGender() {
        return gender;
    }

    public String getLocalName() {
        return localName;
    }
}
