/*
 * Builds a full-screen update screen in code that checks for a newer release, downloads it and
 * hands the APK to the system installer. Checks and downloads run one at a time on a single
 * background thread and post their results to the main thread, where all view and flag state is
 * changed. The flags checking, busy and awaitingPermission stop re-entry, and a trip to the
 * install-permission settings screen is resumed in onResume. onDestroy cancels the updater, stops
 * the executor and drops pending posts.
 */
package com.melralor.videoparty

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UpdateActivity : Activity() {

    private lateinit var updater: AppUpdater

    private val main = Handler(Looper.getMainLooper())

    /**
     * A single thread, so a check and a download queued together run one after the other, never in
     * parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var status: TextView

    private lateinit var notes: TextView

    private lateinit var primary: Button

    private lateinit var back: Button

    private lateinit var progress: ProgressBar

    /**
     * Result of the last successful check; set back to null when a check fails. The primary button
     * reads it to choose between updating and checking again.
     */
    private var release: TvRelease? = null

    /**
     * True from the start of check() until its result is posted back to the main thread.
     */
    private var checking = false

    /**
     * True while a download runs; check() and beginUpdate() both return early while it is set.
     */
    private var busy = false

    /**
     * Set just before leaving for the settings screen, so onResume knows to retry the update once
     * on return.
     */
    private var awaitingPermission = false



    /**
     * Converts density-independent units to pixels, truncating; at density 2.0, dp(64) gives 128
     * pixels.
     */
    private fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()



    override fun onCreate(state: Bundle?) {

        super.onCreate(state)

        updater = AppUpdater(applicationContext)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN



        val root = LinearLayout(this).apply {

            orientation = LinearLayout.VERTICAL

            setPadding(dp(64), dp(40), dp(64), dp(30))

            setBackgroundColor(Color.rgb(11, 13, 16))

        }



        val brand = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }

        brand.addView(TvBrand(this), LinearLayout.LayoutParams(dp(40), dp(40)))

        brand.addView(label("  Video Party", 20f))

        root.addView(brand)



        root.addView(label("App updates", 30f))

        root.addView(label("Installed version ${updater.installedVersion()}", 16f))

        status = label("Checking for updates…", 18f)

        root.addView(status)

        notes = label("", 15f)

        // Full width; height 0 with weight 1 lets the notes take all leftover vertical space.
        root.addView(notes, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))



        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {

            max = 100

            visibility = View.GONE

        }

        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)))



        val row = LinearLayout(this)

        primary = Button(this).apply {

            text = "Check again"

            isAllCaps = false

            setOnClickListener {

                val available = release

                // Uses the same rule as the last branch in check(): update only when the release
                // is newer than the installed build and this device meets its minSdk; otherwise
                // check again.
                if (available != null &&

                    available.code > updater.installedCode() &&

                    available.minSdk <= Build.VERSION.SDK_INT

                ) beginUpdate() else check()

            }

        }

        back = Button(this).apply {

            text = "Back"

            isAllCaps = false

            setOnClickListener { finish() }

        }

        row.addView(primary, LinearLayout.LayoutParams(dp(240), dp(52)))

        row.addView(back, LinearLayout.LayoutParams(dp(150), dp(52)))

        root.addView(row)

        setContentView(root)

        check()

    }



    private fun label(text: String, size: Float) = TextView(this).apply {

        this.text = text

        textSize = size

        setTextColor(Color.rgb(245, 244, 240))

        setPadding(0, dp(8), 0, dp(8))

    }



    private fun check() {

        if (busy || checking) return

        checking = true

        primary.isEnabled = false

        status.text = "Checking for updates…"

        executor.execute {

            // runCatching turns any exception into a Result, so a failure reaches the UI instead
            // of ending the task on the worker thread.
            val result = runCatching { updater.check() }

            main.post {

                // The activity may have closed while the check ran, so its views are left alone.
                if (isFinishing || isDestroyed) return@post

                checking = false

                primary.isEnabled = true



                result.onSuccess {

                    release = it

                    when {

                        it.code <= updater.installedCode() -> {

                            status.text = "You’re up to date."

                            notes.text = "New versions will appear here when they’re available."

                            primary.text = "Check again"

                        }

                        it.minSdk > Build.VERSION.SDK_INT -> {

                            status.text = "Version ${it.version} needs a newer Android version."

                            notes.text = "You can keep using the installed version on this TV."

                            primary.text = "Check again"

                        }

                        else -> {

                            // Uses decimal megabytes: 12_345_678 bytes shows as 12.3 MB.
                            status.text = "Version ${it.version} is available · " +

                                "${"%.1f".format(it.bytes / 1_000_000.0)} MB"

                            notes.text = it.notes +

                                "\n\nAndroid will ask you to confirm installation. Your sign-in and preferences will be kept."

                            primary.text = "Download update"

                        }

                    }

                }

                result.exceptionOrNull()?.let {

                    // Clearing the release makes the next button press run check() rather than
                    // beginUpdate().
                    release = null

                    status.text = "Could not check for updates. Check your connection and try again."

                    notes.text = "Your installed app is still available."

                    primary.text = "Try again"

                }

                // Moves focus back to the main button so a remote control can act on it at once.
                primary.requestFocus()

            }

        }

    }



    private fun beginUpdate() {

        if (busy) return

        if (!packageManager.canRequestPackageInstalls()) {

            status.text = "Allow Video Party to install updates, then return here."

            try {

                // Set before startActivity; if no settings screen can be opened, the catch clears
                // it so onResume does not retry.
                awaitingPermission = true

                startActivity(

                    Intent(

                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,

                        Uri.parse("package:$packageName")

                    )

                )

            } catch (_: Exception) {

                awaitingPermission = false

                status.text =

                    "Open TV Settings → Apps → Special app access → Install unknown apps, and allow Video Party."

            }

            return

        }

        // With no release from a successful check, there is nothing to download, and the method
        // returns quietly.
        val available = release ?: return

        busy = true

        // Cleared before each download; onDestroy sets it to stop a download in progress.
        updater.isCancelled = false

        primary.isEnabled = false

        // The listener still calls finish(), so Cancel closes the screen, and onDestroy then
        // cancels the updater.
        back.text = "Cancel"

        back.requestFocus()

        progress.visibility = View.VISIBLE

        progress.progress = 0

        status.text = "Downloading update… 0%"



        executor.execute {

            val result = runCatching {

                // The callback runs on the worker thread, so each percent is posted to the main
                // thread. At 100 the text changes to the verifying message.
                updater.download(available) { percent ->

                    main.post {

                        if (!isFinishing && !isDestroyed) {

                            progress.progress = percent

                            status.text = if (percent == 100) "Verifying update…"

                            else "Downloading update… $percent%"

                        }

                    }

                }

            }

            main.post {

                if (isFinishing || isDestroyed) return@post

                busy = false

                primary.isEnabled = true

                back.text = "Back"

                progress.visibility = View.GONE

                result.onSuccess { apk ->

                    try {

                        // The authority packageName plus ".updates" must match a FileProvider
                        // declared for the app, or this throws and the catch shows the fallback
                        // message.
                        val uri = FileProvider.getUriForFile(

                            this, "${packageName}.updates", apk

                        )

                        val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {

                            data = uri

                            // Lets the installer read the content URI, which it could not open
                            // otherwise.
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                            // Asks the installer to report its outcome, which arrives in
                            // onActivityResult.
                            putExtra(Intent.EXTRA_RETURN_RESULT, true)

                        }

                        status.text = "Confirm the update on Android’s installation screen."

                        @Suppress("DEPRECATION")

                        startActivityForResult(install, 42)

                    } catch (_: Exception) {

                        status.text =

                            "This TV could not open the installer. You can install the APK from the Video Party website."

                    }

                }

                result.exceptionOrNull()?.let {

                    // The exception's own message is shown to the user when it has one.
                    status.text = it.message ?: "The update failed. Please try again."

                }

                // Set after both success and failure; the release is kept, so pressing again
                // restarts beginUpdate().
                primary.text = "Retry update"

            }

        }

    }



    override fun onResume() {

        super.onResume()

        // onResume also runs on first start, so the flag limits the retry to returning from the
        // permission screen.
        if (awaitingPermission) {

            awaitingPermission = false

            if (packageManager.canRequestPackageInstalls()) beginUpdate()

            else {

                status.text = "Update permission was not enabled. Choose Download update to try again."

                primary.requestFocus()

            }

        }

    }



    @Suppress("DEPRECATION")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Ignores results from any request other than the installer launch.
        if (requestCode != 42) return

        status.text = if (resultCode == RESULT_OK) "Update installed. Reopen Video Party."

        else "Update not installed. You can try again whenever you’re ready."

        primary.requestFocus()

    }



    override fun onDestroy() {

        // Cancels first, then interrupts the worker, then drops queued posts, so callbacks posted
        // later do not reach a destroyed activity.
        updater.isCancelled = true

        executor.shutdownNow()

        main.removeCallbacksAndMessages(null)

        super.onDestroy()

    }

}
