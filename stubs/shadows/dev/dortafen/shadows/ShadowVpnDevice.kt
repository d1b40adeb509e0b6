// Stand-in for the VPN device, which Robolectric lacks: VpnService.protect(int) accepts an open
// descriptor, and VpnService.Builder takes its String addresses through InetAddress, records the
// disallowed packages and establishes a TUN that is a new temporary file.
package dev.dortafen.shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress

@Implements(VpnService::class)
class ShadowVpnDevice : ShadowVpnService() {
    @Implementation protected fun protect(socket: Int): Boolean = socket >= 0
}

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val disallowedApplications = mutableListOf<String>()

    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApplications.add(packageName)
        return builder
    }

    @Implementation protected fun establish(): ParcelFileDescriptor {
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
