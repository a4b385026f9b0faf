// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the error code of a cancellation. Nothing here fails remotely, so no error is known.
package com.microsoft.cognitiveservices.speech;

public enum CancellationErrorCode {
    NoError
}
