/*
 * Checks AEC3Manager by feeding render and capture chunks through it and comparing the returned
 * PCM. A synthetic echo must be cancelled while near-end impulses survive, and a capture with no
 * playback, or after a short one, must come back byte for byte. The pcm and samples helpers
 * convert between ints and the 16-bit little-endian bytes that AEC3Manager reads.
 */
package com.soldevex.verse.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInSpeech
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.random.Random

class AEC3ManagerTest {
    private fun pcm(samples: IntArray): ByteArray {
        val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Each int becomes a little-endian short; an int outside the short range would wrap.
        samples.forEach { buffer.putShort(it.toShort()) }
        return buffer.array()
    }

    private fun samples(pcm: ByteArray): IntArray {
        val buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(pcm.size / 2) { buffer.getShort().toInt() }
    }

    @Test
    fun theEchoOfWhatIsPlayedIsRemovedAndNearSpeechKept() {
        val aec = AEC3Manager().apply { start() }
        val random = Random(7)
        // 48000 samples are 3 s of seeded noise within ±8000, so every run sees the same signal;
        // each 320-sample chunk is 20 ms.
        val far = IntArray(48000) { (random.nextDouble(-1.0, 1.0) * 8000).toInt() }
        val chunk = 320
        var echoEnergy = 0.0
        var leftEnergy = 0.0
        for (start in 0 until far.size step chunk) {
            // Each chunk is rendered just before its capture, so the reference queue holds exactly
            // the samples that capture takes one for one.
            aec.processRenderBytesForPlayback(pcm(far.copyOfRange(start, start + chunk)))
            // The mic hears the speaker 12 samples late, at 30%.
            val echo = IntArray(chunk) { n -> if (start + n >= 12) far[start + n - 12] * 3 / 10 else 0 }
            // Near-end speech comes only in the last chunk: 10000 every 40 samples, above half of
            // any far sample (at most 8000, giving 4000), so double-talk detection fires on it.
            val near = if (start == far.size - chunk) IntArray(chunk) { n -> if (n % 40 == 0) 10000 else 0 } else IntArray(chunk)
            val out = samples(aec.processCaptureBytes(pcm(IntArray(chunk) { echo[it] + near[it] })))
            // Energies are summed only after 2 s of adaptation and only over echo-only chunks.
            if (start >= 32000 && near.all { it == 0 }) {
                echoEnergy += echo.sumOf { it.toDouble() * it }
                leftEnergy += out.sumOf { it.toDouble() * it }
            }
            if (near.any { it != 0 }) {
                assertTrue(out.indices.all { abs(out[it] - near[it]) < 500 })
            }
        }
        // The residual must stay below 1% of the echo energy.
        assertTrue("echo left: $leftEnergy of $echoEnergy", leftEnergy < echoEnergy / 100)
    }

    @Test
    fun captureWithoutPlaybackComesBackUnchanged() {
        val aec = AEC3Manager().apply { start() }
        // With nothing rendered, far is 0 throughout, so the echo estimate stays 0 and the output
        // is the input.
        val capture = StandInSpeech.encode("hello") + StandInSpeech.silence(10)
        assertArrayEquals(capture, aec.processCaptureBytes(capture))
    }

    @Test
    fun speechJustAfterAPlaybackComesBackUnchanged() {
        val aec = AEC3Manager().apply { start() }
        // The test requires the filter to stay still throughout, since any weight change while
        // this reference lingers in the history would alter the output.
        aec.processRenderBytesForPlayback(StandInSpeech.encode("ABC"))
        val capture = StandInSpeech.encode("hello again") + StandInSpeech.silence(10)
        assertArrayEquals(capture, aec.processCaptureBytes(capture))
    }
}
