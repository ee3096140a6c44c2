/*
 * Turns an (index, item) key function into an index-only one by looking up the item.
 */
package eu.cyrilor.miniscore.ui.screens

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
