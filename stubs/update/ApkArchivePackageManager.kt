// Stand-in for Android's APK signature reader and certificate check, which Robolectric leaves to native zip code.
/*
 * getPackageArchiveInfo parses the archive's manifest with the framework's own parser and, when
 * signing certificates are asked for, reads them with the JDK's JAR (v1 signature) verifier: every
 * entry outside META-INF must be signed by the same signers, else the archive has none.
 * hasSigningCertificate compares a certificate with the installed package's signers. Enable it in
 * a test with @Config(shadows = [ApkArchivePackageManager::class]).
 */
package stubs.update

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ApkArchivePackageManager : ShadowApplicationPackageManager() {

    private val certFlags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES

    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and certFlags.inv()) ?: return null
        if (flags and certFlags == 0) return info
        val certs = runCatching { jarSigners(archiveFilePath) }.getOrDefault(emptyList())
        if (certs.isEmpty()) return null
        val signers = certs.map { Signature(it.encoded) }
        info.signatures = signers.toTypedArray()
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(info.signatures) }
        return info
    }

    /** The certificates that sign every entry, or none when an entry is unsigned or signed otherwise. */
    private fun jarSigners(path: String): List<Certificate> = JarFile(path, true).use { jar ->
        var signers: Set<Certificate>? = null
        for (entry in jar.entries()) {
            if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
            jar.getInputStream(entry).use { it.readBytes() }
            val these = entry.codeSigners?.map { it.signerCertPath.certificates.first() }?.toSet() ?: return emptyList()
            if (signers != null && signers != these) return emptyList()
            signers = these
        }
        signers?.toList() ?: emptyList()
    }

    @Implementation
    fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val installed = try {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        val signers = installed.signingInfo?.apkContentsSigners ?: installed.signatures ?: return false
        return signers.any {
            when (type) {
                PackageManager.CERT_INPUT_RAW_X509 -> it.toByteArray().contentEquals(certificate)
                PackageManager.CERT_INPUT_SHA256 ->
                    MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).contentEquals(certificate)
                else -> false
            }
        }
    }
}
