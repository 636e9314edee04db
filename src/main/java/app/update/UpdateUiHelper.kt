package app.update

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.fendanex.R
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Collections

/**
 * Downloads an app update from an allowlisted HTTPS host, verifies the APK's
 * SHA-256 and signing certificate, and hands it to the system package installer.
 *
 * Only HTTPS URLs are accepted, and the host must equal an allowlist entry or
 * end with `.<entry>`. Anything else is rejected before the download starts.
 */
object UpdateUiHelper {
    private const val TAG = "UpdateUiHelper"
    private const val VERIFIER_TAG = "ApkVerifier"

    /** Primary signing-cert pin; empty in a dev/debug build, so only the backend pin is checked. */
    private const val EXPECTED_CERT_SHA256 = com.fendanex.BuildConfig.APK_SIGNING_CERT_SHA256

    /**
     * Hosts we trust for APK downloads. Subdomains of an entry are accepted too;
     * a URL whose host matches no entry is rejected.
     */
    private val allowedHosts: Set<String> = Collections.singleton("acme.example")

    fun startDownload(activity: AppCompatActivity, info: UpdateInfo) {
        // Validate the URL host against the allowlist before downloading, so a
        // forged `download_url` cannot make the app fetch a foreign binary.
        val url = info.downloadUrl
        val hostAllowed = try {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()
            scheme == "https" && host != null && !host.isBlank() &&
                allowedHosts.any { host == it || host.endsWith(".$it") }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse download URL '$url': ${e.message}")
            false
        }
        if (!hostAllowed) {
            Log.w(TAG, "Rejected download URL '$url' — host not in allowlist $allowedHosts")
            try {
                Toast.makeText(activity, R.string.update_url_rejected, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.w(TAG, "Toast failed: ${e.message}")
            }
            return
        }
        // Download the APK into a temporary file, check its SHA-256 against the
        // backend manifest (`apk_sha256`) and its signing certificate against the
        // pins, and only then hand it to the system package installer. If the
        // backend omitted `apk_sha256` the hash check is skipped and only the
        // certificate check applies. On any mismatch the file is deleted.
        activity.lifecycleScope.launch {
            val verifiedFile = withContext(Dispatchers.IO) {
                val dir = File(activity.cacheDir, "updates").apply { if (!exists()) mkdirs() }
                val finalFile = File(dir, "acme-${info.latestVersionCode}.apk")
                val tmpFile = File(dir, "acme-${info.latestVersionCode}.apk.tmp")
                runCatching { if (tmpFile.exists()) tmpFile.delete() }
                val req = Request.Builder()
                    .url(info.downloadUrl!!)
                    .header("Accept-Encoding", "identity")
                    .get()
                    .build()
                val actualSha: String? = try {
                    val resp = Strings.downloadClient.newCall(req).execute()
                    resp.use download@{ r ->
                        if (!r.isSuccessful) {
                            Log.w(VERIFIER_TAG, "download HTTP ${r.code}")
                            return@download null
                        }
                        val body = r.body ?: return@download null
                        val md = MessageDigest.getInstance("SHA-256")
                        // 200 MiB cap on the download stream so an endlessly
                        // long body cannot exhaust the cache dir.
                        var downloaded = 0L
                        val cap = 200L * 1024L * 1024L
                        tmpFile.outputStream().use { out ->
                            body.byteStream().use { input ->
                                val buf = ByteArray(64 * 1024)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    downloaded += n
                                    if (downloaded > cap) {
                                        Log.w(VERIFIER_TAG, "APK download > $cap bytes — abort")
                                        return@download null
                                    }
                                    out.write(buf, 0, n)
                                    md.update(buf, 0, n)
                                }
                                out.fd.sync()
                            }
                        }
                        md.digest().joinToString("") { "%02x".format(it) }
                    }
                } catch (e: Exception) {
                    Log.w(VERIFIER_TAG, "download threw: ${e.message}")
                    null
                }
                if (actualSha == null) {
                    runCatching { tmpFile.delete() }
                    return@withContext null
                }
                val backendSha = info.apkSha256
                if (backendSha.isNullOrBlank()) {
                    Log.w(
                        VERIFIER_TAG,
                        "backend apk_sha256 absent — skipping hash check (still verifying cert)"
                    )
                } else if (!actualSha.equals(backendSha, ignoreCase = true)) {
                    Log.e(
                        VERIFIER_TAG,
                        "APK SHA-256 mismatch: expected=$backendSha actual=$actualSha"
                    )
                    runCatching { tmpFile.delete() }
                    return@withContext null
                } else {
                    Log.i(VERIFIER_TAG, "APK SHA-256 OK ($actualSha)")
                }
                // Move .tmp → final slot so the installer only ever picks up a
                // hash-checked APK.
                if (finalFile.exists()) finalFile.delete()
                if (!tmpFile.renameTo(finalFile)) {
                    Log.e(VERIFIER_TAG, "rename ${tmpFile.name} → ${finalFile.name} failed")
                    runCatching { tmpFile.delete() }
                    return@withContext null
                }
                // Cert-pin check: SHA-256 of the downloaded APK's single signing
                // certificate. Multiple signers or key rotation are refused.
                val certHex: String? = try {
                    val packageManager = activity.packageManager
                    val certBytes: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val packageInfo = packageManager.getPackageArchiveInfo(
                            finalFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES
                        )
                        val signingInfo = packageInfo?.signingInfo
                        if (packageInfo == null) {
                            null
                        } else if (signingInfo == null) {
                            Log.w(VERIFIER_TAG, "candidate APK signingInfo null")
                            null
                        } else if (signingInfo.hasMultipleSigners()) {
                            Log.w(VERIFIER_TAG, "candidate APK has multiple signers — refusing")
                            null
                        } else {
                            val history = signingInfo.signingCertificateHistory
                            if (history == null || history.isEmpty()) {
                                Log.w(VERIFIER_TAG, "candidate APK signingCertificateHistory empty")
                                null
                            } else if (history.size != 1) {
                                Log.w(
                                    VERIFIER_TAG,
                                    "candidate APK key rotation (${history.size} certs) — refusing"
                                )
                                null
                            } else {
                                history[0].toByteArray()
                            }
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        val packageInfo = packageManager.getPackageArchiveInfo(
                            finalFile.absolutePath, PackageManager.GET_SIGNATURES
                        )
                        @Suppress("DEPRECATION")
                        val signatures = packageInfo?.signatures
                        if (signatures == null || signatures.isEmpty()) null else signatures[0].toByteArray()
                    }
                    certBytes?.let { bytes ->
                        MessageDigest.getInstance("SHA-256").digest(bytes)
                            .joinToString("") { "%02x".format(it) }
                    }
                } catch (e: Throwable) {
                    Log.w(VERIFIER_TAG, "computeApkCertSha256Hex threw: ${e.message}")
                    null
                }
                if (certHex == null) {
                    Log.e(VERIFIER_TAG,
                        "APK_UPDATE_CERT_READ_FAIL: could not read signing cert from downloaded APK — refusing")
                    runCatching { finalFile.delete() }
                    return@withContext null
                }
                val backendCert = info.apkSigningCertSha256
                val certOutcome = when {
                    EXPECTED_CERT_SHA256.isBlank() -> ApkVerifier.CertCheck.SKIPPED_DEV
                    !Strings.equalsIgnoreCase(certHex, EXPECTED_CERT_SHA256) ->
                        ApkVerifier.CertCheck.MISMATCH_PRIMARY
                    !backendCert.isNullOrBlank() && !Strings.equalsIgnoreCase(certHex, backendCert) ->
                        ApkVerifier.CertCheck.MISMATCH_BACKEND
                    else -> ApkVerifier.CertCheck.OK
                }
                when (certOutcome) {
                    ApkVerifier.CertCheck.OK -> {
                        Log.i(VERIFIER_TAG, "APK_UPDATE_CERT_MATCH_OK ($certHex)")
                        finalFile
                    }
                    ApkVerifier.CertCheck.SKIPPED_DEV -> {
                        Log.w(VERIFIER_TAG,
                            "APK_SIGNING_CERT_SHA256 empty (dev/debug build) — skipping primary cert check")
                        // Primary pin missing — the backend pin (if any) still applies.
                        if (!backendCert.isNullOrBlank() && !certHex.equals(backendCert, ignoreCase = true)) {
                            Log.e(VERIFIER_TAG,
                                "APK_UPDATE_CERT_MISMATCH (backend): expected=$backendCert actual=$certHex")
                            runCatching { finalFile.delete() }
                            null
                        } else if (backendCert.isNullOrBlank() && backendSha.isNullOrBlank()) {
                            // Neither a pin nor a hash: nothing vouches for this file.
                            Log.e(VERIFIER_TAG, "APK_UPDATE_UNVERIFIED: no hash and no signing-cert pin — refusing")
                            runCatching { finalFile.delete() }
                            null
                        } else {
                            Log.i(VERIFIER_TAG, "APK_UPDATE_CERT_MATCH_OK ($certHex)")
                            finalFile
                        }
                    }
                    ApkVerifier.CertCheck.MISMATCH_PRIMARY -> {
                        Log.e(VERIFIER_TAG,
                            "APK_UPDATE_CERT_MISMATCH (primary): expected=${EXPECTED_CERT_SHA256.lowercase()} actual=$certHex")
                        runCatching { finalFile.delete() }
                        null
                    }
                    ApkVerifier.CertCheck.MISMATCH_BACKEND -> {
                        Log.e(VERIFIER_TAG,
                            "APK_UPDATE_CERT_MISMATCH (backend): expected=$backendCert actual=$certHex")
                        runCatching { finalFile.delete() }
                        null
                    }
                }
            }
            if (verifiedFile == null) {
                // Download / verification failure → surface a user-visible
                // error so the button doesn't appear dead.
                Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Without the "install unknown apps" permission the installer
            // cannot be launched, so send the user to the per-app setting.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                Log.w(TAG, "canRequestPackageInstalls=false — routing user to " +
                    "Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES")
                try {
                    Toast.makeText(activity, R.string.update_allow_unknown_sources, Toast.LENGTH_LONG).show()
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${activity.packageName}")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Log.w(TAG, "settings hand-off threw: ${e.message}")
                }
                return@launch
            }
            // Launch the installer with the verified file's FileProvider Uri.
            try {
                val authority = activity.packageName + ".fileprovider"
                val uri = FileProvider.getUriForFile(activity, authority, verifiedFile)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.w(TAG, "launchInstaller threw: ${e.message}")
                try {
                    Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
                } catch (toastError: Exception) {
                }
            }
        }
    }

}
