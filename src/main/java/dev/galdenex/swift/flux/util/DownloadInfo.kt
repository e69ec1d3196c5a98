/*
 * Describes one downloadable file by its SHA-1 digest, byte size and URL.
 */
package dev.galdenex.swift.flux.util

internal data class DownloadInfo(val sha1: String, val size: Int, val url: String)
