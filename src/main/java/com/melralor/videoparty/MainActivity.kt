/*
 * Fetches the library JSON on one worker thread, then builds every screen in code: the library
 * list with its sort, order and folder controls, a video's details, and a full-screen player laid
 * over the details. Each redraw builds a fresh view tree and replaces the content, so the fields
 * for sort field, direction, folder and status are the only state carried between screens.
 * Playback always goes through play, which stops any previous player first. stopPlayer records the
 * position that makes Resume appear on the details screen, and Back while playing returns to
 * details instead of leaving.
 */
package com.melralor.videoparty

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.net.URL
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The launcher screen: the library list, a video's details and full-screen playback. */
class MainActivity : Activity() {
    /**
     * Replaced by a fresh label on every library or details draw, so playback messages land in
     * whichever screen is current. Tests read it to tell when loading has finished.
     */
    var status: TextView? = null

    private val main = Handler(Looper.getMainLooper())

    /** One worker thread loads the library and checks for updates. */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var updates: UpdateChannel

    /** Null while the library is loading. */
    private var loaded: Result<JSONObject>? = null

    /**
     * Starts at the first key of LibraryView.fields; the Sort button steps through the keys in
     * order.
     */
    private var field = LibraryView.fields.keys.first()

    private var descending = false

    /** The folder shown, as LibraryView.folders gives it; null shows all folders. */
    private var folder: Pair<String, String>? = null

    /**
     * At most one player exists at a time, because play calls stopPlayer before building another.
     */
    private var player: ExoPlayer? = null

    private var surface: SurfaceView? = null

    /**
     * The video last given a player; stopping does not clear it, so onBackPressed also checks
     * player.
     */
    private var playing: JSONObject? = null

    /** Where each stopped video was, in seconds by id, for Resume. */
    private val positions = mutableMapOf<String, Double>()

    /** Shared by the listeners of one viewing, so video_play is tracked once per viewing. */
    private var tracked = Ref.BooleanRef()

    /**
     * Converts dp to pixels and truncates: at density 2.0, dp(48) is 96 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(Color.rgb(245, 244, 240)); setPadding(0, dp(8), 0, dp(8))
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 13f; setTextColor(Color.WHITE); background = backgroundFor(false)
        // On a TV the D-pad moves focus, so the focused button gets a warmer fill and an outlined
        // border.
        setOnFocusChangeListener { view, focused -> view.background = backgroundFor(focused) }
        setOnClickListener { action() }
    }

    private fun backgroundFor(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) Color.rgb(65, 47, 40) else Color.rgb(34, 38, 39)); cornerRadius = dp(10).toFloat()
        if (focused) setStroke(dp(3), Color.rgb(255, 140, 104))
    }

    private fun screen() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(48), dp(24), dp(48), dp(24))
        setBackgroundColor(Color.rgb(16, 18, 19))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageAnalytics.initialize(this)
        UsageAnalytics.track("app_open")
        updates = UpdateChannel(this)
        load()
    }

    /**
     * Clears the old result first, so the screen shows the loading text while the worker runs.
     */
    private fun load() {
        loaded = null
        showLibrary()
        executor.execute {
            // Network and parse failures are kept in the Result instead of thrown, and later
            // become the failure message with Try again.
            val result = runCatching { JSONObject(URL(LIBRARY).readText()) }
            // Runs on the same worker before the post, so the redraw that follows happens only
            // after the update check has returned.
            updates.check()
            main.post {
                // Skips the redraw if the activity closed while the worker ran.
                if (isFinishing || isDestroyed) return@post
                loaded = result
                showLibrary()
            }
        }
    }

