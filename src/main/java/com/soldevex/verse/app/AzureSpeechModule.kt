/*
 * Connects JavaScript, through React Native device events, to the Speech SDK for single-language
 * translation recognition, auto-detected multi-language translation and text-to-speech. A
 * recording thread reads 16 kHz mono PCM from the microphone, passes it through AEC3Manager when
 * that reports itself available, and writes it into the push stream of the active recognizer.
 * Synthesized PCM goes the other way: a pump thread reads it from a pull stream into a queue, and
 * a playback loop writes the queue to one shared AudioTrack. Standby synthesizers and recognizers
 * are pre-connected and swapped in under the module's monitor, and initSDK must run before any of
 * these flows.
 */
package com.soldevex.verse.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.CancellationErrorCode
import com.microsoft.cognitiveservices.speech.CancellationReason
import com.microsoft.cognitiveservices.speech.Connection
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioOutputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class AzureSpeechModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var speechConfig: SpeechTranslationConfig? = null
    /**
     * Shared by the active and standby synthesizers. The creation paths set its output to raw 16
     * kHz 16-bit mono PCM, which is the format prepareAudioTrack builds the track for.
     */
    private var ttsConfig: SpeechConfig? = null
    /**
     * The single-language recognizer. It is replaced on each startRecognition and is closed only
     * by the stop thread in stopRecognition or by onCatalystInstanceDestroy.
     */
    private var recognizer: TranslationRecognizer? = null
    /**
     * Assigned only after the new auto-detect recognizer has started, and the previous instance is
     * closed at that moment.
     */
    private var autoTranslationRecognizer: TranslationRecognizer? = null
    /**
     * Push stream that the recording thread writes into. Whichever flow is recording shares it,
     * and stopAudioRecording closes it and sets it to null.
     */
    private var pushStream: PushAudioInputStream? = null
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * Empty until initSDK. Every public entry point that talks to the service checks both
     * credentials first, and the standby builders quietly return while they are empty.
     */
    private var currentRegion: String = ""
    private var currentKey: String = ""

    /**
     * The active synthesizer. bindSynthesizerEvents compares each event's source against this
     * field, so only the instance currently stored here can affect playback state.
     */
    private var synthesizer: SpeechSynthesizer? = null
    /**
     * One streaming track reused by every playback. It is left in the playing state between
     * playbacks; stopPlayback pauses and flushes it, and the next playback calls play() again.
     */
    private var currentAudioTrack: AudioTrack? = null
    private val audioManager: AudioManager by lazy {
        reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    
    private var isBluetoothScoConnected: Boolean = false
    /**
     * True only when this module itself called startBluetoothSco, so the teardown paths stop SCO
     * only when this module started it.
     */
    private var isBluetoothScoStarted: Boolean = false
    /**
     * Attached to the current AudioRecord session, and only when AEC3Manager reports that it is
     * unavailable.
     */
    private var noiseSuppressor: NoiseSuppressor? = null
    /**
     * Created on the first prepareAudioRecording and kept until the module is destroyed. While
     * isAvailable() is true, capture chunks pass through processCaptureBytes and TTS chunks
     * through processRenderBytesForPlayback.
     */
    private var aec3Manager: AEC3Manager? = null
    /**
     * Gain for the AudioTrack while the microphone is active, against 1.0f at other times.
     */
    private val TTS_VOLUME_WHEN_RECORDING = 0.3f
    /**
     * Token for the playback that is allowed to run. The playback loop, the pump and the finally
     * block each compare it with their own id, so a newer startSpeaking call, or
     * startAutoTranslation setting it to null, makes the older threads stop.
     */
    private var currentPlaybackId: String? = null
    /**
     * Kept open to warm the active synthesizer, and closed when a standby replaces that
     * synthesizer.
     */
    private var currentConnection: Connection? = null

    // Standby Synthesizer and Stream
    private var standbySynthesizer: SpeechSynthesizer? = null
    /**
     * Paired with standbySynthesizer. The two are built together and promoted together, and
     * initializeSynthesizer promotes only when both are non-null.
     */
    private var standbyPullStream: PullAudioOutputStream? = null
    private var standbyConnection: Connection? = null

    // Standby Recognizer for instant recognition startup.
    // A connection-warmed TranslationRecognizer that hasn't called startContinuousRecognitionAsync().
    // startRecognition() reuses it instead of building and connecting from scratch.
    private var standbyRecognizer: TranslationRecognizer? = null
    /**
     * Always set and cleared together with standbyRecognizer. startRecognition relies on this when
     * it applies !! to the field.
     */
    private var standbyRecognizerPushStream: PushAudioInputStream? = null
    private var standbyRecognizerConnection: Connection? = null
    // Standby recognizer's snapshot params — compared against current setParams on reuse
    private var standbyRecognizerLangs: Pair<String, List<String>>? = null

    // Reused playback resources (for low latency)
    @Volatile
    private var playbackPullStream: PullAudioOutputStream? = null

    /**
     * Source language for the single-language flow. setParams replaces it, and
     * startAutoTranslation does not use it.
     */
    private var sourceLanguage = "zh-CN"
    /**
     * Only the first entry is used to build transResult in handleResult. startAutoTranslation
     * replaces the whole list with its own targets.
     */
    private var targetLanguages = ArrayList<String>(listOf("en-US"))
    private var audioSource: String = "phone" // Default to Internal Mic (Phone)

    /**
     * True during a single-language session. It is also the default loop condition of the
     * recording thread, and stopAudioRecording clears it on every call.
     */
    private val isRecognizing = AtomicBoolean(false)
    private val isPlaying = AtomicBoolean(false)
    /**
     * Starts true. It is set false when a playback starts and true when the active synthesizer
     * completes or is canceled. The playback loop exits on its own only when this flag is true and
     * the queue is empty.
     */
    private val isGenerationFinished = AtomicBoolean(true)
    /**
     * Unbounded queue handing PCM chunks from the pump thread to the playback loop. It is cleared
     * whenever a playback starts or stops.
     */
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private val isAutoTranslating = AtomicBoolean(false)

    /**
     * A new Timer is created on every restart. Each recognition event cancels the old one and
     * schedules a fresh 5 s window.
     */
    private var noSpeechTimer: Timer? = null
    private val NO_SPEECH_TIMEOUT_MS = 5000L // 5 seconds

    /**
     * Picks the preferred output device for the TTS track. For "phone" it selects the built-in
     * speaker if one exists and otherwise leaves the preference unchanged. For any other source it
     * polls the outputs up to 10 times, sleeping 200 ms after each miss, so it can block its
     * caller for about 2 s. Failures are only logged.
     */
    private fun applyAudioTrackRouting(track: AudioTrack) {
        try {
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            if (audioSource == "phone") {
                val speaker = outputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (speaker != null) {
                    track.preferredDevice = speaker
                    Log.d("AzureSpeech", "TTS routing: SPEAKER")
                }
            } else {
                // --- Retry until a Bluetooth output shows up ---
                val maxRetries = 10
                var targetDevice: AudioDeviceInfo? = null
                var currentDevices = outputDevices
                for (attempt in 0 until maxRetries) {
                    // A Bluetooth SCO output is preferred, and A2DP is the fallback. The first
                    // match ends the polling.
                    targetDevice = currentDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                        ?: currentDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
                    if (targetDevice != null) {
                        Log.d("AzureSpeech", "Routing to BLUETOOTH. Found type: ${targetDevice.type} on retry: $attempt")
                        track.preferredDevice = targetDevice
                        break
                    }
                    // Interruption of the sleep is swallowed, so an interrupted caller still
                    // finishes all the attempts.
                    try { Thread.sleep(200) } catch (ignored: Exception) {}
                    currentDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                }
                // Clearing the preference hands the choice back to the system's default routing.
                if (targetDevice == null) {
                    track.preferredDevice = null
                    Log.w("AzureSpeech", "Device mode: No Bluetooth output found after retries")
                }
            }
        } catch (e: Exception) {
            Log.e("AzureSpeech", "Failed to apply AudioTrack routing: ${e.message}")
        }
    }

    // 统一 SynthesizerEvent binding (主/备共用)
    private fun bindSynthesizerEvents(synth: SpeechSynthesizer) {
        // Active and standby synthesizers get the same handlers. Each handler checks at event time
        // that synthesizer == synth, so a standby that is still waiting, or an instance that has
        // already been replaced, cannot change isGenerationFinished or emit playback events.
        synth.SynthesisCompleted.addEventListener { _, _ ->
            if (synthesizer == synth) isGenerationFinished.set(true)
        }
        // A cancellation also marks generation as finished, so the playback loop can drain the
        // queue and exit. JavaScript receives the SDK's error details as
        // AzureSpeechPlaybackCanceled.
        synth.SynthesisCanceled.addEventListener { _, e ->
            if (synthesizer == synth) {
                isGenerationFinished.set(true)
                val details = SpeechSynthesisCancellationDetails.fromResult(e.result)
                val map = Arguments.createMap()
                map.putString("errorDetails", details.errorDetails)
                sendEvent("AzureSpeechPlaybackCanceled", map)
            }
        }
        // Emits AzureSpeechPlaybackStarted with the result id once the active synthesizer reports
        // that synthesis has started.
        synth.SynthesisStarted.addEventListener { _, e ->
            if (synthesizer == synth) {
                val map = Arguments.createMap()
                map.putString("resultId", e.result.resultId)
                sendEvent("AzureSpeechPlaybackStarted", map)
            }
        }
    }

    // XML Escape helper
    private fun escapeXml(str: String): String {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time. For example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
        return str.replace("&", "&amp;")
                  .replace("<", "&lt;")
                  .replace(">", "&gt;")
                  .replace("\"", "&quot;")
                  .replace("'", "&apos;")
    }

    /**
     * Turns one recognizing or recognized event of the single-language recognizer into a bridge
     * event. The payload carries the text, isFinal, offset, duration, a map of every translation,
     * and optionally transResult, which pairs the source text with the translation for the first
     * target language.
     */
    private fun handleResult(e: TranslationRecognitionEventArgs, isFinal: Boolean) {
        val result = e.result
        val text = result.text
        
        // Results with empty text produce no event at all.
        if (text.isEmpty()) {
            return
        }

        val params = Arguments.createMap().apply {
            putString("text", result.text)
            putBoolean("isFinal", isFinal)
            // Offset and duration are sent as doubles, because bridge maps have no long type.
            putDouble("offset", result.offset.toDouble())
            putDouble("duration", result.duration.toDouble())
        }

        val translations = Arguments.createMap()
        for ((key, value) in result.translations) {
            translations.putString(key, value)
        }
        params.putMap("translations", translations)

        // Extract transResult for App React Native consumption
        if (targetLanguages.isNotEmpty()) {
            val firstTargetLang = targetLanguages[0]
            if (result.translations.containsKey(firstTargetLang)) {
                val transResultMap = Arguments.createMap()
                transResultMap.putString("src", result.text)
                transResultMap.putString("dst", result.translations[firstTargetLang])
                params.putMap("transResult", transResultMap)
            }
        }

        // Partial results go out as AzureSpeechRecognizing and final ones as AzureSpeechResult,
        // and both carry the same payload shape.
        val eventName = if (isFinal) "AzureSpeechResult" else "AzureSpeechRecognizing"
        sendEvent(eventName, params)
    }

    /**
     * Every cancellation that arrives during an active single-language session becomes
     * AzureSpeechError. errorCode and errorDetails are added only when the reason is Error or the
     * code is not NoError.
     */
    private fun handleCanceled(e: TranslationRecognitionCanceledEventArgs) {
        // Ignore cancellation events if we are not actively recognizing
        // (e.g. the cancellation that follows a user-initiated stop).
        if (!isRecognizing.get()) {
            Log.d("AzureSpeech", "Ignoring Cancellation event because isRecognizing is false (likely stopped by user)")
            return
        }

        val params = Arguments.createMap().apply {
            // The reason is sent as an enum ordinal, so the JavaScript side depends on the
            // declaration order of CancellationReason.
            putInt("reason", e.reason.ordinal)
        }

        if (e.reason == CancellationReason.Error || e.errorCode != CancellationErrorCode.NoError) {
            params.putInt("errorCode", e.errorCode.ordinal)
            params.putString("errorDetails", e.errorDetails)
            Log.e("AzureSpeech", "Recognition Canceled. Reason: ${e.reason}, ErrorCode: ${e.errorCode}, Details: ${e.errorDetails}")
        } else {
            Log.d("AzureSpeech", "Recognition Canceled. Reason: ${e.reason}")
        }
        sendEvent("AzureSpeechError", params)
    }

    /**
     * JavaScript finds this module in NativeModules under this name.
     */
    override fun getName(): String {
        return "AzureSpeech"
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required for NativeEventEmitter in React Native
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for NativeEventEmitter in React Native
    }

    /**
     * Only "phone" and "device" are accepted. Routing is reapplied at once: updateAudioRoute sets
     * communication mode and the device for the new source, and the shared track's preferred
     * device is chosen again. With "device" this can block the bridge thread for up to about 2 s
     * while Bluetooth outputs are polled.
     */
    @ReactMethod
    fun setAudioSource(source: String, promise: Promise) {
        // source should be "phone" or "device"
        if (source == "phone" || source == "device") {
            audioSource = source
            
            // If already active, update routing immediately
            updateAudioRoute()
            val track = currentAudioTrack
            if (track != null) {
                applyAudioTrackRouting(track)
            }
            
            // Resolves 0 on success, while an invalid value rejects with E_INVALID_PARAM.
            promise.resolve(0)
        } else {
            promise.reject("E_INVALID_PARAM", "Invalid audio source. Use 'phone' or 'device'")
        }
    }

    @ReactMethod
    fun getAudioSource(promise: Promise) {
        promise.resolve(audioSource)
    }

    /**
     * Order: stop playback, then stop recognition and auto-translation and wait for them, then
     * release native audio and SDK objects under the lock. Standby fields are nulled so no closed
     * instance is reused.
     */
    override fun onCatalystInstanceDestroy() {
        // After the base teardown, the steps below stop the threads before the objects they use
        // are closed.
        super.onCatalystInstanceDestroy()
        // 1. 彻底停止所有音频播放
        stopPlayback()
        
        // 2. 彻底停止所有识别任务
        if (isRecognizing.get()) {
            // The recording thread is signalled and joined, and the push stream closed, before the
            // wait for the recognizer's stop begins. Stop errors are swallowed so teardown
            // continues.
            stopAudioRecording()
            try {
                recognizer?.stopContinuousRecognitionAsync()?.get()
            } catch (ignored: Exception) {}
        }
        if (isAutoTranslating.get()) {
            // The flag is cleared first. The auto recording loop then exits, and the recognizer's
            // canceled and sessionStopped listeners see it as false and skip their own teardown.
            isAutoTranslating.set(false)
            stopAudioRecording()
            try {
                autoTranslationRecognizer?.stopContinuousRecognitionAsync()?.get()
            } catch (ignored: Exception) {}
        }
        
        // 3. 统一释放 Synthesizer / Recognizer 及音频资源，锁保护跨线程读写。
        synchronized(this) {
            noiseSuppressor?.release()
            noiseSuppressor = null
            aec3Manager?.release()
            aec3Manager = null
            synthesizer?.close()
            standbySynthesizer?.close()
            standbyRecognizer?.close()
            standbyRecognizer = null
            standbyRecognizerPushStream = null
            standbyRecognizerConnection = null
            standbyRecognizerLangs = null
            recognizer?.close()
            autoTranslationRecognizer?.close()
            // Releasing the track and setting it to null means a later prepareAudioTrack builds a
            // new track instead of writing to a released one.
            currentAudioTrack?.release()
            currentAudioTrack = null
        }
    }

    /**
     * Stores the credentials, creates both configs and builds the first synthesizer on the calling
     * thread. initializeSynthesizer swallows its own failures, so the promise can resolve true
     * even when no synthesizer exists yet; the next initializeSynthesizer call tries again.
     */
    @ReactMethod
    fun initSDK(key: String, region: String, promise: Promise) {
        // An empty key or region rejects the promise before any state changes.
        if (key.isEmpty() || region.isEmpty()) {
            promise.reject("E_INVALID_CONFIG", "Azure Speech Key 或 Region 不能为空")
            return
        }

        currentKey = key
        currentRegion = region

        try {
            speechConfig = SpeechTranslationConfig.fromSubscription(key, region)
            ttsConfig = SpeechConfig.fromSubscription(key, region)
            
            initializeSynthesizer()
            
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_INIT_FAILED", "Azure SDK 初始化失败: ${e.message}", e)
        }
    }

    // Initialize Synthesizer for TTS
    private fun initializeSynthesizer() {
        // Returns silently before initSDK, and callers then find synthesizer still null.
        if (currentKey.isEmpty() || currentRegion.isEmpty()) return

        // The whole body holds the module monitor. That serializes it with the prewarm thread,
        // with stopPlayback and with teardown, so a promotion and a standby build never
        // interleave.
        synchronized(this) {
            // 1. Try to promote standby if available
            val standby = standbySynthesizer
            val standbyStream = standbyPullStream
            // Whenever a standby exists, every call swaps it in as the active synthesizer along
            // with its pull stream and connection, and the replaced ones are closed. Consecutive
            // startSpeaking calls therefore each get a freshly connected instance. The replacement
            // standby is built on its own thread, which blocks on this same lock until this block
            // exits.
            if (standby != null && standbyStream != null) {
                currentConnection?.close()
                synthesizer?.close()
                playbackPullStream?.close()
                synthesizer = standby
                playbackPullStream = standbyStream
                currentConnection = standbyConnection
                
                standbySynthesizer = null
                standbyPullStream = null
                standbyConnection = null
                
                prepareStandbySynthesizer()
                return
            }

            // 2. If synthesizer exists, we are fine
            if (synthesizer != null) return

            // 3. Otherwise, create new
            try {
                // Covers calls that arrive when ttsConfig was never built or was cleared.
                if (ttsConfig == null) {
                    ttsConfig = SpeechConfig.fromSubscription(currentKey, currentRegion)
                }
                // Raw 16 kHz 16-bit mono PCM matches the AudioTrack and the pump's byte
                // arithmetic. Any other format would play as noise or at the wrong speed.
                ttsConfig?.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)
                
                playbackPullStream = PullAudioOutputStream.create()
                
                val audioConfig = playbackPullStream?.let { AudioConfig.fromStreamOutput(it) }
                synthesizer = SpeechSynthesizer(ttsConfig, audioConfig)
                synthesizer?.let { bindSynthesizerEvents(it) }

                // Warm up connection
                currentConnection = Connection.fromSpeechSynthesizer(synthesizer)
                // Passing false opens a connection for synthesis, not for continuous recognition.
                currentConnection?.openConnection(false)

                // The track is created and started here so the first startSpeaking does not pay
                // for it. This happens while the monitor is held, so any Bluetooth polling in
                // applyAudioTrackRouting also blocks other callers waiting for the lock.
                prepareAudioTrack()
                prepareStandbySynthesizer()
            } catch (e: Exception) {
                // Ignore initialization failure, wait for next call to retry
            }
        }
    }

    /**
     * Spawns a thread and returns at once. The thread waits for the module monitor and does
     * nothing if a standby already exists. It keeps the monitor through openConnection, so callers
     * of initializeSynthesizer and stopPlayback wait while the standby connects.
     */
    private fun prepareStandbySynthesizer() {
        thread(name = "AzureSpeechPrewarm") {
            synchronized(this@AzureSpeechModule) {
                if (standbySynthesizer != null) return@thread
                try {
                    // Sets the output format only when it creates the config; the config kept from
                    // initSDK or initializeSynthesizer is reused as it is.
                    if (ttsConfig == null) {
                        ttsConfig = SpeechConfig.fromSubscription(currentKey, currentRegion)
                        ttsConfig?.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)
                    }
                    
                    val stream = PullAudioOutputStream.create()
                    val audioConfig = AudioConfig.fromStreamOutput(stream)
                    
                    val synth = SpeechSynthesizer(ttsConfig, audioConfig)
                    bindSynthesizerEvents(synth)
                    
                    val conn = Connection.fromSpeechSynthesizer(synth)
                    conn.openConnection(false) // Warm up
                    
                    // The three standby fields are assigned only after the connection has opened.
                    // A promotion therefore never picks up a half-built standby, and after a
                    // failure all three stay null.
                    standbySynthesizer = synth
                    standbyPullStream = stream
                    standbyConnection = conn
                    Log.d("AzureSpeech", "⚡ Standby synthesizer pre-warmed and connected")
                } catch (e: Exception) {
                    Log.e("AzureSpeech", "⚠️ Failed to pre-warm standby synthesizer: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns at once if a track already exists. A later change of audioSource therefore does not
     * change the usage of the existing track; it changes only its preferred device.
     */
    private fun prepareAudioTrack() {
        try {
            if (currentAudioTrack != null) return

            val sampleRate = 16000
            val channelConfig = AudioFormat.CHANNEL_OUT_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            // The minimum buffer is doubled in the constructor to leave room for scheduling jitter
            // between writes.
            val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)

            // "phone" and "device" play through the voice-communication path; anything else as media
            val usage = if (audioSource == "phone" || audioSource == "device") {
                AudioAttributes.USAGE_VOICE_COMMUNICATION
            } else {
                AudioAttributes.USAGE_MEDIA
            }

            currentAudioTrack = AudioTrack(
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
            
            // Apply preferred device logic (robust retry)
            currentAudioTrack?.let { track ->
                applyAudioTrackRouting(track)
                // The track starts playing empty and stays in that state; the playback loop later
                // streams PCM into it with blocking writes.
                track.play()
                Log.d("AzureSpeech", "Global AudioTrack initialized and started")
            }
        } catch (e: Exception) {
            Log.e("AzureSpeech", "Failed to prepare AudioTrack: ${e.message}")
        }
    }

    /**
     * Only the credentials are checked here. Everything after that runs on background threads, and
     * the promise resolves as soon as those threads are launched. JavaScript learns that playback
     * has ended through AzureSpeechPlaybackComplete or AzureSpeechPlaybackCanceled.
     */
    @ReactMethod
    fun startSpeaking(text: String, voiceName: String, promise: Promise) {
        if (currentKey.isEmpty() || currentRegion.isEmpty()) {
            promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
            return
        }
        startSpeakingInternal(text, voiceName, promise)
    }

    /**
     * Flow: claim a new playback id, build SSML, promote or create a synthesizer on a prep thread,
     * then on a playback thread start synthesis. A pump thread moves bytes from the pull stream
     * into audioQueue, and the playback loop writes them to the track. Older threads stop because
     * their id no longer matches.
     */
    private fun startSpeakingInternal(text: String, voiceName: String, promise: Promise) {
        // Generate unique ID for this playback session
        val playbackId = UUID.randomUUID().toString()

        // A playback already running is stopped before the new id is installed, so its cancel
        // event cannot mark the new generation finished.
        if (isPlaying.get()) {
            // Blocks the calling thread until the SDK's stop future completes.
            synthesizer?.StopSpeakingAsync()?.get()
        }

        // The flags, the id and the queue change under the monitor. stopPlayback and the previous
        // playback's finally block therefore see a consistent id, and any leftover chunks from the
        // earlier playback are dropped.
        synchronized(this) {
            isPlaying.set(true)
            isGenerationFinished.set(false)
            currentPlaybackId = playbackId
            audioQueue.clear()
        }

        val escapedText = escapeXml(text)
        // An empty voiceName falls back to a fixed default voice.
        val effectiveVoiceName = if (voiceName.isNotEmpty()) voiceName else "en-US-AvaNeural"
        
        // Extract language code (e.g., "zh-CN-XiaoxiaoNeural" -> "zh-CN")
        var langCode = "en-US"
        try {
            // Splits on hyphens. "en-US-AvaNeural" gives ["en","US","AvaNeural"] and so "en-US",
            // while a name without a hyphen leaves langCode at "en-US".
            val parts = effectiveVoiceName.split("-")
            if (parts.size >= 2) {
                langCode = "${parts[0]}-${parts[1]}"
            }
        } catch (e: Exception) {}

        // The text and both attributes are XML-escaped, so markup inside the text is spoken
        // literally and cannot break the SSML structure.
        val ssml = """
            <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="${escapeXml(langCode)}">
                <voice name="${escapeXml(effectiveVoiceName)}">
                    $escapedText
                </voice>
            </speak>
        """.trimIndent()

        // Run initialization and playback in background
        // 第一步：在后台线程准备 synthesizer
        val prepLatch = java.util.concurrent.CountDownLatch(1)
        // initializeSynthesizer promotes the standby if one is ready, so each playback normally
        // gets a freshly connected synthesizer and a new pull stream. Only when no standby exists
        // does it keep or create the current one.
        thread(name = "AzureSpeechPrep") {
            initializeSynthesizer()
            prepLatch.countDown()
        }

        // Resolving here means later failures in this playback are only logged and never reach the
        // promise.
        promise.resolve(true)

        // 第二步：独立线程等待 latch（最多 2 秒），启动合成并播放
        thread(name = "AzureSpeechPlayback-${playbackId}") {
            try {
                // Routing is set on the playback thread so the bridge thread is not blocked by
                // Bluetooth handling.
                updateAudioRoute()
                // The await result is ignored. After 2 s the thread goes on with whatever
                // synthesizer and pull stream the fields hold at that moment.
                prepLatch.await(2, java.util.concurrent.TimeUnit.SECONDS)

                // Both are read once into locals, so the pump and this loop keep using the same
                // stream and synthesizer even if a later promotion replaces the fields.
                val stream = playbackPullStream
                val currentSynth = synthesizer
                if (stream == null || currentSynth == null) return@thread

                if (currentAudioTrack == null) prepareAudioTrack()
                val track = currentAudioTrack ?: return@thread
                // Restarts the track after stopPlayback has paused it.
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                applyAudioTrackRouting(track)

                // While the microphone is active, TTS plays at 0.3 gain; otherwise it plays at
                // full volume.
                track.setVolume(if (isRecording()) TTS_VOLUME_WHEN_RECORDING else 1.0f)

                // Not awaited. The audio arrives through the pull stream, and the canceled and
                // completed events report the end of generation.
                currentSynth.StartSpeakingSsmlAsync(ssml)

                // SDK 输出泵线程：从 pull stream 读取音频放入队列
                thread(name = "AzurePump-${playbackId}") {
                    // 1280 bytes is 640 samples of 16-bit mono, which is 40 ms at 16 kHz.
                    val buffer = ByteArray(1280)
                    var totalReadBytes = 0
                    try {
                        while (isPlaying.get() && currentPlaybackId == playbackId) {
                            // A positive count is queued, zero leads to a 5 ms sleep and another
                            // read, and a negative value ends the pump. The pump also stops once
                            // this playback is stopped or superseded.
                            val readBytes = stream.read(buffer)
                            if (readBytes > 0) {
                                val actual = readBytes.toInt()
                                totalReadBytes += actual
                                // The chunk is copied because the buffer is reused on the next
                                // read.
                                audioQueue.offer(buffer.copyOf(actual))
                            } else if (readBytes == 0L) {
                                Thread.sleep(5)
                            } else break
                        }
                        // 不足 1 秒（32000 bytes）的音频用静音补齐
                        val EXPECTED_MIN_BYTES = 16000 * 2
                        if (totalReadBytes > 0 && totalReadBytes < EXPECTED_MIN_BYTES) {
                            val paddingSize = EXPECTED_MIN_BYTES - totalReadBytes
                            audioQueue.offer(ByteArray(paddingSize)) // zero bytes = silence
                            Log.d("AzureSpeech", "Filled silence padding: ${paddingSize} bytes")
                        }
                    } catch (e: Exception) {
                        Log.e("AzureSpeech", "Pump thread error: ${e.message}")
                    }
                }

                // 播放循环：从队列取音频（经 AEC 渲染参考处理）写入 AudioTrack
                val aecRef = aec3Manager
                while (isPlaying.get() && currentPlaybackId == playbackId) {
                    // The short poll lets the loop notice a stop, or a change of playback id,
                    // within about 5 ms.
                    val chunk = audioQueue.poll(5, java.util.concurrent.TimeUnit.MILLISECONDS)
                    if (chunk != null) {
                        val processed = if (aecRef != null && aecRef.isAvailable()) {
                            aecRef.processRenderBytesForPlayback(chunk)
                        } else chunk
                        track.write(processed, 0, processed.size)
                    } else if (isGenerationFinished.get() && audioQueue.isEmpty()) {
                        break
                    }
                }

                // 播放自然结束时通知前端
                if (isPlaying.get() && currentPlaybackId == playbackId) {
                    val params = Arguments.createMap()
                    params.putString("status", "complete")
                    sendEvent("AzureSpeechPlaybackComplete", params)
                }
            } catch (e: Exception) {
                Log.e("AzureSpeech", "Playback error: ${e.message}")
            } finally {
                // 只有当前 playback 真正收尾才把全局标志置 false。
                // 被新 playback 抢占时，新 playback 已接管 isPlaying=true，这里不能把它翻掉。
                currentAudioTrack?.setVolume(1.0f)
                synchronized(this@AzureSpeechModule) {
                    if (currentPlaybackId == playbackId) {
                        isPlaying.set(false)
                    }
                }
            }
        }
    }

    /**
     * Resolves true after the stop has been signalled; the playback threads wind down on their own
     * afterwards.
     */
    @ReactMethod
    fun stopSpeaking(promise: Promise) {
        try {
            stopPlayback()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_STOP_FAILED", "Stop TTS Failed: ${e.message}", e)
        }
    }

    private fun stopPlayback() {
        // Just update flags and signal stop. 
        // The playback threads will detect isPlaying=false and finish spontaneously, 
        // triggering their finally blocks which restore the track volume.
        isPlaying.set(false)
        isGenerationFinished.set(false)
        // Pending chunks are dropped so they are never written to the track, either by this
        // playback or by the next one.
        audioQueue.clear()

        synchronized(this) {
            try {
                // 显式通知 Azure 停止输出。
                synthesizer?.StopSpeakingAsync()
                // pause+flush 会清空 AudioTrack 已缓冲的输出。
                currentAudioTrack?.pause()
                currentAudioTrack?.flush()
            } catch (e: Exception) {}
        }

        // 只有在当前未在识别录音时，才在这里恢复普通音频路由。
        if (!isRecognizing.get()) {
            try {
                if (isBluetoothScoStarted) {
                    // clearCommunicationDevice exists only from API 31, which is why it is gated
                    // on Build.VERSION_CODES.S.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        audioManager.clearCommunicationDevice()
                    }
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                    isBluetoothScoStarted = false
                }
                audioManager.mode = AudioManager.MODE_NORMAL
                reactApplicationContext.currentActivity?.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
                audioManager.isSpeakerphoneOn = false
            } catch (e: Exception) {
                Log.e("AzureSpeech", "Error resetting audio route: ${e.message}")
            }
        }
    }

    /**
     * Works on a background thread because getVoicesAsync is awaited with get(). The promise is
     * settled from that thread with either a voice array or a rejection.
     */
    @ReactMethod
    fun getVoices(promise: Promise) {
        if (currentKey.isEmpty() || currentRegion.isEmpty()) {
            promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
            return
        }

        thread {
            try {
                // Goes through initializeSynthesizer when no synthesizer exists; a standby is
                // promoted there if one is ready.
                if (synthesizer == null) {
                    initializeSynthesizer()
                }
                val currentSynth = synthesizer
                if (currentSynth == null) {
                    promise.reject("E_TTS_INIT_FAILED", "无法初始化TTS合成器")
                    return@thread
                }

                val result = currentSynth.getVoicesAsync("").get()
                // Each voice becomes a map of name, shortName, locale, gender and localName, with
                // gender sent as the enum's name.
                if (result.reason == ResultReason.VoicesListRetrieved) {
                    val voices = Arguments.createArray()
                    for (voice in result.voices) {
                        val voiceInfo = Arguments.createMap()
                        voiceInfo.putString("name", voice.name)
                        voiceInfo.putString("shortName", voice.shortName)
                        voiceInfo.putString("locale", voice.locale)
                        voiceInfo.putString("gender", voice.gender.name)
                        voiceInfo.putString("localName", voice.localName)
                        voices.pushMap(voiceInfo)
                    }
                    promise.resolve(voices)
                } else {
                    promise.reject("E_GET_VOICES_FAILED", "Reason: ${result.reason}")
                }
            } catch (e: Exception) {
                promise.reject("E_GET_VOICES_ERROR", "Get Voices Error: ${e.message}", e)
            }
        }
    }

    /**
     * The source is always replaced. Targets are replaced only when the array is non-null and
     * non-empty, so null or [] keeps the previous list, and null entries are skipped.
     */
    @ReactMethod
    fun setParams(lang: String, targetLangs: ReadableArray?, promise: Promise) {
        this.sourceLanguage = lang
        if (targetLangs != null && targetLangs.size() > 0) {
            this.targetLanguages.clear()
            for (i in 0 until targetLangs.size()) {
                targetLangs.getString(i)?.let { this.targetLanguages.add(it) }
            }
        }
        // Kick off (re)preparing the standby recognizer in the background so the
        // next startRecognition() can reuse a pre-connected instance.
        prepareStandbyRecognizer()
        // Resolves before the standby recognizer is ready; startRecognition simply builds a fresh
        // one if the standby is not finished.
        promise.resolve(0)
    }

    /**
     * An active session resolves 0 without doing anything. Otherwise the microphone is opened
     * first, then a matching standby recognizer is claimed or a cold one is built. Listeners are
     * attached, recognition is started, recording begins, and a new standby is queued for the next
     * session.
     */
    @ReactMethod
    fun startRecognition(promise: Promise) {
        if (currentKey.isEmpty() || currentRegion.isEmpty()) {
            promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
            return
        }
        if (isRecognizing.get()) {
            promise.resolve(0)
            return
        }

        try {
            // Throws when permission is missing or the AudioRecord fails, and the catch below then
            // releases what was opened.
            prepareAudioRecording()

            // Atomically claim standby recognizer if its snapshot params match current settings,
            // otherwise build a fresh one (cold start path).
            val reused: Pair<TranslationRecognizer, PushAudioInputStream>? = synchronized(this) {
                val standby = standbyRecognizer
                val snap = standbyRecognizerLangs
                // Both sides compare as Lists, so a standby matches only the same source and the
                // same targets in the same order.
                if (standby != null && snap != null
                    && snap.first == sourceLanguage
                    && snap.second == targetLanguages.toList()) {
                    // The non-null assertion relies on prepareStandbyRecognizer publishing the
                    // recognizer and its push stream in the same synchronized block.
                    val pair = Pair(standby, standbyRecognizerPushStream!!)
                    standbyRecognizer = null
                    standbyRecognizerPushStream = null
                    standbyRecognizerConnection = null
                    standbyRecognizerLangs = null
                    pair
                } else {
                    // Mismatch or no standby — close and drop the stale one and its snapshot.
                    standbyRecognizerConnection?.close()
                    standbyRecognizer?.close()
                    standbyRecognizerPushStream?.close()
                    standbyRecognizer = null
                    standbyRecognizerPushStream = null
                    standbyRecognizerConnection = null
                    standbyRecognizerLangs = null
                    null
                }
            }

            if (reused != null) {
                recognizer = reused.first
                pushStream = reused.second
                Log.d("AzureSpeech", "♻️ Using pre-connected standby recognizer")
            } else {
                // The cold path builds the same configuration as prepareStandbyRecognizer, so a
                // reused recognizer and a cold one behave alike.
                val config = SpeechTranslationConfig.fromSubscription(currentKey, currentRegion)
                config.speechRecognitionLanguage = sourceLanguage
                for (lang in targetLanguages) {
                    config.addTargetLanguage(lang)
                }
                // 16 kHz, 16-bit, mono matches the AudioRecord format that prepareAudioRecording
                // opens.
                val format = AudioStreamFormat.getWaveFormatPCM(16000, 16.toShort(), 1.toShort())
                pushStream = AudioInputStream.createPushStream(format)
                val audioConfig = AudioConfig.fromStreamInput(pushStream)
                recognizer = TranslationRecognizer(config, audioConfig)
                Log.d("AzureSpeech", "⚡ Created new recognizer (no standby available)")
            }

            // Listeners are added on every start, to a recognizer that is either new or was just
            // claimed from standby. Recognizing and recognized events both restart the no-speech
            // window.
            recognizer?.let { rec ->
                rec.recognizing.addEventListener { _, e ->
                    startNoSpeechTimer()
                    handleResult(e, false)
                }
                rec.recognized.addEventListener { _, e ->
                    startNoSpeechTimer()
                    handleResult(e, true)
                }
                rec.canceled.addEventListener { _, e -> handleCanceled(e) }
                // When reused: pre-connected (connection warmed via openConnection), not awaited.
                // When fresh: standard cold start, awaited.
                if (reused != null) {
                    rec.startContinuousRecognitionAsync()
                } else {
                    rec.startContinuousRecognitionAsync()?.get()
                }
            }

            // The flag has to be true before startRecordingThread, because the default loop
            // condition reads it and would otherwise exit immediately.
            isRecognizing.set(true)
            startRecordingThread()

            // Immediately rebuild standby for the next session so repeated taps are instant.
            prepareStandbyRecognizer()

            startNoSpeechTimer()
            promise.resolve(true)
        } catch (e: Exception) {
            // This releases the microphone and clears isRecognizing; a recognizer that was already
            // started is not stopped here.
            stopAudioRecording()
            promise.reject("E_START_FAILED", "启动识别失败: ${e.message}", e)
        }
    }

    /**
     * The flag is cleared before the recognizer stops, so the cancellation caused by stopping is
     * ignored by handleCanceled. The promise resolves before the SDK has finished stopping.
     */
    @ReactMethod
    fun stopRecognition(promise: Promise) {
        if (!isRecognizing.get()) {
            promise.resolve(0)
            return
        }

        try {
            isRecognizing.set(false)
            stopAudioRecording()
            stopNoSpeechTimer()
            promise.resolve(0)

            // The recognizer is read here, so a start that follows at once cannot have its own
            // recognizer stopped; this one is closed once it has stopped.
            val stopping = recognizer
            // Stopping and closing run off the bridge thread, and failures are only logged.
            thread {
                try {
                    stopping?.stopContinuousRecognitionAsync()?.get()
                    stopping?.close()
                } catch (e: Exception) {
                    Log.e("AzureSpeech", "Async stop recognition error: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // The rejection itself is guarded, so a promise that has already resolved cannot throw
            // out of this method.
            try {
                promise.reject("E_STOP_FAILED", "停止识别异常: ${e.message}", e)
            } catch (err2: Exception) {}
        }
    }

    /**
     * A session already running resolves true without doing anything. Otherwise TTS is stopped,
     * the microphone is opened, a recognizer with continuous language detection over sourceLangs
     * is built with listeners, started, and fed by a recording thread that runs while
     * isAutoTranslating is true.
     */
    @ReactMethod
    fun startAutoTranslation(sourceLangs: ReadableArray, targetLangs: ReadableArray, promise: Promise) {
        if (currentKey.isEmpty() || currentRegion.isEmpty()) {
            promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
            return
        }
        if (isAutoTranslating.get()) {
            promise.resolve(true)
            return
        }

        val autoDetectLangs = ArrayList<String>()
        for (i in 0 until sourceLangs.size()) {
            sourceLangs.getString(i)?.let { autoDetectLangs.add(it) }
        }
        val targetLangsList = ArrayList<String>()
        for (i in 0 until targetLangs.size()) {
            targetLangs.getString(i)?.let { targetLangsList.add(it) }
        }
        // Replaces the shared target list. That also changes handleResult's first target and the
        // snapshot comparison used for standby recognizers.
        targetLanguages = ArrayList(targetLangsList)

        // Setting currentPlaybackId to null under the monitor makes the running pump and playback
        // loop exit, because their id no longer matches. Their finally block then leaves isPlaying
        // alone, since it has already been set false here.
        synchronized(this) {
            // If TTS is currently playing, stop it immediately
            if (isPlaying.get()) {
                synthesizer?.StopSpeakingAsync()
                isPlaying.set(false)
                isGenerationFinished.set(true)
            }

            // Reset playback ID to stop any lingering audio threads from previous sessions
            currentPlaybackId = null

            // Mark auto-translation as active
            isAutoTranslating.set(true)
        }

        try {
            // Runs after isAutoTranslating is set, so the catch below can undo both.
            prepareAudioRecording()

            val config = SpeechTranslationConfig.fromSubscription(currentKey, currentRegion)
            config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
            config.setProperty("SpeechServiceConnection_LanguageIdPriority", "Accuracy")
            // A phrase ends after 700 ms of silence.
            config.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "700")
            // Asks the service for stable partial translations, so live captions change less
            // between recognizing events.
            config.setProperty(PropertyId.SpeechServiceResponse_TranslationRequestStablePartialResult, "true")
            config.setProperty(PropertyId.SpeechServiceResponse_ProfanityOption, "raw")
            for (lang in targetLangsList) {
                config.addTargetLanguage(lang)
            }

            Log.d("AzureSpeech", "Auto-Detect sourceLangs: $autoDetectLangs, targetLangs: $targetLangsList")
            val autoDetectConfig = AutoDetectSourceLanguageConfig.fromLanguages(autoDetectLangs)
            val format = AudioStreamFormat.getWaveFormatPCM(16000, 16.toShort(), 1.toShort())
            pushStream = AudioInputStream.createPushStream(format)
            val audioConfig = AudioConfig.fromStreamInput(pushStream)
            // The three-argument constructor enables detection among the given source languages
            // instead of using one fixed language.
            val autoRecognizer = TranslationRecognizer(config, autoDetectConfig, audioConfig)

            // 保存最近一次 recognized 事件识别出的语言，供不带该属性的 recognizing 事件使用。
            val languageLock = Any()
            var lastDetectedLanguage: String? = null

            // Takes the part before the first hyphen, in lower case: "zh-Hans" gives "zh" and
            // "EN-us" gives "en".
            fun languagePrefix(code: String): String {
                return code.split("-").firstOrNull()?.lowercase() ?: code.lowercase()
            }

            // 抽出两端共享的翻译提取逻辑。优先选语言前缀与 detected 不同的 target；其次选与 detected 不同的 target；
            // 再退回任一有译文的 target；最后取任意一条译文。
            fun pickTranslation(
                translationsMap: Map<String, String>,
                detected: String?,
            ): Pair<String, String>? {
                // With no detected language, the first target, in list order, that has a
                // translation is used.
                if (detected.isNullOrEmpty()) {
                    return targetLangsList
                        .mapNotNull { tl -> translationsMap[tl]?.let { tl to it } }
                        .firstOrNull()
                }
                // Example: targets ["zh-Hans","en"] and detected "en-US". The prefix is "en", so
                // "zh-Hans" is the first target with a different prefix. If it has no translation,
                // the second step takes the first target not equal to "en-US", which is again
                // "zh-Hans", and after that any target with text.
                val detectedLangPrefix = languagePrefix(detected)
                return targetLangsList
                    .firstOrNull { tl -> languagePrefix(tl) != detectedLangPrefix }
                    ?.let { tl -> translationsMap[tl]?.let { tl to it } }
                    ?: targetLangsList
                        .firstOrNull { tl ->
                            tl != detected
                        }
                        ?.let { tl -> translationsMap[tl]?.let { tl to it } }
                    ?: targetLangsList
                        .mapNotNull { tl -> translationsMap[tl]?.let { tl to it } }
                        .firstOrNull()
                    ?: translationsMap.entries.firstOrNull()?.let { it.key to it.value }
            }

            // 波动过程中的 live 字幕。detected 来自 event-level property 或最后一次确认识别。
            autoRecognizer.speechStartDetected.addEventListener { _, _ ->
                Log.d("AzureSpeech", "Speech Start Detected - Resetting no-speech timer")
                // The start of speech restarts the no-speech window before any text arrives.
                startNoSpeechTimer()
            }
            autoRecognizer.recognizing.addEventListener { _, e ->
                startNoSpeechTimer()
                // Only TranslatingSpeech results produce partial onSpeechTranslated events; other
                // reasons are dropped.
                if (e.result.reason == ResultReason.TranslatingSpeech) {
                    val eventLangResult = e.result.properties?.getProperty(
                        PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult
                    )
                    // 优先用事件自己的语言，缺失时退回到保存的 lastDetectedLanguage。
                    val detected = if (eventLangResult.isNullOrEmpty()) {
                        synchronized(languageLock) { lastDetectedLanguage }
                    } else eventLangResult
                    val translationsMap = e.result.translations
                    // Missing translations yield empty strings, so JavaScript always receives all
                    // five keys.
                    val (pickedLang, translatedText) = translationsMap?.let {
                        pickTranslation(it, detected)
                    } ?: Pair("", "")
                    val params = Arguments.createMap().apply {
                        putString("detected", detected ?: "")
                        putString("original", e.result.text ?: "")
                        putString("translated", translatedText)
                        putString("targetLang", pickedLang)
                        putBoolean("isFinal", false)
                    }
                    sendEvent("onSpeechTranslated", params)
                }
            }

            // 整句确认。同一份数据同时填充 recognizing 共享语言持有器。
            autoRecognizer.recognized.addEventListener { _, e ->
                startNoSpeechTimer()
                // Only TranslatedSpeech produces a final event. NoMatch is only logged, and any
                // other reason is dropped.
                if (e.result.reason == ResultReason.TranslatedSpeech) {
                    val detectedLang = e.result.properties?.getProperty(
                        PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult
                    )
                    // Only a non-empty language overwrites the stored one, so a final result
                    // without the property keeps the earlier value for later partials.
                    if (!detectedLang.isNullOrEmpty()) {
                        synchronized(languageLock) {
                            lastDetectedLanguage = detectedLang
                        }
                    }
                    Log.d("AzureSpeech", "Recognized: detected=$detectedLang, text=${e.result.text}")

                    var translatedText = ""
                    var targetLang = ""
                    // The final event carries every translation, in addition to the one chosen by
                    // pickTranslation.
                    val translationsMap = Arguments.createMap()

                    e.result.translations?.let { map ->
                        for ((lang, text) in map) {
                            translationsMap.putString(lang, text)
                        }
                        pickTranslation(map, detectedLang)?.let { (lang, text) ->
                            targetLang = lang
                            translatedText = text
                        }
                    }

                    val params = Arguments.createMap().apply {
                        putString("detected", detectedLang ?: "")
                        putString("original", e.result.text ?: "")
                        putString("translated", translatedText)
                        putString("targetLang", targetLang)
                        putMap("translations", translationsMap)
                        putBoolean("isFinal", true)
                    }
                    sendEvent("onSpeechTranslated", params)
                } else if (e.result.reason == ResultReason.NoMatch) {
                    Log.d("AzureSpeech", "NoMatch: speech detected but could not be recognized")
                }
            }

            // Reports a cancellation only while the session is marked active. A stop requested by
            // the user clears the flag first, so its cancellation is ignored here.
            autoRecognizer.canceled.addEventListener { _, e ->
                // Ignore cancellation events if we are not actively auto-translating.
                if (!isAutoTranslating.get()) {
                    return@addEventListener
                }

                val errorDetails = e.errorDetails ?: "Unknown error"
                Log.d("AzureSpeech", "Canceled: reason=${e.reason}, errorCode=${e.errorCode}, details=$errorDetails")
                
                // Only real errors are reported and end the session. Clearing isAutoTranslating
                // ends the recording thread, whose loop condition is that flag, and
                // stopAudioRecording releases the microphone and the audio mode.
                if (e.errorCode != CancellationErrorCode.NoError) {
                    val params = Arguments.createMap().apply {
                        putInt("reason", e.reason.ordinal)
                        putInt("errorCode", e.errorCode.ordinal)
                        putString("errorDetails", errorDetails)
                    }
                    sendEvent("AzureSpeechError", params)
                    isAutoTranslating.set(false)
                    stopAudioRecording()
                }
            }

            // Ends the session locally if the service stops while the flag is still set. After
            // stopAutoTranslation the flag is already false, so teardown does not run twice.
            autoRecognizer.sessionStopped.addEventListener { _, _ ->
                Log.d("AzureSpeech", "Auto-Translation session stopped")
                stopNoSpeechTimer()
                if (isAutoTranslating.get()) {
                    isAutoTranslating.set(false)
                    stopAudioRecording()
                }
            }

            // Awaited, so the previous recognizer is closed only after the new one has started.
            autoRecognizer.startContinuousRecognitionAsync().get()
            autoTranslationRecognizer?.close()
            autoTranslationRecognizer = autoRecognizer
            // The loop condition is replaced so that capture continues for as long as
            // auto-translation is active.
            startRecordingThread { isAutoTranslating.get() }
            startNoSpeechTimer()

            promise.resolve(true)
        } catch (e: Exception) {
            // Undoes the flag and the microphone setup; a recognizer built but not yet assigned is
            // not kept.
            isAutoTranslating.set(false)
            stopAudioRecording()
            promise.reject("E_START_FAILED", "启动互译失败: ${e.message}", e)
        }
    }

    /**
     * Resolves true whether or not a session was running. The recognizer is stopped on a
     * background thread but not closed; it is closed when the next startAutoTranslation replaces
     * it or when the module is destroyed.
     */
    @ReactMethod
    fun stopAutoTranslation(promise: Promise) {
        val recognizerLocal = autoTranslationRecognizer
        if (recognizerLocal != null && isAutoTranslating.get()) {
            stopNoSpeechTimer()
            isAutoTranslating.set(false)
            stopAudioRecording()

            promise.resolve(true)

            thread {
                try {
                    recognizerLocal.stopContinuousRecognitionAsync()?.get()
                } catch (e: Exception) {
                    Log.e("AzureSpeech", "Async stop auto-translation error: ${e.message}")
                }
            }
        } else {
            promise.resolve(true)
        }
    }

    /**
     * Cancels any pending timer, then schedules a new 5 s task, but only while a recognition flow
     * is active. When the task fires during playback it just reschedules. Otherwise it emits
     * AzureSpeechNoSpeechDetected and reschedules, so the event repeats every 5 s of silence until
     * a flow stops.
     */
    private fun startNoSpeechTimer() {
        stopNoSpeechTimer()
        if (!isRecognizing.get() && !isAutoTranslating.get()) {
            return
        }

        try {
            // Each Timer has its own thread, which cancel() ends; stopNoSpeechTimer cancels it
            // before every replacement.
            noSpeechTimer = Timer()
            noSpeechTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // Double check flags in timer thread in case they changed
                    if (!isRecognizing.get() && !isAutoTranslating.get()) {
                        stopNoSpeechTimer()
                        return
                    }

                    // If we are currently playing audio, don't trigger the no-speech event
                    // since this causes the UI to revert to "Start" prematurely.
                    if (isPlaying.get()) {
                        // Keep timer running for next check
                        startNoSpeechTimer()
                        return
                    }

                    try {
                        // Emitted directly with a null payload, because sendEvent requires a
                        // WritableMap.
                        reactApplicationContext
                            .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit("AzureSpeechNoSpeechDetected", null)
                        Log.d("AzureSpeech", "⏳ No speech detected for 5 seconds.")
                    } catch (e: Exception) {
                        Log.e("AzureSpeech", "Error emitting event", e)
                    }
                    // Rescheduling after the emit keeps the check running for as long as the flow
                    // stays active.
                    startNoSpeechTimer()
                }
            }, NO_SPEECH_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.e("AzureSpeech", "Error starting no speech timer", e)
        }
    }

    private fun stopNoSpeechTimer() {
        try {
            noSpeechTimer?.cancel()
            noSpeechTimer = null
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * True while either flow has the microphone; it drives TTS ducking.
     */
    private fun isRecording(): Boolean {
        return isRecognizing.get() || isAutoTranslating.get()
    }

    /**
     * Steps, in order: permission check, communication mode and route, AEC start for "phone",
     * AudioRecord creation, Bluetooth input polling for "device", the noise suppressor, start of
     * capture, and TTS ducking. It throws on missing permission or failed initialization, and
     * callers catch this and call stopAudioRecording.
     */
    private fun prepareAudioRecording() {
        if (reactApplicationContext.applicationContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw Exception("麦克风权限未授予")
        }

        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        updateAudioRoute()

        // Initialize AEC3
        if (aec3Manager == null) {
            aec3Manager = AEC3Manager()
            Log.d("AzureSpeech", "AEC3Manager initialized: ${aec3Manager?.isAvailable()}")
        }
        
        // aec3Manager.start() is called only for the "phone" source.
        if (audioSource == "phone") {
            aec3Manager?.start()
        }

        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val originalBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // The minimum buffer is doubled so reads of 3200 bytes in the recording thread have
        // headroom.
        val increasedBufferSize = originalBufferSize * 2
        
        // "phone" (Speakerphone) uses VOICE_COMMUNICATION for system-level echo cancellation,
        // any other source records from the plain MIC
        val audioSourceType = if (audioSource == "phone") {
            android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION
        } else {
            android.media.MediaRecorder.AudioSource.MIC
        }

        audioRecord = AudioRecord(
            audioSourceType,
            sampleRate,
            channelConfig,
            audioFormat,
            increasedBufferSize
        )

        // The AudioRecord is already stored in the field when this throws, and the caller's
        // stopAudioRecording releases it.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            throw Exception("AudioRecord 初始化失败")
        }

        // Apply preferred device logic (Retry/Wait for Bluetooth if necessary)
        var bestInputDevice: AudioDeviceInfo? = null
        // Up to 10 polls, 200 ms apart, for an SCO input; this can block the caller for about 2 s
        // while SCO comes up.
        if (audioSource == "device") {
            val maxRetries = 10
            for (i in 0 until maxRetries) {
                val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                bestInputDevice = inputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (bestInputDevice != null) break
                Thread.sleep(200)
            }
        }
        
        // Without a match the recorder keeps the system's default input.
        if (bestInputDevice != null) {
            val success = audioRecord?.setPreferredDevice(bestInputDevice)
            Log.d("AzureSpeech", "录音设备绑定 (${bestInputDevice.type}): $success")
        }

        // Release old NS if present
        noiseSuppressor?.release()
        noiseSuppressor = null

        // Attempt to enable NoiseSuppressor only if AEC is not providing it
        val sessionId = audioRecord?.audioSessionId
        // The platform noise suppressor is used only when AEC3Manager reports that it is
        // unavailable, and never for session id 0.
        val aecAvailable = aec3Manager?.isAvailable() ?: false
        
        if (sessionId != null && sessionId != 0 && !aecAvailable && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId)
            noiseSuppressor?.enabled = true
        }

        audioRecord?.startRecording()

        // Lower TTS volume if a playback is running while recording starts
        if (isPlaying.get()) {
            updateAudioRoute() // Also contains logic to ensure volume stream is correct
            currentAudioTrack?.let { track ->
                applyAudioTrackRouting(track) // Re-apply routing after mode change to voice call
                track.setVolume(TTS_VOLUME_WHEN_RECORDING)
            }
        }
    }

    /**
     * Runs on its own thread. It exits when the credentials are empty or when a standby already
     * matches the current parameters. Otherwise it closes any stale standby, builds and connects a
     * new recognizer outside the lock, and publishes all four standby fields together under the
     * monitor.
     */
    private fun prepareStandbyRecognizer() {
        thread(name = "AzureSpeechStandbyReco") {
            if (currentKey.isEmpty() || currentRegion.isEmpty()) return@thread

            // Skip if standby already exists for the current params.
            val skip = synchronized(this@AzureSpeechModule) {
                // The same source-and-order comparison that startRecognition uses when claiming a
                // standby.
                standbyRecognizer != null && standbyRecognizerLangs != null
                    && standbyRecognizerLangs!!.first == sourceLanguage
                    && standbyRecognizerLangs!!.second == targetLanguages.toList()
            }
            if (skip) return@thread

            // Close and drop any stale standby from a different language config.
            synchronized(this@AzureSpeechModule) {
                standbyRecognizerConnection?.close()
                standbyRecognizer?.close()
                standbyRecognizerPushStream?.close()
                standbyRecognizer = null
                standbyRecognizerPushStream = null
                standbyRecognizerConnection = null
                standbyRecognizerLangs = null
            }

            try {
                val config = SpeechTranslationConfig.fromSubscription(currentKey, currentRegion)
                config.speechRecognitionLanguage = sourceLanguage
                for (lang in targetLanguages) {
                    config.addTargetLanguage(lang)
                }
                val format = AudioStreamFormat.getWaveFormatPCM(16000, 16.toShort(), 1.toShort())
                val stream = AudioInputStream.createPushStream(format)
                val audioConfig = AudioConfig.fromStreamInput(stream)
                val recognizer = TranslationRecognizer(config, audioConfig)

                // Warm the connection without firing startContinuousRecognitionAsync.
                val connection = Connection.fromRecognizer(recognizer)
                // Passing true warms a connection for continuous recognition without starting
                // recognition.
                connection.openConnection(true)

                // Published under the monitor, so startRecognition either claims the complete set
                // or finds none of it.
                synchronized(this@AzureSpeechModule) {
                    standbyRecognizer = recognizer
                    standbyRecognizerPushStream = stream
                    standbyRecognizerConnection = connection
                    standbyRecognizerLangs = Pair(sourceLanguage, targetLanguages.toList())
                }
                Log.d("AzureSpeech", "✅ Standby recognizer pre-connected (src=$sourceLanguage, targets=$targetLanguages)")
            } catch (e: Exception) {
                Log.e("AzureSpeech", "⚠️ Failed to prepare standby recognizer: ${e.message}")
            }
        }
    }

    /**
     * The loop condition defaults to isRecognizing; auto-translation passes isAutoTranslating
     * instead. Each read is awaited, copied to its exact length, run through AEC when available,
     * and written to the current push stream. A negative read or any exception ends the loop.
     */
    private fun startRecordingThread(
        condition: () -> Boolean = { isRecognizing.get() }
    ) {
        recordingThread = thread {
            // 3200 bytes is 1600 samples of 16-bit mono, which is 100 ms at 16 kHz.
            val buffer = ByteArray(3200)
            val aec = aec3Manager
            
            while (condition()) {
                try {
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    if (read > 0) {
                        var finalData = buffer.copyOf(read)
                        
                        if (aec != null && aec.isAvailable()) {
                            // Process AEC
                            finalData = aec.processCaptureBytes(finalData)
                            
                            // Note: Render reference is provided via playback pipeline
                        }
                        
                        // pushStream is read from the field on every pass, so once
                        // stopAudioRecording sets it to null, no further frames are written.
                        pushStream?.write(finalData)
                    } else if (read < 0) {
                        break
                    }
                } catch (e: Exception) {
                    break
                }
            }
        }
    }

    /**
     * Clears isRecognizing, which ends the default recording loop; the auto-translation paths
     * clear their own flag before calling this. It waits for the thread, releases the suppressor,
     * the recorder and the push stream, and restores either playback volume or normal audio mode,
     * depending on isPlaying.
     */
    private fun stopAudioRecording() {
        try {
            isRecognizing.set(false)

            // Join the recording thread & close the resources
            recordingThread?.join(1000)
            recordingThread = null

            noiseSuppressor?.release()
            noiseSuppressor = null
            
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            pushStream?.close()
            pushStream = null

            // Playback restoration logic:
            // If we are currently playing, we MUST ensure AudioTrack volume is restored.
            if (isPlaying.get()) {
                updateAudioRoute()
                
                currentAudioTrack?.let { track ->
                    applyAudioTrackRouting(track)
                    // Restore full TTS volume
                    track.setVolume(1.0f)
                }
                Log.d("AzureSpeech", "Recording stopped, TTS volume restored")
            }

            // 录音结束的音频清理：只有当 TTS 也没在播放时才做。
            if (!isPlaying.get()) {
                if (isBluetoothScoStarted) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        audioManager.clearCommunicationDevice()
                    }
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                    isBluetoothScoStarted = false
                }
                audioManager.mode = AudioManager.MODE_NORMAL
                reactApplicationContext.currentActivity?.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
                audioManager.isSpeakerphoneOn = false
            } else {
                Log.d("AzureSpeech", "Keeping audio route for active playback after recording stop")
            }
        } catch (e: Exception) {
            Log.e("AzureSpeech", "Error in stopAudioRecording: ${e.message}")
        }
    }

    /**
     * Always switches to communication mode, turns the speakerphone on and binds the volume keys
     * to the voice-call stream. "phone" then stops SCO and, on API 31 and later, selects the
     * speaker or else the earpiece. Other sources turn the speakerphone off and start SCO when it
     * is available off-call and not yet on.
     */
    private fun updateAudioRoute() {
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
            reactApplicationContext.currentActivity?.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

            val sdkInt = android.os.Build.VERSION.SDK_INT
            if (audioSource == "phone") {
                // Force Speakerphone for Internal Mic
                if (isBluetoothScoStarted || audioManager.isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    audioManager.isBluetoothScoOn = false
                    isBluetoothScoStarted = false
                }
                if (sdkInt >= android.os.Build.VERSION_CODES.S) {
                    val devices = audioManager.getAvailableCommunicationDevices()
                    val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    if (speaker != null) audioManager.setCommunicationDevice(speaker)
                }
            } else {
                // Route to Bluetooth for External Mic
                audioManager.isSpeakerphoneOn = false
                if (audioManager.isBluetoothScoAvailableOffCall && !audioManager.isBluetoothScoOn) {
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                    // Set only when SCO was started here, so the teardown paths stop only SCO this
                    // module turned on.
                    isBluetoothScoStarted = true
                }
                if (sdkInt >= android.os.Build.VERSION_CODES.S) {
                    val devices = audioManager.getAvailableCommunicationDevices()
                    val bt = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    if (bt != null) audioManager.setCommunicationDevice(bt)
                }
            }
        } catch (e: Exception) {
            Log.e("AzureSpeech", "Failed to update audio route: ${e.message}")
        }
    }

    /**
     * Emits through RCTDeviceEventEmitter, and JavaScript listeners receive the event under
     * eventName.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
