/*
 * Holds the settings that the build's DSL blocks fill in. Both minecraft and mapping wrap this
 * object in a fresh helper, which adds kinds and versions to the shared sets here. So the order of
 * the blocks matters: officialMap reads minecraftVersion.
 */
package dev.galdenex.swift.flux.extension

import dev.galdenex.swift.flux.MetaExtension

open class FluxExtension {
    internal val minecraftConfigType: MutableSet<FluxMinecraftConfigurationType> = mutableSetOf()
    internal var mappingConfigType: MutableSet<FluxMappingConfigurationType> = mutableSetOf()
    internal var minecraftVersion: MutableSet<String> = mutableSetOf()
    internal var mappingVersion: MutableSet<String> = mutableSetOf()
    internal var useNMS: Boolean = false
    var metaBlock: MetaExtension? = null


    fun minecraft(configure: MinecraftTargetExtension.() -> Unit) {
        MinecraftTargetExtension(this).configure()
    }

    fun mapping(configure: MappingTargetExtension.() -> Unit) {
        MappingTargetExtension(this).configure()
    }

    fun meta(configure: MetaExtension.() -> Unit) {
        // Calling meta again replaces the earlier block instead of merging into it.
        metaBlock = MetaExtension().apply(configure)
    }
}
