/*
 * Drives the SparkChain native module through a Host by method name under Robolectric, checking
 * what each call resolves to or is rejected with, and the events it emits. A fresh Host is made
 * for each test and destroyed in tearDown. Most tests call initSDK first, because an engine init
 * before it is expected to fail with E_NOT_INITIALIZED. The asserted numbers follow from the SDK
 * classes on the classpath. The LLM answers with its question cut to maxToken characters and
 * counts one token per character. ITS and RTASR turn a translation of text into L into "[L] text".
 */
package com.soldevex.verse.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInSpeech
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SparkChainModuleTest {
    private val host = Host()
    /**
     * All four keys are given because initLLM and setLLMParams are expected to fail when keys are
     * missing, as in llmConfigLacksNoRequiredKey; maxToken 5 cuts each answer to five characters,
     * so "hello world" gives "hello".
     */
    private val llmConfig = mapOf("maxToken" to 5, "temperature" to 0.5, "topK" to 4, "showRefLabel" to false)

    @After
    fun tearDown() = host.destroy()

    /**
     * Waits at most ten seconds for the module's answer to SparkChain.<method>.
     */
    private fun call(method: String, vararg args: Any?) = host.call("SparkChain.$method", *args).get(10, TimeUnit.SECONDS)

    /**
     * Asserting 0 here makes a failed init stop the test at once, not in a later engine call.
     */
    private fun initSDK() = assertEquals(0, call("initSDK", "app-id", "api-key", "api-secret", "", null, null, null).value)

    /**
     * Synchronous LLM calls are expected to resolve with a map of the output's fields, such as
     * content, promptTokens and totalTokens.
     */
    private fun answer(method: String, vararg args: Any?) = call(method, *args).value as Map<*, *>

    @Test
    fun initSDKChecksTheCredentialsAndGatesTheEngines() {
        assertEquals("E_NOT_INITIALIZED", call("initITS", null, null, null).code)
        // An empty ApiKey makes SparkChain.init return its auth error, so the module is expected
        // to reject with this message and stay uninitialized.
        val rejected = call("initSDK", "app-id", "", "api-secret", "", null, null, null)
        assertEquals("应用 ApiKey & ApiSecret 校验失败，请检查配置", rejected.message)
        assertEquals(false, call("isSDKInitialized").value)
        initSDK()
        assertEquals(true, call("isSDKInitialized").value)
        assertEquals(0, call("unInitSDK").value)
        assertEquals(false, call("isSDKInitialized").value)
    }

    @Test
    fun unInitSDKEndsTheRecording() {
        initSDK()
        call("initRTASR", "rtasr-key")
        call("startRTASR", null)
        call("unInitSDK")
        initSDK()
        call("initRTASR", "rtasr-key")
        // The restart after unInitSDK and a new initRTASR is expected to give 0, not the session
        // error RTASR.start returns while a session is open.
        assertEquals(0, call("startRTASR", null).value)
    }

    @Test
    fun translateTextAnswersWithITSResult() {
        initSDK()
        call("initITS", null, null, null)
        // A null source language leaves ITS at its default "cn", which the result's from field
        // shows.
        assertEquals(0, call("setITSParams", null, "ja").value)
        assertEquals(0, call("translateText", "你好", "its-1").value)
        // translateText resolves 0 at once, and the translation comes later as an event, because
        // ITS.arun calls back on its own thread.
        val result = host.awaitEvent("ITSResult")
        assertEquals(listOf("cn", "ja"), listOf(result["from"], result["to"]))
        assertEquals(mapOf("src" to "你好", "dst" to "[ja] 你好"), result["transResult"])
    }

    @Test
    fun synthesizeTextDeliversTheAudioBytes() {
        initSDK()
        call("initTTS", null)
        assertEquals(0, call("synthesizeText", "é好", "tts-1").value)
        val result = host.awaitEvent("TTSResult")
        // audioData arrives as a list of ints, so the encoded bytes are widened the same way
        // before comparing.
        assertEquals(StandInSpeech.encode("é好").map { it.toInt() }, result["audioData"])
        assertEquals(4, result["audioDataSize"])
    }

    @Test
    fun stopTTSEndsTheDelivery() {
        initSDK()
        call("initTTS", "xiaoyan")
        // The handler only sends stopTTS and does not wait on it. The test then expects exactly
        // one TTSResult after 300 ms, so delivery must end once stop is handled.
        host.onEvent = { name, _ -> if (name == "TTSResult") host.call("SparkChain.stopTTS") }
        call("synthesizeText", "x".repeat(1000), null)
        host.awaitEvent("TTSResult")
        Thread.sleep(300)
        assertEquals(1, host.count("TTSResult"))
    }

    @Test
    fun runLLMKeepsTheConversationAsItsMemoryAllows() {
        initSDK()
        call("initLLM", llmConfig, mapOf("type" to "window", "size" to 1))
        val first = answer("runLLM", "hello world", null)
        // "hello world" has 11 characters. Content is cut to maxToken 5, the prompt is 11 with no
        // history yet, and the total is 5 + 11 = 16.
        assertEquals(listOf("hello", 11, 16), listOf(first["content"], first["promptTokens"], first["totalTokens"]))
        call("addSystemPrompt", "be brief")
        // The prompt is 2 for "hi", 8 for "be brief" and 16 for the one round a window of size 1
        // keeps ("hello world" 11 + "hello" 5). The 30 is a ttl that LLM.run ignores.
        assertEquals(8 + 16 + 2, answer("runLLM", "hi", 30)["promptTokens"])
        call("clearLLMHistory")
        // clearHistory drops both the system prompts and the kept rounds, so only the 2 of "hi" is
        // left.
        assertEquals(2, answer("runLLM", "hi", null)["promptTokens"])
    }

    @Test
    fun llmAnswersTheAsyncJsonAndToolsForms() {
        initSDK()
        // A null memory is expected to give an LLM that keeps no rounds, as
        // LLMFactory.textGeneration does with one argument.
        call("initLLM", llmConfig, null)
        val json = """[{"role":"system","content":"abc"},{"role":"user","content":"question"}]"""
        val tools = mapOf("type" to "function", "description" to "weather lookup")
        // Earlier messages count toward the prompt: "abc" 3 + "question" 8 = 11, and the answer is
        // "question" cut to "quest".
        assertEquals(listOf("quest", 11), answer("runLLMWithJson", json, null).let { listOf(it["content"], it["promptTokens"]) })
        assertEquals("weath", answer("runLLMWithTools", "weather", tools, null)["content"])
        assertEquals(0, call("arunLLM", "good morning", "a").value)
        // Each asynchronous answer comes on its own thread after a 50 ms wait, so each wait
        // matches its event by content.
        host.awaitEvent("LLMResult") { it["content"] == "good " }
        call("arunLLMWithJson", json, "b")
        host.awaitEvent("LLMResult") { it["content"] == "quest" }
        call("arunLLMWithTools", "weather", tools, "c")
        host.awaitEvent("LLMResult") { it["content"] == "weath" }
        // This call should still be in its 50 ms wait when stopLLM bumps the LLM's generation, so
        // it answers nothing and the count stays at 3.
        call("arunLLM", "late", null)
        assertEquals(0, call("stopLLM").value)
        Thread.sleep(300)
        assertEquals(3, host.count("LLMResult"))
    }

    @Test
    fun llmConfigLacksNoRequiredKey() {
        initSDK()
        // With maxToken alone, temperature, topK and showRefLabel are missing, so init is expected
        // to fail.
        assertEquals("E_LLM_INIT_FAILED", call("initLLM", mapOf("maxToken" to 5), null).code)
        call("initLLM", llmConfig, null)
        assertEquals("E_SET_LLM_PARAMS_FAILED", call("setLLMParams", mapOf("temperature" to 0.5)).code)
        assertEquals(0, call("setLLMParams", llmConfig + ("maxToken" to 3)).value)
        // The new maxToken of 3 is expected to take effect, cutting "hello" to "hel".
        assertEquals("hel", answer("runLLM", "hello", null)["content"])
    }

    @Test
    fun rtasrTranscribesAndTranslatesTheMicrophone() {
        initSDK()
        call("initRTASR", "rtasr-key")
        // "en" is the translation target, as the final result's "[en] 你好" shows.
        call("setRTASRParams", "cn", null, null, "en", null, null, 300, null, null)
        assertEquals(0, call("startRTASR", "rtasr-1").value)
        // A second start while rtasr-1 is open is expected to be rejected, as RTASR.start refuses
        // while a session id is set.
        assertTrue(call("startRTASR", "rtasr-2").code!!.startsWith("E_"))
        host.microphone.say("你好")
        // Status 1 marks a partial result and 2 the final one; the translation carries the status
        // too.
        assertEquals("你好", host.awaitEvent("RTASRResult") { it["status"] == 1 }["data"])
        val final = host.awaitEvent("RTASRResult") { it["status"] == 2 }
        assertEquals(mapOf("src" to "你好", "dst" to "[en] 你好", "status" to 2), final["transResult"])
        assertEquals(0, call("stopRTASR").value)
    }

    @Test
    fun stopRTASRStopsTheSessionLaterUnlessStoppedImmediately() {
        initSDK()
        call("initRTASR", "rtasr-key")
        val speech = StandInSpeech.encode("ok").map { it.toInt() }
        call("startRTASR", null)
        call("stopRTASR")
        // Right after stopRTASR a write still gives 0 and a result, so the session is expected to
        // close later, not at once.
        assertEquals(0, call("writeRTASRData", speech).value)
        assertEquals("ok", host.awaitEvent("RTASRResult")["data"])
        Thread.sleep(3000)
        // Three seconds on, the session is expected to be closed, so RTASR.write returns its
        // non-zero session error.
        assertNotEquals(0, call("writeRTASRData", speech).value)
        // A start right after a stop closes the old session first.
        call("startRTASR", null)
        call("stopRTASR")
        assertEquals(0, call("startRTASR", null).value)
        // stopRTASRImmediately is expected to close the session at once, so the very next write
        // fails.
        assertEquals(0, call("stopRTASRImmediately").value)
        assertNotEquals(0, call("writeRTASRData", speech).value)
    }

    @Test
    fun rtasrReportsNoSpeechAfterFiveSecondsOfSilence() {
        initSDK()
        call("initRTASR", "rtasr-key")
        val started = System.currentTimeMillis()
        call("startRTASR", null)
        host.awaitEvent("RTASRNoSpeechDetected", 8000)
        // 4900 leaves 100 ms of slack under the five seconds, so timer jitter does not fail the
        // test.
        assertTrue(System.currentTimeMillis() - started >= 4900)
    }

    @Test
    fun audioSourceIsKeptForTheNextModule() {
        // This runs without initSDK: the audio source is expected to be set and kept even with no
        // SDK initialized.
        assertEquals(0, call("setAudioSource", "device").value)
        val next = Host()
        try {
            // A module in a second Host is expected to read the value set through the first, so it
            // outlives the module instance.
            assertEquals("device", next.call("SparkChain.getAudioSource").get().value)
        } finally {
            next.destroy()
        }
    }
}
