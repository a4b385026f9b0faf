/*
 * Drives AudioPlayerModule through Host under Robolectric, holding the speaker on its first
 * written chunk so assertions can run while playback is still in progress. The speaker callback
 * records the bytes, completes playing with the track, then waits on release; tearDown counts
 * release down before destroying the host, so the playback thread is not left waiting. The tests
 * check the written bytes, the volume as RTASR starts and stops, and that RTASR started again
 * after a stop during playback still hears the microphone.
 */
package com.soldevex.verse.app

import android.media.AudioTrack
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInSpeech
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioPlayerModuleTest {
    private val host = Host()
    /** Holds the speaker on its first chunk until released, as a busy device would. */
    private val playing = CompletableFuture<AudioTrack>()
    private val release = CountDownLatch(1)
    /**
     * Written from the playback thread and read from the test thread, hence the synchronized
     * blocks.
     */
    private val played = ByteArrayOutputStream()

    init {
        host.onSpeaker = { track, data ->
            synchronized(played) { played.write(data) }
            playing.complete(track)
            release.await(5, TimeUnit.SECONDS)
        }
    }

    @After
    fun tearDown() {
        release.countDown()
        host.destroy()
    }

    /**
     * Polls for up to 2 s; the flag clears only once playQueued finds the queue empty.
     */
    private fun waitUntilPlayed() {
        val deadline = System.currentTimeMillis() + 2000
        while (AudioPlayerModule.isAudioCurrentlyPlaying() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun playWritesThePcmToTheTrack() {
        val pcm = StandInSpeech.encode("你好")
        // Bytes go in as ints from -128 to 127; play masks each with 0xFF back into a byte.
        assertEquals(true, host.call("AudioPlayer.play", pcm.map { it.toInt() }).get().value)
        playing.get(5, TimeUnit.SECONDS)
        // Still true, since the playback thread is blocked inside its first write.
        assertTrue(AudioPlayerModule.isAudioCurrentlyPlaying())
        release.countDown()
        waitUntilPlayed()
        assertFalse(AudioPlayerModule.isAudioCurrentlyPlaying())
        assertArrayEquals(pcm, synchronized(played) { played.toByteArray() })
    }

    @Test
    fun playbackIsLoweredWhileRTASRRecords() {
        host.call("SparkChain.initSDK", "app-id", "api-key", "api-secret", "", null, null, null).get()
        host.call("SparkChain.initRTASR", "rtasr-key").get()
        host.call("AudioPlayer.play", StandInSpeech.encode("你好").map { it.toInt() }).get()
        val track = playing.get(5, TimeUnit.SECONDS)
        // RTASR is not recording when the track starts, so applyVolumeForRecordingState sets full
        // volume.
        assertEquals(1.0f, Host.volumeOf(track))
        host.call("SparkChain.startRTASR", null).get()
        // Starting RTASR lowers the playing track to VOLUME_WHEN_RECORDING, 0.3.
        assertEquals(0.3f, Host.volumeOf(track))
        host.call("SparkChain.stopRTASR").get()
        assertEquals(1.0f, Host.volumeOf(track))
    }

    @Test
    fun rtasrStartedAgainAfterAStopDuringPlaybackKeepsItsMicrophone() {
        host.call("SparkChain.initSDK", "app-id", "api-key", "api-secret", "", null, null, null).get()
        host.call("SparkChain.initRTASR", "rtasr-key").get()
        host.call("SparkChain.startRTASR", null).get()
        host.call("AudioPlayer.play", StandInSpeech.encode("你好").map { it.toInt() }).get()
        playing.get(5, TimeUnit.SECONDS)
        // This stop lands while the speaker is still held on the first chunk.
        host.call("SparkChain.stopRTASR").get()
        release.countDown()
        waitUntilPlayed()
        // Playback has drained by now, so this start follows a stop that happened during playback.
        host.call("SparkChain.startRTASR", null).get()
        // Past the 3 s after which a stop during playback releases its recorder.
        Thread.sleep(3500)
        host.microphone.say("早上好")
        assertEquals("早上好", host.awaitEvent("RTASRResult")["data"])
    }
}
