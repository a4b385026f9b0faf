// Stand-in for iFlytek's SparkChain SDK (not served here, and its cloud cannot be reached): a text
// generation LLM. It has no model: it answers a question with the question itself, cut to maxToken
// tokens, where a token is a character, and keeps the conversation as its Memory allows.
package com.iflytek.sparkchain.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class LLM {
    /** The JSON body is not an array of messages ending in a question. */
    private static final int ERR_BODY = 10163;

    private final LLMConfig config;
    private final Memory memory;
    private final List<String> systemPrompts = new ArrayList<>();
    /** Kept rounds: question, answer. */
    private final List<String[]> history = new ArrayList<>();
    private LLMCallbacks callbacks;
    private int generation;

    LLM(LLMConfig config, Memory memory) {
        this.config = config;
        this.memory = memory;
    }

    public LLMConfig getParams() {
        return config;
    }

    public void registerLLMCallbacks(LLMCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public synchronized void addSystemPrompt(String prompt) {
        systemPrompts.add(prompt);
    }

    public synchronized void clearHistory() {
        systemPrompts.clear();
        history.clear();
    }

    public LLMOutput run(String question) {
        return answer(new String[0], question);
    }

    public LLMOutput run(String question, int ttl) {
        return run(question);
    }

    public LLMOutput runWithJson(String jsonBody) {
        try {
            JSONArray messages = new JSONArray(jsonBody);
            int last = messages.length() - 1;
            if (last < 0 || !"user".equals(messages.getJSONObject(last).getString("role"))) {
                throw new JSONException("the last message is not the user's question");
            }
            String[] earlier = new String[last];
            for (int i = 0; i < last; i++) earlier[i] = messages.getJSONObject(i).getString("content");
            return answer(earlier, messages.getJSONObject(last).getString("content"));
        } catch (JSONException e) {
            return new LLMOutput("", "", ERR_BODY, "invalid JSON body: " + e.getMessage(), newSid(), 0, 0);
        }
    }

    public LLMOutput runWithJson(String jsonBody, int ttl) {
        return runWithJson(jsonBody);
    }

    public int arun(String question, Object usrContext) {
        return later(() -> run(question), usrContext);
    }

    public int arun(String question, LLMTools tools, Object usrContext) {
        // tools is dropped in this stub, so the answer is the same as without tools, while the SDK
        // offers the tools to the model with the question.
        return arun(question, usrContext);
    }

    public int arunWithJson(String jsonBody, Object usrContext) {
        return later(() -> runWithJson(jsonBody), usrContext);
    }

    /** Ends the pending asynchronous calls: they answer nothing. */
    public synchronized void stop() {
        generation++;
    }

    private interface Call {
        LLMOutput run();
    }

    private int later(Call call, Object usrContext) {
        int started;
        synchronized (this) {
            started = generation;
        }
        new Thread(() -> {
            try {
                Thread.sleep(50); // the round trip a request would take
            } catch (InterruptedException ignored) {
            }
            synchronized (this) {
                if (generation != started) return;
            }
            LLMOutput output = call.run();
            LLMCallbacks target = callbacks;
            if (target == null) return;
            if (output.getErrCode() != 0) {
                target.onLLMError(new LLMError(output.getErrCode(), output.getErrMsg(), output.getSid()), usrContext);
            } else {
                target.onLLMResult(new LLMResult(output), usrContext);
            }
        }, "StandInLLM").start();
        return 0;
    }

    private synchronized LLMOutput answer(String[] earlier, String question) {
        String content = question.substring(0, Math.max(0, Math.min(question.length(), config.maxToken)));
        int prompt = question.length() + tokens(history);
        for (String text : systemPrompts) prompt += text.length();
        for (String text : earlier) prompt += text.length();
        if (memory != null) {
            history.add(new String[] {question, content});
            memory.trim(history);
        }
        String raw;
        try {
            raw = new JSONObject().put("role", "assistant").put("content", content).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new LLMOutput(content, raw, 0, "", newSid(), content.length(), prompt);
    }

    static int tokens(List<String[]> rounds) {
        int count = 0;
        for (String[] round : rounds) count += round[0].length() + round[1].length();
        return count;
    }

    private static String newSid() {
        return "cht" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
