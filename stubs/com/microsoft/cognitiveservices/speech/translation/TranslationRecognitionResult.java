// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): a recognized utterance with its translations. Offset and duration are in 100-ns ticks.
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.ResultReason;

import java.util.Map;

public final class TranslationRecognitionResult {
    private final ResultReason reason;
    private final String text;
    private final long offset;
    private final long duration;
    private final Map<String, String> translations;
    private final PropertyCollection properties;

    TranslationRecognitionResult(ResultReason reason, String text, long offset, long duration,
                                 Map<String, String> translations, PropertyCollection properties) {
        this.reason = reason;
        this.text = text;
        this.offset = offset;
        this.duration = duration;
        this.translations = translations;
        this.properties = properties;
    }

    public ResultReason getReason() { return reason; }
    public String getText() { return text; }
    public long getOffset() { return offset; }
    public long getDuration() { return duration; }
    public Map<String, String> getTranslations() { return translations; }
    public PropertyCollection getProperties() { return properties; }
}
