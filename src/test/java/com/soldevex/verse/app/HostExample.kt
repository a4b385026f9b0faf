package com.soldevex.verse.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The host example: runs a calls file, one JS call a line, against the modules that VersePackage
 * creates, and prints the promise results and the events.
 *   Module.method [JSON arguments]   calls a @ReactMethod
 *   mic TEXT                         says TEXT into the microphone, then a second of silence
 *   sleep MS                         waits
 * Run: mvn -q test -Dtest=HostExample -Dcalls=examples/sparkchain.calls
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host(::println)
        File(System.getProperty("calls")).forEachLine { line ->
            when {
                line.isBlank() || line.startsWith("#") -> {}
                line.startsWith("mic ") -> host.microphone.say(line.removePrefix("mic "))
                line.startsWith("sleep ") -> Thread.sleep(line.removePrefix("sleep ").trim().toLong())
                else -> {
                    println("call $line")
                    host.call(line)
                }
            }
        }
        host.destroy()
    }
}
