/*
 * Exercises the update flow: checking the published manifest, the rules TvRelease.parse applies,
 * downloading with AppUpdater, verifying the file against size, hash, package, version and signer,
 * and handing it to the installer. The shadowed package manager lets each case set the installed
 * app's signer and what the parser reads from the downloaded file. Every failure must leave the
 * updates folder empty.
 */
package com.melralor.videoparty

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var web: File
    private val context: Context = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(context.packageManager)
    private val updates get() = File(context.cacheDir, "updates")
    /**
     * 150,000 fixed bytes, so the size and hash are the same on every run.
     */
    private val apk = ByteArray(150_000) { (it % 251).toByte() }

    companion object {
        /**
         * Builds the manifest JSON with the release under its tv key, so each test can vary one
         * field at a time.
         */
        fun latest(code: Long, bytes: Long, sha256: String, minSdk: Int = 26, url: String = "/releases/videoparty-2.0.apk",
                   version: String = "2.0", notes: String = "Faster start.") =
            JSONObject().put("tv", JSONObject().put("version", version).put("versionCode", code).put("url", url)
                .put("bytes", bytes).put("sha256", sha256).put("minSdk", minSdk).put("notes", notes)).toString()

        /**
         * Lowercase hex with two digits per byte, so a SHA-256 digest gives 64 characters.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * A SigningInfo carrying the named signatures; passing no names gives an empty signer list.
     */
    private fun signed(vararg names: String) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(names.map { name -> Signature(name) }.toTypedArray())
    }

    /** What the package parser reads from the downloaded archive. */
    private fun archive(code: Long = 2, name: String = context.packageName, signers: SigningInfo = signed("cafe")) =
        packages.setPackageArchiveInfo(File(updates, "update.part").path, PackageInfo().apply {
            // The defaults pass verification of a code-2 release: this app's package, version code
            // 2, and the signer that serve gives the installed app.
            packageName = name; longVersionCode = code; signingInfo = signers
            applicationInfo = context.applicationInfo
        })

    /**
     * Writes the APK body and the manifest into the served folders; a null manifest deletes the
     * file, so the check fails.
     */
    private fun publish(json: String?, body: ByteArray = apk) {
        File(web, "streamhub.example/releases").mkdirs()
        File(web, "updates.example/releases").mkdirs()
        File(web, "updates.example/releases/videoparty-2.0.apk").writeBytes(body)
        val file = File(web, "streamhub.example/releases/latest.json")
        if (json == null) file.delete() else file.writeText(json)
    }

    /**
     * A release built directly, without parse, whose defaults match apk: its size, its hash and
     * version code 2.
     */
    private fun release(bytes: Long = apk.size.toLong(), sha: String = sha256(apk), code: Long = 2, url: String = "https://updates.example/releases/videoparty-2.0.apk") =
        TvRelease("2.0", code, URL(url), bytes, sha, 26, "")

    @Before fun serve() {
        web = folder.root
        stubs.WebServer.serve(web)
        // The installed app gets the same signer as the default archive, so verification passes
        // unless a test changes one side.
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signed("cafe")
        archive()
    }

    private fun open() = Robolectric.buildActivity(UpdateActivity::class.java).setup()

    /**
     * Presses a button, waits until the checking text is gone, and returns the fourth text on
     * screen, which is where the status sits.
     */
    private fun UpdateActivity.statusAfter(action: String): String {
        click(action)
        idleUntil { "Checking for updates…" !in texts() }
        return texts()[3]
    }

    @Test fun theCheckShowsEachOutcome() {
        publish(null)
        val activity = open().get()
        // With no manifest, the check fails and offers Try again.
        idleUntil { "Try again" in activity.texts() }
        assertTrue("Could not check for updates. Check your connection and try again." in activity.texts())
        publish(latest(code = 1, bytes = 1, sha256 = sha256(apk)))
        // Version code 1 is not newer, so the check reports up to date.
        assertEquals("You’re up to date.", activity.statusAfter("Try again"))
        publish(latest(code = 2, bytes = 1, sha256 = sha256(apk), minSdk = 99))
        // A minSdk above the device's makes the release unusable here.
        assertEquals("Version 2.0 needs a newer Android version.", activity.statusAfter("Check again"))
        publish(latest(code = 2, bytes = 1, sha256 = sha256(apk).uppercase()))
        // An uppercase hash breaks the manifest rules and is reported the same way as a network
        // failure.
        assertEquals("Could not check for updates. Check your connection and try again.", activity.statusAfter("Check again"))
        publish(latest(code = 2, bytes = 23_450_000, sha256 = sha256(apk)))
        // Size is shown in millions of bytes with one decimal, so 23,450,000 gives 23.5 MB.
        assertEquals("Version 2.0 is available · 23.5 MB", activity.statusAfter("Try again"))
        assertTrue(activity.texts().any { it.startsWith("Faster start.") })
        assertTrue("Download update" in activity.texts())
    }

    @Test fun downloadsVerifiesAndHandsTheUpdateToTheInstaller() {
        publish(latest(code = 2, bytes = apk.size.toLong(), sha256 = sha256(apk)))
        val controller = open()
        val activity = controller.get()
        idleUntil { "Download update" in activity.texts() }
        activity.click("Download update")
        // Without install permission, the first press opens the unknown-sources settings for this
        // package.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:${context.packageName}"), settings.data)
        packages.setCanRequestPackageInstalls(true)
        // The watcher records each status the label passes through, because the verifying text
        // shows only briefly.
        val seen = mutableListOf<String>()
        (activity.window.decorView.find("Allow Video Party to install updates, then return here.") as TextView)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { seen.add(s.toString()) }
            })
        // Returning to the activity with permission granted continues the download.
        controller.pause().resume()
        idleUntil { "Confirm the update on Android’s installation screen." in activity.texts() }
        assertTrue("Verifying update…" in seen)
        // Only the final file remains; the partial download is gone.
        assertEquals(listOf("update.apk"), updates.list()?.toList())
        val install = shadowOf(activity).nextStartedActivityForResult
        // The installer is started for a result with request code 42, the file's content URI and a
        // read grant.
        assertEquals(42, install.requestCode)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.action)
        assertEquals(Uri.parse("content://com.melralor.videoparty.updates/updates/update.apk"), install.intent.data)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(install.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null)
        // The installer's result codes map to the success message and the not-installed message.
        assertTrue("Update installed. Reopen Video Party." in activity.texts())
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null)
        assertTrue("Update not installed. You can try again whenever you’re ready." in activity.texts())
    }

    @Test fun releaseRulesRefuseUnsafeManifests() {
        val sha = sha256(apk)
        // Each manifest breaks one rule: a path with dots, another host, a nested path, an
        // uppercase hash, a 63-character hash, 0 bytes, more than 200,000,000 bytes, minSdk 25, a
        // blank version, or a 41-character version.
        listOf(
            latest(2, 1, sha, url = "/releases/../x.apk"), latest(2, 1, sha, url = "https://elsewhere.example/releases/x.apk"),
            latest(2, 1, sha, url = "/releases/a/b.apk"), latest(2, 1, sha.uppercase()), latest(2, 1, sha.drop(1)),
            latest(2, 0, sha), latest(2, 200_000_001, sha), latest(2, 1, sha, minSdk = 25),
            latest(2, 1, sha, version = " "), latest(2, 1, sha, version = "1".repeat(41)),
        ).forEach { json -> assertTrue(json, runCatching { TvRelease.parse(JSONObject(json)) }.isFailure) }
        // Exactly 200,000,000 bytes is allowed, the relative url resolves against the update host,
        // and notes are cut to 2,000 characters.
        val kept = TvRelease.parse(JSONObject(latest(2, 200_000_000, sha, notes = "n".repeat(2_500))))
        assertEquals(URL("https://updates.example/releases/videoparty-2.0.apk"), kept.url)
        assertEquals(2_000, kept.notes.length)
    }

    private fun failure(release: TvRelease = release(), cancel: Boolean = false): String? {
        val updater = AppUpdater(context)
        // Cancelling from the progress callback stops the download; the message of whatever is
        // thrown is returned.
        val message = runCatching { updater.download(release) { if (cancel) updater.isCancelled = true } }.exceptionOrNull()?.message
        // Every failure must clean up, leaving the updates folder empty.
        assertEquals(emptyList<String>(), updates.list()?.toList())
        return message
    }

    @Test fun downloadsThatFailLeaveNoFile() {
        publish(null)
        // One byte short of the announced size.
        assertEquals("The update size does not match. Please try again later.", failure(release(bytes = apk.size - 1L)))
        // The hash of only the first 10 bytes.
        assertEquals("The update could not be verified. Please download it again.", failure(release(sha = sha256(apk.copyOf(10)))))
        assertEquals("Download cancelled.", failure(cancel = true))
        val notOurs = "This update is not a newer version of Video Party."
        archive(name = "com.example.other")
        assertEquals(notOurs, failure())
        // Code 3 does not match the release's code 2.
        archive(code = 3)
        assertEquals(notOurs, failure())
        archive(code = 1)
        val file = File(updates.apply { mkdirs() }, "update.part").apply { writeBytes(apk) }
        // A release of code 1 is refused even when the archive matches it; verify is called
        // directly on a written part file.
        assertEquals(notOurs, runCatching { AppUpdater(context).verify(file, release(code = 1)) }.exceptionOrNull()?.message)
        file.delete()
        val publisher = "The update's publisher could not be verified."
        // A different signer, no signers, and then an installed app with no signers all fail the
        // publisher check.
        archive(signers = signed("beef"))
        assertEquals(publisher, failure())
        archive(signers = signed())
        assertEquals(publisher, failure())
        archive()
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signed()
        assertEquals(publisher, failure())
        // A body that runs past the announced size, sent without a length.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Length 0 makes the JDK server send the body chunked with no length, so 150,000 bytes run
        // past the 149,999 announced.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(apk) } }
        server.start()
        try {
            val longer = release(bytes = apk.size - 1L, url = "http://localhost:${server.address.port}/update.apk")
            assertEquals("The update is larger than expected.", failure(longer))
        } finally {
            server.stop(0)
        }
    }
}
