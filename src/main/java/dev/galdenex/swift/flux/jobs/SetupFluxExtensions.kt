/*
 * Registers five mod dependency configurations, each consumable and described by its
 * ConfigurationNames entry, and then the extension named "flux" that the download jobs look up by
 * type.
 */
package dev.galdenex.swift.flux.jobs

import dev.galdenex.swift.flux.extension.FluxExtension
import dev.galdenex.swift.flux.misc.ConfigurationNames
import javax.inject.Inject
import org.gradle.api.Project

open class SetupFluxExtensions @Inject constructor(
    private val project: Project
) : Runnable {
    override fun run() = setUpExt()

    private fun setUpExt() {
        val configurations = project.configurations
        val projectExt = project.extensions

        // Gradle's create throws if a configuration with that name already exists, so this job can
        // run only once per project.
        configurations.create(ConfigurationNames.ModImplementation.lowerCamel) {
            it.setCanBeConsumed(true)
            it.description = ConfigurationNames.ModImplementation.description
        }

        configurations.create(ConfigurationNames.ModCompileOnly.lowerCamel) {
            it.setCanBeConsumed(true)
            it.description = ConfigurationNames.ModCompileOnly.description
        }

        configurations.create(ConfigurationNames.ModRuntimeOnly.lowerCamel) {
            it.setCanBeConsumed(true)
            it.description = ConfigurationNames.ModRuntimeOnly.description
        }

        configurations.create(ConfigurationNames.ModLibrary.lowerCamel) {
            it.setCanBeConsumed(true)
            it.description = ConfigurationNames.ModLibrary.description
        }

        configurations.create(ConfigurationNames.ModApi.lowerCamel) {
            it.setCanBeConsumed(true)
            it.description = ConfigurationNames.ModApi.description
        }

        // DownloadMapping and DownloadMinecraftJar both stop with an error if this extension was
        // never registered.
        projectExt.create("flux", FluxExtension::class.java)
    }
}
