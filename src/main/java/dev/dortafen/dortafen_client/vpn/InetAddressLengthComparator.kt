package dev.dortafen.dortafen_client.vpn

import java.net.InetAddress

/** Orders v4 [InetAddress] (4-byte [InetAddress.address]) before v6 (16-byte). */
object InetAddressLengthComparator : Comparator<InetAddress> {
    /**
     * Equal lengths give 0, so a stable sort keeps each family's original order.
     */
    override fun compare(
        o1: InetAddress,
        o2: InetAddress,
    ): Int =
        compareValues(o1.address.size, o2.address.size)
}
