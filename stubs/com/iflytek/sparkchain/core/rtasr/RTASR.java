// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached):
// real-time transcription. It transcribes stand-in speech (standin.StandInSpeech) as it is written:
// each write that adds text gives a partial result, vadMdn ms of silence after text a final one.
// The translation of text into L is "[L] text".
package com.iflytek.sparkchain.core.rtasr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import standin.StandInSpeech;

public class RTASR {
    public static final int STATUS_PARTIAL = 1;
    public static final int STATUS_FINAL = 2;
    /** start while a session is open, or write while none is. */
    private static final int ERR_SESSION = 18301;

    private RTASRCallbacks callbacks;
    private String targetLang;
    private int vadMdn = 1000;
    private String sid;
    private Object usrTag;
    private StandInSpeech.Utterances utterances;

    /**
     * apiKey is dropped in this stub, so any key opens a session, while the SDK uses the key to
     * authenticate with its cloud service.
     */
    public RTASR(String apiKey) {
    }

    public void registerCallbacks(RTASRCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public synchronized int start(Object usrTag) {
        if (sid != null) return ERR_SESSION;
        sid = "rta" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        this.usrTag = usrTag;
        String session = sid;
        utterances = new StandInSpeech.Utterances(vadMdn, new StandInSpeech.Sink() {
            @Override
            public void onSpeechStart(long startSample) {
            }

            @Override
            public void onPartial(String text) {
                deliver(session, text, STATUS_PARTIAL);
            }

            @Override
            public void onFinal(String text, long startSample, long endSample) {
                deliver(session, text, STATUS_FINAL);
            }
        });
        return 0;
    }

    public synchronized int write(byte[] data) {
        if (sid == null) return ERR_SESSION;
        utterances.feed(data, data.length);
        return 0;
    }

    /** Closes the session; its pending text comes as a final result. */
    public synchronized int stop() {
        if (sid != null) {
            utterances.flush();
            sid = null;
        }
        return 0;
    }

    /**
     * These setters have empty bodies in this stub and change no result, while in the SDK they set
     * parameters of the transcription session.
     */
    public void lang(String lang) { }
    public void transType(String transType) { }
    public void transStrategy(int transStrategy) { }
    public void targetLang(String targetLang) { this.targetLang = targetLang; }
    public void punc(String punc) { }
    public void pd(String pd) { }
    public void vadMdn(int vadMdn) { this.vadMdn = vadMdn; }
    public void roleType(int roleType) { }
    public void engLangType(int engLangType) { }

    private void deliver(String session, String text, int status) {
        if (callbacks == null) return;
        String raw;
        try {
            raw = new JSONObject().put("text", text).put("status", status).put("sid", session).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TransResult trans = targetLang == null ? null : new TransResult(text, "[" + targetLang + "] " + text, status);
        callbacks.onResult(new RtAsrResult(text, raw, status, session, trans), usrTag);
    }

    public static final class RtAsrResult {
        private final String data;
        private final String rawResult;
        private final int status;
        private final String sid;
        private final TransResult transResult;

        RtAsrResult(String data, String rawResult, int status, String sid, TransResult transResult) {
            this.data = data;
            this.rawResult = rawResult;
            this.status = status;
            this.sid = sid;
            this.transResult = transResult;
        }

        public String getData() { return data; }
        public String getRawResult() { return rawResult; }
        public int getStatus() { return status; }
        public String getSid() { return sid; }
        public TransResult getTransResult() { return transResult; }
    }

    public static final class TransResult {
        private final String src;
        private final String dst;
        private final int status;

        TransResult(String src, String dst, int status) {
            this.src = src;
            this.dst = dst;
            this.status = status;
        }

        public String getSrc() { return src; }
        public String getDst() { return dst; }
        public int getStatus() { return status; }
    }

    /** A transcription error. Nothing here fails remotely, so none is reported. */
    public static final class RtAsrError {
        private RtAsrError() {
        }

        public int getCode() { return 0; }
        public String getErrMsg() { return ""; }
        public String getSid() { return ""; }
    }
}
