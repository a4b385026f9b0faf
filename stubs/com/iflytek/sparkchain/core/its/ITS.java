// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): text
// translation. The translation of text into L is "[L] text", answered on its own thread.
package com.iflytek.sparkchain.core.its;

import java.util.UUID;

public class ITS {
    public static final int STATUS_FINAL = 2;
    /** Nothing to translate. */
    private static final int ERR_EMPTY = 10163;

    private ITSCallbacks callbacks;
    private String from;
    private String to;

    public ITS() {
        this("cn", "en", TransType.ITRANS);
    }

    public ITS(TransType type) {
        this("cn", "en", type);
    }

    /**
     * type is dropped in this stub, so ITRANS and NIUTRANS translate alike, while the SDK picks
     * its translation engine by it.
     */
    public ITS(String from, String to, TransType type) {
        this.from = from;
        this.to = to;
    }

    public void registerCallbacks(ITSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void fromlanguage(String from) {
        this.from = from;
    }

    public void tolanguage(String to) {
        this.to = to;
    }

    public int arun(String text, Object usrTag) {
        String sid = "its" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        ITSCallbacks target = callbacks;
        if (text == null || text.isEmpty()) {
            if (target != null) target.onError(new ITSError(ERR_EMPTY, "empty text", sid), usrTag);
            return ERR_EMPTY;
        }
        ITSResult result = new ITSResult(sid, from, to, new TransResult(text, "[" + to + "] " + text));
        if (target != null) new Thread(() -> target.onResult(result, usrTag), "StandInITS").start();
        return 0;
    }

    public static final class ITSResult {
        private final String sid;
        private final String from;
        private final String to;
        private final TransResult transResult;

        ITSResult(String sid, String from, String to, TransResult transResult) {
            this.sid = sid;
            this.from = from;
            this.to = to;
            this.transResult = transResult;
        }

        public int getStatus() { return STATUS_FINAL; }
        public String getSid() { return sid; }
        public String getFrom() { return from; }
        public String getTo() { return to; }
        public TransResult getTransResult() { return transResult; }
    }

    public static final class TransResult {
        private final String src;
        private final String dst;

        TransResult(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        public String getSrc() { return src; }
        public String getDst() { return dst; }
    }

    public static final class ITSError {
        private final int code;
        private final String errMsg;
        private final String sid;

        ITSError(int code, String errMsg, String sid) {
            this.code = code;
            this.errMsg = errMsg;
            this.sid = sid;
        }

        public int getCode() { return code; }
        public String getErrMsg() { return errMsg; }
        public String getSid() { return sid; }
    }
}
