/*
 * Pairs a Latest value with a list of VersionInfo entries, visible only inside this module.
 */
package dev.galdenex.swift.flux.util

internal data class VersionManifest(
    val latest: Latest,
    val versions: List<VersionInfo>
)
