// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): a session event: the start of speech and the end of the session.
package com.microsoft.cognitiveservices.speech;

public class SessionEventArgs {
}
