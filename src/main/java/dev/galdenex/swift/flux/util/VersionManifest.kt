package dev.galdenex.swift.flux.util

/**
 * Holds the latest-version marker alongside the full list of version entries.
 */
data class VersionManifest(
    val latest: Latest,
    val versions: List<VersionInfo>
)
