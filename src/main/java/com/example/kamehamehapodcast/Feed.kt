/*
 * Reads the podcast's RSS feed and the network state.
 */
package com.example.kamehamehapodcast

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Xml
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

private val feedClient = OkHttpClient()

/**
 * Fetches the feed off the main thread and returns its items in feed order. A failed request
 * throws, so callers keep what they had.
 */
suspend fun fetchRssFeed(context: Context, url: String): List<Episode> = withContext(Dispatchers.IO) {
    feedClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
        val parser = Xml.newPullParser()
        parser.setInput(response.body!!.charStream())
        val episodes = mutableListOf<Episode>()
        // The fields of the item being read; null outside <item>, where the channel's own
        // title and description stand.
        var item: MutableMap<String, String>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val tag = parser.name
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (tag) {
                    "item" -> item = mutableMapOf()
                    "enclosure" -> item?.set(tag, parser.getAttributeValue(null, "url").orEmpty())
                    // Android's parser reads namespaces, so itunes:duration comes as duration
                    "title", "description", "duration" -> item?.set(tag, parser.nextText().trim())
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && tag == "item" && item != null) {
                episodes += Episode(
                    title = item["title"].orEmpty(),
                    description = item["description"].orEmpty(),
                    mp3Url = item["enclosure"].orEmpty(),
                    duration = item["duration"].orEmpty()
                )
                item = null
            }
        }
        episodes
    }
}

/** "h:mm:ss", "mm:ss" or plain seconds in milliseconds; any other text gives 0. */
fun toDurationMs(text: String): Int {
    val parts = text.trim().split(":")
    if (parts.size > 3) return 0
    return parts.fold(0) { acc, part -> acc * 60 + (part.toIntOrNull() ?: return 0) } * 1000
}

/** Whether the active network offers internet. */
fun isOnlineCompat(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.getNetworkCapabilities(cm.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
