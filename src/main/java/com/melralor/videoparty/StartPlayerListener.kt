/*
 * Player listener that reports the first playback and recovers from errors. The shared
 * usageTracked ref makes only the first isPlaying=true event per ref send "video_play". A null
 * endpoint marks a cloud source and a non-null one a local source.
 */
package com.melralor.videoparty

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class StartPlayerListener(
    private val usageTracked: Ref.BooleanRef,
    private val endpoint: String?,
    private val exo: ExoPlayer,
    private val activity: MainActivity,
    private val video: JSONObject
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying && !usageTracked.element) {
            usageTracked.element = true
            UsageAnalytics.track("video_play", if (endpoint == null) "cloud" else "local")
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Converts milliseconds to seconds and reads them before stopPlayer() so the cloud retry
        // resumes at the same point.
        val position = exo.currentPosition / 1000.0
        activity.stopPlayer()
        activity.details(video)
        // Falls back only when playing from a local endpoint and the video has a cloud entry;
        // otherwise the user must retry by hand.
        if (endpoint != null && video.optJSONObject("cloud") != null) {
            activity.status?.text = "Mac disconnected. Switching to cloud…"
            activity.play(video, position, true)
        } else {
            activity.status?.text = "Playback stopped. Check your connection and choose Resume to retry."
        }
    }
}
