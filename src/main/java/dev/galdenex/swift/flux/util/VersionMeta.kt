/*
 * Wraps a single Downloads value in a data class visible only inside this module.
 */
package dev.galdenex.swift.flux.util

internal data class VersionMeta(
    val downloads: Downloads
)
