/*
 * Groups a client download entry with an optional entry read from the JSON key client_mappings.
 */
package dev.galdenex.swift.flux.util

import com.google.gson.annotations.SerializedName

internal data class Downloads(
    val client: DownloadInfo,
    @SerializedName("client_mappings") val clientMappings: DownloadInfo? = null
)
