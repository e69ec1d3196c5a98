/*
 * Names mapping kinds; fromString ignores case and falls back to UNKNOWN instead of null.
 */
package dev.galdenex.swift.flux.extension

enum class FluxMappingConfigurationType {
    YARN,
    OFFICIAL,
    UNKNOWN,
    ;

    companion object {
        fun fromString(string: String): FluxMappingConfigurationType =
            entries.find {
                it.name.equals(string, true)
            } ?: UNKNOWN
    }
}
