package com.soldevex.verse.app

import android.Manifest
import android.media.AudioTrack
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import standin.StandInSpeech
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Does React Native's part under Robolectric: creates the ReactApplicationContext on the
 * application with RECORD_AUDIO granted, takes the modules from VersePackage, calls their
 * @ReactMethods as JS does and collects the device events they emit.
 */
class Host(private val print: (String) -> Unit = {}) {

    data class Outcome(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null)

    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    /** Called on the emitting thread for each event, as soon as it is emitted. */
    @Volatile var onEvent: (String, Any?) -> Unit = { _, _ -> }
    val microphone = Microphone()
    /** Called on the writing thread for each chunk an AudioTrack plays. */
    @Volatile var onSpeaker: (AudioTrack, ByteArray) -> Unit = { _, _ -> }
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        print("speaker ${data.size} bytes at volume ${volumeOf(track)}")
        onSpeaker(track, data)
    }
    val context: ReactApplicationContext
    val modules: Map<String, NativeModule>

    init {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(microphone)
        ShadowAudioTrack.addAudioDataListener(speaker)
        context = ReactApplicationContext(application, DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            events.add(name to data)
            print("event $name ${json(data)}")
            onEvent(name, data)
        })
        modules = VersePackage().createNativeModules(context).associateBy { it.name }
    }

    /** Android's clock, which Robolectric holds still, runs in real time as on a device. */
    @Volatile private var running = true
    private val clock = thread(isDaemon = true, name = "HostClock") {
        var last = System.nanoTime()
        while (running) {
            Thread.sleep(5)
            val now = System.nanoTime()
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
            last = now
        }
    }

    /** Calls "Module.method" with the arguments; the future completes when the promise does. */
    fun call(target: String, vararg args: Any?): CompletableFuture<Outcome> {
        val (moduleName, methodName) = target.split(".")
        val module = modules.getValue(moduleName)
        val method = module.javaClass.methods.single {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        }
        val outcome = CompletableFuture<Outcome>()
        val promise = object : Promise {
            override fun resolve(value: Any?) = settle(Outcome(true, value), "resolve ${json(value)}")
            override fun reject(code: String, message: String) = settle(Outcome(false, null, code, message), "reject $code $message")
            override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
            private fun settle(result: Outcome, line: String) {
                print(line)
                outcome.complete(result)
            }
        }
        val types = method.parameterTypes
        val converted = args.mapIndexed { i, arg -> convert(arg, types[i]) }.toMutableList<Any?>()
        if (types.size > args.size && types.last() == Promise::class.java) converted.add(promise)
        method.invoke(module, *converted.toTypedArray())
        if (types.lastOrNull() != Promise::class.java) outcome.complete(Outcome(true, null))
        return outcome
    }

    /** Calls "Module.method" with a JSON array of arguments, as a calls file line gives it. */
    fun call(line: String): CompletableFuture<Outcome> {
        val target = line.substringBefore(' ')
        val args = line.substringAfter(' ', "[]").trim().ifEmpty { "[]" }
        return call(target, *plain(JSONArray(args)) as Array<Any?>)
    }

    /** Waits for an event named name for which accept holds, and gives its data. */
    fun awaitEvent(name: String, timeoutMs: Long = 5000, accept: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            events.firstOrNull { it.first == name && accept(it.second as? Map<*, *> ?: emptyMap<Any, Any>()) }
                ?.let { return it.second as? Map<*, *> ?: emptyMap<Any, Any>() }
            Thread.sleep(10)
        }
        throw AssertionError("no $name event in $timeoutMs ms; events: ${events.map { it.first }}")
    }

    fun count(name: String) = events.count { it.first == name }

    /** What the host does when the JS instance goes away. */
    fun destroy() {
        modules.values.forEach { it.onCatalystInstanceDestroy() }
        ShadowAudioTrack.removeAudioDataListener(speaker)
        running = false
        clock.join()
    }

    /**
     * The microphone: hands out what was said at live pace, 16 kHz mono 16-bit, and silence when
     * nothing is queued.
     */
    class Microphone : ShadowAudioRecord.AudioRecordSource {
        private val queued = ByteArrayOutputStream()
        private var position = 0

        /** Queues text as stand-in speech, then a second of silence. */
        @Synchronized
        fun say(text: String) {
            queued.write(StandInSpeech.encode(text))
            queued.write(StandInSpeech.silence(1000))
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes * 1000L / (StandInSpeech.SAMPLE_RATE * 2))
            synchronized(this) {
                val bytes = queued.toByteArray()
                val n = minOf(sizeInBytes, bytes.size - position)
                System.arraycopy(bytes, position, audioData, offsetInBytes, n)
                audioData.fill(0, offsetInBytes + n, offsetInBytes + sizeInBytes)
                position += n
            }
            return sizeInBytes
        }
    }

    companion object {
        fun volumeOf(track: AudioTrack): Float = ReflectionHelpers.getField(track, "mLeftVolume")

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }

        /** JSON as Kotlin lists, maps and plain values. */
        private fun plain(value: Any?): Any? = when (value) {
            is JSONArray -> Array(value.length()) { plain(value.get(it)) }
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        private fun convert(value: Any?, type: Class<*>): Any? = when {
            value == null -> null
            type == ReadableArray::class.java -> WritableNativeArray().apply {
                (value as? Array<*>)?.forEach { add(it) } ?: addAll(value as Collection<*>)
            }
            type == ReadableMap::class.java -> WritableNativeMap().apply { putAll((value as Map<*, *>).mapKeys { it.key.toString() }) }
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            else -> value
        }
    }
}
