/*
 * A process-wide memory of the last chosen basemap source and per-key expanded flags. initial()
 * returns the default source until remember() is called, and again after reset().
 */
package com.galvevan.core.map

object BasemapSelectionMemory {
    @Volatile private var last: BasemapSource? = null
    private val expandedByKey = mutableMapOf<String, Boolean>()

    fun initial(): BasemapSource = last ?: BasemapSources.DEFAULT_SOURCE

    fun remember(source: BasemapSource) {
        last = source
    }

    fun expandedIn(key: String): Boolean = expandedByKey[key] ?: false

    fun rememberExpanded(key: String, expanded: Boolean) {
        expandedByKey[key] = expanded
    }

    fun reset() {
        last = null
        expandedByKey.clear()
    }
}
