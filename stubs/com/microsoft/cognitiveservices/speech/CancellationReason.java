// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): why recognition was canceled.
package com.microsoft.cognitiveservices.speech;

public enum CancellationReason {
    Error,
    EndOfStream
}