    /** Draws the list; focus goes back to the control at [focus], or to the first video. */
    private fun showLibrary(focus: Int = -1) {
        val root = screen()
        val videos = loaded?.getOrNull()?.let { LibraryView.visible(it) } ?: emptyList()
        // Index 0 of the folder cycle is null, meaning all folders.
        val folders = listOf(null) + LibraryView.folders(videos)
        // Every sort, order or folder change records library_view_changed and redraws with focus
        // on the pressed control; index is that control's place in controls.
        val change = { index: Int, update: () -> Unit ->
            update()
            UsageAnalytics.track("library_view_changed")
            showLibrary(index)
        }
        // The control order fixes the focus indices: 0 sort, 1 order, 2 folder, 3 updates, 4
        // privacy, 5 analytics.
        val controls = listOf(
            button("Sort: ${LibraryView.fields[field]}") {
                // Moves to the next key and wraps after the last: with five keys, index 4 gives (4
                // + 1) % 5 = 0.
                change(0) { field = LibraryView.fields.keys.let { it.elementAt((it.indexOf(field) + 1) % it.size) } }
            },
            button(if (descending) "Descending" else "Ascending") { change(1) { descending = !descending } },
            button(folder?.second ?: "All folders") {
                // If the chosen folder is gone after a reload, indexOf returns -1, and (-1 + 1)
                // gives 0, which is all folders again.
                change(2) { folder = folders[(folders.indexOf(folder) + 1) % folders.size] }
            },
            button(updates.title()) { updates.open() },
            button("Privacy & terms") { startActivity(Intent(this, LegalActivity::class.java)) },
            button("Usage analytics: ${if (UsageAnalytics.enabled(this)) "On" else "Off"}") {
                // The toggle redraws through showLibrary directly rather than change, so it
                // records no library_view_changed event.
                UsageAnalytics.setEnabled(this, !UsageAnalytics.enabled(this))
                showLibrary(5)
            },
        )
        val row = LinearLayout(this)
        // Width 0 with weight 1 makes the six controls share the row equally.
        controls.forEach { row.addView(it, LinearLayout.LayoutParams(0, dp(48), 1f).apply { setMargins(0, 0, dp(10), 0) }) }
        root.addView(row)
        // Filters by folder id first, then sorts what is left by the chosen field and direction.
        val shown = LibraryView.sorted(videos.filter { folder == null || LibraryView.folderId(it) == folder?.first }, field, descending)
        status = label(
            when {
                loaded == null -> "Loading your library…"
                loaded?.isFailure == true -> "Could not load your library. Check your connection and try again."
                shown.isEmpty() -> "There are no videos here."
                else -> "${shown.size} videos"
            }
        )
        root.addView(status)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // On failure the retry button becomes the list's first child, so default focus lands on
        // it.
        if (loaded?.isFailure == true) list.addView(button("Try again") { load() })
        // The date shown is the sort field's when it is a date, else the date added.
        val date = if (field == "updatedAt") field else "createdAt"
        shown.forEach { video ->
            val text = "${video.optString("name")} · ${LibraryView.folderName(video)} · ${duration(video)} · " +
                "${LibraryView.fields[date]} ${LibraryView.dateLabel(video, date)}"
            list.addView(button(text) { details(video) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
        }
        // Height 0 with weight 1 gives the scrolling list all the height left under the controls
        // and status.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Focus is set after setContentView: on the pressed control, else on the first list entry,
        // else on the first control when the list is empty.
        setContentView(root)
        (controls.getOrNull(focus) ?: list.getChildAt(0) ?: controls[0]).requestFocus()
    }

    private fun duration(video: JSONObject): String {
        // Fractions are dropped and a missing value reads as 0. For example, 3725.9 seconds gives
        // 1 hour, 62 % 60 = 2 minutes and 5 seconds, shown as 1:02:05, while 3 seconds gives 0:03.
        val seconds = video.optDouble("durationSeconds", 0.0).toLong()
        return when {
            seconds <= 0 -> "—"
            seconds >= 3600 -> "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
            else -> "%d:%02d".format(seconds / 60, seconds % 60)
        }
    }

    /**
     * Resume appears only when stopPlayer has already saved a position for this video's id.
     */
    fun details(video: JSONObject) {
        val root = screen()
        root.addView(label(video.optString("name"), 26f).apply { setTypeface(null, Typeface.BOLD) })
        root.addView(label("${LibraryView.folderName(video)} · ${duration(video)}"))
        root.addView(label("Date added: ${LibraryView.dateLabel(video, "createdAt")}"))
        root.addView(label("Last updated: ${LibraryView.dateLabel(video, "updatedAt")}"))
        // A fresh status label, so messages from play and its listener show on this screen.
        status = label("")
        root.addView(status)
        val row = LinearLayout(this)
        // Play and Resume start a new viewing; a cloud fallback within it keeps the same flag.
        val start = { position: Double -> tracked = Ref.BooleanRef(); play(video, position, false) }
        val play = button("Play") { start(0.0) }
        row.addView(play, LinearLayout.LayoutParams(dp(180), dp(52)))
        positions[video.optString("id")]?.let { position ->
            row.addView(button("Resume") { start(position) }, LinearLayout.LayoutParams(dp(180), dp(52)))
        }
        row.addView(button("Back") { showLibrary() }, LinearLayout.LayoutParams(dp(180), dp(52)))
        root.addView(row)
        setContentView(root)
        play.requestFocus()
    }

    /** Plays from the Mac app's endpoint, or from the cloud copy when [cloud] is set or there is no endpoint. */
    fun play(video: JSONObject, position: Double, cloud: Boolean) {
        // Saves the old player's position and removes its surface before a new player is built.
        stopPlayer()
        // Reads the library's top-level endpoint field; the value stays null when cloud is asked
        // for, when the field is null, or when the library did not load.
        val endpoint = loaded?.getOrNull()?.takeUnless { cloud || it.isNull("endpoint") }?.getString("endpoint")
        // The local address is the endpoint plus /videos/ and the id; otherwise it is the cloud
        // object's url, and a blank url counts as none.
        val address = if (endpoint != null) "$endpoint/videos/${video.optString("id")}"
        else video.optJSONObject("cloud")?.optString("url")?.takeIf { it.isNotBlank() }
        if (address == null) {
            status?.text = "This video can't be played: it is neither on your Mac nor in the cloud."
            return
        }
        // Set only once an address exists, so a video that cannot play leaves playing unchanged.
        playing = video
        val view = SurfaceView(this)
        addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        surface = view
        player = ExoPlayer.Builder(this).build().apply {
            setVideoSurfaceView(view)
            setMediaItem(MediaItem.fromUri(address))
            // Position is in seconds but ExoPlayer seeks in milliseconds, so 12.5 s seeks to
            // 12500.
            seekTo((position * 1000).toLong())
            // The listener receives the shared tracked flag and the endpoint used, which is null
            // when the cloud copy plays.
            addListener(StartPlayerListener(tracked, endpoint, this, this@MainActivity, video))
            prepare()
            play()
        }
    }

    /**
     * Returns at once when no player exists, so repeated calls from play, Back and onDestroy do
     * nothing further.
     */
    fun stopPlayer() {
        val exo = player ?: return
        // currentPosition is in milliseconds, so 83500 is saved as 83.5 seconds for Resume.
        playing?.let { positions[it.optString("id")] = exo.currentPosition / 1000.0 }
        exo.release()
        player = null
        (surface?.parent as? ViewGroup)?.removeView(surface)
        surface = null
    }

    @Deprecated("Back while playing returns to the video's details.")
    override fun onBackPressed() {
        val video = playing
        // Back while a player is live stops it, which saves the position, and redraws details so
        // Resume is offered.
        if (player != null && video != null) {
            stopPlayer()
            details(video)
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The player is released, the worker is interrupted, and queued posts are dropped, so load
        // cannot redraw after destruction.
        stopPlayer()
        executor.shutdownNow()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * The library document fetched on each load; its videos feed LibraryView and its endpoint
         * is read by play.
         */
        const val LIBRARY = "https://streamhub.example/library.json"
    }
}
