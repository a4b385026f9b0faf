// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): an error delivered to LLMCallbacks.
package com.iflytek.sparkchain.core;

public final class LLMError {
    private final int errCode;
    private final String errMsg;
    private final String sid;

    LLMError(int errCode, String errMsg, String sid) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.sid = sid;
    }

    public int getErrCode() { return errCode; }
    public String getErrMsg() { return errMsg; }
    public String getSid() { return sid; }
}
