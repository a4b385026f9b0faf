// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): where real-time transcription results go.
package com.iflytek.sparkchain.core.rtasr;

public interface RTASRCallbacks {
    void onResult(RTASR.RtAsrResult result, Object usrTag);

    void onError(RTASR.RtAsrError error, Object usrTag);
}
