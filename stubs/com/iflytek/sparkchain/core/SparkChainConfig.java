// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): the SDK's settings, set by chained calls.
package com.iflytek.sparkchain.core;

public final class SparkChainConfig {
    String appID;
    String apiKey;
    String apiSecret;
    String workDir;

    private SparkChainConfig() {
    }

    public static SparkChainConfig builder() {
        return new SparkChainConfig();
    }

    public SparkChainConfig appID(String appID) { this.appID = appID; return this; }
    public SparkChainConfig apiKey(String apiKey) { this.apiKey = apiKey; return this; }
    public SparkChainConfig apiSecret(String apiSecret) { this.apiSecret = apiSecret; return this; }
    public SparkChainConfig uid(String uid) { return this; }
    public SparkChainConfig workDir(String workDir) { this.workDir = workDir; return this; }
    public SparkChainConfig logLevel(int logLevel) { return this; }
    public SparkChainConfig logPath(String logPath) { return this; }
}
