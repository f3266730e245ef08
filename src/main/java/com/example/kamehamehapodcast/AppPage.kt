/*
 * Fixed set of seven page identifiers, one constant per app page.
 */
package com.example.kamehamehapodcast

enum class AppPage {
    Episodes,
    PodcastInfo,
    Moderatoren,
    WeiterePodcasts,
    Kontakt,
    Settings,
    SpeakPipe     // Voice Feedback Seite
}
