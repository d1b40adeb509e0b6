// Android's and the Dart side's part around the app under Robolectric: one Wi-Fi network,
// MainActivity with its channels, the services the app starts, the activities it starts for a
// result, the notifications it shows, installed apps, exit history and the app's signer. The start
// and the tests both run the app through it.
package dev.dortafen.example

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import dev.dortafen.dortafen_client.MainActivity
import dev.dortafen.dortafen_client.bridge.DefaultVpnController
import dev.dortafen.dortafen_client.bridge.VpnPlatformBridge
import dev.dortafen.dortafen_client.storage.ProfileCacheBridge
import dev.dortafen.dortafen_client.vpn.DortaFenVpnService
import dev.dortafen.dortafen_client.vpn.VpnState
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.security.cert.CertificateFactory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * print decides whether say writes each traced line to standard output; the tests build a silent
 * Host. Building one sets up Wi-Fi, starts MainActivity and attaches the Dart-side handlers, and
 * close should end it before the next Host is built.
 */
class Host(private val print: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val connectivity: ConnectivityManager = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The first network the shadow connectivity manager reports as Wi-Fi; first throws
     * NoSuchElementException when there is none.
     */
    val wifi: Network = connectivity.allNetworks.first { connectivity.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }
    /**
     * Kept so that the command network available can add the same network back, with its original
     * info, after network lost removed it.
     */
    private val wifiInfo = connectivity.getNetworkInfo(wifi)
    /**
     * An ActivityController that is not yet created; init drives it through setup, and messenger
     * reads its engine, so messenger works only after that.
     */
    val activity = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The controller of the one running DortaFenVpnService. settle builds it when the app first
     * starts the service and drops it when the service stops itself; close also drops it.
     */
    var service: ServiceController<DortaFenVpnService>? = null
        private set
    /**
     * Incremented before each startCommand, so starts are numbered 1, 2, 3 and so on over the
     * Host's whole life, even across a destroyed and rebuilt service.
     */
    private var startId = 0
    /** The data that activities started for a result answer with. */
    var resultData: Intent? = null
    /** Each vpn_events event, and each call the app made into Dart ("channel method arguments"). */
    val events = CopyOnWriteArrayList<Map<*, *>>()
    val dartCalls = CopyOnWriteArrayList<String>()
    /** Each shown notification's printed line by id, and the last one new or changed, whose actions `tap` fires. */
    private val shown = mutableMapOf<Int, String>()
    var notification: Notification? = null
        private set
    /**
     * A getter, so each use reaches the engine of the activity instance the controller currently
     * holds.
     */
    private val messenger get() = activity.get().flutterEngine.dartExecutor.binaryMessenger

    init {
        // Gives Wi-Fi the capabilities of an ordinary validated non-VPN internet network, so
        // anything that checks the network's capabilities sees it as usable.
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

        // setup creates, starts and resumes the activity, which configures its Flutter engine; the
        // handlers below can only be attached once that engine exists.
        activity.setup()
        // Stands in for Dart on each channel the app calls into: each call is recorded as "channel
        // method arguments-as-JSON", and the reply argument is ignored.
        for (channel in listOf(VpnPlatformBridge.METHOD_CHANNEL_NAME, "dev.dortafen/apk_installer", ProfileCacheBridge.CHANNEL_NAME)) {
            messenger.setDartHandler(channel) { call, _ ->
                dartCalls.add("$channel ${call.method} ${json(call.arguments)}")
                say("dart <- ${dartCalls.last()}")
            }
        }
        // Subscribes to the event channel as Dart would; each event is cast to a map, which is
        // what state() reads its state key from.
        messenger.listen(VpnPlatformBridge.EVENT_CHANNEL_NAME, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event as Map<*, *>)
                say("event ${json(event)}")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = say("event error $errorCode $errorMessage")
            override fun endOfStream() = say("event end")
        })
        // Runs what setup queued, so the first events are already recorded when the constructor
        // returns (the tests expect one idle event).
        settle()
    }

    /** What a channel call got: a value, an error code and message, or not implemented. */
    inner class Reply(private val label: String) : MethodChannel.Result {
        /**
         * Volatile because until reads it in a polling loop; each callback writes value or error
         * before setting it, so a reader that sees done true also sees the answer.
         */
        @Volatile var done = false
        var value: Any? = null
        var error: String? = null
        var message: String? = null

        override fun success(result: Any?) {
            value = result
            done = true
            say("$label -> ${json(result)}")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            message = errorMessage
            done = true
            say("$label -> error $errorCode: $errorMessage")
        }

        /**
         * Recorded as the error code notImplemented with a null message, which the tests compare
         * against.
         */
        override fun notImplemented() = error("notImplemented", null, null)
    }

    /** Calls a method as Dart would, and waits up to ten seconds for its answer. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply("$channel $method")
        // A false answer from messenger.call is taken to mean no handler for the channel: the
        // Reply comes back at once, not done, with value and error null.
        if (!messenger.call(channel, method, arguments, reply)) {
            say("$channel $method -> no such channel")
            return reply
        }
        // With no answer within ten seconds, the Reply is returned as it stands, with done false.
        until(10.0) { reply.done }
        return reply
    }

    /** Settles until the condition holds or the time is up; answers the condition. */
    fun until(seconds: Double, condition: () -> Boolean): Boolean {
        // The deadline is wall-clock time. settle runs once before the first check, and the
        // condition is tested again after the loop, so a last settle that met it still counts. For
        // example, until(0.0) { false } settles once and answers false.
        val deadline = System.currentTimeMillis() + (seconds * 1000).toLong()
        settle()
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            settle()
        }
        return condition()
    }

    /** The state of the last vpn_events event. */
    fun state(): Any? = events.lastOrNull()?.get("state")

    /** One line of the start's input. */
    fun handle(line: String) {
        // At most three words, so the third keeps its spaces: a JSON argument stays whole, and
        // exit receives "IMPORTANCE DESCRIPTION" together as words[2].
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        when {
            words[0].isEmpty() || words[0].startsWith("#") -> {}
            words[0] == "wait" -> until(words.getOrNull(1)?.toDouble() ?: 1.0) { false }
            words[0] == "intent" -> activity.newIntent(intent(words))
            words[0] == "broadcast" -> app.sendBroadcast(intent(words))
            words[0] == "network" -> {
                val lost = words.getOrNull(1) == "lost"
                // Any word other than lost, or no word at all, means available. The shadow's
                // network list changes first and the callbacks run afterwards, so a callback that
                // queries the manager sees the new state.
                if (lost) shadowOf(connectivity).removeNetwork(wifi) else shadowOf(connectivity).addNetwork(wifi, wifiInfo)
                shadowOf(connectivity).networkCallbacks.forEach { if (lost) it.onLost(wifi) else it.onAvailable(wifi) }
            }
            words[0] == "resume" -> activity.pause().resume()
            // Does nothing when no notification has been shown or the index is out of range;
            // words[1] must still be present and numeric.
            words[0] == "tap" -> notification?.actions?.getOrNull(words[1].toInt())?.actionIntent?.send()
            // Only sets what later results carry: settle hands resultData to every activity
            // started for a result.
            words[0] == "pick" -> resultData = Intent().setData(Uri.fromFile(File(words[1]).absoluteFile))
            words[0] == "install" -> {
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = words[1]
                    applicationInfo = ApplicationInfo().apply { packageName = words[1]; nonLocalizedLabel = words.getOrNull(2) }
                })
                app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${words[1]}")))
            }
            words[0] == "uninstall" -> {
                shadowOf(app.packageManager).deletePackage(words[1])
                app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:${words[1]}")))
            }
            // words[2] is split at its first space: the part before it is the importance, the
            // trimmed rest is the description, empty when absent. For example, "exit 6 100 stuck"
            // gives reason 6, importance 100 and description stuck.
            words[0] == "exit" -> shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(words[1].toInt())
                    .setImportance(words[2].substringBefore(' ').toInt()).setDescription(words[2].substringAfter(' ', "").trim())
                    .setTimestamp(System.currentTimeMillis()).build(),
            )
            // Replaces the installed package's signatures with the DER encoding of the certificate
            // read from the file.
            words[0] == "signer" -> shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
                arrayOf(Signature(File(words[1]).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }.encoded))
            // Overwrites a file of the same name in the update cache; copyTo creates missing
            // directories and returns the target, whose path is printed.
            words[0] == "download" -> say("download -> " + File(words[1]).copyTo(File(app.cacheDir, "dortafen_apk_cache/${File(words[1]).name}"), true))
            // Any other single word is only echoed after a question mark. With two or more words,
            // the first two are channel and method, and the rest, if any, is parsed as JSON.
            words.size < 2 -> say("? $line")
            else -> call(words[0], words[1], words.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) })
        }
        // Settles after each command, so its services, results and notifications are handled
        // before the next line.
        settle()
    }

    /**
     * A missing action gives a null action, and DATA, when given, is parsed as a URI.
     */
    private fun intent(words: List<String>) = Intent(words.getOrNull(1), words.getOrNull(2)?.let(Uri::parse))

    /** Runs what the main thread has queued, and does Android's part for started services and activities. */
    fun settle() {
        // The order matters. The looper is idled first so the app's start requests are queued.
        // Services start next, then results are answered, and the looper is idled again so what
        // those steps posted has run before notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            // Every started-service intent goes to one controller: the first builds and creates
            // the service, and later ones reuse it with the new intent.
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service?.withIntent(intent) ?: Robolectric.buildService(DortaFenVpnService::class.java, intent).create())
                .startCommand(0, ++startId)
        }
        // A service that called stopSelf is destroyed here, so the next start builds a new one.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
            say("service stopped")
        }
        while (true) {
            val started = shadowOf(activity.get()).nextStartedActivityForResult ?: break
            // Entries with a negative request code are passed over without an answer.
            if (started.requestCode < 0) continue
            // When the started intent is the VPN consent prompt, the prompt is marked granted
            // before the answer, so a later VpnService.prepare returns null. The
            // install-permission screen grants its permission the same way.
            if (VpnService.prepare(app)?.filterEquals(started.intent) == true) ShadowVpnService.setPrepareResult(null)
            if (started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Each answered request gets RESULT_OK with the current resultData, which is null
            // until a pick command.
            shadowOf(activity.get()).receiveResult(started.intent, Activity.RESULT_OK, resultData)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val posted = app.getSystemService(NotificationManager::class.java).activeNotifications
        // Ids that are no longer posted are forgotten, so a notification posted again later prints
        // again and becomes the tappable one.
        shown.keys.retainAll(posted.map { it.id }.toSet())
        for (active in posted) {
            val extras = active.notification.extras
            val line = "notification ${active.id} ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                active.notification.actions.orEmpty().withIndex().joinToString("") { (i, action) -> " [$i ${shadowOf(action.actionIntent).savedIntent.action}]" }
            // put returns the id's previous line, so only a new id or a changed title, text or
            // action list updates notification and prints. When several change in one settle, the
            // last in activeNotifications order wins.
            if (shown.put(active.id, line) != line) {
                notification = active.notification
                say(line)
            }
        }
    }

    /**
     * Ends a running service, as the system does when the app goes away, and waits for its
     * teardown, so that the next host starts from idle.
     */
    fun close() {
        service?.destroy()
        service = null
        // Waits up to five seconds for the service's static state to reach IDLE or ERROR.
        // resetState then clears the controller's shared state, which outlives the Host.
        until(5.0) { DortaFenVpnService.currentState in setOf(VpnState.IDLE, VpnState.ERROR) }
        DefaultVpnController.resetState()
        // FileProvider keeps each authority's roots, which lie in this application's data directory,
        // for the process; the next host's application has another.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun say(line: String) {
        if (print) println(line)
    }

    /**
     * Turns parsed JSON into Kotlin maps, lists and null. For example, {"a":[1,null]} becomes a
     * map of a to the list [1, null].
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * JSONObject.wrap turns maps, lists and primitives into JSON values, and null into
     * JSONObject.NULL, which prints as null.
     */
    private fun json(value: Any?): String = JSONObject.wrap(value).toString()
}
