/*
 * Checks LibraryView's functions on small JSON videos: which videos are visible, how folders are
 * collected and named, how names, missing values and ties sort, and how dates are read.
 */
package com.melralor.videoparty

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryViewTest {
    /**
     * Null values are stored as JSONObject.NULL, so the key exists but reads as null.
     */
    private fun video(id: String, name: String, vararg pairs: Pair<String, Any?>) =
        JSONObject().put("id", id).put("name", name).apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

    /**
     * Returns ids, which keep each expected order unambiguous.
     */
    private fun names(videos: List<JSONObject>) = videos.map { it.getString("id") }

    @Test fun visibleLeavesOutHiddenVideos() {
        val library = JSONObject().put("videos", JSONArray().put(video("a", "A")).put(video("b", "B", "hidden" to true)))
        assertEquals(listOf("a"), names(LibraryView.visible(library)))
        assertEquals(emptyList<JSONObject>(), LibraryView.visible(JSONObject()))
    }

    @Test fun foldersNeedANameKeepTheFirstAndSortByName() {
        val videos = listOf(
            video("1", "x", "folderId" to "f2", "folderName" to "Zoo"),
            video("2", "x", "folderId" to "f1", "folderName" to "älbum"),
            video("3", "x", "folderId" to "f2", "folderName" to "Other name"),
            video("4", "x", "folderId" to "f3", "folderName" to " "),
            video("5", "x", "folderId" to null, "folderName" to "Loose"),
        )
        // f2 keeps its first name, Zoo. The blank-named f3 and the null folder are left out, and
        // the accent does not push älbum after Zoo.
        assertEquals(listOf("f1" to "älbum", "f2" to "Zoo"), LibraryView.folders(videos))
        assertEquals("No folder", LibraryView.folderName(videos[3]))
        assertEquals("", LibraryView.folderId(videos[4]))
    }

    @Test fun namesSortNumericallyAndIgnoreCaseAndAccents() {
        val videos = listOf(video("1", "Part 10"), video("2", "part 2"), video("3", "Éclair"), video("4", "eclair"))
        // Ascending, the two eclairs tie apart from case and accent and keep id order 3, 4, and
        // part 2 comes before Part 10 because numbers compare by value. Descending reverses the
        // names, but the eclair tie still goes 3 then 4.
        assertEquals(listOf("3", "4", "2", "1"), names(LibraryView.sorted(videos, "name", false)))
        assertEquals(listOf("1", "2", "3", "4"), names(LibraryView.sorted(videos, "name", true)))
    }

    @Test fun missingValuesStayLastAndTiesFallBackToNameThenId() {
        val videos = listOf(
            video("1", "B", "durationSeconds" to 5), video("2", "A"), video("3", "C", "durationSeconds" to 9),
            video("5", "A", "durationSeconds" to 5), video("4", "A", "durationSeconds" to 5),
        )
        // Ascending by duration gives the 5-second videos 4 and 5 (both named A, so ordered by
        // id), then 1 (named B), then 3 at 9 seconds, and last 2, which has no duration.
        assertEquals(listOf("4", "5", "1", "3", "2"), names(LibraryView.sorted(videos, "duration", false)))
        // Descending puts 3 first, but the name-then-id tie-break stays ascending and the missing
        // duration stays last.
        assertEquals(listOf("3", "4", "5", "1", "2"), names(LibraryView.sorted(videos, "duration", true)))
        val foldered = listOf(video("1", "A"), video("2", "B", "folderId" to "f", "folderName" to "F"))
        assertEquals(listOf("2", "1"), names(LibraryView.sorted(foldered, "folder", true)))
    }

    @Test fun datesReadIsoAndEpochAndPreferLibraryUpdatedAt() {
        val video = video("1", "A", "createdAt" to "2026-01-02T03:04:05Z", "updatedAt" to 5L, "libraryUpdatedAt" to 1_000L)
        // ISO text becomes epoch milliseconds, and updatedAt takes libraryUpdatedAt, 1000, over
        // its own value of 5.
        assertEquals(1_767_323_045_000L, LibraryView.date(video, "createdAt"))
        assertEquals(1_000L, LibraryView.date(video, "updatedAt"))
        val broken = video("2", "B", "createdAt" to "yesterday", "updatedAt" to true)
        // Unreadable date text counts as 0, and a boolean date is shown as a dash.
        assertEquals(0L, LibraryView.date(broken, "createdAt"))
        assertEquals("—", LibraryView.dateLabel(broken, "updatedAt"))
        val dated = listOf(broken, video, video("3", "C", "createdAt" to 7L))
        assertEquals(listOf("1", "3", "2"), names(LibraryView.sorted(dated, "createdAt", true)))
    }
}
