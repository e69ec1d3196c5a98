package dev.galdenex.swift.flux

import dev.galdenex.swift.flux.extension.AdapterType

/**
 * Describes a single entry-point declaration.
 *
 * @property main Fully qualified entry-point class name.
 * @property adapter Optional adapter used for this entry point.
 */
data class EntryPoint(internal var main: String, internal var adapter: AdapterType? = null) {

    /**
     * Selects an entry-point adapter.
     *
     * @param name Adapter type to use.
     */
    fun adapter(name: AdapterType) {
        // Only the last adapter set is kept; null means no adapter was chosen.
        adapter = name
    }
}
