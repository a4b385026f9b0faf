/*
 * Exercises AzureSpeechModule's JS methods through Host, checking each promise's resolved value or
 * rejection code and the device events emitted. It covers the initSDK gate, the audio source
 * setting, speech playback on the AudioTrack, voice listing, recognition and auto translation
 * driven by Host's microphone, the silence timeout, and teardown. awaitEvent scans every event
 * emitted so far, so it returns the first match even if it arrived before the wait began.
 */
package com.soldevex.verse.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInSpeech
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AzureSpeechModuleTest {
    private val host = Host()

    @After
    fun tearDown() = host.destroy()

    /**
     * Blocks up to 10 s for the promise and throws if it never settles.
     */
    private fun call(method: String, vararg args: Any?) = host.call("AzureSpeech.$method", *args).get(10, TimeUnit.SECONDS)

    private fun initSDK() = assertEquals(true, call("initSDK", "speech-key", "eastasia").value)

    @Test
    fun initSDKRejectsAnEmptyKeyAndGatesTheOtherCalls() {
        // Calls made before a successful initSDK are rejected with E_NOT_INITIALIZED; an empty key
        // is rejected without initializing, so getVoices still fails.
        assertEquals("E_NOT_INITIALIZED", call("startRecognition").code)
        assertEquals("E_INVALID_CONFIG", call("initSDK", "", "eastasia").code)
        assertEquals("E_NOT_INITIALIZED", call("getVoices").code)
        initSDK()
    }

    @Test
    fun audioSourceIsPhoneOrDevice() {
        // The source defaults to phone; a valid set resolves 0, and an invalid one is rejected and
        // leaves device in place.
        assertEquals("phone", call("getAudioSource").value)
        assertEquals(0, call("setAudioSource", "device").value)
        assertEquals("E_INVALID_PARAM", call("setAudioSource", "speaker").code)
        assertEquals("device", call("getAudioSource").value)
    }

    @Test
    fun startSpeakingPlaysTheTextOnTheAudioTrack() {
        initSDK()
        val played = ByteArrayOutputStream()
        host.onSpeaker = { _, data -> synchronized(played) { played.write(data) } }
        // The text contains & and angle brackets, and the decoded audio must equal it exactly.
        assertEquals(true, call("startSpeaking", "Fish & <chips>", "en-GB-SoniaNeural").value)
        host.awaitEvent("AzureSpeechPlaybackStarted")
        host.awaitEvent("AzureSpeechPlaybackComplete")
        val bytes = synchronized(played) { played.toByteArray() }
        // trimEnd drops any trailing NUL characters left after the text in the decoded bytes.
        assertEquals("Fish & <chips>", String(StandInSpeech.decode(bytes, bytes.size)).trimEnd('\u0000'))
    }

    @Test
    fun stopSpeakingCancelsThePlayback() {
        initSDK()
        val stopped = CompletableFuture<CompletableFuture<Host.Outcome>>()
        // stopSpeaking is called on the emitting thread as soon as playback starts; stopped holds
        // that call's future.
        host.onEvent = { name, _ -> if (name == "AzureSpeechPlaybackStarted") stopped.complete(host.call("AzureSpeech.stopSpeaking")) }
        call("startSpeaking", "Hello", "")
        host.awaitEvent("AzureSpeechPlaybackCanceled")
        assertEquals(true, stopped.get(5, TimeUnit.SECONDS).get(5, TimeUnit.SECONDS).value)
        // Leaves time for a late completion event to show up.
        Thread.sleep(300)
        assertEquals(0, host.count("AzureSpeechPlaybackComplete"))
    }

    @Test
    fun getVoicesListsTheSynthesizerVoices() {
        initSDK()
        val voices = call("getVoices").value as List<*>
        assertTrue(voices.any {
            it as Map<*, *>
            it["shortName"] == "zh-CN-XiaoxiaoNeural" && it["locale"] == "zh-CN" && it["gender"] == "Female"
        })
    }

    @Test
    fun recognitionTranscribesAndTranslatesTheMicrophone() {
        initSDK()
        // setParams resolves 0; the source is zh-CN with two translation targets.
        assertEquals(0, call("setParams", "zh-CN", listOf("en-US", "ja-JP")).value)
        assertEquals(true, call("startRecognition").value)
        host.microphone.say("你好")
        assertEquals("你好", host.awaitEvent("AzureSpeechRecognizing")["text"])
        val result = host.awaitEvent("AzureSpeechResult")
        // translations is keyed by target; transResult pairs the source text with the first
        // target's translation.
        assertEquals(mapOf("en-US" to "[en-US] 你好", "ja-JP" to "[ja-JP] 你好"), result["translations"])
        assertEquals(mapOf("src" to "你好", "dst" to "[en-US] 你好"), result["transResult"])
        assertEquals(2 * 625.0, result["duration"])
        assertEquals(0, call("stopRecognition").value)
        // The end-of-stream cancellation that follows the stop is not reported as an error.
        Thread.sleep(500)
        assertEquals(0, host.count("AzureSpeechError"))
    }

    @Test
    fun autoTranslationPicksTheTargetOtherThanTheDetectedLanguage() {
        initSDK()
        assertEquals(true, call("startAutoTranslation", listOf("zh-CN", "en-US"), listOf("zh-CN", "en-US")).value)
        host.microphone.say("早上好")
        // Before any language is detected, the first target is picked.
        val partial = host.awaitEvent("onSpeechTranslated")
        assertEquals(listOf("", "zh-CN", "[zh-CN] 早上好"), listOf(partial["detected"], partial["targetLang"], partial["translated"]))
        // Once zh-CN is detected, the final result takes the other target, en-US.
        val final = host.awaitEvent("onSpeechTranslated") { it["isFinal"] == true }
        assertEquals(listOf("zh-CN", "en-US", "[en-US] 早上好"), listOf(final["detected"], final["targetLang"], final["translated"]))
        host.microphone.say("good morning")
        // Partials carry no language: the last detected one stands in.
        val next = host.awaitEvent("onSpeechTranslated") { it["original"] == "good morning" }
        assertEquals(listOf("zh-CN", "en-US"), listOf(next["detected"], next["targetLang"]))
        val nextFinal = host.awaitEvent("onSpeechTranslated") { it["original"] == "good morning" && it["isFinal"] == true }
        // Now en-US is detected, so the target switches to zh-CN.
        assertEquals(listOf("en-US", "zh-CN"), listOf(nextFinal["detected"], nextFinal["targetLang"]))
        assertEquals(true, call("stopAutoTranslation").value)
    }

    @Test
    fun autoTranslationSkipsATargetOfTheDetectedLanguageUnderAnotherCode() {
        initSDK()
        call("startAutoTranslation", listOf("zh-CN", "en-US"), listOf("en", "zh-Hans"))
        host.microphone.say("good morning")
        val final = host.awaitEvent("onSpeechTranslated") { it["isFinal"] == true }
        // The target en is skipped as the detected language under another code, leaving zh-Hans.
        assertEquals(listOf("en-US", "zh-Hans"), listOf(final["detected"], final["targetLang"]))
    }

    @Test
    fun noSpeechIsReportedAfterFiveSecondsOfSilence() {
        initSDK()
        val started = System.currentTimeMillis()
        call("startRecognition")
        // Waits up to 8 s for the silence report.
        host.awaitEvent("AzureSpeechNoSpeechDetected", 8000)
        // At least 4900 ms must have passed, leaving a margin below 5 s for timing granularity.
        assertTrue(System.currentTimeMillis() - started >= 4900)
    }

    @Test
    fun teardownEndsAutoTranslation() {
        initSDK()
        call("startAutoTranslation", listOf("en-US"), listOf("zh-CN"))
        // Destroying first means the speech queued afterwards must produce no events.
        host.destroy()
        host.microphone.say("hello")
        Thread.sleep(1500)
        assertEquals(0, host.count("onSpeechTranslated"))
    }

    @Test
    fun teardownEndsRecognition() {
        initSDK()
        call("startRecognition")
        host.destroy()
        host.microphone.say("hello")
        // 1.5 s covers the spoken text plus the second of silence the microphone appends.
        Thread.sleep(1500)
        assertEquals(0, host.count("AzureSpeechRecognizing"))
    }
}
