/*
 * Accepts an archive only when its package matches and its signer set equals a non-empty installed
 * signer set.
 */
package dev.dortafen.dortafen_client

object ApkInstallPolicy {
    fun accepts(
        expectedPackage: String,
        archivePackage: String?,
        installedSigners: Set<String>,
        archiveSigners: Set<String>,
    ): Boolean =
        archivePackage == expectedPackage &&
            installedSigners.isNotEmpty() &&
            installedSigners == archiveSigners
}
