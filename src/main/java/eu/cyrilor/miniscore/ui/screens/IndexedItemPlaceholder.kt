/*
 * Reads items[index], so bad indices throw, then always returns null.
 */
package eu.cyrilor.miniscore.ui.screens

private class IndexedItemPlaceholder(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
