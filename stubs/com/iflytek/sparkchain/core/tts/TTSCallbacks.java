// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): where synthesized audio goes.
package com.iflytek.sparkchain.core.tts;

public interface TTSCallbacks {
    void onResult(TTS.TTSResult result, Object usrTag);

    void onError(TTS.TTSError error, Object usrTag);
}
