// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the languages a recognizer may detect.
package com.microsoft.cognitiveservices.speech;

import java.util.ArrayList;
import java.util.List;

public final class AutoDetectSourceLanguageConfig {
    private final List<String> languages;

    private AutoDetectSourceLanguageConfig(List<String> languages) {
        this.languages = languages;
    }

    public static AutoDetectSourceLanguageConfig fromLanguages(List<String> languages) {
        return new AutoDetectSourceLanguageConfig(new ArrayList<>(languages));
    }

    /**
     * Stand-in plumbing: the candidate that fits the text's script. Kana gives a ja candidate,
     * Hangul a ko one, Han a zh one; other text the first candidate of none of those.
     */
    public String detect(String text) {
        String wanted = null;
        for (int i = 0; i < text.length() && wanted == null; i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) wanted = "ja";
            else if (script == Character.UnicodeScript.HANGUL) wanted = "ko";
        }
        if (wanted == null && text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
            wanted = "zh";
        }
        for (String language : languages) {
            String prefix = language.split("-")[0].toLowerCase();
            boolean cjk = prefix.equals("zh") || prefix.equals("ja") || prefix.equals("ko");
            if (wanted == null ? !cjk : prefix.equals(wanted)) return language;
        }
        return languages.isEmpty() ? "" : languages.get(0);
    }
}
