// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): how much of a conversation an LLM keeps.
package com.iflytek.sparkchain.core;

import java.util.List;

public final class Memory {
    private final boolean byTokens;
    private final int size;

    private Memory(boolean byTokens, int size) {
        this.byTokens = byTokens;
        this.size = size;
    }

    /** Keeps the last size rounds. */
    public static Memory windowMemory(int size) {
        return new Memory(false, size);
    }

    /** Keeps the newest rounds that fit in size tokens. */
    public static Memory tokenMemory(int size) {
        return new Memory(true, size);
    }

    /** Drops the oldest rounds (question and answer) that this memory does not keep. */
    void trim(List<String[]> rounds) {
        while (!rounds.isEmpty() && (byTokens ? LLM.tokens(rounds) > size : rounds.size() > size)) rounds.remove(0);
    }
}
