/*
 * Connects a Flutter app to native Android code over two channels: a method channel that routes
 * named calls from Dart to a VpnController, to system settings screens and to report, log, crash
 * and file helpers, and an event channel that streams VpnEvent maps. Channels must be set up,
 * through onAttachedToEngine or registerWith, before any call arrives, and teardownChannels undoes
 * this. Two calls, prepareVpn and pickImage, open another activity: each parks its Result in a
 * field, and onActivityResult completes it when the matching request code comes back. Deep links
 * are held in one slot until Dart first calls getInitialLink and are pushed to Dart after that.
 */
package dev.dortafen.dortafen_client.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import dev.dortafen.dortafen_client.crash.AndroidExitInfoTracker
import dev.dortafen.dortafen_client.identity.AndroidHardwareIdProvider
import dev.dortafen.dortafen_client.identity.SubscriptionHeaders
import dev.dortafen.dortafen_client.vpn.DiagnosticLogcat
import dev.dortafen.dortafen_client.vpn.ServiceLogBuffer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * One instance is plugin, activity observer, method handler, stream handler and activity-result
 * listener at once, so all channel, activity and pending-call state lives here; the controller
 * argument defaults to DefaultVpnController and can later be swapped through the public controller
 * property.
 */
class VpnPlatformBridge(controller: VpnController = DefaultVpnController) :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    PluginRegistry.ActivityResultListener {
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel and teardownChannels; stateListener reads it on the
     * main thread, so events that arrive after a cancel are dropped instead of sent.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Preferred context in onMethodCall and the only one that can launch pickImage or the VPN
     * consent screen; it is null between a detach and the next attach.
     */
    private var activity: Activity? = null
    /**
     * Kept so the result listener is removed from the same binding it was added to.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Fallback context when no activity is attached; filled by setupChannels with the application
     * context so it outlives any activity.
     */
    private var applicationContext: Context? = null
    /**
     * At most one prepare call and one pick call can wait at a time; onActivityResult clears each
     * field before answering, so a stored Result is answered once.
     */
    private var pendingPrepareResult: MethodChannel.Result? = null
    private var pendingPickImageResult: MethodChannel.Result? = null
    /**
     * Flutter requires EventSink and invokeMethod calls on the platform (main) thread, so every
     * push to Dart is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Both channel names must equal the names the Dart side opens, or no call or event gets
        // through.
        const val METHOD_CHANNEL_NAME = "dev.dortafen/vpn_control"
        const val EVENT_CHANNEL_NAME = "dev.dortafen/vpn_events"
        private const val TAG = "VpnPlatformBridge"
        // onActivityResult routes only by these codes, so they must stay distinct from each other.
        const val REQUEST_CODE_PREPARE_VPN = 10024
        const val REQUEST_CODE_PICK_IMAGE = 10025

        // Registers without the FlutterPlugin lifecycle and without an activity, so until
        // onAttachedToActivity runs, pickImage answers NO_ACTIVITY and prepareVpn answers false
        // whenever user consent is needed.
        @JvmStatic
        fun registerWith(
            context: Context,
            messenger: io.flutter.plugin.common.BinaryMessenger,
            controller: VpnController = DefaultVpnController,
        ): VpnPlatformBridge {
            return VpnPlatformBridge(controller).apply {
                setupChannels(messenger, context)
            }
        }

        // Sets the activity before wiring channels but adds no result listener, so the host must
        // forward activity results to onActivityResult for prepareVpn and pickImage to finish.
        @JvmStatic
        fun registerWith(
            activity: Activity,
            flutterEngine: FlutterEngine,
            controller: VpnController = DefaultVpnController,
        ): VpnPlatformBridge {
            return VpnPlatformBridge(controller).apply {
                this.activity = activity
                setupChannels(flutterEngine.dartExecutor.binaryMessenger, activity)
            }
        }
    }

    /**
     * addStateListener and removeStateListener go to whichever controller is current at that
     * moment, so replace it only while no event stream is listening.
     */
    var controller: VpnController = controller

