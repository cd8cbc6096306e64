/*
 * Starts the app as a TV launcher would, against the sample services, and prints the library
 * screen.
 */
package com.melralor.videoparty

import android.content.Intent
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: serves stubs/sample as the app's web services, launches MainActivity as
 * the launcher would and prints the screen once the library has loaded. The README runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        serveSample(Files.createTempDirectory("videoparty").toFile())
        // The leanback category is the one a TV home screen launches with.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Waits for loading to end, whether the library loaded or failed.
        idleUntil { main.status?.text != "Loading your library…" }
        main.texts().forEach(::println)
    }
}
