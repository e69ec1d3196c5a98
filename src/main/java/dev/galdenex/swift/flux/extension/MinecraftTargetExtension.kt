/*
 * Minecraft DSL helper: each call adds its target kind and a version to the shared FluxExtension
 * sets. Kinds and versions go into separate sets, so the pairing between them is lost and
 * duplicates collapse.
 */
package dev.galdenex.swift.flux.extension

import dev.galdenex.swift.flux.annotation.UseNMS

open class MinecraftTargetExtension(private val flux: FluxExtension) {
    fun mod(version: String) {
        flux.minecraftConfigType.add(FluxMinecraftConfigurationType.MOD)
        flux.minecraftVersion.add(version)
    }

    fun plugin(version: String) {
        flux.minecraftConfigType.add(FluxMinecraftConfigurationType.PLUGIN)
        flux.minecraftVersion.add(version)
    }

    @UseNMS
    fun plugin(version: String, useNMS: Boolean) {
        flux.minecraftConfigType.add(FluxMinecraftConfigurationType.PLUGIN)
        flux.minecraftVersion.add(version)
        // Overwrites the flag, so the last two-argument call wins; the one-argument plugin leaves
        // it unchanged.
        flux.useNMS = useNMS
    }

    fun addon(version: String) {
        flux.minecraftConfigType.add(FluxMinecraftConfigurationType.ADDON)
        flux.minecraftVersion.add(version)
    }
}
