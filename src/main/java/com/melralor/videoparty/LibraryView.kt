/*
 * Turns a library JSON object into what the library screen needs: visible() pulls out the
 * non-hidden videos, folders() builds a distinct folder list, and sorted() orders videos by one
 * field. folderId(), folderName() and date() are helpers shared by those steps. The single
 * collator in names drives every text comparison, so folder and name ordering stay consistent.
 */
package com.melralor.videoparty

import android.icu.text.Collator
import android.icu.text.RuleBasedCollator
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import org.json.JSONObject

object LibraryView {
    /**
     * Keys are the field ids that sorted() and date() understand, and linkedMapOf keeps them in
     * insertion order when iterated.
     */
    val fields = linkedMapOf(
        "name" to "Name",
        "folder" to "Folder",
        "duration" to "Duration",
        "createdAt" to "Date added",
        "updatedAt" to "Last updated",
    )

    /**
     * Numeric collation sorts "Part 2" before "Part 10", and primary strength ignores case and
     * accent differences.
     */
    private val names = (Collator.getInstance() as RuleBasedCollator).apply {
        numericCollation = true
        strength = Collator.PRIMARY
    }

    /**
     * A video counts as foldered only with a non-null folderId and a non-blank folderName; the
     * empty string means "no folder" everywhere else.
     */
    fun folderId(video: JSONObject): String = if (video.isNull("folderId") || video.optString("folderName").isBlank()) {
        ""
    } else {
        video.optString("folderId")
    }

    fun folderName(video: JSONObject): String = if (folderId(video).isEmpty()) "No folder" else video.optString("folderName")

    /**
     * For updatedAt a libraryUpdatedAt key wins when present. Numbers are used as epoch
     * milliseconds, and strings must parse as an Instant; anything else becomes 0, which callers
     * treat as "no date".
     */
    fun date(video: JSONObject, field: String): Long {
        val raw = if (field == "updatedAt" && video.has("libraryUpdatedAt")) video.opt("libraryUpdatedAt") else video.opt(field)
        return when (raw) {
            is Number -> raw.toLong()
            is String -> runCatching { Instant.parse(raw).toEpochMilli() }.getOrDefault(0)
            else -> 0
        }
    }

    fun dateLabel(video: JSONObject, field: String): String {
        val value = date(video, field)
        return if (value > 0) DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(value)) else "—"
    }

    /**
     * A missing videos array gives an empty list, while getJSONObject throws if an element is not
     * an object.
     */
    fun visible(library: JSONObject): List<JSONObject> =
        library.optJSONArray("videos")?.let { videos -> (0 until videos.length()).map { videos.getJSONObject(it) } }
            ?.filterNot { it.optBoolean("hidden") }
            ?: emptyList()

    /**
     * distinctBy keeps the name from the first video seen for each folder id.
     */
    fun folders(videos: List<JSONObject>): List<Pair<String, String>> =
        videos.filter { folderId(it).isNotEmpty() }
            .map { folderId(it) to folderName(it) }
            .distinctBy { it.first }
            .sortedWith { left, right -> names.compare(left.second, right.second) }

    fun sorted(videos: List<JSONObject>, field: String, descending: Boolean): List<JSONObject> = videos.sortedWith { left, right ->
        val placement = when (field) {
            "duration" -> compareMissing(left.optDouble("durationSeconds", 0.0) > 0, right.optDouble("durationSeconds", 0.0) > 0)
            "folder" -> compareMissing(folderId(left).isNotEmpty(), folderId(right).isNotEmpty())
            "updatedAt", "createdAt" -> compareMissing(date(left, field) > 0, date(right, field) > 0)
            else -> 0
        }
        // Placement is returned before the direction is applied, so descending never moves videos
        // without a value to the top.
        if (placement != 0) return@sortedWith placement
        // Only this primary key is flipped by descending. Ties then fall back to ascending name
        // and then id, so two 120-second videos "A" and "B" stay A then B either way.
        val primary = when (field) {
            "duration" -> left.optDouble("durationSeconds", 0.0).compareTo(right.optDouble("durationSeconds", 0.0))
            "folder" -> names.compare(folderName(left), folderName(right))
            "updatedAt", "createdAt" -> date(left, field).compareTo(date(right, field))
            else -> names.compare(left.optString("name"), right.optString("name"))
        }
        (if (descending) -primary else primary).takeIf { it != 0 } ?: names.compare(left.optString("name"), right.optString("name")).takeIf { it != 0 } ?: left.optString("id").compareTo(right.optString("id"))
    }

    // Videos that have a value for the sort field come before those without one, regardless of direction.
    private fun compareMissing(left: Boolean, right: Boolean): Int = when {
        left == right -> 0
        left -> -1
        else -> 1
    }
}
