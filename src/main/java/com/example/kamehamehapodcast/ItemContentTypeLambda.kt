/*
 * Looks up the item at an index and hands it to the content-type function, so lists typed per item
 * work where an index is required.
 */
package com.example.kamehamehapodcast

// Adapter to convert (Any?)->Any? content type to (Int)->Any? for LazyList
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size throws, so callers must pass the same list the lazy
        // list counts.
        return contentType(items[index])
    }
}