    /**
     * One fixed lambda instance, so the remove calls in onCancel and teardownChannels match the
     * earlier add; posting moves delivery to the main thread whatever thread the controller calls
     * from.
     */
    private val stateListener: (VpnEvent) -> Unit = { event ->
        mainHandler.post {
            eventSink?.success(event.toMap())
        }
    }

    // Кэш deep-link-а, полученного ДО того как Dart успел вызвать `getInitialLink`.
    //
    // Дополнительно: делаем broadcast `onDeepLink` только после того как Dart
    // один раз вызвал `getInitialLink`.
    private var initialDeepLink: String? = null
    /**
     * Becomes true on the first getInitialLink and is never reset here; before that only the
     * newest URL is kept, e.g. two links arriving before Dart is ready leave only the second one.
     */
    private var deepLinkListenerReady: Boolean = false

    /**
     * Доставляет URL в Dart через invokeMethod `onDeepLink` либо сохраняет его
     * до ближайшего вызова `getInitialLink`.
     */
    fun handleDeepLink(url: String) {
        // Posted so the flag and cache are read and written on the main thread, the same thread
        // that runs getInitialLink in onMethodCall, so a link cannot slip between the flag check
        // and the cache write.
        mainHandler.post {
            if (deepLinkListenerReady) {
                methodChannel?.invokeMethod("onDeepLink", url)
            } else {
                // Dart ещё не вызвал `getInitialLink` — сохраняем
                // URL и вернём его при ближайшем `getInitialLink`.
                initialDeepLink = url
            }
        }
    }

    /** Instance channel wiring used by [registerWith]. */
    fun setupChannels(messenger: io.flutter.plugin.common.BinaryMessenger, context: Context) {
        // Calling this again replaces both channel objects and points their handlers at this
        // instance; the application context is stored instead of the given context so no activity
        // is held by it.
        applicationContext = context.applicationContext
        methodChannel =
            MethodChannel(messenger, METHOD_CHANNEL_NAME).also { it.setMethodCallHandler(this) }
        eventChannel =
            EventChannel(messenger, EVENT_CHANNEL_NAME).also { it.setStreamHandler(this) }
    }

