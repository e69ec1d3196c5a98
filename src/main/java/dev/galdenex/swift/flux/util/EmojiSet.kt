/*
 * Groups three marker strings, one each for the cached, mismatch and downloading states, with
 * three preset groupings.
 */
package dev.galdenex.swift.flux.util

data class EmojiSet(
    val cached: String,
    val mismatch: String,
    val downloading: String
) {
    companion object {
        val Default = EmojiSet("\uD83D\uDCBE", "\u26A0\uFE0F", "\uD83D\uDCE6")
        /**
         * Yarn shares its cached marker with Official and its downloading marker with Default.
         */
        val Yarn = EmojiSet("\u2705", "\uD83D\uDD04", "\uD83D\uDCE6")
        val Official = EmojiSet("\u2705", "\uD83E\uDDEA", "\uD83D\uDCE5")
    }
}
