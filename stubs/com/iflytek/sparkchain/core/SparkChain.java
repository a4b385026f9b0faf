// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): the SDK's entry point. Credentials are taken as given: nothing signs in.
package com.iflytek.sparkchain.core;

import android.content.Context;

import java.io.File;

public final class SparkChain {
    /** ApiKey and ApiSecret failed their check. */
    static final int ERR_AUTH = 18705;
    /** The work directory cannot be written. */
    static final int ERR_WORKDIR = 18400;
    private static final SparkChain INSTANCE = new SparkChain();

    private SparkChain() {
    }

    public static SparkChain getInst() {
        return INSTANCE;
    }

    public int init(Context context, SparkChainConfig config) {
        if (isEmpty(config.appID) || isEmpty(config.apiKey) || isEmpty(config.apiSecret)) return ERR_AUTH;
        if (config.workDir != null && !new File(config.workDir).canWrite()) return ERR_WORKDIR;
        return 0;
    }

    public int unInit() {
        return 0;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
