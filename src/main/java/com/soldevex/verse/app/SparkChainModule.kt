/*
 * Exposes a React Native module that drives the SDK's RTASR, ITS, OnlineTTS and LLM objects and
 * reports their asynchronous results to JavaScript as device events. initSDK must succeed first;
 * each per-service init method then creates and holds one instance, and the other methods reject
 * with a *_NOT_INIT code until that instance exists. For RTASR the module also captures 16 kHz
 * mono PCM from an AudioRecord on a background thread, routes audio to the speaker or a Bluetooth
 * SCO input according to a stored audio_source preference, and runs a repeating five-second
 * no-speech timer. Stopping RTASR ends capture at once but defers the SDK stop by 2500 ms on a
 * dedicated HandlerThread, and a later start cancels or flushes that pending stop under a shared
 * lock. A companion object publishes the live instance so other modules can query recording state
 * and the AEC3Manager.
 */
package com.soldevex.verse.app

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.iflytek.sparkchain.core.LLM
import com.iflytek.sparkchain.core.LLMCallbacks
import com.iflytek.sparkchain.core.LLMConfig
import com.iflytek.sparkchain.core.LLMError
import com.iflytek.sparkchain.core.LLMEvent
import com.iflytek.sparkchain.core.LLMFactory
import com.iflytek.sparkchain.core.LLMResult
import com.iflytek.sparkchain.core.LLMTools
import com.iflytek.sparkchain.core.Memory
import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig
import com.iflytek.sparkchain.core.its.ITS
import com.iflytek.sparkchain.core.its.ITSCallbacks
import com.iflytek.sparkchain.core.its.TransType
import com.iflytek.sparkchain.core.rtasr.RTASR
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks
import com.iflytek.sparkchain.core.tts.OnlineTTS
import com.iflytek.sparkchain.core.tts.TTS
import com.iflytek.sparkchain.core.tts.TTSCallbacks
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class SparkChainModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Set only after SparkChain init returns 0 and cleared by unInitSDK; every per-service init
     * method checks it before creating anything.
     */
    private var isInitialized = false
    /**
     * Created by initRTASR; start, stop, write and parameter calls all go through this reference,
     * and the capture thread keeps its own captured copy for the whole session.
     */
    private var mRTASR: RTASR? = null
    private var mITS: ITS? = null
    private var mTTS: OnlineTTS? = null
    private var mLLM: LLM? = null
    /**
     * Recorder for the current capture session; startRTASRRecording stops and releases any
     * leftover one before creating a new one, and the deferred-release thread in
     * stopRTASRRecording compares against this field by identity.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Single flag for whether capture runs: set true only after startRecording, set false first in
     * stopRTASRRecording, and polled by the capture loop, the no-speech timer and the companion
     * queries, which is why it is internal.
     */
    internal val isRTASRRecording = AtomicBoolean(false)
    /**
     * Joined for up to 1000 ms when capture stops.
     */
    private var recordingThread: Thread? = null
    /**
     * Milliseconds without an RTASR result before RTASRNoSpeechDetected is emitted.
     */
    private val NO_SPEECH_TIMEOUT_MS = 5000L
    private var noSpeechTimer: Timer? = null

    // 缓存当前的音频源（"phone" 或 "device"）
    private var audioSource: String = "phone"

    // 回声消除器（仅手机模式使用）
    private var aec3Manager: AEC3Manager? = null

    // 蓝牙SCO连接状态追踪（用于正确清理）
    private var isBluetoothScoStarted: Boolean = false

    /**
     * Static access for other native modules; each query returns null or false unless a module is
     * registered and currently capturing.
     */
    companion object {
        /**
         * Volatile so a registration or unregistration made on one thread is seen by queries made
         * from another.
         */
        @Volatile private var instance: SparkChainModule? = null

        /**
         * Called from this class's init block, so the most recently constructed module is the one
         * returned.
         */
        fun registerInstance(module: SparkChainModule) {
            instance = module
        }

        /**
         * Called first in onCatalystInstanceDestroy so queries stop reaching a module that is
         * being torn down.
         */
        fun unregisterInstance() {
            instance = null
        }

        /**
         * 获取当前活跃的 AEC3Manager 实例
         * 仅在以下条件同时满足时返回有效 Manager，否则返回 null：
         * 1. RTASR 正在录音
         * 2. 当前音频源为手机模式
         * 3. AEC Manager 已初始化并可用
         */
        fun getAec3ManagerForPlayback(): AEC3Manager? {
            val mod = instance ?: return null
            if (!mod.isRTASRRecording.get()) return null
            // Re-reads the preference before checking, so the answer follows the stored
            // audio_source value rather than only the cached field.
            mod.syncAudioSourceFromPrefs()
            if (mod.audioSource != "phone") return null
            // Example: capturing in phone mode with an available manager returns it; in device
            // mode, or when isAvailable is false, null comes back even while capturing.
            return mod.aec3Manager?.takeIf { it.isAvailable }
        }

        /**
         * 获取 RTASR 当前音频源模式，仅在 RTASR 录音时返回有效值
         */
        fun getAudioSourceForPlayback(): String? {
            val mod = instance ?: return null
            if (!mod.isRTASRRecording.get()) return null
            mod.syncAudioSourceFromPrefs()
            // The stored string is returned as is, so values other than phone or device pass
            // through unchanged.
            return mod.audioSource
        }

        /**
         * 查询 RTASR 是否正在录音（供其他模块判断麦克风是否被占用）
         */
        fun isRTASRCurrentlyRecording(): Boolean {
            // False when no module is registered.
            return instance?.isRTASRRecording?.get() ?: false
        }
    }

    // 延迟停止进行中的标志
    private val isStoppingRTASR = AtomicBoolean(false)
    /**
     * Set by stopTTS and cleared by synthesizeText; while set, TTS onResult drops results instead
     * of emitting them, while onError is not gated by it.
     */
    private val isTTSStopped = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 互斥锁：确保 start/stop/delayedStop 的并发安全
    private val rtasrSessionLock = Any()
    
    // 延迟停止所用的后台线程
    private val rtasrDelayedStopThread = HandlerThread("SparkChain-RTASR-DelayedStop").apply { start() }
    /**
     * Handler on the thread started above; delayed SDK stops are posted here and run on that
     * thread, off the caller's thread.
     */
    private val rtasrDelayedStopHandler = Handler(rtasrDelayedStopThread.looper)
    /**
     * The one outstanding delayed-stop task, or null; replaced and cleared under rtasrSessionLock
     * by every path except module destroy.
     */
    private var pendingDelayedStopRunnable: Runnable? = null

    /**
     * Must run before rtasr.start: it cancels a delayed stop that has not fired and, if a
     * stopRTASR is still in progress, performs that SDK stop now so the old session ends before
     * the new one begins. Example: stopRTASR at t=0 and startRTASR at t=1000 ms; the 2500 ms task
     * is removed and rtasr.stop() runs synchronously here.
     */
    private fun prepareRtasrSessionForStart() {
        synchronized(rtasrSessionLock) {
            pendingDelayedStopRunnable?.let { rtasrDelayedStopHandler.removeCallbacks(it) }
            pendingDelayedStopRunnable = null
            if (isStoppingRTASR.get()) {
                // With no RTASR object there is nothing to stop, so only the flag is cleared.
                val rtasr = mRTASR ?: run {
                    isStoppingRTASR.set(false)
                    return
                }
                // A failing stop is logged and the flag is still cleared, so later stopRTASR calls
                // are not short-circuited by a stale in-progress flag.
                try {
                    rtasr.stop()
                } catch (e: Exception) {
                    Log.e("SparkChain", "prepareRtasrSessionForStart: rtasr.stop failed", e)
                }
                isStoppingRTASR.set(false)
            }
        }
    }

    /**
     * 延迟 RTASR_DELAYED_STOP_MS 后停止 RTASR 会话，替换尚未执行的延迟停止任务。
     */
    private fun scheduleDelayedRtasrStop(rtasr: RTASR) {
        // Replaces rather than stacks: any earlier pending task is removed before the new one is
        // posted.
        synchronized(rtasrSessionLock) {
            pendingDelayedStopRunnable?.let { rtasrDelayedStopHandler.removeCallbacks(it) }
            pendingDelayedStopRunnable = Runnable {
                // Runs on the HandlerThread; taking the same lock keeps it from interleaving with
                // prepareRtasrSessionForStart or stopRTASRImmediately.
                synchronized(rtasrSessionLock) {
                    try {
                        rtasr.stop()
                    } catch (e: Exception) {
                        Log.e("SparkChain", "delayed rtasr.stop failed", e)
                    } finally {
                        // Cleared in finally so a failed stop still leaves the module ready for
                        // the next stopRTASR.
                        isStoppingRTASR.set(false)
                        pendingDelayedStopRunnable = null
                    }
                }
            }
            // Fires 2500 ms after stopRTASR resolved, unless a start or an immediate stop removes
            // it first.
            rtasrDelayedStopHandler.postDelayed(pendingDelayedStopRunnable!!, RTASR_DELAYED_STOP_MS)
        }
    }

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName(): String = "SparkChain"

    /**
     * Teardown order: unregister, drop the pending delayed stop and quit its thread, then, if the
     * SDK was initialized, end capture and stop and drop each SDK object.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        unregisterInstance()

        // 销毁前取消待执行的延迟 stop，避免模块销毁后操作已停止的 SDK
        pendingDelayedStopRunnable?.let { rtasrDelayedStopHandler.removeCallbacks(it) }
        pendingDelayedStopRunnable = null
        // quitSafely lets messages already due run and discards delayed ones; the delayed stop was
        // removed just above as well.
        rtasrDelayedStopThread.quitSafely()

        if (isInitialized) {
            stopRTASRRecording()
            // stopRTASRRecording only ends local capture, so the SDK session is stopped separately
            // right after it.
            mRTASR?.stop()
            mRTASR = null
            mITS = null
            mTTS?.stop()
            mTTS = null
            mLLM?.stop()
            mLLM = null
            
            // 清理防护标志
            isStoppingRTASR.set(false)
        }
    }

    //region ========== RTASR 相关 ==========
    private val RTASR_DELAYED_STOP_MS = 2500L

    /**
     * Settles the caller's promise itself: resolves 0 once capture runs, rejects on missing
     * permission, a capture already running, missing RTASR, a failed AudioRecord init or any
     * exception. Steps run in a fixed order: route audio, drop any old recorder, size the buffer,
     * start AEC3Manager in phone mode, create and bind the recorder, then start the capture
     * thread. In device mode it sleeps on the calling thread while waiting for SCO, about 3 s in
     * the worst case.
     */
    private fun startRTASRRecording(promise: Promise) {
        try {
            val audioPermission = android.Manifest.permission.RECORD_AUDIO
            if (reactApplicationContext.applicationContext.checkSelfPermission(
                    audioPermission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                promise.reject(
                    "E_MICROPHONE_PERMISSION_DENIED",
                    "麦克风权限未授予，请在应用设置中允许麦克风访问权限"
                )
                return
            }

            // Checked after permission and before any audio routing, so a second start while
            // capturing changes nothing.
            if (isRTASRRecording.get()) {
                promise.reject("E_ALREADY_RECORDING", "RTASR已经在录音中")
                return
            }

            val rtasr = mRTASR ?: run {
                promise.reject("E_RTASR_NOT_INIT", "RTASR未初始化")
                return
            }
            
            // 在创建录音器之前，配置蓝牙 SCO
            updateAudioRoute()
            
            // isBluetoothScoStarted is only true once updateAudioRoute has started SCO in device
            // mode, so phone mode never takes this wait.
            if (audioSource == "device" && isBluetoothScoStarted) {
                // 等待 SCO 完全建立
                Log.d("SparkChain", "Waiting for Bluetooth SCO link stabilization...")
                try { Thread.sleep(500) } catch (e: Exception) {}
            }

            // 清理旧的 Recorder
            if (audioRecord != null) {
                // A recorder can be left over from a stop that deferred its release during
                // playback; it is stopped and released here, and the deferred thread's identity
                // check then skips it.
                try {
                    if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord?.stop()
                    }
                    audioRecord?.release()
                } catch (e: Exception) { }
                audioRecord = null
            }
            
            val sampleRate = 16000
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // Example: if getMinBufferSize returns 1280 bytes, 2560 is raised to the 3200 floor;
            // at 16 kHz, 16-bit mono that is 1600 samples, or 100 ms of audio per read. A negative
            // error code from getMinBufferSize also ends up at 3200.
            val bufferSize = (minBufferSize * 2).coerceAtLeast(3200)
            // 手机模式：初始化并启动 AEC3 回声消除
            if (audioSource == "phone") {
                // Created lazily and kept until stopRTASRRecording releases it; start is called on
                // every phone-mode capture.
                if (aec3Manager == null) {
                    aec3Manager = AEC3Manager()
                    Log.d("SparkChain", "AEC3Manager initialized: ${aec3Manager?.isAvailable}")
                }
                aec3Manager?.start()
            }
            
            // 根据音频源选择录音源
            val audioSourceType = if (audioSource == "phone") {
                // 手机自带话筒模式：使用 VOICE_COMMUNICATION，AEC 对回声消除有帮助
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
                // 设备外接麦克风模式：使用 MIC
                MediaRecorder.AudioSource.MIC
            }
            
            // VOICE_COMMUNICATION in phone mode, MIC otherwise; any source string other than phone
            // takes the MIC branch.
            audioRecord = AudioRecord(audioSourceType, sampleRate, channelConfig, audioFormat, bufferSize)
            
            // Only an initialized recorder goes on to bind and start; otherwise the else branch
            // rejects and releases it.
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                Log.d("SparkChain", "🎤 Preparing to bind device. Mode: ${am.mode}, SCO: ${am.isBluetoothScoOn}")

                var selectedDevice: AudioDeviceInfo? = null
                
                // Only device mode searches for an input to bind; in phone mode selectedDevice
                // stays null and no preferred device is set.
                if (audioSource == "device") {
                    // 设备外接麦克风模式：只绑定蓝牙 SCO 输入
                    // 重试扫描蓝牙 SCO 输入设备（最多 10 次，每次间隔 200ms）
                    for (attempt in 0 until 10) {
                        // Polls up to 10 times with 200 ms after each miss, taking the first
                        // TYPE_BLUETOOTH_SCO input; ten misses cost about 2 s and capture still
                        // starts unbound.
                        val inputDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
                        var foundScoInput = false
                        for (device in inputDevices) {
                            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                selectedDevice = device
                                foundScoInput = true
                                break
                            }
                        }
                        if (foundScoInput) {
                            Log.d("SparkChain", "Found SCO input device!")
                            break
                        }
                        try { Thread.sleep(200) } catch (e: Exception) {}
                    }
                    
                    if (selectedDevice == null) {
                        Log.w("SparkChain", "Device mode: Bluetooth SCO input not found after retries")
                    }
                }

                // 如果找到目标设备，应用绑定
                if (selectedDevice != null) {
                    // setPreferredDevice is attempted only in device mode; its result is only
                    // logged, and false does not stop capture.
                    var setSuccess = false
                    
                    if (audioSource == "device") {
                        Thread.sleep(100)  // 等待 SCO 就绪
                        setSuccess = audioRecord?.setPreferredDevice(selectedDevice) ?: false
                    }
                    
                    Log.d("SparkChain", "录音设备绑定 (${selectedDevice.type}): $setSuccess")
                }

                // The flag is set before the thread is created, so the loop condition already
                // holds when the thread starts.
                audioRecord?.startRecording()
                isRTASRRecording.set(true)
                
                // 录音开始后，确保外部音量已降低（如果正在播放）
                if (AudioPlayerModule.isAudioCurrentlyPlaying()) {
                    // Runs only when AudioPlayerModule reports playback, and only after the
                    // recording flag is set.
                    AudioPlayerModule.applyVolumeForRecordingState()
                }
                
                // 获取当前录音会话应使用的 AEC3Manager 实例快照
                val currentAec = aec3Manager
                // The loop ends when the flag goes false, when read returns a negative error code,
                // or on any exception; a read of 0 simply loops again.
                recordingThread = thread {
                    val buffer = ByteArray(bufferSize)
                    
                    while (isRTASRRecording.get()) {
                        try {
                            // Fills at most bufferSize bytes of the reused buffer.
                            val readResult = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                            if (readResult > 0) {
                                // 手机模式才处理回声消除，设备模式直接跳过 AEC3
                                val dataToWrite = if (currentAec != null && currentAec.isAvailable) {
                                    // Trimmed to exactly readResult bytes because the buffer is
                                    // reused on the next read; for example, 1600 bytes read into a
                                    // 3200-byte buffer sends 1600.
                                    val rawBytes = buffer.copyOf(readResult)
                                    currentAec.processCaptureBytes(rawBytes)
                                } else {
                                    // 设备模式：直接使用原始数据，不经过 AEC3
                                    buffer.copyOf(readResult)
                                }
                                // Whatever processCaptureBytes returns is what the SDK receives in
                                // phone mode; otherwise the raw copy goes in.
                                rtasr.write(dataToWrite)
                            } else if (readResult < 0) {
                                break
                            }
                        } catch (e: Exception) { break }
                    }
                }
                // Resolved after the thread starts; startRTASR then starts the no-speech timer.
                promise.resolve(0)
            } else {
                promise.reject("E_AUDIORECORD_INIT_FAILED", "AudioRecord 初始化失败")
                // Released after the reject so a failed recorder is never reused by the next
                // start.
                audioRecord?.release()
                audioRecord = null
            }
        } catch (e: Exception) {
            promise.reject("E_START_RECORDING_FAILED", "启动RTASR录音失败: ${e.message}", e)
        }
    }

    /**
     * Does nothing unless capture is running, and never stops the SDK session, which callers do
     * separately. Order matters: the flag drops first so the loop exits, the thread is joined for
     * up to 1000 ms before AEC3Manager is released, and only then is the recorder stopped and the
     * audio mode handled.
     */
    private fun stopRTASRRecording() {
        if (isRTASRRecording.get()) {
            isRTASRRecording.set(false)  // 立即设置为 false，防止新的 start 操作
            try {
                // Waits at most 1000 ms.
                recordingThread?.join(1000)
                recordingThread = null
                
                // 在停止录音器前，先释放 AEC3 资源
                aec3Manager?.release()
                aec3Manager = null
                
                // 检查是否还在播放（在停止任何服务前检查）
                val wasPlayingAtStop = try {
                    AudioPlayerModule.isAudioCurrentlyPlaying()
                } catch (e: Exception) {
                    false
                }
                
                // 获取系统服务（后续复用）
                val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                
                // While playback is running, the recorder is stopped now, but release and the
                // return to MODE_NORMAL are deferred by 3000 ms. They happen only if playback has
                // ended by then and no new session has taken the recorder's place; otherwise this
                // path leaves the recorder and mode as they are.
                if (wasPlayingAtStop) {
                    // 播放正在进行：延长等待录音器停稳时间，然后再释放系统资源
                    
                    // 恢复播放音量
                    AudioPlayerModule.applyVolumeForRecordingState()
                    
                    // 1. 先停止录音器（不释放），让它有时间彻底停稳
                    audioRecord?.stop()
                    
                    // 2. 在后台线程中等待录音器停稳
                    val stoppedRecord = audioRecord
                    // A plain thread outside the session lock; it uses the AudioManager captured
                    // from this call.
                    Thread {
                        try {
                            Thread.sleep(3000)
                            // 3. 播放已结束时再释放录音器并恢复模式
                            val stillPlaying = try {
                                AudioPlayerModule.isAudioCurrentlyPlaying()
                            } catch (e: Exception) {
                                false
                            }
                            if (!stillPlaying && audioRecord === stoppedRecord) {
                                audioRecord?.release()
                                audioRecord = null
                                am.mode = AudioManager.MODE_NORMAL
                            }
                        } catch (e: Exception) {
                            // 静默处理
                        }
                    }.start()
                } else {
                    // 播放已结束：快速清理所有资源
                    audioRecord?.stop()
                    audioRecord?.release()
                    audioRecord = null
                    
                    // 恢复模式（前面已经设置了 MODE_IN_COMMUNICATION）
                    am.mode = AudioManager.MODE_NORMAL
                    // Speakerphone is switched off only on this path; the deferred path resets the
                    // mode but leaves speakerphone as updateAudioRoute set it.
                    am.isSpeakerphoneOn = false
                }
                
                // 关闭蓝牙SCO连接（如果已启动）
                if (isBluetoothScoStarted) {
                    // clearCommunicationDevice exists from API 31 (S), so it runs only there;
                    // stopBluetoothSco runs on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice()
                    }
                    am.stopBluetoothSco()
                    am.isBluetoothScoOn = false
                    // Cleared so the next device-mode updateAudioRoute starts SCO again.
                    isBluetoothScoStarted = false
                }
            } catch (e: Exception) {
                // 静默处理
            }
        }
    }

    /**
     * Restarts the countdown from zero: any running timer is cancelled first, and nothing is
     * scheduled unless capture is running. Called from startRTASR, from every RTASR result and
     * from the task itself, so the event repeats for every 5 s of silence. Example: results at t=0
     * and t=3000 ms move the next event to t=8000 ms.
     */
    @Synchronized
    private fun startNoSpeechTimer() {
        stopNoSpeechTimer()
        if (!isRTASRRecording.get()) return
        try {
            noSpeechTimer = Timer()
            noSpeechTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // Capture ended between scheduling and firing, so the cycle stops itself here.
                    if (!isRTASRRecording.get()) {
                        stopNoSpeechTimer()
                        return
                    }
                    // 外放播报、语音播放等播放链路的期间跳过无语音检测
                    if (AudioPlayerModule.isAudioCurrentlyPlaying()) {
                        // 播放中，不触发无人声检测，重新计时
                        startNoSpeechTimer()
                        return
                    }
                    // Emitted with no payload; the task then schedules the next 5 s window.
                    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("RTASRNoSpeechDetected", null)
                    Log.d("SparkChain", "⏳ No speech detected for 5 seconds.")
                    startNoSpeechTimer() // 循环检测
                }
            }, NO_SPEECH_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.e("SparkChain", "Error starting no speech timer", e)
        }
    }

    /**
     * Cancel drops this Timer's pending task; a run already in progress finishes.
     */
    @Synchronized
    private fun stopNoSpeechTimer() {
        try {
            noSpeechTimer?.cancel()
            noSpeechTimer = null
        } catch (e: Exception) { }
    }

    // SDK 回调
    private val rtasrCallbacks = object : RTASRCallbacks {
        // Every result restarts the no-speech countdown before the event is built.
        override fun onResult(result: RTASR.RtAsrResult, usrTag: Any?) {
            startNoSpeechTimer()

            val params = WritableNativeMap().apply {
                putString("data", result.data)
                putString("rawResult", result.rawResult)
                putInt("status", result.status)
                putString("sid", result.sid)
                // transResult is added only when the SDK supplies one, so JS has to treat that key
                // as optional.
                result.transResult?.let { transResult ->
                    val transParams = WritableNativeMap().apply {
                        putString("src", transResult.src)
                        putString("dst", transResult.dst)
                        putInt("status", transResult.status)
                    }
                    putMap("transResult", transParams)
                }
            }
            sendEvent("RTASRResult", params)
        }

        // Stops local capture and the timer only if capture was running; the SDK session itself is
        // not stopped here, and RTASRError is emitted in every case.
        override fun onError(error: RTASR.RtAsrError, usrTag: Any?) {
            // 错误时停止录音并清理资源
            if (isRTASRRecording.get()) {
                stopRTASRRecording()
                stopNoSpeechTimer()
            }
            
            // 回调最终状态
            val params = WritableNativeMap().apply {
                putInt("code", error.code)
                putString("errMsg", error.errMsg)
                putString("sid", error.sid)
            }
            sendEvent("RTASRError", params)
        }
    }
    //endregion

    //region ========== 其他接口 (ITS, TTS, LLM) ==========
    private val itsCallbacks = object : ITSCallbacks {
        // transResult is added only when present and carries src and dst but no status, unlike the
        // RTASR mapping.
        override fun onResult(result: ITS.ITSResult, usrTag: Any?) {
            val params = WritableNativeMap().apply {
                putInt("status", result.status)
                putString("sid", result.sid)
                putString("from", result.from)
                putString("to", result.to)
                result.transResult?.let { transResult ->
                    val transParams = WritableNativeMap().apply {
                        putString("src", transResult.src)
                        putString("dst", transResult.dst)
                    }
                    putMap("transResult", transParams)
                }
            }
            sendEvent("ITSResult", params)
        }

        override fun onError(error: ITS.ITSError, usrTag: Any?) {
            val params = WritableNativeMap().apply {
                putInt("code", error.code)
                putString("errMsg", error.errMsg)
                putString("sid", error.sid)
            }
            sendEvent("ITSError", params)
        }
    }

    private val ttsCallbacks = object : TTSCallbacks {
        // result and its fields may be null; missing values become empty strings and status 0, so
        // the payload always has the same keys.
        override fun onResult(result: TTS.TTSResult?, usrTag: Any?) {
            try {
                // 检查是否已停止，如果已停止则不再发送事件
                if (isTTSStopped.get()) {
                    return
                }
                
                val params = WritableNativeMap().apply {
                    putString("sid", result?.sid ?: "")
                    putString("ced", result?.ced ?: "")
                    putInt("status", result?.status ?: 0)
                    
                    val audioData = result?.data
                    val audioDataSize = result?.len ?: 0
                    
                    // Each byte is sent as a signed int from -128 to 127, so 0xFF arrives as -1;
                    // audioDataSize comes from result.len, not from the array length.
                    if (audioData != null && audioData.isNotEmpty()) {
                        // 将字节逐个转换为整数数组发送到JS层
                        val byteArray = WritableNativeArray()
                        for (i in audioData.indices) {
                            byteArray.pushInt(audioData[i].toInt())
                        }
                        
                        putArray("audioData", byteArray)
                        putInt("audioDataSize", audioDataSize)
                    } else {
                        // 无音频数据时发送空数组
                        putArray("audioData", WritableNativeArray())
                        putInt("audioDataSize", 0)
                    }
                }
                sendEvent("TTSResult", params)
            } catch (e: Exception) {
                // 捕获回调异常，以 TTSError 事件上报
                val params = WritableNativeMap().apply {
                    putString("sid", result?.sid ?: "")
                    // -1 marks this locally raised error; errors from the SDK's onError carry the
                    // SDK's own code.
                    putInt("code", -1)
                    putString("errMsg", "处理TTS结果异常: ${e.message}")
                }
                sendEvent("TTSError", params)
            }
        }

        // Not gated by isTTSStopped, so errors after stopTTS still reach JS; a null error yields
        // code 0 and a default message.
        override fun onError(error: TTS.TTSError?, usrTag: Any?) {
            // 确保字段不为 null
            val params = WritableNativeMap().apply {
                putString("sid", error?.sid ?: "")
                putInt("code", error?.code ?: 0)
                putString("errMsg", error?.errMsg ?: "未知错误")
            }
            sendEvent("TTSError", params)
        }
    }

    private val llmCallbacks = object : LLMCallbacks {
        // arunLLM, arunLLMWithJson and arunLLMWithTools resolve only with a return code; the
        // generated content and token counts reach JS only through these events.
        override fun onLLMResult(llmResult: LLMResult, usrContext: Any?) {
            val params = WritableNativeMap().apply {
                putString("content", llmResult.content)
                putInt("status", llmResult.status)
                putString("role", llmResult.role)
                putString("raw", llmResult.raw)
                putString("sid", llmResult.sid)
                putInt("completionTokens", llmResult.completionTokens)
                putInt("promptTokens", llmResult.promptTokens)
                putInt("totalTokens", llmResult.totalTokens)
            }
            sendEvent("LLMResult", params)
        }

        // Forwards eventID, eventMsg and sid unchanged.
        override fun onLLMEvent(event: LLMEvent, usrContext: Any?) {
            val params = WritableNativeMap().apply {
                putInt("eventID", event.eventID)
                putString("eventMsg", event.eventMsg)
                putString("sid", event.sid)
            }
            sendEvent("LLMEvent", params)
        }

        override fun onLLMError(error: LLMError, usrContext: Any?) {
            val params = WritableNativeMap().apply {
                putInt("errCode", error.errCode)
                putString("errMsg", error.errMsg)
                putString("sid", error.sid)
            }
            sendEvent("LLMError", params)
        }
    }
    //endregion

    private fun sendEvent(eventName: String, params: WritableMap) {
        // All SDK callbacks emit through this; the no-speech timer calls the emitter directly with
        // the same module.
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * 从 SharedPreferences 同步 audioSource，未设置时使用 "phone"
     */
    private fun syncAudioSourceFromPrefs() {
        val prefs = reactApplicationContext.getSharedPreferences("sparkchain_prefs", Context.MODE_PRIVATE)
        // The elvis covers a null stored value, so audioSource is never null; an absent key also
        // yields phone.
        audioSource = prefs.getString("audio_source", "phone") ?: "phone"
    }

    /**
     * Applies the stored audio_source to AudioManager: MODE_IN_COMMUNICATION always, then either
     * speaker output or Bluetooth SCO. SCO is started at most once while isBluetoothScoStarted is
     * set, and stopped here when switching to phone or in stopRTASRRecording. Called from
     * startRTASRRecording and from setAudioSource, so changing the source also changes the audio
     * mode even when nothing is capturing.
     */
    private fun updateAudioRoute() {
        val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        // 同步最新的 SharedPreferences
        syncAudioSourceFromPrefs()
        
        Log.d("SparkChain", "🔧 updateAudioRoute: mode=$audioSource")
        
        // 始终使用 MODE_IN_COMMUNICATION 模式
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        
        val isPhone = (audioSource == "phone")

        if (isPhone) {
            // 手机模式：使用扬声器
            am.isSpeakerphoneOn = true
            // Only SCO that this module started is stopped here.
            if (isBluetoothScoStarted) {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
                isBluetoothScoStarted = false
                Log.d("SparkChain", "Speaker mode: SCO stopped")
            }
            
            // On API 31 and later the communication device is also set explicitly, to the first
            // built-in speaker listed; with none listed the call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 查找可用的扬声器设备
                var speakerDevice: AudioDeviceInfo? = null
                val devices = am.availableCommunicationDevices
                for (device in devices) {
                    if (device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        speakerDevice = device
                        break
                    }
                }
                if (speakerDevice != null) {
                    val result = am.setCommunicationDevice(speakerDevice)
                    Log.d("SparkChain", "Speaker mode: setCommunicationDevice(SPEAKER) = $result")
                }
            }
        } else {
            // 设备模式：尝试使用外接麦克风
            am.isSpeakerphoneOn = false
            
            // 启动蓝牙SCO连接
            if (am.isBluetoothScoAvailableOffCall && !isBluetoothScoStarted) {
                // Reached only when SCO is usable off call and not already started by this module;
                // the 500 ms sleep blocks the caller, and startRTASRRecording adds another 500 ms
                // after it.
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
                isBluetoothScoStarted = true
                Log.d("SparkChain", "Device mode: SCO starting...")
                try { Thread.sleep(500) } catch (e: Exception) {}
            }
            
            // Same selection as the speaker branch but for TYPE_BLUETOOTH_SCO; with no SCO device
            // listed, no communication device is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 查找可用的 SCO 设备
                var scoDevice: AudioDeviceInfo? = null
                val devices = am.availableCommunicationDevices
                for (device in devices) {
                    if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        scoDevice = device
                        break
                    }
                }
                if (scoDevice != null) {
                    val result = am.setCommunicationDevice(scoDevice)
                    Log.d("SparkChain", "Device mode: setCommunicationDevice(SCO) = $result")
                }
            }
        }
    }

    //region ========== SDK 初始化相关 ==========
    @ReactMethod
    fun initSDK(
        appId: String,
        apiKey: String,
        apiSecret: String,
        uuid: String,
        workDir: String?,
        logLevel: Int?,
        logPath: String?,
        promise: Promise
    ) {
        // Validates, then initializes once: a call after success resolves 0 without passing the
        // new keys to the SDK. The work directory defaults to a sparkchain folder under the app's
        // external files dir, is created if missing and must be writable before init. A nonzero
        // SDK return is mapped to a message by code, and unknown codes get a generic message
        // containing the number.
        try {
            if (appId.isEmpty()) {
                promise.reject("E_INVALID_APP_ID", "App ID无效，请在讯飞开放平台获取正确的App ID")
                return
            }

            if (isInitialized) {
                promise.resolve(0)
                return
            }

            val context = reactApplicationContext.applicationContext
            val configBuilder = SparkChainConfig.builder()
                .appID(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)

            // uuid 非空时才设置
            if (uuid.isNotEmpty()) {
                // An empty uuid leaves uid unset.
                configBuilder.uid(uuid)
            }

            // A caller-supplied workDir is used as given; only null selects the default.
            val finalWorkDir = if (workDir != null) {
                workDir
            } else {
                val defaultWorkDir =
                    File(context.getExternalFilesDir(null), "sparkchain")
                defaultWorkDir.absolutePath
            }

            val workDirFile = File(finalWorkDir)
            if (!workDirFile.exists()) {
                // The mkdirs result is not checked; the canWrite test below decides.
                workDirFile.mkdirs()
            }

            if (!workDirFile.canWrite()) {
                promise.reject("E_WORKDIR_PERMISSION", "工作目录无写权限: $finalWorkDir")
                return
            }

            configBuilder.workDir(finalWorkDir)

            if (logLevel != null) configBuilder.logLevel(logLevel)
            if (logPath != null) configBuilder.logPath(logPath)

            // Returns an int status; 0 is the only value treated as success.
            val ret = SparkChain.getInst().init(context, configBuilder)

            if (ret == 0) {
                isInitialized = true
                promise.resolve(ret)
            } else {
                // Every code here rejects with E_INIT_FAILED; the codes differ only in message
                // text.
                val errorMsg = when (ret) {
                    // 授权相关错误码
                    18005 -> "授权已过期，请检查授权期限"
                    18007 -> "授权应用不匹配（apiKey、apiSecret），请核对配置"
                    18702 -> "网关检查不过，请检查设备时间是否正确，以及 apiKey、apiSecret 是否正确"
                    18705 -> "应用 ApiKey & ApiSecret 校验失败，请检查配置"

                    // 业务相关错误码
                    10105 -> "实时语音转写服务未开通，请在讯飞开放平台开通相应服务"
                    10106 -> "实时语音转写服务已到期，请续费后使用"
                    10107 -> "实时语音转写服务调用量超限，请升级套餐"
                    10108 -> "实时语音转写服务并发数超限，请升级套餐"

                    // 本地环境相关错误码
                    18400 -> "工作目录无写权限，请确保工作路径有读写权限"
                    18401 -> "设备指纹获取失败，设备未知"
                    18402 -> "文件打开失败，请检查日志路径是否存在以及是否有读权限"
                    18403 -> "内存分配失败"
                    18404 -> "设备指纹比较失败，请联系技术支持"
                    18405 -> "设备指纹验证失败，可能是授权问题，请检查 appId、apiKey、apiSecret 是否正确"

                    else -> "SDK初始化失败，错误码: $ret，请参考讯飞官方文档查看详细错误说明"
                }
                promise.reject("E_INIT_FAILED", errorMsg)
            }
        } catch (e: Exception) {
            promise.reject("E_INIT_FAILED", "SDK初始化异常: ${e.message}", e)
        }
    }

    /**
     * transType matches NIUTRANS case-insensitively; any other value, including null, gives
     * ITRANS. The constructor depends on which arguments are present: both languages use the
     * three-argument form, otherwise a non-null transType uses ITS(type), otherwise ITS().
     * Example: fromLanguage set but toLanguage and transType null builds ITS(), and the language
     * is not applied.
     */
    @ReactMethod
    fun initITS(
        fromLanguage: String?, 
        toLanguage: String?, 
        transType: String?, 
        promise: Promise
    ) {
        try {
            if (!isInitialized) {
                promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
                return
            }

            val type = if (transType?.uppercase() == "NIUTRANS") {
                TransType.NIUTRANS
            } else {
                TransType.ITRANS
            }

            // 根据参数选择不同的构造函数
            mITS = when {
                fromLanguage != null && toLanguage != null -> {
                    // 同时提供源语言和目标语言 - 使用源语言构造函数
                    ITS(fromLanguage, toLanguage, type)
                }
                transType != null -> {
                    // 只提供 transType - 使用 transType 构造函数
                    ITS(type)
                }
                else -> {
                    // 什么参数都没有 - 使用默认构造函数
                    ITS()
                }
            }

            // 设置回调
            mITS?.registerCallbacks(itsCallbacks)

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_ITS_INIT_FAILED", "在线翻译初始化失败: ${e.message}", e)
        }
    }

    /**
     * Creates a new OnlineTTS on every call, replacing the earlier reference, and applies fixed
     * defaults: raw 16 kHz L16 output, speed 65, volume 50, pitch 50. A null vcn falls back to
     * xiaoyan; setTTSParams can override each of these later.
     */
    @ReactMethod
    fun initTTS(vcn: String?, promise: Promise) {
        try {
            if (!isInitialized) {
                promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
                return
            }

            // 支持自定义发音人，默认使用 xiaoyan
            val speaker = vcn ?: "xiaoyan"
            mTTS = OnlineTTS(speaker)
            
            // 注册回调
            mTTS?.registerCallbacks(ttsCallbacks)
            
            // 设置音频格式为 raw (PCM)
            mTTS?.aue("raw")
            mTTS?.auf("audio/L16;rate=16000")
            
            // 设置合成参数
            mTTS?.speed(65)
            mTTS?.volume(50)
            mTTS?.pitch(50)

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_TTS_INIT_FAILED", "TTS初始化失败: ${e.message}", e)
        }
    }

    /**
     * String keys are applied only when getString returns non-null, while maxToken, temperature,
     * topK and showRefLabel are always read whenever a config map is passed; any exception rejects
     * with E_LLM_INIT_FAILED. temperature arrives as a double and is narrowed to Float.
     */
    @ReactMethod
    fun initLLM(config: ReadableMap?, memory: ReadableMap?, promise: Promise) {
        try {
            if (!isInitialized) {
                promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
                return
            }

            val llmConfigBuilder = LLMConfig.builder()

            config?.let {
                it.getString("domain")?.let { domain -> llmConfigBuilder.domain(domain) }
                it.getString("url")?.let { url -> llmConfigBuilder.url(url) }
                llmConfigBuilder.maxToken(it.getInt("maxToken"))
                llmConfigBuilder.temperature(it.getDouble("temperature").toFloat())
                llmConfigBuilder.topK(it.getInt("topK"))
                it.getString("auditing")?.let { auditing -> llmConfigBuilder.auditing(auditing) }
                it.getString("chatID")?.let { chatID -> llmConfigBuilder.chatID(chatID) }
                llmConfigBuilder.showRefLabel(it.getBoolean("showRefLabel"))
                it.getString("tools")?.let { tools -> llmConfigBuilder.tools(tools) }
            }

            // memory is read for type and size; window or token selects that SDK memory kind with
            // the given size, and any other type builds the LLM without memory.
            val memoryObj = memory?.let {
                val type = it.getString("type")
                val size = it.getInt("size")
                when (type) {
                    "window" -> Memory.windowMemory(size)
                    "token" -> Memory.tokenMemory(size)
                    else -> null
                }
            }

            mLLM = if (memoryObj != null) {
                LLMFactory.textGeneration(llmConfigBuilder, memoryObj)
            } else {
                LLMFactory.textGeneration(llmConfigBuilder)
            }

            mLLM?.registerLLMCallbacks(llmCallbacks)

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_LLM_INIT_FAILED", "LLM初始化失败: ${e.message}", e)
        }
    }

    /**
     * Requires a successful initSDK and a non-empty key; each call creates a fresh RTASR and
     * registers the shared callbacks on it.
     */
    @ReactMethod
    fun initRTASR(rtAsrApiKey: String, promise: Promise) {
        try {
            if (!isInitialized) {
                promise.reject("E_NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
                return
            }

            if (rtAsrApiKey.isEmpty()) {
                promise.reject(
                    "E_INVALID_API_KEY",
                    "实时语音转写 API Key 无效，请在讯飞开放平台的实时语音转写服务中获取正确的 API Key"
                )
                return
            }

            mRTASR = RTASR(rtAsrApiKey)
            mRTASR?.registerCallbacks(rtasrCallbacks)

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_RTASR_INIT_FAILED", "实时语音转写初始化失败: ${e.message}", e)
        }
    }

    /**
     * Calls SparkChain unInit first, then clears the flag, ends capture and the timer, and stops
     * and drops each SDK object. When the SDK is not initialized it still resolves 0.
     */
    @ReactMethod
    fun unInitSDK(promise: Promise) {
        try {
            if (isInitialized) {
                SparkChain.getInst().unInit()
                isInitialized = false
                stopRTASRRecording()
                stopNoSpeechTimer()
                mRTASR?.stop()
                mRTASR = null
                mITS = null
                mTTS?.stop()
                mTTS = null
                mLLM?.stop()
                mLLM = null
            }
            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_UNINIT_FAILED", "SDK逆初始化失败: ${e.message}", e)
        }
    }

    /**
     * Resolves a boolean rather than a status code.
     */
    @ReactMethod
    fun isSDKInitialized(promise: Promise) {
        promise.resolve(isInitialized)
    }
    //endregion

    //region ========== RTASR 控制 ==========
    @ReactMethod
    fun startRTASR(usrTag: String?, promise: Promise) {
        // Order: clear any pending or in-progress stop, start the SDK session with usrTag (empty
        // when null), then start capture, which settles the promise. startNoSpeechTimer runs
        // afterwards and schedules nothing if capture failed, because it checks isRTASRRecording.
        try {
            val rtasr = mRTASR ?: run {
                promise.reject("E_RTASR_NOT_INIT", "实时语音转写未初始化")
                return
            }

            prepareRtasrSessionForStart()

            val result = rtasr.start(usrTag ?: "")
            if (result == 0) {
                startRTASRRecording(promise)  // <--- 在这里内部 resolve
                startNoSpeechTimer()
            } else {
                promise.reject("E_START_FAILED", "启动实时语音转写失败，返回码: $result")
            }
        } catch (e: Exception) {
            promise.reject("E_START_FAILED", "启动实时语音转写失败: ${e.message}", e)
        }
    }

    /**
     * Two-phase stop: capture and the timer end now and the promise resolves 0, then the SDK stop
     * follows 2500 ms later on the HandlerThread. A repeat call while that stop is pending
     * resolves 0 at once without rescheduling. isStoppingRTASR stays true until the delayed task,
     * an immediate stop or a later start clears it.
     */
    @ReactMethod
    fun stopRTASR(promise: Promise) {
        try {
            val rtasr = mRTASR ?: run {
                promise.reject("E_RTASR_NOT_INIT", "实时语音转写未初始化")
                return
            }

            if (isStoppingRTASR.get()) {
                promise.resolve(0)
                return
            }
            // Set before any teardown so a second stopRTASR arriving meanwhile takes the early
            // return.
            isStoppingRTASR.set(true)

            stopRTASRRecording()
            stopNoSpeechTimer()
            promise.resolve(0)
            // Scheduled after resolve, so JS sees success before the SDK stop has run.
            scheduleDelayedRtasrStop(rtasr)
        } catch (e: Exception) {
            isStoppingRTASR.set(false)
            promise.reject("E_STOP_FAILED", "停止实时语音转写失败: ${e.message}", e)
        }
    }

    /**
     * Skips the 2500 ms delay: ends capture, cancels any pending delayed stop and calls rtasr.stop
     * under the session lock, resolving with the SDK's return value. Unlike stopRTASR it proceeds
     * even when a stop is already pending.
     */
    @ReactMethod
    fun stopRTASRImmediately(promise: Promise) {
        try {
            val rtasr = mRTASR ?: run {
                promise.reject("E_RTASR_NOT_INIT", "实时语音转写未初始化")
                return
            }
            
            stopRTASRRecording()
            stopNoSpeechTimer()
            
            val result = synchronized(rtasrSessionLock) {
                pendingDelayedStopRunnable?.let { rtasrDelayedStopHandler.removeCallbacks(it) }
                pendingDelayedStopRunnable = null
                val stopResult = rtasr.stop()
                isStoppingRTASR.set(false)
                stopResult
            }
            promise.resolve(result)
        } catch (e: Exception) {
            isStoppingRTASR.set(false)
            promise.reject("E_STOP_FAILED", "立即停止RTASR失败: ${e.message}", e)
        }
    }

    /**
     * Each non-null argument is passed to the RTASR setter of the same name; null leaves that
     * setting untouched, and no value is checked here.
     */
    @ReactMethod
    fun setRTASRParams(
        lang: String?,
        transType: String?,
        transStrategy: Int?,
        targetLang: String?,
        punc: String?,
        pd: String?,
        vadMdn: Int?,
        roleType: Int?,
        engLangType: Int?,
        promise: Promise
    ) {
        try {
            val rtasr = mRTASR ?: run {
                promise.reject("E_RTASR_NOT_INIT", "实时语音转写未初始化")
                return
            }

            lang?.let { rtasr.lang(it) }
            transType?.let { rtasr.transType(it) }
            transStrategy?.let { rtasr.transStrategy(it) }
            targetLang?.let { rtasr.targetLang(it) }
            punc?.let { rtasr.punc(it) }
            pd?.let { rtasr.pd(it) }
            vadMdn?.let { rtasr.vadMdn(it) }
            roleType?.let { rtasr.roleType(it) }
            engLangType?.let { rtasr.engLangType(it) }

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_SET_PARAMS_FAILED", "设置参数失败: ${e.message}", e)
        }
    }
    //endregion

    //region ========== 在线翻译控制 ==========
    @ReactMethod
    fun translateText(text: String, usrTag: String?, promise: Promise) {
        // Resolves with the SDK's arun return code, not the translation; the text arrives later as
        // an ITSResult or ITSError event.
        try {
            val its = mITS ?: run {
                promise.reject("E_ITS_NOT_INIT", "在线翻译未初始化")
                return
            }

            // 调用 ITS.arun 方法进行翻译，结果通过回调返回
            val ret = its.arun(text, usrTag ?: "")

            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("E_TRANSLATE_FAILED", "翻译失败: ${e.message}", e)
        }
    }

    /**
     * Applies to the existing ITS instance; a null argument skips that setter.
     */
    @ReactMethod
    fun setITSParams(fromLanguage: String?, toLanguage: String?, promise: Promise) {
        try {
            val its = mITS ?: run {
                promise.reject("E_ITS_NOT_INIT", "在线翻译未初始化")
                return
            }

            fromLanguage?.let { its.fromlanguage(it) }
            toLanguage?.let { its.tolanguage(it) }

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_SET_PARAMS_FAILED", "设置参数失败: ${e.message}", e)
        }
    }
    //endregion

    //region ========== TTS 控制 ==========
    @ReactMethod
    fun synthesizeText(text: String, usrTag: String?, promise: Promise) {
        // Empty text is rejected before the stop flag is touched. The flag is cleared before aRun
        // so results for this request are not dropped; audio then arrives as TTSResult events, and
        // the promise only reports whether the request was accepted with 0.
        try {
            val tts = mTTS ?: run {
                promise.reject("E_TTS_NOT_INIT", "TTS未初始化")
                return
            }

            if (text.isEmpty()) {
                promise.reject("E_INVALID_TEXT", "合成文本不能为空")
                return
            }

            // 重置停止标志，允许新的合成
            isTTSStopped.set(false)

            val result = tts.aRun(text, usrTag ?: "")
            if (result == 0) {
                promise.resolve(result)
            } else {
                promise.reject("E_SYNTHESIZE_FAILED", "TTS合成请求失败，返回码: $result")
            }
        } catch (e: Exception) {
            promise.reject("E_SYNTHESIZE_FAILED", "TTS合成失败: ${e.message}", e)
        }
    }

    /**
     * Each non-null argument is passed to the OnlineTTS setter of the same name, in this fixed
     * order; null skips that setter.
     */
    @ReactMethod
    fun setTTSParams(
        vcn: String?,
        speed: Int?,
        pitch: Int?,
        volume: Int?,
        reg: Int?,
        rdn: Int?,
        sampleRate: Int?,
        encoding: String?,
        bitDepth: Int?,
        channels: Int?,
        frameSize: Int?,
        bgs: Int?,
        rhy: Boolean?,
        scn: Int?,
        version: Boolean?,
        l5SilLen: Int?,
        paragraphSilLen: Int?,
        aue: String?,
        sfl: Int?,
        auf: String?,
        tte: String?,
        promise: Promise
    ) {
        try {
            val tts = mTTS ?: run {
                promise.reject("E_TTS_NOT_INIT", "TTS未初始化")
                return
            }

            vcn?.let { tts.vcn(it) }
            speed?.let { tts.speed(it) }
            pitch?.let { tts.pitch(it) }
            volume?.let { tts.volume(it) }
            reg?.let { tts.reg(it) }
            rdn?.let { tts.rdn(it) }
            sampleRate?.let { tts.sampleRate(it) }
            encoding?.let { tts.encoding(it) }
            bitDepth?.let { tts.bitDepth(it) }
            channels?.let { tts.channels(it) }
            frameSize?.let { tts.frameSize(it) }
            bgs?.let { tts.bgs(it) }
            rhy?.let { tts.rhy(it) }
            scn?.let { tts.scn(it) }
            version?.let { tts.version(it) }
            l5SilLen?.let { tts.l5SilLen(it) }
            paragraphSilLen?.let { tts.paragraphSilLen(it) }
            aue?.let { tts.aue(it) }
            sfl?.let { tts.sfl(it) }
            auf?.let { tts.auf(it) }
            tte?.let { tts.tte(it) }

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_SET_TTS_PARAMS_FAILED", "设置TTS参数失败: ${e.message}", e)
        }
    }

    /**
     * The flag is set before tts.stop so any onResult arriving during or after the stop is
     * dropped.
     */
    @ReactMethod
    fun stopTTS(promise: Promise) {
        try {
            val tts = mTTS ?: run {
                promise.reject("E_TTS_NOT_INIT", "TTS未初始化")
                return
            }
            
            // 设置停止标志，阻止后续的 onResult 回调
            isTTSStopped.set(true)
            
            tts.stop()
            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_STOP_TTS_FAILED", "停止TTS失败: ${e.message}", e)
        }
    }
    //endregion

    //region ========== LLM 控制 ==========
    @ReactMethod
    fun runLLM(question: String, ttl: Int?, promise: Promise) {
        // Synchronous: the SDK call returns an output object, and the promise resolves with its
        // fields, including errCode and errMsg, so an error reported in that object still resolves
        // rather than rejects. ttl is passed only when provided.
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (question.isEmpty()) {
                promise.reject("E_INVALID_QUESTION", "问题不能为空")
                return
            }

            val llmOutput = if (ttl != null) {
                llm.run(question, ttl)
            } else {
                llm.run(question)
            }

            val params = WritableNativeMap().apply {
                putString("content", llmOutput.content)
                putString("role", llmOutput.role)
                putString("raw", llmOutput.raw)
                putInt("errCode", llmOutput.errCode)
                putString("errMsg", llmOutput.errMsg)
                putString("sid", llmOutput.sid)
                putInt("completionTokens", llmOutput.completionTokens)
                putInt("promptTokens", llmOutput.promptTokens)
                putInt("totalTokens", llmOutput.totalTokens)
            }

            promise.resolve(params)
        } catch (e: Exception) {
            promise.reject("E_RUN_LLM_FAILED", "同步LLM调用失败: ${e.message}", e)
        }
    }

    /**
     * Empty questions are rejected before reaching the SDK; a nonzero return code still resolves,
     * so JS must inspect the value.
     */
    @ReactMethod
    fun arunLLM(question: String, usrTag: String?, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (question.isEmpty()) {
                promise.reject("E_INVALID_QUESTION", "问题不能为空")
                return
            }

            val ret = llm.arun(question, usrTag ?: "")
            // 结果通过 llmCallbacks 回调返回
            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("E_ARUN_LLM_FAILED", "异步LLM调用失败: ${e.message}", e)
        }
    }

    /**
     * Changes the live llm.params object in place instead of rebuilding the LLM; as in initLLM,
     * maxToken, temperature, topK and showRefLabel are always read from the map.
     */
    @ReactMethod
    fun setLLMParams(config: ReadableMap, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            val params = llm.params
            config.getString("domain")?.let { params.domain(it) }
            config.getString("url")?.let { params.url(it) }
            params.maxToken(config.getInt("maxToken"))
            params.temperature(config.getDouble("temperature").toFloat())
            params.topK(config.getInt("topK"))
            config.getString("auditing")?.let { params.auditing(it) }
            config.getString("chatID")?.let { params.chatID(it) }
            params.showRefLabel(config.getBoolean("showRefLabel"))
            config.getString("tools")?.let { params.tools(it) }

            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_SET_LLM_PARAMS_FAILED", "设置LLM参数失败: ${e.message}", e)
        }
    }

    /**
     * Empty prompts are rejected; otherwise the prompt is passed to the SDK as given.
     */
    @ReactMethod
    fun addSystemPrompt(prompt: String, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (prompt.isEmpty()) {
                promise.reject("E_INVALID_PROMPT", "系统提示词不能为空")
                return
            }

            llm.addSystemPrompt(prompt)
            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_ADD_SYSTEM_PROMPT_FAILED", "添加系统提示词失败: ${e.message}", e)
        }
    }

    /**
     * Resolves 0 once clearHistory returns.
     */
    @ReactMethod
    fun clearLLMHistory(promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            llm.clearHistory()
            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_CLEAR_LLM_HISTORY_FAILED", "清空LLM历史记录失败: ${e.message}", e)
        }
    }

    /**
     * Same resolve shape as runLLM, but the caller supplies the whole JSON request body as a
     * string; only emptiness is checked here.
     */
    @ReactMethod
    fun runLLMWithJson(jsonBody: String, ttl: Int?, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (jsonBody.isEmpty()) {
                promise.reject("E_INVALID_JSON", "JSON请求体不能为空")
                return
            }

            val llmOutput = if (ttl != null) {
                llm.runWithJson(jsonBody, ttl)
            } else {
                llm.runWithJson(jsonBody)
            }

            val params = WritableNativeMap().apply {
                putString("content", llmOutput.content)
                putString("role", llmOutput.role)
                putString("raw", llmOutput.raw)
                putInt("errCode", llmOutput.errCode)
                putString("errMsg", llmOutput.errMsg)
                putString("sid", llmOutput.sid)
                putInt("completionTokens", llmOutput.completionTokens)
                putInt("promptTokens", llmOutput.promptTokens)
                putInt("totalTokens", llmOutput.totalTokens)
            }

            promise.resolve(params)
        } catch (e: Exception) {
            promise.reject("E_RUN_LLM_WITH_JSON_FAILED", "使用JSON的同步LLM调用失败: ${e.message}", e)
        }
    }

    /**
     * Asynchronous counterpart of runLLMWithJson; resolves with the SDK return code, and content
     * arrives as LLMResult events.
     */
    @ReactMethod
    fun arunLLMWithJson(jsonBody: String, usrTag: String?, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (jsonBody.isEmpty()) {
                promise.reject("E_INVALID_JSON", "JSON请求体不能为空")
                return
            }

            val ret = llm.arunWithJson(jsonBody, usrTag ?: "")
            // 结果通过 llmCallbacks 回调返回
            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("E_ARUN_LLM_WITH_JSON_FAILED", "使用JSON的异步LLM调用失败: ${e.message}", e)
        }
    }

    /**
     * Rejects an empty question; the resolved map has the same fields as runLLM.
     */
    @ReactMethod
    fun runLLMWithTools(question: String, tools: ReadableMap, ttl: Int?, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (question.isEmpty()) {
                promise.reject("E_INVALID_QUESTION", "问题不能为空")
                return
            }

            // 简化实现：仅创建基本的 LLMTools 对象，同步调用并不传入该对象
            val llmTools = LLMTools()
            
            // 从 tools 中提取基本字段
            tools.getString("description")?.let { llmTools.description = it }
            tools.getString("type")?.let { llmTools.type = it }
            
            val llmOutput = if (ttl != null) {
                llm.run(question, ttl)
            } else {
                llm.run(question)
            }

            val params = WritableNativeMap().apply {
                putString("content", llmOutput.content)
                putString("role", llmOutput.role)
                putString("raw", llmOutput.raw)
                putInt("errCode", llmOutput.errCode)
                putString("errMsg", llmOutput.errMsg)
                putString("sid", llmOutput.sid)
                putInt("completionTokens", llmOutput.completionTokens)
                putInt("promptTokens", llmOutput.promptTokens)
                putInt("totalTokens", llmOutput.totalTokens)
            }

            promise.resolve(params)
        } catch (e: Exception) {
            promise.reject("E_RUN_LLM_WITH_TOOLS_FAILED", "带工具的同步LLM调用失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun arunLLMWithTools(question: String, tools: ReadableMap, usrTag: String?, promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            if (question.isEmpty()) {
                promise.reject("E_INVALID_QUESTION", "问题不能为空")
                return
            }

            // 简化实现：仅创建基本的 LLMTools 对象
            val llmTools = LLMTools()
            
            // 从 tools 中提取基本字段
            tools.getString("description")?.let { llmTools.description = it }
            tools.getString("type")?.let { llmTools.type = it }
            
            // Only description and type from the tools map reach the SDK, together with the
            // question and tag; the promise resolves with the SDK return code.
            val ret = llm.arun(question, llmTools, usrTag ?: "")
            // 结果通过 llmCallbacks 回调返回
            promise.resolve(ret)
        } catch (e: Exception) {
            promise.reject("E_ARUN_LLM_WITH_TOOLS_FAILED", "带工具的异步LLM调用失败: ${e.message}", e)
        }
    }

    /**
     * Stops the current LLM work through the SDK while keeping the reference, unlike unInitSDK,
     * which also drops it.
     */
    @ReactMethod
    fun stopLLM(promise: Promise) {
        try {
            val llm = mLLM ?: run {
                promise.reject("E_LLM_NOT_INIT", "LLM未初始化")
                return
            }

            llm.stop()
            promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("E_STOP_LLM_FAILED", "停止LLM失败: ${e.message}", e)
        }
    }
    //endregion

    //region ========== 音频数据写入 ==========
    @ReactMethod
    fun writeRTASRData(data: ReadableArray, promise: Promise) {
        // Lets JS push audio bytes into the RTASR session directly, apart from the native capture
        // thread; resolves with the SDK write result.
        try {
            val rtasr = mRTASR ?: run {
                promise.reject("E_RTASR_NOT_INIT", "实时语音转写未初始化")
                return
            }

            // 将 ReadableArray 转换为 ByteArray
            val byteArray = ByteArray(data.size())
            for (i in 0 until data.size()) {
                // Masking with 0xFF accepts signed or unsigned byte values: 255 and -1 both become
                // byte 0xFF, and 200 becomes -56. Larger values keep only their low 8 bits, so 256
                // becomes 0.
                byteArray[i] = (data.getInt(i) and 0xFF).toByte()
            }

            val result = rtasr.write(byteArray)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("E_WRITE_FAILED", "写入音频数据失败: ${e.message}", e)
        }
    }
    //endregion

    //region ========== 内部音频源控制 ==========
    /**
     * 获取 RTASR 当前音频源模式
     */
    @ReactMethod
    fun getAudioSource(promise: Promise) {
        // Reads the stored value directly; the cached field is only the fallback when the key is
        // absent and is not updated here.
        val prefs = reactApplicationContext.getSharedPreferences("sparkchain_prefs", Context.MODE_PRIVATE)
        promise.resolve(prefs.getString("audio_source", audioSource))
    }

    /**
     * 设置 RTASR 音频源模式，持久化到 SharedPreferences 并更新音频路由
     */
    @ReactMethod
    fun setAudioSource(source: String, promise: Promise) {
        // Any string is accepted and stored; commit writes synchronously before updateAudioRoute
        // re-reads the preference, so routing uses the new value, and the rest of the code only
        // tells phone apart from everything else.
        Log.d("SparkChain", "📱 setAudioSource: $source")
        audioSource = source
        reactApplicationContext.getSharedPreferences("sparkchain_prefs", Context.MODE_PRIVATE)
            .edit().putString("audio_source", source).commit()
        updateAudioRoute()
        promise.resolve(0)
    }
    //endregion

    init {
        // Placed last in the class, so every property initializer, including the delayed-stop
        // thread, has run before the companion can hand out this instance.
        registerInstance(this)
    }
}
