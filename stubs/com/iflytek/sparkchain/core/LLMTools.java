// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): the tools offered to an LLM with a question.
package com.iflytek.sparkchain.core;

public final class LLMTools {
    public String description;
    public String type;
}
