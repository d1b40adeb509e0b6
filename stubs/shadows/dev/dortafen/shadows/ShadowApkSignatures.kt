// Stand-in for Android's APK signature check, which Robolectric can't run (StrictJarFile's natives
// are missing): getPackageArchiveInfo parses the archive without GET_SIGNATURES, and when the flags
// ask for signatures, takes them from the archive's JAR signature as java.util.jar verifies it: the
// certificate of the one signer of every entry outside META-INF/, none when an entry is unsigned
// or the entries disagree.
package dev.dortafen.shadows

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.util.jar.JarFile

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
@Suppress("DEPRECATION")
class ShadowApkSignatures : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNATURES.inv())
        if (info != null && flags and PackageManager.GET_SIGNATURES != 0) {
            val signers = JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners?.singleOrNull()?.signerCertPath?.certificates?.first()
                }
            }
            info.signatures = signers.distinct().singleOrNull()?.let { arrayOf(Signature(it.encoded)) }
        }
        return info
    }
}
