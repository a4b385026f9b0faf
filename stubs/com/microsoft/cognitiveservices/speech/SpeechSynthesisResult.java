// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the result of one synthesis.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult {
    private final String resultId;
    private final String errorDetails;

    /** Stand-in plumbing: errorDetails is set for a canceled synthesis, else null. */
    public SpeechSynthesisResult(String resultId, String errorDetails) {
        this.resultId = resultId;
        this.errorDetails = errorDetails;
    }

    public String getResultId() {
        return resultId;
    }

    String getErrorDetails() {
        return errorDetails;
    }
}
