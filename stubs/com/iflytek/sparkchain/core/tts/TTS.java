// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): what speech synthesis delivers.
package com.iflytek.sparkchain.core.tts;

public class TTS {
    public static final class TTSResult {
        private final String sid;
        private final String ced;
        private final int status;
        private final byte[] data;

        TTSResult(String sid, String ced, int status, byte[] data) {
            this.sid = sid;
            this.ced = ced;
            this.status = status;
            this.data = data;
        }

        public String getSid() { return sid; }
        /** How many characters of the text are synthesized so far. */
        public String getCed() { return ced; }
        public int getStatus() { return status; }
        public byte[] getData() { return data; }
        public int getLen() { return data.length; }
    }

    /** A synthesis error. Nothing here fails remotely, so none is reported. */
    public static final class TTSError {
        private TTSError() {
        }

        public String getSid() { return ""; }
        public int getCode() { return 0; }
        public String getErrMsg() { return ""; }
    }
}
