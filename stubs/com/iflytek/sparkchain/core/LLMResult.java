// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): an answer delivered to LLMCallbacks.
package com.iflytek.sparkchain.core;

public final class LLMResult {
    private final LLMOutput output;

    LLMResult(LLMOutput output) {
        this.output = output;
    }

    public String getContent() { return output.getContent(); }
    /** 2: the answer is whole. */
    public int getStatus() { return 2; }
    public String getRole() { return output.getRole(); }
    public String getRaw() { return output.getRaw(); }
    public String getSid() { return output.getSid(); }
    public int getCompletionTokens() { return output.getCompletionTokens(); }
    public int getPromptTokens() { return output.getPromptTokens(); }
    public int getTotalTokens() { return output.getTotalTokens(); }
}
