// Stand-in for android.net.Network's name lookups, which Robolectric lacks (they need Android-only
// InetAddress methods): they resolve through the JVM, so openConnection works through Android's
// own HTTP client.
package dev.dortafen.shadows

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {
    @Implementation protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
