package com.melralor.videoparty

import android.app.Activity
import android.content.Intent
import android.os.Build

/** Checks for a newer release and opens the update screen. */
class UpdateChannel(private val activity: Activity) {

    private var release: TvRelease? = null

    /** Runs the check on the calling thread; any failure leaves no release. */
    fun check() {
        // Any exception, including network errors, leaves release null, so title() falls back to
        // "App updates".
        release = runCatching { AppUpdater(activity).check() }.getOrNull()
    }

    fun title(): String {
        val r = release
        // The same rule UpdateActivity uses: newer code and an SDK this device meets.
        return if (r != null &&
            r.code > AppUpdater(activity).installedCode() &&
            r.minSdk <= Build.VERSION.SDK_INT
        ) "Update available" else "App updates"
    }

    fun open() {
        activity.startActivity(Intent(activity, UpdateActivity::class.java))
    }
}
