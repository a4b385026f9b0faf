package com.soldevex.verse.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * React Native module "AudioPlayer": plays 16 kHz mono 16-bit PCM, such as SparkChain's TTSResult
 * audio, through an AudioTrack. Playback is lowered while SparkChain's RTASR records, and in phone
 * mode each chunk is handed to RTASR's AEC3Manager as the echo reference before it is played.
 */
class AudioPlayerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val isPlaying = AtomicBoolean(false)
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private var playbackThread: Thread? = null
    @Volatile private var audioTrack: AudioTrack? = null

    companion object {
        /**
         * TTS volume while RTASR is recording, as in AzureSpeechModule.
         */
        private const val VOLUME_WHEN_RECORDING = 0.3f

        @Volatile private var instance: AudioPlayerModule? = null

        /**
         * 查询是否正在播放：从 play 开始，直到其音频全部写入 AudioTrack
         */
        fun isAudioCurrentlyPlaying(): Boolean {
            return instance?.isPlaying?.get() ?: false
        }

        /**
         * 按 RTASR 录音状态设置播放音量：录音中 30%，否则 100%
         */
        fun applyVolumeForRecordingState() {
            val volume = if (SparkChainModule.isRTASRCurrentlyRecording()) VOLUME_WHEN_RECORDING else 1.0f
            instance?.audioTrack?.setVolume(volume)
        }
    }

    override fun getName(): String = "AudioPlayer"

    /**
     * Appends PCM bytes, as TTSResult hands them to JS (-128..127 or 0..255), to what is playing.
     */
    @ReactMethod
    fun play(audioData: ReadableArray, promise: Promise) {
        val bytes = ByteArray(audioData.size())
        for (i in 0 until audioData.size()) {
            bytes[i] = (audioData.getInt(i) and 0xFF).toByte()
        }
        synchronized(this) {
            audioQueue.offer(bytes)
            isPlaying.set(true)
            if (playbackThread == null) {
                playbackThread = thread(name = "AudioPlayer") { playQueued() }
            }
        }
        promise.resolve(true)
    }

    private fun playQueued() {
        val track = createAudioTrack()
        audioTrack = track
        applyVolumeForRecordingState()
        track.play()
        while (true) {
            val chunk = synchronized(this) {
                audioQueue.poll() ?: run {
                    // Queue drained: this playback ends here, and the next play starts a new one.
                    isPlaying.set(false)
                    playbackThread = null
                    null
                }
            } ?: break
            val processed = SparkChainModule.getAec3ManagerForPlayback()?.processRenderBytesForPlayback(chunk) ?: chunk
            track.write(processed, 0, processed.size)
        }
        audioTrack = null
        track.stop()
        track.release()
        Log.d("AudioPlayer", "Playback finished")
    }

    private fun createAudioTrack(): AudioTrack {
        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // While RTASR records, "phone" and "device" play through the voice-communication path;
        // otherwise as media.
        val source = SparkChainModule.getAudioSourceForPlayback()
        val usage = if (source == "phone" || source == "device") {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        } else {
            AudioAttributes.USAGE_MEDIA
        }
        return AudioTrack(
            AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
            AudioFormat.Builder()
                .setEncoding(audioFormat)
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .build(),
            bufferSize * 2,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        )
    }

    init {
        instance = this
    }
}
