// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): where asynchronous LLM answers go.
package com.iflytek.sparkchain.core;

public interface LLMCallbacks {
    void onLLMResult(LLMResult llmResult, Object usrContext);

    void onLLMEvent(LLMEvent event, Object usrContext);

    void onLLMError(LLMError error, Object usrContext);
}
