/*
 * Holds one version's id, type, url, sha1 and complianceLevel as read-only values, with
 * value-based equality.
 */
package dev.galdenex.swift.flux.util

data class VersionInfo(
    val id: String,
    val type: String,
    val url: String,
    val sha1: String,
    val complianceLevel: Int
)
