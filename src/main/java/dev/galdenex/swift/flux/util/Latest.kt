/*
 * Pairs a release version string with a snapshot version string.
 */
package dev.galdenex.swift.flux.util

internal data class Latest(val release: String, val snapshot: String)
