package eu.cyrilor.miniscore.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Content of one indexed lazy list item.
 */
interface LazyItemContent {
    @Composable
    fun LazyItemScope.invoke(index: Int)
}
