// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): where translation results go.
package com.iflytek.sparkchain.core.its;

public interface ITSCallbacks {
    void onResult(ITS.ITSResult result, Object usrTag);

    void onError(ITS.ITSError error, Object usrTag);
}
