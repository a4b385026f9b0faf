// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): makes LLMs.
package com.iflytek.sparkchain.core;

public final class LLMFactory {
    private LLMFactory() {
    }

    public static LLM textGeneration(LLMConfig config) {
        return new LLM(config, null);
    }

    public static LLM textGeneration(LLMConfig config, Memory memory) {
        return new LLM(config, memory);
    }
}