    /** Detaches handlers and the state listener. */
    fun teardownChannels() {
        // Handlers are cleared first so no new call or listen arrives while the listener, sink and
        // context are being dropped.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        controller.removeStateListener(stateListener)
        eventSink = null
        applicationContext = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Engine attach is the normal entry point; the engine's binding supplies the messenger and
        // application context.
        setupChannels(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Engine detach removes the channels and the state listener.
        teardownChannels()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // Registers for activity results so prepareVpn and pickImage can finish.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The listener is removed here and added again on reattach, so it is never registered
        // twice; the pending Result fields are kept, so a consent screen opened before a rotation
        // can still be answered afterwards.
        activityBinding?.removeActivityResultListener(this)
        activity = null
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // Same wiring as onAttachedToActivity for the new activity instance.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // Final activity detach: listener removed and activity dropped, so later calls fall back
        // to the application context.
        activityBinding?.removeActivityResultListener(this)
        activity = null
        activityBinding = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The activity is preferred, then the application context; with neither, as after
        // teardownChannels, every call fails with UNAVAILABLE.
        val context = activity ?: applicationContext
        if (context == null) {
            result.error("UNAVAILABLE", "Context is not available", null)
            return
        }
        when (call.method) {
            "pickImage" -> {
                // Debuggable is read from the application flags; when debugTestImagePickerFile
                // returns a file, the system picker is skipped and that file's path and name are
                // returned at once.
                val isDebug = (applicationContext?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
                val testFile = debugTestImagePickerFile(isDebug)
                if (testFile != null) {
                    result.success(mapOf("path" to testFile.absolutePath, "name" to testFile.name))
                    return
                }

                val currentActivity = activity
                if (currentActivity == null) {
                    result.error("NO_ACTIVITY", "Activity not available", null)
                    return
                }
                // Stored before launching so onActivityResult can find it; if the launch throws,
                // it is cleared again so the same Result is not answered twice.
                pendingPickImageResult = result
                try {
                    // GET_CONTENT with the openable category asks only for content that
                    // contentResolver.openInputStream can read, which is what onActivityResult
                    // uses to copy it.
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    currentActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
                } catch (e: Exception) {
                    pendingPickImageResult = null
                    result.error("PICK_IMAGE_FAILED", e.message, null)
                }
            }
            "prepareVpn" -> handlePrepareVpn(context, result)
            "startVpn" -> {
                val subscriptionUrl = when (val arguments = call.arguments) {
                    is Map<*, *> -> arguments["subscriptionUrl"] as? String
                    is List<*> -> arguments.getOrNull(0) as? String
                    is String -> arguments
                    else -> null
                }
                val selectedNodeId = when (val arguments = call.arguments) {
                    is Map<*, *> -> arguments["selectedNodeId"] as? String ?: ""
                    is List<*> -> arguments.getOrNull(1) as? String ?: ""
                    else -> ""
                }
                val coreConfigJson = when (val arguments = call.arguments) {
                    is Map<*, *> -> arguments["coreConfigJson"] as? String ?: ""
                    else -> ""
                }
                // Non-string entries are dropped, and a missing key or non-map argument gives an
                // empty list.
                val disallowedApps = when (val arguments = call.arguments) {
                    is Map<*, *> -> (arguments["disallowedApplications"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    else -> emptyList()
                }
                // isBlank treats whitespace-only values as missing, so " " for the node id is
                // rejected like an empty one.
                if (subscriptionUrl.isNullOrBlank() || selectedNodeId.isBlank() || coreConfigJson.isBlank()) {
                    result.error("INVALID_ARGUMENT", "subscriptionUrl, selectedNodeId and coreConfigJson are required", null)
                } else {
                    // Whatever startVpn returns is passed to Dart unchanged.
                    result.success(controller.startVpn(context, subscriptionUrl, selectedNodeId, coreConfigJson, disallowedApps))
                }
            }
            "stopVpn" -> result.success(controller.stopVpn(context))
            "retryVpn" -> result.success(controller.retryVpn(context))
            "getVpnStatus" -> result.success(controller.getCurrentEvent().toMap())
            "setAutoConnect" -> {
                // A missing or non-boolean argument counts as false, so a call with no arguments
                // turns auto-connect off.
                val autoConnect = when (val arguments = call.arguments) {
                    is Map<*, *> -> arguments["autoConnect"] as? Boolean ?: false
                    is Boolean -> arguments
                    else -> false
                }
                controller.setAutoConnect(context, autoConnect)
                result.success(true)
            }
            "getAutoConnect" -> result.success(controller.getAutoConnect(context))
            "setStrictMode" -> {
                // Same parsing as setAutoConnect: anything but a boolean, alone or under
                // "strictMode", means false.
                val strict = when (val arguments = call.arguments) {
                    is Map<*, *> -> arguments["strictMode"] as? Boolean ?: false
                    is Boolean -> arguments
                    else -> false
                }
                controller.setStrictMode(context, strict)
                result.success(true)
            }
            "getStrictMode" -> result.success(controller.getStrictMode(context))
            "openNotificationSettings" -> {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is added because the context may be the application
                    // context rather than an activity; a failure to open answers false, never an
                    // error.
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "openVpnSettings" -> {
                try {
                    // Failures are logged and answered with false, so Dart can show its own
                    // instructions.
                    val intent = Intent(Settings.ACTION_VPN_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to open VPN settings", e)
                    result.success(false)
                }
            }
            "openPrivateDnsSettings" -> {
                // Пробуем по очереди стандартные экраны (Беспроводные сети →
                // системные настройки). Сработает первый доступный Intent.
                val candidates = listOf(
                    Intent(Settings.ACTION_WIRELESS_SETTINGS),
                    Intent(Settings.ACTION_NETWORK_PROVIDER_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS),
                )
                // Becomes true at the first intent whose startActivity does not throw; if all
                // three throw, Dart gets false.
                var opened = false
                for (intent in candidates) {
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        opened = true
                        break
                    } catch (_: Exception) {
                        // Пробуем следующий.
                    }
                }
                result.success(opened)
            }
            "openBatterySettings" -> {
                try {
                    // If the battery optimisation list cannot be opened, this app's details page
                    // is tried; true means either screen opened.
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    try {
                        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:${context.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(fallback)
                        result.success(true)
                    } catch (e2: Exception) {
                        result.success(false)
                    }
                }
            }
            "requestIgnoreBatteryOptimizations" -> {
                try {
                    // True means only that the system request screen was launched, not that the
                    // user allowed it; isIgnoringBatteryOptimizations reports the real state.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "areNotificationsEnabled" -> {
                // Reflects the app-level notification switch as reported by
                // NotificationManagerCompat.
                result.success(NotificationManagerCompat.from(context).areNotificationsEnabled())
            }
            "isLockdownEnabled" -> result.success(controller.isLockdownEnabled(context))
            "isIgnoringBatteryOptimizations" -> {
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // A missing PowerManager is reported as false.
                val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
                result.success(ignoring)
            }
            "getDeviceInfo" -> {
                try {
                    // If the package lookup throws, the fallback map below leaves out brand,
                    // device, versionName and versionCode, so Dart must treat those keys as
                    // optional.
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    result.success(
                        mapOf(
                            "model" to android.os.Build.MODEL,
                            "manufacturer" to android.os.Build.MANUFACTURER,
                            "brand" to android.os.Build.BRAND,
                            "device" to android.os.Build.DEVICE,
                            "androidRelease" to android.os.Build.VERSION.RELEASE,
                            "sdkInt" to android.os.Build.VERSION.SDK_INT,
                            "versionName" to (packageInfo.versionName ?: "unknown"),
                            "versionCode" to packageInfo.versionCode,
                        )
                    )
                } catch (e: Exception) {
                    result.success(
                        mapOf(
                            "model" to android.os.Build.MODEL,
                            "manufacturer" to android.os.Build.MANUFACTURER,
                            "androidRelease" to android.os.Build.VERSION.RELEASE,
                            "sdkInt" to android.os.Build.VERSION.SDK_INT,
                        )
                    )
                }
            }
            "getInstalledApps" -> {
                try {
                    val pm = context.packageManager
                    val flags = PackageManager.GET_META_DATA
                    // Every installed application except this one is listed with its label and a
                    // system flag, then sorted by lowercased label, so "alpha" and "Beta" sort as
                    // a, b.
                    val apps = pm.getInstalledApplications(flags)
                        .filter { it.packageName != context.packageName }
                        .map {
                            mapOf(
                                "packageName" to it.packageName,
                                "name" to pm.getApplicationLabel(it).toString(),
                                "isSystem" to ((it.flags and ApplicationInfo.FLAG_SYSTEM) != 0),
                            )
                        }
                        .sortedBy { ((it["name"] as? String)?.lowercase()) ?: "" }
                    result.success(apps)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get installed apps", e)
                    result.error("GET_APPS_FAILED", e.message, null)
                }
            }
            "getServiceLogs" -> {
                try {
                    // Merge buffered service log lines with diagnostic logcat lines
                    // of this app process, without duplicates.
                    val bufferedLogs = ServiceLogBuffer.getLogs()
                    // Buffered service lines come first, then up to 100 selected logcat lines;
                    // distinct keeps the first copy of each line in that order.
                    val processLogs = getProcessLogcat(maxLines = 100)
                    val allLogs = (bufferedLogs + processLogs).distinct()

                    val formatted = allLogs.joinToString("\n")
                    // Dart always gets text: a placeholder when both sources are empty, and the
                    // error message as a successful string on failure.
                    result.success(if (formatted.isEmpty()) "No service logs available" else formatted)
                } catch (e: Exception) {
                    result.success("Error collecting service logs: ${e.message}")
                }
            }
            "exportAndShareReport" -> {
                try {
                    // A non-empty files map wins; content is used only when the map is missing or
                    // empty; with neither the call fails with INVALID_ARGUMENT.
                    val fileName = call.argument<String>("fileName") ?: "dortafen-android-report.zip"
                    val filesMap = call.argument<Map<String, String>>("files")
                    val contentText = call.argument<String>("content")

                    // Задаем директорию для отчетов
                    val reportDir = File(context.cacheDir, "reports")
                    // Reports live under cacheDir/reports, which is created on demand.
                    if (!reportDir.exists()) {
                        reportDir.mkdirs()
                    }

                    // Очищаем папку от отчетов старше 24 часов
                    reportDir.listFiles()?.forEach {
                        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so on every export a file last
                        // modified 25 hours ago is deleted and one from 23 hours ago is kept.
                        if (System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L) {
                            it.delete()
                        }
                    }

                    // A file of the same name from an earlier call is overwritten.
                    val outputFile = File(reportDir, fileName)

                    if (!filesMap.isNullOrEmpty()) {
                        // Pack files into a ZIP archive
                        ZipOutputStream(FileOutputStream(outputFile)).use { zos ->
                            filesMap.forEach { (zipPath, fileContent) ->
                                zos.putNextEntry(ZipEntry(zipPath))
                                zos.write(fileContent.toByteArray(Charsets.UTF_8))
                                zos.closeEntry()
                            }
                        }
                    } else if (contentText != null) {
                        // Fallback for plain, unzipped content
                        outputFile.writeText(contentText, Charsets.UTF_8)
                    } else {
                        result.error("INVALID_ARGUMENT", "Neither files nor content provided", null)
                        return
                    }

                    // The authority must match a FileProvider declared for this package with a
                    // path covering cacheDir/reports; otherwise getUriForFile throws and the call
                    // ends in SHARE_ERROR.
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        outputFile
                    )

                    // The MIME type follows the file name alone: a name ending in .zip in any case
                    // gives application/zip, any other name gives text/plain.
                    val isZip = fileName.endsWith(".zip", ignoreCase = true)
                    val mimeType = if (isZip) "application/zip" else "text/plain"

                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "DortaFen Android Support Report")
                        // The read grant lets the app the user picks open the content URI without
                        // direct access to the cache directory.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val chooser = Intent.createChooser(shareIntent, "Отправить отчёт в поддержку")
                    // NEW_TASK is needed when the context is not an activity.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooser)
                    // True means the chooser was shown, not that the report was sent.
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to share report", e)
                    result.error("SHARE_ERROR", e.message, null)
                }
            }
            "createReportArchive" -> {
                try {
                    // Writes the report exactly as exportAndShareReport does, including the
                    // 24-hour cleanup, but returns the absolute path instead of sharing;
                    // shareReportFile can share that path later.
                    val fileName = call.argument<String>("fileName") ?: "dortafen-android-report.zip"
                    val filesMap = call.argument<Map<String, String>>("files")
                    val contentText = call.argument<String>("content")

                    val reportDir = File(context.cacheDir, "reports")
                    if (!reportDir.exists()) {
                        reportDir.mkdirs()
                    }
                    reportDir.listFiles()?.forEach {
                        if (System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L) {
                            it.delete()
                        }
                    }

                    val outputFile = File(reportDir, fileName)
                    if (!filesMap.isNullOrEmpty()) {
                        ZipOutputStream(FileOutputStream(outputFile)).use { zos ->
                            filesMap.forEach { (zipPath, fileContent) ->
                                zos.putNextEntry(ZipEntry(zipPath))
                                zos.write(fileContent.toByteArray(Charsets.UTF_8))
                                zos.closeEntry()
                            }
                        }
                    } else if (contentText != null) {
                        outputFile.writeText(contentText, Charsets.UTF_8)
                    } else {
                        result.error("INVALID_ARGUMENT", "Neither files nor content provided", null)
                        return
                    }

                    result.success(outputFile.absolutePath)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to create report archive", e)
                    result.error("ARCHIVE_ERROR", e.message, null)
                }
            }
            "shareReportFile" -> {
                try {
                    // A missing path answers INVALID_ARGUMENT and a nonexistent file answers
                    // NOT_FOUND; a file outside the provider's configured paths makes
                    // getUriForFile throw, giving SHARE_ERROR.
                    val filePath = call.argument<String>("path") ?: run {
                        result.error("INVALID_ARGUMENT", "File path missing", null)
                        return
                    }
                    val file = File(filePath)
                    if (!file.exists()) {
                        result.error("NOT_FOUND", "Report file does not exist", null)
                        return
                    }

                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    )

                    // MIME type and share intent follow the same rules as exportAndShareReport.
                    val isZip = file.name.endsWith(".zip", ignoreCase = true)
                    val mimeType = if (isZip) "application/zip" else "text/plain"

                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "DortaFen Android Support Report")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val chooser = Intent.createChooser(shareIntent, "Отправить отчёт в поддержку")
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooser)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to share report file", e)
                    result.error("SHARE_ERROR", e.message, null)
                }
            }
            "getSubscriptionHeaders" -> {
                try {
                    // Any exception in this block, including a failed package lookup, is reported
                    // as HWID_UNAVAILABLE; a null version name becomes an empty clientVersion.
                    val deviceIdProvider = AndroidHardwareIdProvider(context)
                    val hwid = deviceIdProvider.getHardwareId()
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    val appVersion = packageInfo.versionName ?: ""

                    val headers = SubscriptionHeaders(
                        hwid = hwid,
                        clientVersion = appVersion
                    )

                    result.success(headers.toMap())
                } catch (e: Exception) {
                    result.error("HWID_UNAVAILABLE", "Не удалось получить идентификатор устройства", null)
                }
            }
            "openUrl" -> {
                // The URL comes from a map key or a bare string and is trimmed; an empty result
                // answers false without opening anything.
                val urlStr = when (val arguments = call.arguments) {
                    is Map<*, *> -> arguments["url"] as? String
                    is String -> arguments
                    else -> null
                }

                val trimmed = urlStr?.trim()

                if (trimmed.isNullOrEmpty()) {
                    result.success(false)
                } else {
                    try {
                        val uri = Uri.parse(trimmed)
                        val scheme = uri.scheme?.lowercase(Locale.ROOT)
                        val host = uri.host?.lowercase(Locale.ROOT)
                        val userInfo = uri.userInfo

                        val allowedHosts = listOf(
                            "vendor.example",
                            "vendor-site.example",
                            "github.com",
                            "raw.githubusercontent.com",
                            "objects.githubusercontent.com",
                            "releases.githubusercontent.com",
                            "codeload.github.com",
                            "t.me",
                        )

                        // Hosts are lowercased and match a listed entry exactly or as a subdomain:
                        // "api.vendor.example" passes, while "othervendor.example" fails because
                        // the suffix check needs the leading dot.
                        val isHostAllowed = host != null && allowedHosts.any { allowed ->
                            host == allowed || host.endsWith(".$allowed")
                        }

                        // A URL is rejected, logged and answered false unless it is https, has no
                        // user info and has an allowed host.
                        if (scheme != "https" || userInfo.isNullOrEmpty().not() || !isHostAllowed) {
                            Log.w(TAG, "openUrl rejected disallowed URL: $trimmed")
                            result.success(false)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(intent)
                            result.success(true)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to open URL via Intent", e)
                        result.success(false)
                    }
                }
            }
            "getHistoricalExitCrashes" -> {
                try {
                    // Any failure yields an empty list, so Dart never gets an error from this
                    // call.
                    val crashes = AndroidExitInfoTracker.getPendingExitCrashes(context)
                    result.success(crashes)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get historical exit crashes", e)
                    result.success(emptyList<Map<String, Any?>>())
                }
            }
            "acknowledgeHistoricalExitCrashes" -> {
                // Dart integers may arrive as Integer or Long, so any Number is converted to Long;
                // a missing value answers false and the tracker is not called.
                val maxTimestamp = when (val arguments = call.arguments) {
                    is Map<*, *> -> (arguments["maxTimestamp"] as? Number)?.toLong()
                    is Number -> arguments.toLong()
                    else -> null
                }
                if (maxTimestamp != null) {
                    AndroidExitInfoTracker.acknowledge(context, maxTimestamp)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "getInitialLink" -> {
                // Dart поднимает handler и сразу спрашивает "был ли deep-link
                // на старте". Помечаем listener-готовность и возвращаем
                // buffered-URL (если был). Затем очищаем — broadcast дальше
                // пойдёт через invokeMethod.
                deepLinkListenerReady = true
                val link = initialDeepLink
                // Cleared after reading, so a second getInitialLink returns null, and later links
                // go through onDeepLink instead.
                initialDeepLink = null
                result.success(link)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Dumps (-d) the last 2000 logcat lines for this process id in threadtime format and lets
     * DiagnosticLogcat.select pick at most maxLines; any failure gives an empty list, so
     * getServiceLogs can still return the buffer.
     */
    private fun getProcessLogcat(maxLines: Int = 100): List<String> {
        return try {
            val pid = android.os.Process.myPid()
            val process = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-t", "2000", "-v", "threadtime", "--pid=$pid")
            )
            try {
                // useLines closes the reader when the block ends, so select must finish reading
                // the sequence inside it; the process is destroyed afterwards even if reading
                // throws.
                process.inputStream.bufferedReader().useLines { lines ->
                    DiagnosticLogcat.select(lines, maxLines)
                }
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Already prepared answers true at once; otherwise both an activity and a consent intent are
     * needed, and the Result waits for onActivityResult; a missing activity or intent, or a failed
     * launch, answers false.
     */
    private fun handlePrepareVpn(context: Context, result: MethodChannel.Result) {
        val prepared = controller.prepareVpn(context)
        if (prepared.isPrepared) {
            result.success(true)
            return
        }
        val activity = activity
        val prepareIntent = prepared.intent
        if (activity != null && prepareIntent != null) {
            pendingPrepareResult = result
            try {
                activity.startActivityForResult(prepareIntent, REQUEST_CODE_PREPARE_VPN)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start VpnService.prepare intent", e)
                pendingPrepareResult = null
                result.success(false)
            }
        } else {
            result.success(false)
        }
    }

    /**
     * Returns true for its two request codes to mark them handled and false for any other code, so
     * other listeners still receive those.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_CODE_PREPARE_VPN) {
            val result = pendingPrepareResult
            pendingPrepareResult = null
            // The consent result is true only for RESULT_OK; a cancelled screen gives false.
            result?.success(resultCode == Activity.RESULT_OK)
            return true
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            val result = pendingPickImageResult
            // Cleared before any processing, so an exception below cannot leave a stale Result for
            // the next pick.
            pendingPickImageResult = null

            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                try {
                    // Get real filename
                    var fileName = "screenshot.png"
                    // Either context can reach the content resolver; with neither, the pick ends
                    // with null.
                    val appContext = applicationContext ?: activity
                    if (appContext == null) {
                        result?.success(null)
                        return true
                    }
                    appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1 && cursor.moveToFirst()) {
                            val displayName = cursor.getString(nameIndex)
                            if (!displayName.isNullOrBlank()) {
                                // Keep only the last path segment so the copy stays inside the cache folder.
                                fileName = displayName.substringAfterLast('/')
                            }
                        }
                    }

                    // Copy file to app cache directory
                    val cacheDir = File(appContext.cacheDir, "feedback")
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs()
                    }
                    // A millisecond prefix, as in screenshot_<millis>_photo.jpg, keeps repeated
                    // picks of files with the same name from overwriting each other.
                    val targetFile = File(cacheDir, "screenshot_${System.currentTimeMillis()}_$fileName")

                    appContext.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output)
                        }
                    }

                    // Dart receives the cached copy's path plus the display name, not the prefixed
                    // file name.
                    result?.success(mapOf("path" to targetFile.absolutePath, "name" to fileName))
                } catch (e: Exception) {
                    result?.error("FILE_READ_FAILED", e.message, null)
                }
            } else {
                // A cancelled picker or a missing URI answers null, not an error.
                result?.success(null)
            }
            return true
        }

        return false
    }

    /**
     * Registers the listener, then sends the current state at once so Dart has a value before the
     * first change.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        controller.addStateListener(stateListener)
        events?.success(controller.getCurrentEvent().toMap())
    }

    /**
     * Stops delivery: the listener is removed and the sink dropped, so events posted earlier find
     * a null sink.
     */
    override fun onCancel(arguments: Any?) {
        controller.removeStateListener(stateListener)
        eventSink = null
    }

}
