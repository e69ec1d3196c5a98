/*
 * Contract FluxBootstrap loads reflectively by class name, then delegates application to.
 */
package dev.galdenex.swift.flux.bootstrap

import org.gradle.api.plugins.PluginAware

/**
 * Contract for FluxPlugin
 */
interface FluxPlugin {
    /**
     * Called for every target, not only Projects.
     */
    fun apply(target: PluginAware)
}
