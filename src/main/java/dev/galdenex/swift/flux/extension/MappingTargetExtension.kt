/*
 * Mapping DSL helper that writes mapping kinds and versions into the shared FluxExtension sets.
 */
package dev.galdenex.swift.flux.extension

open class MappingTargetExtension(private val flux: FluxExtension) {
    fun yarn(version: String) {
        flux.mappingConfigType.add(FluxMappingConfigurationType.YARN)
        flux.mappingVersion.add(version)
    }

    fun officialMap() {
        flux.mappingConfigType.add(FluxMappingConfigurationType.OFFICIAL)
        // Copies only the Minecraft versions added so far, so call this after the minecraft block.
        flux.mappingVersion.addAll(flux.minecraftVersion)
    }
}
