// The start: a host program that runs the app under Robolectric, with Host playing the parts of
// Android and of the Dart side. It reads lines from standard input:
//   CHANNEL METHOD [JSON]     calls METHOD on that channel as Dart would, and prints the result
//   intent ACTION [DATA]      hands MainActivity a new intent
//   broadcast ACTION [DATA]   delivers a broadcast to the manifest's and the registered receivers
//   network lost|available    calls the registered network callbacks for the Wi-Fi network
//   wait SECONDS              lets time pass
// Every vpn_events event, every call the app makes into Dart and every activity it starts is
// printed too.
package dev.dortafen.example

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host(print = true)
        System.`in`.bufferedReader().forEachLine { line ->
            host.handle(line)
            while (true) println("activity ${shadowOf(host.app).nextStartedActivity ?: break}")
        }
        host.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(Start::class.java, "run"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
