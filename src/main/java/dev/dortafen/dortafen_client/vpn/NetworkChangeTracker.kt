package dev.dortafen.dortafen_client.vpn

/**
 * Remembers the last underlying network and its path, so a callback that repeats them is not
 * taken for a handover.
 */
internal class NetworkChangeTracker<N, P> {
    private var network: N? = null
    private var path: P? = null

    /** Records the pair; true only when it differs from the pair recorded before. */
    fun update(network: N?, path: P?): Boolean {
        val changed = network != this.network || path != this.path
        this.network = network
        this.path = path
        return changed
    }
}
