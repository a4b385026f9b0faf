// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): the answer of a synchronous LLM call.
package com.iflytek.sparkchain.core;

public final class LLMOutput {
    private final String content;
    private final String raw;
    private final int errCode;
    private final String errMsg;
    private final String sid;
    private final int completionTokens;
    private final int promptTokens;

    LLMOutput(String content, String raw, int errCode, String errMsg, String sid, int completionTokens, int promptTokens) {
        this.content = content;
        this.raw = raw;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.sid = sid;
        this.completionTokens = completionTokens;
        this.promptTokens = promptTokens;
    }

    public String getContent() { return content; }
    public String getRole() { return "assistant"; }
    public String getRaw() { return raw; }
    public int getErrCode() { return errCode; }
    public String getErrMsg() { return errMsg; }
    public String getSid() { return sid; }
    public int getCompletionTokens() { return completionTokens; }
    public int getPromptTokens() { return promptTokens; }
    public int getTotalTokens() { return completionTokens + promptTokens; }
}
