// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): the translation engine.
package com.iflytek.sparkchain.core.its;

public enum TransType {
    ITRANS,
    NIUTRANS
}
