package com.example.kamehamehapodcast

/**
 * One <item> of the feed: its title, description, enclosure URL and the itunes:duration text as the
 * feed gives it.
 */
data class Episode(
    val title: String,
    val description: String,
    val mp3Url: String,
    val duration: String
)

/** Feed order, its reverse, and by title A → Z (Vorspringen) or Z → A (Rueckspringen). */
enum class SortOrder { NewToOld, OldToNew, Vorspringen, Rueckspringen }
