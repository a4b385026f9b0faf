// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): an LLM session event. The stand-in has none to report.
package com.iflytek.sparkchain.core;

public final class LLMEvent {
    private LLMEvent() {
    }

    public int getEventID() { return 0; }
    public String getEventMsg() { return ""; }
    public String getSid() { return ""; }
}
