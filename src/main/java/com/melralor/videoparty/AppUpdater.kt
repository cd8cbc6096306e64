/*
 * Fetches release details as JSON, downloads the matching APK into the app cache and checks it
 * thoroughly before returning the file. check() reads at most 64 KiB of JSON and passes it to
 * TvRelease.parse. download() rejects releases that are not newer, need a newer SDK or lack space,
 * then streams to update.part. It then calls verify and renames the file to update.apk. verify
 * compares length, SHA-256, package name, version code, minSdk and signing certificates with the
 * installed app. Every failure is thrown as an IllegalStateException carrying a user-facing
 * message.
 */
package com.melralor.videoparty

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class AppUpdater(private val context: Context) {
    /**
     * Read on each iteration of the download loop, so another thread can stop a running download;
     * nothing in this class resets it, so once true every later download ends with "Download
     * cancelled."
     */
    @Volatile
    var isCancelled: Boolean = false

    /**
     * Recomputed on each access, and mkdirs runs every time, so the folder is recreated if the
     * cache was cleared between calls.
     */
    private val directory: File
        get() = File(context.cacheDir, "updates").apply { mkdirs() }

    /**
     * On P and later the long code includes the major part; older releases only have the int
     * versionCode.
     */
    @Suppress("DEPRECATION")
    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    fun installedCode(): Long =
        version(context.packageManager.getPackageInfo(context.packageName, 0))

    fun installedVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unknown"

    /**
     * Redirects are not followed, so a 3xx reply fails the HTTP_OK checks. Identity encoding keeps
     * Content-Length equal to the file's byte count, which download compares with release.bytes.
     */
    private fun connection(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        instanceFollowRedirects = false
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("Accept-Encoding", "identity")
    }

    fun check(): TvRelease {
        val connection = connection(URL("https://streamhub.example/releases/latest.json"))
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Could not check for updates. Please try again.")
            // The body is capped at 65536 bytes, decoded as UTF-8 and parsed; malformed JSON
            // throws from JSONObject.
            return TvRelease.parse(JSONObject(connection.inputStream.use { it.readBytesLimited(65536) }.toString(Charsets.UTF_8)))
        } finally {
            // Runs after both a return and a throw.
            connection.disconnect()
        }
    }

    fun download(release: TvRelease, progress: (Int) -> Unit): File {
        if (release.code <= installedCode()) throw IllegalStateException("This update is already installed.")
        if (release.minSdk > Build.VERSION.SDK_INT) throw IllegalStateException("This update needs a newer version of Android.")
        // Needs more than three times the update size plus 10,000,000 bytes; e.g. a
        // 20,000,000-byte release requires over 70,000,000 usable bytes.
        if (directory.usableSpace <= release.bytes * 3 + 10_000_000L) throw IllegalStateException("There is not enough free space. Free some space and try again.")
        val partial = File(directory, "update.part")
        val apk = File(directory, "update.apk")
        // Removes any update.apk left by an earlier call before the new download starts.
        apk.delete()
        val connection = connection(release.url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("The download failed. Please try again.")
            val length = connection.contentLengthLong
            // contentLengthLong is -1 when the server sends no length; then only the loop's byte
            // count guards the size.
            if (length >= 0 && length != release.bytes) throw IllegalStateException("The update size does not match. Please try again later.")
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var read: Int
                    var total = 0L
                    var lastPercent = -1
                    var completed = false
                    // Only end of stream sets completed; leaving through cancellation or
                    // interruption falls through to the cancel error.
                    while (!isCancelled && !Thread.currentThread().isInterrupted) {
                        read = input.read(buffer)
                        if (read < 0) { completed = true; break }
                        total += read
                        // Checked before writing, so the part file never grows past release.bytes.
                        if (total > release.bytes) throw IllegalStateException("The update is larger than expected.")
                        output.write(buffer, 0, read)
                        val percent = (total * 100 / release.bytes).toInt()
                        // Progress fires only when the whole percent changes; e.g. 5,000,000 of
                        // 20,000,000 bytes reports 25 once.
                        if (percent != lastPercent) { lastPercent = percent; progress(percent) }
                    }
                    if (!completed) throw IllegalStateException("Download cancelled.")
                    if (total != release.bytes) throw IllegalStateException("The download was interrupted. Please try again.")
                }
            }
            // Runs after the output stream is closed, so every written byte is on disk before
            // hashing.
            verify(partial, release)
            if (!partial.renameTo(apk)) throw IllegalStateException("Could not save the update. Please try again.")
            return apk
        } finally {
            connection.disconnect()
            // After a successful rename the part file no longer exists; on any failure this
            // removes the incomplete file.
            partial.delete()
        }
    }

    @Suppress("DEPRECATION")
    fun verify(file: File, release: TvRelease) {
        // Cheap length check before reading the whole file for the hash.
        if (file.length() != release.bytes) throw IllegalStateException("The update file is incomplete.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        // Produces lowercase two-digit hex per byte, so release.sha256 must be lowercase hex to
        // match.
        if (digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } != release.sha256)
            throw IllegalStateException("The update could not be verified. Please download it again.")

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("The update is not a valid Android app.")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        // The archive must carry this app's package name, exactly the release's version code, and
        // a code above the installed one.
        if (packageInfo.packageName != context.packageName ||
            version(packageInfo) != release.code ||
            version(packageInfo) <= version(installed))
            throw IllegalStateException("This update is not a newer version of Video Party.")
        // A null applicationInfo or minSdkVersion makes the expression null, which is not false,
        // so the update is rejected unless minSdk is known and supported.
        if (packageInfo.applicationInfo?.minSdkVersion?.let { it > Build.VERSION.SDK_INT } != false)
            throw IllegalStateException("This update is not compatible with this TV.")
        // The update must be signed by the same certificates as the installed app
        if (signingCertificates(installed).isEmpty() || signingCertificates(installed) != signingCertificates(packageInfo))
            // An empty installed set is rejected too, because two empty sets would otherwise
            // compare equal.
            throw IllegalStateException("The update's publisher could not be verified.")
    }

    @Suppress("DEPRECATION")
    private fun signingCertificates(info: PackageInfo): Set<String> {
        // Null signer arrays become empty; comparing as sets ignores order and duplicates.
        val signers: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            info.signatures ?: emptyArray()
        }
        return signers.map { it.toCharsString() }.toSet()
    }

    /**
     * Exactly limit bytes is allowed; e.g. 65,000 bytes already held plus a 4,096-byte read gives
     * 69,096, which is over 65,536 and throws.
     */
    private fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) return output.toByteArray()
            if (output.size() + read > limit) throw IllegalStateException("The update information is too large.")
            output.write(buffer, 0, read)
        }
    }
}
