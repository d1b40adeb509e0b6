// The start: a host program that runs the app under Robolectric, with Host playing the parts of
// Android and of the Dart side. It reads lines from standard input:
//   CHANNEL METHOD [JSON]     calls METHOD on that channel as Dart would, and prints the result
//   intent ACTION [DATA]      hands MainActivity a new intent
//   broadcast ACTION [DATA]   delivers a broadcast to the manifest's and the registered receivers
//   network lost|available    takes the Wi-Fi network away or brings it back, and calls the
//                             registered network callbacks
//   wait SECONDS              lets time pass
//   resume                    pauses and resumes MainActivity, as when the user leaves and comes back
//   install PACKAGE [LABEL]   installs an app with that label, and broadcasts ACTION_PACKAGE_ADDED
//   uninstall PACKAGE         removes it, and broadcasts ACTION_PACKAGE_REMOVED
//   exit REASON IMPORTANCE [DESCRIPTION]
//                             records an exit of the app's main process now (ApplicationExitInfo
//                             reason number: 5 native crash, 6 ANR, ...)
//   pick FILE                 activities started for a result from now on answer with that file
//   tap N                     fires action N of the last notification shown
//   signer CERTFILE           signs the installed app with that X.509 certificate
//   download FILE             copies FILE into the app's update cache and prints its path there
// Every vpn_events event, every call the app makes into Dart, every activity it starts and every
// notification it shows (when new or changed: id, title, text, each action's index and intent
// action) is printed too. Answering the install-permission screen grants the permission.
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
