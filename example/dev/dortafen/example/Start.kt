// The start: a host program that runs the app under Robolectric and plays the parts of Android and
// of the Dart side. It creates MainActivity, gives the host one Wi-Fi network, and reads lines from
// standard input:
//   CHANNEL METHOD [JSON]     calls METHOD on that channel as Dart would, and prints the result
//   intent ACTION [DATA]      hands MainActivity a new intent
//   broadcast ACTION [DATA]   delivers a broadcast to the manifest's and the registered receivers
//   network lost|available    calls the registered network callbacks for the Wi-Fi network
//   wait SECONDS              lets time pass
// Every vpn_events event and every call the app makes into Dart is printed too. Between lines it
// starts or feeds the service for each started-service intent and answers each activity started
// for a result with RESULT_OK, giving the VPN consent when that was the VPN prompt.
package dev.dortafen.example

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import dev.dortafen.dortafen_client.MainActivity
import dev.dortafen.dortafen_client.vpn.DortaFenVpnService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val wifi: Network = connectivity.allNetworks.first {
        connectivity.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    private var service: ServiceController<DortaFenVpnService>? = null
    private var startId = 0

    @Test
    fun run() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        ).forEach(shadowOf(capabilities)::addCapability)
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities)
        shadowOf(connectivity).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "wlan0" })

        activity.setup()
        val messenger = activity.get().flutterEngine.dartExecutor.binaryMessenger
        for (channel in listOf("dev.dortafen/vpn_control", "dev.dortafen/apk_installer", "dev.dortafen/profile_cache")) {
            messenger.setDartHandler(channel) { call, _ -> println("dart <- $channel ${call.method} ${json(call.arguments)}") }
        }
        messenger.listen("dev.dortafen/vpn_events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event ${json(event)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("event error $errorCode $errorMessage")
            override fun endOfStream() = println("event end")
        })
        settle()

        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            when {
                words[0].isEmpty() || words[0].startsWith("#") -> {}
                words[0] == "wait" -> {
                    val until = System.currentTimeMillis() + ((words.getOrNull(1)?.toDouble() ?: 1.0) * 1000).toLong()
                    while (System.currentTimeMillis() < until) {
                        settle()
                        Thread.sleep(50)
                    }
                }
                words[0] == "intent" -> activity.newIntent(intent(words))
                words[0] == "broadcast" -> app.sendBroadcast(intent(words))
                words[0] == "network" -> shadowOf(connectivity).networkCallbacks.forEach {
                    if (words.getOrNull(1) == "lost") it.onLost(wifi) else it.onAvailable(wifi)
                }
                words.size < 2 -> println("? $line")
                else -> {
                    val arguments = words.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
                    val label = "${words[0]} ${words[1]}"
                    val called = messenger.call(words[0], words[1], arguments, object : MethodChannel.Result {
                        override fun success(result: Any?) = println("$label -> ${json(result)}")
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            println("$label -> error $errorCode: $errorMessage")
                        override fun notImplemented() = println("$label -> not implemented")
                    })
                    if (!called) println("$label -> no such channel")
                }
            }
            settle()
        }
        service?.destroy()
    }

    private fun intent(words: List<String>) = Intent(words.getOrNull(1), words.getOrNull(2)?.let(Uri::parse))

    /** Runs what the main thread has queued, and does Android's part for started services and activities. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service?.withIntent(intent) ?: Robolectric.buildService(DortaFenVpnService::class.java, intent).create())
                .startCommand(0, ++startId)
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
            println("service stopped")
        }
        while (true) {
            val started = shadowOf(activity.get()).nextStartedActivityForResult ?: break
            if (started.requestCode < 0) continue
            if (VpnService.prepare(app)?.filterEquals(started.intent) == true) ShadowVpnService.setPrepareResult(null)
            shadowOf(activity.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        while (true) {
            println("activity ${shadowOf(app).nextStartedActivity ?: break}")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun json(value: Any?): String = JSONObject.wrap(value).toString()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(Start::class.java, "run"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
