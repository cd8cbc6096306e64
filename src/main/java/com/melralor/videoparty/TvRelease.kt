/*
 * Builds a validated TV release from the "tv" object of an update manifest. parse() throws a
 * JSONException for missing keys and an IllegalArgumentException when a require check fails. The
 * download URL is always ORIGIN plus a checked path.
 */
package com.melralor.videoparty

import java.net.URL
import org.json.JSONObject

data class TvRelease(val version: String, val code: Long, val url: URL, val bytes: Long, val sha256: String, val minSdk: Int, val notes: String) {
    companion object {
        const val ORIGIN = "https://updates.example"
        fun parse(manifest: JSONObject): TvRelease {
            val tv = manifest.getJSONObject("tv")
            val path = tv.getString("url")
            // Allows a single file name of letters, digits, dots, underscores and hyphens ending
            // in .apk under /releases/, with no extra slashes or query.
            require(path.matches(Regex("^/releases/[A-Za-z0-9._-]+\\.apk$"))) { "The update download address is invalid." }
            val code = tv.getLong("versionCode")
            val bytes = tv.getLong("bytes")
            val sha = tv.getString("sha256")
            val minSdk = tv.getInt("minSdk")
            // Size must be 1 to 200,000,000 bytes, and the hash must be exactly 64 lowercase hex
            // characters.
            require(code > 0 && bytes in 1L..200_000_000L && minSdk >= 26 && sha.matches(Regex("^[a-f0-9]{64}$"))) { "The update information is invalid." }
            val version = tv.getString("version")
            require(version.isNotBlank() && version.length <= 40) { "The update version is invalid." }
            // Notes are optional, so a missing key gives an empty string, and they are cut to
            // 2,000 characters.
            return TvRelease(version, code, URL(ORIGIN + path), bytes, sha, minSdk, tv.optString("notes").take(2_000))
        }
    }
}
