// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): an LLM's settings, set by chained calls.
package com.iflytek.sparkchain.core;

public final class LLMConfig {
    int maxToken = 2048;

    private LLMConfig() {
    }

    public static LLMConfig builder() {
        return new LLMConfig();
    }

    public LLMConfig domain(String domain) { return this; }
    public LLMConfig url(String url) { return this; }
    public LLMConfig maxToken(int maxToken) { this.maxToken = maxToken; return this; }
    public LLMConfig temperature(float temperature) { return this; }
    public LLMConfig topK(int topK) { return this; }
    public LLMConfig auditing(String auditing) { return this; }
    public LLMConfig chatID(String chatID) { return this; }
    public LLMConfig showRefLabel(boolean showRefLabel) { return this; }
    public LLMConfig tools(String tools) { return this; }
}
