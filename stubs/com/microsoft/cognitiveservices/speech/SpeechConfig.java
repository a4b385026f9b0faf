// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): service settings. Keys and regions are taken as given; nothing signs in.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    private final PropertyCollection properties = new PropertyCollection();

    protected SpeechConfig() {
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig();
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
    }

    public void setProperty(PropertyId id, String value) {
        properties.setProperty(id.name(), value);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /** Stand-in plumbing: a setting as set, "" when unset. */
    public String getProperty(PropertyId id) {
        return properties.getProperty(id);
    }
}
