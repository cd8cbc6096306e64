/*
 * Test helpers that read and press views by their text, step the main looper until a condition
 * holds, and serve the sample web services.
 */
package com.melralor.videoparty

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.WebServer

/** Every text on screen, in the order of the views. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Activity.texts() = window.decorView.texts()

/**
 * Searches depth-first in view order, and the first TextView whose text matches exactly wins, so
 * buttons match too.
 */
fun View.find(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

fun Activity.click(text: String) {
    // A missing text fails with every text on screen, to show what was there instead.
    val view = window.decorView.find(text) ?: throw AssertionError("No \"$text\" in ${texts()}")
    view.performClick()
}

/** Runs the main looper in small steps, letting workers and clocks move, until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    // Up to 3000 steps of 10 ms looper time plus 2 ms of real sleep each; the sleep lets worker
    // threads run while the looper is idle.
    repeat(3000) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    fail("Timed out")
}

/** A copy of stubs/sample in [folder], served as the app's web services. */
fun serveSample(folder: File): File = folder.also {
    File("stubs/sample").copyRecursively(it, overwrite = true)
    WebServer.serve(it)
}
