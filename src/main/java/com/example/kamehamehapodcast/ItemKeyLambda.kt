/*
 * Maps a list index to its item's key for index-based lazy-list APIs.
 */
package com.example.kamehamehapodcast

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
