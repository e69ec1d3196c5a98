/*
 * Names Minecraft target kinds; fromString ignores case and returns UNKNOWN when nothing matches.
 */
package dev.galdenex.swift.flux.extension

enum class FluxMinecraftConfigurationType {
    MOD,
    PLUGIN,
    ADDON,
    UNKNOWN,
    ;

    companion object {
        fun fromString(str: String): FluxMinecraftConfigurationType = entries.find {
            it.name.equals(str, true)
        } ?: UNKNOWN
    }
}
