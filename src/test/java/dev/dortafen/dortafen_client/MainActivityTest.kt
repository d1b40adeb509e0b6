package dev.dortafen.dortafen_client

import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersEveryChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val answered = mutableListOf<String>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() { answered.add("notImplemented") }
        }
        for (channel in listOf("dev.dortafen/vpn_control", "dev.dortafen/apk_installer", "dev.dortafen/profile_cache")) {
            messenger.call(channel, "noSuchMethod", null, result)
        }
        assertEquals(3, answered.size)
    }
}
