/*
 * Drives MainActivity end to end against the sample web services, copied fresh for every test, and
 * checks the screen texts and the analytics events recorded. launch waits until the loading text
 * is gone, so each test starts from a library that has loaded or failed. Analytics start off, so
 * tests that count events opt in through the preference before launching.
 */
package com.melralor.videoparty

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var web: File
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Its events list holds each logged event as a pair of name and parameter bundle.
     */
    private val analytics = FirebaseAnalytics.getInstance(context)

    @Before fun serve() {
        web = serveSample(folder.root)
        // Cleared so event counts start from zero in each test.
        analytics.events.clear()
    }

    /**
     * commit writes synchronously, so the choice is in place before the activity starts.
     */
    private fun optIn() = context.getSharedPreferences("usage-analytics", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { main ->
            idleUntil { main.status?.text != "Loading your library…" }
        }
    }

    /**
     * Video rows are the only texts with the separator, and the part before it is the video name.
     */
    private fun MainActivity.videos() = texts().filter { " · " in it }.map { it.substringBefore(" · ") }

    private fun events(name: String) = analytics.events.filter { it.first == name }

    @Test fun browsesTheLibraryInTheChosenOrder() {
        optIn()
        val main = launch()
        // The default order is name ascending, with Part 2 before Part 10.
        assertEquals(listOf("Birthday", "Part 2", "Part 10"), main.videos())
        assertTrue("Birthday · No folder · 1:02:05 · Date added Dec 24, 2025" in main.texts())
        // The button shows the current direction, so pressing Ascending switches to descending.
        main.click("Ascending")
        assertEquals(listOf("Part 10", "Part 2", "Birthday"), main.videos())
        // One press moves from all folders to the first folder, which holds only the two Part
        // videos.
        main.click("All folders")
        assertEquals(listOf("Part 10", "Part 2"), main.videos())
        // Four presses step the sort field past name, folder, duration and date added to the
        // updated date, which the rows then show.
        main.click("Sort: Name")
        main.click("Sort: Folder")
        main.click("Sort: Duration")
        main.click("Sort: Date added")
        assertEquals(listOf("Part 10 · Holidays · 0:03 · Last updated May 28, 2026", "Part 2 · Holidays · 0:03 · Last updated May 1, 2026"),
            main.texts().filter { " · " in it })
        assertEquals(1, events("app_open").size)
        // Six view changes: the order press, the folder press and four sort presses. The app
        // opened once.
        assertEquals(6, events("library_view_changed").size)
    }

    @Test fun aLibraryThatFailsToLoadSaysSoAndTriesAgain() {
        val library = File(web, "streamhub.example/library.json")
        val saved = library.readText()
        // Without the file the fetch fails, so the failure message and Try again show.
        library.delete()
        val main = launch()
        assertEquals("Could not load your library. Check your connection and try again.", main.status?.text)
        library.writeText(saved)
        main.click("Try again")
        idleUntil { main.status?.text == "3 videos" }
    }

    @Test fun theAnalyticsToggleStartsAndStopsEvents() {
        val main = launch()
        assertTrue(analytics.events.isEmpty())
        // Analytics start off; turning them on records app_open with the android_tv platform.
        main.click("Usage analytics: Off")
        assertEquals(listOf("app_open"), analytics.events.map { it.first })
        assertEquals("android_tv", analytics.events[0].second?.getString("app_platform"))
        main.click("Usage analytics: On")
        // After analytics are turned off, a view change records nothing.
        main.click("Ascending")
        assertTrue(analytics.events.isEmpty())
        assertTrue("Usage analytics: Off" in main.texts())
    }

    @Test fun theUpdatesButtonNamesANewerReleaseAndOpensTheUpdateScreen() {
        assertTrue("App updates" in launch().texts())
        File(web, "streamhub.example/releases").mkdirs()
        // A release with version code 2 makes the button read Update available.
        File(web, "streamhub.example/releases/latest.json").writeText(UpdateTest.latest(code = 2, bytes = 3, sha256 = "a".repeat(64)))
        val main = launch()
        main.click("Update available")
        assertEquals(UpdateActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    private fun play(main: MainActivity, name: String, button: String = "Play") {
        main.click(main.texts().first { it.startsWith("$name · ") })
        main.click(button)
    }

    @Test fun playsFromTheMacAndFallsBackToTheCloud() {
        optIn()
        val main = launch()
        play(main, "Part 10")
        // The first viewing plays from the local endpoint.
        idleUntil { events("video_play").isNotEmpty() }
        assertEquals("local", events("video_play")[0].second?.getString("playback_source"))
        // Back saves the position, so the details screen offers Resume.
        main.onBackPressed()
        assertTrue("Resume" in main.texts())
        main.click("Back")
        play(main, "Part 2")
        idleUntil { events("video_play").size == 2 }
        // Part 2's local playback fails, the status announces the switch, and the cloud copy is
        // tracked as a single cloud play.
        assertEquals("Mac disconnected. Switching to cloud…", main.status?.text)
        assertEquals("cloud", events("video_play")[1].second?.getString("playback_source"))
        // More idle time brings no further video_play, because the fallback shares the viewing's
        // flag.
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(2) }
        assertEquals(2, events("video_play").size)
    }

    @Test fun aVideoWithNoCloudCopyStopsWithResume() {
        val main = launch()
        play(main, "Birthday")
        // Birthday has no cloud copy, so a failed playback stops and offers Resume instead of
        // switching.
        idleUntil { main.status?.text?.startsWith("Playback stopped") == true }
        assertEquals("Playback stopped. Check your connection and choose Resume to retry.", main.status?.text)
        assertTrue("Resume" in main.texts())
    }
}
