/*
 * Classifies a cached file as matching its expected SHA-1, mismatching or absent, which decides in
 * downloadWithSha1 whether it is fetched again.
 */
package dev.galdenex.swift.flux.util

internal enum class ReDownloadReason {
    SHA1_MISMATCH,
    NOT_EXISTS,
    ALREADY_EXISTS
}
